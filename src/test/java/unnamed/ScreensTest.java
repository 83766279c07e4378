/*
 * Tests drive the MIDlet through its emulator from start-up to the screens before play. They press
 * keys and then read or set fields on GameCanvas, the current menu and the popup panel by name.
 * Each test starts a new Emu and waits for a state, menu id or popup type before acting, because
 * input takes effect only once the game's own frames have handled it. Saved data is checked by
 * clearing the fields and then calling persistConfig or persistRanks with false; the tests use
 * these calls to read the stores back.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emu.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** The screens before play, through the running MIDlet and its keys. */
public class ScreensTest {

    @Test
    public void startShowsSplashReadsStoresAndOpensLanguageMenu() throws Exception {
        Emu emu = Emu.start();
        // The splash, state 1, must be seen before the language menu, state 2.
        emu.waitFor("the splash", () -> emu.state() == 1);
        emu.waitState(2);
        // On a fresh start the menu has id 0 and lists six languages. A name of "---" at
        // scoreNames[10][9] shows that every ranking slot was filled with placeholders, down to
        // the last row of table 10.
        assertEquals(0, emu.get(emu.menu(), "menuId"));
        assertArrayEquals(new String[] { "English", "Español", "Français", "Italiano", "Português", "Polski" }, emu.labels());
        assertEquals(false, emu.get("GameCanvas", "couldRun"));
        assertEquals("---", ((String[][]) emu.get("GameCanvas", "scoreNames"))[10][9]);
    }

    @Test
    public void languageChoiceLoadsTextsRelabelsAndIsSaved() throws Exception {
        Emu emu = Emu.start();
        emu.waitState(2);
        // Entry 1 is Español, so text 31 (the sound question) must come back in Spanish, which
        // shows the texts were reloaded.
        emu.choose(1);
        emu.waitState(3);
        assertEquals("¿Quieres jugar con sonido?", emu.call("GameCanvas", "getText", 31));
        assertSavedLanguage(emu, 1);

        // Right soft answers the sound question and reaches the title, state 4; key code 53 then
        // opens the main menu, state 5, now labelled in Spanish.
        emu.key(RIGHT_SOFT);
        emu.waitState(4);
        emu.key(53);
        emu.waitState(5);
        assertEquals("Jugar", emu.labels()[0]);
        // Options is menu 2, and its entry 1 leads back to the language menu, id 0. Choosing
        // Français there returns to menu 1 with French labels.
        emu.choose(1);
        emu.waitMenu(2);
        emu.choose(1);
        emu.waitMenu(0);
        emu.choose(2);
        emu.waitMenu(1);
        assertEquals("Jouer", emu.labels()[0]);
        assertSavedLanguage(emu, 2);
    }

    private static void assertSavedLanguage(Emu emu, int index) throws Exception {
        // Setting -1 first means only a successful read of the store can bring back the expected
        // index.
        emu.set("GameCanvas", "languageIndex", -1);
        emu.call("GameCanvas", "persistConfig", false);
        assertEquals(index, emu.i("GameCanvas", "languageIndex"));
    }

    @Test
    public void soundQuestionYesTurnsMusicOnAndNoLeavesItOff() throws Exception {
        // Both answers are tried, each on a new emulator, so the first run cannot leave sound on
        // for the second.
        for (int answer : new int[] { LEFT_SOFT, RIGHT_SOFT }) {
            Emu emu = Emu.start();
            emu.waitState(2);
            emu.key(FIRE);
            emu.waitState(3);
            assertEquals(false, emu.get("GameCanvas", "soundOn"));
            emu.key(answer);
            emu.waitState(4);
            // The title asks the player for track 0, looping; it is taken only with sound on.
            assertEquals(answer == LEFT_SOFT, emu.get("GameCanvas", "soundOn"));
            assertEquals(answer == LEFT_SOFT, emu.get("MidiPlayer", "loop"));
        }
    }

    @Test
    public void titleLeadsToMainMenu() throws Exception {
        Emu emu = Emu.start().toMainMenu();
        emu.waitMenu(1);
        assertArrayEquals(new String[] { "Play", "Options", "Help", "Rankings", "More games", "Exit" }, emu.labels());
    }

