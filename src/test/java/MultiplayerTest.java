/*
 * Plays a two-player match from the main menu. Each turn waits for the page naming the player,
 * starts the ride and feeds it scripted input, and the test reads the running total from Round
 * after each turn. Both totals must appear on the results table, and Play again must repeat player
 * 1's score for the same input.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Two players ride in turns, the results table lists both, Play again starts over. */
public class MultiplayerTest {
    private static void turn(int player, String input) throws Exception {
        assertTrue(GameDriver.waitScreen(13, 10));
        assertTrue(GameDriver.text(GameDriver.page(13)).contains("Player " + player + ", your turn"));
        // Player 2 starts with the OK softkey, the others with Start.
        if (player == 2) {
            GameDriver.left();
        } else {
            GameDriver.choose(2);
        }
        GameDriver.frames(1);
        // State 2 is the one a ride runs in, the same state Resume returns to in the pause menu
        // test.
        assertEquals(2, GameDriver.state());
        GameDriver.ride(input, 5000);
    }

    @Test
    public void twoPlayersRideInTurns() throws Exception {
        GameDriver.start(GameDriver.newHome());
        GameDriver.toMainMenu();
        GameDriver.choose(2);
        assertTrue(GameDriver.waitScreen(10, 5));
        GameDriver.choose(1);
        assertTrue(GameDriver.waitScreen(8, 5));
        GameDriver.choose(1);
        assertTrue(GameDriver.waitScreen(9, 5));
        GameDriver.choose(1);
        assertTrue(GameDriver.waitScreen(23, 10));
        GameDriver.left();
        turn(1, GameDriver.ride(0));
        int first = Round.totalScore();
        turn(2, "6x5000");
        int second = Round.totalScore();
        // The two scripts must give different positive totals so that the table check below can
        // tell the players apart.
        assertTrue(first > 0 && second > 0 && first != second);
        assertTrue(GameDriver.waitScreen(14, 10));
        String table = GameDriver.text(GameDriver.page(14));
        assertTrue(table, table.contains("Player 1: " + first) && table.contains("Player 2: " + second));
        GameDriver.left();
        assertTrue(GameDriver.waitScreen(15, 5));
        GameDriver.choose(2);
        turn(1, GameDriver.ride(0));
        // Replaying the same script must give exactly the same total as the first turn.
        assertEquals(first, Round.totalScore());
    }
}
