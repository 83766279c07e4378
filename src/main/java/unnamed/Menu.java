/*
 * Builds a vertical menu from a menu id and draws it centred on a point, with a bobbing cursor on
 * each side of the selected item and arrows when items are scrolled out of view. open() fixes the
 * item ids and the visible-row count and turns the ids into text. The first draw() after open() or
 * relabelItems() measures every label. Each draw() after that sums the heights of the visible
 * rows, so the block stays centred as moveSelection() shifts the window. The labels come from
 * GameCanvas.textBundle and the sound and language state, so relabelItems() must run after those
 * change.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrolling menu: builds its item list from a menu id and draws the items
 * with a cursor on each side of the selected one.
 */
public final class Menu {

    /**
     * Static and shared by all menus; close() clears it, and the next constructor or open() loads
     * it again.
     */
    public static Image        arrowUpImage;

    // Reset on every open(menuId) call.
    public int menuId;
    /**
     * Index into itemIds of the highlighted item.
     */
    public int selected;
    /**
     * Index of the first item drawn; firstVisible plus visibleCount never goes past
     * itemIds.length.
     */
    public int firstVisible;
    /**
     * Number of rows drawn at once; the menu scrolls only when this is below itemIds.length.
     */
    public int visibleCount;
    public int[] itemIds;                    // item ids, turned into text by labelFor()
    public String[] itemLabels;              // resolved strings, synced by relabelItems()

    /**
     * Per item, {width, height} in pixels, filled by measureItems.
     */
    private int[][] itemSizes;
    /**
     * Set to -1 to mark sizes as stale; draw() then measures again before it rebuilds the sum.
     */
    public int totalHeight;

    /**
     * Static, so every menu shares one 100 ms bob timer.
     */
    public static long lastAnimTime = 0;

    public Menu() {
        // Load the shared arrow image
        loadArrowImage();
    }

