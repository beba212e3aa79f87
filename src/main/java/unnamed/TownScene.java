/*
 * Runs the title screen. A staged intro loads assets over several update calls. After that, each
 * paint draws a backdrop sprite, a slider strip that names the current menu entry, rising
 * particles and, when one is open, a growing panel for the chosen entry. Left and right keys move
 * menuState around a ring of entries, and select opens a panel or leaves for play; while a panel
 * is open, keys go to its own handler or to the MessageBox dialog. State is shared through
 * GameState: loadResources creates the GameScreen whose corner image frames every panel, and
 * starting or loading a game frees this screen's images before handing over to that screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TownScene extends BaseScreen implements Host {

   public char[] leftLabel;
   public char[] rightLabel;
   private boolean isDesktop;
   /**
    * Six parallel arrays of length 30, with particleX and particleY, describe the particles; index
    * i in each belongs to the same particle, and initParticles fills them all.
    */
   private int[] particleFrameIndex;
   private int[] particleFrameDuration;
   private int[] particleTimer;
   private int[] particleSpeed;
   /**
    * Counts paints made while paused; nothing else advances it.
    */
   public int frameCounter;
   public boolean paused;
   public Animation menuScreen;
   /**
    * Current menu entry, 0 to 5, or 10 for the confirmation panel. In desktop mode the arrow keys
    * reach 10; otherwise only selecting entry 5 does. It also picks the slider row and which panel
    * is drawn.
    */
   public int menuState;
   /**
    * Per-step (dx, dy) for particles, scaled by each particle's speed. Every dy is negative, so
    * particles only rise. The ten dx values sum to zero, so a full cycle drifts nowhere sideways
    * while rising 16 times the speed.
    */
   private final int[][] moveOffsets;
   /**
    * True while a panel for menuState is open; key presses then go to handleDialogKey instead of
    * moving between entries.
    */
   public boolean showMenu;
   public boolean inIntro;
   public int introStep;
   public Image background;
   public Image arrowImage;
   public Image buttonImage;
   public int buttonWidth;
   public Image sliderImage;
   /**
    * Height of one label row in sliderImage: the image height divided by 6, or by 7 in desktop
    * mode, where an extra row exists.
    */
   public int sliderRowHeight;
   /**
    * 120 by 160 values (19200) drawn as an overlay behind the slider strip.
    */
   public int[] pixelBuffer;
   /**
    * Save slot highlighted in the start panel, kept between 0 and 2 by handleSelectKey and passed
    * as loadSlot when a slot is loaded.
    */
   public int selectedIndex;
   public BitmapFont textRenderer;
   /**
    * Current height of the animated panel: reset to 10 on each selection and grown by 30 per paint
    * up to 200.
    */
   public int panelHeight;
   /**
    * Prompt built by initLoginPrompt and shown in the confirmation panel.
    */
   public char[] confirmText;
   /**
    * flipLeft and flipRight are set by a left or right key press and cleared after the arrow is
    * drawn shifted once, giving one frame of press feedback.
    */
   public boolean flipLeft;
   public boolean flipRight;
   public Settings settings;
   /**
    * Vertical scroll of the message text in pixels, between 0 and textHeight - 28; reset when the
    * panel is closed.
    */
   public int scrollOffset;
   /**
    * Height returned by the last wrapped-text draw. The scroll keys rely on it, so it is only
    * current once a message panel has painted its text.
    */
   public int textHeight;
   private int[] particleX;
   private int[] particleY;
   public Image particleImage;
   public MessageBox dialog;
   private Image iconImage;
   public char[] helpLabel;

   /**
    * Starts in intro mode at step 0 with the panel at its minimum height, and sets itself as the
    * dialog's menu listener.
    */
   public TownScene() {
      this.isDesktop = false;
      this.paused = false;
      this.moveOffsets = new int[][]{{-2, -1}, {-1, -2}, {0, -2}, {1, -2}, {2, -1}, {2, -1}, {1, -2}, {0, -2}, {-1, -2}, {-2, -1}};
      this.panelHeight = 10;
      this.pixelBuffer = new int[19200];
      this.inIntro = true;
      this.introStep = 0;
      this.confirmText = null;
      this.visible = true;
      this.dialog = new MessageBox();
      this.dialog.menuListener = this;
   }

   /**
    * Creates and registers an ActionMenu and puts the screen back into intro mode. introStep keeps
    * its value, so the intro resumes from wherever it stopped.
    */
   public final void startGame() {
      ActionMenu actionMenu;
      (actionMenu = new ActionMenu()).init();
      FrameCounter.register(actionMenu);
      this.inIntro = true;
   }

   /**
    * Acts only when dialog.choiceTag is 6, the marker handleSelectKey sets before asking about a
    * filled slot. It then frees this screen's images, stops and releases the sound manager, and
    * hands control to a new GameScreen opened on the chosen slot with gameState 3.
    */
   public final void onStart() {
      if(this.dialog.choiceTag == 6) {
         this.releaseResources();
         FrameCounter.start();
         GameScreen screen = new GameScreen();
         Settings.getInstance().stopMusic();
         Settings.getInstance().release();
         screen.loadSlot = this.selectedIndex;
         screen.gameState = 3;
         FrameCounter.register(screen);
         Game.menu = screen;
         screen.openMainMenu();
      }
   }

   /**
    * Always returns null.
    */
   public final GameState getEngine() {
      return null;
   }

   /**
    * While paused, paint only advances frameCounter and draws nothing.
    */
   private void tickFrame(Graphics graphics) {
      ++this.frameCounter;
   }

   /**
    * Draws the background with anchor 36 (BOTTOM | LEFT) at the screen bottom, then the looping
    * backdrop sprite. The sprite is restarted when its animation finishes and otherwise advanced
    * one step per paint.
    */
   private void drawBackdrop(Graphics graphics) {
      if(DisplayUtil.shouldSkipDraw()) {
         return;
      } else {
         graphics.drawImage(this.background, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
         this.menuScreen.draw(graphics, -78, -248);
         if(this.menuScreen.isDone()) {
            this.menuScreen.restart();
         } else {
            this.menuScreen.update();
         }
      }
   }

   /**
    * Intro load step. It clears Game.player, ticks inventory buildings when an inventory
    * exists, and loads the backdrop sprite and images. It also creates the GameScreen whose
    * rightBarImage drawPanel and drawMainMenu use as a corner piece, so painting depends on this
    * step.
    */
   private void loadResources() {
      if(DisplayUtil.shouldSkipLoad()) {
         return;
      } else {
         Game.player = null;
         if(Game.inventory != null) {
            Game.inventory.tickBuildings();
         }

         ImageBank resources = ImageBank.getInstance();
         this.menuScreen = new Animation();
         ActorRegistry.getInstance().load((short)106, this.menuScreen);
         this.menuScreen.init();
         Game.menu = new GameScreen();
         Game.menu.rightBarImage = resources.getImage((short)199);
         this.arrowImage = resources.getImage((short)210);
         this.buttonImage = resources.getImage((short)51);
         this.buttonWidth = this.buttonImage.getWidth();
         this.sliderImage = resources.getImage((short)218);
         // Six label rows by default; checkDesktopLink may divide by 7 instead, so it has to run
         // after this step.
         this.sliderRowHeight = this.sliderImage.getHeight() / 6;
         this.particleImage = resources.getImage((short)215);
         int length = this.pixelBuffer.length;

         // Fills the overlay buffer with one constant value.
         for(int i = 0; i < length; ++i) {
            this.pixelBuffer[i] = 0;
            this.pixelBuffer[i] = 2130706432;
         }

         this.background = resources.getImage((short)213);
         this.iconImage = resources.getImage((short)59);
         StringTable.getInstance().getString((short)110);
         this.leftLabel = StringTable.getInstance().getString((short)27);
         this.rightLabel = StringTable.getInstance().getString((short)28);
         this.helpLabel = StringTable.getInstance().getString((short)53);
      }
   }

   /**
    * Frees the backdrop sprite and images by id before control leaves for a GameScreen; called
    * from onStart and from the new-game entry.
    */
   private void releaseResources() {
      ImageBank resources = ImageBank.getInstance();
      this.menuScreen.release();
      resources.release((short)199);
      resources.release((short)210);
      resources.release((short)51);
      resources.release((short)218);
      resources.release((short)212);
      resources.release((short)214);
      resources.release((short)216);
      resources.release((short)213);
      resources.release((short)215);
      resources.release((short)211);
      resources.release((short)217);
      resources.release((short)59);
      resources.release((short)110);
   }

   /**
    * Intro step 2. It caches the text renderer and Settings, and gives the dialog the
    * location texts as its options, which are read in pairs, one pair per save slot. It also seeds
    * the particles and builds the confirmation prompt.
    */
   private void initLoginPrompt() {
      this.textRenderer = BitmapFont.getInstance();
      this.settings = Settings.getInstance();
      this.dialog.options = Game.locationTexts;
      this.initParticles();
      StringBuffer buffer;
      (buffer = new StringBuffer()).append("是否登录“");
      buffer.append(Game.siteName);
      buffer.append("”？会自动打开网络链接，");
      buffer.append("是否确定？");
      this.confirmText = buffer.toString().toCharArray();
   }

   /**
    * Intro step 3: loads records and reads desktop mode from Game.costs. In that mode the
    * slider image holds seven rows, so the row height is recomputed from the image loaded earlier.
    */
   private void checkDesktopLink() {
      Game.loadRecords();
      this.isDesktop = Game.costs.isDesktopLink();
      if(this.isDesktop) {
         this.sliderRowHeight = this.sliderImage.getHeight() / 7;
      }

   }

   /**
    * Drawing order matters: menu and particles first, then the open panel, then the dialog last so
    * it covers everything else.
    */
   public final void paint(Graphics graphics) {
      if(this.paused) {
         this.tickFrame(graphics);
      } else {
         this.drawMainMenu(graphics);
         this.drawParticles(graphics);
         if(this.showMenu) {
            this.drawMode(graphics);
         }

         if(this.dialog.isActive()) {
            this.dialog.paint(graphics);
         }

      }
   }

   /**
    * Chooses the panel for the open entry; entries 0 and 5 have no panel and draw nothing here.
    */
   private final void drawMode(Graphics graphics) {
      switch(this.menuState) {
         case 1:
            this.drawStartPanel(graphics);
            return;
         case 2:
            this.drawVolumePanel(graphics);
            return;
         case 3:
            this.drawScorePanel(graphics);
            return;
         case 4:
            this.drawNoticePanel(graphics);
            return;
         case 10:
            this.drawConfirmPanel(graphics);
         default:
      }
   }

   /**
    * Draws a full-width panel centred in a 318-pixel height. The top is (318 - panelHeight) >> 1,
    * because subtraction binds tighter than shift, so height 200 gives top 59 and height 10 gives
    * 154. Three outlines are inset one pixel each, then the inside is filled.
    */
   private final void drawPanel(Graphics graphics) {
      int top = 318 - this.panelHeight >> 1;
      graphics.setColor(0);
      graphics.drawRect(0, top, 240, this.panelHeight);
      graphics.setColor(9395514);
      graphics.drawRect(1, top + 1, 238, this.panelHeight - 2);
      graphics.setColor(2103569);
      graphics.drawRect(2, top + 2, 236, this.panelHeight - 4);
      graphics.setColor(11261628);
      graphics.fillRect(3, top + 3, 235, this.panelHeight - 5);
      Image corner = Game.menu.rightBarImage;
      int cornerWidth = corner.getWidth();
      int cornerHeight = corner.getHeight();
      // Corner pieces are skipped until the panel is at least twice the corner height, so the
      // early frames of the grow animation show a bare box.
      if(this.panelHeight < cornerHeight << 1) {
         return;
      } else {
         graphics.drawImage(corner, 0, top + this.panelHeight, Graphics.BOTTOM | Graphics.LEFT);
         GraphicsUtil.drawTransformed(graphics, corner, 0, 0, cornerWidth, cornerHeight, Sprite.TRANS_ROT90, 0, top, Graphics.TOP | Graphics.LEFT);
         GraphicsUtil.drawTransformed(graphics, corner, 0, 0, cornerWidth, cornerHeight, Sprite.TRANS_ROT180, 240, top, Graphics.TOP | Graphics.RIGHT);
         GraphicsUtil.drawTransformed(graphics, corner, 0, 0, cornerWidth, cornerHeight, Sprite.TRANS_MIRROR, 240, top + this.panelHeight, Graphics.BOTTOM | Graphics.RIGHT);
      }
   }

   /**
    * Grows the panel by 30 per paint: 10, 40, …, 190, then 220 clamped to 200. Only the paint
    * after reaching 200 draws the slot list and soft-key labels, so content appears on the eighth
    * paint after a selection.
    */
   private final void drawStartPanel(Graphics graphics) {
      this.drawPanel(graphics);
      if(this.panelHeight < 200) {
         this.panelHeight += 30;
         if(this.panelHeight >= 200) {
            this.panelHeight = 200;
         }

      } else {
         this.dialog.paintOptionsDark(graphics, this.selectedIndex, this.iconImage, true);
         this.drawLabels(graphics, this.leftLabel, this.rightLabel);
      }
   }

   /**
    * Draws soft-key buttons in the bottom corners, with their text 14 pixels in. A null label
    * omits that side, which lets panels show only the right button.
    */
   private final void drawLabels(Graphics graphics, char[] left, char[] right) {
      if(left != null) {
         GraphicsUtil.drawImageRegion(graphics, this.buttonImage, 7, 235, 0, 0, this.buttonWidth, this.buttonImage.getHeight());
         BitmapFont.getInstance().drawCharsShadowed(graphics, left, 21, 240, 15919813, 0);
      }

      if(right != null) {
         GraphicsUtil.drawImageRegion(graphics, this.buttonImage, 240 - this.buttonWidth - 7, 235, 0, 0, this.buttonWidth, this.buttonImage.getHeight());
         BitmapFont.getInstance().drawCharsShadowed(graphics, right, 240 - this.buttonWidth - 7 + 14, 240, 15919813, 0);
      }

   }

   /**
    * When flipLeft is set, the arrow is drawn 2 pixels further left with an extra 10 by 5 piece,
    * and the flag is then cleared, so a key press shows for exactly one paint.
    */
   private void drawLeftArrow(Graphics graphics, int x, int y) {
      if(this.flipLeft) {
         x -= 2;
      }

      GraphicsUtil.drawImageRegion(graphics, this.arrowImage, x, y, 0, 0, 21, 29);
      if(this.flipLeft) {
         GraphicsUtil.drawImageRegion(graphics, this.arrowImage, x + 7, y + 11, 2, 29, 10, 5);
         this.flipLeft = false;
      }

   }

   /**
    * Same one-paint press effect as drawLeftArrow, drawn through GraphicsUtil.drawTransformed with
    * transform 2 and shifted right instead.
    */
   private void drawRightArrow(Graphics graphics, int x, int y) {
      if(this.flipRight) {
         x += 2;
      }

      GraphicsUtil.drawTransformed(graphics, this.arrowImage, 0, 0, 21, 29, Sprite.TRANS_MIRROR, x, y, 0);
      if(this.flipRight) {
         GraphicsUtil.drawTransformed(graphics, this.arrowImage, 2, 29, 10, 5, Sprite.TRANS_MIRROR, x + 2, y + 12, 0);
         this.flipRight = false;
      }

   }

   /**
    * Draws the backdrop, then a strip centred horizontally at y 264. The strip has rule lines
    * above and below, the clipped pixel overlay, corner pieces from Game.menu.rightBarImage,
    * the label row for menuState from sliderImage, and an arrow on each side.
    */
   private final void drawMainMenu(Graphics graphics) {
      this.drawBackdrop(graphics);
      graphics.setColor(14528631);
      int left = 240 - this.sliderImage.getWidth() >> 1;
      graphics.fillRect(left, 264, this.sliderImage.getWidth(), 1);
      graphics.fillRect(240 - this.sliderImage.getWidth() >> 1, 271 + this.sliderRowHeight, this.sliderImage.getWidth(), 1);
      graphics.setColor(0);
      graphics.fillRect(left, 265, this.sliderImage.getWidth(), 1);
      graphics.fillRect(240 - this.sliderImage.getWidth() >> 1, 272 + this.sliderRowHeight, this.sliderImage.getWidth(), 1);
      Image corner;
      int cornerWidth = (corner = Game.menu.rightBarImage).getWidth();
      int cornerHeight = corner.getHeight();
      // The clip limits the 120 by 160 overlay to the strip height of 8 + sliderRowHeight and a
      // width that includes both corners; the full-screen clip is restored right after.
      graphics.setClip(left - cornerWidth, 264, this.sliderImage.getWidth() + (cornerWidth << 1), 8 + this.sliderRowHeight);
      GraphicsUtil.drawRgb(graphics, this.pixelBuffer, 0, 120, left - cornerWidth, 264, 120, 160, true);
      graphics.setClip(0, 0, 240, 320);
      graphics.drawImage(corner, left, 272 + this.sliderRowHeight, Graphics.BOTTOM | Graphics.RIGHT);
      GraphicsUtil.drawTransformed(graphics, corner, 0, 0, cornerWidth, cornerHeight, Sprite.TRANS_MIRROR_ROT180, left, 264, Graphics.TOP | Graphics.RIGHT);
      GraphicsUtil.drawTransformed(graphics, corner, 0, 0, cornerWidth, cornerHeight, Sprite.TRANS_MIRROR, left + this.sliderImage.getWidth(), 272 + this.sliderRowHeight, Graphics.BOTTOM | Graphics.LEFT);
      GraphicsUtil.drawTransformed(graphics, corner, 0, 0, cornerWidth, cornerHeight, Sprite.TRANS_ROT180, left + this.sliderImage.getWidth(), 264, Graphics.TOP | Graphics.LEFT);
      // Entries 0 to 5 use their own row, except that state 10 uses row 5, and in desktop mode
      // state 5 uses the extra row 6.
      int row = this.menuState;
      if(this.menuState == 10) {
         row = 5;
      } else if(this.isDesktop && this.menuState == 5) {
         row = 6;
      }

      GraphicsUtil.drawImageRegion(graphics, this.sliderImage, 240 - this.sliderImage.getWidth() >> 1, 268, 0, this.sliderRowHeight * row, this.sliderImage.getWidth(), this.sliderRowHeight);
      // Arrows sit just outside the corners, overlapping them by 2 pixels.
      int leftArrowX = left - cornerWidth - this.arrowImage.getWidth() + 2;
      int rightArrowX = left + this.sliderImage.getWidth() + cornerWidth - 2;
      this.drawLeftArrow(graphics, leftArrowX, 264);
      this.drawRightArrow(graphics, rightArrowX, 264);
   }

   private void updateDialog() {
      if(this.dialog.isActive()) {
         this.dialog.update();
      }

   }

   /**
    * Each call runs one intro step until the intro ends, then only ticks the dialog.
    */
   public final void update() {
      if(this.inIntro) {
         this.runIntroStep();
      } else {
         this.updateDialog();
      }

   }

   /**
    * One step per update. Step 0 stops the sound manager and resets FrameCounter, then falls into
    * the resource load of step 1. Step 2 prepares the prompt and step 3 reads desktop mode. At
    * introStep 4 no case matches, and the intro ends with the main music and FrameCounter started,
    * so the intro takes five update calls.
    */
   private void runIntroStep() {
      ActionMenu.menuOpen = false;
      switch(this.introStep) {
         case 0:
            Settings.getInstance().stopMusic();
            FrameCounter.reset();
         case 1:
            this.loadResources();
            break;
         case 2:
            this.initLoginPrompt();
            break;
         case 3:
            this.checkDesktopLink();
      }

      if(this.introStep < 4) {
         ++this.introStep;
      } else {
         this.inIntro = false;
         Settings.getInstance().playMusic("main.mid");
         FrameCounter.start();
      }

   }

   /**
    * Same grow animation as drawStartPanel; once full, it shows the dialog's bars and only the
    * right label.
    */
   private final void drawVolumePanel(Graphics graphics) {
      this.drawPanel(graphics);
      if(this.panelHeight < 200) {
         this.panelHeight += 30;
         if(this.panelHeight >= 200) {
            this.panelHeight = 200;
         }

      } else {
         this.dialog.paintBars(graphics, 0);
         this.drawLabels(graphics, (char[])null, this.rightLabel);
      }
   }

   /**
    * Shows Game.infoText as scrollable text unless DisplayUtil asks to skip drawing.
    */
   private final void drawScorePanel(Graphics graphics) {
      if(DisplayUtil.shouldSkipDraw()) {
         return;
      } else {
         this.drawMessagePanel(graphics, Game.infoText);
         this.drawLabels(graphics, (char[])null, this.rightLabel);
      }
   }

   /**
    * Shows Game.infoTail the same way as the score panel.
    */
   private final void drawNoticePanel(Graphics graphics) {
      this.drawMessagePanel(graphics, Game.infoTail);
      this.drawLabels(graphics, (char[])null, this.rightLabel);
   }

   /**
    * Grows like the other panels. Once full, it draws text wrapped to 196 pixels inside a 196 by
    * 160 clip at y 70, moved up by scrollOffset, and records the drawn height for the scroll keys.
    * With null text it draws both labels instead.
    */
   private final void drawMessagePanel(Graphics graphics, char[] text) {
      this.drawPanel(graphics);
      if(this.panelHeight < 200) {
         this.panelHeight += 30;
         if(this.panelHeight >= 200) {
            this.panelHeight = 200;
         }

      } else {
         if(text == null) {
            this.drawLabels(graphics, this.leftLabel, this.rightLabel);
         } else {
            graphics.setClip(20, 70, 196, 160);
            graphics.setColor(0);
            this.textHeight = this.textRenderer.drawWrappedLines(graphics, text, 20, 70 - this.scrollOffset, 196);
            graphics.setClip(0, 0, 240, 320);
            // The scroll bar range matches the maximum offset used by handleScrollKey, textHeight
            // - 28.
            BitmapFont.drawScrollBar(graphics, 226, 70, 160, this.scrollOffset, this.textHeight - 28);
         }

      }
   }

   /**
    * Ignored while paused. With no panel open, keys 54 or -4 step menuState forward and 52 or -3
    * step it back. Normally entries 0 to 5 wrap both ways; in desktop mode the order is 0, 1, 2,
    * 3, 4, 10, 5, then back to 0. For example, going forward in desktop mode, 4 becomes 5 and is
    * remapped to 10, 10 becomes 11 and is remapped to 5, and 5 becomes 6 and wraps to 0.
    */
   public final void onKeyPressed(int keyCode) {
      if(this.paused) {
         return;
      }

      if(this.showMenu) {
         this.handleDialogKey(keyCode);
      } else {
         switch(keyCode) {
            case -4:
            case 54:
               ++this.menuState;
               if(this.isDesktop && this.menuState == 5) {
                  this.menuState = 10;
               } else if(this.isDesktop && this.menuState == 11) {
                  this.menuState = 5;
               } else if(this.isDesktop && this.menuState > 6) {
                  this.menuState = 0;
               } else if(this.menuState >= 6) {
                  this.menuState = 0;
               }

               this.flipRight = true;
               return;
            case -3:
            case 52:
               --this.menuState;
               if(this.isDesktop && this.menuState == 4) {
                  this.menuState = 10;
               } else if(this.isDesktop && this.menuState == 9) {
                  this.menuState = 4;
               } else if(this.menuState < 0) {
                  this.menuState = 5;
               }

               this.flipLeft = true;
               return;
            case -2:
            case -1:
            case 50:
            case 56:
            default:
               return;
            // Select keys reset the panel height so the grow animation restarts, then act on the
            // current entry.
            case -5:
            case 53:
               this.panelHeight = 10;
               this.confirmSelection();
         }
      }
   }

   /**
    * An active dialog takes every key. Otherwise the key goes to the open panel's handler; states
    * 0 and 5 have none.
    */
   private final void handleDialogKey(int keyCode) {
      if(this.dialog.isActive()) {
         this.dialog.onKey(keyCode);
      } else {
         switch(this.menuState) {
            case 1:
               this.handleSelectKey(keyCode);
               return;
            case 2:
               this.handleVolumeKey(keyCode);
               return;
            case 3:
               this.handleScrollKey(keyCode);
               return;
            case 4:
               this.handleScrollKey(keyCode);
               return;
            case 10:
               this.handleExitKey(keyCode);
            default:
         }
      }
   }

   /**
    * Keys for the panel of entry 2: -7 closes it, and the right and left keys call volumeUp and
    * volumeDown on the sound manager. Other keys do nothing.
    */
   private final void handleVolumeKey(int keyCode) {
      switch(keyCode) {
         case -7:
            this.showMenu = false;
            return;
         case -4:
         case 54:
            this.settings.volumeUp();
            return;
         case -3:
         case 52:
            this.settings.volumeDown();
         case -2:
         case -1:
         case 50:
         case 56:
         default:
      }
   }

   /**
    * Scrolls message text by 14 pixels per press within 0 to textHeight - 28, and only when
    * textHeight exceeds 170. For example, textHeight 300 allows offsets up to 272, reached on the
    * 20th press down, where 280 is clamped. Key -7 closes the panel and rewinds the scroll.
    */
   private final void handleScrollKey(int keyCode) {
      switch(keyCode) {
         case -7:
            this.showMenu = false;
            this.scrollOffset = 0;
            return;
         case -2:
         case 56:
            if(this.textHeight <= 170) {
               return;
            } else {
               this.scrollOffset += 14;
               if(this.scrollOffset >= this.textHeight - 28) {
                  this.scrollOffset = this.textHeight - 28;
               }

               return;
            }
         case -1:
         case 50:
            if(this.textHeight <= 170) {
               return;
            } else {
               this.scrollOffset -= 14;
               if(this.scrollOffset < 0) {
                  this.scrollOffset = 0;
               }

               return;
            }
         default:
      }
   }

   /**
    * Up and down keep selectedIndex within 0 to 2. Select calls SaveManager.resetAll, then checks
    * the slot's option at index selectedIndex * 2 (slot 2 checks index 4). A null entry shows text
    * 103 as a plain message. Otherwise dialog.choiceTag is set to 6, which onStart checks, and choice
    * text 104 is shown.
    */
   private final void handleSelectKey(int keyCode) {
      switch(keyCode) {
         case -7:
            this.showMenu = false;
            return;
         case -6:
         case -5:
         case 53:
            SaveManager.getInstance().resetAll();
            StringTable texts = StringTable.getInstance();
            if(this.dialog.options[this.selectedIndex << 1] == null) {
               char[] message = texts.getString((short)103);
               this.dialog.show(message);
            } else {
               this.dialog.choiceTag = 6;
               char[] message = texts.getString((short)104);
               this.dialog.showChoice(message);
            }
         case -4:
         case -3:
         case 52:
         case 54:
         default:
            return;
         case -2:
         case 56:
            if(this.selectedIndex < 2) {
               ++this.selectedIndex;
            }

            return;
         case -1:
         case 50:
            if(this.selectedIndex > 0) {
               --this.selectedIndex;
            }

      }
   }

   /**
    * Entry 0 starts a new game: it frees this screen's images, calls SaveManager.resetAll, stops
    * the sound manager, starts FrameCounter and hands over to the GameScreen created in
    * loadResources. Entries 1 to 4 open their panel, and entry 1 also resets the slot highlight.
    * Entry 5 opens the confirmation panel when Game.siteUrl is neither null nor the string
    * "null", and otherwise deactivates Game.world.
    */
   private final void confirmSelection() {
      switch(this.menuState) {
         case 0:
            this.releaseResources();
            SaveManager.getInstance().resetAll();
            Settings.getInstance().stopMusic();
            FrameCounter.start();
            GameScreen screen;
            (screen = Game.menu).resetFlags();
            FrameCounter.register(Game.menu);
            screen.startNewGameSession();
            break;
         case 1:
            this.showMenu = true;
            this.selectedIndex = 0;
            break;
         case 2:
            this.showMenu = true;
            break;
         case 3:
            this.showMenu = true;
            break;
         case 4:
            this.showMenu = true;
            break;
         case 5:
            if(Game.siteUrl != null && !Game.siteUrl.equals("null")) {
               this.menuState = 10;
               this.showMenu = true;
            } else {
               Game.world.active = false;
            }
            break;
         case 10:
            this.menuState = 10;
            this.showMenu = true;
      }

   }

   /**
    * Places 30 particles near x 40 to 110 and y 240 to 244 using Game.randomRange, each with
    * a random start offset index, speed 1 to 5, threshold 1 to 20 and timer up to 1000; the wide
    * timer range spreads their size phases.
    */
   private final void initParticles() {
      this.particleX = new int[30];
      this.particleY = new int[30];
      this.particleFrameIndex = new int[30];
      this.particleFrameDuration = new int[30];
      this.particleSpeed = new int[30];
      this.particleTimer = new int[30];

      for(int i = 0; i < 30; ++i) {
         this.particleX[i] = Game.randomRange(40, 110);
         this.particleY[i] = Game.randomRange(240, 244);
         this.particleFrameIndex[i] = Game.randomRange(0, this.moveOffsets.length - 1);
         this.particleFrameDuration[i] = Game.randomRange(1, 20);
         this.particleSpeed[i] = Game.randomRange(1, 5);
         this.particleTimer[i] = Game.randomRange(1, 1000);
      }

   }

   /**
    * Picks each particle's picture from bits 2 and 3 of its timer, so it changes every 4 ticks
    * through a 16-tick cycle. Phases 0 and 3 use the 5 by 5 piece, phase 1 the 7 by 7 and phase 2
    * the 17 by 17. For example, timer 9 gives (9 >> 2) & 3 = 2, the large piece.
    */
   private void drawParticles(Graphics graphics) {
      for(int i = 0; i < 30; ++i) {
         switch(this.particleTimer[i] >> 2 & 3) {
            case 0:
            case 3:
               GraphicsUtil.drawImageRegion(graphics, this.particleImage, this.particleX[i], this.particleY[i], 0, 0, 5, 5);
               break;
            case 1:
               GraphicsUtil.drawImageRegion(graphics, this.particleImage, this.particleX[i], this.particleY[i], 5, 0, 7, 7);
               break;
            case 2:
               GraphicsUtil.drawImageRegion(graphics, this.particleImage, this.particleX[i], this.particleY[i], 0, 7, 17, 17);
         }

         this.advanceParticle(i);
      }

   }

   /**
    * The timer only grows, so once it reaches the particle's threshold, the offset index advances
    * on every call, cycling through moveOffsets. Movement is the offset times speed. A particle
    * that rises above y 0 reappears at y 330, below the 320-pixel screen, keeping its x.
    */
   private void advanceParticle(int index) {
      this.particleTimer[index]++;
      if(this.particleTimer[index] >= this.particleFrameDuration[index]) {
         this.particleFrameIndex[index]++;
         if(this.particleFrameIndex[index] >= this.moveOffsets.length) {
            this.particleFrameIndex[index] = 0;
         }
      }

      this.particleX[index] += this.moveOffsets[this.particleFrameIndex[index]][0] * this.particleSpeed[index];
      this.particleY[index] += this.moveOffsets[this.particleFrameIndex[index]][1] * this.particleSpeed[index];
      if(this.particleY[index] < 0) {
         this.particleY[index] = 330;
      }

   }

   public final void onStop() {}

   /**
    * Shows the login prompt. In desktop mode the right label is the usual one; otherwise it is
    * helpLabel.
    */
   private final void drawConfirmPanel(Graphics graphics) {
      this.drawMessagePanel(graphics, this.confirmText);
      if(this.isDesktop) {
         this.drawLabels(graphics, this.leftLabel, this.rightLabel);
      } else {
         this.drawLabels(graphics, this.leftLabel, this.helpLabel);
      }
   }

   /**
    * Key -7 closes the panel in desktop mode and otherwise deactivates Game.world; key -6
    * opens a link.
    */
   private final void handleExitKey(int keyCode) {
      switch(keyCode) {
         case -7:
            if(this.isDesktop) {
               this.showMenu = false;
            } else {
               Game.world.active = false;
            }
            break;
         case -6:
            this.openDownloadLink();
      }

   }

   /**
    * Passes a URL to MIDlet.platformRequest: the desktop link from Game.costs, or
    * Game.siteUrl after deactivating the world. Any exception is swallowed.
    */
   private final void openDownloadLink() {
      try {
         if(this.isDesktop) {
            Game.midlet.platformRequest(Game.costs.desktopLink());
         } else {
            Game.world.active = false;
            Game.midlet.platformRequest(Game.siteUrl);
         }
      } catch (Exception e) {
         ;
      }
   }
}
