package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.Test;

/** The mini-games: pipe puzzle, air battle, wheel and treasure, opened the way the game opens them. */
public class MiniGameTest {
	private Graphics g;

	@Before
	public void setUp() throws Exception {
		TestSupport.start();
		g = TestSupport.graphics();
		Game.menu = new GameScreen();
		Game.menu.rightBarImage = ImageBank.getInstance().loadImage((short) 199);
		Game.player = new Hero();
		Game.player.tileX = Game.player.tileZ = 500;
	}

	private void render(int times) {
		for (int i = 0; i < times; ++i) {
			Engine.top().render(g);
		}
	}

	@Test
	public void wheelOpensFromTheShopSpinsAndGoesBackToTheMap() {
		Game.textBank.show();
		Game.textBank.handleKey(-1);
		Game.textBank.handleKey(-5);
		assertTrue(Engine.top() instanceof ScreenView);
		assertTrue(Game.menu.returnToMap);
		assertFalse(Game.textBank.isActive());
		render(2);
		Engine.top().update(-5);
		render(40);
		Engine.top().update(-7);
		assertNull(Engine.top());
		assertFalse(Game.menu.returnToMap);
		assertFalse(Game.textBank.isActive());
	}
}
