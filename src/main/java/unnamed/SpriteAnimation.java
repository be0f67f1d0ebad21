/*
 * Loads a packed animation resource, then steps and draws one frame sequence of it. The
 * constructor passes the resource bytes to load, and effect 3 also binds a sprite sheet. advance
 * moves through frames using each frame's hold count. draw maps each part of the current frame to
 * screen coordinates. Normal view blits a grid cell from the sheet, while mini view draws a ball
 * only if it fits in the window around the aim point.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimation {
    public byte[] palette;
    public byte[] boxes;
    public byte[][] frameParts;
    public byte[] frameInfo;
    public byte[][] sequences;
    public short pointCount;
    public short frameTotal;
    public short frame;
    public short sequenceTotal;
    public int header;
    public byte frameDuration;
    public byte frameTick;

    public boolean loop;
    public int sequence;
    public int[] cellSizes = new int[]{
            12, 19, 11, 15
    };
    public Image image;
    public int sheetIndex;
    public int posX;
    public int posY;


    /**
     * For effect 3 the sequence argument selects the sprite sheet, not an animation. Playback
     * always starts at sequence 0, frame 0, looping, with a one-call hold.
     */
    public SpriteAnimation(final int type, final int effectId, final int sequence) {
        this.load(GameScreens.readResourceBytes(0, type));
        if (effectId == 3) {
            this.sheetIndex = sequence;
            image = GameCanvas.spriteSheets[sequence];
        }
        this.sequence = (short) this.sequence;
        frame = 0;
        frameTick = 0;
        this.sequence = 0;
        frameDuration = 1;
        loop = true;
    }

    /**
     * The frame steps once the tick reaches the hold. At the end it wraps to 0 when looping, or
     * stays on the last frame otherwise. The hold is then reread for the now-current frame, so a
     * hold of 3 keeps a frame for three calls.
     */
    public final void advance() {
        frameTick++;
        if (frameTick >= frameDuration) {
            frameTick = 0;
            frame++;
            if (frame >= getSequenceLength(sequence)) {
                if (loop) frame = 0;
                else frame--;
            }
        }
        frameDuration = (byte) getFrameHold(getSequenceFrame(sequence, frame));
    }

    /**
     * frameDuration keeps its previous value until the next advance rereads it.
     */
    public final void setSequence(final int sequence) {

        this.sequence = (short) sequence;

        frame = 0;

        frameTick = 0;

        loop = true;

    }

    public final void setPosition(final int x, final int y) {

        this.posX = (short) x;

        this.posY = (short) y;

    }

    /**
     * With looping off, this stays true after the sequence ends, because advance holds the last
     * frame.
     */
    public final boolean isLastFrame() {

        return (this.frame == getSequenceLength(sequence) - 1);

    }


    /**
     * Anchor 20 is Graphics.TOP | LEFT. The clip shows only the first width pixels of the bar
     * image, in a 21-pixel-high strip.
     */
    public static final void drawPowerBar(final int width, final int x, final int y, final Graphics g) {

        g.setClip(x, y, width, 21);

        g.drawImage(GameCanvas.powerBarImage, x, y, 20);

    }

    public final void draw() {
        final int frameValue = getSequenceFrame(sequence, frame);
        int partX, miniY, partFlags, miniX;

        for (int cellCount = getPartCount(frameValue), i = 0; i < cellCount; ++i) {
            partX = getPartX(frameValue, i);
            partFlags = getPartCell(frameValue, i);
            if (GameScreens.inMiniView) {

                // Uses the same table-to-screen scaling as the normal path, but with vertical
                // factor 174 instead of 175. For example, posX + partX = 40 gives 40*22/9 - 71 =
                // 26.
                miniX = (posX + partX) * 22 / 9 - 71;
                miniY = (posY + getPartY(frameValue, i)) * 174 / 71 + 5;
                int gameScreenLength = 0;
                int gameScreenWidth = 0;
                int above = 0;
                int below = 0;

                // Builds a window of miniMapWidth by miniMapHeight around the aim point. It is
                // split evenly, except near a table edge, where the split shifts so the window
                // ends at that edge.
                if (GameScreens.aimX - GameCanvas.tableOffsetX < GameScreens.miniMapWidth / 2) {
                    gameScreenLength = GameScreens.aimX - GameCanvas.tableOffsetX;
                    gameScreenWidth =
                            GameScreens.miniMapWidth - (GameScreens.aimX - GameCanvas.tableOffsetX);
                } else if (GameScreens.mapWidth - GameScreens.aimX < GameScreens.miniMapWidth / 2) {
                    gameScreenLength =
                            GameScreens.miniMapWidth - (GameScreens.mapWidth - GameScreens.aimX);
                    gameScreenWidth = GameScreens.mapWidth - GameScreens.aimX;
                } else {
                    gameScreenLength = GameScreens.miniMapWidth / 2;
                    gameScreenWidth = GameScreens.miniMapWidth / 2;
                }
                if (GameScreens.aimY < GameScreens.miniMapHeight / 2) {
                    above = GameScreens.aimY;
                    below = GameScreens.miniMapHeight - GameScreens.aimY;
                } else if (GameScreens.mapHeight - GameScreens.aimY < GameScreens.miniMapHeight / 2) {
                    above =
                            GameScreens.miniMapHeight - (GameScreens.mapHeight - GameScreens.aimY);
                    below = GameScreens.mapHeight - GameScreens.aimY;
                } else {
                    above = GameScreens.miniMapHeight / 2;
                    below = GameScreens.miniMapHeight / 2;
                }
                // The 10-pixel ball is drawn only when its whole box lies inside the window, so
                // partial overlaps are skipped.
                if (miniX >= GameScreens.aimX - gameScreenLength && miniX + 10 <=
                        GameScreens.aimX + gameScreenWidth && miniY >= GameScreens.aimY - above && miniY +
                        10 <=
                        GameScreens.aimY + below) {
                    GameScreens.drawBall(GameCanvas.gfx, sheetIndex - 3, miniX, miniY, 10);
                }
            } else {
                drawCell(partFlags, (posX + partX) * 22 / 9 - 71, (posY + getPartY(frameValue, i)) * 175 / 71 + 5);
            }

        }
    }

    /**
     * Cells run row by row, with image width / w cells per row. For a 36-pixel-wide sheet with 9x9
     * cells, cell 5 is at column 1, row 1, source (9, 9).
     */
    public final void drawCell(final int i, final int x, final int y) {
        int w = 9, h = 9;
        if (sheetIndex == 1) {
            // cellSizes holds width and height pairs, so only cells 0 and 1 have sizes.
            w = cellSizes[i * 2];
            h = cellSizes[i * 2 + 1];
        }
        final int size = image.getWidth() / w;
        drawClipped(x, y, (i % size) * w, (i / size) * h, w, h);
    }

    /**
     * Drawing the whole sheet shifted by the source offset, under a destination clip, shows only
     * the chosen region. The clip stays set afterwards.
     */
    public final void drawClipped(final int x, final int y, final int ox, final int oy, final int width, final int height) {
        GameCanvas.gfx.setClip(x, y, width, height);
        GameCanvas.gfx.drawImage(image, x - ox, y - oy, 0);
    }

    /**
     * After five header bytes come 7 bytes per point (3 to palette, 4 to boxes). Each frame then
     * has 2 info bytes, 4 skipped bytes when bit 7 is set, and 4 bytes per part. Each sequence
     * follows as a length byte plus that many frame indices.
     */
    public final void load(final byte[] data) {
        // byte 1 of the header is not used
        header = (short) (data[0] & 0xFF);
        pointCount = (short) (data[2] & 0xFF);
        frameTotal = (short) (data[3] & 0xFF);
        sequenceTotal = (short) (data[4] & 0xFF);
        int offset = 5;
        palette = new byte[pointCount * 3];
        boxes = new byte[pointCount << 2];
        for (int i = 0, j; i < pointCount; ++i) {
            j = i * 3;
            palette[j] = data[offset++];
            palette[j + 1] = data[offset++];
            palette[j + 2] = data[offset++];
            System.arraycopy(data, offset, boxes, i << 2, 4);
            offset += 4;
        }
        frameParts = new byte[frameTotal][];
        frameInfo = new byte[frameTotal << 1];
        for (int i = 0, j; i < frameTotal; ++i) {
            j = i << 1;
            final byte flags = data[offset];
            frameInfo[j] = data[offset++];
            frameInfo[j + 1] = data[offset++];
            if ((flags & 0x80) != 0) offset += 4;
            // getPartCount reads the count byte copied just above, so this must stay after that
            // copy.
            frameParts[i] = new byte[getPartCount(i) << 2];
            final byte k = frameInfo[j + 1];
            for (j = 0; j < k; ++j) {
                System.arraycopy(data, offset, frameParts[i], j << 2, 4);
                offset += 4;
            }
        }
        sequences = new byte[sequenceTotal][];
        for (int i = 0, j; i < sequenceTotal; ++i) {
            // The length byte is kept at index 0, so a length of 3 copies 4 bytes.
            j = (data[offset] & 0xFF) + 1;
            sequences[i] = new byte[j];
            System.arraycopy(data, offset, sequences[i], 0, j);
            offset += j;
        }
    }

    public final int getSequenceFrame(final int sequence, final int frame) {
        // Index 0 holds the length, so frame n is read at n + 1.
        return sequences[sequence][1 + frame] & 0xFF;
    }

    public final int getPartCount(final int frame) {
        return frameInfo[(frame << 1) + 1] & 0xFF;
    }

    public final int getFrameHold(final int frame) {
        // Bit 7 is load's extra-bytes flag, so it is masked out of the hold.
        return frameInfo[frame << 1] & 0x7F;
    }

    public final int getSequenceLength(final int sequence) {
        return sequences[sequence][0] & 0xFF;
    }

    public final int getPartX(final int frame, final int part) {
        // Part offsets are signed bytes (-128 to 127), while getPartCell reads the cell index
        // unsigned.
        return frameParts[frame][(part << 2) + 0];
    }

    public final int getPartY(final int frame, final int part) {
        return frameParts[frame][(part << 2) + 1];
    }

    public final int getPartCell(final int frame, final int part) {
        return frameParts[frame][(part << 2) + 2] & 0xFF;
    }
}
