/*
 * Keeps the play field's shared state: units (FieldMonster), buildings (Dialog), running effects,
 * and caches of role, page and item data read from one packed archive. Units live in two
 * structures at once. The units array is a dense prefix whose length is always unitsByName.size(),
 * so addUnit and removeUnit must update both together. updateUnits runs each unit, takes defeated
 * ones off the field and later returns the parked ones. computeMoves matches hero reach, enemy
 * reach and effect paths against each other's bounds. The collision queries share the scratch
 * rectangles and overwrite them, and writeState and readState use one save layout in the same
 * order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class GameField {
    /**
     * Created on the first getInstance call; the constructor is private.
     */
    private static GameField instance;

    /**
     * Opened on "/role.idx" and "/role.pkg"; every loader and openResource reads through it.
     */
    public PackArchive archive;
    /**
     * These three caches are keyed by the short id parsed from, or turned into, a "role<N>.dat"
     * name. Each id is loaded at most once until reset replaces the tables.
     */
    public IdTable roleCache;
    public IdTable itemCache;
    public IdTable pageCache;
    /**
     * Keyed by unit label. Its size is also the number of filled slots at the front of units.
     */
    public Hashtable unitsByName;
    /**
     * The first unitsByName.size() slots are live and later slots are not read. The capacity is
     * 80.
     */
    public FieldMonster[] units;
    /**
     * clearAllUnits sets this and flushTimedUnits clears it. While it is set, expireTimedUnits
     * returns nothing, so units parked in bulk come back only through flushTimedUnits.
     */
    public boolean updating;
    /**
     * writeState saves this flag, but readState sets it to false whatever value was saved.
     */
    public static boolean enabled;
    /** Set by the script's opcode 67: units stand still while it holds. */
    public static boolean paused;
    /** The boss the field is fighting, cleared when the script removes it. */
    public Object[] bossSlots = new Object[1];
    /** True while a marked enemy lets the hero use the finishing move (key 3). */
    public boolean specialTrigger;

    /**
     * Units taken off the field that wait to come back. This array runs parallel to timestamps,
     * and only the first timedCount entries are valid.
     */
    public FieldMonster[] timedUnits;
    /**
     * Holds the Engine.frame at which a unit was parked, or -1 for units parked by clearAllUnits.
     * expireTimedUnits skips the -1 entries.
     */
    public int[] timestamps;
    public int timedCount;
    /**
     * The first buildingCount entries are live, with a capacity of 80. Swap-remove changes the
     * order of the others.
     */
    public Dialog[] buildings;
    public int buildingCount;
    /**
     * Uses the same dense-prefix layout as buildings: the first effectCount slots, with a capacity
     * of 80.
     */
    public Effect[] effects;
    public int effectCount;
    // Packed position: x in the high 16 bits, y in the low 16 bits; the sign bit marks a facing offset.
    public int hoverPos;
    /**
     * reset and commitMoves replace this with an empty five-slot array. selectUnit writes only
     * slot 0.
     */
    public FieldMonster[] selected;

    /**
     * These are reused by every bounds query here, and each call overwrites them. computeMoves
     * depends on scratchRectA still holding the hero's reach when it sets hoverPos.
     */
    public Rect scratchRectA = new Rect();
    public Rect scratchRectB = new Rect();
    public Rect scratchRectC = new Rect();

    /**
     * Target positions handed to the menu, packed the same way as hoverPos. computeMoves rebuilds
     * the array on each call.
     */
    public int[] moveTargets = new int[5];
    public int moveTargetCount;

    /**
     * removeDeadUnits clears this once no undefeated unit is engaged.
     */
    public boolean hasBlocked;

    /**
     * The first call builds the instance, which opens the archive and runs reset.
     */
    public static GameField getInstance() {
        if (instance == null) {
            instance = new GameField();
        }

        return instance;
    }

    /**
     * Only persistent, active units can be selected, and anything else is ignored. The unit goes
     * into slot 0 and its label is handed to the menu as characters.
     */
    public final void selectUnit(FieldMonster unit) {
        if (!unit.template.persistent) {
            return;
        }

        if (!unit.active) {
            return;
        }

        this.selected[0] = unit;
        Game.menu.labelChars = unit.label.toCharArray();
    }

    private GameField() {
        // The archive must exist before any loader runs. reset then builds every table.
        this.archive = new PackArchive("/role.idx", "/role.pkg");
        this.reset();
    }

    /**
     * Puts in new, empty tables and arrays, so cached templates are dropped and later loads reread
     * the archive. The archive, updating, bossSlots, specialTrigger, hasBlocked, moveTargetCount
     * and the static flags are left as they are.
     */
    public final void reset() {
        this.hoverPos = 0;
        this.moveTargets = new int[5];
        this.roleCache = new IdTable(30);
        this.itemCache = new IdTable(30);
        this.pageCache = new IdTable(30);

        new IdTable(30);
        this.unitsByName = new Hashtable();

        this.units = new FieldMonster[80];
        this.timedUnits = new FieldMonster[80];
        this.timestamps = new int[80];

        this.timedCount = 0;
        this.buildingCount = 0;
        this.buildings = new Dialog[80];
        this.effects = new Effect[80];
        this.effectCount = 0;

        this.selected = new FieldMonster[5];
    }

    public final DataInputStream openResource(String fileName) throws IOException {
        return this.archive.openStream(fileName);
    }

    // Extracts the numeric id from a name of the form "roleNNN.dat".
    public static short parseRoleId(String fileName) {
        // Strips four characters from each end. For example, "role123.dat" becomes substring(4,
        // 7), which is "123", giving 123. A non-numeric middle throws NumberFormatException, and
        // the short cast wraps values above 32767, so 40000 becomes -25536.
        return (short) Integer.parseInt(fileName.substring(4, fileName.length() - 4));
    }

    /**
     * Builds the name that parseRoleId reads back: id 7 gives "role7.dat", with no padding. Roles,
     * pages and items all share this naming.
     */
    private static String roleFileName(short roleId) {
        StringBuffer buffer = new StringBuffer("role");
        buffer.append(roleId);
        buffer.append(".dat");
        String value = buffer.toString();
        return value;
    }

    /**
     * Returns null while GameState.isLocked(). Otherwise the template is cached under the parsed
     * id, but it is loaded from the given name, so names that parse to the same number share one
     * entry.
     */
    public final MonsterTemplate loadRole(String fileName) {
        MonsterTemplate template = null;
        if (GameState.isLocked()) {
            return template;
        }

        short roleId = parseRoleId(fileName);
        MonsterTemplate cached;
        if ((cached = (MonsterTemplate) this.roleCache.get(roleId)) == null) {
            (template = new MonsterTemplate()).id = roleId;
            template.load(fileName);
            this.roleCache.put(roleId, template);
        } else {
            template = cached;
        }

        return template;
    }

    /**
     * Works like loadRole for pages, but with no lock check.
     */
    public final Page loadTemplate(String fileName) {
        short templateId = parseRoleId(fileName);
        Page page;
        if ((page = (Page) this.pageCache.get(templateId)) == null) {
            (page = new Page()).id = templateId;
            page.load(fileName);
            this.pageCache.put(templateId, page);
        }

        return page;
    }

    /**
     * readState uses this to rebuild a building's page from a saved page id.
     */
    private Page loadPageById(short pageId) {
        Page page;
        if ((page = (Page) this.pageCache.get(pageId)) == null) {
            String fileName = roleFileName(pageId);
            (page = new Page()).id = pageId;
            page.load(fileName);
            this.pageCache.put(pageId, page);
        }

        return page;
    }

    /**
     * Works like loadRole, but is keyed directly by id and skips the lock check.
     */
    public final MonsterTemplate loadRoleById(short roleId) {
        MonsterTemplate role;
        if ((role = (MonsterTemplate) this.roleCache.get(roleId)) == null) {
            String fileName = roleFileName(roleId);
            (role = new MonsterTemplate()).id = roleId;
            role.load(fileName);
            this.roleCache.put(roleId, role);
        }

        return role;
    }

    /**
     * Items share the role naming scheme. The new ItemInfo gets no id assigned here; only the
     * cache key records it.
     */
    public final ItemInfo loadItemById(short itemId) {
        ItemInfo item;
        if ((item = (ItemInfo) this.itemCache.get(itemId)) == null) {
            String fileName = roleFileName(itemId);
            (item = new ItemInfo()).load(fileName);
            this.itemCache.put(itemId, item);
        }

        return item;
    }

    public final void addBuilding(Dialog building) {
        // Raises ArrayIndexOutOfBoundsException once more than 80 buildings are added.
        this.buildings[this.buildingCount] = building;
        ++this.buildingCount;
    }

    /**
     * Returns the first building whose label matches, or null when none does.
     */
    public final Dialog findBuilding(String name) {
        for (int i = 0; i < this.buildingCount; ++i) {
            if (this.buildings[i].label.equals(name)) {
                return this.buildings[i];
            }
        }

        return null;
    }

    public final void removeBuilding(Dialog building) {
        boolean removed;
        // Removal swaps the last building into the freed slot. The count drops only when the
        // building was found.
        if ((removed = removeFromArray(this.buildings, this.buildingCount, building)) && this.buildingCount > 0) {
            --this.buildingCount;
        }

    }

    public final void tickBuildings() {
        // Gives each building its per-frame onArrive call.
        for (int i = 0; i < this.buildingCount; ++i) {
            this.buildings[i].onArrive();
        }
    }

    public final void addUnit(FieldMonster unit) {
        // The new unit takes slot size(), just after the last live unit, and the map entry then
        // grows size by one. Labels must differ: a repeated label replaces the map entry without
        // growing size, so the next addUnit overwrites this slot.
        int count = this.unitsByName.size();
        this.units[count] = unit;
        if (unit.template.persistent) {
            this.selectUnit(unit);
        }

        this.unitsByName.put(unit.label, unit);
    }

    public final int getUnitCount() {
        return this.unitsByName.size();
    }

    private void addTimedUnit(FieldMonster unit) {
        // While suspended the unit is not recorded, so a caller that has already removed it from
        // the field leaves it off both lists.
        if (GameState.isSuspended()) {
            return;
        }

        // The current frame is stored so expireTimedUnits can measure the wait.
        this.timestamps[this.timedCount] = Engine.frame;
        this.timedUnits[this.timedCount] = unit;
        ++this.timedCount;
    }

    private void addUntimedUnit(FieldMonster unit) {
        // The -1 stamp stops expireTimedUnits from ever bringing this unit back.
        this.timestamps[this.timedCount] = -1;
        this.timedUnits[this.timedCount] = unit;
        ++this.timedCount;
    }

    // Brings back units that have been waiting for at least 300 frames.
    private void expireTimedUnits() {
        // Nothing comes back while a script is still running.
        if (Game.script != null && !Game.script.reachedEnd()) {
            return;
        }

        if (this.updating) {
            return;
        }

        // removeTimedUnit moves the last entry into slot i, so i steps back to check that entry
        // too.
        for (int i = 0; i < this.timedCount; ++i) {
            FieldMonster current = this.timedUnits[i];
            // For example, a unit parked at frame 1000 comes back on the first update at frame
            // 1300 or later.
            if (this.timestamps[i] >= 0 && Engine.frame - this.timestamps[i] >= 300) {
                this.removeTimedUnit(current, i);
                // The unit is reset and plays its intro before going back on the field.
                current.reset();
                current.playingIntro = true;
                this.addUnit(current);
                --i;
            }
        }
    }

    private void removeTimedUnit(FieldMonster unit, int index) {
        // Timestamps are moved by index and units by identity search. Both use the last entry for
        // the swap, so they stay aligned only when index is the unit's own slot.
        this.timestamps[index] = this.timestamps[this.timedCount - 1];
        this.timestamps[this.timedCount - 1] = 0;
        boolean removed;
        if ((removed = removeFromArray(this.timedUnits, this.timedCount, unit)) && this.timedCount > 0) {
            --this.timedCount;
        }

    }

    public final void removeUnit(FieldMonster unit) {
        // The size is read before the label is dropped, because removeFromArray must search the
        // old count. For example, with 3 units the search covers 3 slots and moves slot 2 into the
        // freed one, while the map falls to 2.
        int count = this.unitsByName.size();
        this.unitsByName.remove(unit.label);
        removeFromArray(this.units, count, unit);
    }

    public final FieldMonster findUnit(String name) {
        // Returns null when no unit carries this label.
        return (FieldMonster) this.unitsByName.get(name);
    }

    public final void updateUnits() {
        // The count is fixed before the loop, so units added during onArrive first act next frame.
        // Defeated units are removed before parked units return.
        int count = this.unitsByName.size();

        for (int i = 0; i < count; ++i) {
            FieldMonster unit;
            if ((unit = this.units[i]) != null) {
                unit.onArrive();
            }
        }

        this.removeDeadUnits();
        this.expireTimedUnits();
    }

    /**
     * Effects that are no longer running move to the overlay. After each removal, i steps back
     * because of the swap-remove.
     */
    public final void updateEffects() {
        for (int i = 0; i < this.effectCount; ++i) {
            Effect effect;
            (effect = this.effects[i]).onArrive();
            if (!effect.running) {
                // The swap moves the last effect into slot i. Stepping i back lets that effect run
                // in this same pass.
                this.removeEffect(effect);
                --i;
                Game.overlay.remove(effect);
            }
        }

    }

    public final void commitMoves() {
        // Clears the selection and the timer, pulls every non-persistent, hostile, active unit off
        // the field, drops every effect, and then restarts the player in state 2 with menu mode 0.
        this.selected = new FieldMonster[5];
        Timer.reset();

        int current;
        // The bound rereads the size on each pass, so it shrinks as units are removed.
        for (current = 0; current < this.unitsByName.size(); ++current) {
            FieldMonster unit;
            // Only non-persistent, hostile, active units are removed and activated; the index
            // steps back after each removal.
            if (!(unit = this.units[current]).template.persistent && unit.hostile && unit.active) {
                this.removeUnit(unit);
                unit.activate();
                --current;
            }
        }

        // Stepping back after each removal keeps the index at 0, so slot 0 is removed repeatedly
        // until effectCount reaches zero.
        for (current = 0; current < this.effectCount; ++current) {
            Effect effect = this.effects[current];
            Game.overlay.remove(effect);
            this.removeEffect(effect);
            --current;
        }

        Game.menu.setMode(0);
        Game.player.state = 2;
        Game.player.start();
    }

    /**
     * Takes defeated units off the field. Awake ones are parked with the current frame and the
     * rest are unregistered. It also counts engaged survivors so hasBlocked can be cleared when
     * there are none.
     */
    private void removeDeadUnits() {
        int count = 0;

        for (int i = 0; i < this.unitsByName.size(); ++i) {
            FieldMonster unit;
            if (!(unit = this.units[i]).isDefeated()) {
                if (unit.engaged) {
                    ++count;
                }
            } else {
                this.removeUnit(unit);
                unit.activate();

                // removeUnit swapped the last unit into slot i, so that unit is checked next.
                --i;
                if (unit.isAwake()) {
                    this.addTimedUnit(unit);
                } else {
                    unit.unregister();
                }
            }
        }

        if (count == 0) {
            this.hasBlocked = false;
        }

    }

    /**
     * Returns true when the move to (newX, newY) is clear. On the first blocking unit or building
     * it returns false, after pushing actor.nextX or nextY to just outside the blocker. Later
     * blockers are not checked.
     */
    public final boolean checkMoveCollision(Actor actor, int newX, int newY) {
        if (GameState.isLocked()) {
            return false;
        }

        int direction;
        // Directions 0 and 1 move along y, so the sweep from the old to the new position is
        // widened by 5 in x. Directions 2 and 3 move along x and are widened by 4 in y.
        if ((direction = actor.direction) <= 1) {
            this.scratchRectA.set(actor.x - 5, actor.y, newX + 5, newY);
        } else {
            this.scratchRectA.set(actor.x, actor.y - 4, newX, newY + 4);
        }

        int entityCount = this.unitsByName.size();
        for (int i = 0; i < entityCount; ++i) {
            FieldMonster entity;
            // Only active, non-npc units block here. Hostile units with default AI and flying
            // units with default AI are skipped, and of the rest only flying or sprite-less units
            // count.
            if ((!(entity = this.units[i]).hostile || !entity.defaultAi) && (!entity.template.canFly || !entity.defaultAi) && entity.active
                    && !entity.template.npc
                    && (entity.template.canFly || entity.template.sprites.length == 0)) {
                this.scratchRectB.set(entity.x - 5, entity.y - 4, entity.x + 5, entity.y + 4);
                if (this.scratchRectA.intersects(this.scratchRectB)) {
                    switch (direction) {
                        case 0:
                            if (actor.y > entity.y) {
                                // The actor stops 9 past the unit's centre. For example, with
                                // entity.y 40 and actor.y 50, nextY becomes 49.
                                actor.nextY = entity.y + 8 + 1;
                            }
                            break;
                        case 1:
                            if (actor.y < entity.y) {
                                actor.nextY = entity.y - 8 - 1;
                            }
                            break;
                        case 2:
                            if (actor.x > entity.x) {
                                actor.nextX = entity.x + 10 + 1;
                            }
                            break;
                        case 3:
                            if (actor.x < entity.x) {
                                actor.nextX = entity.x - 10 - 1;
                            }
                    }

                    return false;
                }
            }
        }

        for (int i = 0; i < this.buildingCount; ++i) {
            Dialog building;
            if ((building = this.buildings[i]).active) {
                // scratchRectA now holds each building's bounds, grown to include its anchor
                // point. The sweep is no longer needed here.
                building.getBounds(this.scratchRectA);
                this.scratchRectA.include(building.x, building.y);
                if (this.scratchRectA.contains(newX, newY)) {
                    switch (direction) {
                        case 0:
                            // This works out to nextY = bottom + 2. For example, a bottom of 60
                            // gives 62. The other cases clamp the same way to top - 2, right + 2
                            // and left - 2.
                            actor.nextY += this.scratchRectA.bottom - actor.nextY + 2;
                            break;
                        case 1:
                            actor.nextY -= actor.nextY - this.scratchRectA.top + 2;
                            break;
                        case 2:
                            actor.nextX += this.scratchRectA.right - actor.nextX + 2;
                            break;
                        case 3:
                            actor.nextX -= actor.nextX - this.scratchRectA.left + 2;
                    }

                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Returns false while suspended. The footprint is 10 wide and 4 tall, ending at y.
     */
    public final boolean isPositionFree(int x, int y) {
        if (GameState.isSuspended()) {
            return false;
        }

        this.scratchRectA.set(x - 5, y - 4, x + 5, y);
        int monsterCount = this.unitsByName.size();
        for (int i = 0; i < monsterCount; ++i) {
            FieldMonster monster;
            // Hostile units with default AI, inactive units and npc units do not block here.
            if ((!(monster = this.units[i]).hostile || !monster.defaultAi) && monster.active && !monster.template.npc) {
                this.scratchRectB.set(monster.x - 5, monster.y - 4, monster.x + 5, monster.y);
                if (this.scratchRectA.intersects(this.scratchRectB)) {
                    return false;
                }
            }
        }

        for (int i = 0; i < this.buildingCount; ++i) {
            Dialog building;
            if ((building = this.buildings[i]).active) {
                building.getBounds(this.scratchRectA);
                this.scratchRectA.include(building.x, building.y);
                if (this.scratchRectA.contains(x, y)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Unlike isPositionFree, this skips only the asking unit itself. It also counts hostile units
     * and the player, and has no suspended check.
     */
    public final boolean isSpotFree(FieldMonster unit, int x, int y) {
        this.scratchRectA.set(x - 5, y - 4, x + 5, y);
        int count = this.unitsByName.size();

        int i;
        FieldMonster other;
        for (i = 0; i < count; ++i) {
            if ((other = this.units[i]) != unit && other.active && !other.template.npc) {
                this.scratchRectB.set(other.x - 5, other.y - 4, other.x + 5, other.y);
                if (this.scratchRectA.intersects(this.scratchRectB)) {
                    return false;
                }
            }
        }

        this.scratchRectB.set(Game.player.x - 5, Game.player.y - 4, Game.player.x + 5, Game.player.y);
        if (this.scratchRectA.intersects(this.scratchRectB)) {
            return false;
        } else {
            for (i = 0; i < this.buildingCount; ++i) {
                Dialog building;
                if ((building = this.buildings[i]).active) {
                    building.getBounds(this.scratchRectA);
                    this.scratchRectA.include(building.x, building.y);
                    if (this.scratchRectA.contains(x, y)) {
                        return false;
                    }
                }
            }

            return true;
        }
    }

    public final void addEffect(Effect eff) {
        // Has the same 80-slot limit as addBuilding.
        this.effects[this.effectCount] = eff;
        ++this.effectCount;
    }

    public final void clearPaths() {
        // Clears the target of every unit on the field.
        int count = this.unitsByName.size();

        for (int i = 0; i < count; ++i) {
            FieldMonster unit;
            (unit = this.units[i]).target = null;
        }

    }

    public final Actor findTargetAt(Actor actor) {
        // Uses a fresh Rect so the shared scratch rectangles stay untouched. Returns the first npc
        // unit, other than the actor, whose bounds grown to its anchor contain the actor's
        // position.
        Rect scratch = new Rect();
        int count = this.unitsByName.size();
        for (int i = 0; i < count; ++i) {
            FieldMonster other;
            if ((other = this.units[i]) != actor && other.template.npc) {
                other.getBounds(scratch);
                scratch.include(other.x, other.y);
                if (scratch.contains(actor.x, actor.y)) {
                    return other;
                }
            }
        }

        return null;
    }

    // Removes target by moving the last element into its slot; the caller adjusts the count.
    private static boolean removeFromArray(Object[] collection, int count, Object target) {
        // When count is 0, or when the target is not found by identity, this prints a message
        // naming the target and returns false. When count is 1, slot 0 is cleared without
        // comparing.
        if (count == 0) {
            System.out.println(new StringBuffer().append("没找到要删除的").append(target).append("，检查问题").toString());
            return false;
        } else if (count == 1) {
            collection[0] = null;
            return true;
        } else {
            int foundIndex = -1;

            int i;
            for (i = 0; i < count; ++i) {
                if (target == collection[i]) {
                    foundIndex = i;
                    break;
                }
            }

            if (foundIndex < 0) {
                System.out.println(new StringBuffer().append("没找到要删除的").append(target).append("，检查问题").toString());
                return false;
            } else {
                if (foundIndex == count - 1) {
                    collection[foundIndex] = null;
                }

                // For example, with count 4 and the target in slot 1, slot 1 takes slot 3 and slot
                // 3 is nulled.
                collection[foundIndex] = collection[count - 1];
                collection[count - 1] = null;
                return true;
            }
        }
    }

    private void removeEffect(Effect effect) {
        boolean removed;
        // The count drops only when the effect was found.
        if ((removed = removeFromArray(this.effects, this.effectCount, effect)) && this.effectCount > 0) {
            --this.effectCount;
        }

    }

    /**
     * Skips everything while locked, with no player, or while a script runs. Otherwise it resolves
     * the hero's and the shield's reach against enemies, sets hoverPos, lets enemies whose reach
     * touches the hero's body attack, and applies each effect's path.
     */
    public final void computeMoves() {
        if (GameState.isLocked()) {
            return;
        }

        Hero player;
        if ((player = Game.player) == null) {
            return;
        }

        if (Game.script != null && !Game.script.reachedEnd()) {
            return;
        }

        // The position is taken before the onEncounter calls, which may move the player. The
        // comparison that sets hoverPos uses it.
        int prevX = player.x;
        int prevY = player.y;
        this.moveTargetCount = 0;
        // A new array each call, so the array given to the menu last time is left unchanged.
        this.moveTargets = new int[5];
        if (player.state == 0 || player.isShielded) {
            this.scratchRectA.clear();
            player.computeReach(this.scratchRectA);
            this.scratchRectC.clear();
            if (player.isShielded) {
                player.shieldEffect.computeReach(this.scratchRectC);
            }

            // Emptiness is tested before include, because including the anchor point would make an
            // empty rectangle non-empty.
            boolean hasPrimary = !this.scratchRectA.isEmpty();
            boolean hasShield = !this.scratchRectC.isEmpty();

            if (hasPrimary || hasShield) {
                if (hasPrimary) {
                    this.scratchRectA.include(player.x, player.y);
                }

                if (hasShield) {
                    this.scratchRectC.include(player.x, player.y);
                }

                int unitCount = this.unitsByName.size();
                for (int i = 0; i < unitCount; ++i) {
                    FieldMonster entity;
                    // Only hostile, active, non-solid units are matched, and only engaged ones
                    // when the menu sets engagedOnly.
                    if ((entity = this.units[i]).hostile && entity.active && !entity.solid && (!Game.menu.engagedOnly || entity.engaged)) {
                        entity.getBounds(this.scratchRectB);
                        this.scratchRectB.include(entity.x, entity.y);
                        if (hasPrimary && this.scratchRectA.intersects(this.scratchRectB)) {
                            entity.onEncounter(player, false);
                            // Packs x into the high 16 bits and, in the low 16 bits, y minus half
                            // the bounds width. For example, x 100, y 80 and width 20 give (100 <<
                            // 16) | 70.
                            this.moveTargets[this.moveTargetCount] = entity.x << 16 | (entity.y - (this.scratchRectB.width() >> 1)) & '\uffff';
                            ++this.moveTargetCount;
                            // Once full, the count holds at 4, so later hits overwrite slot 4. A
                            // unit touched by both rectangles takes two entries.
                            if (this.moveTargetCount >= this.moveTargets.length) {
                                this.moveTargetCount = this.moveTargets.length - 1;
                            }
                        }

                        if (hasShield && this.scratchRectC.intersects(this.scratchRectB)) {
                            entity.onEncounter(player, true);
                            this.moveTargets[this.moveTargetCount] = entity.x << 16 | (entity.y - (this.scratchRectB.width() >> 1)) & '\uffff';
                            ++this.moveTargetCount;
                            if (this.moveTargetCount >= this.moveTargets.length) {
                                this.moveTargetCount = this.moveTargets.length - 1;
                            }
                        }
                    }
                }
            }

            if (this.moveTargetCount != 0) {
                // The menu receives one more than the number of recorded targets.
                Game.menu.setTargets(this.moveTargets, this.moveTargetCount + 1);
            }
        }

        // If the reach is non-empty and the hero did not move, hoverPos points 30 pixels ahead
        // with the sign bit set. For example, facing 2 at (100, 50) gives (70 << 16) | 50 with the
        // top bit set. If the hero moved, it records the old position unflagged.
        if (!this.scratchRectA.isEmpty() && prevX == player.x && prevY == player.y) {
            switch (player.direction) {
                case 0:
                    this.hoverPos = player.x << 16 | ((player.y - 30) & '\uffff');
                    break;
                case 1:
                    this.hoverPos = player.x << 16 | ((player.y + 30) & '\uffff');
                    break;
                case 2:
                    this.hoverPos = player.x - 30 << 16 | (player.y & '\uffff');
                    break;
                case 3:
                    this.hoverPos = player.x + 30 << 16 | (player.y & '\uffff');
            }

            this.hoverPos |= Integer.MIN_VALUE;
        } else if (!this.scratchRectA.isEmpty()) {
            this.hoverPos = prevX << 16 | prevY & '\uffff';
        }

        // scratchRectA now becomes the hero's body bounds for the enemy-reach and projectile
        // checks below.
        Game.player.getBounds(this.scratchRectA);
        this.scratchRectA.include(player.x, player.y);
        int unitCount = this.unitsByName.size();

        for (int i = 0; i < unitCount; ++i) {
            FieldMonster monster;
            if ((monster = this.units[i]).hostile && monster.active) {
                // An empty reach means this enemy is not striking this frame.
                monster.computeReach(this.scratchRectB);
                if (!this.scratchRectB.isEmpty()) {
                    this.scratchRectB.include(monster.x, monster.y);
                    if (this.scratchRectA.intersects(this.scratchRectB)) {
                        Game.player.onAttacked(monster);
                    }
                }
            }
        }

        for (int i = 0; i < this.effectCount; ++i) {
            Effect effect;
            (effect = this.effects[i]).getPathBounds(this.scratchRectB);
            this.scratchRectB.include(effect.x, effect.y);
            // Projectile effects land on the hero. Other effects hit every hostile, active unit
            // their path touches, subject to the same engagedOnly rule.
            if (effect.template.projectile) {
                if (this.scratchRectB.intersects(this.scratchRectA)) {
                    Game.player.addTimedEffect(effect);
                }
            } else {
                int monsterCount = this.unitsByName.size();
                for (int j = 0; j < monsterCount; ++j) {
                    FieldMonster entity;
                    if ((entity = this.units[j]).hostile && entity.active && (!Game.menu.engagedOnly || entity.engaged)) {
                        entity.getBounds(this.scratchRectC);
                        this.scratchRectC.include(entity.x, entity.y);
                        if (this.scratchRectB.intersects(this.scratchRectC)) {

                            entity.onAttack(effect);
                        }
                    }
                }
            }
        }

    }

    /**
     * Looks for a non-hostile, active unit in the box in front of the hero. The first one found
     * decides the result: a null slot 0 returns null, and otherwise its payload is reset and
     * returned.
     */
    public final GameState findPushTarget() {
        int unitCount = this.unitsByName.size();
        Hero player;
        // Despite its name, range holds the player's facing direction.
        int range = (player = Game.player).direction;
        int playerX = player.x;
        int playerY = player.y;

        for (int i = 0; i < unitCount; ++i) {
            FieldMonster object;
            if (!(object = this.units[i]).hostile && object.active) {
                int dx = object.x - playerX;
                int dy = object.y - playerY;
                // The unit must lie within 16 pixels in front of the player.
                if (range == 0 && dx >= -16 && dx < 16 && dy >= -16 && dy <= 0
                        || range == 1 && dx >= -16 && dx < 16 && dy <= 16 && dy >= 0
                        || range == 2 && dy >= -16 && dy < 16 && dx >= -16 && dx <= 0
                        || range == 3 && dy >= -16 && dy < 16 && dx <= 16 && dx >= 0) {
                    GameState pushAttr;
                    if ((pushAttr = object.getSlot(0)) == null) {
                        return null;
                    }

                    pushAttr.reset();
                    // Starts the player in state 2 and makes the unit the menu target, saving its
                    // previous facing in targetDirection.
                    player.state = 2;
                    player.start();
                    Game.menu.target = object;
                    Game.menu.targetDirection = object.direction;
                    // Turns the unit toward the player: 0 becomes 1, 1 becomes 0, 2 becomes 3 and
                    // 3 becomes 2.
                    if (range == 0 || range == 2) {
                        object.direction = player.direction + 1;
                    } else {
                        object.direction = player.direction - 1;
                    }

                    object.restartMove();
                    return pushAttr;
                }
            }
        }

        return null;
    }

    /**
     * Returns null while suspended or with no player. Otherwise it returns the first building that
     * is not done, is active and has a payload, whose touch bounds reach the hero.
     */
    public final Dialog findBuildingNear() {
        if (GameState.isSuspended()) {
            return null;
        }

        Hero player;
        if ((player = Game.player) == null) {
            return null;
        }

        int facing = player.direction;
        int playerX = player.x;
        int playerY = player.y;
        // The probe box is uneven: it runs from x-5 to x+10 and from y-5 to y+5, so it is 15 wide
        // and 10 tall.
        this.scratchRectB.set(playerX - 5, playerY - 5, playerX + 10, playerY + 5);

        for (int i = 0; i < this.buildingCount; ++i) {
            Dialog building;
            GameState hint;
            if (!(building = this.buildings[i]).isDone() && building.active && (hint = building.getPayload()) != null) {
                building.getTouchBounds(this.scratchRectA);
                if (!this.scratchRectA.isEmpty()) {
                    this.scratchRectA.include(building.x, building.y);
                    // The box must overlap the building, which must also lie on the hero's facing
                    // side by its anchor, or overlap by more than the box's full width and height.
                    if (this.scratchRectA.intersects(this.scratchRectB)
                            && (facing == 0 && building.y <= playerY
                            || facing == 1 && building.y >= playerY
                            || facing == 2 && building.x <= playerX
                            || facing == 3 && building.x >= playerX
                            || this.scratchRectA.overlapWidth(this.scratchRectB) > this.scratchRectB.width()
                            && this.scratchRectA.overlapHeight(this.scratchRectB) > this.scratchRectB.height())) {
                        player.state = 2;
                        player.start();
                        return building;
                    }
                }
            }
        }

        return null;
    }

    public final void refreshUnits() {
        // Calls unregister on every unit on the field, without removing any from the tables.
        int count = this.unitsByName.size();

        for (int i = 0; i < count; ++i) {
            this.units[i].unregister();
        }

    }

    public final void refreshTimedUnits() {
        // Calls unregister on every parked unit, timed or not.
        for (int i = 0; i < this.timedCount; ++i) {
            this.timedUnits[i].unregister();
        }

    }

    public final void refreshBuildings() {
        // Gives every building its refresh call.
        for (int i = 0; i < this.buildingCount; ++i) {
            this.buildings[i].refresh();
        }

    }

    public final void refreshEffects() {
        ActorRegistry.getInstance();

        // Only projectile effects are refreshed.
        for (int i = 0; i < this.effectCount; ++i) {
            Effect effect;
            if ((effect = this.effects[i]).template.projectile) {
                effect.refresh();
            }
        }

    }

    /**
     * Brings back every parked unit, including the -1 entries, by resetting it and adding it to
     * the field. The parked list is then emptied and updating cleared, which ends clearAllUnits'
     * pause.
     */
    public final void flushTimedUnits() {
        this.updating = false;

        for (int i = 0; i < this.timedCount; ++i) {
            FieldMonster unit;
            (unit = this.timedUnits[i]).reset();
            this.addUnit(unit);
            this.timedUnits[i] = null;
        }

        this.timedCount = 0;
    }

    public final void clearAllUnits() {
        // Sets updating so expireTimedUnits stops returning units until flushTimedUnits runs.
        this.updating = true;
        int unitCount = this.unitsByName.size();

        int i;
        for (i = 0; i < unitCount; ++i) {
            FieldMonster unit;
            // Each hostile unit is activated, parked with a -1 stamp, and removed. The count is
            // reread and i steps back because removeUnit swapped the last unit into slot i.
            if ((unit = this.units[i]).hostile) {
                unit.activate();
                this.addUntimedUnit(unit);
                this.removeUnit(unit);
                unitCount = this.unitsByName.size();
                --i;
            }
        }

        i = 0;
        // i stays 0. Each pass removes slot 0, and the loop ends when removeEffect has brought
        // effectCount to zero.
        while (i < this.effectCount) {
            Effect effect;
            Game.overlay.remove(effect = this.effects[0]);
            this.removeEffect(effect);
        }

    }

    /**
     * Writes the enabled flag, then one count covering field and parked units, then each unit's
     * save. Parked units get engaged cleared first and are saved alongside the others. Next come
     * the building count, each building's fields and two hint names, and a closing short of 0.
     * readState reads in exactly this order.
     */
    public final void writeState(DataOutputStream out) throws IOException {
        out.writeBoolean(GameField.enabled);
        out.writeShort(this.unitsByName.size() + this.timedCount);
        int unitCount = this.unitsByName.size();

        int i;
        FieldMonster unit;
        for (i = 0; i < unitCount; ++i) {
            (unit = this.units[i]).save(out);
        }

        for (i = 0; i < this.timedCount; ++i) {
            (unit = this.timedUnits[i]).engaged = false;
            unit.save(out);
        }

        out.writeShort(this.buildingCount);

        for (i = 0; i < this.buildingCount; ++i) {
            Dialog obj;
            out.writeShort((obj = this.buildings[i]).page.id);
            out.writeByte(obj.kind);
            // writeShort keeps only the low 16 bits of each coordinate.
            out.writeShort(obj.x);
            out.writeShort(obj.y);
            out.writeBoolean(obj.active);
            out.writeByte(obj.mode);
            out.writeUTF(obj.label);
            writeHint(out, obj.hint);
            writeHint(out, obj.altHint);
        }

        out.writeShort(0);
    }

    /**
     * Discards the saved enabled flag and sets it to false. Units and buildings are appended to
     * whatever the tables already hold. Active units go to the overlay if they are walls, the
     * background if they are npcs, and the foreground otherwise.
     */
    public final void readState(DataInputStream in) throws IOException {
        in.readBoolean();
        GameField.enabled = false;
        int unitCount = in.readShort();
        for (int i = 0; i < unitCount; ++i) {
            FieldMonster unit;
            (unit = new FieldMonster()).load(in);
            this.addUnit(unit);
            if (unit.active) {
                if (unit.template.wall) {
                    Game.overlay.add(unit);
                } else if (unit.template.npc) {
                    Game.background.add(unit);
                } else {
                    Game.foreground.add(unit);
                }
            }
        }

        short buildingCount = in.readShort();
        ActorRegistry reg = ActorRegistry.getInstance();

        for (int i = 0; i < buildingCount; ++i) {
            short templateId = in.readShort();
            byte type = in.readByte();
            short x = in.readShort();
            short y = in.readShort();
            boolean active = in.readBoolean();
            byte mode = in.readByte();
            String name = in.readUTF();

            Dialog building;
            (building = new Dialog(name, x, y)).page = this.loadPageById(templateId);
            reg.register(building.page.spriteId, building);
            building.active = active;
            building.mode = mode;
            building.kind = type;
            building.init();

            this.addBuilding(building);
            if (active) {
                Game.foreground.add(building);
            }

            // Hints come after the label, matching the order writeState uses.
            building.hint = readHint(in);
            building.altHint = readHint(in);
        }

        // Consumes the closing short that writeState writes.
        in.readShort();
    }

    public static GameState readHint(DataInputStream in) throws IOException {
        String text;
        // An empty string reads back as no hint (null). Any other text builds a GameState from
        // that text.
        return (text = in.readUTF()) != null && text.length() != 0 ? new GameState(text) : null;
    }

    /** A unit a script brings back onto the field starts acting again. */
    public final void activateUnit(FieldMonster unit) {
        unit.activate();
    }

    /** Every unit stops where it stands. */
    public final void resetUnits() {
        int count = this.unitsByName.size();
        for (int i = 0; i < count; ++i) {
            // Calls halt on every unit on the field.
            this.units[i].halt();
        }
    }

    /** True when a unit or chest stands in the hero's way to (x, y). */
    public final boolean needsRoute(Hero hero, int x, int y) {
        // Returns true only when nothing blocks the path. When it returns false,
        // checkMoveCollision has already adjusted hero.nextX or nextY.
        return this.checkMoveCollision(hero, x, y);
    }

    public static void writeHint(DataOutputStream out, GameState hint) throws IOException {
        // A missing hint is saved as an empty string, which readHint turns back into null. A hint
        // whose scriptName is empty also reads back as null.
        if (hint == null) {
            out.writeUTF("");
        } else {
            out.writeUTF(hint.scriptName);
        }

    }
}