    private static void loadArrowImage() {
        try {
            if(arrowUpImage == null)
                arrowUpImage = Image.createImage("/menuArrows_up.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the item ids for a menu and sets visibleCount as a side effect. Ids outside 0 to 6
     * return null, and open() needs a non-null array because it reads its length.
     */
    private int[] itemsForMenu(int menuId) {
        int maxVisible = 0; int[] buffer = null;
        switch (menuId) {
            case 0:
                maxVisible = 4;
                buffer = new int[GameCanvas.languageCodes.length];
                
                for(int i = 0; i < GameCanvas.languageCodes.length; i++) {
                    // A code outside 0 to 7 leaves its slot at 0, which labelFor turns into its
                    // fallback text.
                    switch(GameCanvas.languageCodes[i]) {
                        // Language codes 0-7 become item ids 1-8
                        case 0: buffer[i] = 1; break;
                        case 1: buffer[i] = 2; break;
                        case 2: buffer[i] = 3; break;
                        case 3: buffer[i] = 4; break;
                        case 4: buffer[i] = 5; break;
                        case 5: buffer[i] = 6; break;
                        case 6: buffer[i] = 7; break;
                        case 7: buffer[i] = 8; break;
                    }
                }
                break;
            case 1:
                maxVisible = 4;
                buffer = new int[]{ 10, 11, 12, 13, 14, 15 };
                break;
            case 2:
                maxVisible = 0; // all items visible
                if(GameCanvas.languageCodes.length > 1)
                    buffer = new int[]{ 25, 27, 30 };
                else 
                    buffer = new int[]{ 25, 30 };
                break;
            case 3:
                maxVisible = 0; // all items visible
                buffer = new int[]{ 31, 32, 33 };
                break;
            case 4:
                maxVisible = 0; // all items visible
                if(GameCanvas.challengeMode)
                    buffer = new int[]{ 38, 25, 40 };
                else
                    buffer = new int[]{ 38, 37, 39, 25, 40 };
                break;
            case 5:
                maxVisible = 0; // all items visible
                buffer = new int[]{ 20, 21 };
                break;
            case 6:
                maxVisible = 3;
                buffer = new int[10];
                for(int i = 0; i < buffer.length; i++)
                    buffer[i] = 50;
                break;
            default:
                return null;
        }
        
        // A limit of 0, or one that is not smaller than the item count, shows every item. Example:
        // menu 1 has 6 items with a limit of 4, so visibleCount is 4 and the list scrolls; menu 6
        // shows 3 of its 10 items.
        if(maxVisible == 0 || maxVisible >= buffer.length || maxVisible <= 0) 
            visibleCount = buffer.length;
        else
            visibleCount = maxVisible;

        return buffer;
    }

    // Maps an item id to the index of its text
    private static String labelFor(int entry) {
        switch (entry) {
                
            case 1: return GameCanvas.textBundle.getText(0); 
            case 2: return GameCanvas.textBundle.getText(1); 
            case 3: return GameCanvas.textBundle.getText(2); 
            case 4: return GameCanvas.textBundle.getText(3); 
            case 5: return GameCanvas.textBundle.getText(4); 
            case 6: return GameCanvas.textBundle.getText(5); 
            case 7: return GameCanvas.textBundle.getText(6); 
            case 8: return GameCanvas.textBundle.getText(7);

            case 10: return GameCanvas.textBundle.getText(14); 
            case 11: return GameCanvas.textBundle.getText(18); 
            case 12: return GameCanvas.textBundle.getText(19); 
            case 13: return GameCanvas.textBundle.getText(20); 
            case 14: return GameCanvas.textBundle.getText(21); 
            case 15: return GameCanvas.textBundle.getText(12); 

            case 20: return GameCanvas.textBundle.getText(15);
            case 21: return GameCanvas.textBundle.getText(16);
                
            case 25: {
                String toReturn;

                // The escaped backslash puts a literal backslash-and-n pair into the string, not a
                // newline character.
                toReturn = GameCanvas.textBundle.getText(22);

                // The label shows a second line whose text depends on whether sound is on.
                if(GameCanvas.soundOn) 
                    toReturn += ":\\n" + GameCanvas.textBundle.getText(10);
                else 
                    toReturn += ":\\n" + GameCanvas.textBundle.getText(11);
                
                return toReturn;
            }
            case 27: return GameCanvas.textBundle.getText(28);
            case 30: return GameCanvas.textBundle.getText(24);
            case 31: return GameCanvas.textBundle.getText(25);   
            case 32: return GameCanvas.textBundle.getText(26);  
            case 33: return GameCanvas.textBundle.getText(27); 
            case 37: return GameCanvas.textBundle.getText(36); 
            case 38: return GameCanvas.textBundle.getText(17);   
            case 39: return GameCanvas.textBundle.getText(38);
            case 40: return GameCanvas.textBundle.getText(37);
            case 50: return GameCanvas.textBundle.getText(40);
            default: return "MENU ITEM INDEFINIDO";
        }
    }

    /**
     * Re-derives itemLabels from itemIds without touching selection; draw() measures them again.
     */
    public final void relabelItems() {
        // Keeps itemIds, selected and firstVisible, so the cursor stays on the same item after a
        // language or sound change.
        itemLabels = new String[itemIds.length];
        for (int i = 0; i < itemIds.length; i++) {
            itemLabels[i] = labelFor(itemIds[i]);
        }
        totalHeight = -1;
    }

    public final void open(int menuId) {
        loadArrowImage();
        this.menuId  = menuId;
        // A new menu always opens with the first item selected and scrolled to the top.
        this.selected = this.firstVisible = 0;

        itemIds = itemsForMenu(this.menuId);
        itemLabels = new String[itemIds.length];
        for(int i = 0; i < itemIds.length; i++)
            itemLabels[i] = labelFor(itemIds[i]);

        // Forces the next draw() to measure the new labels.
        totalHeight = -1;
    }

    public final void draw(Graphics g, Image cursor, int centerX, int centerY,
                           int itemWidth, int spacing, int font, int selColor) {
        // A menu id of -1 means nothing is shown.
        if (menuId == -1) return;

        if (totalHeight == -1)
            measureItems(itemWidth, font);

        // Runs on every frame, because moveSelection may have changed which rows are visible.
        computeHeight(spacing);

        // Advance the cursor bob animation at most every 100 ms
        if ((GameCanvas.now - lastAnimTime) > 100L) {
            lastAnimTime = GameCanvas.now;
            GameCanvas.updateBob();
        }

        FontSelector.select(font);
        // Top of the block, chosen so that the block is centred on centerY. Example: three
        // 20-pixel rows with spacing 10 give a total of 80, so with centerY 160 the first row
        // starts at 120.
        int cursorY = centerY - (totalHeight >> 1);

        for (int j = firstVisible; j < firstVisible + visibleCount; j++) {
            boolean selected = false;
            if (j == this.selected) {
                selected = true;
                // Centres the cursor image vertically on the row, using that row's own height.
                int offY = cursorY + (itemSizes[j][1] >> 1) - (cursor.getHeight() >> 1);
                // The left cursor sits just left of the text, and bobOffset pushes it further out,
                // so the two cursors move apart and together.
                int offX = centerX - (itemSizes[j][0] >> 1) - (GameCanvas.bobOffset) - (cursor.getWidth());
                GameCanvas.drawImageAt(g, cursor, offX, offY, 0);
                offX = centerX + (itemSizes[j][0] >> 1) + (GameCanvas.bobOffset);
                GameCanvas.drawImageAt(g, cursor, offX, offY, 0);
            }
            // Selected text is drawn in selColor and the rest in opaque white.
            GameCanvas.textRenderer.drawText(g, itemLabels[j], centerX, cursorY, 1, 88, 0, selected ? selColor : 0xFFFFFFFF);
            cursorY += itemSizes[j][1] + spacing;
        }

        // An up arrow sits 5 pixels above the block when items are hidden above it, and it bobs
        // with the cursors.
        if(visibleCount < itemIds.length && firstVisible > 0 && arrowUpImage != null) {
            int offX = centerX  - (arrowUpImage.getWidth() >> 1);
            int offY = (centerY - (totalHeight >> 1)) - arrowUpImage.getHeight() - 5 - GameCanvas.bobOffset;
            GameCanvas.drawImageAt(g, arrowUpImage, offX, offY, 0);
        }

        // When items are hidden below the block, the same image is drawn under it through
        // drawImage with an extra argument of 3.
        if(visibleCount < itemIds.length && (firstVisible + visibleCount) < itemIds.length && arrowUpImage != null) {
            int offX = centerX  - (arrowUpImage.getWidth() >> 1);
            int offY = (centerY + (totalHeight >> 1)) + GameCanvas.bobOffset;
            GameCanvas.drawImage(g, arrowUpImage, offX, offY, 3, 0);
        }
    }

    /**
     * Adds up only the visible rows, with spacing between each pair. The trailing gap is removed,
     * so N rows give N heights plus (N - 1) gaps.
     */
    private void computeHeight(int spacing) {
        totalHeight = 0;
        for (int i = firstVisible; i < firstVisible + visibleCount; i++) {
            totalHeight += itemSizes[i][1] + spacing;
        }
        totalHeight -= spacing;
    }

    /**
     * Widths are limited by itemWidth; the heights come from measureHeight, so one label may take
     * several lines.
     */
    private void measureItems(int itemWidth, int font) {
        if (menuId == -1) return;
        itemSizes = new int[itemIds.length][2];
        FontSelector.select(font);
        for (int i = 0; i < itemIds.length; i++) {
            itemSizes[i][0] = GameCanvas.textRenderer.textWidth(itemLabels[i], itemWidth);
        }
        for (int i = 0; i < itemIds.length; i++) {
            // After open(), firstVisible is 0, so each row measures its own label.
            itemSizes[i][1] = GameCanvas.textRenderer.measureHeight(itemLabels[i + firstVisible], itemWidth, 0);
        }
    }

    /**
     * Moves the cursor one step.
     * @param direction 1 for forward, 0 for backward.
     */
    public final void moveSelection(int direction) {
        // Example with 6 items and 4 visible: going forward from selected 3 and firstVisible 0
        // gives 4 and 1. Going forward from 5 wraps to 0 and 0. Going backward from 0 wraps to 5
        // and puts firstVisible at 6 - 4 = 2.
        boolean scrollable = visibleCount < itemIds.length;
        
        if(direction == 0) {
            // scroll up when the selection is at the top of the visible items
            if(scrollable && firstVisible > 0 && selected == firstVisible) 
                firstVisible--;
            // move selection
            selected--;
            // wrap around to the last item
            if(selected < 0) {
                // Jumps to the last item and moves the window to the bottom, so the new selection
                // is visible.
                selected = itemIds.length - 1;
                if(scrollable)
                    firstVisible = itemIds.length - visibleCount;
                else
                    firstVisible = 0;
            }
        } else if(direction == 1) {
            // move selection
            selected++;
            // scroll down once the selection passes the visible items
            if(scrollable && selected >= firstVisible + visibleCount && (firstVisible + visibleCount) < itemIds.length)
                firstVisible++;
            // wrap around to the first item
            if(selected >= itemIds.length) {
                // A forward wrap also returns the window to the top.
                firstVisible = selected = 0;
            }
        }
    }

    /**
     * Keeps itemIds and menuId, but clears the labels and the shared arrow image, so open() must
     * run before the next draw().
     */
    public final void close() {
        selected = firstVisible = 0;
        arrowUpImage = null;
        itemLabels = null;
    }
}
