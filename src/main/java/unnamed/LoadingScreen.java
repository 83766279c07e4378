/*
 * Runs a screen change as a numbered series of loading stages while an animated caption is
 * revealed one character at a time. init resets the stage counter and sets how many stages to run;
 * each runStage call with the target screen does the work for the current stage, but only while
 * textReady is set. render clears that flag when it starts revealing a character and sets it again
 * when the sprite's animation finishes, so stages move in step with the caption. isFinished
 * reports completion and frees the loading assets, and unloadCurrent frees what the previous
 * screen held. All state is static and shared by these calls.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScreen {
    /**
     * Next stage to run; stages 0 to 4 do work and later ones only count up.
     */
    public static int stage;
    /**
     * The caption length plus one, or 5 for captions of five characters or fewer; a 10-character
     * caption gives 11 stages.
     */
    public static int stageCount;

    /**
     * Font slot chosen by runTransition for the screen being entered.
     */
    public static int fontSlot;

    private static int textX = 0;
    private static int textY = 0;
    /**
     * Width of the caption revealed so far; render clips the caption to it.
     */
    private static int textWidth = 0;

    private static String loadingText;
    /**
     * Index of the next character to reveal.
     */
    private static int charIndex;
    /**
     * True from the end of one sprite cycle until render starts the next reveal step.
     */
    private static boolean textReady;
    private static Image background;
    private static Sprite loadingSprite;

    /**
     * textReady starts true so stage 0 can run before anything has been drawn.
     */
    public static void init() {
        stage = 0;
        loadingText = GameCanvas.getText(8);
        charIndex = 0;
        textReady = true;
        if (5 < loadingText.length()) {
            stageCount = loadingText.length() + 1;
        } else {
            stageCount = 5;
        }
    }

    /**
     * step is the screen being entered and is passed on to each stage's helper. The stage counter
     * rises even for stages with no case.
     */
    public static void runStage(int step) {
        if (!textReady) {
            return;
        }
        switch (stage) {
            case 0: {
                FontSelector.select(2);
                background = GameCanvas.loadImage("/loading.png");
                loadingSprite = new Sprite(0, LevelData.imagePaths[0], LevelData.animPaths[0], 0, 0, LevelData.sheetCount);
                loadingSprite.reset();
                loadingSprite.setSequence(0);
                break;
            }
            case 1: {
                // Any open popup is released or hidden before the new screen's state is set up.
                if (GameCanvas.popupWindow != null) {
                    GameCanvas.releasePopup();
                }
                if (GameCanvas.popupType != -1) {
                    GameCanvas.hidePopup();
                }
                LoadingScreen.runTransition(step);
                break;
            }
            case 2: {
                LoadingScreen.collect(step);
                break;
            }
            case 3: {
                LoadingScreen.loadImages(step);
                break;
            }
            case 4: {
                LoadingScreen.configureSound(step);
            }
        }
        ++stage;
    }

    /**
     * Finishing releases the loading assets. Font 2 is kept when fontSlot is 2.
     */
    public static boolean isFinished() {
        boolean finished = stage >= stageCount;
        if (finished) {
            if (fontSlot != 2) {
                FontSelector.unload(2);
            }
            background = null;
            if (loadingSprite != null) {
                loadingSprite.release();
                loadingSprite = null;
            }
        }
        return finished;
    }

    /**
     * Loads the images the entered screen needs. An exception from createImage or loadImage leaves
     * that field as it was, skips the rest of the case and skips the garbage collection.
     */
    private static void loadImages(int step) {
        try {
            switch (step) {
                case 3: {
                    GameCanvas.baseImage = Image.createImage("/base.png");
                    GameCanvas.softKeyImage = Image.createImage("/sftKey.png");
                    break;
                }
                case 8: {
                    // Base and popup images are loaded only when absent, so images kept from an
                    // earlier screen are reused.
                    if (GameCanvas.baseImage == null) {
                        GameCanvas.baseImage = Image.createImage("/base.png");
                    }
                    if (GameCanvas.popupImage == null) {
                        GameCanvas.popupImage = GameCanvas.loadImage("/popup.png");
                    }
                    GameCanvas.cursorImage = GameCanvas.loadImage("/selector.png");
                    GameCanvas.arrowLeftImage = GameCanvas.loadImage("/menuArrows_left.png");
                    break;
                }
                case 7: {
                    GameCanvas.currentLevel.load();
                    break;
                }
                case 5: {
                    if (GameCanvas.baseImage == null) {
                        GameCanvas.baseImage = Image.createImage("/base.png");
                    }
                    GameCanvas.cursorImage = GameCanvas.loadImage("/selector.png");
                    break;
                }
                case 4: {
                    // Splash image chosen by language code: codes 2 and 7 have their own files,
                    // every other code gets the English one.
                    if (GameCanvas.languageCodes[GameCanvas.languageIndex] == 2) {
                        GameCanvas.baseImage = Image.createImage("/splash_ES.png");
                        break;
                    }
                    if (GameCanvas.languageCodes[GameCanvas.languageIndex] == 7) {
                        GameCanvas.baseImage = Image.createImage("/splash_RU.png");
                        break;
                    }
                    GameCanvas.baseImage = Image.createImage("/splash_EN.png");
                    break;
                }
                case 2: {
                    GameCanvas.baseImage = Image.createImage("/base.png");
                    GameCanvas.cursorImage = GameCanvas.loadImage("/selector.png");
                    break;
                }
                case 1: {
                    GameCanvas.backgroundImage = Image.createImage("/kitmaker.png");
                }
            }
            System.gc();
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    /**
     * Only requests a garbage collection between the transition stage and the image stage.
     */
    private static void collect(int step) {
        try {
            System.gc();
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    /**
     * Screen 8 also starts the menu track once, without looping.
     */
    private static void configureSound(int step) {
        // Screens 5 and 4 only load track 0; an exception skips the collection and is swallowed.
        try {
            switch (step) {
                case 8: {
                    GameCanvas.musicPlayer.loadTrack(0);
                    GameCanvas.musicPlayer.play(0, false);
                    break;
                }
                case 5: {
                    GameCanvas.musicPlayer.loadTrack(0);
                    break;
                }
                case 4: {
                    GameCanvas.musicPlayer.loadTrack(0);
                }
            }
            System.gc();
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    /**
     * Sets fontSlot and per-screen state for the screen being entered (step).
     */
    private static void runTransition(int step) {
        // Unlike the image and sound stages, an exception here reaches runStage's caller.
        switch (step) {
            case 2: {
                fontSlot = 0;
                break;
            }
            case 1: {
                GameCanvas.clockTime = GameCanvas.now;
                break;
            }
            case 8: {
                GameCanvas.labelsDirty = true;
                fontSlot = 0;
                GameCanvas.menu.open(6);
                // In challenge mode the level to play is replaced by the challenge level.
                if (GameCanvas.challengeMode) {
                    GameCanvas.selectedLevel = GameCanvas.challengeLevel;
                }
                break;
            }
            case 4: {
                fontSlot = 0;
                break;
            }
            case 3: {
                // Entering screen 3 turns sound off.
                GameCanvas.soundOn = false;
                fontSlot = 0;
                break;
            }
            case 7: {
                fontSlot = 3;
                // The level is created here, before loadImages stage 3 calls its load.
                GameCanvas.currentLevel = new Config(GameCanvas.selectedLevel);
                GameCanvas.menu.open(4);
                break;
            }
            case 9: {
                fontSlot = 3;
                break;
            }
            case 5: {
                fontSlot = 0;
                // Entering screen 5 resets the level choice to 0.
                GameCanvas.selectedLevel = 0;
            }
        }
        System.gc();
    }

    /**
     * Whether the loading screen is drawn: on the way to play (7), the main menu (5) and the level
     * choice (8), but never on leaving the rankings (9), nor from the main menu to the level choice.
     */
    public static boolean isShown(int state) {
        // The previous-state check runs first, so it overrides every case below, 7 and 5 included.
        if (GameCanvas.previousState == 9) {
            return false;
        }
        switch (state) {
            case 1: 
            case 2: 
            case 3: 
            case 4: 
            case 9: {
                return false;
            }
            case 7: 
            case 5: {
                return true;
            }
            case 8: {
                if (GameCanvas.previousState == 5) {
                    return false;
                }
                return true;
            }
        }
        // States with no case, such as 6, also give false.
        return false;
    }

    public static void render(Graphics graphics) {
        // Nothing is drawn before stage 0 has loaded the background and sprite, or after
        // isFinished has released them.
        if (loadingSprite == null || background == null) {
            return;
        }
        FontSelector.select(2);
        if (textReady) {
            textReady = false;
            if (charIndex == 0) {
                // First reveal: the caption is centred on centerX and placed one font height above
                // backgroundVerticalOffset, the sprite starts 5 pixels right of and below it, and
                // only the first character shows.
                textX = GameCanvas.centerX - (GameCanvas.textRenderer.stringWidth(loadingText) >> 1);
                textY = GameCanvas.backgroundVerticalOffset - FontSelector.getHeight();
                textWidth = FontSelector.getFont().charWidth(loadingText.charAt(0));
                loadingSprite.offsetX = textX + 5;
                loadingSprite.offsetY = textY + 5;
            } else {
                // Reveal one more character and move the sprite along with it
                int advanceWidth = FontSelector.getFont().charWidth(loadingText.charAt(charIndex - 1)) + FontSelector.getFont().glyphPadding;
                // With the first character 8 wide and glyphPadding 1, textWidth goes from 8 to 17
                // and the sprite moves 9 pixels right.
                textWidth += advanceWidth;
                loadingSprite.offsetX = loadingSprite.offsetX + advanceWidth;
            }
        }
        GameCanvas.drawImageCentered(graphics, background, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // The clip hides the part of the caption not yet revealed; the full clip is restored
        // before the sprite paints.
        graphics.setClip(textX, textY, textWidth, FontSelector.getHeight());
        GameCanvas.textRenderer.drawText(graphics, loadingText, textX, textY, 0);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        loadingSprite.paint(graphics);
        loadingSprite.advance();
        // When the sprite's cycle ends, the next reveal and the next stage are unlocked, the
        // sequence alternates between 0 and 1, and charIndex moves on.
        if (loadingSprite.finished) {
            textReady = true;
            loadingSprite.setSequence(loadingSprite.sequence == 0 ? 1 : 0);
            ++charIndex;
        }
    }

    /**
     * Frees resources by the screen being left, GameCanvas.previousState.
     */
    public static void unloadCurrent() {
        LoadingScreen.unloadStage(GameCanvas.previousState);
    }

    /**
     * Fonts 0, 1 and 3 are always unloaded; font 2, used by the loading caption, is left to
     * isFinished.
     */
    private static void unloadStage(int step) {
        FontSelector.unload(0);
        FontSelector.unload(1);
        FontSelector.unload(3);
        switch (step) {
            case 1: {
                GameCanvas.backgroundImage = null;
                break;
            }
            case 8: {
                GameCanvas.baseImage = null;
                GameCanvas.popupImage = null;
                GameCanvas.arrowLeftImage = null;
                GameCanvas.musicPlayer.releaseAll();
                break;
            }
            case 7: {
                // A level must exist here; it is destroyed before the reference is cleared.
                GameCanvas.currentLevel.destroy();
                GameCanvas.currentLevel = null;
                GameCanvas.musicPlayer.releaseAll();
                break;
            }
            case 5: {
                GameCanvas.cursorImage = null;
                GameCanvas.menu.close();
                break;
            }
            case 4: {
                GameCanvas.baseImage = null;
                break;
            }
            case 3: {
                GameCanvas.popupImage = null;
                GameCanvas.baseImage = null;
                break;
            }
            case 2: {
                GameCanvas.cursorImage = null;
            }
        }
        System.gc();
    }
}
