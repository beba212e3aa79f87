package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The fight scene.
 *
 */
public final class FightScene
{

    /** Bullet image for bullet type 2. */
    public Image frameImageA;
    
    /** Extra image that is only released with the scene. */
    public Image frameImageB;
    
    /** Bullet image for bullet type 3. */
    public Image frameImageC;
    
    /** Side strip image used by the scrolling background. */
    public Image groundImage;
    
    /** Center strip image used by the scrolling background. */
    public Image skyImage;
    
    /** Side overlay image used by the scrolling background. */
    public Image cloudImage;
    
    /** Default bullet image. */
    public Image spriteImage;
    
    /** Icon drawn at the HP bar. */
    public Image hpIcon;

    /** Player battle sprite. */
    public Animation playerSprite = new Animation();
    
    /** Boss sprite. */
    public Animation bossSprite = new Animation();
    
    /** Boss phase effect sprite. */
    public Animation effectSprite = new Animation();
    
    /** Sprite whose effects are drawn for bullet types 4 to 6. */
    public Animation trailSprite = new Animation();

    /** Scroll offset of the side strips. */
    public int bgOffsetX;

    /** Scroll offset of the center strip. */
    public int bgOffsetY;

    /** Scroll speed of the side strips. */
    public int bgSpeedX = 40;
    
    /** Scroll speed of the center strip. */
    public int bgSpeedY = 20;

    /** Current boss phase/mode. */
    public int phase = 0;

    /** X origin of the boss's fan shots. */
    public int shotX;
    
    /** Y origin of the boss's fan shots. */
    public int shotY;

    /** Max boss HP. */
    public final int bossMaxHp;

    /** Player X position. */
    private int playerX = 120;
    
    /** Player Y position. */
    private int playerY = 270;
    
    /** Player bounds used for hit checks. */
    public Rect playerBounds = new Rect();

    /** Not read by this class. */
    public int healthMax = 100;

    /** Counter that increases every time the scene updates. */
    private int frameCounter = 1;

    /** Half the width of the ground image. */
    public int halfWidth;

    /** Height of the ground image. */
    public int groundHeight;

    /** X of the left shot origin, shifted into the high half. */
    public int hitLeft = (playerX << 16) - 20;
    
    /** X of the right shot origin, shifted into the high half. */
    public int hitRight = (playerX << 16) + 20;

    /** Y of the center shot origin. */
    public int hitTop = playerY - 20;
    
    /** Y of the side shot origins. */
    public int hitBottom = playerY - 10;

    /** Boss hit area. */
    public Rect bossArea = new Rect();
    
    /** Player sprite bounds, updated every frame. */
    public Rect moveArea = new Rect();
    
    /** Area of the boss's beam attack. */
    public Rect hitArea = new Rect();

    /** Template for the player's left shot. */
    public int[] leftShot = { hitLeft | hitBottom, playerY, 0, -30, 0x01010000 };
    
    /** Template for the player's center shot. */
    public int[] centerShot = { (playerX << 16) | hitTop, playerY, 0, -30, 0x01010000 };
    
    /** Template for the player's right shot. */
    public int[] rightShot = { hitRight | hitBottom, playerY, 0, -30, 0x01010000 };
    
    /** Template for enemy bullets spawned in the mini game. */
    public int[] spawnShot = { 0, 1000, 0, 5, 0x01040001 };
    
    /** Total number of kills. */
    public int killCount;
    
    /** When number of kills reaches this limit, the level is cleared. */
    private int killGoal = 15;

    /** Whether in a real boss fight. */
    public boolean inBattle;

    /** Player defense, subtracted from the damage of an enemy hit. */
    private int defense;

    /** Current boss HP. */
    private int bossHp;

    /** Twice the part of the attack roll that the boss ignores. */
    private int bossDefense = 100;

    /** Damage of an enemy hit before defense. */
    private int enemyHitDamage = 900;

    /**
     * The label drawn above the boss HP bar.
     */
    private char[] label;

    /**
     * Boss HP in percent.
     */
    private int bossHpPercent = 100;

    /** Boss X position. */
    private int targetX = 120;
    
    /** Boss Y position. */
    private int targetY = 130;

    /** Whether the boss fires fan shots. */
    public boolean firing;

    /** Player HP percentage. */
    private int hpPercent = 100;

    /** Current pending action code (set by key/menu handlers). */
    private int pendingAction;

    /** Player bullets. */
    private int[][] playerAttacks = new int[50][5];
    
    /** Start of list. */
    private int playerAttackStart;
    
    /** End of list. */
    private int playerAttackEnd;
    
    /** Enemy bullets. */
    private int[][] enemyAttacks = new int[200][5];
    
    /** Start of list. */
    private int enemyAttackStart;
    
    /** End of list. */
    private int enemyAttackEnd;

    /**
     * Constructs the scene.
     *
     * @param mode 0 for the boss fight; other values for the mini game.
     */
    public FightScene(int mode)
    {
        // Player defense.
        defense = Game.player.defense;
        // Boss max HP.
        bossHp = 2000000;
        bossMaxHp = bossHp;
        // Bar label.
        label = "妖仙".toCharArray();
        // Set BGM.
        Settings.getInstance().playMusic("fight.mid");
        // Roll the player's attack.
        attackPower = Game.player.rollAttack();
        // A negative roll is masked to its low 24 bits so the attack value is never negative.
        if (attackPower < 0) {
            attackPower &= 0x00FFFFFF;
        }

        // Determine battle mode.
        if (mode == 0) {
            // Real battle.
            inBattle = true;
            // Load code.
            loadBossResources();
        } else {
            // Mini game.
            enemyHitDamage = 80;
            // Load code.
            loadMiniGameResources();
            // Adjust player sprite position.
            playerSprite.alignTo(playerBounds);
        }
    }

