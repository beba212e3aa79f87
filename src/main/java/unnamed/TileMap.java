/*
 * Parses a tile map resource into flat arrays, in three sections. Image regions are each two
 * shorts and two unsigned bytes, which are passed to GraphicsUtil.drawRegion. Cells each hold one
 * mandatory and two optional four-byte rectangles plus a run of draw commands. Layers list tiles
 * that each name a cell. The constructor reads all sections and closes the stream, swallowing any
 * error so a partly read map keeps whatever arrays were filled. drawTile finds a tile's cell and
 * draws each of its commands as a region, and the fillColor methods copy one of the cell's
 * rectangles into a Rect, clearing it when the cell has none.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class TileMap {
    public short[] pairs;
    public byte[] pairFlags;
    public short tileCount;
    public byte[] dataC;
    public byte[] dataB;
    public byte[] dataA;
    public byte[] layerSizes;
    public short[] layerOffsets;
    public short[] tileFlags;
    public byte[] tileIndex;
    public byte[] cellCounts;
    public short[] cellOffsets;
    public short[] drawCommands;
    public int[] maskB;
    public int[] maskA;

    public TileMap(DataInputStream stream) {
        try {
            this.readAll(stream);
        } catch (Exception e) {
            ;
        }

    }

    public final int pairCount() {
        // pairFlags holds two entries per region, so half its length is the region count.
        return this.pairFlags.length >> 1;
    }

    public final int getPairValue(int index) {
        // Returns the second short of a region, e.g. region 3 reads pairs[7].
        return this.pairs[(index << 1) + 1];
    }

    private void readAll(DataInputStream stream) throws IOException {
        this.readPairs(stream);
        this.readCells(stream);
        this.readLayers(stream);
        stream.close();
    }

    private void readPairs(DataInputStream stream) throws IOException {
        int count = stream.readShort();
        // Region i occupies slots 2*i and 2*i+1 in both arrays.
        int size = count << 1;
        this.pairs = new short[size];
        this.pairFlags = new byte[size];

        for (int i = 0; i < count; ++i) {
            int idx = i << 1;
            this.pairs[idx] = stream.readShort();
            this.pairs[idx + 1] = stream.readShort();
            // Only the low eight bits of each short are kept; readers mask with 255, so values 0
            // to 255 come back unchanged.
            this.pairFlags[idx] = (byte) (stream.readShort() & 255);
            this.pairFlags[idx + 1] = (byte) (stream.readShort() & 255);
        }

    }

    // Each cell has four bytes per data array; the masks mark cells whose optional data is present.
    private void readCells(DataInputStream stream) throws IOException {
        int cellCount = stream.readShort();
        // One 32-bit word per 32 cells plus one: 40 cells get 2 words, cells 0 to 31 in word 0 and
        // 32 to 39 in word 1.
        int maskWords = (cellCount >> 5) + 1;
        this.cellCounts = new byte[cellCount];
        this.cellOffsets = new short[cellCount];
        this.maskB = new int[maskWords];
        this.maskA = new int[maskWords];
        this.dataC = new byte[cellCount << 2];
        this.dataB = new byte[cellCount << 2];
        this.dataA = new byte[cellCount << 2];
        int totalCommands = 0;
        int currentOffset = 0;
        short[][] tempCells = new short[cellCount][];

        for (int i = 0; i < cellCount; ++i) {
            int base = i << 2;
            readBytes4(stream, this.dataC, base);
            // hasA sets maskB and fills dataB, and hasB sets maskA and fills dataA; fillColorA and
            // fillColorB test and read the same pairs.
            boolean hasA = stream.readBoolean();
            if (hasA) {
                setBit(this.maskB, i);
            }

            if (hasA) {
                readBytes4(stream, this.dataB, base);
            }

            boolean hasB = stream.readBoolean();
            if (hasB) {
                setBit(this.maskA, i);
            }

            if (hasB) {
                readBytes4(stream, this.dataA, base);
            }

            int cmdCount = stream.readShort();
            // The count is kept as a byte, so a count above 127 turns negative and drawTile then
            // draws nothing for the cell; cellOffsets records the cell's first command number.
            this.cellCounts[i] = (byte) (cmdCount & 255);
            this.cellOffsets[i] = (short) currentOffset;
            currentOffset += cmdCount;
            // Each command is four shorts: region index, a code read from one byte, then x and y
            // offsets.
            short[] cmds = new short[cmdCount << 2];
            tempCells[i] = cmds;
            totalCommands += cmdCount << 2;

            for (int j = 0; j < cmdCount; ++j) {
                int cidx = j << 2;
                cmds[cidx] = stream.readShort();
                cmds[cidx + 1] = (short) stream.readByte();
                cmds[cidx + 2] = stream.readShort();
                cmds[cidx + 3] = stream.readShort();
            }
        }

        // Commands are gathered per cell first because the total is known only after every cell is
        // read, then packed so cell i starts at index 4*cellOffsets[i].
        this.drawCommands = new short[totalCommands];
        currentOffset = 0;

        for (int k = 0; k < cellCount; ++k) {
            int cmdLen = tempCells[k].length;

            for (int m = 0; m < cmdLen; ++m) {
                this.drawCommands[currentOffset] = tempCells[k][m];
                ++currentOffset;
            }
        }

    }

    private static void readBytes4(DataInputStream stream, byte[] targetArray, int baseIndex) throws IOException {
        // Each value arrives as a short but only its low byte is kept, sign included.
        targetArray[baseIndex + 0] = (byte) stream.readShort();
        targetArray[baseIndex + 1] = (byte) stream.readShort();
        targetArray[baseIndex + 2] = (byte) stream.readShort();
        targetArray[baseIndex + 3] = (byte) stream.readShort();
    }

    private static boolean isBitSet(int[] array, int index) {
        // Word index>>5, bit index&31: cell 37 is bit 5 of word 1.
        boolean isSet = (array[index >> 5] >> (index & 31) & 1) != 0;
        return isSet;
    }

    private static void setBit(int[] array, int index) {
        array[index >> 5] |= 1 << (index & 31);
    }

    private void readLayers(DataInputStream stream) throws IOException {
        short layerCount = stream.readShort();
        this.layerSizes = new byte[layerCount];
        this.layerOffsets = new short[layerCount];
        short totalTiles = 0;
        short[][][] layerData = new short[layerCount][][];

        for (int i = 0; i < layerCount; ++i) {
            stream.readUTF();
            short tileCount = stream.readShort();
            // As with cellCounts, the tile count is kept as a byte while layerOffsets advances by
            // the full count.
            this.layerSizes[i] = (byte) (tileCount & 255);
            this.layerOffsets[i] = totalTiles;
            totalTiles += tileCount;
            layerData[i] = new short[tileCount][2];

            for (int j = 0; j < tileCount; ++j) {
                // Each tile is a byte tile id and a short cell index, later split into tileIndex
                // and tileFlags at the layer's offset.
                layerData[i][j][0] = (short) stream.readByte();
                layerData[i][j][1] = stream.readShort();
            }
        }

        this.tileFlags = new short[totalTiles];
        this.tileIndex = new byte[totalTiles];

        for (int k = 0; k < layerCount; ++k) {
            short layerSize = (short) this.layerSizes[k];
            short layerOffset = this.layerOffsets[k];

            for (int m = 0; m < layerSize; ++m) {
                this.tileIndex[layerOffset + m] = (byte) (layerData[k][m][0] & 255);
                this.tileFlags[layerOffset + m] = layerData[k][m][1];
            }
        }

    }

    public final int getLayerSize(int layerIndex) {
        // Layer numbers past the end give 0.
        return layerIndex >= this.layerSizes.length ? 0 : this.layerSizes[layerIndex];
    }

    public final int getTileId(int layerIndex, int tileIndex) {
        short offset = this.layerOffsets[layerIndex];
        return this.tileIndex[offset + tileIndex];
    }

    public final void drawTile(Graphics g, int layerIndex, int tileIndex, int x, int y, Animation sprite) {
        int cellIndex = this.getTileFlag(layerIndex, tileIndex);
        // Commands are four shorts each, so a cell whose first command is 3 begins at drawCommands
        // index 12.
        int cmdIndex = this.cellOffsets[cellIndex] << 2;
        byte cmdCount = this.cellCounts[cellIndex];

        for (int i = 0; i < cmdCount; ++i) {
            drawSprite(g, cmdIndex, x, y, sprite);
            cmdIndex += 4;
        }

    }

    private int getTileFlag(int layerIndex, int tileIndex) {
        short offset = this.layerOffsets[layerIndex];
        short tileFlag;
        tileFlag = this.tileFlags[offset + tileIndex];
        return tileFlag;
    }

    private void drawSprite(Graphics g, int index, int baseX, int baseY, Animation sprite) {
        short spriteId = this.drawCommands[index + 0];
        short moduleIndex = this.drawCommands[index + 1];
        short offsetX = this.drawCommands[index + 2];
        short offsetY = this.drawCommands[index + 3];
        // An offset of 255 on either axis marks a command that is skipped.
        if (offsetX != 255 && offsetY != 255) {
            // The code goes to drawRegion unchanged and is also mapped to a second argument: 1 and
            // 6 give 36, 2 and 5 give 24, 3 and 7 give 40, anything else 20.
            short colorIndex = moduleIndex;
            switch (moduleIndex) {
                case 1:
                    moduleIndex = 36;
                    break;
                case 2:
                    moduleIndex = 24;
                    break;
                case 3:
                    moduleIndex = 40;
                    break;
                case 4:
                    moduleIndex = 20;
                    break;
                case 5:
                    moduleIndex = 24;
                    break;
                case 6:
                    moduleIndex = 36;
                    break;
                case 7:
                    moduleIndex = 40;
                    break;
                default:
                    moduleIndex = 20;
                    break;
            }

            int pairIdx = spriteId << 1;
            if (sprite.directDraw) {
                GraphicsUtil.drawRegion(g, sprite.image, this.pairs[pairIdx], this.pairs[pairIdx + 1], this.pairFlags[pairIdx] & 255, this.pairFlags[pairIdx + 1] & 255, colorIndex, baseX + offsetX, baseY + offsetY, moduleIndex);
            } else {
                // Without direct drawing, the frameInfo entry for the region packs an image index
                // in its low 16 bits and, in its high 16 bits, an amount subtracted from the
                // region's y.
                int frameIndex = sprite.frameInfo[spriteId] & '\uffff';
                int yPos = this.pairs[pairIdx + 1] - (sprite.frameInfo[spriteId] >> 16);
                GraphicsUtil.drawRegion(g, sprite.images[frameIndex], this.pairs[pairIdx], yPos, this.pairFlags[pairIdx] & 255, this.pairFlags[pairIdx + 1] & 255, colorIndex, baseX + offsetX, baseY + offsetY, moduleIndex);
            }

        }
    }

    /**
     * dataC is read with no mask check, since every cell stores it.
     */
    public final Rect fillColorC(int layerIndex, int tileIndex, Rect outBounds) {
        int cellIndex = this.getTileFlag(layerIndex, tileIndex);
        fillColor(this.dataC, cellIndex, outBounds);
        return outBounds;
    }

    public final Rect fillColorB(int layerIndex, int tileIndex, Rect outBounds) {
        int cellIndex = this.getTileFlag(layerIndex, tileIndex);
        if (!isBitSet(this.maskA, cellIndex)) {
            outBounds.clear();
            return outBounds;
        } else {
            fillColor(this.dataA, cellIndex, outBounds);
            return outBounds;
        }
    }

    public final Rect fillColorA(int layerIndex, int tileIndex, Rect outBounds) {
        int cellIndex = this.getTileFlag(layerIndex, tileIndex);
        if (!isBitSet(this.maskB, cellIndex)) {
            outBounds.clear();
            return outBounds;
        } else {
            fillColor(this.dataB, cellIndex, outBounds);
            return outBounds;
        }
    }

    private static void fillColor(byte[] data, int index, Rect outBounds) {
        int base = index << 2;
        outBounds.set(data[base + 0], data[base + 1], data[base + 2], data[base + 3]);
    }
}
