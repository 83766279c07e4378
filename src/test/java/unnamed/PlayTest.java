package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emu.*;

import org.junit.Test;

/**
 * Play. The canvas thread is parked once the main menu shows, and the test runs the
 * frames with its own clock, so that catches and releases are timed exactly.
 */
public class PlayTest {

    private static Emu parkedInMainMenu() throws Exception {
        Emu emu = Emu.start().toMainMenu();
        emu.park();
        return emu;
    }

    /** From the main menu: Play, the mode (0 free, 1 challenge), then the level chosen. */
    private static void startLevel(Emu emu, int mode) throws Exception {
        emu.tap(FIRE);
        // Challenge is the second item, one step down.
        if (mode == 1) emu.tap(DOWN);
        emu.tap(FIRE);
        // State 8 is the level choice. One frame passes before fire, so the screen is running when
        // the key comes.
        emu.run("the level choice", 100, () -> emu.state() == 8);
        emu.frame();
        emu.tap(FIRE);
        awaitPlay(emu);
    }

    private static void awaitPlay(Emu emu) throws Exception {
        // Play is state 7, with the level's own state at 1.
        emu.run("play", 400, () -> emu.state() == 7 && emu.level() != null && configState(emu) == 1);
    }

    private static int configState(Emu emu) throws Exception {
        return (Integer) emu.get(emu.level(), "state");
    }

    private static int count(Emu emu, String field) throws Exception {
        return (Integer) emu.get(emu.level(), field);
    }

    private static int ropes(Emu emu) throws Exception {
        return ((Object[]) emu.get(emu.get(emu.level(), "board"), "actors")).length;
    }

    /** Catches the last rope and lets go as it swings out toward the goal. */
    private static void win(Emu emu) throws Exception {
        int last = ropes(emu) - 1;
        emu.catchRope(last);
        emu.release(last, 1);
        emu.run("the win", 400, () -> configState(emu) == 2);
    }

    /** Catches the first rope and lets go as it swings out away from the goal, to land hard. */
    private static void fall(Emu emu) throws Exception {
        int falls = count(emu, "fallCount");
        emu.catchRope(0);
        emu.release(0, 0);
        // Also stops when the level leaves state 1, as when the last life is lost.
        emu.run("the fall", 200, () -> count(emu, "fallCount") == falls + 1 || configState(emu) != 1);
    }

    /** In the pause menu, which keeps its cursor from the last pause: moves to item and takes it. */
    private static void pick(Emu emu, int item) throws Exception {
        while ((Integer) emu.get(emu.menu(), "selected") != item) emu.tap(DOWN);
        emu.tap(FIRE);
    }

    @Test
    public void levelIsPlayedFallenAndWonWithItsTally() throws Exception {
        Emu emu = parkedInMainMenu();
        startLevel(emu, 0);
        int startX = emu.player(0);
        emu.walkTo(startX + 20);
        // The two-pixel tolerance matches where walkTo stops.
        assertEquals(startX + 20, emu.player(0), 2);

        fall(emu);
        assertEquals(1, count(emu, "fallCount"));
        assertEquals(1, count(emu, "releaseCount"));
        emu.run("the restart", 100, () -> emu.player(2) == 0);
        // After a fall the player starts again at the level's start x.
        assertEquals(startX, emu.player(0));

        win(emu);
        assertEquals(2, count(emu, "releaseCount"));
        emu.run("the tally", 2000, () -> count(emu, "tallyPhase") == 4);
        // For example, 40 elapsed seconds give 500 - 40 - 2 - 10 = 448.
        int score = 500 - count(emu, "elapsedSeconds") - 2 - 10;
        assertEquals(score, count(emu, "tallyTotal"));
        assertEquals(score, emu.call(emu.level(), "remainingScore"));
    }

    @Test
    public void pauseMenuContinuesRestartsChoosesLevelTogglesSoundAndLeaves() throws Exception {
        Emu emu = parkedInMainMenu();
        startLevel(emu, 0);
        emu.tap(RIGHT_SOFT);
        assertEquals(5, configState(emu));
        // Backslash-n in a label breaks it into two lines when FontSelector draws it.
        assertArrayEquals(new String[] { "Continue", "Restart level", "Choose level", "Sound:\\noff", "Main menu" }, emu.labels());
        pick(emu, 0);
        assertEquals(1, configState(emu));

        // At the map's left end the jump goes straight up, and the player stays on the map.
        emu.walkTo(-30);
        emu.tap(LEFT);
        emu.tap(LEFT);
        emu.tap(FIRE);
        int top = 0;
        // Takes the highest y over four frames after the jump; y grows upward.
        for (int k = 0; k < 4; k++, emu.frame()) top = Math.max(top, emu.player(1));
        assertTrue(top > 30);
        assertEquals(-30, emu.player(0));

        Object first = emu.level();
        emu.tap(RIGHT_SOFT);
        pick(emu, 1);
        awaitPlay(emu);
        // A restart builds a new level object.
        assertNotSame(first, emu.level());

        emu.tap(RIGHT_SOFT);
        pick(emu, 3);
        // Sound starts off, so picking the item turns it on and relabels it.
        assertEquals(true, emu.get("GameCanvas", "soundOn"));
        assertEquals("Sound:\\non", emu.labels()[3]);
        // The right soft key also closes the pause menu and returns to play.
        emu.tap(RIGHT_SOFT);
        assertEquals(1, configState(emu));

        emu.tap(RIGHT_SOFT);
        pick(emu, 2);
        emu.run("the level choice", 100, () -> emu.state() == 8);
        emu.frame();
        emu.tap(FIRE);
        awaitPlay(emu);

        emu.tap(RIGHT_SOFT);
        pick(emu, 4);
        emu.run("the main menu", 100, () -> emu.state() == 5);
        assertNull(emu.level());
    }