    /**
     * Releases scene resources.
     */
    private void releaseResources()
    {
        ImageBank ib = ImageBank.getInstance();

        // Free images and sprites.
        ib.release(groundImage);
        ib.release(skyImage);
        ib.release(spriteImage);
        ib.release(frameImageA);
        ib.release(frameImageB);
        ib.release(frameImageC);
        ib.release(cloudImage);
        ib.release(hpIcon);
        bossSprite.release();
        effectSprite.release();
    }

    /**
     * Loads resources for a mini game fight.
     */
    private void loadMiniGameResources()
    {
        ImageBank ib = ImageBank.getInstance();

        try {
            // Load sprites.
            ActorRegistry.getInstance().register((short) 0x01, playerSprite);
            playerSprite.mode = 49;
            playerSprite.load();

            // Create background.
            groundImage = ib.getImage((short) 195);
            skyImage = ib.getImage((short) 194);
            cloudImage = ib.getImage((short) 196);

            // Add impact effect resource.
            trailSprite = new Animation();
            ActorRegistry.getInstance().register((short) 0x10, trailSprite);
            trailSprite.load();

            // Load bullet image.
            spriteImage = ib.getImage((short) 0xC5);
            hpIcon = ib.getImage((short) 0xEE);

            // Get sprite width value.
            halfWidth = groundImage.getWidth() >> 1;
            groundHeight = groundImage.getHeight();
        }
        catch (Exception e) {}
    }

    /**
     * Loads resources for a boss fight.
     */
    private void loadBossResources()
    {
        // The method returns while GameState is busy, and nothing is loaded in that case.
        if (GameState.isBusy()) {
            return;
        }

        ImageBank ib = ImageBank.getInstance();

        try {

            // Load sprites.
            ActorRegistry.getInstance().register((short)1, playerSprite);
            playerSprite.mode = 49;
            playerSprite.load();

            // Create boss sprite.
            ActorRegistry.getInstance().register((short)105, bossSprite);
            bossSprite.mode = 0;
            bossSprite.load();

            ActorRegistry.getInstance().register((short)42, effectSprite);
            effectSprite.mode = 1;
            effectSprite.load();

            // Create background resources.
            groundImage = ib.getImage((short) 195);
            skyImage = ib.getImage((short) 194);
            cloudImage = ib.getImage((short) 196);
            frameImageA = ib.getImage((short) 207);
            // In the boss fight bullet types 2 and 3 use the same image.
            frameImageC = frameImageA;
            spriteImage = ib.getImage((short) 197);
            hpIcon = ib.getImage((short) 238);
            
            // Get sprite width value.
            halfWidth = groundImage.getWidth() >> 1;
            groundHeight = groundImage.getHeight();
        }
        catch (Exception e) {}
    }

    /**
     * Draws the boss HP bar and its label.
     *
     * @param g
     */
    private void drawHud(Graphics g)
    {
        if (!inBattle) {
            // Only draw HUD in a battle.
            return;
        }

        // Draw percentage bar.
        drawBar(g, 30, 290, 180, 5, bossHpPercent);

        // Draw characters.
        BitmapFont.getInstance().drawCharsShadowed(g, label, 30, 270,
                0xea1f00, 0x000000);
    }

