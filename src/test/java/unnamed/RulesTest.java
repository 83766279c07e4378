/*
 * Checks the rules behind key input, segment crossing, fixed-point math, menu scrolling and
 * rankings. A single emulator is started for the whole class and parked, so the game loop runs no
 * passes while the tests call into the game. KeyInput, MathUtil and FixedMath are called directly.
 * Menu and GameCanvas are reached by name through the MIDlet's class loader, so their static
 * tables are the ones the running game holds.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that play and the screens rest on, grouped by part. */
public class RulesTest {

    /**
     * Shared by every test and started once.
     */
    private static Emu emu;

    @BeforeClass
    public static void start() throws Exception {
        emu = Emu.start();
        emu.waitState(2);
        emu.park();
    }

    @Test
    public void keyCodesMapToTheirChecksAndAPressIsTakenOnce() {
        KeyInput keys = new KeyInput();
        // Each pair is a key code and the index of the only check that must be true. Both 50 and
        // -1 report up, and the soft keys have no digit alias.
        int[][] pressed = { { -1, 0 }, { 50, 0 }, { -2, 1 }, { 56, 1 }, { -3, 2 }, { 52, 2 }, { -4, 3 }, { 54, 3 },
                { -5, 4 }, { 53, 4 }, { -6, 5 }, { -7, 6 } };
        for (int[] p : pressed) {
            // Clears earlier presses so only this press is seen.
            KeyInput.resetPressed();
            keys.press(p[0]);
            boolean[] checks = { KeyInput.wasUpPressed(), KeyInput.wasDownPressed(), KeyInput.wasLeftPressed(),
                    KeyInput.wasRightPressed(), KeyInput.wasFirePressed(), KeyInput.wasLeftSoftPressed(),
                    KeyInput.wasRightSoftPressed() };
            for (int c = 0; c < checks.length; c++) assertEquals("key " + p[0] + " check " + c, c == p[1], checks[c]);
            keys.release(p[0]);
        }
        // Fire, 5 and the left soft key accept; the first check that matches takes the press.
        for (int code : new int[] { -5, 53, -6 }) {
            KeyInput.resetPressed();
            keys.press(code);
            assertTrue(KeyInput.wasAcceptPressed());
            // False the second time, because the first call consumed the press.
            assertFalse(KeyInput.wasAcceptPressed());
            keys.release(code);
        }
        KeyInput.resetPressed();
        keys.press(-3);
        assertTrue(keys.isLeftHeld());
        // A held arrow reports no pressed digit, so the result is -1.
        assertEquals(-1, KeyInput.pollPressedKey());
        keys.release(-3);
        assertFalse(keys.isLeftHeld());
        KeyInput.resetPressed();
        keys.press(48);
        // Code 48 gives 0, so a digit key reports its digit.
        assertEquals(0, KeyInput.pollPressedKey());
        keys.release(48);
        // Leaves no press behind, because this state is static and later tests share it.
        KeyInput.resetPressed();
    }

    @Test
    public void segmentsIntersectOnlyWhereTheyCrossAtAnyCoordinates() {
        // Segments are x1, y1, x2, y2. The vertical at x 10, from y 0 to 10, meets y 5 at (10, 5).
        assertArrayEquals(new int[] { 10, 5 }, MathUtil.intersectLines(new int[] { 10, 0, 10, 10 }, new int[] { 0, 5, 20, 5 }));
        // Ending at y 4, the segment does not reach y 5, so the result is null even though the
        // lines would meet if extended.
        assertNull(MathUtil.intersectLines(new int[] { 10, 0, 10, 4 }, new int[] { 0, 5, 20, 5 }));
        // A rope far to the left of the player's line, at the sizes of a long level.
        assertNull(MathUtil.intersectLines(new int[] { 115, 105, 20, 15 }, new int[] { 600, 36, 612, 36 }));
        // At y 36 this rope is at x of about 802, inside 795 to 807, so the two cross.
        assertNotNull(MathUtil.intersectLines(new int[] { 810, 105, 800, 15 }, new int[] { 795, 36, 807, 36 }));
    }

