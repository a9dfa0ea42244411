/*
 * Serves the game's handset needs through static calls: screen size from the app's canvas, text
 * tables parsed from numbered resources, numbered resources, single-record stores, key mapping,
 * softkey labels painted over each frame, and one MIDI player at a time. The static state ties the
 * calls together: getText loads the current language on first use, setMenuItem registers a
 * command's label and icon before startTransition shows that command on a side, and drawOverlay
 * reads both together with the saving flag. playSound plays only while setEnabled(true) is in
 * force and the sound state is nonzero.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The handset services the game asks for by number: screen size, text tables, resources, records,
 * keys, softkeys, sound and the app's feature switches.
 *
 * <p>Text tables are the resources {@code /lang0}, {@code /lang1}, ...: UTF-8, the first line the
 * language's own name, then one {@code id=text} line a text, where {@code \n} is a line break and
 * {@code %0}, {@code %1}, ... are filled by {@link #format(String, String[])}.</p>
 */
public final class Platform {
    /**
     * Id of the text taken from each language's table as its "Select" label in the language list.
     */
    private static final int SELECT_TEXT = 171;
    /**
     * Table of the current language, indexed by text id; null until setLanguage runs or getText
     * first needs it.
     */
    private static String[] texts;
    private static int language;
    private static String[][] languages;
    private static int fontStyle = -1;

    /**
     * Indexed by command number, so commands run from 0 to 14.
     */
    private static final int[] commandText = new int[15];
    private static final Image[] commandIcon = new Image[15];
    /**
     * Index 0 is the left side and 1 the right; -1 means nothing is shown on that side.
     */
    private static final int[] shownCommand = {-1, -1};
    /**
     * A text set here replaces the shown command's label and icon until the next startTransition
     * on that side.
     */
    private static final String[] sideText = new String[2];

    private static Player player;
    private static int soundState;
    private static int vibeState;
    private static boolean audioEnabled;
    private static boolean saving;

    private Platform() {
    }

    public static int getScreenWidth() {
        return AppHolder.getInstance().getCanvas().getWidth();
    }

    public static int getScreenHeight() {
        return AppHolder.getInstance().getCanvas().getHeight();
    }

    // --- Texts ---

    private static String[] readTable(int index, String[] name) {
        InputStream in = Platform.class.getResourceAsStream("/lang" + index);
        if (in == null) {
            return null;
        }
        // Starts with 200 slots; a larger id grows the array to id + 50, so id 230 gives 280
        // slots. Ids with no line stay null, and getText turns them into "".
        String[] table = new String[200];
        try {
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            boolean first = true;
            // Reads one char at a time; a line ends at '\n' or at end of stream, so a last line
            // without a newline still counts, and '\r' is dropped so CRLF files parse the same.
            for (int c = reader.read(); ; c = reader.read()) {
                if (c != '\n' && c != -1) {
                    if (c != '\r') {
                        line.append((char) c);
                    }
                    continue;
                }
                String text = line.toString();
                line.setLength(0);
                int eq = text.indexOf('=');
                // The first line is always the language's name, even if it holds '='.
                if (first) {
                    name[0] = text;
                    first = false;
                } else if (eq > 0) {
                    int id = Integer.parseInt(text.substring(0, eq).trim());
                    if (id >= table.length) {
                        String[] grown = new String[id + 50];
                        System.arraycopy(table, 0, grown, 0, table.length);
                        table = grown;
                    }
                    // The two characters backslash and n in the file become a real line break.
                    table[id] = replace(text.substring(eq + 1), "\\n", "\n");
                }
                if (c == -1) {
                    break;
                }
            }
            in.close();
        } catch (IOException e) {
        }
        return table;
    }

    /** One row a language: its own name and "Select" in that language. */
    public static String[][] getOptionTable() {
        // Built once and cached: it probes /lang0, /lang1, ... and stops at the first missing
        // resource, so a gap in the numbering hides every later language.
        if (languages == null) {
            Vector rows = new Vector();
            String[] name = new String[1];
            String[] table;
            while ((table = readTable(rows.size(), name)) != null) {
                rows.addElement(new String[]{name[0], table[SELECT_TEXT]});
            }
            languages = new String[rows.size()][];
            rows.copyInto(languages);
        }
        return languages;
    }

    public static void setLanguage(int index) {
        // An index outside the list falls back to language 0.
        if (index < 0 || index >= getOptionTable().length) {
            index = 0;
        }
        language = index;
        texts = readTable(index, new String[1]);
    }

