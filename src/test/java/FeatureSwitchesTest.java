import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * With features 3, 5, 7 and 10 the language list is skipped, the score board entry
 * has label 195, the Extras dialog opens and returns, twice, and About shows text 19. (The other tests
 * start without them.)
 */
public class FeatureSwitchesTest {
    @Test
    public void featuresChangeTheirPages() throws Exception {
        GameDriver.start(GameDriver.newHome(), "Unlock-3: 1", "Unlock-5: 1", "Unlock-7: 1", "Unlock-10: 1");
        // The language list is skipped: the first page shown is 1.
        assertEquals(1, GameDriver.screen());
        GameDriver.left();
        GameDriver.frames(100);
        GameDriver.left();
        GameDriver.frames(20);
        GameDriver.key(GameDriver.FIRE);
        assertTrue(GameDriver.waitScreen(2, 20));
        String menu = GameDriver.text(GameDriver.page(2));
        // The main menu shows entry text 195 in place of text 6.
        assertTrue(menu, menu.contains(Platform.getText(195)) && !menu.contains(Platform.getText(6)));
        // Opened and left twice: the second time too shows its Back softkey.
        for (int i = 0; i < 2; i++) {
            // Entry 6 opens the Extras dialog in state 5.
            GameDriver.choose(6);
            GameDriver.frames(2);
            assertEquals(5, GameDriver.state());
            assertTrue(GameDriver.text((Menu) GameDriver.field(Dialog.class, "page")).contains(Platform.getText(186)));
            // Its right softkey leads back to the main menu, the second time too.
            GameDriver.right();
            assertTrue(GameDriver.waitScreen(2, 5));
        }
        assertTrue(GameDriver.text(GameDriver.page(21)).contains(Platform.getText(19)));
    }
}
