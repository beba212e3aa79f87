/*
 * Reads one effect definition from a stream, keeping its name, kind, main action and a stat
 * program, and reading past the other fields without keeping them. readProgram copies the stream's
 * stat commands into the byte array program. apply and revert replay that array through the static
 * ScriptReader to add or subtract its amounts on Game.player. The applied flag pairs those two
 * calls so each bonus is counted once. All instances share one reader, which each replay reloads
 * with its own program before reading.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ItemEffect {
    public char[] name;
    public Action action;
    public boolean applied;
    public boolean enabled;
    public int kind;
    public byte[] program;
    /**
     * Shared by every instance; apply and revert load this effect's program into it before each
     * replay.
     */
    public static ScriptReader reader = new ScriptReader();

    /**
     * Reads the name, passes over a string and two bytes, reads the kind and program, then passes
     * over two shorts; an exception stops reading silently, leaving later fields unset.
     */
    private void readHeader(DataInputStream stream) {
        try {
            this.name = stream.readUTF().toCharArray();
            stream.readUTF();
            stream.readByte();
            stream.readByte();
            this.readKind(stream);
            this.readProgram(stream);
            stream.readShort();
            stream.readShort();
        } catch (Exception e) {
            ;
        }
    }

    private void readKind(DataInputStream stream) throws IOException {
        // Kind 1 is followed by a short and kind 4 by a byte, both read and dropped; other kinds
        // carry nothing more.
        this.kind = stream.readByte() & 255;
        switch (this.kind) {
            case 1:
                stream.readShort();
                return;
            default:
                return;
            case 4:
                stream.readByte();
        }
    }

    // Re-encodes the stat commands into a compact buffer that apply/revert replay later.
    private void readProgram(DataInputStream stream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        // The count byte is copied first so a replay knows how many commands follow, and each
        // command keeps its operand sizes so the copy can be walked with the same layout.
        int count = stream.readByte();
        dos.writeByte(count);

        for (int i = 0; i < count; ++i) {
            int cmd = stream.readByte() & 255;
            dos.writeByte(cmd);
            switch (cmd) {
                case 0:
                    // Command 0's amount is unsigned, e.g. 0xFFFF means 65535 rather than -1;
                    // apply and revert mask it the same way.
                    int hpReward = stream.readShort() & '\uffff';
                    dos.writeShort(hpReward);
                    break;
                case 1:
                    short value = stream.readShort();
                    byte extra = stream.readByte();
                    dos.writeShort(value);
                    dos.writeByte(extra);
                    break;
                case 2:
                case 4:
                case 5:
                case 6:
                case 7:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                    short arg = stream.readShort();
                    dos.writeShort(arg);
                    break;
                // Commands 3, 8 and unlisted codes carry no operands.
                case 3:
                case 8:
                default:
                    break;
                case 14:
                    short first = stream.readShort();
                    short second = stream.readShort();
                    dos.writeShort(first);
                    dos.writeShort(second);
            }
        }

        this.program = baos.toByteArray();
    }

    public final void read(DataInputStream stream) {
        try {
            stream.readByte();
            this.readHeader(stream);
            this.action = Action.read(stream);
            if (stream.readBoolean()) {
                // The optional second action is read only to advance the stream and is not
                // kept.
                Action.read(stream);
            }

            stream.readBoolean();
            stream.readBoolean();
            stream.readByte();
            this.readTail(stream);
            stream.readByte();
            // A positive byte means one more byte follows, which is read and dropped.
            if ((stream.read() & 255) > 0) {
                stream.read();
            }

        } catch (Exception e) {
            // Any read error ends parsing quietly, leaving the fields read so far.
            ;
        }
    }

    private void readTail(DataInputStream stream) throws IOException {
        AiBehavior.read(stream);
    }

    // Removes the stat bonuses stored in the program from the player.
    public final void revert() {
        // The flag is cleared before replay, so a second call without apply() does nothing.
        if (this.applied) {
            this.applied = false;
            reader.load(this.program);
            // Operands are read even for commands that change nothing, so the reader stays aligned
            // with the layout readProgram wrote.
            int count = reader.readByte();
            Hero hero = Game.player;

            for (int i = 0; i < count; ++i) {
                int cmd = reader.readByte() & 255;
                switch (cmd) {
                    case 0:
                        // Subtracts the same unsigned amount apply added; recalcStats then
                        // refreshes the values derived from it.
                        hero.life -= reader.readShort() & '\uffff';
                        hero.recalcStats();
                        break;
                    case 1:
                        reader.readShort();
                        reader.readByte();
                        break;
                    case 2:
                    case 4:
                    case 11:
                    case 12:
                        reader.readShort();
                        break;
                    case 5:
                    case 10:
                        // Commands 5 and 10 trigger recalcStats on revert, while apply only reads
                        // past their operand.
                        reader.readShort();
                        hero.recalcStats();
                        break;
                    case 6:
                        hero.tileY -= reader.readShort();
                        hero.recalcStats();
                        break;
                    case 7:
                        hero.innerPower -= reader.readShort();
                        hero.recalcStats();
                        break;
                    case 9:
                        hero.expAccum -= reader.readShort();
                        break;
                    case 13:
                        reader.readShort();
                        break;
                    case 14:
                        reader.readShort();
                        reader.readShort();
                        break;
                    default:
                        break;
                }
            }

        }
    }

    // Adds the stat bonuses stored in the program to the player.
    public final void apply() {
        // The flag is set before replay, so a repeated call does nothing until revert() runs.
        if (!this.applied) {
            this.applied = true;
            reader.load(this.program);
            int count = reader.readByte();
            Hero hero = Game.player;

            for (int i = 0; i < count; ++i) {
                int cmd = reader.readByte() & 255;
                switch (cmd) {
                    case 0:
                        // Example: a program with count 1, command 6 and operand 3 raises tileY by
                        // 3 here and lowers it by 3 in revert.
                        hero.life += reader.readShort() & '\uffff';
                        hero.recalcStats();
                        break;
                    case 1:
                        reader.readShort();
                        reader.readByte();
                        break;
                    case 2:
                    case 4:
                    case 11:
                    case 12:
                    case 13:
                        reader.readShort();
                        break;
                    case 5:
                    case 10:
                        reader.readShort();
                        break;
                    case 6:
                        hero.tileY += reader.readShort();
                        hero.recalcStats();
                        break;
                    case 7:
                        hero.innerPower += reader.readShort();
                        hero.recalcStats();
                        break;
                    case 9:
                        // expAccum changes without recalcStats, here and in revert.
                        hero.expAccum += reader.readShort();
                        break;
                    case 14:
                        reader.readShort();
                        reader.readShort();
                        break;
                    default:
                        break;
                }
            }

        }
    }
}
