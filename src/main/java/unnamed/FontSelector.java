/*
 * Draws and measures text in a bitmap font kept in static slots, so every instance shares the same
 * fonts and the same current slot. getFont builds the current slot's font on demand, and every
 * drawing and measuring method goes through it. wrap splits text into lines. drawText places those
 * lines one under another, and measureHeight and textWidth measure them the same way. unload frees
 * a slot, and the next use rebuilds it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Text renderer over BitmapFont. Four font slots share one glyph sheet; a slot's font is made on
 * first use and freed by unload. The two characters backslash and n break a line.
 */
public final class FontSelector {

    private static final String glyphChars = "!\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~"
            + "¡¿ªº«»ÁÀÂÃÄÇÉÈÊËÍÌÎÏÑÓÒÔÕÖÚÙÛÜáàâãäçéèêëíìîïñóòôõöúùûüŒœĄĆĘŁŃŚŹŻąćęłńśźż";

    /**
     * Indexed by slot 0 to 3, so any other slot throws from the array access. Entries stay null
     * until load builds them.
     */
    private static BitmapFont[] fonts = new BitmapFont[4];
    /**
     * Static, so the constructor or select changes it for all instances.
     */
    private static int current;

    /**
     * Only records the slot; the font is built on the first call that needs it.
     */
    public FontSelector(int slot) {
        current = slot;
    }

    public static void select(int slot) {
        current = slot;
        load(slot);
    }

    /**
     * Builds the slot's font once; later calls return that same object until unload clears the
     * slot.
     */
    public static BitmapFont load(int slot) {
        if (fonts[slot] == null) {
            // Glyph cells are 6x13 in rows of 16, in glyphChars order.
            fonts[slot] = new BitmapFont("/font.png", glyphChars, 0, 16, 6, 13, new int[glyphChars.length()][2], 0, 2, 6);
        }
        return fonts[slot];
    }

    /**
     * Also works on a slot that was never loaded. If the slot is still current, the next getFont
     * builds a fresh font.
     */
    public static void unload(int slot) {
        if (fonts[slot] != null) {
            fonts[slot].release();
        }
        fonts[slot] = null;
    }

    public static BitmapFont getFont() {
        return load(current);
    }

    public static int getHeight() {
        return getFont().getHeight();
    }

    public static int lineHeight() {
        return getFont().getLineHeight();
    }

    /**
     * Half the glyph height by shift, rounding down: a height of 13 gives 6.
     */
    public static int centerOffset() {
        return getHeight() >> 1;
    }

    public static void update() {
        BitmapFont.triggerTick();
    }

