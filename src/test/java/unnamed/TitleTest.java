package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class TitleTest {
	@Test
	public void boots() throws Exception {
		TestSupport.start();
		assertNotNull(ImageBank.getInstance().getImage((short) 213));
		assertNotNull(Game.world);
	}
}
