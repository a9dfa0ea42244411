/*
 * Rides level 0 in a fresh home, then checks that the career's best total and the board's best air
 * time are positive, match, and appear first in the text shown for the same home.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** A finished ride's total is on the score board, with feature 3 the air time too, after a restart. */
public class ScoreBoardTest {
    @Test
    public void aRidesTotalStaysOnTheBoard() throws Exception {
        File home = GameDriver.newHome();
        GameDriver.start(home, "Unlock-3: 1");
        GameDriver.toMainMenu();
        GameDriver.toLevelList(0);
        GameDriver.rideLevel(0, GameDriver.ride(0));
        // Read by reflection; row 0, entry 0 is compared with the board's first total below.
        int score = ((int[][]) GameDriver.field(DCloop3d.class, "scores"))[0][0];
        PauseMenu board = (PauseMenu) GameDriver.field(DCloop3d.class, "pauseMenu");
        assertTrue(score > 0);
        assertEquals(score, board.getScores(0, 1)[0]);
        int air = board.getScores(1, 1)[0];
        assertTrue(air > 0);
        // Gets the text shown after the listed inputs, run against the same home directory.
        String shown = GameDriver.child(home, "L", "f100", "L", "f20", "53", "f5", "56", "56", "56", "56", "53", "f3", "p");
        // Each entry is expected as a heading, a newline, then "1.  " and the value.
        assertTrue(shown, shown.contains("Total score\n1.  " + score) && shown.contains("Air time\n1.  " + air));
    }
}
