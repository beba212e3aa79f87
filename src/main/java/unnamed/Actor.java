package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Something placed on the field: the hero, a unit, a chest or an animation. x and y are its
 * position in map pixels (posX and posY the same, as drawn); action is the action it is playing, which
 * gives its sprite animation and its step per tick in each direction (0 up, 1 down, 2 left, 3 right).
 */
public class Actor {
    public boolean active;
    public boolean alive;
    public Object animation;
    public int attack;
    public int attackMode;
    public short behavior;
    public boolean blocked;
    public int bonusPercent;
    public Actor bossInfo;
    public int currentFrame;
    public int currentNode;
    public int direction;
    public boolean dying;
    public byte facing;
    public boolean finished;
    public int frameCount;
    public int frameCounter;
    public Object frameSet;
    public int gemDrops;
    public int goldDrops;
    public boolean halted;
    public boolean hasTarget;
    public boolean hidden;
    public boolean highlighted;
    public Rect hitBox = new Rect();
    public short id;
    public long idleTime;
    public Image[] images;
    public String label;
    public boolean locked;
    public Action action;
    public int moveIndex;
    public int moveStep;
    public boolean moving;

    public int nextX;
    public int nextY;
    public GameState owner;
    public int ownerId;
    public int pathIndex;
    public byte pathType;
    public AiBehavior pendingBehavior;
    public int posX;
    public int posY;
    public short priority;
    public boolean returnFlag;
    public boolean savedFlag;
    public Object script;
    public ItemInfo skill;

    public short[] slotItems;
    public boolean solid;
    public int speed;
    public int state;
    public int statusType;
    public boolean stopped;
    public Actor target;
    public int life;
    public int tileY;
    public int maxLife;
    public boolean visible;
    public int x;
    public int y;
    /** The sprite copy the actor's body is drawn with. */
    protected Animation body;
    private int actionSprite = -1;
    private int actionAnim = -1;
    private GameState moveScript;
    private int moveTargetX;
    private int moveTargetY;

    /**
     * Brought (back) onto the field: it acts from now on (hasTarget) and leaves any drawing layer
     * until it is placed in one again.
     */
    public void activate() {
        active = true;
        hasTarget = true;
        if (Game.foreground != null) {
            Game.background.remove(this);
            Game.foreground.remove(this);
            Game.overlay.remove(this);
        }
    }

    public void computeNext(FieldMonster actor, int dir, int step) {
        nextX = actor.x + (dir == 2 ? -step : dir == 3 ? step : 0);
        nextY = actor.y + (dir == 0 ? -step : dir == 1 ? step : 0);
    }

    /**
     * The current frame's attack box on the map, only on the tick the frame starts (so one swing
     * hits once); empty otherwise or when the frame has none.
     */
    public void computeReach(Rect box) {
        if (body == null || body.effectBank == null || body.frameCount == 0 || !body.isStepStart()) {
            box.clear();
            return;
        }
        body.effectBank.fillColorA(body.mode, body.currentFrame, box);
        if (!box.isEmpty()) {
            box.set(box.left + x, box.top + y, box.right + x, box.bottom + y);
        }
    }

    /** The body box on the map: the frame's box, or 16 by 16 standing on (x, y). */
    public void getBounds(Rect box) {
        if (body != null && body.effectBank != null && body.frameCount > 0) {
            body.effectBank.fillColorC(body.mode, body.currentFrame, box);
            if (!box.isEmpty()) {
                box.set(box.left + x, box.top + y, box.right + x, box.bottom + y);
                return;
            }
        }
        box.set(x - 8, y - 16, x + 8, y);
    }

    public int getStat(short stat) {
        return 0;
    }

    public void halt() {
        moveStep = 0;
        nextX = x;
        nextY = y;
        moving = false;
    }

