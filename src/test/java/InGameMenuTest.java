import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The Pause softkey in a ride opens page 4; Resume goes on where the ride stood, Restart
 * starts it again, Menu leaves it; a suspend in a ride brings page 4, one in the menus keeps a
 * message open.
 */
public class InGameMenuTest {
    @Test
    public void pauseResumeRestartSuspendAndMenu() throws Exception {
        GameDriver.start(GameDriver.newHome());
        GameDriver.toMainMenu();
        GameDriver.choose(1);
        GameDriver.left();
        assertTrue(GameDriver.waitScreen(27, 5) && GameDriver.inDialog());
        // A suspend while the message shows: it is shown again on return.
        GameDriver.game.pauseApp();
        GameDriver.frames(1);
        GameDriver.game.startApp();
        GameDriver.frames(1);
        assertTrue(GameDriver.inDialog());
        GameDriver.left();
        assertTrue(GameDriver.waitScreen(8, 5));
        GameDriver.choose(1);
        GameDriver.choose(1);
        assertTrue(GameDriver.waitScreen(23, 10));
        GameDriver.left();
        // Ridden far enough to pass point 20 before the pause.
        GameDriver.ride("6x300", 300);
        int at = Round.player.trackIndices[0];
        assertTrue(at > 20);
        // In a ride, the left softkey carries command 9, the Pause that opens page 4.
        assertEquals(9, Platform.getShownCommand(0));
        GameDriver.left();
        assertTrue(GameDriver.waitScreen(4, 5));
        // Twenty frames on page 4 must not move the train.
        GameDriver.frames(20);
        assertEquals(at, Round.player.trackIndices[0]);
        GameDriver.choose(1);
        GameDriver.frames(1);
        assertEquals(2, GameDriver.state());
        // Resume goes on within five points of where the pause stood, not from the start.
        assertTrue(Round.player.trackIndices[0] >= at && Round.player.trackIndices[0] < at + 5);
        GameDriver.ride("6x100", 100);
        assertTrue(Round.player.trackIndices[0] > at);

        // A suspend during a ride brings page 4 on return.
        GameDriver.game.pauseApp();
        GameDriver.frames(1);
        GameDriver.game.startApp();
        assertTrue(GameDriver.waitScreen(4, 5));
        // Restart puts the ride back to state 2, gameState 0 and point 5.
        GameDriver.choose(10);
        GameDriver.frames(1);
        assertEquals(2, GameDriver.state());
        assertEquals(0, Round.gameState);
        assertEquals(5, Round.player.trackIndices[0]);

        GameDriver.left();
        assertTrue(GameDriver.waitScreen(4, 5));
        // Right on page 4 is Menu, which leaves the ride for the main menu on page 2.
        GameDriver.right();
        assertTrue(GameDriver.waitScreen(2, 5));
    }
}
