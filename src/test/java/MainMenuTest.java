/*
 * Walks the main menu of a fresh game entry by entry, checking the screen or state each one opens
 * and that the right softkey leads back. One helper returns to the main menu, screen 2, and the
 * other to a given parent for the help pages. The test ends at the exit question.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Every main menu entry opens its page and Back returns; Exit asks. */
public class MainMenuTest {
    private static void opensAndReturns(int item, int screen) throws Exception {
        GameDriver.choose(item);
        assertTrue("entry " + item, GameDriver.waitScreen(screen, 5));
        GameDriver.right();
        assertTrue("back from " + screen, GameDriver.waitScreen(2, 5));
    }

    @Test
    public void everyEntryOpensItsPageAndExitAsks() throws Exception {
        GameDriver.start(GameDriver.newHome());
        GameDriver.toMainMenu();
        String menu = GameDriver.text(GameDriver.page(2));
        // Text 6 must be in the menu and text 186 must not.
        assertTrue(menu, menu.contains(Platform.getText(6)) && !menu.contains(Platform.getText(186)));
        // The first entry: the menu panel's tips, left with OK.
        GameDriver.choose(0);
        GameDriver.frames(2);
        assertEquals(10, GameDriver.state());
        assertTrue(GameDriver.text((Menu) GameDriver.field(GameDriver.field(DCloop3d.class, "menuPanel"), "page")).contains("Riding tips"));
        GameDriver.left();
        assertTrue(GameDriver.waitScreen(2, 5));
        opensAndReturns(2, 10);
        opensAndReturns(3, 24);
        String stats = GameDriver.text(GameDriver.page(24));
        // With (?s) the regex spans lines, so any digit right after a percent sign anywhere on the
        // page fails the check.
        assertTrue(stats, stats.contains("Play time: 0 h 0 min") && stats.contains("Complete: 0 %") && !stats.matches("(?s).*%\\d.*"));
        GameDriver.choose(4);
        GameDriver.frames(2);
        // Entry 4 changes the state to 4 instead of opening a page screen, so the state is checked
        // before going back.
        assertEquals(4, GameDriver.state());
        GameDriver.right();
        assertTrue(GameDriver.waitScreen(2, 5));
        opensAndReturns(5, 5);
        // Help and its three pages.
        GameDriver.choose(8);
        assertTrue(GameDriver.waitScreen(17, 5));
        for (int item = 1; item <= 3; item++) {
            opensAndReturnsTo(item, 17);
        }
        GameDriver.right();
        assertTrue(GameDriver.waitScreen(2, 5));
        opensAndReturns(9, 21);
        assertTrue(GameDriver.text(GameDriver.page(21)).contains(Platform.getText(18)));
        GameDriver.right();
        assertTrue(GameDriver.waitScreen(3, 5));
        GameDriver.right();
        assertTrue(GameDriver.waitScreen(2, 5));
        // The right softkey on the main menu only asks; the flag is set once the left softkey
        // answers.
        assertFalse(GameDriver.game.exitRequested);
        GameDriver.right();
        GameDriver.left();
        assertTrue(GameDriver.game.exitRequested);
    }

    private static void opensAndReturnsTo(int item, int parent) throws Exception {
        GameDriver.choose(item);
        GameDriver.frames(2);
        int screen = GameDriver.screen();
        // A help item may open any of screens 18 to 20, so the screen is read back rather than
        // fixed, and its page must hold more than 40 characters.
        assertTrue(screen >= 18 && screen <= 20);
        assertTrue(GameDriver.text(GameDriver.page(screen)).length() > 40);
        GameDriver.right();
        assertTrue(GameDriver.waitScreen(parent, 5));
    }
}