    public static int getLanguage() {
        return language;
    }

    public static String getText(int id) {
        // Lazy load on first use, of the language in the field (0 unless set).
        if (texts == null) {
            setLanguage(language);
        }
        String text = id >= 0 && id < texts.length ? texts[id] : null;
        return text != null ? text : "";
    }

    private static String replace(String text, String mark, String by) {
        StringBuffer out = new StringBuffer();
        int from = 0;
        // Searching resumes after each inserted text, so that text is never rescanned; e.g.
        // replace("x%0y%0", "%0", "A") gives "xAyA".
        for (int at; (at = text.indexOf(mark, from)) >= 0; from = at + mark.length()) {
            out.append(text.substring(from, at)).append(by);
        }
        return out.append(text.substring(from)).toString();
    }

    /** Fills the placeholders %0, %1, ... with the arguments in order. */
    public static String format(String text, String[] args) {
        // Highest index first, so with 11 arguments "%10" becomes args[10] before "%1" could match
        // its prefix and leave args[1] followed by "0".
        for (int i = args.length - 1; i >= 0; i--) {
            text = replace(text, "%" + i, args[i]);
        }
        return text;
    }

    /** Style of the pages' text; a negative style keeps the plain system font. */
    public static void setFontStyle(int style) throws IOException {
        // Read by getFont for every non-bold text.
        fontStyle = style;
    }