    @Test
    public void fixedPointRoundsNegativesAndGivesSinesAndLogsAcrossTheirRange() {
        // Values are scaled by 4096. -410 is about -0.1 and gives 0, while -0.5 and -1.5 give -1
        // and -2, away from zero; a shift right by 12 would give -1 for -410.
        assertEquals(0, FixedMath.toInt(-410));
        assertEquals(-1, FixedMath.toInt(-2048));
        assertEquals(-2, FixedMath.toInt(-6144));
        // Against the degrees the code maps an angle to: 714 per ten degrees.
        for (int angle = 0; angle <= 25736; angle += 7) {
            // Integer division comes first: angle 714 gives 100, which is 10.0 degrees. The last
            // angle tried, 25732, gives 360.3 degrees.
            double degrees = (angle * 100 / 714) / 10.0;
            assertEquals("angle " + angle, Math.sin(Math.toRadians(degrees)) * 4096, FixedMath.sin(angle), 12);
        }
        // These run from about 0.01 to 100 in real terms. 4096, which stands for 1.0, must give
        // about 0.
        for (int value : new int[] { 41, 410, 2048, 3000, 4096, 10000, 409600 })
            assertEquals("ln " + value, Math.log(value / 4096.0) * 4096, FixedMath.ln(value), 40);
    }

    @Test
    public void menuSelectionScrollsItsWindowAndWraps() throws Exception {
        Object menu = emu.cls("Menu").getConstructor().newInstance();
        emu.call(menu, "open", 1);
        assertEquals(4, emu.get(menu, "visibleCount"));
        for (int k = 0; k < 4; k++) emu.call(menu, "moveSelection", 1);
        assertEquals(4, emu.get(menu, "selected"));
        // Selection 4 lies past a window of 4 that starts at 0, so the window scrolls to start at
        // 1.
        assertEquals(1, emu.get(menu, "firstVisible"));
        emu.call(menu, "moveSelection", 1);
        emu.call(menu, "moveSelection", 1);
        // Six moves from 0 wrap back to 0, so menu 1 has six items, and the window returns to the
        // top.
        assertEquals(0, emu.get(menu, "selected"));
        assertEquals(0, emu.get(menu, "firstVisible"));
        emu.call(menu, "moveSelection", 0);
        // Direction 0 moves up. From 0 it wraps to the last item, 5, and the window ends there,
        // starting at 2.
        assertEquals(5, emu.get(menu, "selected"));
        assertEquals(2, emu.get(menu, "firstVisible"));
        emu.call(menu, "open", 2);
        emu.call(menu, "moveSelection", 0);
        // Moving up from 0 lands on 2, so menu 2 has three items and its window stays at 0.
        assertEquals(2, emu.get(menu, "selected"));
        assertEquals(0, emu.get(menu, "firstVisible"));
    }

    @Test
    public void rankingsInsertBelowEqualScoresAndDropTheTenth() throws Exception {
        emu.call("GameCanvas", "initRanks");
        for (int k = 0; k < 10; k++) emu.call("GameCanvas", "insertScore", 5, 100 * (k + 1), "P" + k);
        String[] names = ((String[][]) emu.get("GameCanvas", "scoreNames"))[5];
        int[] scores = ((int[][]) emu.get("GameCanvas", "scores"))[5];
        // Highest first: P9's 1000 is at the top and 100 at the bottom.
        assertEquals("P9", names[0]);
        assertEquals(100, scores[9]);
        // 101 beats the bottom 100 and takes slot 9; an equal 100 finds no slot.
        assertEquals(9, emu.call("GameCanvas", "findRankSlot", 5, 101));
        assertEquals(-1, emu.call("GameCanvas", "findRankSlot", 5, 100));
        // Goes in below the existing 500 at slot 5, and the bottom 100 drops. The arrays fetched
        // earlier see this, so insertion shifts entries within the same arrays.
        emu.call("GameCanvas", "insertScore", 5, 500, "TIE");
        assertEquals("P4", names[5]);
        assertEquals("TIE", names[6]);
        assertEquals(200, scores[9]);
        // Below the whole table, 50 finds no slot and changes nothing.
        emu.call("GameCanvas", "insertScore", 5, 50, "LOW");
        assertEquals(200, scores[9]);
    }
}