    /**
     * Padding is added after every character, the last one included, so n characters of width w
     * and padding p measure n*(w+p). This is the same advance drawTextStyled uses.
     */
    public final int stringWidth(String text) {
        BitmapFont font = getFont();
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += font.charWidth(text.charAt(i)) + font.glyphPadding;
        }
        return width;
    }

    /**
     * Draws one line; anchor 0 is left, 1 centre and 2 right of x. Style 1 animates, -1 does not.
     */
    public final void drawTextStyled(Graphics g, String text, int x, int y, int anchor, int style) {
        BitmapFont font = getFont();
        if (text == null || font.image == null) {
            return;
        }
        // With text 40 wide and x at 64, centre starts at 44 and right at 24. Any other anchor
        // value draws as left.
        x -= anchor == 1 ? stringWidth(text) >> 1 : anchor == 2 ? stringWidth(text) : 0;
        // Sampled once per line, so every glyph shares one offset; other styles pass 0 and the
        // line stays flat.
        int wobble = style == 1 ? font.wobble(true) : 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int[] rect = font.getGlyphRect(c);
            if (rect != null) {
                // Neighbouring glyphs move in opposite directions, so the line waves.
                g.drawRegion(font.image, rect[0], rect[1], font.charWidth(c), font.getHeight(), 0, x, y + ((i & 1) == 0 ? wobble : -wobble) / 2, 0);
            }
            // A character with no glyph rect draws nothing but still advances, matching
            // stringWidth.
            x += font.charWidth(c) + font.glyphPadding;
        }
    }

    public final void drawText(Graphics g, String text, int x, int y, int anchor) {
        drawTextStyled(g, text, x, y, anchor, -1);
    }

    public final void drawTextHighlighted(Graphics g, String text, int x, int y, int anchor) {
        // Raises the whole line by half the pulse, on top of the wobble that style 1 adds.
        drawTextStyled(g, text, x, y - getFont().pulse(true) / 2, anchor, 1);
    }

    /**
     * Draws text wrapped to width, spacing pixels between lines; returns the y below the last line.
     */
    public final int drawText(Graphics g, String text, int x, int y, int anchor, int width, int spacing, int style) {
        String[] lines = wrap(text, width);
        for (int i = 0; i < lines.length; i++) {
            drawTextStyled(g, lines[i], x, y, anchor, style);
            // Spacing is added after the last line too, so the returned y is y plus measureHeight
            // for the same text, width and spacing.
            y += lineHeight() + spacing;
        }
        return y;
    }

    public final int drawWrapped(Graphics g, String text, int x, int y, int anchor, int width, int spacing) {
        return drawText(g, text, x, y, anchor, width, spacing, -1);
    }

    public final int drawWrappedHighlighted(Graphics g, String text, int x, int y, int anchor, int width, int spacing) {
        return drawText(g, text, x, y - getFont().pulse(true) / 2, anchor, width, spacing, 1);
    }

    public final int measureHeight(String text, int width, int spacing) {
        return wrap(text, width).length * (lineHeight() + spacing);
    }

    /** The width of the widest line of the text wrapped to width. */
    public final int textWidth(String text, int width) {
        String[] lines = wrap(text, width);
        int widest = 0;
        for (int i = 0; i < lines.length; i++) {
            widest = Math.max(widest, stringWidth(lines[i]));
        }
        return widest;
    }

    /**
     * Breaks at each backslash-n and before a word that would pass width; a word wider than width
     * is cut into lines of its own.
     */
    private String[] wrap(String text, int width) {
        // Null gives no lines. An empty string gives one empty line, because each loop below still
        // runs once.
        if (text == null) {
            return new String[0];
        }
        StringBuffer all = new StringBuffer();
        StringBuffer line = new StringBuffer();
        // start passes the end only when no separator remains, so a trailing separator yields a
        // final empty line: "a" followed by backslash-n gives "a" and "".
        for (int start = 0; start <= text.length(); ) {
            int end = text.indexOf("\\n", start);
            String paragraph = text.substring(start, end == -1 ? text.length() : end);
            start = end == -1 ? text.length() + 1 : end + 2;
            for (int from = 0; from <= paragraph.length(); ) {
                // Splits on single spaces only, so two spaces in a row make an empty word that is
                // placed like any other.
                int space = paragraph.indexOf(' ', from);
                String word = paragraph.substring(from, space == -1 ? paragraph.length() : space);
                from = space == -1 ? paragraph.length() + 1 : space + 1;
                // A single character is never cut, even when it is wider than width.
                while (word.length() > 1 && stringWidth(word) > width) {
                    int cut = word.length() - 1;
                    // Finds the longest prefix that fits, but never less than one character, so
                    // each pass shortens the word and the loop ends.
                    while (cut > 1 && stringWidth(word.substring(0, cut)) > width) {
                        cut--;
                    }
                    // Any partial line is flushed first, so the cut piece sits on a line of its
                    // own.
                    if (line.length() > 0) {
                        endLine(all, line);
                    }
                    endLine(all, line.append(word.substring(0, cut)));
                    word = word.substring(cut);
                }
                // A word that does not fit after a space starts the next line without the space.
                // For example, if "aa" fits but "aa bb" does not, "aa" is flushed and "bb" begins
                // the next line.
                if (line.length() > 0 && stringWidth(line.toString()) + stringWidth(" ") + stringWidth(word) > width) {
                    endLine(all, line);
                } else if (line.length() > 0) {
                    line.append(' ');
                }
                line.append(word);
            }
            endLine(all, line);
        }
        String joined = all.toString();
        // Each endLine appends one newline, so counting them sizes the array. A newline character
        // already in the text also counts as a break.
        int count = 0;
        for (int i = 0; i < joined.length(); i++) {
            if (joined.charAt(i) == '\n') {
                count++;
            }
        }
        String[] lines = new String[count];
        for (int i = 0, from = 0; i < count; i++) {
            int next = joined.indexOf('\n', from);
            lines[i] = joined.substring(from, next);
            from = next + 1;
        }
        return lines;
    }

    /**
     * line is reused: its text is appended, then it is emptied for the next line.
     */
    private static void endLine(StringBuffer all, StringBuffer line) {
        all.append(line).append('\n');
        line.setLength(0);
    }
}