    @Test
    public void optionsToggleSoundAndResetClearsProgressAfterAsking() throws Exception {
        Emu emu = Emu.start().toMainMenu();
        emu.choose(1);
        emu.waitMenu(2);
        // The label holds a literal backslash followed by n, not a line break, so the test
        // compares against that form.
        assertEquals("Sound:\\noff", emu.labels()[0]);
        emu.key(FIRE);
        emu.waitFor("sound on", () -> emu.labels()[0].equals("Sound:\\non"));
        emu.key(FIRE);
        emu.waitFor("sound off", () -> emu.labels()[0].equals("Sound:\\noff"));

        // These seeded unlocks and the score in table 2 give the reset something to clear. The
        // reset question is popup type 4, and left soft confirms it.
        emu.set("GameCanvas", "unlockedLevels", new int[] { 1, 1, 1, 0, 0, 0, 0, 0, 0, 0 });
        emu.call("GameCanvas", "insertScore", 2, 300, "ABC");
        emu.choose(2);
        emu.waitFor("the question", () -> emu.i("GameCanvas", "popupType") == 4);
        emu.key(LEFT_SOFT);
        emu.waitFor("the popup closed", () -> emu.i("GameCanvas", "popupType") == -1);
        // After the reset only level 1 stays unlocked, and the top name of table 2 is back to
        // "---".
        assertArrayEquals(new int[] { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, (int[]) emu.get("GameCanvas", "unlockedLevels"));
        assertEquals("---", ((String[][]) emu.get("GameCanvas", "scoreNames"))[2][0]);
        // Clearing the array and reading the store again proves the reset was saved, not only
        // applied in memory.
        emu.set("GameCanvas", "unlockedLevels", new int[10]);
        emu.call("GameCanvas", "persistConfig", false);
        assertArrayEquals(new int[] { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, (int[]) emu.get("GameCanvas", "unlockedLevels"));
    }

    @Test
    public void helpPopupsShowTheirTextsScrollAndClose() throws Exception {
        Emu emu = Emu.start().toMainMenu();
        emu.choose(2);
        emu.waitMenu(3);
        // Help entries 0, 1 and 2 open popup types 5, 6 and 1, showing texts 33, 34 and 32 in that
        // order.
        int[] types = { 5, 6, 1 };
        int[] texts = { 33, 34, 32 };
        for (int k = 0; k < 3; k++) {
            emu.choose(k);
            emu.waitFor("the popup", () -> emu.get("GameCanvas", "popupWindow") != null);
            emu.frames(2);
            Object panel = emu.get("GameCanvas", "popupWindow");
            assertEquals(types[k], emu.i("GameCanvas", "popupType"));
            assertEquals(emu.call("GameCanvas", "getText", texts[k]), emu.get(panel, "text").toString());
            int top = (Integer) emu.get(panel, "scrollY");
            emu.key(DOWN);
            // DOWN lowers scrollY below its first value, and UP must bring it back to exactly that
            // value.
            emu.waitFor("scrolling down", () -> (Integer) emu.get(panel, "scrollY") < top);
            emu.key(UP);
            emu.waitFor("scrolling up", () -> (Integer) emu.get(panel, "scrollY") == top);
            emu.key(RIGHT_SOFT);
            emu.waitFor("the popup closed", () -> emu.i("GameCanvas", "popupType") == -1);
            // Closing a help popup leaves the help menu, id 3, in place for the next entry.
            assertEquals(3, emu.get(emu.menu(), "menuId"));
        }
        // A scroll key in the frame after the popup opens, before its panel is built.
        emu.park();
        emu.tap(FIRE);
        emu.tap(UP);
        emu.frame();
        // The panel must still have been built, so the early UP must not have stopped it.
        assertNotNull(emu.get("GameCanvas", "popupWindow"));
    }

    @Test
    public void rankingsShowElevenTablesWrappingLeftAndRight() throws Exception {
        Emu emu = Emu.start().toMainMenu();
        emu.choose(3);
        emu.waitState(9);
        // Each pair is a key and the categoryIndex expected after it. From 0, RIGHT gives 1 and
        // LEFT gives 0; LEFT again wraps to 10 and RIGHT wraps back to 0, which gives eleven
        // tables.
        int[][] moves = { { RIGHT, 1 }, { LEFT, 0 }, { LEFT, 10 }, { RIGHT, 0 } };
        for (int[] move : moves) {
            emu.key(move[0]);
            emu.waitFor("table " + move[1], () -> emu.i("GameCanvas", "categoryIndex") == move[1]);
        }
        // Right soft leaves the rankings for the main menu, state 5.
        emu.key(RIGHT_SOFT);
        emu.waitState(5);
    }

    @Test
    public void moreGamesAsksThenOpensTheSiteAndQuits() throws Exception {
        List<String> messages = new ArrayList<>();
        // The listener collects the emulator's messages, where the request to open the site is
        // expected to show up.
        Message.addListener((level, title, text, e) -> messages.add(text));
        Emu emu = Emu.start().toMainMenu();
        emu.choose(4);
        emu.waitFor("the question", () -> emu.i("GameCanvas", "popupType") == 2);
        // Declining first checks that the question closes without leaving the game. FIRE then asks
        // again, and left soft accepts.
        emu.key(RIGHT_SOFT);
        emu.waitFor("the popup closed", () -> emu.i("GameCanvas", "popupType") == -1);
        emu.key(FIRE);
        emu.waitFor("the question", () -> emu.i("GameCanvas", "popupType") == 2);
        emu.key(LEFT_SOFT);
        // Accepting must end the MIDlet thread within 20 seconds.
        emu.thread().join(20000);
        assertFalse(emu.thread().isAlive());
        emu.waitFor("the request", () -> messages.toString().contains("http://wap.games-portal.example"));
    }

    @Test
    public void exitAsksThenSavesBothStoresAndEnds() throws Exception {
        Emu emu = Emu.start().toMainMenu();
        emu.choose(5);
        emu.waitFor("the question", () -> emu.i("GameCanvas", "popupType") == 0);
        // Declining exit leaves the game running, so data can be seeded for the save that follows
        // the second, accepted answer.
        emu.key(RIGHT_SOFT);
        emu.waitFor("the popup closed", () -> emu.i("GameCanvas", "popupType") == -1);
        emu.set("GameCanvas", "unlockedLevels", new int[] { 1, 1, 0, 0, 0, 0, 0, 0, 0, 0 });
        emu.call("GameCanvas", "insertScore", 3, 120, "EXIT");
        emu.key(FIRE);
        emu.waitFor("the question", () -> emu.i("GameCanvas", "popupType") == 0);
        emu.key(LEFT_SOFT);
        emu.thread().join(20000);
        assertFalse(emu.thread().isAlive());
        // The fields are cleared after the thread ends, so the values read back can only have come
        // from the save made on exit.
        emu.set("GameCanvas", "unlockedLevels", new int[10]);
        emu.set("GameCanvas", "scores", null);
        emu.set("GameCanvas", "scoreNames", null);
        emu.call("GameCanvas", "persistConfig", false);
        emu.call("GameCanvas", "persistRanks", false);
        assertEquals(1, ((int[]) emu.get("GameCanvas", "unlockedLevels"))[1]);
        assertEquals("EXIT", ((String[][]) emu.get("GameCanvas", "scoreNames"))[3][0]);
    }

    @Test
    public void freeModeStartsAnUnlockedLevelOnly() throws Exception {
        Emu emu = Emu.start().toMainMenu();
        emu.choose(0);
        // Play opens menu 5; its entry 0 leads to the level list, state 8.
        emu.waitMenu(5);
        emu.choose(0);
        emu.waitState(8);
        assertEquals("Level 1", emu.labels()[0]);
        assertEquals("Locked", emu.labels()[1]);
        // Level 2 is locked, so FIRE on it must leave the game in state 8 even after five frames.
        emu.key(DOWN);
        emu.frames(2);
        emu.key(FIRE);
        emu.frames(5);
        assertEquals(8, emu.state());
        emu.key(UP);
        emu.frames(2);
        emu.key(FIRE);
        emu.waitState(7);
        // Level 1 is stored as level 0.
        assertEquals(0, emu.get(emu.level(), "level"));
    }

    @Test
    public void savedLanguageLevelsAndRankingsReadBackAsANewStartReadsThem() throws Exception {
        Emu emu = Emu.start();
        emu.waitState(2);
        emu.choose(2);
        emu.waitState(3);
        emu.set("GameCanvas", "unlockedLevels", new int[] { 1, 1, 1, 1, 0, 0, 0, 0, 0, 0 });
        // Passing true writes the stores; passing false reads them back.
        emu.call("GameCanvas", "persistConfig", true);
        emu.call("GameCanvas", "insertScore", 0, 900, "ABC");
        emu.call("GameCanvas", "insertScore", 4, 250, "ZED");
        // Score 260 goes above the 250 inserted just before it, so table 4 reads TOP, then ZED
        // with 250, then the placeholder "---".
        emu.call("GameCanvas", "insertScore", 4, 260, "TOP");
        emu.call("GameCanvas", "persistRanks", true);

        // Clearing every field before the reads mirrors what a new start has before it loads its
        // stores.
        emu.set("GameCanvas", "languageIndex", -1);
        emu.set("GameCanvas", "unlockedLevels", new int[10]);
        emu.set("GameCanvas", "scores", null);
        emu.set("GameCanvas", "scoreNames", null);
        emu.call("GameCanvas", "persistConfig", false);
        emu.call("GameCanvas", "persistRanks", false);
        assertEquals(2, emu.i("GameCanvas", "languageIndex"));
        assertArrayEquals(new int[] { 1, 1, 1, 1, 0, 0, 0, 0, 0, 0 }, (int[]) emu.get("GameCanvas", "unlockedLevels"));
        String[][] names = (String[][]) emu.get("GameCanvas", "scoreNames");
        int[][] scores = (int[][]) emu.get("GameCanvas", "scores");
        assertEquals("ABC", names[0][0]);
        assertEquals(900, scores[0][0]);
        assertEquals("TOP", names[4][0]);
        assertEquals("ZED", names[4][1]);
        assertEquals(250, scores[4][1]);
        assertEquals("---", names[4][2]);
    }
}
