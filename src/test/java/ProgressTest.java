/*
 * Rides all ten levels of world 1 in order from a fresh start, collecting the pages shown after
 * each ride. The unlock table is checked before each ride and again for world 2 at the end. A
 * second run on the same home folder then checks that the progress survived.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * Rides of world 1's ten levels; every third star opens the next level, ten open levels open
 * world 2 (pages 16, 28 and 27 say so), and a restart keeps it all.
 */
public class ProgressTest {
    @Test
    public void starsOpenLevelsAndTheNextWorldAndARestartKeepsThem() throws Exception {
        File home = GameDriver.newHome();
        GameDriver.start(home);
        GameDriver.toMainMenu();
        GameDriver.toLevelList(0);
        // The array is fetched once and read after each ride, so the asserts see the game's
        // changes to it in place.
        boolean[][] unlocked = (boolean[][]) GameDriver.field(DCloop3d.class, "unlocked");
        StringBuilder pages = new StringBuilder();
        for (int level = 0; level < 10; level++) {
            assertTrue("level " + level + " open", unlocked[0][level]);
            GameDriver.rideLevel(level, GameDriver.ride(level));
            assertTrue("level " + level + " finished", GameDriver.screen() == 11);
            pages.append(GameDriver.continueAfterRide());
            // When continuing lands on screen 8, entry 1 is chosen to reach screen 9 before the
            // next level; this wait is not asserted.
            if (GameDriver.screen() == 8) {
                GameDriver.choose(1);
                GameDriver.waitScreen(9, 5);
            }
        }
        assertTrue(unlocked[1][0]);
        String seen = pages.toString();
        assertTrue(seen, seen.contains("New level:\n" + Platform.getText(55)) && seen.contains("A new world is open!")
                && seen.contains("more stars for the next") && seen.contains(Platform.getText(145)));

        // A separate run on the same home folder, driven by these input steps, must show text 51
        // but not 159, and text 71 with no "Needs" hint.
        String shown = GameDriver.child(home, "L", "f100", "L", "f20", "53", "f5", "56", "53", "f3", "p", "53", "f3", "p");
        assertTrue(shown, shown.contains(Platform.getText(51)) && !shown.contains(Platform.getText(159)));
        assertTrue(shown, shown.contains(Platform.getText(71)) && !shown.contains("Needs"));
    }
}
