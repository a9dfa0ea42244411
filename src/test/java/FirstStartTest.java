import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The first start, from the language list to the main menu, in the chosen language. */
public class FirstStartTest {
    @Test
    public void firstStartRunsFromTheLanguageListToTheMainMenu() throws Exception {
        GameDriver.start(GameDriver.newHome());
        assertEquals(0, GameDriver.screen());
        String list = GameDriver.text(GameDriver.page(0));
        assertTrue(list, list.contains("English") && list.contains("Deutsch"));
        // 56 is key 8, which moves the selection down to the second language.
        GameDriver.key(56);
        GameDriver.frames(1);
        // The left softkey already reads in the selected language before it is confirmed.
        assertEquals("Wählen", ((String[]) GameDriver.field(Platform.class, "sideText"))[0]);
        GameDriver.key(GameDriver.FIRE);
        assertTrue(GameDriver.waitScreen(1, 10));
        // Texts are now read from the German table.
        assertEquals("Ton einschalten?", Platform.getText(167));
        GameDriver.left();
        GameDriver.frames(100);
        // State 10 is the menu panel, here with its welcome text.
        assertEquals(10, GameDriver.state());
        assertTrue(GameDriver.text((Menu) GameDriver.field(GameDriver.field(DCloop3d.class, "menuPanel"), "page")).contains("Willkommen"));
        GameDriver.left();
        GameDriver.frames(10);
        assertEquals(9, GameDriver.state());
        // State 9 with gameState 4 is the title demo.
        assertEquals(4, Round.gameState);
        // The title demo rides to its end by itself, then the main menu opens.
        assertTrue(GameDriver.waitScreen(2, 3000));
        assertTrue(GameDriver.text(GameDriver.page(2)).contains("Spielen"));
    }
}
