import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

/** A later start skips the language list and keeps the language and the sound setting. */
public class LaterStartTest {
    @Test
    public void theResumeRecordKeepsLanguageAndSound() throws Exception {
        File home = GameDriver.newHome();
        // The first start: Deutsch, then No to the sound question.
        GameDriver.child(home, "56", "53", "f5", "R", "f20");
        // This second start on the same home reads what the first one saved and goes straight to
        // screen 1.
        GameDriver.start(home);
        assertEquals(1, GameDriver.screen());
        assertEquals(1, Platform.getLanguage());
        assertEquals("Ton einschalten?", Platform.getText(167));
        assertEquals(0, Platform.getSoundState());
    }
}