    /**
     * One tick of a scripted walk, the hero's or a unit's: a step to the target; the waiting script
     * is told on arrival.
     */
    public void moveAlongPath(boolean overlay, boolean background) {
        if (moveScript == null) {
            moving = false;
            return;
        }
        int dx = moveTargetX - x;
        int dy = moveTargetY - y;
        if (dx == 0 && dy == 0) {
            moving = false;
            GameState script = moveScript;
            moveScript = null;
            state = 2;
            onEnter();
            script.onCallback(0, 0, null);
            return;
        }
        direction = Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? 2 : 3) : (dy < 0 ? 0 : 1);
        int step = Math.max(2, moveStep);
        setPosition(x + clamp(dx, step), y + clamp(dy, step));
    }

    private static int clamp(int value, int limit) {
        return value > limit ? limit : value < -limit ? -limit : value;
    }

    public boolean hasPendingMove() {
        return moving;
    }

    public boolean hasTarget() {
        return target != null;
    }

    public void moveWithOffset(int dir, int step, int offset) {
        nextX = x + (dir == 2 ? -step : dir == 3 ? step : 0) + (dir > 1 ? 0 : offset);
        nextY = y + (dir == 0 ? -step : dir == 1 ? step : 0) + (dir > 1 ? offset : 0);
    }

    /** Picks the action of the actor's state. */
    public void onEnter() {
    }

    public void recalcStatsHelper() {
    }

    /** Shows the actor where it is, playing the action of its state and direction afresh. */
    public void refresh() {
        posX = x;
        posY = y;
        if (!(this instanceof FieldMonster)) {
            start();
        } else if (action == null) {
            restartMove();
        }
    }

    /**
     * Draws the body: the sprite and animation the current action gives for the direction,
     * advanced one tick per paint.
     */
    public void drawBody(Graphics g, int camX, int camY) {
        if (action != null) {
            action.apply(this);
        }
        if (body == null) {
            return;
        }
        body.x = posX;
        body.y = posY;
        body.draw(g, camX, camY);
        body.advance();
        if (body.isDone()) {
            onAnimationEnd();
        }
    }

    /**
     * The current action's animation has played through: a unit takes the next step of its path
     * (FieldMonster.advance), anything else plays it again.
     */
    public void onAnimationEnd() {
        if (this instanceof FieldMonster) {
            ((FieldMonster) this).advance();
        }
        resetAnimation();
    }

    /** Shows the given animation of the given sprite, restarting it only when it changes. */
    public void showAnimation(int sprite, int anim) {
        if (body == null) {
            body = new Animation();
        }
        if (sprite != actionSprite) {
            actionSprite = sprite;
            actionAnim = -1;
            if (sprite >= 0) {
                ActorRegistry.getInstance().load((short) sprite, body);
            } else {
                body.release();
            }
        }
        if (anim != actionAnim) {
            actionAnim = anim;
            body.mode = anim;
            body.restart();
        }
        currentFrame = body.currentFrame;
        frameCount = body.frameCount;
    }

    public void resetAnimation() {
        if (body != null) {
            body.restart();
        }
    }

    /** Starts the action of the unit's state from its first step. */
    public void restartMove() {
        pathIndex = 0;
        if (this instanceof FieldMonster) {
            ((FieldMonster) this).loadAction();
        }
        resetAnimation();
    }

    public void setHomePosition(short hx, short hy) {
        setPosition(hx, hy);
    }

    /** Hero calls it as an action starts that onAnimationEnd ends; nothing says what else it does. */
    public void setLooping(boolean loop) {
    }

    public void setPosition(int px, int py) {
        x = posX = nextX = px;
        y = posY = nextY = py;
    }

    public void start() {
        onEnter();
        resetAnimation();
    }

    /** Walks to (tx, ty) a step a tick; the script is told on arrival. */
    public void startMove(GameState script, int tx, int ty) {
        moveScript = script;
        moveTargetX = tx;
        moveTargetY = ty;
        moving = true;
        state = 1;
        onEnter();
    }

    public void stepActor(Hero hero, int dir, int step) {
        nextX = hero.x + (dir == 2 ? -step : dir == 3 ? step : 0);
        nextY = hero.y + (dir == 0 ? -step : dir == 1 ? step : 0);
    }

    public void stopMoving() {
        moveStep = 0;
        moving = false;
        state = 2;
        onEnter();
    }

    /**
     * At the end of a unit's path: an attack (state 3) is over and the unit stands again; other
     * actions go round once more.
     */
    public void syncState() {
        if (action == null || pathIndex < action.pathLength - 1) {
            return;
        }
        if (state == 3) {
            state = 2;
            restartMove();
            return;
        }
        pathIndex = 0;
    }

    public void unregister() {
    }

    public void updateFacing() {
        facing = (byte) direction;
    }

    public void updateFrame() {
    }

    // Monster attack and behaviour.

    /**
     * Opcode 3 / 89 behaviour of a unit: 0 an NPC, otherwise a monster (hostile: it fights and the
     * hero's blows reach it) with the attack, defense and experience of its role's level row, the
     * role's own life when it gives one; a boss role takes the field's boss slot.
     */
    public void applyBehavior() {
        FieldMonster m = (FieldMonster) this;
        m.hostile = behavior != 0;
        if (!m.hostile) {
            return;
        }
        m.applyLevelStats();
        if (m.template.health > 0) {
            m.setHealth(m.template.health);
        }
        if (m.template.isBoss) {
            bossInfo = this;
            GameField.getInstance().bossSlots[0] = this;
        }
    }

    /** A monster's attack roll: its attack, raised by an enraged AI step (FieldMonster.getEffectiveLevel). */
    public int rollDamage() {
        return ((FieldMonster) this).getEffectiveLevel();
    }

    /** A monster in its heavy-attack AI step (Timer step kind 5) knocks the hero down. */
    public boolean isHeavyHit() {
        return ((FieldMonster) this).statusType == 5;
    }
}
