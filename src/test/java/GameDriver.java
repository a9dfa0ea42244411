import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Vector;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game as the host does (MicroEmulator's Headless runner, DCloop3d as the MIDlet) inside
 * the test JVM, then runs its frames itself, 35 ms each, and presses keys through the host.
 * The emulator holds one MIDlet a JVM: a later start of the game runs in a child JVM
 * ({@link #child}) on the same record stores.
 */
final class GameDriver {
    /**
     * Softkey codes as the host passes them: -6 left, -7 right.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int FIRE = 53;
    static DCloop3d game;
    /** The messages closed during {@link #ride(String, int)}. */
    static final java.util.List<String> messages = new java.util.ArrayList<String>();
    static File home;

    private GameDriver() {
    }

    static File newHome() throws IOException {
        // The unique temp file name is reused as a fresh directory.
        File dir = File.createTempFile("dcloop3d", "");
        dir.delete();
        dir.mkdirs();
        return dir;
    }

    /** Starts the game with its records under {@code dir} and the given app properties ("Unlock-3: 1"). */
    static DCloop3d start(File dir, String... properties) throws Exception {
        home = dir;
        // The records go under user.home, so each test's home keeps its own stores.
        System.setProperty("user.home", dir.getPath());
        File jad = new File(dir, "game.jad");
        FileWriter out = new FileWriter(jad);
        // A minimal descriptor. Extra properties follow, one a line.
        out.write("MIDlet-1: DCloop3d, , DCloop3d\nMIDlet-Name: DCloop3d\nMIDlet-Vendor: test\nMIDlet-Version: 1.0\n");
        for (String property : properties) {
            out.write(property + "\n");
        }
        out.close();
        Headless.main(new String[]{"--appclassloader", "system", "--rms", "file", "--resizableDevice", "240", "320",
                "--logCallLocation", "false", "DCloop3d", "--propertiesjad", jad.getPath()});
        // Waits up to 5 s (500 × 10 ms) for the game and its loop thread to exist.
        for (int i = 0; i < 500 && (AppHolder.getInstance() == null || field(AppHolder.getInstance(), "loop") == null); i++) {
            Thread.sleep(10);
        }
        game = (DCloop3d) AppHolder.getInstance();
        // The test runs the frames: the game's own loop is stopped.
        Thread loop = (Thread) field(game, "loop");
        set(game, "loop", null);
        loop.join();
        frames(2);
        return game;
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            game.frame(35);
        }
    }

    /** Hands a key event to the host and waits until it reaches the game's queue. */
    private static void post(int code, boolean press) throws Exception {
        Vector events = (Vector) field(game, "events");
        // The event count before the key shows when the host has queued it. The wait lasts at most
        // 1 s (200 × 5 ms).
        int before = events.size();
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        if (press) {
            display.keyPressed(code);
        } else {
            display.keyReleased(code);
        }
        boolean softkey = code == LEFT_SOFT || code == RIGHT_SOFT;
        // A softkey is not queued on release, or while no command is shown on its side. Waiting
        // for it would cost the full second.
        boolean queued = !softkey || press && Platform.getShownCommand(code == LEFT_SOFT ? 0 : 1) >= 0;
        for (int i = 0; queued && events.size() == before && i < 200; i++) {
            Thread.sleep(5);
        }
    }

    private static void send(int code, boolean press) throws Exception {
        post(code, press);
        // One frame after each event lets the game take it from the queue.
        game.frame(35);
    }

    /** A key pressed and released, as a player taps it. */
    static void key(int code) throws Exception {
        send(code, true);
        send(code, false);
    }

    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            key(code);
        }
    }

    /** A key held for {@code n} frames. */
    static void hold(int code, int n) throws Exception {
        send(code, true);
        frames(n);
        send(code, false);
    }

    static void left() throws Exception {
        key(LEFT_SOFT);
    }

    static void right() throws Exception {
        key(RIGHT_SOFT);
    }

    /** From a first start's language list to the main menu: English, sound on, the demo skipped. */
    static void toMainMenu() throws Exception {
        key(FIRE);
        frames(3);
        left();
        frames(100);
        left();
        frames(20);
        key(FIRE);
        if (!waitScreen(2, 20)) {
            throw new AssertionError("no main menu");
        }
    }

    /** From the main menu: Play (through the first-ride pages the first time) to world {@code world}'s level list. */
    static void toLevelList(int world) throws Exception {
        choose(1);
        if (waitScreen(25, 3)) {
            left();
            waitScreen(27, 3);
            left();
        }
        if (!waitScreen(8, 5)) {
            throw new AssertionError("no world list");
        }
        choose(2 * world + 1);
        if (!waitScreen(9, 5)) {
            throw new AssertionError("no level list");
        }
    }

    /**
     * From the level list: rides level {@code level} of the world shown with the input recorded for
     * it, then skips the bonus replay; ends on the results page (11), or on page 12 after a crash.
     */
    static void rideLevel(int level, String input) throws Exception {
        choose(level + 1);
        if (!waitScreen(23, 10)) {
            throw new AssertionError("no level page");
        }
        left();
        ride(input, 10000);
        if ((Boolean) field(DCloop3d.class, "inReplay")) {
            if (inDialog()) {
                left();
            }
            left();
        }
        if (!waitScreen(11, 10) && !waitScreen(12, 10)) {
            throw new AssertionError("no results");
        }
    }

    /**
     * From the results page: OK, Continue, then OK to each page or message that follows until a list
     * (or page 22) shows; returns the texts of those pages.
     */
    static String continueAfterRide() throws Exception {
        left();
        waitScreen(12, 5);
        choose(1);
        StringBuilder pages = new StringBuilder();
        for (int n = 0; n < 10 && screen() != 9 && screen() != 8 && screen() != 22; n++) {
            pages.append(text(inDialog() ? (Menu) field(DCloop3d.class, "messagePanel") : page(screen())));
            left();
            frames(2);
        }
        return pages.toString();
    }

    /** Moves the current page's selection to {@code index} with the keys, then activates it. */
    static void choose(int index) throws Exception {
        Menu page = page(screen());
        // At most 30 steps. 56 moves the selection down and 50 moves it up.
        for (int i = 0; i < 30 && page.selected != index; i++) {
            key(page.selected < index ? 56 : 50);
        }
        if (page.selected != index) {
            throw new AssertionError("cannot select " + index + " on screen " + screen() + " in state " + state());
        }
        key(FIRE);
        frames(2);
    }

    static boolean inDialog() throws Exception {
        return (Boolean) field(DCloop3d.class, "inDialog");
    }

    /** The input of track {@code track} in rides.txt, tick by tick. */
    static String ride(int track) throws Exception {
        java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(
                GameDriver.class.getResourceAsStream("/rides.txt")));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.startsWith(track + " ")) {
                // The input is the line's last space-separated field.
                return line.substring(line.lastIndexOf(' ') + 1);
            }
        }
        throw new AssertionError("no ride " + track);
    }

    /**
     * Rides the round now in play as a player does: keys 6 and 4 held tick by tick as the input
     * says ("6x150,0x20,4x15"), in 20 ms frames; each message is closed with OK. Returns when the
     * ride is over (the bonus phase begins or the game leaves the ride), at most {@code max} frames.
     */
    static void ride(String input, int max) throws Exception {
        StringBuilder ticks = new StringBuilder();
        for (String run : input.split(",")) {
            // A run "6x150" gives '6' 150 times. Only the run's first character counts as the key.
            for (int n = Integer.parseInt(run.substring(run.indexOf('x') + 1)); n > 0; n--) {
                ticks.append(run.charAt(0));
            }
        }
        int held = 0;
        int tick = 0;
        for (int n = 0; n < max && state() == 2 && !(Boolean) field(DCloop3d.class, "inReplay"); n++) {
            if (inDialog()) {
                messages.add(text((Menu) field(DCloop3d.class, "messagePanel")));
                // OK closes the message; the key held before it is pressed again in the same frame.
                post(LEFT_SOFT, true);
                post(LEFT_SOFT, false);
                // With held at 0, the check below presses the wanted key again.
                held = 0;
            }
            // Past the end of the input no key is held.
            char c = tick < ticks.length() ? ticks.charAt(tick) : '0';
            int want = c == '6' ? 54 : c == '4' ? 52 : 0;
            if (want != held) {
                if (held != 0) {
                    post(held, false);
                }
                if (want != 0) {
                    post(want, true);
                }
                held = want;
            }
            // Only frames that start in gameState other than 0 use up a tick, so menu frames do
            // not shift the input.
            boolean riding = Round.gameState != 0;
            game.frame(20);
            if (riding) {
                tick++;
            }
        }
        if (held != 0) {
            post(held, false);
        }
    }

    /** Runs frames until the game shows {@code screen} in the menu state, at most {@code max} frames. */
    static boolean waitScreen(int screen, int max) throws Exception {
        for (int i = 0; i < max; i++) {
            // A pendingState of -1 means no screen change is still on its way.
            if (state() == 0 && screen() == screen && (Integer) field(DCloop3d.class, "pendingState") == -1) {
                return true;
            }
            game.frame(35);
        }
        return false;
    }

    static int screen() throws Exception {
        return (Integer) field(DCloop3d.class, "currentScreen");
    }

    static int state() throws Exception {
        return (Integer) field(DCloop3d.class, "state");
    }

    /** The page the game shows: the score board, the menu panel, the dialog or a screen. */
    static Menu shown() throws Exception {
        switch (state()) {
            case 4:
                return (Menu) field(field(DCloop3d.class, "pauseMenu"), "page");
            case 5:
                return (Menu) field(Dialog.class, "page");
            case 10:
                return (Menu) field(field(DCloop3d.class, "menuPanel"), "page");
            default:
                return page(screen());
        }
    }

    static Menu page(int screen) throws Exception {
        return ((Menu[]) field(DCloop3d.class, "screens"))[screen];
    }

    /** The title and every text of a page, one a line. */
    static String text(Menu page) throws Exception {
        StringBuilder all = new StringBuilder();
        all.append(field(page, "title")).append('\n');
        for (String item : (String[]) field(page, "texts")) {
            if (item != null) {
                all.append(item).append('\n');
            }
        }
        return all.toString();
    }

    private static Field find(Object owner, String name) throws Exception {
        // Walks up the superclasses. A Class owner means a static field.
        for (Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass(); ; type = type.getSuperclass()) {
            try {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if (type.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    static Object field(Object owner, String name) throws Exception {
        return find(owner, name).get(owner instanceof Class ? null : owner);
    }

    /** Calls a method of the game's by name, private ones too (int arguments as int). */
    static Object call(Class<?> type, String name, Object... args) throws Exception {
        for (java.lang.reflect.Method m : type.getDeclaredMethods()) {
            // Takes the first method with the name and argument count, and calls it as a static
            // method.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        find(owner, name).set(owner instanceof Class ? null : owner, value);
    }

    /**
     * Plays a start of the game in a child JVM on the records under {@code dir}: each step a key
     * code, "L"/"R" for the softkeys, "f50" for 50 frames, "h54x300" for key 54 held 300 frames or
     * "p" to print the page shown. Returns what the child printed.
     */
    static String child(File dir, String... steps) throws Exception {
        // The child runs this class's main with the directory, then the steps.
        String[] command = new String[steps.length + 5];
        command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = "GameDriver";
        command[4] = dir.getPath();
        System.arraycopy(steps, 0, command, 5, steps.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        java.io.InputStream in = process.getInputStream();
        // The output is read to its end before waitFor, so a full pipe cannot hold the child.
        for (int c; (c = in.read()) >= 0; ) {
            out.write(c);
        }
        if (process.waitFor() != 0) {
            throw new AssertionError("the child start failed: " + out);
        }
        return out.toString("UTF-8");
    }

    public static void main(String[] args) throws Exception {
        start(new File(args[0]));
        for (int i = 1; i < args.length; i++) {
            String step = args[i];
            if (step.equals("L")) {
                left();
            } else if (step.equals("R")) {
                right();
            } else if (step.startsWith("f")) {
                frames(Integer.parseInt(step.substring(1)));
            } else if (step.startsWith("h")) {
                int x = step.indexOf('x');
                hold(Integer.parseInt(step.substring(1, x)), Integer.parseInt(step.substring(x + 1)));
            } else if (step.equals("p")) {
                System.out.println(text(shown()));
            } else {
                key(Integer.parseInt(step));
            }
        }
        // Exits explicitly, ending the emulator's threads with the child.
        System.exit(0);
    }
}
