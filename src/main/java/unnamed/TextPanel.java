/*
 * Draws a bordered, clipped text box whose accumulated StringBuffer is rendered through
 * FontSelector.drawWrapped, and lets that text scroll 5 pixels per call. paint stores in
 * textBottom where the wrapped text ended, and scroll reads it, so scrolling down only takes
 * effect after a paint in which the text overflowed. When the text runs past the top or bottom
 * edge, a box with arrows appears on the right border and the optional divider is drawn.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextPanel {
    public FontSelector renderer;

    // geometria
    public int x, y;
    public int width, height;
    public boolean hasBorder;
    public boolean showDivider;

    // flechita para scroll de texto
    public Image arrowImage;
    /**
     * Padding around the arrow image on each side of the arrow box.
     */
    public int arrowMargin = 2;

    // color del borde del panel
    public int borderColor = 0x000000;
    public int dividerColor = 0xE4EBEC;

    // posicion y margen del texto
    public int padding;
    /**
     * 1 centres textX in the panel, 2 puts it at width minus twice the padding, and any other
     * value leaves it at the left padding.
     */
    public int align;
    public int textX;
    /**
     * Y where text drawing starts; it goes above y as the panel is scrolled down.
     */
    public int scrollY;
    /**
     * The bottom reported by drawWrapped on the last paint.
     */
    public int textBottom;
    // el texto
    public StringBuffer text;

    // todo esto es para el scroll de lo ajena que es la linea en relacion a la cabida del panel
    private int scrollOffset;
    private int pageCount;

    // color de fondo del panel y su existencia
    private boolean hasBackground = false;
    private int backgroundColor;

    public TextPanel(FontSelector renderer, int x, int y, int width, int height, int padding, int align, boolean hasBorder, boolean showDivider) {
        this.renderer = renderer;
        text = new StringBuffer("");

        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.padding = padding;
        this.hasBorder = hasBorder;
        this.align = align;
        this.showDivider = showDivider;

        // textBottom starts equal to scrollY, so nothing counts as overflowing before the first
        // paint.
        scrollY = textBottom = (this.y + this.padding);
        textX = this.x + this.padding;

        if (this.align == 1) {
            textX = this.x + (this.width >> 1);
        } else if (this.align == 2) {
            textX = this.x + this.width - (this.padding * 2);
        }

        try {
            arrowImage = Image.createImage("/panelArrow_up.png");
        } catch (IOException e) {
            e.printStackTrace();
        }

        scrollOffset = 0;
        updatePageCount();
    }

    /**
     * Counts how many line heights it takes to reach the panel height, then adds scrollOffset.
     * Example: height 50 and lineHeight 12 give 5 (48 < 50, 60 >= 50).
     */
    private void updatePageCount() {
        pageCount = 0;
        while ((pageCount * FontSelector.lineHeight()) < height) {
            pageCount++;
        }
        pageCount += scrollOffset;
    }

    public final void appendText(String msg, boolean newLine) {
        if (newLine) {
            // The literal is a backslash followed by 'n', two characters, not a line feed.
            msg = "\\n" + msg;
        }

        text.append(msg);

        System.gc();
    }

    public final void paint(Graphics g) {
        if (hasBackground) {
            g.setColor(backgroundColor);
            g.fillRect(x, y, width, height);
        }

        if (hasBorder) {
            g.setColor(borderColor);
            g.drawRect(x, y, width, height);
        }

        // The clip sits one pixel inside the border so text never covers it, and it is reset to
        // the full screen afterwards so later drawing is not cut off.
        g.setClip(x + 1, y + 1, width - 2, height - 2);
        textBottom = renderer.drawWrapped(g, text.toString(), textX, scrollY, align, width - (padding * 2), 0);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        // When the text fits on both edges, neither arrows nor the divider are drawn.
        if (!(textBottom > y + height || scrollY < y)) {
            return;
        }

        if (arrowImage == null) {
            return;
        }

        // Centres the arrow box on the right border line.
        int arrowX = x + width - ((arrowImage.getWidth() + (arrowMargin << 1)) >> 1);

        g.setColor(0x6C7B8B);
        // The box spans the middle half of the panel height, grown by the margin. Example: height
        // 80 and margin 2 give a top at y + 18 and a height of 44.
        g.fillRect(arrowX, y + (height >> 2) - arrowMargin, arrowImage.getWidth() + (arrowMargin << 1), (height >> 1) + (arrowMargin << 1));
        g.setColor(0xC0C0C0);
        g.fillRect(arrowX + 2, y + (height >> 2) - arrowMargin + 2, arrowImage.getWidth() + (arrowMargin << 1) - 4, (height >> 1) + (arrowMargin << 1) - 4);
        g.setColor(0x000000);
        g.drawRect(arrowX, y + (height >> 2) - arrowMargin, arrowImage.getWidth() + (arrowMargin << 1), (height >> 1) + (arrowMargin << 1));

        if (textBottom > y + height) {
            drawDownArrow(g);
        }
        if (scrollY < y) {
            drawUpArrow(g);
        }

        if (showDivider) {
            g.setColor(dividerColor);
            g.drawLine(x + 10, y + height - 1, x + width - 20, y + height - 1);
        }
    }

    /**
     * Way 0 moves the text up only while its bottom is below the panel, and way 1 moves it down
     * only while its top is above. Each loop then adjusts scrollOffset by whole lines. Example: y
     * 10, lineHeight 12 and scrollY -5 push the offset from 0 to 1, since -5 < -2 but 7 is not.
     */
    public final void scroll(int way) {
        if (way == 0) {
            // abajo
            if (textBottom > y + height) {
                scrollY -= 5;
                while (scrollY + (scrollOffset * FontSelector.lineHeight()) < y - FontSelector.lineHeight()) {
                    scrollOffset++;
                }
            }
        } else if (way == 1) {
            // arriba
            if (scrollY < y) {
                scrollY += 5;
                while (scrollY + (scrollOffset * FontSelector.lineHeight()) > y) {
                    scrollOffset--;
                }
            }
        }
        updatePageCount();
    }

    private void drawUpArrow(Graphics g) {
        int arrowX = x + width - ((arrowImage.getWidth() + (arrowMargin << 1)) >> 1);
        // The up arrow sits near the top of the arrow box, a quarter of the panel height down.
        GameCanvas.drawImageAt(g, arrowImage, arrowX + 2, y + (height >> 2), 0);
    }

    private void drawDownArrow(Graphics g) {
        int arrowX = x + width - ((arrowImage.getWidth() + (arrowMargin << 1)) >> 1);
        // The down arrow's position is taken from three quarters of the panel height minus the
        // image height.
        GameCanvas.drawImage(g, arrowImage, arrowX + 2, y + (height >> 1) + (height >> 2) - arrowImage.getHeight(), Graphics.VCENTER | Graphics.HCENTER, 0);
    }

    public final void release() {
        // Drops the arrow image and the text buffer so they can be collected.
        arrowImage = null;
        text = null;
        System.gc();
    }
}
