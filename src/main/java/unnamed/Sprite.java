/*
 * Animates and draws a composite sprite whose data comes from a static SpriteSheet pool indexed by
 * id, so sprites built with the same id share one loaded sheet. setSequence picks a frame range
 * from animTable, and setFrame maps a frame through partTable to frameIndex. That selects a run of
 * four-int entries in clipTable: part, x, y and a type byte. paint, paintClipped, getBox,
 * getBounds and getLines all walk those entries. Even types draw image regions, and odd types draw
 * shapes or mark boxes and lines. advance must be polled to step frames over time.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Sprite {
    /**
     * Shared by every Sprite; releasing or reloading a slot affects all sprites with that id.
     */
    public static SpriteSheet[] pool;
    private int dataIndex;

    public int sequence;
    public int frame;
    private int frameCount;

    /**
     * Set by advance as the last frame of the sequence comes up and cleared only by setSequence.
     */
    public boolean finished = false;

    private long lastFrameTime;
    private int frameIndex;

    public int offsetX;
    public int offsetY;
    /**
     * getBox returns this same array, so each call overwrites the previous result.
     */
    private int[] hitBox = new int[4];

    public Sprite(int id, String sheetPath, String dataPath, int x, int y, int poolSize) {
        // The first Sprite fixes the pool size; an id past the end grows the pool to exactly id + 1
        // slots, copying the old entries.
        if (pool == null) {
            pool = new SpriteSheet[poolSize];
        }
        // Example: a pool of 10 slots and id 12 gives a new array of 13 slots with the first 10
        // entries copied.
        if (id >= pool.length) {
            System.out.println("id de pool mayor al permitido.. se expande el pool de datos.. evitarlo por favor");
            SpriteSheet[] spriteSheetsTemp = new SpriteSheet[id + 1];
            for (int i=0; i<pool.length; i++) {
                spriteSheetsTemp[i] = pool[i];
            }
            pool = spriteSheetsTemp;
        }
        try {
            dataIndex = id;
            // A sheet is loaded only into an empty slot. A later sprite with the same id reuses it
            // even if it passes other paths, and a failed load leaves the slot null.
            if (pool[dataIndex] == null) {
                pool[dataIndex] = SpriteSheetLoader.load(sheetPath, dataPath);
            }
        } catch (Exception e) {
            System.out.println("error al tratar de crear data de sprites");
            e.printStackTrace();
        }

        this.offsetX = x;
        this.offsetY = y;
    }

    public final void setSequence(int seq) {
        sequence = seq;
        // animTable holds one (first, last) pair per sequence. Example: sequence 2 reads
        // animTable[4] = 10 and animTable[5] = 13, giving frameCount 4.
        int i = seq << 1;
        frameCount = pool[dataIndex].animTable[i + 1] - pool[dataIndex].animTable[i] + 1;
        setFrame(0);
        resetFinished();
    }

    public final void setFrame(int frame) {
        this.frame = frame;
        lastFrameTime = GameCanvas.now;
        // partTable has four ints per animation frame: the first is the frame index used for
        // clipIndex, and the second is the delay read by advance. Example: first frame 10 and
        // frame 2 give i = 12, so frameIndex comes from partTable[48].
        int i = pool[dataIndex].animTable[sequence << 1] + frame;
        frameIndex = pool[dataIndex].partTable[i << 2];
    }

    /**
     * Scans the current frame's entries of type 15 and returns the boxIndex-th one, counting from
     * zero. x and y come from the entry, and width and height from the pointTable pair at part *
     * 2. It returns null when the frame has fewer boxes.
     */
    public final int[] getBox(int boxIndex) {
        int j, x, y, anchor, partIdx, boxCount = -1;

        // clipIndex holds a (start, end) pair of clipTable offsets per frame, and the loop steps
        // through four ints per entry.
        j = pool[dataIndex].clipIndex[frameIndex << 1];
        for (int i = pool[dataIndex].clipIndex[(frameIndex << 1) + 1]; j < i; ) {
            partIdx = pool[dataIndex].clipTable[j++];
            x = pool[dataIndex].clipTable[j++];
            y = pool[dataIndex].clipTable[j++];
            // The byte cast reads the type as a signed 8-bit value, so a stored value above 127
            // turns negative.
            anchor = (byte)pool[dataIndex].clipTable[j++];
            if (anchor == 15) {
                boxCount++;
                if (boxCount == boxIndex) {
                    partIdx <<= 1;
                    hitBox[2] = pool[dataIndex].pointTable[partIdx++];
                    hitBox[3] = pool[dataIndex].pointTable[partIdx];
                    hitBox[0] = x;
                    hitBox[1] = y;
                    return hitBox;
                }
            }
        }

        return null;
    }

    /**
     * The frame delay is in units of 100 ms of GameCanvas.now, so a delay of 3 holds the frame for at
     * least 300 ms.
     */
    public final void advance() {
        int frameDelay = pool[dataIndex].partTable[((pool[dataIndex].animTable[sequence << 1] + frame) << 2) + 1];

        if ((GameCanvas.now - lastFrameTime)/100 < frameDelay) {
            return;
        }
        lastFrameTime = GameCanvas.now;

        // Example with frameCount 4: advancing from frame 2 to frame 3 sets finished, and
        // advancing from frame 3 wraps back to frame 0.
        if (frame >= frameCount - 2) {
            finished = true;
        }

        if (frame >= frameCount - 1) {
            setFrame(0);
        } else {
            setFrame(frame + 1);
        }
    }

    public final void paint(Graphics g) {
        if (pool[dataIndex].image == null) {
            System.out.println("no hay imagenes cargadas para esta sprite");
            return;
        }

        int k = pool[dataIndex].clipIndex[frameIndex << 1];
        // Shapes are drawn here too, because drawShapes is true.
        for (int j = pool[dataIndex].clipIndex[(frameIndex << 1) + 1]; k < j; ) {
            int part = pool[dataIndex].clipTable[k++];
            int partX = pool[dataIndex].clipTable[k++];
            int partY = pool[dataIndex].clipTable[k++];
            int flags = (byte)pool[dataIndex].clipTable[k++];
            drawPart(g, partX, partY, part, flags, true);
        }
    }

    /**
     * Draws only image parts that reach the given area. A part is drawn when its top-left corner
     * lies in the area, when it covers the area's top-left corner, or when it spans the area's
     * left or top edge with its other coordinate inside. Part positions include offsetX/offsetY,
     * and all comparisons are inclusive.
     */
    public final void paintClipped(Graphics g, int cx, int cy, int cwidth, int cheight) {

        if (pool[dataIndex].image == null) {
            System.out.println("no hay imagenes cargadas para esta sprite");
            return;
        }

        int k = pool[dataIndex].clipIndex[frameIndex << 1];
        for (int j = pool[dataIndex].clipIndex[(frameIndex << 1) + 1]; k < j; ) {
            try {
                int part = pool[dataIndex].clipTable[k++];
                int partX = pool[dataIndex].clipTable[k++];
                int partY = pool[dataIndex].clipTable[k++];
                int flags = (byte)pool[dataIndex].clipTable[k++];
                // solo partes de imagen que se cruzan con el area dada
                if (!(flags == 3 || flags == 1 ||
                        flags == 5 || flags == 7 ||
                        flags == 9 || flags == 11 || flags == 13)) {
                    int clipW = pool[dataIndex].clipParts[(part * 4) + 2];
                    int clipH = pool[dataIndex].clipParts[(part * 4) + 3];
                    if (
                            ((offsetX + partX <= cx) && (offsetX + partX + clipW >= cx) && (offsetY + partY <= cy) && (offsetY + partY + clipH >= cy)) ||
                            ((offsetX + partX <= cx) && (offsetX + partX + clipW >= cx) && (offsetY + partY >= cy) && (offsetY + partY <= cy + cheight)) ||
                            ((offsetX + partX >= cx) && (offsetX + partX <= cx + cwidth) && (offsetY + partY >= cy) && (offsetY + partY <= cy + cheight)) ||
                            ((offsetX + partX >= cx) && (offsetX + partX <= cx + cwidth) && (offsetY + partY <= cy) && (offsetY + partY + clipH >= cy))) {
                        drawPart(g, partX, partY, part, flags, false);
                    }
                }
            } catch(Exception e) {
                // An error in one entry is reported and the loop goes on.
                System.out.println("error en level sheet");
            }

        }
    }

    /**
     * Returns {minX, minY, maxX, maxY} over the even-type parts, relative to the offset. Because
     * it starts from zeros, the box always includes (0,0). Example: one part at (5,-3) sized 10x8
     * gives {0,-3,15,5}.
     */
    public final int[] getBounds() {
        int res1=0, res2=0, res3=0, res4=0, j, k, part, partX, partY;

        j = pool[dataIndex].clipIndex[frameIndex << 1];
        for (k = pool[dataIndex].clipIndex[(frameIndex << 1) + 1]; j < k; ) {
            part = pool[dataIndex].clipTable[j++];
            partX = pool[dataIndex].clipTable[j++];
            partY = pool[dataIndex].clipTable[j++];
            byte flags = (byte)pool[dataIndex].clipTable[j++];
            if ((flags & 1) == 0) {
                int partW = pool[dataIndex].clipParts[(part * 4) + 2];
                int partH = pool[dataIndex].clipParts[(part * 4) + 3];
                if (partX < res1)res1 = partX;
                if (partX + partW > res3)res3 = partX + partW;
                if (partY < res2)res2 = partY;
                if (partY + partH > res4)res4 = partY + partH;
            }
        }

        int[] res = {res1, res2, res3, res4};
        return res;
    }

    /**
     * The first pass counts type-5 entries to size the array. The second fills each row with the
     * entry's x and y plus the frameMeta pair at part * 3, the other end of the line. It returns
     * null when there are none.
     */
    public final int[][] getLines() {
        int count = 0;
        int sides[][];
        count = 0;
        int j = pool[dataIndex].clipIndex[frameIndex << 1];
        for (int k = pool[dataIndex].clipIndex[(frameIndex << 1) + 1]; j < k; ) {
            // Skips the part, x and y of the entry to reach its type.
            j += 3;
            int flags = (byte)pool[dataIndex].clipTable[j++];
            if (flags == 5) {
                count++;
            }
        }

        if (count > 0) {
            sides = new int[count][4];
        } else {
            System.out.println("no hay lineas cargadas en el frame");
            return null;
        }
        count = 0;
        j = pool[dataIndex].clipIndex[frameIndex << 1];
        for (int k = pool[dataIndex].clipIndex[(frameIndex << 1) + 1]; j < k; ) {
            int part = pool[dataIndex].clipTable[j++];
            int partX = pool[dataIndex].clipTable[j++];
            int partY = pool[dataIndex].clipTable[j++];
            int flags = (byte)pool[dataIndex].clipTable[j++];
            if (flags == 5) {
                part *= 3;
                sides[count][0] = partX;
                sides[count][1] = partY;
                sides[count][2] = pool[dataIndex].frameMeta[part + 0];
                sides[count][3] = pool[dataIndex].frameMeta[part + 1];
                count++;
            }
        }
        return sides;
    }

    public final void reset() {
        pool[dataIndex].loadImage();
    }

    public final void releaseImages() {
        // The image is shared by every sprite with this id; paint then only prints a message and
        // returns.
        pool[dataIndex].image = null;
    }

    public final void release() {
        // A Sprite constructed later with this id loads the sheet again.
        pool[dataIndex] = null;
    }

    private void resetFinished() {
        finished = false;
    }

    /**
     * clipParts holds x, y, width and height in the sheet image for each part. Flip 1 maps to
     * drawRegion transform 2 (mirror) and flip 2 to transform 3 (180° rotation). Anchor 0 places
     * the region's top-left corner at x,y. A drawRegion error is swallowed, so that part is
     * skipped.
     */
    private void drawImagePart(Graphics g, int x, int y, int part, int flip) {
        part *= 4;
        int imgPartX = pool[dataIndex].clipParts[part++];
        int imgPartY = pool[dataIndex].clipParts[part++];
        int imgPartW = pool[dataIndex].clipParts[part++];
        int imgPartH = pool[dataIndex].clipParts[part];
        int f = 0;
        x += offsetX;
        y += offsetY;
        if (flip == 1) {
            f = 2;
        } else if (flip == 2) {
            f = 3;
        }
        try {
            g.drawRegion(pool[dataIndex].image, imgPartX, imgPartY, imgPartW, imgPartH, f, x, y, 0);
        } catch (Exception e) {}
    }

    /**
     * For even types, bits 1 and 2 select the flip: 2 mirrors, 4 rotates, and 0 or 6 draws as is.
     * Odd types read different tables: 1/3 arc from frameRects (five ints), 5 line from frameMeta
     * (three), 7/9 rect from pivotTable (three), 11/13 round rect from hitBoxes (five). The second
     * number of each pair fills the shape. Other odd types draw nothing.
     */
    private void drawPart(Graphics g, int x, int y, int part, int type, boolean drawShapes) {
        if ((type & 1) == 0) {
            type &= 7;
            drawImagePart(g, x, y, part, type >> 1);
            return;
        }
        if (type == 1 || type == 3) {
            part *= 5;
            if (drawShapes) {
                // Example: part 2 of type 1 reads frameRects[10] to [14] and draws an outline arc.
                drawArcShape(g, x, y, pool[dataIndex].frameRects[part + 0], pool[dataIndex].frameRects[part + 1], pool[dataIndex].frameRects[part + 2], pool[dataIndex].frameRects[part + 3], pool[dataIndex].frameRects[part + 4],
                        type == 3);
            }
            return;
        }
        if (type == 5) {
            part *= 3;
            if (drawShapes) {
                drawLineShape(g, x, y, pool[dataIndex].frameMeta[part + 0], pool[dataIndex].frameMeta[part + 1], pool[dataIndex].frameMeta[part + 2]);
            }
            return;
        }
        if (type == 7 || type == 9) {
            part *= 3;
            if (drawShapes) {
                drawRectShape(g, x, y, pool[dataIndex].pivotTable[part + 0], pool[dataIndex].pivotTable[part + 1], pool[dataIndex].pivotTable[part + 2], type == 9);
            }
            return;
        }
        if (type == 11 || type == 13) {
            part *= 5;
            if (drawShapes) {
                drawRoundRectShape(g, x, y, pool[dataIndex].hitBoxes[part + 0], pool[dataIndex].hitBoxes[part + 1], pool[dataIndex].hitBoxes[part + 2], pool[dataIndex].hitBoxes[part + 3],
                        pool[dataIndex].hitBoxes[part + 4], type == 13);
            }
        }
    }

    private void drawArcShape(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle, int color, boolean fill) {
        x += offsetX;
        y += offsetY;
        g.setColor(color);
        if (fill) {
            g.fillArc(x, y, width, height, startAngle, arcAngle);
        } else {
            g.drawArc(x, y, width, height, startAngle, arcAngle);
        }
    }

    /**
     * Both endpoints get the sprite offset, so the frameMeta endpoint is also relative to the
     * sprite.
     */
    private void drawLineShape(Graphics g, int x1, int y1, int x2, int y2, int color) {
        x1 += offsetX;
        x2 += offsetX;
        y1 += offsetY;
        y2 += offsetY;
        g.setColor(color);
        g.drawLine(x1, y1, x2, y2);
    }

    private void drawRectShape(Graphics g, int x, int y, int width, int height, int color, boolean fill) {
        g.setColor(color);
        x += offsetX;
        y += offsetY;
        if (fill) {
            g.fillRect(x, y, width, height);
        } else {
            g.drawRect(x, y, width, height);
        }
    }

    private void drawRoundRectShape(Graphics g, int x, int y, int width, int height, int arcWidth, int arcHeight, int color, boolean fill) {
        x += offsetX;
        y += offsetY;
        g.setColor(color);
        if (fill) {
            g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
        } else {
            g.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
        }
    }
}