    static Font getFont(boolean bold) {
        // Bold ignores the stored style; otherwise a negative stored style means plain. The face
        // is always the system face in the small size.
        int style = bold ? Font.STYLE_BOLD : fontStyle < 0 ? Font.STYLE_PLAIN : fontStyle;
        return Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_SMALL);
    }

    // --- Resources and records ---

    public static Image loadImage(int id) {
        try {
            // Images are resources named by bare number at the root, such as "/12"; a missing one
            // gives null.
            return Image.createImage("/" + id);
        } catch (IOException e) {
            return null;
        }
    }

    public static DataInputStream openStream(int id) throws IOException {
        // Unlike loadImage, a missing resource raises IOException, which playSound's catch turns
        // into silence.
        InputStream in = Platform.class.getResourceAsStream("/" + id);
        if (in == null) {
            throw new IOException("no resource " + id);
        }
        return new DataInputStream(in);
    }

    /**
     * Each store keeps a single record: the first save adds record 1 (the first id RMS assigns),
     * later saves overwrite it. Any failure is swallowed, leaving the earlier data in place.
     */
    public static void saveData(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static byte[] loadData(String name) {
        try {
            // false means the store is not created: a store never saved throws, and null comes
            // back.
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /** The app property {@code Unlock-n}, or null when the feature is off. */
    public static String hasUnlock(int n) {
        // getAppProperty gives null when the JAD lacks the property, so any value, such as
        // "Unlock-3: 1", turns the feature on.
        return AppHolder.getInstance().getAppProperty("Unlock-" + n);
    }

    // --- Keys and softkeys ---

    /** Maps a raw key to the digit codes the game tests: arrows and fire become 2, 4, 5, 6, 8. */
    public static int getKeyCode(int raw) {
        // Digit keys pass unchanged; KEY_NUM0..KEY_NUM9 are the character codes 48..57.
        if (raw >= Canvas.KEY_NUM0 && raw <= Canvas.KEY_NUM9) {
            return raw;
        }
        try {
            // getGameAction throws IllegalArgumentException for a code that is not a valid key;
            // that code, like any other unmapped action, comes back raw.
            switch (AppHolder.getInstance().getCanvas().getGameAction(raw)) {
                case Canvas.UP:
                    return Canvas.KEY_NUM2;
                case Canvas.LEFT:
                    return Canvas.KEY_NUM4;
                case Canvas.FIRE:
                    return Canvas.KEY_NUM5;
                case Canvas.RIGHT:
                    return Canvas.KEY_NUM6;
                case Canvas.DOWN:
                    return Canvas.KEY_NUM8;
            }
        } catch (IllegalArgumentException e) {
        }
        return raw;
    }

    public static void clearKeys() {
        AppHolder.getInstance().clearKeys();
    }

    /** Registers softkey command {@code cmd} with its label text and an optional icon. */
    public static void setMenuItem(int cmd, int textId, Image icon, int kind) {
        // Stored by number so that startTransition can later show the command with the number
        // alone.
        commandText[cmd] = textId;
        commandIcon[cmd] = icon;
    }

    /** Shows command {@code cmd} on side 0 (left) or 1 (right). */
    public static void startTransition(int cmd, int side) {
        // Clears any override text, so the side shows the command's own label or icon.
        shownCommand[side] = cmd;
        sideText[side] = null;
    }

    public static void clearScreen() {
        // Hides both sides; the registered labels and icons stay for later startTransition calls.
        shownCommand[0] = shownCommand[1] = -1;
    }

    /**
     * Call after startTransition on that side, since startTransition clears this text.
     */
    public static void setSoftkeyText(int side, String text) {
        sideText[side] = text;
    }

    static int getShownCommand(int side) {
        return shownCommand[side];
    }

    /** Draws the softkey labels and, while saving, the saving mark over the game's frame. */
    static void drawOverlay(Graphics g) {
        int w = getScreenWidth();
        int h = getScreenHeight();
        // The clip is reset to the full screen so the labels show whatever clip the game's frame
        // left behind.
        g.setClip(0, 0, w, h);
        Font font = getFont(true);
        g.setFont(font);
        for (int side = 0; side < 2; side++) {
            int cmd = shownCommand[side];
            if (cmd < 0) {
                continue;
            }
            int anchor = side == 0 ? Graphics.LEFT : Graphics.RIGHT;
            int x = side == 0 ? 2 : w - 2;
            // An override text wins over the icon; otherwise the icon, when registered, wins over
            // the label text.
            Image icon = sideText[side] == null ? commandIcon[cmd] : null;
            if (icon != null) {
                g.drawImage(icon, x, h - 2, anchor | Graphics.BOTTOM);
            } else {
                String label = sideText[side] != null ? sideText[side] : getText(commandText[cmd]);
                // The box is 6 px wider than the text, which sits 3 px in from the edge: a 40 px
                // label on the right of a 240 px screen gets a box from x 194, 46 wide, with the
                // text ending at x 237.
                int lw = font.stringWidth(label) + 6;
                g.setColor(0x102040);
                g.fillRect(side == 0 ? 0 : w - lw, h - font.getHeight() - 2, lw, font.getHeight() + 2);
                g.setColor(0xFFFFFF);
                g.drawString(label, side == 0 ? 3 : w - 3, h - 1, anchor | Graphics.BOTTOM);
            }
        }
        if (saving) {
            g.setColor(0xFFFFFF);
            // The mark is a white 12×12 square in the top right corner with an 8×4 bar inside it.
            g.fillRect(w - 14, 2, 12, 12);
            g.setColor(0x204080);
            g.fillRect(w - 12, 4, 8, 4);
        }
    }

    /** Shows the saving mark while set; it is painted once before the write that follows. */
    public static void setSaveIcon(boolean on) {
        saving = on;
        // repaint plus serviceRepaints paints the mark before this returns, so it is on screen
        // during the write that follows; turning it off waits for the next ordinary repaint.
        if (on) {
            Canvas canvas = AppHolder.getInstance().getCanvas();
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }

    // --- Sound ---

    /** Plays sound resource {@code soundId} (MIDI), {@code loops} times; -1 loops forever. */
    public static void playSound(int soundId, int loops) {
        // The previous player is closed even when sound is off, so muting also ends the music.
        stopMusic();
        if (soundState == 0 || !audioEnabled) {
            return;
        }
        try {
            player = Manager.createPlayer(openStream(soundId), "audio/midi");
            // Per MMAPI, -1 loops forever; a count of 0 throws, and the catch leaves no player.
            player.setLoopCount(loops);
            player.start();
        } catch (Throwable e) {
            // A handset without a sound device plays nothing and the game goes on.
            player = null;
        }
    }

    public static void stopMusic() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable e) {
            }
            player = null;
        }
    }

    public static void pauseAudio() {
        if (player != null) {
            try {
                // Unlike stopMusic, the player stays open and is kept in the field.
                player.stop();
            } catch (Throwable e) {
            }
        }
    }

    public static int getSoundState() {
        return soundState;
    }

    public static void setSoundState(int state) {
        soundState = state;
        // State 0 stops the music at once; a nonzero state plays from the next playSound.
        if (state == 0) {
            stopMusic();
        }
    }

    public static int getVibeState() {
        return vibeState;
    }

    public static void setVibeState(int state) {
        vibeState = state;
    }

    public static void setEnabled(boolean enabled) {
        // Does not touch a player already running; it only gates later playSound calls.
        audioEnabled = enabled;
    }

    public static PauseMenu createPauseMenu() {
        return new PauseMenu();
    }

    public static MenuPanel createMenuPanel() {
        return new MenuPanel();
    }
}