    @Test
    public void challengeEarnsALifeMovesOnEndsInGameOverOrTheEnding() throws Exception {
        Emu emu = parkedInMainMenu();
        startLevel(emu, 1);
        // A challenge starts with 5 lives. Its pause menu has no restart or level choice.
        assertEquals(5, emu.i("GameCanvas", "lives"));
        emu.tap(RIGHT_SOFT);
        assertArrayEquals(new String[] { "Continue", "Sound:\\noff", "Main menu" }, emu.labels());
        emu.tap(FIRE);

        win(emu);
        emu.tap(FIRE);
        assertEquals(1, emu.i("GameCanvas", "challengeLevel"));
        assertEquals(1, ((int[]) emu.get("GameCanvas", "unlockedLevels"))[1]);
        emu.run("the extra life", 100, () -> emu.i("GameCanvas", "lives") == 6);
        emu.tap(FIRE);
        emu.run("the next level's screen", 100, () -> emu.state() == 8);
        emu.frame();
        emu.tap(FIRE);
        awaitPlay(emu);
        assertEquals(1, count(emu, "level"));
        assertEquals(550, count(emu, "limit"));

        // The last life: one more fall is the game over, then the challenge's name entry, which the
        // run's total earns in a table that the lost level's score alone would not enter.
        java.util.Arrays.fill(((int[][]) emu.get("GameCanvas", "scores"))[0], 1000);
        emu.set("GameCanvas", "challengeScore", 2000);
        emu.set("GameCanvas", "lives", 0);
        fall(emu);
        emu.run("the game over", 200, () -> configState(emu) == 3);
        emu.frame();
        // From the game over, the right soft key opens name entry, state 4.
        emu.tap(RIGHT_SOFT);
        assertEquals(4, configState(emu));
        // One press of key 50 gives A; the left soft key then saves.
        emu.tap(50);
        emu.tap(LEFT_SOFT);
        emu.run("the main menu", 100, () -> emu.state() == 5);
        // Challenge scores go into table 0.
        assertEquals("A", ((String[][]) emu.get("GameCanvas", "scoreNames"))[0][0]);
        assertEquals(2000, ((int[][]) emu.get("GameCanvas", "scores"))[0][0]);

        // The tenth level won ends the run with the ending.
        emu.frame();
        emu.tap(FIRE);
        emu.tap(DOWN);
        emu.tap(FIRE);
        emu.run("the level choice", 100, () -> emu.state() == 8);
        // Every level is unlocked, so level 9, the tenth, can be chosen.
        emu.set("GameCanvas", "unlockedLevels", new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 });
        emu.set("GameCanvas", "challengeLevel", 9);
        emu.set("GameCanvas", "selectedLevel", 9);
        emu.set("GameCanvas", "challengeScore", 3000);
        emu.frame();
        emu.tap(FIRE);
        awaitPlay(emu);
        assertEquals(9, count(emu, "level"));
        win(emu);
        emu.tap(FIRE);
        assertEquals(6, configState(emu));
        assertEquals(5, ropes(emu));
        // Waits for the ending's pan to stop before the key is sent.
        emu.run("the ending's pan", 200, () -> !(Boolean) emu.get(emu.level(), "moving"));
        emu.tap(LEFT_SOFT);
        assertEquals(4, configState(emu));
    }

    @Test
    public void nameEntryTypesMultiTapDeletesAndSavesIntoItsTable() throws Exception {
        Emu emu = parkedInMainMenu();
        startLevel(emu, 0);
        win(emu);
        emu.tap(FIRE);
        assertEquals(4, configState(emu));
        int score = (Integer) emu.call(emu.level(), "remainingScore");
        emu.tap(50);
        emu.tap(50);
        emu.tap(51);
        // Two presses of 50 cycle to B; a different key, 51, commits B and starts D.
        assertEquals("BD", emu.get("Config", "nameText"));
        emu.tap(RIGHT_SOFT);
        // The right soft key removed D. Waiting for lastKey to reset makes the next 50 start a new
        // letter instead of cycling B.
        emu.run("the key's timeout", 30, () -> (Integer) emu.get("Config", "lastKey") == -1);
        emu.tap(50);
        for (int k = 0; k < 6; k++) emu.tap(54);
        assertEquals("BAM", emu.get("Config", "nameText"));
        emu.tap(55);
        emu.tap(56);
        emu.tap(57);
        // At six letters another key is ignored; the last letter still cycles.
        emu.tap(50);
        emu.tap(57);
        assertEquals("BAMPTX", emu.get("Config", "nameText"));
        emu.tap(LEFT_SOFT);
        assertEquals(8, emu.i("GameCanvas", "targetState"));

        // The tables are cleared first, so the asserts below see only what persistRanks(false)
        // puts back.
        emu.set("GameCanvas", "scores", null);
        emu.set("GameCanvas", "scoreNames", null);
        emu.call("GameCanvas", "persistRanks", false);
        // A free-play score lands in table 1.
        assertEquals("BAMPTX", ((String[][]) emu.get("GameCanvas", "scoreNames"))[1][0]);
        assertEquals(score, ((int[][]) emu.get("GameCanvas", "scores"))[1][0]);
    }
}
