import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The cheat and the celebrations: after the eight keys of the cheat code, key 2 ends a career
 * ride with three stars and key 8 with five; three stars on every level, then five, give page 22
 * with its fireworks; nothing is saved while the cheat is on.
 */
public class CheatTest {
    /**
     * Static, so it collects notices across both allLevels runs.
     */
    private static final StringBuilder notices = new StringBuilder();

    /** From the level list, the level ended at once with {@code key}, then Continue; returns the page it leads to. */
    private static int cheat(int level, int key) throws Exception {
        GameDriver.choose(level + 1);
        GameDriver.waitScreen(23, 10);
        GameDriver.left();
        // OK to the level's message, then the key.
        GameDriver.left();
        GameDriver.key(key);
        // Waits up to 50 frames for the results page, closing any message in between.
        for (int n = 0; n < 50 && !GameDriver.waitScreen(11, 1); n++) {
            if (GameDriver.inDialog()) {
                GameDriver.left();
            }
        }
        GameDriver.continueAfterRide();
        return GameDriver.screen();
    }

    private static void allLevels(int key, int stars) throws Exception {
        int[][] scores = (int[][]) GameDriver.field(DCloop3d.class, "scores");
        for (int world = 0; world < 3; world++) {
            // From the level list the right softkey leads back to the world list before the next
            // world.
            if (GameDriver.screen() == 9) {
                GameDriver.right();
                GameDriver.waitScreen(8, 5);
            }
            // World entries sit at the odd indexes 1, 3 and 5.
            GameDriver.choose(2 * world + 1);
            assertTrue(GameDriver.waitScreen(9, 5));
            for (int level = 0; level < 10; level++) {
                int shown = cheat(level, key);
                // Stars are score * 5 / speed entry. A score of 600 on an entry of 1000 gives 3.
                assertTrue(scores[world][level] * 5 / SpeedTable.speedTable[world][level] >= stars);
                // Page 22 shown under a message is the notice case. Page 22 on its own ends the
                // run.
                if (shown == 22 && GameDriver.inDialog()) {
                    // The notice that the last level is open, over page 22: its OK leaves both.
                    notices.append(GameDriver.text((Menu) GameDriver.field(DCloop3d.class, "messagePanel")));
                    GameDriver.left();
                    GameDriver.waitScreen(8, 5);
                    GameDriver.choose(2 * world + 1);
                    GameDriver.waitScreen(9, 5);
                } else if (GameDriver.screen() == 22) {
                    return;
                }
            }
        }
    }

    @Test
    public void theCheatGivesStarsAndCelebrationsAndSavesNothing() throws Exception {
        GameDriver.start(GameDriver.newHome());
        GameDriver.toMainMenu();
        GameDriver.toLevelList(0);
        GameDriver.rideLevel(0, GameDriver.ride(0));
        GameDriver.continueAfterRide();
        // Taken before the cheat, to compare at the end.
        byte[] saved = Platform.loadData("c");
        int best = ((PauseMenu) GameDriver.field(DCloop3d.class, "pauseMenu")).getScores(0, 1)[0];

        // The code is typed in a ride: 5 6 6 7 7 8 7 4.
        GameDriver.choose(1);
        GameDriver.waitScreen(23, 10);
        GameDriver.left();
        // These are the codes of keys 5 6 6 7 7 8 7 4 (KEY_NUM0 is 48).
        GameDriver.keys(53, 54, 54, 55, 55, 56, 55, 52);
        GameDriver.frames(2);
        assertEquals(true, GameDriver.field(DCloop3d.class, "cheatActive"));
        // Pausing and restarting the app leads to page 4, whose right softkey goes back to the
        // main menu.
        GameDriver.game.pauseApp();
        GameDriver.frames(1);
        GameDriver.game.startApp();
        GameDriver.waitScreen(4, 5);
        GameDriver.right();
        GameDriver.waitScreen(2, 5);
        GameDriver.toLevelList(0);

        // 50 is key 2, which ends each ride with three stars.
        allLevels(50, 3);
        assertTrue(notices.toString().contains(Platform.getText(115)));
        assertEquals(22, GameDriver.screen());
        assertTrue(GameDriver.text(GameDriver.page(22)).contains(Platform.getText(114)));
        GameDriver.frames(40);
        assertTrue(((boolean[]) GameDriver.field(DCloop3d.class, "burstActive"))[0]);
        GameDriver.left();
        assertTrue(GameDriver.waitScreen(8, 5));
        // 56 is key 8, which ends each ride with five stars.
        allLevels(56, 5);
        assertEquals(22, GameDriver.screen());
        assertTrue(GameDriver.text(GameDriver.page(22)).contains(Platform.getText(116)));

        // Neither the record "c" nor the score board changed while the cheat was on.
        assertArrayEquals(saved, Platform.loadData("c"));
        assertEquals(best, ((PauseMenu) GameDriver.field(DCloop3d.class, "pauseMenu")).getScores(0, 1)[0]);
    }
}
