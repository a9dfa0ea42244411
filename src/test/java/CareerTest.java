import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A first career ride from Play to the results, with its replay bonus. */
public class CareerTest {
    @Test
    public void aCareerRideFromPlayToTheAfterRideMenu() throws Exception {
        GameDriver.start(GameDriver.newHome());
        GameDriver.toMainMenu();
        GameDriver.choose(1);
        assertTrue(GameDriver.waitScreen(25, 5));
        GameDriver.left();
        assertTrue(GameDriver.waitScreen(27, 5));
        assertTrue(GameDriver.inDialog());
        GameDriver.left();
        assertTrue(GameDriver.waitScreen(8, 5));
        boolean[] locked = (boolean[]) GameDriver.field(GameDriver.page(8), "disabled");
        // On a first start the world list has entry 1 open and entries 3 and 5 locked.
        assertTrue(!locked[1] && locked[3] && locked[5]);
        GameDriver.choose(1);
        assertTrue(GameDriver.waitScreen(9, 5));
        String levels = GameDriver.text(GameDriver.page(9));
        // The level list shows level text 53 and the star requirement of a locked level.
        assertTrue(levels, levels.contains(Platform.getText(53)) && levels.contains("Needs 3 stars"));
        GameDriver.choose(1);
        // Choosing a level passes through state 7 before page 23 shows.
        assertEquals(7, GameDriver.state());
        assertTrue(GameDriver.waitScreen(23, 10));
        assertEquals(Platform.getText(53), GameDriver.field(GameDriver.page(23), "title"));
        GameDriver.left();
        GameDriver.frames(1);
        assertEquals(2, GameDriver.state());
        // After OK the ride (state 2) starts with the level's message, text 54.
        assertTrue(GameDriver.text((Menu) GameDriver.field(DCloop3d.class, "messagePanel")).contains(Platform.getText(54)));
        // ride returns once the bonus phase begins.
        GameDriver.ride(GameDriver.ride(0), 5000);
        // The finish starts the bonus phase: the ride's replay with the bonus counter.
        assertTrue((Boolean) GameDriver.field(DCloop3d.class, "inReplay"));
        int score = (Integer) GameDriver.field(DCloop3d.class, "roundScore");
        assertTrue(score > 0);
        int thrown = Round.getParticleCount();
        assertTrue(thrown > 0);
        // Its tutorial hint first (hints are shown once), then the replay.
        assertTrue(GameDriver.inDialog());
        GameDriver.left();
        // The bonus replay runs in gameState 2.
        assertEquals(2, Round.gameState);
        assertTrue(GameDriver.waitScreen(11, 5000));
        String results = GameDriver.text(GameDriver.page(11));
        assertTrue(results, results.contains("Score: " + score) && results.contains("New record!"));
        assertTrue((Integer) GameDriver.field(DCloop3d.class, "roundStars") >= 3);
        // The replay bonus throws the riders again; the statistics count the ride's own once.
        assertEquals(thrown, GameDriver.field(DCloop3d.class, "ridersThrown"));
        // The ride's total is on the score board; without feature 3 the air-time table stays empty.
        PauseMenu board = (PauseMenu) GameDriver.field(DCloop3d.class, "pauseMenu");
        // Table 0 holds the ride's best score from scores[0][0], and table 1 stays 0.
        assertArrayEquals(new int[]{((int[][]) GameDriver.field(DCloop3d.class, "scores"))[0][0], 0},
                new int[]{board.getScores(0, 1)[0], board.getScores(1, 1)[0]});
        GameDriver.left();
        assertTrue(GameDriver.waitScreen(12, 5));
        String after = GameDriver.text(GameDriver.page(12));
        assertTrue(after, after.contains("Continue") && after.contains("Watch replay"));
        // A finished ride offers no Try again.
        assertFalse(after.contains("Try again"));

        // Watch replay: the ride again, scored nothing.
        int best = ((int[][]) GameDriver.field(DCloop3d.class, "scores"))[0][0];
        GameDriver.choose(2);
        GameDriver.frames(1);
        assertEquals(2, GameDriver.state());
        assertEquals(2, Round.gameState);
        assertTrue(GameDriver.waitScreen(11, 5000));
        assertEquals(best, ((int[][]) GameDriver.field(DCloop3d.class, "scores"))[0][0]);

        // A crash: the after-ride menu offers Try again, and the crash is marked on the progress strip.
        GameDriver.continueAfterRide();
        ((boolean[][]) GameDriver.field(DCloop3d.class, "unlocked"))[0][3] = true;
        GameDriver.call(DCloop3d.class, "buildLevelMenu");
        // Holding key 6 for 9000 ticks ends the ride in a crash, which leads to page 12.
        GameDriver.rideLevel(3, "6x9000");
        assertEquals(12, GameDriver.screen());
        // The after-crash page lists texts 32, 34 and 24, one a line in that order.
        assertTrue(GameDriver.text(GameDriver.page(12)).contains(Platform.getText(32) + "\n" + Platform.getText(34) + "\n" + Platform.getText(24)));
        int[] hits = (int[]) GameDriver.field(Round.class, "recentHits");
        assertTrue(hits[0] > 5);
        // Watch replay, then Try again: that ride is scored as any other.
        GameDriver.choose(3);
        assertTrue(GameDriver.waitScreen(12, 5000));
        GameDriver.choose(2);
        GameDriver.frames(1);
        assertEquals(2, GameDriver.state());
        // Try again starts in gameState 0 and keeps the crash marks recorded.
        assertEquals(0, Round.gameState);
        assertEquals(hits[0], ((int[]) GameDriver.field(Round.class, "recentHits"))[0]);
        GameDriver.ride(GameDriver.ride(3), 10000);
        GameDriver.left();
        assertTrue(GameDriver.waitScreen(11, 10));
        assertTrue(GameDriver.text(GameDriver.page(11)).contains("New record!"));
        int[][] scores = (int[][]) GameDriver.field(DCloop3d.class, "scores");
        // The retry's score is stored for world 0, level 3.
        assertEquals(GameDriver.field(DCloop3d.class, "roundScore"), scores[0][3]);
        assertTrue((Integer) GameDriver.call(DCloop3d.class, "getStars", 0, 3) >= 3);
    }
}
