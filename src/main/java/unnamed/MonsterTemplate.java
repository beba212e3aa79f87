/*
 * Holds data read from one binary resource. load reads, in fixed order, a header, five
 * actions, a viewport, start position and flags with a sixth action and short triples, a Timer list
 * and keyed spawn values. At run time updateSprites drives an Actor through the Timers. A running
 * sequence is stepped or aborted; otherwise the first Timer whose matches accepts the actor starts
 * a new sequence.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class MonsterTemplate {
   public Action actionA;
   public Action actionB;
   public Action actionC;
   public Action actionD;
   public Action actionE;
   public Action actionF;
   public int viewX;
   public int viewY;
   public int viewWidth;
   public int viewHeight;
   public int startX;
   public int startY;
   public short[] tileData;
   public int gravity;
   public boolean hasBackground;
   public boolean scrollLocked;
   public boolean canFly;
   public boolean loopsHorizontally = true;
   public boolean isNight;
   public boolean isWater;
   public Timer[]sprites;
   public int spawnFlags;
   public short music;
   public short id;
   public String unitName;
   public int level;
   public int experience;
   public int health;
   public boolean npc;
   public boolean wall;
   public boolean isBoss;
   public boolean persistent;
   public boolean hidden;
   public boolean hidesOnStart;
   public boolean showsIndicator;
   public boolean immune;
   public boolean usesOverlayPath;
   public boolean usesBackgroundPath;
   public Animation info;
   public Stats costs = new Stats();

   /**
    * Maps 1, 2, 4, 5 and 7 to the actions read first and 3 to the action read with the tile info; 0,
    * 6 and any other index give null.
    */
   public final Action getAction(int index) {
      switch(index) {
         case 1:
            return this.actionA;
         case 2:
            return this.actionB;
         case 3:
            return this.actionF;
         case 4:
            return this.actionC;
         case 5:
            return this.actionD;
         case 7:
            return this.actionE;
         default:
            return null;
      }
   }

   /**
    * The leading short is the role's sprite id (info) and the UTF string its unitName. Any failure,
    * including a missing resource, is swallowed, leaving the sections not yet read at their defaults.
    */
   public final void load(String path) {
      try {
         GameField panel;
         DataInputStream stream;
         short spriteId = (stream = (panel = GameField.getInstance()).openResource(path)).readShort();
         ActorRegistry.getInstance().load(spriteId, this.info = new Animation());
         this.unitName = stream.readUTF();
         this.readLayers(stream);
         this.readViewport(stream);
         this.readTileInfo(stream);
         this.readSprites(stream);
         this.readSpawns(stream);
         stream.close();
      } catch (Exception e) {
         ;
      }
   }

   /**
    * Reads count key/value pairs of shorts: key 0 spawnFlags (see applyFlags), 1 level, 2 experience,
    * 3 health, 4 the step per move that costs gives for every direction; other keys read no value.
    */
   private void readSpawns(DataInputStream stream) throws IOException {
      short count = stream.readShort();

      for(int i = 0; i < count; ++i) {
         short key;
         switch(key = stream.readShort()) {
            case 0:
               this.spawnFlags = stream.readShort();
               break;
            case 1:
               this.level = stream.readShort();
               break;
            case 2:
               this.experience = stream.readShort();
               break;
            case 3:
               this.health = stream.readShort();
               break;
            case 4:
               short step = stream.readShort();
               this.costs.statValues = new short[]{step, step, step, step};
         }
      }

      this.applyFlags();
   }

   /**
    * spawnFlags bits: 0 npc, 1 wall, 2 isBoss, 3 persistent, 4 hidden, 5 hidesOnStart,
    * 6 showsIndicator, 7 immune, 8 usesOverlayPath, 9 usesBackgroundPath, 10 costs.type 1.
    */
   private void applyFlags() {
      int f = this.spawnFlags;
      this.npc = (f & 1) != 0;
      this.wall = (f & 2) != 0;
      this.isBoss = (f & 4) != 0;
      this.persistent = (f & 8) != 0;
      this.hidden = (f & 16) != 0;
      this.hidesOnStart = (f & 32) != 0;
      this.showsIndicator = (f & 64) != 0;
      this.immune = (f & 128) != 0;
      this.usesOverlayPath = (f & 256) != 0;
      this.usesBackgroundPath = (f & 512) != 0;
      this.costs.type = f >> 10 & 1;
   }

   /**
    * Allocates exactly count Timers, each reading its own data from the stream in turn.
    */
   private void readSprites(DataInputStream stream) throws IOException {
      short count = stream.readShort();
      this.sprites = new Timer[count];

      for(int i = 0; i < count; ++i) {
         Timer sprite;
         (sprite = new Timer()).read(stream);
         this.sprites[i] = sprite;
      }

   }

   private void readLayers(DataInputStream stream) throws IOException {
      this.actionA = Action.read(stream);
      this.actionB = Action.read(stream);
      this.actionC = Action.read(stream);
      this.actionD = Action.read(stream);
      this.actionE = Action.read(stream);
   }

   private void readViewport(DataInputStream stream) throws IOException {
      this.viewX = stream.readShort();
      this.viewY = stream.readShort();
      this.viewWidth = stream.readShort();
      this.viewHeight = stream.readShort();
   }

   /**
    * Reads, in order: a skipped short, a skipped byte, startX, a skipped byte, startY, signed-byte
    * gravity, a skipped byte, six flags, the sixth action, then a count of entries of three shorts
    * each. A count of 4 fills 12 shorts.
    */
   private void readTileInfo(DataInputStream stream) throws IOException {
      stream.readShort();
      stream.read();
      this.startX = stream.readShort();
      stream.read();
      this.startY = stream.readShort();
      this.gravity = stream.readByte();
      stream.readByte();
      this.scrollLocked = stream.readBoolean();
      this.hasBackground = stream.readBoolean();
      this.canFly = stream.readBoolean();
      this.loopsHorizontally = stream.readBoolean();
      this.isNight = stream.readBoolean();
      this.isWater = stream.readBoolean();
      this.actionF = Action.read(stream);
      short entryCount;
      int length = (entryCount = stream.readShort()) * 3;
      this.tileData = new short[length];

      for(int i = 0; i < length; ++i) {
         this.tileData[i] = stream.readShort();
      }

   }

   public final void updateSprites(FieldMonster actor) {
      this.updateSprite(actor);
   }

   /**
    * While actor.finished is set, the actor is inside the Timer at moveIndex, and frameCounter
    * indexes that Timer's steps. A failed checkStep calls onMismatch and stops. Otherwise
    * onComplete runs, statusType resets to -1 and the next step begins. When the steps run out,
    * finished is cleared and a new Timer is searched for in the same call.
    */
   private void updateSprite(FieldMonster actor) {
      if(this.sprites == null) {
         return;
      } else {
         if(actor.finished) {
            if(!this.sprites[actor.moveIndex].checkStep(actor)) {
               this.sprites[actor.moveIndex].onMismatch(actor);
               return;
            }

            this.sprites[actor.moveIndex].onComplete(actor);
            actor.statusType = -1;
            ++actor.frameCounter;
            if(actor.frameCounter < this.sprites[actor.moveIndex].steps.length) {
               this.sprites[actor.moveIndex].begin(actor);
               return;
            }

            actor.finished = false;
         }

         int count = this.sprites.length;

         // Timers are tried in array order, so the lowest matching index wins.
         for(int i = 0; i < count; ++i) {
            // With hasBackground set or music equal to 62, Timers for which Timer.isCoolingDown holds
            // are passed over.
            if((this.hasBackground || this.music == 62) && Timer.isCoolingDown(actor, i)) {
               continue;
            }

            // Cleared first so that a nonzero value after begin triggers a schedule using the time
            // elapsed since Game.menu.timer.
            Timer.lastResult = 0;
            if(this.sprites[i].matches(actor)) {
               actor.finished = true;
               actor.moveIndex = i;
               actor.frameCounter = 0;
               actor.idleTime = Engine.currentTime;
               this.sprites[i].begin(actor);
               if(Timer.lastResult != 0) {
                  Timer.schedule(actor, i, (int)(Engine.currentTime - Game.menu.timer), Timer.lastResult);
               }

               return;
            }
         }

      }
   }
}
