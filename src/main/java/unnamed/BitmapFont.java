/*
 * Holds glyph metrics for a font cut from a grid-shaped sprite image, or for a system Font once
 * systemFont is set. The constructor loads the image and builds a width table, and getGlyphRect
 * builds source positions in the image on its first call. Both tables are indexed directly by
 * character code and sized to the highest character in the map. pulse and wobble are stepped
 * counters for animated text, and every instance shares their static tick flag and timestamp, so
 * after one triggerTick call only the first pulse or wobble call that follows can advance.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    public Image    image;
    /**
     * Per character code, {x, y} of the glyph in the image; null until the first getGlyphRect
     * call.
     */
    public int[][]  glyphRects;
    /**
     * Width per character code; codes that are absent from the map keep width 0.
     */
    public int[]    charWidths;

    public int glyphGap;
    public int glyphPadding;
    public int defaultCharWidth;
    public int lineSpacing;
    public int spaceWidth;

    /**
     * Glyphs per image row; buildGlyphRects starts a new row after this many cells.
     */
    private int columns;
    private int rowHeight;
    public int pulseFrame;
    public int wobbleOffset;

    private String   glyphChars;
    private int[][]  glyphOffsets;

    /**
     * Static, so a single triggerTick serves every instance and is used up by whichever pulse or
     * wobble call sees it first.
     */
    private static boolean tickReady = false;
    private static long lastPulseTime = GameCanvas.now;

    public Font systemFont = null;

    private boolean pulseUp = false; 
    private boolean wobbleUp = false; 
    private boolean wobbleDirection = false; 
    private int wobbleCounter = 0;

    /**
     * Called from the constructor, where systemFont is still null, so widths come from
     * glyphOffsets as the cell width minus the left and right trims.
     */
    private void buildWidthTable() {
        char max = 0;
        int texts = glyphChars.length();
        for(int j = 0; j < texts; j++)
            if(this.glyphChars.charAt(j) > max)
                max = glyphChars.charAt(j);

        // One slot per code from 0 up to the highest mapped character, so a char can index the
        // table directly.
        this.charWidths = new int[max + 1];
        char letter = 'a';
            for(int j = 0; j < texts; j++) {
                try {
                    letter = glyphChars.charAt(j);
                    if(this.systemFont != null) {
                        charWidths[letter] = systemFont.charWidth(letter);
                    } else {
                        int left  = glyphOffsets[j][0];
                        int right = glyphOffsets[j][1];
                        // Example: a 12-pixel cell with trims 2 and 3 gives a width of 7.
                        charWidths[letter] = defaultCharWidth - left - right;
                    }
                } catch (ArrayIndexOutOfBoundsException ex) {
                    System.out.println("error en " + letter + ", no esta definido en mapeo de achos");
                } catch (Exception ex1) {
                    System.out.println("maxValue " + ((int) max));
                    System.out.println("error en " + letter + " con un valor de " + ((int) letter));
                }
            }
    }

    public BitmapFont(String imgPath, String charMap, int glyphGap, int columns,
                      int defaultCharWidth, int rowHeight, int[][] glyphOffsets,
                      int glyphPadding, int lineSpacing, int spaceWidth) {

        this.glyphChars = charMap;
        this.glyphGap = glyphGap;
        this.columns = columns;
        this.defaultCharWidth = defaultCharWidth;
        this.rowHeight = rowHeight;
        this.glyphOffsets = glyphOffsets;
        this.glyphPadding = glyphPadding;
        this.lineSpacing = lineSpacing;
        this.spaceWidth = spaceWidth;

        // If loading fails, the exception is swallowed and image stays null; metrics are still
        // built.
        try { image = Image.createImage(imgPath); } catch (Exception e) {}
        buildWidthTable();
    }

    public final int getHeight() {
        if(systemFont != null) 
            return systemFont.getHeight();
        else 
            return rowHeight;
    }

    public final int getLineHeight() {
        if(systemFont != null) 
            return systemFont.getHeight() + lineSpacing;
        else 
            return rowHeight + lineSpacing;
    }

    /**
     * A space always returns spaceWidth, and a code past the end of the table returns
     * defaultCharWidth.
     */
    public final int charWidth(char ch) {
        int w = 0;
        if(ch == ' ')
            return spaceWidth;

        try {
            w = charWidths[ch];
        } catch (Exception ex) {
            return defaultCharWidth;
        }

        return w;
    }

    public final void release() {
        this.glyphOffsets = null;
        this.glyphChars = null;
        this.image = null;

        if(systemFont != null)
            systemFont = null;
    }

    /**
     * Walks the map in order, giving each character the next grid cell, left to right, and
     * starting a new row after columns cells.
     */
    private void buildGlyphRects() {
        this.glyphRects = new int[charWidths.length][2];
        int rx = 0, ry = 0, col = 0;
        
        for(int j = 0; j < this.glyphChars.length(); j++) {
            int leftTrim = glyphOffsets[j][0];
            char ch = glyphChars.charAt(j);
            // The x position is moved right by the left trim, so it points at the glyph's visible
            // pixels rather than at the cell edge.
            glyphRects[ch][0] = rx + leftTrim;
            glyphRects[ch][1] = ry;
            rx += this.defaultCharWidth;
            col++;
            // Example: with 3 columns, 10-pixel cells and 16-pixel rows, the fourth character
            // lands at x 0 plus its trim, y 16.
            if(col >= this.columns) {
                col = 0;
                rx  = 0;
                ry += this.rowHeight;
            }
        }
    }

    /**
     * Returns null for a space, when a system font is set, or for a code past the table; unmapped
     * codes below the highest one get {0, 0}.
     */
    public final int[] getGlyphRect(char c) {
        int[] l = null;
        if(c != ' ' && this.systemFont == null) {
            if(this.glyphRects == null)
                this.buildGlyphRects();
            
            try {
                l = this.glyphRects[c];
            } catch (Exception ex) {
                return null;
            }
            return l;
        }
        return l;
    }

    public final boolean hasSystemFont() {
        if(systemFont != null) 
            return true;
        else 
            return false;
    }

    /**
     * Steps pulseFrame once per consumed tick that comes more than 50 ms after the last step. It
     * climbs to 5 and falls to 1, spending one extra step at each end to turn: starting from 0 it
     * gives 0, 1, 2, 3, 4, 5, 5, 4, 3, 2, 1, 1, 2 and so on.
     */
    public final int pulse(boolean flag) {
        if(flag && tickReady) {
            tickReady = false;
            if((GameCanvas.now - lastPulseTime) > 50) {
                lastPulseTime = GameCanvas.now;
                if(pulseUp) {
                    if(pulseFrame >= 5)
                        pulseUp = false;
                    else
                        pulseFrame++;
                } else {
                    if(pulseFrame <= 1)
                        pulseUp = true;
                    else 
                        pulseFrame--;
                }
            }
        }
        return pulseFrame;
    }

    /**
     * With a consumed tick, a timed counter swings between -3 and 3 and is copied to wobbleOffset.
     * Every other call moves wobbleOffset one step by itself, on its own direction flag, inside
     * the same range.
     */
    public final int wobble(boolean flag) {
        if(flag && tickReady) {
            tickReady = false;
            if((GameCanvas.now - lastPulseTime) > 50) {
                lastPulseTime = GameCanvas.now;
                if(wobbleUp) {
                    if(wobbleCounter <= -3)
                        wobbleUp = false;
                    else
                        wobbleCounter--;
                } else {
                    if(wobbleCounter >= 3)
                        wobbleUp = true;
                    else
                        wobbleCounter++;
                }
            }
            wobbleOffset = wobbleCounter;
            wobbleDirection = wobbleUp;
        } else {
            if(wobbleDirection) {
                if(wobbleOffset <= -3)
                    wobbleDirection = false;
                else
                    wobbleOffset--;
            } else {
                if(wobbleOffset >= 3)
                    wobbleDirection = true;
                else
                    wobbleOffset++;
            }
        }
       

        return wobbleOffset;
    }

    /**
     * Called once per frame elsewhere; it allows one pulse or wobble step across all fonts.
     */
    public static void triggerTick() {
        tickReady = true;
    }
}