    /**
     * Draws the health bar.
     *
     * @param g
     */
    private void drawHpBar (Graphics g)
    {
        // Draw progress bar.
        drawBar(g, 20, 20, 100, 5, hpPercent);

        // Draw icon.
        g.drawImage(hpIcon, 20, 13, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Draws the kill count.
     * 
     * @param g
     */
    private void drawKillCount(Graphics g)
    {
        if (inBattle) {
            return;
        }

        g.setColor(0xff0000);
        BitmapFont.getInstance().drawString(g,
           new StringBuffer().append("杀死个数:").append(killCount).toString(),
           20, 50, 0);
    }

    /**
     * Draws the boss and its effects.
     *
     * @param g
     */
    private void drawBoss(Graphics g)
    {
        int count;

        if (!inBattle) {
            // Only draw boss in a battle.
            return;
        }

        // Draw boss.
        bossSprite.draw(g, -targetX, -targetY);

        // Beam attack.
        if (phase == 2) {

            int shotTop = targetY - 52;
            int shotLeft = targetX - 8;

            // The beam is drawn only on sprite frame 16, the same frame checkBossHit uses for
            // damage.
            if (bossSprite.currentFrame == 16) {

                // Draw impact area;
                g.setColor(0xDF2023);
                g.fillRect(shotLeft - 3, shotTop, 24, 320);

                g.setColor(0xFB7621);
                g.fillRect(shotLeft - 2, shotTop, 22, 320);

                g.setColor(0xFFCF63);
                g.fillRect(shotLeft - 1, shotTop, 20, 320);

                g.setColor(0xffffff);
                g.fillRect(shotLeft, shotTop, 18, 320);
            }
        }

        // Only if in phase 1.
        if (phase == 1) {

            // count steps through 0 to 16 once the counter passes 17. Each third of the cycle
            // places the effect at a different spot, with gaps at 5, 6 and 12.
            if (frameCounter > 17) {
                count = frameCounter % 17;
            } else {
                count = frameCounter;
            }

            // Draw below.
            if (count < 5) {
                effectSprite.draw(g, -targetX, -targetY + 50);
            }

            // Draw left side.
            if ((count >= 7) && (count < 12)) {
                effectSprite.draw(g, -targetX - 30, -targetY + 30);
            }

            // Draw right side.
            if (count > 12) {
                effectSprite.draw(g, -targetX + 30, -targetY + 30);
            }

            if (effectSprite.isFinished()) {
                effectSprite.reset();
            } else {
                effectSprite.advance();
            }
        }

        // When any animation other than idle finishes, the boss returns to idle, and the idle
        // animation loops.
        if (bossSprite.isFinished()) {
            if (phase != 0) {
                setPhase(0);
            } else {
                bossSprite.reset();
            }
        } else {
            bossSprite.advance();
        }
    }

    /**
     * Sets the boss phase.
     *
     * @param phase The phase number, 0 for idle, 1 for hit, 2 for beam.
     */
    private void setPhase (int phase)
    {
        // Repeat calls for the current phase return early, so the sprite is not reloaded and the
        // running animation is not restarted.
        if (this.phase == phase) {
            // We are already in this phase.
            return;
        }
        
        // Adjust sprite mode.
        switch (phase) {
        case 0:
            bossSprite.mode = 0;
            break;
        case 1:
            bossSprite.mode = 2;
            break;
        case 2:
            bossSprite.mode = 3;
            break;
        default:
            break;
        }

        // Store phase.
        this.phase = phase;

        // Reload the sprite for the new mode.
        bossSprite.load();
    }

    /**
     * Starts the boss's fan shots.
     */
    private void fireShot()
    {
        // Begin shot sequence.
        firing = true;

        // Shots start at the boss.
        shotX = targetX;
        shotY = targetY - 52;
    }

    /**
     * Passes a key to an open dialog, or stores it as the pending action.
     *
     */
    public final void setAction (int action)
    {
        if (Game.menu.messageBox.isActive()) {

            // Pass event to message box.
            Game.menu.messageBox.onKey(action);
        }
        else if (Game.textBank != null && Game.textBank.isActive()) {

            // Pass event to text window.
            Game.textBank.handleKey(action);
        }
        else {
            // Input is stored only when no dialog takes it. The action repeats every frame until
            // clearAction is called.
            pendingAction = action;
        }
    }

    /**
     * Clears the pending action.
     *
     */
    public final void clearAction()
    {
        pendingAction = 0;
    }


    /**
     * Checks a bullet at a point for hits: an enemy bullet against the
     * player, a player bullet against the boss and the enemy bullets.
     *
     * @param x
     * @param y
     * @param enemyBullet Whether the bullet is an enemy bullet.
     *
     * @return Whether a hit occurred
     */
    private boolean checkBulletHit (int x, int y, boolean enemyBullet)
    {
        int damage;

        if (enemyBullet) {

            playerSprite.alignTo(playerBounds);
            playerBounds.moveTo(playerX, playerY);

            boolean inArea = false;

            if (inBattle) {
                inArea = playerBounds.contains(x, y);
            } else {
                // Shift a bit.
                inArea = playerBounds.contains(x, y - 16);
            }

            if (inArea && !Game.player.isStunned) {

                // Enemy hit damage is enemyHitDamage minus the player's defense. A defense equal to or
                // above it means no HP loss. The mini game sets enemyHitDamage to 80, which makes hits
                // weaker.
                if ((damage = (enemyHitDamage - defense)) > 0)
                {
                    Game.player.life += -damage;
                }

                // Calculate health percentage.
                hpPercent = (Game.player.life * 100) / Game.player.maxLife;

                if (Game.player.life <= 0) {

                    // Game over.
                    Game.menu.messageBox.style = 109;
                    String message = new String(StringTable.getInstance().getString((short) 132));
                    Game.menu.messageBox.showChoice(message.toCharArray());

                    return inArea;
                }
            }

            return inArea;
        } else {

            // Check boss hit.
            if (!bossArea.isEmpty() && bossArea.contains(x, y)) {

                // Calculate damage to the boss.
                if ((damage = (attackPower - (bossDefense / 2))) < 0) {
                    damage = 0;
                }

                // Perform damage.
                bossHp -= damage;

                if (bossHp < 0) {
                    bossHp = 0;
                }

                // Boss HP times 100 stays within int range for a maximum HP of 2000000, because
                // 2000000 * 100 = 200000000.
                bossHpPercent = (bossHp * 100) / bossMaxHp;

                if (phase != 2) {
                    setPhase(1);
                }

                return true;
            }

            // Check enemy bullets.
            if (countRange(enemyAttacks, enemyAttackStart, enemyAttackEnd) == 0) {
                return false;
            }

            int bulletX = 0, bulletY = 0;

            // Foreach bullet...
            for (int i = enemyAttackStart; i <= enemyAttackEnd; i++) {

                if (isInactive(enemyAttacks[i])) {
                    continue;
                }

                // Bullet coordinates.
                bulletX = (enemyAttacks[i][0] >> 16) & 0xFFFF;
                bulletY = enemyAttacks[i][0] & 0xFFFF;
                damage = enemyAttacks[i][1] & 0x000FFFFF;

                int type = (enemyAttacks[i][4] >> 16) & 0xFF;

                // Check hit.
                if ((damage == 0) || !inRange(x, y, bulletX, bulletY)) {
                    continue;
                }

                // Update bullet HP.
                damage -= attackPower;

                // Dead check.
                if (damage < 0) {
                    damage = 0;
                }

                // Save remaining hp back to bullet.
                enemyAttacks[i][1] &= 0xF0000000;
                enemyAttacks[i][1] |= damage;

                // In the mini game a hit on a type 4 bullet switches it to the hit effect, type 5,
                // and resets the effect frame in bits 8 to 15 to 0.
                if ((type == 4) && !inBattle) {
                    // Special case: change type to 5.
                    enemyAttacks[i][4] &= 0xFF00FFFF;
                    enemyAttacks[i][4] |= 0x00050000;
                    enemyAttacks[i][4] &= 0xFFFF00FF;
                }

                // Check whether bullet is totally dead.
                if (damage <= 0) {

                    // Explode.
                    enemyAttacks[i][4] &= 0xFF00FFFF;
                    enemyAttacks[i][4] |= 0x00060000;
                    enemyAttacks[i][4] &= 0xFFFF00FF;

                    // Clear speed.
                    enemyAttacks[i][2] = 0;
                    enemyAttacks[i][3] = 0;
                }

                // Only the first matching bullet is damaged per player shot, and the shot is then
                // removed by deactivateRange.
                return true;
            }
        }

        return false;
    }

    /**
     * Checks whether two points are close enough.
     *
     */
    private static boolean inRange(int x1, int y1, int x2, int y2)
    {
        // A hit needs both axes to be less than 10 pixels apart, a 19 by 19 box.
        if ((Math.abs(x1 - x2) < 10) && (Math.abs(y1 - y2) < 10)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Draws a progress bar.
     *
     */
    private static void drawBar(Graphics g, int x, int y, int width,
                                int height, int progress)
    {
        g.setColor(0x000000);
        g.fillRect(x - 2, y - 3, width + 4, height + 6);

        g.setColor(0x5B247F);
        g.fillRect(x - 1, y - 1, width + 2, height + 2);

        g.setColor(0xea1f00);
        // The fill width is scaled by the percent. For example 180 wide at 50 gives 90 pixels. A
        // negative percent gives a negative width.
        g.fillRect(x, y, (width * progress) / 100, height);

        g.setColor(0xffffff);
        g.fillRect(x - 2, y - 3, width + 4, 1);
    }

    /**
     * Updates and draws the current frame.
     *
     * @param g
     */
    public final void render(Graphics g)
    {
        // Handle action.
        handleAction();

        // Update child stuff.
        if (!Game.menu.messageBox.isActive() &&
            !Game.textBank.isActive())
        {
            update();
        }

        drawBackground(g);

        // Draw sprites.
        drawBoss(g);

        // Draw bullets.
        drawRange(g, enemyAttacks, enemyAttackStart, enemyAttackEnd);
        drawRange(g, playerAttacks, playerAttackStart, playerAttackEnd);

        // Draw player.
        drawPlayer(g);

        // Draw kill count.
        drawKillCount(g);

        // Draw HUD on the top.
        drawHud(g);

        // Draw health bar.
        drawHpBar(g);

        // Draw message, if any.
        if (Game.menu.messageBox.isActive()) {
            Game.menu.messageBox.update();
            Game.menu.messageBox.paint(g);
        }

        // Draw text bank if any.
        if (Game.textBank.isActive()) {
            Game.textBank.paint(g);

            // Blend message box.
            if (Game.menu.messageBox.isActive()) {
                Game.menu.messageBox.update();
                Game.menu.messageBox.paint(g);
            }
        }
    }

    private void movePlayerDown()
    {
        // Moves the player down the screen.
        if (playerY < 310) {
            playerY += 10;
        }
    }

    private void movePlayerLeft()
    {
        // Moves the player left.
        if (playerX > 10 + halfWidth) {
            playerX -= 10;
        }
    }

    private void movePlayerRight()
    {
        // Moves the player right.
        if (playerX < (230 - halfWidth)) {
            playerX += 10;
        }
    }

    private void movePlayerUp()
    {
        // Moves the player up the screen.
        if (playerY > 10) {
            playerY -= 10;
        }
    }

    private void handleAction()
    {
        // Handle user input.
        switch (pendingAction) {

            // Negative codes are game-action or device key codes. The digit characters are the
            // keypad codes for the same directions.
            case -4:
            case '6' /*Canvas.KEY_NUM6*/:
                movePlayerRight();
                break;

            case -3:
            case '4' /*Canvas.KEY_NUM4*/:
                movePlayerLeft();
                break;
            case -2:
            case '8' /*Canvas.KEY_NUM8*/:
                movePlayerDown();
                break;
            case -1:
            case '2' /*Canvas.KEY_NUM2*/:
                movePlayerUp();
                break;
        } 
    }

    /** 
     * Draws scrolling background.
     */
    private void drawBackground(Graphics g)
    {
        int col;
        int screenHeight = 320;
        int ofs;

        int sky_h = skyImage.getHeight();

        g.setClip(0, 0, 240, 320);

        int cloud_w = cloudImage.getWidth();
        int cloud_h = cloudImage.getHeight();

        // Tiles from the offset down to the screen bottom alternate mirrored and plain images.
        // This gives a seamless strip from a single image.
        for (col = 0, ofs = bgOffsetY; ofs < screenHeight; ofs += sky_h, col++)
        {
            if ((col & 1) == 1) {
                // Unmirrored.
                g.drawImage(skyImage, 120, ofs, Graphics.TOP | Graphics.HCENTER);
            } else {
                GraphicsUtil.drawTransformedRegion(g, skyImage, 0, 0,
                    skyImage.getWidth(), skyImage.getHeight(),
                    Sprite.TRANS_MIRROR, 120, ofs, Graphics.TOP | Graphics.HCENTER);
            }
        }

        // Tiles are drawn upward from the offset to cover the top of the screen. They are
        // bottom-anchored at each offset.
        for (col = 1, ofs = bgOffsetY; ofs >= 0; ofs -= sky_h, col++)
        {
            if ((col & 1) == 1) {
                g.drawImage(skyImage, 120, ofs, Graphics.BOTTOM | Graphics.HCENTER);
            } else {
                GraphicsUtil.drawTransformedRegion(g, skyImage, 0, 0,
                    skyImage.getWidth(), skyImage.getHeight(),
                    Sprite.TRANS_MIRROR, 120, ofs, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }

        // The side strips use the same spacing as the center strip, sky_h, but are drawn from
        // groundImage.
        for (col = 0, ofs = bgOffsetX; ofs < screenHeight; ofs += sky_h, col++)
        {
            if ((col & 1) == 1) {
                GraphicsUtil.drawRegion(g, groundImage, 0, ofs,
                    0, 0, halfWidth, groundHeight);
                GraphicsUtil.drawRegion(g, groundImage,
                    240 - halfWidth, ofs,
                    halfWidth, 0, halfWidth, groundHeight);

                g.drawImage(cloudImage, 0, ofs, 0);
            } else {

                GraphicsUtil.drawRegion(g, groundImage, 240 - halfWidth, ofs,
                    halfWidth, 0, halfWidth, groundHeight);
                GraphicsUtil.drawTransformedRegion(g, groundImage,
                    halfWidth, 0, halfWidth, groundHeight,
                    Sprite.TRANS_MIRROR, 0, ofs, 0);
                GraphicsUtil.drawTransformedRegion(g, cloudImage,
                    0, 0, cloud_w, cloud_h,
                    Sprite.TRANS_MIRROR, 240, ofs, Graphics.TOP | Graphics.RIGHT);
            }
        }

        for (col = 1, ofs = bgOffsetX; ofs >= 0; ofs -= sky_h, col++)
        {
            if ((col & 1) == 1) {
                GraphicsUtil.drawRegion(g, groundImage, 0, ofs - groundHeight,
                    0, 0, halfWidth, groundHeight);
                GraphicsUtil.drawRegion(g, groundImage,
                    240 - halfWidth, ofs - groundHeight,
                    halfWidth, 0, halfWidth, groundHeight);

                g.drawImage(cloudImage, 0, ofs - groundHeight, 0);
            } else {

                GraphicsUtil.drawRegion(g, groundImage, 240 - halfWidth
                        , ofs - groundHeight, halfWidth, 0, halfWidth, groundHeight);
                GraphicsUtil.drawTransformedRegion(g, groundImage,
                    halfWidth, 0, halfWidth, groundHeight,
                    Sprite.TRANS_MIRROR, 0, ofs - groundHeight, 0);

                GraphicsUtil.drawTransformedRegion(g, cloudImage, 0, 0,
                    cloud_w, cloud_h, Sprite.TRANS_MIRROR, 240,
                    ofs - groundHeight, Graphics.TOP | Graphics.RIGHT);
            }
        }

        // Offsets wrap at 160. The side strips step by 40 and the center strip by 20, so both
        // return exactly to 0.
        bgOffsetX += bgSpeedX;
        bgOffsetY += bgSpeedY;

        if (bgOffsetX >= 160) {
            bgOffsetX = 0;
        }

        if (bgOffsetY >= 160) {
            bgOffsetY = 0;
        }
    }

    /**
     * Draws the player sprite.
     *
     * @param g
     */
    private void drawPlayer (Graphics g)
    {
       playerSprite.draw(g, -playerX, -playerY);


       // The barrier effect is drawn and the stun timer runs only while the player is stunned and
       // no dialog is open.
       if (!Game.player.isStunned || Game.textBank.isActive() || Game.menu.messageBox.isActive())
       {
           return;
       }

       Engine.frameCount++;

       Game.player.barrierEffect.offsetX = 0;
       Game.player.barrierEffect.offsetY = 0;
       Game.player.barrierEffect.draw(g, -playerX, -playerY);
       Game.player.barrierEffect.update();

       // The stun ends once the global frame count is stunDuration ticks past its start. That
       // count only advances while the stun is drawn with no dialog open.
       if (Engine.frameCount - Game.player.stunStartTick >= Game.player.stunDuration)
       {
           // Stun time is over.
           Game.player.isStunned = false;
           Game.player.stunStartTick = 0;
           Game.player.stunDuration = 0;
       }
    }
    
    /**
     * Performs spawn actions.
     */
    private void updateSpawns()
    {
        if (!inBattle) {

            // (frameCounter & 31) < 2 together with an even counter is true only when the counter
            // mod 32 is 0. That gives one burst of five bullets every 32 updates.
            if (((frameCounter & 31) < 2) &&
                ((frameCounter & 1) == 0))
            {
                spawnEnemyBurst();
            }

            return;
        }

        // The boss fires nothing during the first 29 updates.
        if (frameCounter < 30) {
            return;
        }

        // Spawn spreading bullets.
        if (((frameCounter & 31) < 12) &&
            ((frameCounter & 1) == 0))
        {
            spawnSpreadShots();
        }

        // Fire.
        if (((frameCounter & 64) == 0) && !firing)
        {
            fireShot();
        }

        // Every 100th update starts the beam. setPhase does nothing if the boss is already in the
        // beam phase.
        if ((frameCounter % 100) == 0)
        {
            setPhase(2);
        }

        // Fan shots.
        if (firing && (frameCounter & 0xFF) < 64)
        {
            spawnFan(frameCounter & 31);
        }
        
        // Sway the boss horizontally.
        if (frameCounter % 50 < 10) {
            shiftTargetLeft();
            return;
        }

        if (frameCounter % 50 < 20)
        {
            shiftTargetRight();
        }
    }

    /**
     * Moves the boss left.
     */
    private void shiftTargetLeft()
    {
        targetX -= 5;

        if (targetX < 110) {
            targetX = 110;
        }
    }

    /**
     * Moves the boss right.
     */
    private void shiftTargetRight()
    {
        targetX += 5;

        if (targetX > 130) {
            targetX = 130;
        }
    }
    
    /** Player attack roll, used against boss HP and bullet HP. */
    private int attackPower;

    /**
     * Updates scene.
     */
    private void update()
    {
        hpPercent = (Game.player.life * 100) / Game.player.maxLife;

        if (Game.player.life <= 0) {
            return;
        }

        // Check win condition.
        if (inBattle && (bossHp <= 0)) {

            // Won - set the cleared flag.
            Game.setCounter("游戏通过", 1);

            // Engine.stop() halts the engine before control passes to the callback, then the
            // scene's images are released.
            Engine.stop();
            ((GameScreen)Game.menu).running = false;

            // Switch to next scene.
            if (Game.menu.callbackHandler != null) {
                Game.menu.callbackHandler.onCallback(0, 0, null);
            }
            
            releaseResources();
            
            return;
        }

        // The player fires three shots on every even update. These go through insertBullet, whose
        // low-byte flag sends them to the player list.
        if ((frameCounter & 1) == 0) {

            // x is shifted into the high half so it can be ORed with the y value to form the
            // packed position.
            hitLeft = (playerX - 10) << 16;
            hitRight = (playerX + 10) << 16;
            hitTop = playerY - 20;
            hitBottom = playerY - 10;

            // Update shot origins.
            leftShot[0] = hitLeft | hitBottom;
            rightShot[0] = hitRight | hitBottom;
            centerShot[0] = (playerX << 16) | hitTop;

            // Fire player shots.
            insertBullet(playerAttacks, leftShot,
                playerAttackStart, playerAttackEnd);
            insertBullet(playerAttacks, centerShot,
                playerAttackStart, playerAttackEnd);
            insertBullet(playerAttacks, rightShot,
                playerAttackStart, playerAttackEnd);
        }

        // Execute spawner.
        updateSpawns();

        // The counter advances before bullets move, so the spawn checks above used the old value.
        frameCounter++;

        // Move bullets.
        moveRange(enemyAttacks, enemyAttackStart, enemyAttackEnd);
        moveRange(playerAttacks, playerAttackStart, playerAttackEnd);

        // The boss area is refreshed from the sprite only in the boss fight. In the mini game it
        // stays empty, so checkBulletHit skips the boss hit.
        if (inBattle) {
            bossSprite.alignTo(bossArea);
        }

        playerSprite.alignTo(moveArea);

        // Touch area.
        if (!bossArea.isEmpty()) {
            bossArea.moveTo(targetX, targetY);
        }

        // Hit check.
        deactivateRange(enemyAttacks, enemyAttackStart, enemyAttackEnd);
        deactivateRange(playerAttacks, playerAttackStart, playerAttackEnd);

        checkBossHit();

        // Transform list.
        compactLists();

        // Check win condition.
        if ((inBattle && (bossHp < 0)) || (!inBattle && (killCount >= killGoal)))
        {

            // Won - set the cleared flag.
            Game.setCounter("游戏通过", 1);

            Engine.stop();
            ((GameScreen)Game.menu).running = false;

            // Switch to next scene.
            if (Game.menu.callbackHandler != null) {
                Game.menu.callbackHandler.onCallback(0, 0, null);
            }

            releaseResources();
        }
    }

    /**
     * Checks whether the boss's beam hits the player.
     */
    private void checkBossHit()
    {
        if (!inBattle) {
            return;
        }

        int hitDamage;

        if (phase == 2) {

            if (bossSprite.currentFrame == 16) {

                // During the beam frame the damaging strip is 6 pixels wide, narrower than the
                // beam drawn in drawBoss.
                hitArea.set(targetX - 3, targetY, targetX + 3, targetY + 320);

                // playerBounds is placed on the player only in checkBulletHit, so this test uses its
                // last position from there.
                if (hitArea.intersects(playerBounds) && !Game.player.isStunned)
                {
                    if ((hitDamage = (enemyHitDamage - defense)) > 0)
                    {
                        Game.player.life += -hitDamage;
                    }

                    // Recalculate health percentage.
                    hpPercent = (Game.player.life * 100) / Game.player.maxLife;

                    // Die.
                    if (Game.player.life <= 0) {

                        // Game over.
                        Game.menu.messageBox.style = 109;

                        String message = new String(StringTable.getInstance().getString((short) 132));
                        Game.menu.messageBox.showChoice(message.toCharArray());

                        return;
                    }
                }
            }
        }
    }
    
    /**
     * Spawns a burst of enemy bullets.
     */
    private void spawnEnemyBurst()
    {
        for (int i = 0; i < 5; i++) {
            // x is kept clear of the left and right ground strips, and y stays in the top half of
            // the screen.
            int x = Game.randomRange(halfWidth + 2, 240 - halfWidth);
            int y = Game.randomRange(0, 160);
            
            spawnShot[0] = (x << 16) | y;
            
            spawnShot[4] &= 0xFFFF00FF;
            // Each spawned bullet starts at a random effect frame. The new value is ORed into bits
            // 8 to 15 after they are cleared.
            spawnShot[4] |= Game.randomRange(0, trailSprite.frameCount - 1) << 8;
            
            insertBullet(enemyAttacks, spawnShot, enemyAttackStart, enemyAttackEnd);
        }
    }

    /**
     * Spawns one bullet of the boss's fan.
     *
     * @param angle Index of the direction; 15 spawns nothing.
     */
    private void spawnFan(int angle)
    {
        int x = shotX, y = shotY;
        
        // Each fan bullet has HP 0 and type 3. The two speed slots give the direction, with
        // magnitudes of about 6 to 7.
        int[][] array = new int[][] {
            new int[] { x << 16 | y & 0xFFFF, 0, 0, 7, 0x01030001 },
            new int[] { x << 16 | y & 0xFFFF, 0, +5, +5, 0x01030001 },
            new int[] { x << 16 | y & 0xFFFF, 0, +6, +3, 0x01030001 },
            new int[] { x << 16 | y & 0xFFFF, 0, +6, +0, 0x01030001 },
            new int[] { x << 16 | y & 0xFFFF, 0, +6, -3, 0x01030001 },
            new int[] { x << 16 | y & 0xFFFF, 0, +5, -5, 0x01030001 },
            new int[] { x << 16 | y & 0xFFFF, 0, +3, -6, 0x01030001 },
            new int[] { x << 16 | y & 0xFFFF, 0, +0, -7, 0x01030001 },
            new int[] { x << 16 | y & 0xFFFF, 0, -3, -6, 0x01030001 },
            new int[] { x << 16 | y & 0xFFFF, 0, -5, -5, 0x01030001 },
            new int[] { x << 16 | y & 0xFFFF, 0, -6, -3, 0x01030001 },
            new int[] { x << 16 | y & 0xFFFF, 0, -7, +0, 0x01030001 },
            new int[] { x << 16 | y & 0xFFFF, 0, -6, +3, 0x01030001 },
            new int[] { x << 16 | y & 0xFFFF, 0, -5, +5, 0x01030001 },
            new int[] { x << 16 | y & 0xFFFF, 0, -3, +6, 0x01030001 },
            null
        };
        
        // Index 15 is null, and insertBullet ignores null.
        insertBullet(enemyAttacks, array[angle & 0x0F],
                     enemyAttackStart, enemyAttackEnd);
    }

    /**
     * Spawns a burst of enemy bullet. (Spreading)
     */
    private void spawnSpreadShots()
    {
        // Spread shots start 52 pixels above the boss center, the same origin fireShot uses.
        int xy = (targetX << 16) | (targetY - 52);
        
        int[][] array =  new int[][] {
            new int[] { xy, 0, 5, 20, 0x01020001 },
            new int[] { xy, 0, -5, 20, 0x01020001 },
            new int[] { xy, 0, 0, 20, 0x01020001 },
            new int[] { xy, 0, 20, 20, 0x01020001 },
            new int[] { xy, 0, -20, 20, 0x01020001 },
            new int[] { xy, 0, 10, 20, 0x01020001 },
            new int[] { xy, 0, -10, 20, 0x01020001 },
        };
        
        for (int i = 0; i < array.length; i++) {
            insertBullet(enemyAttacks, array[i],
                enemyAttackStart, enemyAttackEnd);
        }
    }
    
    /**
     * Moves a single bullet.
     *
     * @param pos
     */
    private void moveBullet(int[] pos)
    {
        if (isInactive(pos)) {
            return;
        }

        // Position is packed as (x << 16) | y with 16 bits each. For example x = 120, y = 250
        // gives 0x007800FA.
        int x = (pos[0] >> 16) & 0xFFFF;
        int y = pos[0] & 0xFFFF;
        int speedX = pos[2];
        int speedY = pos[3];
        // A negative slot 1, which has its top bit set, makes the bullet home on the player.
        // Otherwise it moves in a straight line by its speed.
        boolean tracking = pos[1] < 0;

        // Not tracking: move straight.
        if (!tracking)
        {
            x += speedX;
            y += speedY;
            // y is masked to 16 bits so a negative y cannot overwrite x. A negative x wraps into a
            // large value that isOutOfBounds then rejects.
            pos[0] = (x << 16) | (y & 0xFFFF);
            return;
        }

        // Track player.
        if (Math.abs(x - playerX) <= speedX)
        {
            x = playerX;
        }
        else if ( x > playerX)
        {
            x -= speedX;
        }
        else if ( x < playerX)
        {
            x += speedX;
        }

        if (Math.abs(y - playerY) <= speedY)
        {
            y = playerY;
        }
        else if (y > playerY)
        {
            y -= speedY;
        }
        else if (y < playerY)
        {
            y += speedY;
        }

        pos[0] = (x << 16) | (y & 0xFFFF);
    }

    /**
     * Whether a bullet is inactive.
     *
     * @param pos
     */
    private static boolean isInactive(int[] pos)
    {
        // The top byte of slot 4 is the active flag. Every template here sets it to 0x01, and
        // clearing it with & 0x00FFFFFF removes the bullet.
        if (((pos[4] >> 24) & 0xFF) == 0) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Check whether a bullet is out of player screen.
     *
     * @param pos
     */
    private static boolean isOutOfBounds(int[] pos)
    {
        int x = ((pos[0] >> 16) & 0xFFFF);
        int y = pos[0] & 0xFFFF;

        // The 240 by 320 limits match the clip set in drawBackground.
        if ((x < 0) || (x >= 240)) {
            return true;
        }

        if ((y < 0) || (y >= 320)) {
            return true;
        }

        return false;
    }

    /**
     * Moves all bullets inside a range.
     *
     */
    private void moveRange(int[][] list, int start, int end)
    {
        int i;

        if (countRange(list, start, end) == 0) {
            return;
        }

        for (i = start; i <= end; i++)
        {
            moveBullet(list[i]);
        }
    }

    /**
     * Compacts all lists.
     *
     */
    private void compactLists()
    {
        for (int i = playerAttackStart; i <= playerAttackEnd; i++)
        {
            if (isInactive(playerAttacks[i]) || isOutOfBounds(playerAttacks[i]))
            {
                if (i < playerAttackEnd)
                {
                    // Removal swaps the last active entry into this slot and shrinks the list by
                    // one. Order is not kept, only the set of live bullets.
                    System.arraycopy(
                        playerAttacks[playerAttackEnd], 0,
                        playerAttacks[i], 0, playerAttacks[i].length);

                    // The copied tail slot is marked inactive by clearing the top byte of slot 4,
                    // the active flag that isInactive reads.
                    playerAttacks[playerAttackEnd][4] &= 0x00FFFFFF;
                    playerAttackEnd--;

                    // Recheck.
                    i--;
                }
                else
                {
                    // The last entry is only marked inactive, not removed, so end stays put. With
                    // start equal to end this leaves an empty list that countRange reports as 0.
                    playerAttacks[playerAttackEnd][4] &= 0x00FFFFFF;
                }
            }
        }

        for (int i = enemyAttackStart; i <= enemyAttackEnd; i++)
        {
            if (isInactive(enemyAttacks[i]) || isOutOfBounds(enemyAttacks[i]))
            {
                if (i < enemyAttackEnd)
                {
                    System.arraycopy(
                        enemyAttacks[enemyAttackEnd], 0,
                        enemyAttacks[i], 0, enemyAttacks[i].length);

                    enemyAttacks[enemyAttackEnd][4] &= 0x00FFFFFF;
                    enemyAttackEnd--;

                    // Recheck.
                    i--;
                }
                else
                {
                    enemyAttacks[enemyAttackEnd][4] &= 0x00FFFFFF;
                }
            }
        }
    }

    /**
     * Returns size of a list.
     *
     * @param start First active bullet.
     * @param end Last active bullet.
     *
     * @return Number of bullets in range.
     */
    private int countRange(int[][] list, int start, int end)
    {
        int size;

        // With start below end every slot in between counts, active or not; only start equal to
        // end looks at the active flag.
        if (start < end) {
            size = (end - start) + 1;
        }
        else if (start == end)
        {
            // First = last.
            if (isInactive(list[start])) {
                return 0;
            }
            else {
                return 1;
            }
        }
        else {
            // Wrap.
            size = (list.length - 1) - start + 1;
            size += end;
        }

        return size;
    }

    /**
     * Adds a single bullet into a specific range.
     *
     * @param bullet
     * @param startRef
     * @param endRef
     */
    private void insertBullet (int[][] list, int[] bullet, int startRef, int endRef)
    {
        boolean isEnemy;

        if (bullet == null) {
            return;
        }

        // Bullet ownership is the low byte of slot 4: 1 means enemy list, anything else player
        // list. The pointers are written back by this flag, not by which array was passed, so a
        // template must match the list it is inserted into.
        isEnemy = (bullet[4] & 0x000000FF) == 1 ? true : false;

        // Add item to position.
        if (startRef == endRef)
        {
            // First and last pointers are on same spot - check whether it is empty.
            if ((list[startRef][4] >> 24) == 0) {
                // Empty.
                System.arraycopy(bullet, 0, list[startRef], 0, bullet.length);
                // No need to adjust list end pointer.
            } else {
                // We are supposed to go forward.
                if (++endRef < (list.length - 1)) {
                    // Same rule as below: the last array slot is never written, and end is
                    // advanced and saved even when nothing was copied.
                    System.arraycopy(bullet, 0, list[endRef], 0, bullet.length);
                }
            }
        }
        else
        {
            // The bullet is written only while the new end stays below length - 1, so the last
            // slot is never used. When that fails, end still advances and is saved back, so end
            // can pass the last written entry.
            if (++endRef < (list.length - 1)) {
                System.arraycopy(bullet, 0, list[endRef], 0, bullet.length);
            }
        }

        // Save pointers back.
        if (isEnemy)
        {
            // Start never changes on insert; the lists grow only at the end and shrink from the
            // end in compactLists.
            enemyAttackStart = startRef;
            enemyAttackEnd = endRef;
        }
        else
        {
            playerAttackStart = startRef;
            playerAttackEnd = endRef;
        }
    }

    /**
     * Executes hit detection for all items in a range and
     * deactivates the bullets that hit.
     *
     */
    private void deactivateRange(int[][] list, int start, int end)
    {
        int i = 0, x = 0, y = 0;
        boolean forEnemy = false;

        // Check whether in range.
        if (countRange(list, start, end) == 0) {
            return;
        }

        // Foreach entry.
        for (i = start; i <= end; i++)
        {
            // Skip inactive bullet.
            if (isInactive(list[i])) {
                continue;
            }

            // Collision point.
            x = (list[i][0] >> 16) & 0xFFFF;
            y = list[i][0] & 0xFFFF;

            // Bullet belongs to enemy?
            forEnemy = (list[i][4] & 0x000000FF) == 1 ? true : false;

            if (checkBulletHit(x, y, forEnemy))
            {
                // Remove bullet.
                list[i][4] &= 0x00FFFFFF;
            }
        }
    }

    /**
     * Draws all bullets inside a range.
     *
     * @param g
     * @param start
     * @param end
     */
    private void drawRange(Graphics g, int[][] list, int start, int end)
    {

        int i = 0;

        if (countRange(list, start, end) == 0) {
            return;
        }

        for (i = start; i <= end; i++)
        {
            drawBullet(g, list[i]);
        }
    }

    /**
     * Draws a single bullet.
     *
     * @param g
     * @param data
     */
    private void drawBullet(Graphics g, int [] data)
    {
        if (data == null) {
            return;
        }

        if (isInactive(data)) {
            return;
        }

        // Format is (x << 16) | y.
        int x = (data[0] >> 16) & 0xFFFF;
        int y = data[0] & 0xFFFF;

        // Get image.
        int type = ((data[4] >> 16) & 0xFF);
        int effect = ((data[4] >> 8) & 0xFF);
        Image img = spriteImage;

        // Draw it.
        if ((type == 0) || (type == 1))
        {
            img = spriteImage;
        }
        else if (type == 2)
        {
            img = frameImageA;
        }
        else if (type == 3)
        {
            img = frameImageC;
        }

        else if (type == 4)
        {
            // Type 4 loops effect frames 0 to 3 for as long as the bullet lives. The frame index
            // is stored in bits 8 to 15 of slot 4.
            trailSprite.effectBank.drawTile(g, 1, effect, x, y, trailSprite);

            // Rotate.
            effect++;

            // Check whether effect ends.
            if (effect > 3)
            {
                // Restart.
                effect = 0;
            }

            // Save back effect.
            data[4] &= 0xFFFF00FF;
            data[4] |= (effect << 8);

            return;
        }

        else if (type == 5)
        {
            // Hit.
            trailSprite.effectBank.drawTile(g, 13, effect, x, y, trailSprite);

            // Rotate.
            effect++;

            // Check whether effect ends.
            if (effect > 1)
            {
                // Back to type 4.
                data[4] &= 0xFFFF00FF;
                data[4] &= 0xFF00FFFF;
                data[4] |= 0x00040000;
                return;
            }

            // Save back effect.
            data[4] &= 0xFFFF00FF;
            data[4] |= (effect << 8);
            return;
        }

        else if (type == 6)
        {
            trailSprite.effectBank.drawTile(g, 17, effect, x, y, trailSprite);

            // Rotate.
            effect++;

            // Check whether effect ends.
            if (effect > 14)
            {
                // Destroy bullet.
                killCount++;
                data[4] &= 0xFFFF00FF;
                data[4] &= 0xFF00FFFF;
                data[4] |= 0x00040000;
                data[4] &= 0x00FFFFFF;
                data[1] = 0;
                return;
            }

            // Save back effect.
            data[4] &= 0xFFFF00FF;
            data[4] |= (effect << 8);
            return;
        }

        // Types 0 to 3 draw a plain image. Any other type falls back to the default bullet image.
        g.drawImage(img, x, y, Graphics.TOP | Graphics.HCENTER);
    }
}
