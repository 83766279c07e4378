/*
 * Runs the whole game on one thread as a state machine. run() calls the update method for the
 * current state each frame, then repaints synchronously through paint(), which draws the same
 * state. Nearly all data is shared through static fields. Every screen change goes through
 * setState, which first parks the machine in loading state 0 until LoadingScreen reports it has
 * finished. The screens are splash, language, sound question, title, menus with popups, level
 * select, play (handed to Config) and rankings. Settings and rankings are read from record stores
 * during the splash and written when state 6 ends the loop.
 */
package unnamed;

import Main.UngaMIDlet;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Splash length in milliseconds; saved data is read once a quarter of it has passed.
     */
    public static int sleepTime = 1000;
    public static KeyInput inputHandler = new KeyInput();
    /**
     * The screen size is set to 128 by 160 in the constructor, not read from the device, and the
     * centre values below derive from it.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    /**
     * Vertical centre of the screen, used as the y anchor for menus, popups and centred text.
     */
    public static int backgroundVerticalOffset;
    public static int previousState;
    /**
     * Current state read by run() and paint(); 0 means a transition into targetState is in
     * progress.
     */
    public static int state;
    public static int targetState;
    public long lastFrameTime = 0L;
    public static Menu menu = new Menu();
    public static int titleTextHeight = -1;
    /**
     * -1 means no popup is open; 0 to 6 choose the popup's text and how the soft keys respond.
     */
    public static int popupType = -1;
    public static int popupSlot = -1;
    public static int popupHeight = -1;
    public static int popupWidth = -1;
    /**
     * Body text waiting to be laid out; drawPopup moves it into popupWindow and then clears it, so
     * the panel is built once.
     */
    public static String popupText2 = null;
    /**
     * Optional heading drawn just above the popup panel; only popup types 5 and 6 set it.
     */
    public static String popupText = null;
    public static TextPanel popupWindow;
    public static boolean soundOn;
    public static MidiPlayer musicPlayer;
    public static boolean musicScheduled = false;
    public static boolean musicOn;
    public static int[] languageCodes;
    /**
     * -1 until a language is chosen or read from saved settings; otherwise an index into
     * languageCodes.
     */
    public static int languageIndex;
    public static LineResource textBundle;
    public static FontSelector textRenderer = new FontSelector(0);
    public static Image backgroundImage;
    public static Image baseImage;
    public static Image popupImage;
    public static Image arrowLeftImage;
    public static Image arrowUpImage;
    public static Image softKeyImage;
    public static Image cursorImage;
    public static Config currentLevel;
    public static boolean challengeMode;
    public static int lives;
    public static int challengeScore;
    public static int challengeLevel;
    /**
     * One flag per level: 1 means unlocked, 0 locked. Level 0 is forced to 1 whenever settings are
     * loaded or saved.
     */
    public static int[] unlockedLevels = new int[10];
    public static int selectedLevel = 0;
    /**
     * While true, the next level-select paint rebuilds the menu labels and then clears it.
     */
    public static boolean labelsDirty = true;
    /**
     * When set during play, the pause menu is drawn over the level and receives the up, down and
     * accept keys.
     */
    public static boolean menuActive = false;
    public static long now;
    /**
     * Compared with now by both the splash timer and drawAnimatedBorder, and the latter sets it to
     * now whenever it advances a colour.
     */
    public static long clockTime;
    public static int[] highlightColors;
    private static int selectorColorIndex;
    /**
     * Shifts arrows and other bobbing items; updateBob moves it one step per call between
     * -bobRange and bobRange.
     */
    public static int bobOffset;
    public static int bobRange;
    private static boolean bobUp;
    private static int fadeSize;
    /**
     * Current clip width and height of a running fade; null when no fade is running.
     */
    private static int[] fadeDimensions;
    public static boolean couldRun;
    /**
     * Rankings table: 11 categories of 10 entries each, highest score first, matched by index with
     * scoreNames.
     */
    public static int[][] scores;
    public static String[][] scoreNames;
    private static int categoryIndex;
    /**
     * Top y of the first ranking row; 40 is both the start of the list area and the highest value
     * scrolling allows.
     */
    private static int scrollY;
    /**
     * After each rankings paint, holds the y below the last row drawn; updateRankings reads it to
     * decide whether scrolling down is allowed.
     */
    private static int rowY;

    static {
        highlightColors = new int[]{16760576, 16751616, 16766976};
        selectorColorIndex = 0;
        bobOffset = 0;
        bobRange = 3;
        bobUp = true;
    }

    public GameCanvas() {
        setFullScreenMode(true);
        // With these values centerX becomes 64 and backgroundVerticalOffset 80.
        screenWidth = 128;
        screenHeight = 160;
        centerX = screenWidth >> 1;
        backgroundVerticalOffset = screenHeight >> 1;
    }

    private static int half(int x) {
        return MathUtil.halve(x);
    }

    private static int twice(int y) {
        return MathUtil.doubleValue(y);
    }

    public final void startThread() {
        new Thread(this).start();
    }

    /**
     * Called on the game thread before the loop starts. The splash is entered through setState, so
     * it too begins in loading state 0.
     */
    private void initGame() {
        setState(1, false);
        languageIndex = -1;
        // Lets updateSplash read saved settings and rankings only once.
        couldRun = true;
        initLanguages();
        musicPlayer = new MidiPlayer();
    }

    private static void initLanguages() {
        // Maps a language menu position to a code number in languageCode's switch, so menu item 2
        // gives code 3.
        languageCodes = new int[6];
        languageCodes[0] = 0;
        languageCodes[1] = 2;
        languageCodes[2] = 3;
        languageCodes[3] = 4;
        languageCodes[4] = 5;
        languageCodes[5] = 6;
    }

    /**
     * Builds the prefix of the text file name. Example: languageIndex 2 gives languageCodes[2] =
     * 3, so "FR" and the path "/FR_main.txt". languageIndex must already be 0 to 5, since -1 or a
     * larger value throws from the array access. A code with no case gives an empty string.
     */
    private static String languageCode() {
        String code = "";
        switch (languageCodes[languageIndex]) {
          case 0:
            code = new StringBuffer().append(code).append("EN").toString();
            break;

          case 1:
            code = new StringBuffer().append(code).append("DE").toString();
            break;

          case 2:
            code = new StringBuffer().append(code).append("ES").toString();
            break;

          case 3:
            code = new StringBuffer().append(code).append("FR").toString();
            break;

          case 4:
            code = new StringBuffer().append(code).append("IT").toString();
            break;

          case 5:
            code = new StringBuffer().append(code).append("PT").toString();
            break;

          case 6:
            code = new StringBuffer().append(code).append("PO").toString();
            break;

          case 7:
            code = new StringBuffer().append(code).append("RU").toString();
            break;

          default:
            break;
        }
        return code;
    }

    /**
     * Key events arrive on the UI thread; KeyInput keeps them until the game thread reads them in
     * an update method.
     */
    public final void keyPressed(int i) {
        inputHandler.press(i);
    }

    public final void keyReleased(int i) {
        inputHandler.release(i);
    }

    /**
     * Holds each frame to at least 90 ms. Example: last frame at 1000 ms and now at 1030 ms means
     * a 60 ms sleep. The stored timestamp is the one taken before sleeping, and on the first frame
     * (lastFrameTime 0) nothing sleeps.
     */
    private void limitFrameRate() {
        try {
            now = System.currentTimeMillis();
            if (lastFrameTime > 0L && now < lastFrameTime + 90L) {
                Thread.sleep(90L - (now - lastFrameTime));
            }
            lastFrameTime = now;
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Each frame runs the update for the state, then the shared per-frame work and a synchronous
     * repaint. State 6 saves settings and rankings and ends the loop, after which the MIDlet is
     * destroyed.
     */
    public final void run() {
        boolean running = true;
        initGame();
        while (running) {
            now = System.currentTimeMillis();
            switch (state) {

            case 0:
                updateLoading();
                break;

            case 1:
                updateSplash();
                break;

            case 2:
                updateLanguageMenu();
                break;

            case 3:
                updateSoundQuestion();
                break;

            case 4:
                updateTitle();
                break;

            case 5:
                updateMainMenu();
                break;

            case 6:
                persistConfig(true);
                persistRanks(true);
                running = false;
                break;

            case 7:
                updatePlay();
                break;

            case 8:
                updateLevelSelect();
                break;

            case 9:
                updateRankings();
                break;

            default:
                break;
            }
            FontSelector.update();
            // Cleared after the state's update has read this frame's presses, so that each press
            // is acted on in only one frame.
            KeyInput.resetPressed();
            MidiPlayer.update();
            repaint();
            // Waits for paint to finish, so that drawing never overlaps the next frame's update on
            // this thread.
            serviceRepaints();
            limitFrameRate();
        }
        if (!running) {
            UngaMIDlet.gameMidlet.notifyDestroyed();
        }
    }

    public final void paint(Graphics g) {
        // The clip is reset every frame, since drawFadeTransition and drawRankings narrow it.
        g.setClip(0, 0, screenWidth, screenHeight);
        switch (state) {
        case 0:
            drawTransition(g);
            return;

        case 1:
            drawSplash(g);
            return;

        case 2:
            drawLanguageMenu(g);
            return;

        case 3:
            drawSoundQuestion(g);
            return;

        case 4:
            drawTitle(g);
            return;

        case 5:
            drawMainMenu(g);
            return;

        case 7:
            drawPlay(g);
            return;

        case 8:
            drawLevelSelect(g);
            break;

        case 9:
            drawRankings(g);
            return;

        default:
            break;
        }
    }

    /**
     * Every screen change goes through here. The old state is kept in previousState, and state 0
     * makes updateLoading run LoadingScreen stages for gameState. Clearing the menu id and
     * selection makes the next screen's update open its own menu on its first frame, because of
     * the menuId == -1 checks.
     */
    public static void setState(int gameState, boolean unload) {
        previousState = state;
        state = 0;
        targetState = gameState;
        LoadingScreen.init();
        if (unload) {
            LoadingScreen.unloadCurrent();
        }
        menu.menuId = -1;
        menu.selected = -1;
    }

    /**
     * Frees only the text panel and leaves popupType as it is, unlike hidePopup, which closes the
     * popup entirely.
     */
    public static void releasePopup() {
        if (popupWindow != null) {
            popupWindow.release();
        }
        popupWindow = null;
        System.gc();
    }

    /**
     * Opens popup type 0 to 6 by setting its texts. Any old panel is released so that drawPopup
     * builds a new one from popupText2 on a later paint. The type decides what the soft keys do in
     * updatePopup.
     */
    private static void setPopupType(int type) {
        if (popupWindow != null) {
            popupWindow.release();
            popupWindow = null;
        }
        popupText2 = null;
        popupText = null;
        popupType = type;
        switch (type) {
          case 0:
            popupText2 = textBundle.getText(29);
            return;

          case 1:
            popupText2 = textBundle.getText(32);
            return;

          case 2:
            popupText2 = "wap.games-portal.example";
            return;

          case 3:
            popupText2 = textBundle.getText(31);
            return;

          case 4:
            popupText2 = textBundle.getText(30);
            return;

          case 5:
            popupText = textBundle.getText(25);
            popupText2 = textBundle.getText(33);
            return;

          case 6:
            popupText = textBundle.getText(26);
            popupText2 = textBundle.getText(34);
            break;

          default:
            break;
        }
    }

    /**
     * Shows the open popup and returns true only when its panel was painted. The first call loads
     * the image and returns false, so a popup appears one frame late. The panel is then sized to
     * the body text and capped at the image height minus 15; text taller than that loses one more
     * line height, and the panel scrolls.
     */
    private static boolean drawPopup(Graphics g, int fontSlot) {
        popupSlot = fontSlot;
        if (popupType == -1) {
            return false;
        }
        FontSelector.select(fontSlot);
        if (popupImage == null) {
            popupImage = loadImage("/popup.png");
            return false;
        }
        if (popupWindow == null && popupText2 != null) {
            popupWidth = popupImage.getWidth();
            int textHeight = textRenderer.measureHeight(popupText2, popupWidth - 10, 0);
            popupHeight = popupImage.getHeight() - 15;
            if (textHeight < popupHeight) {
                popupHeight = textHeight;
            } else {
                popupHeight -= FontSelector.lineHeight();
            }
            popupWindow = new TextPanel(textRenderer, centerX - half(popupWidth) + half(10) + 10, backgroundVerticalOffset - half(popupHeight), popupWidth - 10, popupHeight, 0, 1, false, false);
            popupWindow.appendText(popupText2, false);
            popupText2 = null;
        }
        if (popupWindow == null) {
            return false;
        }
        drawImageAt(g, popupImage, centerX - half(popupImage.getWidth()), backgroundVerticalOffset - half(popupImage.getHeight()), 0);
        popupWindow.paint(g);
        if (popupText != null) {
            FontSelector.select(0);
            // The heading sits one line height plus 2 pixels above the panel's top edge.
            textRenderer.drawText(g, popupText, centerX, popupWindow.y - FontSelector.lineHeight() - 2, 1);
        }
        return true;
    }

    /**
     * Resets every popup field, unloads the font slot it used and drops the image, which is loaded
     * again for the next popup.
     */
    public static void hidePopup() {
        if (popupType == -1) {
            return;
        }
        popupType = -1;
        popupHeight = -1;
        popupText2 = null;
        popupImage = null;
        FontSelector.unload(popupSlot);
        popupSlot = -1;
        if (popupWindow != null) {
            popupWindow.release();
        }
        popupWindow = null;
        System.gc();
    }

    /**
     * Draws the left and right soft key frames at the bottom corners, 4 pixels in from each side,
     * with an icon in each. Indices 0 to 3 of each SoftKeyLayout array give the source rectangle,
     * and frame[4] is taken out of the frame width before the icon is centred in what is left. The
     * sheet image is loaded the first time it is needed.
     */
    public static void drawSoftKeys(Graphics g, boolean drawLeft, boolean drawRight) {
        if (softKeyImage == null) {
            softKeyImage = loadImage("/sftKey.png");
        }
        if (drawLeft) {
            drawImageRegion(g, softKeyImage, SoftKeyLayout.frame[0], SoftKeyLayout.frame[1], SoftKeyLayout.frame[2], SoftKeyLayout.frame[3], 4, screenHeight - SoftKeyLayout.frame[3], 0, 0);
            drawImageRegion(g, softKeyImage, SoftKeyLayout.leftIcon[0], SoftKeyLayout.leftIcon[1], SoftKeyLayout.leftIcon[2], SoftKeyLayout.leftIcon[3], 4 + SoftKeyLayout.frame[4] + ((SoftKeyLayout.frame[2] - SoftKeyLayout.frame[4]) >> 1) - (SoftKeyLayout.leftIcon[2] >> 1), screenHeight - SoftKeyLayout.frame[3] + (SoftKeyLayout.frame[3] >> 1) - (SoftKeyLayout.leftIcon[3] >> 1), 0, 0);
        }
        if (drawRight) {
            drawImageRegion(g, softKeyImage, SoftKeyLayout.frame[0], SoftKeyLayout.frame[1], SoftKeyLayout.frame[2], SoftKeyLayout.frame[3], screenWidth - 4 - SoftKeyLayout.frame[2], screenHeight - SoftKeyLayout.frame[3], 0, 0);
            drawImageRegion(g, softKeyImage, SoftKeyLayout.rightIcon[0], SoftKeyLayout.rightIcon[1], SoftKeyLayout.rightIcon[2], SoftKeyLayout.rightIcon[3], screenWidth - 4 - ((SoftKeyLayout.frame[2] - SoftKeyLayout.frame[4]) >> 1) - (SoftKeyLayout.rightIcon[2] >> 1), screenHeight - SoftKeyLayout.frame[3] + (SoftKeyLayout.frame[3] >> 1) - (SoftKeyLayout.rightIcon[3] >> 1), 0, 0);
        }
    }

    /**
     * Runs one loading stage per frame. The finish check is repeated so that the state switches in
     * the same frame as the last stage ends.
     */
    private static void updateLoading() {
        if (!LoadingScreen.isFinished()) {
            LoadingScreen.runStage(targetState);
        }
        if (LoadingScreen.isFinished()) {
            // The font slot chosen by the loader becomes current before the new screen's first
            // update and paint.
            FontSelector.select(LoadingScreen.fontSlot);
            state = targetState;
        }
    }

    private static void drawTransition(Graphics g) {
        // Only transitions the loader marks as shown get the gradient and progress display; for
        // the rest, nothing is drawn during loading.
        if (LoadingScreen.isShown(targetState)) {
            // With a 160 pixel screen the bands are 5 pixels high.
            drawGradientBands(g, 16764245, 15243596, 5, screenHeight >> 5);
            LoadingScreen.render(g);
        }
    }

    private static void updateSplash() {
        // With the default 1000 ms this runs once the splash has been up for 250 ms; couldRun
        // stops it from repeating.
        if (couldRun && now - clockTime >= sleepTime >> 2) {
            persistConfig(false);
            persistRanks(false);
            couldRun = false;
        }
        if (now - clockTime >= sleepTime) {
            // Without a saved language and with more than one available, English-first text is
            // loaded and the language menu is shown; otherwise the saved language, or 0, is used
            // and the sound question comes next.
            if (languageIndex == -1 && languageCodes.length > 1) {
                languageIndex = 0;
                String path = "/" + languageCode() + "_main.txt";
                textBundle = new LineResource(path);
                setState(2, true);
                return;
            }
            if (languageIndex == -1) {
                languageIndex = 0;
            }
            String path = "/" + languageCode() + "_main.txt";
            textBundle = new LineResource(path);
            setState(3, true);
        }
    }

    private static void drawSplash(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // If the splash image failed to load, the placeholder square is drawn at the top-left
        // corner.
        drawImageCentered(graphics, backgroundImage, 0, 0, screenWidth, screenHeight);
    }

    /**
     * Handles at most one action per frame. On the first frame the menu is only opened, because
     * setState left menuId at -1.
     */
    private void updateLanguageMenu() {
        if (menu.menuId == -1) {
            menu.open(0);
            return;
        }
        if (KeyInput.wasUpPressed()) {
            menu.moveSelection(0);
            return;
        }
        if (KeyInput.wasDownPressed()) {
            menu.moveSelection(1);
            return;
        }
        if (KeyInput.wasAcceptPressed()) {
            loadLanguageText();
            setState(3, true);
        }
    }

    /**
     * The menu position becomes the language index. The menu is relabelled in the new text and
     * settings are saved at once, so the choice is kept even if the game never exits normally.
     */
    private static void loadLanguageText() {
        languageIndex = menu.selected;
        String path = "/" + languageCode() + "_main.txt";
        textBundle = new LineResource(path);
        menu.relabelItems();
        persistConfig(true);
    }

    private void drawLanguageMenu(Graphics graphics) {
        if (menu.menuId == -1) {
            return;
        }
        drawBackground(graphics);
        menu.draw(graphics, cursorImage, centerX, backgroundVerticalOffset, 88, 8, 0, -1);
    }

    private static void updateSoundQuestion() {
        // Accept turns sound on and asks updateTitle to start the music; the right soft key turns
        // it off and starts nothing.
        if (KeyInput.wasAcceptPressed()) {
            soundOn = true;
            setState(4, true);
            musicScheduled = true;
            return;
        }
        if (KeyInput.wasRightSoftPressed()) {
            soundOn = false;
            setState(4, true);
        }
    }

    /**
     * Loads the base image on first use; after that it is drawn at the top-left corner each frame.
     */
    private static void drawBackground(Graphics graphics) {
        if (baseImage == null) {
            baseImage = loadImage("/base.png");
        }
        drawImageAt(graphics, baseImage, 0, 0, 0);
    }

    private void drawSoundQuestion(Graphics graphics) {
        drawBackground(graphics);
        FontSelector.select(0);
        // The question text is centred on the screen, with 10 pixels of margin on each side.
        textRenderer.drawWrapped(graphics, getText(31), centerX, backgroundVerticalOffset - FontSelector.centerOffset(), 1, screenWidth - 20, 0);
        drawSoftKeys(graphics, true, true);
    }

    private static void updateTitle() {
        // The music flag set by the sound question is used once here, so track 0 starts only on
        // the first title frame.
        if (musicScheduled) {
            musicPlayer.play(0, true);
            musicScheduled = false;
        }
        if (KeyInput.wasAcceptPressed()) {
            setState(5, true);
        }
    }

    private static void drawTitle(Graphics graphics) {
        drawImageAt(graphics, baseImage, 0, 0, 0);
        // The text height is measured once and then cached. Example: a measured height of 30 is
        // cached as 40, which puts the text at y = 160 - 40 - 5 = 115.
        if (titleTextHeight == -1) {
            titleTextHeight = textRenderer.measureHeight(getText(13), screenWidth - 20, 0);
            titleTextHeight += 10;
        }
        textRenderer.drawWrappedHighlighted(graphics, getText(13), centerX, screenHeight - titleTextHeight - 5, 1, screenWidth - 20, 0);
    }

    /**
     * The first frame starts the menu music and opens menu 1. After that, an open popup takes all
     * input, and accept is routed by the id of the menu on show.
     */
    private void updateMainMenu() {
        if (menu.menuId == -1) {
            musicPlayer.play(0, true);
            menu.open(1);
            return;
        }
        if (popupType != -1) {
            updatePopup();
            return;
        }
        if (KeyInput.wasUpPressed()) {
            menu.moveSelection(0);
            return;
        }
        if (KeyInput.wasDownPressed()) {
            menu.moveSelection(1);
            return;
        }
        if (KeyInput.wasAcceptPressed()) {
            switch (menu.menuId) {
            case 0:
                // Menu 0 is the language list reached from the options item. Accepting there
                // changes the language and returns to the main menu without leaving this state.
                loadLanguageText();
                menu.open(1);
                return;

            case 1:
                handleMainMenu();
                return;

            case 2:
                handleOptionsMenu();
                return;

            case 3:
                handleHelpMenu();
                break;

            case 5:
                handleModeMenu();
                return;

            default:
                break;
            }
            return;
        }
        if (KeyInput.wasRightSoftPressed()) {
            handleBack();
        }
    }

    private void updatePopup() {
        // The panel is built by the second paint of the popup; until then there is nothing to scroll.
        if (KeyInput.wasUpPressed()) {
            if (popupWindow != null) popupWindow.scroll(1);
            return;
        }
        if (KeyInput.wasDownPressed()) {
            if (popupWindow != null) popupWindow.scroll(0);
            return;
        }
        if (KeyInput.wasLeftSoftPressed()) {
            // The left soft key confirms the popup and the right one dismisses it, returning to
            // the menu it came from.
            switch (popupType) {
            case 0:
                setState(6, true);
                return;

            case 2:
                // Only popup 2 acts here; if the request succeeds the game exits, and if it fails
                // the popup stays open.
                openWebsite();
                break;

            case 4:
                // Clears all level unlocks and rankings, then saves the config, whose unlocked count
                // becomes 1 again since level 0 is always unlocked.
                unlockedLevels = new int[10];
                // initRanks also puts the rankings view back at category 0 and the top of the
                // list.
                initRanks();
                persistConfig(true);
                hidePopup();
                return;

            default:
                break;
            }
            return;
        }
        if (KeyInput.wasRightSoftPressed()) {
            switch (popupType) {
            case 0:
            case 2:
                hidePopup();
                return;

            case 1:
            case 5:
            case 6:
                // Popups 1, 5 and 6 come from the help menu, so dismissing them shows it again.
                menu.open(3);
                hidePopup();
                return;

            case 4:
                menu.open(2);
                hidePopup();
                return;

            default:
                break;
            }
        }
    }

    /**
     * Item ids 10 to 15 open the mode, options and help menus, the rankings screen, the link popup
     * and the quit confirmation.
     */
    private void handleMainMenu() {
        switch (menu.itemIds[menu.selected]) {
        case 10:
            menu.open(5);
            return;

        case 11:
            menu.open(2);
            return;

        case 12:
            menu.open(3);
            return;

        case 13:
            setState(9, false);
            return;

        case 14:
            setPopupType(2);
            return;

        case 15:
            setPopupType(0);
            break;

        default:
            break;
        }
    }

    /**
     * Every accept here leads to level select, even for an item id not handled above, which keeps
     * the mode left by the last game.
     */
    private void handleModeMenu() {
        switch (menu.itemIds[menu.selected]) {
        case 20:
            startFreeMode();
            break;

        case 21:
        case 38:
            startChallenge();
            break;

        default:
            break;
        }
        setState(8, true);
    }

    /**
     * Turning sound on starts the menu music when playSound is set; turning it off stops and frees
     * the players.
     */
    private static void toggleSound(boolean playSound) {
        if (soundOn) {
            soundOn = false;
            MidiPlayer.deallocateAll();
        } else {
            soundOn = true;
            if (playSound) {
                musicPlayer.play(0, true);
            }
        }
        menu.relabelItems();
    }

    /**
     * Item 25 toggles sound and restarts the menu music when it turns on. Item 27 shows the
     * language list inside this state, and item 30 asks before resetting progress.
     */
    private void handleOptionsMenu() {
        switch (menu.itemIds[menu.selected]) {
        case 25:
            toggleSound(true);
            return;

        case 27:
            menu.open(0);
            return;

        case 30:
            setPopupType(4);
            break;

        default:
            break;
        }
    }

    /**
     * On success the game moves to state 6 and exits; any exception is swallowed and the current
     * screen stays.
     */
    private static void openWebsite() {
        try {
            UngaMIDlet.gameMidlet.platformRequest("http://wap.games-portal.example");
            setState(6, true);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private void handleHelpMenu() {
        switch (menu.itemIds[menu.selected]) {
        case 31:
            setPopupType(5);
            return;

        case 32:
            setPopupType(6);
            return;

        case 33:
            setPopupType(1);
            break;

        default:
            break;
        }
    }

    /**
     * A submenu goes back to the main menu; back on the main menu opens the quit confirmation.
     */
    private void handleBack() {
        switch (menu.menuId) {
        case 0:
        case 2:
        case 3:
        case 5:
            menu.open(1);
            return;

        case 1:
            setPopupType(0);
            break;

        default:
            break;
        }
    }

    /**
     * Fills the screen with horizontal bands whose colour moves from startRgb towards endRgb.
     * percent is raised before its first use, so the first band already uses 2 × steps. With steps
     * 5 and 5 pixel bands on a 160 pixel screen, 33 bands are drawn at percents 10 to 170. Returns
     * the last colour drawn and leaves the drawing colour black.
     */
    private static int drawGradientBands(Graphics graphics, int startRgb, int endRgb, int steps, int stripHeight) {
        int percent = steps;
        int color = 0;
        for (int strip = 0; strip * stripHeight < screenHeight + stripHeight; strip++) {
            percent += steps;
            color = blendColor(startRgb, endRgb, percent);
            graphics.setColor(color);
            graphics.fillRect(0, strip * stripHeight, screenWidth, stripHeight);
        }
        graphics.setColor(0);
        return color;
    }

    // Mixes two RGB colours, percent being the share of the second one.
    private static int blendColor(int rgb1, int rgb2, int percent) {
        // Example: 0xFF0000 and 0x0000FF at 25 percent give red 255 × 75 / 100 = 191 and blue 255
        // × 25 / 100 = 63.
        int red1 = (rgb1 & 0xff0000) >> 16;
        int green1 = (rgb1 & 0xff00) >> 8;
        int blue1 = rgb1 & 0xff;
        int red2 = (rgb2 & 0xff0000) >> 16;
        int green2 = (rgb2 & 0xff00) >> 8;
        int blue2 = rgb2 & 0xff;
        int red = (red1 * (100 - percent) + red2 * percent) / 100;
        int green = (green1 * (100 - percent) + green2 * percent) / 100;
        int blue = (blue1 * (100 - percent) + blue2 * percent) / 100;
        // Above 100 percent a channel can fall outside 0 to 255; negatives become 255 and values
        // over 255 are capped at 255.
        red = red < 0 ? 255 : red;
        green = green < 0 ? 255 : green;
        blue = blue < 0 ? 255 : blue;
        return (red > 255 ? 255 : red) << 16 | (green > 255 ? 255 : green) << 8 | (blue > 255 ? 255 : blue);
    }

    private void drawMainMenu(Graphics graphics) {
        if (menu.menuId == -1) {
            return;
        }
        drawBackground(graphics);
        if (popupType == -1) {
            switch (menu.menuId) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
                menu.draw(graphics, cursorImage, centerX, backgroundVerticalOffset, 88, 8, 0, -1);
                break;

            default:
                break;
            }
        } else {
            // A popup replaces the menu. Popups use font slot 2, which hidePopup later unloads.
            drawPopup(graphics, 2);
        }
        // The confirmation popups 0, 2 and 4 show both keys. Submenus, including help popups shown
        // over the help menu, and the main menu with no popup show only the back key.
        if (popupType == 0 || popupType == 2 || popupType == 4) {
            drawSoftKeys(graphics, true, true);
        } else if (menu.menuId != 1) {
            drawSoftKeys(graphics, false, true);
        } else if (popupType == -1) {
            drawSoftKeys(graphics, false, true);
        }
        // The bob offset advances once per main menu frame, whether or not anything on screen uses
        // it.
        updateBob();
    }

    private void updatePlay() {
        // The level ticks every frame, even while the pause menu is open, and only the menu keys
        // are handled here.
        currentLevel.tick();
        if (menuActive) {
            if (KeyInput.wasUpPressed()) {
                menu.moveSelection(0);
                return;
            }
            if (KeyInput.wasDownPressed()) {
                menu.moveSelection(1);
                return;
            }
            if (KeyInput.wasAcceptPressed()) {
                handlePauseMenu();
            }
        }
    }

    /**
     * Item 25 toggles sound without starting menu music. Items 37, 39 and 40 call resumeFromPause
     * and then change state, to play, level select or the main menu; item 38 only resumes.
     */
    private void handlePauseMenu() {
        switch (menu.itemIds[menu.selected]) {
        case 25:
            toggleSound(false);
            return;

        case 37:
            currentLevel.resumeFromPause();
            setState(7, true);
            return;

        case 38:
            currentLevel.resumeFromPause();
            return;

        case 39:
            currentLevel.resumeFromPause();
            setState(8, true);
            return;

        case 40:
            currentLevel.resumeFromPause();
            setState(5, true);
            break;

        default:
            break;
        }
    }

    private static void drawPlay(Graphics graphics) {
        currentLevel.paint(graphics);
        if (menuActive) {
            // Menu style 1 is used for the in-game overlay, while the other screens pass 0.
            menu.draw(graphics, cursorImage, centerX, backgroundVerticalOffset, 88, 8, 1, -1);
        }
    }

    /**
     * The lock check uses the level chosen on the previous frame, before selectedLevel is updated
     * from the menu.
     */
    private static void updateLevelSelect() {
        boolean locked = unlockedLevels[selectedLevel] == 0;
        // In challenge mode the selection is not changed here, so the level stays as set before.
        if (!challengeMode) {
            selectedLevel = menu.selected;
            if (KeyInput.wasUpPressed()) {
                menu.moveSelection(0);
            } else if (KeyInput.wasDownPressed()) {
                menu.moveSelection(1);
            }
        }
        // A locked level ignores accept, which matches drawLevelSelect hiding the left soft key
        // for it.
        if (!locked && KeyInput.wasAcceptPressed()) {
            setState(7, true);
            return;
        }
        // Back goes to the main menu, and in challenge mode this is the only way out besides
        // accept.
        if (KeyInput.wasRightSoftPressed()) {
            setState(5, true);
        }
    }

    /**
     * Labels are rebuilt only once per labelsDirty setting; unlocked levels get their number
     * added to the current label text.
     */
    private void drawLevelSelect(Graphics graphics) {
        if (labelsDirty) {
            for (int i = 0; i < 10; i++) {
                if (unlockedLevels[i] == 0) {
                    menu.itemLabels[i] = getText(39);
                } else {
                    // Example: unlocked level index 2 with label "Level" becomes "Level 3". A
                    // second pass would append the number again, which the labelsDirty flag
                    // prevents.
                    menu.itemLabels[i] = (new StringBuffer()).append(menu.itemLabels[i]).append(" ").append(i + 1).toString();
                }
            }
            labelsDirty = false;
        }
        boolean locked = unlockedLevels[selectedLevel] == 0;
        drawBackground(graphics);
        FontSelector.select(0);
        if (challengeMode) {
            // Challenge mode shows only text 40 with the level number, for example with
            // selectedLevel 0 it shows level 1, in place of the list.
            textRenderer.drawTextStyled(graphics, (new StringBuffer()).append(getText(40)).append(" ").append(selectedLevel + 1).toString(), centerX, backgroundVerticalOffset - FontSelector.centerOffset(), 1, 1);
        } else {
            menu.draw(graphics, cursorImage, centerX, backgroundVerticalOffset, 88, 8, 0, 1);
        }
        drawSoftKeys(graphics, !locked, true);
    }

    private static void startChallenge() {
        challengeMode = true;
        // A challenge starts at level 0 with 5 lives and no score.
        lives = 5;
        challengeScore = 0;
        challengeLevel = 0;
    }

    // Moves the challenge on and unlocks its level; returns true once all levels have been passed.
    public static boolean nextChallengeLevel() {
        // A new unlock is saved at once. Example: at challengeLevel 9 the count becomes 10,
        // nothing is unlocked and true is returned, leaving challengeLevel at 10.
        boolean wrapped = false;
        challengeLevel++;
        if (challengeLevel < 10) {
            if (unlockedLevels[challengeLevel] == 0) {
                unlockedLevels[challengeLevel] = 1;
                persistConfig(true);
            }
        } else {
            wrapped = true;
        }
        return wrapped;
    }

    private static void startFreeMode() {
        challengeMode = false;
        selectedLevel = 0;
    }

    /**
     * Returns an empty string until a text bundle is loaded, which happens only at the end of the
     * splash.
     */
    public static String getText(int line) {
        if (textBundle == null) {
            return "";
        }
        return textBundle.getText(line);
    }

    /**
     * All draw helpers here draw the placeholder square at the target position when the image is
     * missing, ignoring the anchor and transform.
     */
    public static void drawImage(Graphics g, Image img, int x, int y, int transform, int anchor) {
        if (img == null) {
            drawPlaceholder(g, x, y);
            return;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    public static void drawImageRegion(Graphics g, Image img, int srcX, int srcY, int srcW, int srcH, int destX, int destY, int transform, int anchor) {
        if (img == null) {
            drawPlaceholder(g, destX, destY);
            return;
        }
        g.drawRegion(img, srcX, srcY, srcW, srcH, transform, destX, destY, anchor);
    }

    public static void drawImageAt(Graphics g, Image img, int x, int y, int anchor) {
        if (img == null) {
            drawPlaceholder(g, x, y);
            return;
        }
        drawImage(g, img, x, y, 0, anchor);
    }

    public static void drawImageCentered(Graphics g, Image img, int x, int y, int width, int height) {
        if (img == null) {
            drawPlaceholder(g, x, y);
            return;
        }
        // Centres the image in the box. Example: a 100 × 60 image in the 128 × 160 screen box at
        // 0, 0 is drawn at 14, 50.
        drawImageAt(g, img, x + ((width >> 1) - (img.getWidth() >> 1)), y + ((height >> 1) - (img.getHeight() >> 1)), 0);
    }

    /**
     * The square is 20 pixels on each side in a fixed colour, so a missing image stays visible
     * without failing the frame.
     */
    private static void drawPlaceholder(Graphics g, int x, int y) {
        g.setColor(16711680);
        g.fillRect(x, y, 20, 20);
    }

    /**
     * Draws one 1 pixel rectangle per colour, each nested 1 pixel further in, and skips colours
     * equal to -1. The loop moves the index exactly colors.length times, so it ends where it
     * began. Only the step made every 100 ms turns the colours. Example with 3 colours and index
     * 0: the rings use colours 1, 2 and 0.
     */
    public static void drawAnimatedBorder(Graphics g, int x, int y, int width, int height, int[] colors) {
        if (now - clockTime > 100L) {
            clockTime = now;
            selectorColorIndex++;
            if (selectorColorIndex >= colors.length) {
                selectorColorIndex = 0;
            }
        }
        for (int i = 0; i < colors.length; i++) {
            selectorColorIndex++;
            if (selectorColorIndex >= colors.length) {
                selectorColorIndex = 0;
            }
            if (colors[selectorColorIndex] != -1) {
                g.setColor(colors[selectorColorIndex]);
                g.drawRect(x + i, y + i, width - (i << 1), height - (i << 1));
            }
        }
    }

    /**
     * With range 3 the offset goes 0, 1, 2, 3, holds one frame while the direction flips, then
     * falls to -3, holds, and rises again: a cycle of 14 frames.
     */
    public static void updateBob() {
        if (bobUp) {
            if (bobOffset < bobRange) {
                bobOffset++;
                return;
            }
            bobUp = false;
            return;
        }
        if (bobOffset > -bobRange) {
            bobOffset--;
            return;
        }
        bobUp = true;
    }

    /**
     * Blacks out the screen and clips later drawing to a window centred on centerPos that shrinks
     * each call. step is read only when a fade begins. The clip is set before shrinking, so the
     * first call's window is the full screen. Returns true once, on the call after both sizes
     * reach 0, and resets so the next call starts a new fade.
     */
    public static boolean drawFadeTransition(Graphics g, int[] centerPos, int step) {
        if (fadeDimensions == null) {
            fadeSize = step;
            fadeDimensions = new int[2];
            fadeDimensions[0] = screenWidth;
            fadeDimensions[1] = screenHeight;
        }
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setClip(centerPos[0] - (fadeDimensions[0] >> 1), centerPos[1] - (fadeDimensions[1] >> 1), fadeDimensions[0], fadeDimensions[1]);
        if (fadeDimensions[0] + fadeDimensions[1] == 0) {
            fadeDimensions = null;
            return true;
        }
        fadeDimensions[0] -= fadeSize;
        fadeDimensions[1] -= fadeSize;
        if (fadeDimensions[0] < 0) {
            fadeDimensions[0] = 0;
        }
        if (fadeDimensions[1] < 0) {
            fadeDimensions[1] = 0;
        }
        // Shrinking the larger side again evens the window out. Example: 128 × 160 with step 16
        // becomes 112 × 144 and then 112 × 128.
        if (fadeDimensions[0] < fadeDimensions[1]) {
            fadeDimensions[1] -= fadeSize;
        } else if (fadeDimensions[0] > fadeDimensions[1]) {
            fadeDimensions[0] -= fadeSize;
        }
        return false;
    }

    /**
     * Returns null when the resource cannot be read, which the draw helpers turn into the
     * placeholder square.
     */
    public static Image loadImage(String resource) {
        try {
            return Image.createImage(resource);
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    // Stores or loads language, sound flag and the number of unlocked levels.
    private static boolean persistConfig(boolean save) {
        // Level 0 is marked before either direction runs, so a saved count is at least 1 and
        // loaded data never locks it.
        unlockedLevels[0] = 1;
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        try {
            // Record layout is three bytes: language index, sound flag (1 or 0), and the count of
            // unlocked levels.
            byte[] data = new byte[3];
            store = RecordStore.openRecordStore("Unga_config", true);
            enumeration = store.enumerateRecords(null, null, false);
            if (save) {
                // Example: language 2, sound on and levels 0, 1 and 4 unlocked are stored as 2, 1,
                // 3.
                data[0] = (byte) languageIndex;
                data[1] = (byte) (soundOn ? 1 : 0);
                int unlockedCount = 0;
                for (int i = 0; i < unlockedLevels.length; i++) {
                    if (unlockedLevels[i] == 1) {
                        unlockedCount++;
                    }
                }
                data[2] = (byte) unlockedCount;
                // Only the first enumerated record is used, and it is overwritten in place once it
                // exists.
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
                return true;
            }
            try {
                // On a new or empty store this throws, and the handler below closes the store and
                // writes the current values as a fresh record, so the next load finds one.
                byte[] record = store.getRecord(enumeration.nextRecordId());
                languageIndex = record[0];
                soundOn = record[1] != 0;
                byte unlocked = record[2];
                // The stored count is a prefix length: a count of 3 marks levels 0, 1 and 2 unlocked,
                // whichever levels were unlocked when it was saved.
                for (int i = 0; i < unlocked; i++) {
                    unlockedLevels[i] = 1;
                }
                return true;
            } catch (Exception ex) {
                enumeration.reset();
                if (enumeration != null) {
                    enumeration.destroy();
                    enumeration = null;
                }
                if (store != null) {
                    try {
                        store.closeRecordStore();
                    } catch (RecordStoreException ex2) {
                    }
                    store = null;
                }
                persistConfig(true);
                return false;
            }
        } catch (RecordStoreException ex) {
            return false;
        } finally {
            if (enumeration != null) {
                enumeration.destroy();
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException ex) {
                }
            }
            System.gc();
        }
    }

    public static boolean persistRanks(boolean save) {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        try {
            // When no table exists yet, a default table is made, so a save on an empty table
            // writes placeholder entries.
            if (scoreNames == null) {
                initRanks();
            }
            store = RecordStore.openRecordStore("UNGA_RANK", true);
            enumeration = store.enumerateRecords(null, null, false);
            int i;
            if (save) {
                enumeration.reset();
                // All old records are deleted first, so a save always writes 110 new records:
                // category 0 to 10, entries 0 to 9 in order.
                for (i = enumeration.numRecords(); i > 0; i--) {
                    store.deleteRecord(enumeration.nextRecordId());
                }
                for (i = 0; i < 11; i++) {
                    for (int j = 0; j < 10; j++) {
                        int score = scores[i][j];
                        byte[] scoreData = new byte[2];
                        // Only the low 16 bits are stored, high byte first, so scores range from 0
                        // to 65535. Example: 1000 is stored as 3 and 232.
                        scoreData[0] = (byte) ((score & 0xff00) >> 8);
                        scoreData[1] = (byte) (score & 0xff);
                        int k = 0;
                        byte[] nameBytes = scoreNames[i][j].getBytes();
                        // A record is the name bytes followed by two score bytes, and a reader
                        // finds the score in the last two bytes.
                        byte[] combined = new byte[nameBytes.length + scoreData.length];
                        for (k = 0; k < nameBytes.length; k++) {
                            combined[k] = nameBytes[k];
                        }
                        combined[k] = scoreData[0];
                        combined[k + 1] = scoreData[1];
                        store.addRecord(combined, 0, combined.length);
                    }
                }
                return true;
            }
            // Reading walks categories and entries in reverse, from the last record id down, as the
            // save loop wrote them in reverse; an enumeration's order is the platform's own.
            int recordId = store.getNextRecordID();
            for (i = 10; i >= 0; i--) {
                for (int j = 9; j >= 0; j--) {
                    try {
                        byte[] record = store.getRecord(--recordId);
                        byte[] nameBytes = new byte[record.length - 2];
                        byte[] scoreData = new byte[2];
                        String name = "";
                        int k;
                        for (k = 0; k < nameBytes.length; k++) {
                            nameBytes[k] = record[k];
                            // Each byte becomes one char when read back.
                            name = (new StringBuffer()).append(name).append((char) nameBytes[k]).toString();
                        }
                        scoreData[0] = record[k];
                        scoreData[1] = record[k + 1];
                        scoreNames[i][j] = name;
                        scores[i][j] = ((scoreData[0] & 0xff) << 8) + (scoreData[1] & 0xff);
                    } catch (Exception ex) {
                        // Any failure, such as an empty store or a gap in the ids, rewrites the
                        // store from the table as far as it was read and returns false.
                        persistRanks(true);
                        enumeration.reset();
                        if (enumeration != null) {
                            enumeration.destroy();
                            enumeration = null;
                        }
                        if (store != null) {
                            try {
                                store.closeRecordStore();
                            } catch (RecordStoreException ex2) {
                            }
                            store = null;
                        }
                        return false;
                    }
                }
            }
            return true;
        } catch (RecordStoreException ex) {
            return false;
        } finally {
            if (enumeration != null) {
                enumeration.destroy();
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException ex) {
                }
            }
            System.gc();
        }
    }

    /**
     * Every entry starts as "---" with score 0, and such an entry's score is not drawn on the
     * rankings screen.
     */
    private static void initRanks() {
        scores = new int[11][10];
        scoreNames = new String[11][10];
        for (int i = 0; i < scores.length; i++) {
            for (int j = 0; j < scoreNames[i].length; j++) {
                scoreNames[i][j] = "---";
            }
        }
        resetRankView(0);
    }

    private static void resetRankView(int index) {
        categoryIndex = index;
        // The list starts with its first row at the top of the area under the title.
        scrollY = 40;
    }

    private static void updateRankings() {
        // Held keys scroll 10 pixels per frame. Up stops at 40, and down works only while the last
        // paint ran past the list's bottom edge at screenHeight - 30.
        if (inputHandler.isUpHeld()) {
            if (scrollY < 40) {
                scrollY += 10;
            }
        } else if (inputHandler.isDownHeld() && rowY > screenHeight - 30) {
            scrollY -= 10;
        }
        if (KeyInput.wasLeftPressed()) {
            // Left and right cycle through categories 0 to 10 with wrap-around and jump back to
            // the top of the list.
            categoryIndex--;
            if (categoryIndex < 0) {
                categoryIndex = 10;
            }
            resetRankView(categoryIndex);
            return;
        }
        if (KeyInput.wasRightPressed()) {
            categoryIndex++;
            if (categoryIndex == 11) {
                categoryIndex = 0;
            }
            resetRankView(categoryIndex);
            return;
        }
        if (KeyInput.wasRightSoftPressed()) {
            // Leaving drops the arrow images and the font slot 3 used for score digits, and
            // drawRankings loads the images again on its next visit.
            arrowLeftImage = null;
            arrowUpImage = null;
            FontSelector.unload(3);
            setState(5, true);
        }
    }

    private void drawRankings(Graphics graphics) {
        drawBackground(graphics);
        if (arrowLeftImage == null) {
            arrowLeftImage = loadImage("/menuArrows_left.png");
        }
        if (arrowUpImage == null) {
            arrowUpImage = loadImage("/menuArrows_up.png");
        }
        FontSelector.select(0);
        // Category 0 is titled with text 50 and the others with text 40 and their number; the
        // returned bottom y of the title is used to centre the side arrows.
        int bottom = textRenderer.drawWrapped(graphics, categoryIndex == 0 ? getText(50) : (new StringBuffer()).append(getText(40)).append(" ").append(categoryIndex).toString(), centerX, 5, 1, screenWidth - twice(10), 0);
        drawImage(graphics, arrowLeftImage, 10 - arrowLeftImage.getWidth() + bobOffset, 5 + half(bottom - 5) - half(arrowLeftImage.getHeight()), 0, 0);
        // Transform 2 mirrors the left arrow for the right side. Both arrows bob towards and away
        // from the edges with bobOffset.
        drawImage(graphics, arrowLeftImage, screenWidth - 10 - bobOffset, 5 + half(bottom - 5) - half(arrowLeftImage.getHeight()), 2, 0);
        rowY = scrollY + 5;
        if (scrollY < 40) {
            drawImage(graphics, arrowUpImage, centerX - half(arrowUpImage.getWidth()), 40 - arrowUpImage.getHeight() - bobOffset, 0, 0);
        }
        // Rows draw only inside the band from y 40 to screenHeight - 30, with 10 pixel margins,
        // while scrollY moves them under it.
        graphics.setClip(10, 40, screenWidth - twice(10), screenHeight - 30 - 40);
        // Each entry takes a name line, a score line (blank for 0) and a 10 pixel gap. Drawing
        // stops after the first entry that starts below the band, and rowY keeps where it ended
        // for updateRankings.
        for (int i = 0; i < scoreNames[categoryIndex].length && rowY <= screenHeight - 30; i++) {
            FontSelector.select(0);
            textRenderer.drawTextStyled(graphics, scoreNames[categoryIndex][i], centerX, rowY, 1, 1);
            rowY += FontSelector.lineHeight();
            FontSelector.select(3);
            if (scores[categoryIndex][i] > 0) {
                textRenderer.drawText(graphics, (new StringBuffer()).append("").append(scores[categoryIndex][i]).toString(), centerX, rowY, 1);
            }
            rowY += FontSelector.lineHeight() + 10;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (rowY > screenHeight - 30) {
            // Transform 3 turns the up arrow 180 degrees, and it shows only when rows are still
            // hidden below.
            drawImage(graphics, arrowUpImage, centerX - half(arrowUpImage.getWidth()), screenHeight - 30 + bobOffset, 3, 0);
        }
        drawSoftKeys(graphics, false, true);
    }

    /**
     * Loads the rankings on first use, then returns the first index whose score is strictly lower
     * than newScore, so ties rank below existing entries. Example: scores 500, 300, 300, 0 and
     * newScore 300 give 3. Returns -1 if no entry is lower, and so a 0 never ranks.
     */
    public static int findRankSlot(int categoryIndex, int newScore) {
        if (scores == null) {
            persistRanks(false);
        }
        for (int i = 0; i < scores[categoryIndex].length; i++) {
            if (newScore > scores[categoryIndex][i]) {
                return i;
            }
        }
        return -1;
    }

    public static void insertScore(int categoryIndex, int newScore, String playerName) {
        int place = findRankSlot(categoryIndex, newScore);
        if (place == -1) {
            return;
        }
        // Example with place 3: entries 3 to 8 move to 4 to 9, entry 9 drops off, and the new
        // entry goes in at 3. Nothing is saved here; run() writes the rankings when state 6 ends
        // the game.
        for (int i = 9; i > place; i--) {
            scores[categoryIndex][i] = scores[categoryIndex][i - 1];
            scoreNames[categoryIndex][i] = scoreNames[categoryIndex][i - 1];
        }
        scores[categoryIndex][place] = newScore;
        scoreNames[categoryIndex][place] = playerName;
    }
}
