/*
 * Reads a list of effect item ids with x/y offsets, preloading each item through GameField.
 * addSprites later spawns one Effect per entry, positioned by its offsets and tied to a monster.
 * Until read has run, ids is null and addSprites does nothing.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class SpriteFrames {
    public short[] offsetX;
    public short[] offsetY;
    public short[] ids;
    public int count;

    public final void read(DataInputStream stream) throws IOException {
        this.count = stream.readByte();
        this.ids = new short[this.count];
        this.offsetX = new short[this.count];
        this.offsetY = new short[this.count];

        for (int i = 0; i < this.count; ++i) {
            int id = stream.readShort();
            // Stored ids are one more than the stream value, e.g. 4 in the file becomes item 5.
            this.ids[i] = (short) (id + 1);
            GameField.getInstance().loadItemById(this.ids[i]);
            this.offsetX[i] = stream.readShort();
            this.offsetY[i] = stream.readShort();
        }

    }

    public final void addSprites(FieldMonster owner) {
        if (this.ids != null) {
            GameField field = GameField.getInstance();
            int n = this.ids.length;

            for (int i = 0; i < n; ++i) {
                Effect actor = new Effect();
                actor.startFrame = Engine.frame;
                actor.setItem(field.loadItemById(this.ids[i]));
                actor.setOwnerId(owner.ownerId);
                actor.setOwner(owner);
                Game.overlay.place(actor, actor.x + this.offsetX[i], actor.y + this.offsetY[i]);
                // Damage is twice the owner's attack scaled by the item's power as a percent:
                // attack 30 and power 50 give 30*2*50/100 = 30, with integer division.
                actor.damage = owner.attack * 2 * actor.item.power / 100;
                actor.start();
                field.addEffect(actor);
            }
        }

    }
}
