package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs Main.UngaMIDlet in MicroEmulator's headless runner and reaches the game's classes through
 * the MIDlet's own class loader, the one that rewrites them as the emulator window does.
 */
final class Emu {
    final ClassLoader loader;
    final Object canvas;

    private Emu(ClassLoader loader) throws Exception {
        this.loader = loader;
        // Read through the MIDlet's loader, so this is the game's own class and not a copy loaded
        // by the test's loader.
        this.canvas = get("Main.UngaMIDlet", "game_Canvas");
    }

    /** Starts a new MIDlet, with record stores in memory, and waits for its canvas thread. */
    static Emu start() throws Exception {
        // The previous MIDlet is remembered, so a second start in the same JVM waits for the new
        // one.
        Object old = MIDletBridge.getCurrentMIDlet();
        // These canvas threads already ran before this start, so thread() can single out the new
        // one.
        java.util.Set<Thread> before = canvasThreads();
        Thread t = new Thread(() -> Headless.main(new String[] { "--rms", "memory", "Main.UngaMIDlet" }));
        // Daemon, so the emulator's thread does not keep the JVM alive once the tests end.
        t.setDaemon(true);
        t.start();
        long end = System.currentTimeMillis() + 20000;
        Object midlet;
        // Waits up to 20 s for a new Main.UngaMIDlet whose static game_Canvas has been set.
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == old || midlet == null
                || !midlet.getClass().getName().equals("Main.UngaMIDlet")
                || field(midlet.getClass(), "game_Canvas").get(null) == null) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the MIDlet did not start");
            Thread.sleep(20);
        }
        Emu emu = new Emu(midlet.getClass().getClassLoader());
        emu.before = before;
        emu.thread();
        return emu;
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    Class<?> cls(String name) throws Exception {
        // A name without a dot is taken from package unnamed and is initialised through the game's
        // loader.
        return Class.forName(name.indexOf('.') < 0 ? "unnamed." + name : name, true, loader);
    }

    Object get(String cls, String name) throws Exception {
        return field(cls(cls), name).get(null);
    }

    Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    int i(String cls, String name) throws Exception {
        return ((Number) get(cls, name)).intValue();
    }

    void set(String cls, String name, Object value) throws Exception {
        field(cls(cls), name).set(null, value);
    }

    void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    /** Calls a method by name and argument count, on a class name (static) or an object. */
    Object call(Object target, String name, Object... args) throws Exception {
        // A String target is read as a class name, so a String object cannot be the target of an
        // instance call.
        Class<?> c = target instanceof String ? cls((String) target) : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // The first method with this name and argument count wins, searching the subclass
                // first. Overloads with the same count are not told apart.
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof String ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    int state() throws Exception {
        return i("GameCanvas", "state");
    }

    /** Presses and releases a key as the emulator sends it, with frames of the game between. */
    void key(int code) throws Exception {
        // Two passes of the loop run between press and release, so the game sees the key held.
        call(canvas, "keyPressed", code);
        frames(2);
        call(canvas, "keyReleased", code);
    }

    /** Waits for n passes of the canvas loop, which sets the clock twice a pass. */
    void frames(int n) throws Exception {
        // Each pass changes now twice, so n passes mean 2n changes, each awaited for up to 5 s.
        for (int k = 0; k < 2 * n; k++) {
            long start = (Long) get("GameCanvas", "now");
            long end = System.currentTimeMillis() + 5000;
            while ((Long) get("GameCanvas", "now") == start) {
                if (System.currentTimeMillis() > end) throw new AssertionError("the canvas thread stopped");
                Thread.sleep(5);
            }
        }
    }

    /** From the language menu of a first start to the main menu: English, sound off, title. */
    Emu toMainMenu() throws Exception {
        waitState(2);
        key(FIRE);
        waitState(3);
        key(RIGHT_SOFT);
        waitState(4);
        // Key 53, the 5 key, counts as fire and leaves the title.
        key(53);
        waitState(5);
        return this;
    }

    /**
     * Parks the canvas thread in its frame pacing sleep, so that the test runs the frames itself
     * with its own clock: frame() then does what one pass of GameCanvas.run does.
     */
    void park() throws Exception {
        long stableSince = System.currentTimeMillis();
        long last = (Long) get("GameCanvas", "now");
        // Pushing lastFrameTime far ahead keeps the pacing sleep going. The thread counts as
        // parked only after now stays unchanged for 400 ms, and any change restarts that wait.
        while (System.currentTimeMillis() - stableSince < 400) {
            set(canvas, "lastFrameTime", System.currentTimeMillis() + 1000000000L);
            Thread.sleep(20);
            long now = (Long) get("GameCanvas", "now");
            if (now != last) {
                last = now;
                stableSince = System.currentTimeMillis();
            }
        }
        Object image = call("javax.microedition.lcdui.Image", "createImage", 128, 160);
        graphics = call(image, "getGraphics");
    }

    private Object graphics;
    /**
     * Indexed by state number, so the order must follow the states. State 6 has no update call
     * here.
     */
    private static final String[] UPDATES = { "updateLoading", "updateSplash", "updateLanguageMenu", "updateSoundQuestion",
            "updateTitle", "updateMainMenu", null, "updatePlay", "updateLevelSelect", "updateRankings" };

    void frame() throws Exception {
        set("GameCanvas", "now", (Long) get("GameCanvas", "now") + 90);
        // Keep these calls in the order of one pass of GameCanvas.run. resetPressed comes after
        // the update, so a press made before frame() reaches only this frame's update.
        String update = UPDATES[state()];
        if (update != null) call(canvas, update);
        call("FontSelector", "update");
        call("KeyInput", "resetPressed");
        call("MidiPlayer", "update");
        call(canvas, "paint", graphics);
    }

    /** In a parked run: a key pressed for one frame. */
    void tap(int code) throws Exception {
        call(canvas, "keyPressed", code);
        frame();
        call(canvas, "keyReleased", code);
    }

    /** In a parked run: frames until the condition holds, at most max. */
    void run(String what, int max, Callable<Boolean> condition) throws Exception {
        for (int k = 0; !condition.call(); k++) {
            // When a level with a player exists, the failure message includes the player's
            // position and state.
            if (k == max) throw new AssertionError("no " + what + " in " + max + " frames" + (level() != null && get(level(), "player") != null ? ", player at " + player(0) + "," + player(1) + " state " + player(2) : ""));
            frame();
        }
    }

    Object level() throws Exception {
        return get("GameCanvas", "currentLevel");
    }

    /** Of the level's player, Actor2: 0 x, 1 y (up), 2 state. */
    int player(int what) throws Exception {
        Object actor = get(level(), "player");
        return what == 2 ? (Integer) get(actor, "state") : ((int[]) get(actor, "pos"))[what];
    }

    Object rope(int i) throws Exception {
        return ((Object[]) get(get(level(), "board"), "actors"))[i];
    }

    int ropeInt(int i, String field) throws Exception {
        Object value = get(rope(i), field);
        // Booleans come back as 1 or 0, so direction and reversing compare as ints.
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : (Integer) value;
    }

    /** Walks the player to x, within two pixels, facing the way it walked last. */
    void walkTo(int x) throws Exception {
        int key = player(0) < x ? RIGHT : LEFT;
        call(canvas, "keyPressed", key);
        run("walk to " + x, 1000, () -> Math.abs(player(0) - x) <= 2);
        call(canvas, "keyReleased", key);
        // One more frame, so the release is taken before the next step.
        frame();
    }

    /**
     * Jumps onto rope i from its left: stands 30 pixels left of its anchor facing it and jumps
     * just after the rope, swinging back from the left, has passed the player's head.
     */
    void catchRope(int i) throws Exception {
        int[] anchor = (int[]) get(rope(i), "anchor");
        // Retries until the player is in state 3 on rope i, at most 20 times.
        for (int tries = 0; player(2) != 3 || (Integer) get(level(), "selectedIndex") != i; tries++) {
            if (tries == 20) throw new AssertionError("rope " + i + " not caught");
            walkTo(anchor[0] - 30);
            // A direction of 0 gets a tap right, turning the player toward the rope.
            if ((Integer) get(get(level(), "player"), "direction") == 0) tap(RIGHT);
            run("the rope coming back", 200, () -> {
                int[] tip = (int[]) get(rope(i), "tip");
                // The x where the rope line crosses height 36, taken as the player's head. Anchor
                // 100,105 and tip 80,15 give 100 + (-20 * 69) / 90 = 85. A tip at or above 36
                // gives -1000, which never matches.
                int cross = tip[1] < 36 ? anchor[0] + (tip[0] - anchor[0]) * (anchor[1] - 36) / (anchor[1] - tip[1]) : -1000;
                return ropeInt(i, "direction") == 0 && ropeInt(i, "reversing") == 1 && cross >= player(0) + 2 && cross <= player(0) + 12;
            });
            tap(FIRE);
            // The jump, state 2, must end within 20 frames.
            run("the jump's end", 20, () -> player(2) != 2);
            if (player(2) == 3 && (Integer) get(level(), "selectedIndex") != i) {
                // Caught a neighbour: slide down it and drop.
                call(canvas, "keyPressed", DOWN);
                run("the drop", 100, () -> player(2) == 0);
                call(canvas, "keyReleased", DOWN);
            }
        }
    }

    /** Lets go of rope i once it swings out to the given side (0 left, 1 right) past phase 25. */
    void release(int i, int side) throws Exception {
        run("the swing", 300, () -> ropeInt(i, "direction") == side && ropeInt(i, "reversing") == 0
                && ropeInt(i, "phase") >= 25);
        tap(FIRE);
    }

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    Object menu() throws Exception {
        return get("GameCanvas", "menu");
    }

    String[] labels() throws Exception {
        return (String[]) get(menu(), "itemLabels");
    }

    /** Waits for the menu with this id to be open in the current state. */
    void waitMenu(int id) throws Exception {
        waitFor("menu " + id, () -> (Integer) get(menu(), "menuId") == id);
        // One more pass, so the newly opened menu takes the keys that follow.
        frames(1);
    }

    /** Moves the cursor down n items and chooses it with fire. */
    void choose(int n) throws Exception {
        for (int k = 0; k < n; k++) key(DOWN);
        key(FIRE);
    }

    private static java.util.Set<Thread> canvasThreads() {
        java.util.Set<Thread> threads = new java.util.HashSet<>();
        // A thread counts as a canvas thread while GameCanvas.run is on its stack.
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
            for (StackTraceElement frame : e.getValue())
                if (frame.getClassName().equals("unnamed.GameCanvas") && frame.getMethodName().equals("run")) threads.add(e.getKey());
        return threads;
    }

    private java.util.Set<Thread> before;
    private Thread thread;

    /** The canvas thread of this MIDlet, found as the one that did not run before it started. */
    Thread thread() throws Exception {
        waitFor("the canvas thread", () -> {
            java.util.Set<Thread> now = canvasThreads();
            now.removeAll(before);
            // The first new thread found is kept; later calls return it unchanged.
            if (thread == null && !now.isEmpty()) thread = now.iterator().next();
            return thread != null;
        });
        return thread;
    }

    /** Waits for the screen change to settle on the given state with its menu open. */
    void waitState(int state) throws Exception {
        waitFor("state " + state, () -> state() == state);
        // Two passes, so the new screen has run before keys are sent.
        frames(2);
    }
}
