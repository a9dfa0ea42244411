import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Each tutorial hint shows once, at its event in a career ride, and is remembered. */
public class HintsTest {
    @Test
    public void hintsShowOnceAtTheirEventsAndAreRemembered() throws Exception {
        // Each test starts a game on a new home, so the hint flags begin unset here.
        GameDriver.start(GameDriver.newHome());
        GameDriver.toMainMenu();
        GameDriver.toLevelList(0);
        // Cleared so the log checked below holds only this ride's messages.
        GameDriver.messages.clear();
        GameDriver.rideLevel(0, GameDriver.ride(0));
        String first = GameDriver.messages.toString();
        // Ride started, the warnings of a hill and a drop, riders cheering, an achievement, the bonus.
        for (int hint : new int[]{147, 153, 151, 154, 148}) {
            assertTrue(hint + " in " + first, first.contains(Platform.getText(hint)));
        }
        // A copy, so the comparison after the reload uses the flags as they stood after the first
        // ride.
        boolean[] shown = ((boolean[]) GameDriver.field(DCloop3d.class, "hintShown")).clone();
        assertTrue(shown[0] && shown[8]);

        GameDriver.continueAfterRide();
        GameDriver.messages.clear();
        GameDriver.rideLevel(0, GameDriver.ride(0));
        // The second ride shows only the level's own message.
        assertEquals("[null\n" + Platform.getText(54) + "\n]", GameDriver.messages.toString());

        // Read before the reset and reload; it must match the copy taken after the first ride.
        boolean[] kept = (boolean[]) GameDriver.field(DCloop3d.class, "hintShown");
        GameDriver.call(DCloop3d.class, "resetProgress");
        GameDriver.call(DCloop3d.class, "loadProgress");
        assertArrayEquals(shown, kept);
    }
}
