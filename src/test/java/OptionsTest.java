/*
 * Drives the options page of a fresh game and checks that each change takes effect and is stored.
 * The sound toggle and the language choice are read back from the stored resume record. Reset
 * progress is tried twice, once answered No and once Yes, against planted scores, an unlocked
 * level and a score board entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import org.junit.Test;

/** The sound toggle is kept, Reset progress asks and clears, the language changes at once. */
public class OptionsTest {
    /**
     * Reads the first two ints of the stored "s" record; the test treats the first as the sound
     * setting and the second as the language index.
     */
    private static int[] resume() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Platform.loadData("s")));
        return new int[]{in.readInt(), in.readInt()};
    }

    @Test
    public void soundResetAndLanguage() throws Exception {
        GameDriver.start(GameDriver.newHome());
        GameDriver.toMainMenu();
        GameDriver.choose(5);
        assertTrue(GameDriver.waitScreen(5, 5));
        GameDriver.choose(5);
        assertEquals(0, Platform.getSoundState());
        GameDriver.right();
        assertTrue(GameDriver.waitScreen(2, 5));
        // Leaving the options page must already have written the new sound state to the record.
        assertEquals(0, resume()[0]);

        // Progress and a score board entry, then Reset progress: No keeps them, Yes clears them.
        ((int[][]) GameDriver.field(DCloop3d.class, "scores"))[0][0] = 900;
        ((boolean[][]) GameDriver.field(DCloop3d.class, "unlocked"))[0][1] = true;
        PauseMenu board = (PauseMenu) GameDriver.field(DCloop3d.class, "pauseMenu");
        // A board entry of 900 for slot 0 gives Reset progress a third kind of data to clear.
        board.submit(0, new int[]{900}, null);
        GameDriver.choose(5);
        assertTrue(GameDriver.waitScreen(5, 5));
        GameDriver.choose(8);
        assertTrue(GameDriver.waitScreen(26, 5));
        // On confirmation page 26 the right softkey answers No, so the planted score must survive.
        GameDriver.right();
        assertTrue(GameDriver.waitScreen(5, 5));
        assertEquals(900, ((int[][]) GameDriver.field(DCloop3d.class, "scores"))[0][0]);
        GameDriver.choose(8);
        GameDriver.left();
        assertTrue(GameDriver.waitScreen(5, 5));
        assertEquals(0, ((int[][]) GameDriver.field(DCloop3d.class, "scores"))[0][0]);
        assertEquals(false, ((boolean[][]) GameDriver.field(DCloop3d.class, "unlocked"))[0][1]);
        assertEquals(0, board.getScores(0, 1)[0]);
        // A second board made from scratch must also read 0, so the clearing is not limited to the
        // game's own board instance.
        assertEquals(0, new PauseMenu().getScores(0, 1)[0]);

        GameDriver.choose(9);
        assertTrue(GameDriver.waitScreen(6, 5));
        GameDriver.choose(1);
        assertTrue(GameDriver.waitScreen(5, 5));
        // Choosing language 1 switches the options page and then the main menu to German text at
        // once.
        assertTrue(GameDriver.text(GameDriver.page(5)).contains("Sprache"));
        assertEquals(1, resume()[1]);
        GameDriver.right();
        assertTrue(GameDriver.waitScreen(2, 5));
        assertTrue(GameDriver.text(GameDriver.page(2)).contains("Spielen"));
    }
}
