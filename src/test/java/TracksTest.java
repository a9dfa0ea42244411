import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;

import org.junit.Test;

/**
 * Every track loads and can be ridden to its finish: the 30 levels with the inputs recorded in
 * rides.txt (key 6 or 4 held, tick by tick, as the career's round reads them), the title demo
 * with the game's own replay of a held key 6.
 */
public class TracksTest {
    /**
     * Runs the six loading steps in order, each with the same track, world, segment and lane
     * arguments.
     */
    private static void load(int track, int world, int segments, int lanes) {
        for (int step = 0; step < 6; step++) {
            Round.handleEvent(track, step, world, segments, lanes);
        }
    }

    /**
     * Returns the first nonzero Round.update result, or 0 if none comes. Each run reads as key,
     * 'x', count: "6x120" holds key 6 for 120 ticks of 20.
     */
    private static int ride(String input) {
        DCloop3d.rightKeyHeld = true;
        // The first tick, with key 6 held, must not end the round.
        assertEquals(0, Round.update(20));
        int result = 0;
        for (String run : input.split(",")) {
            int x = run.indexOf('x');
            char key = run.charAt(0);
            // Once a tick returns nonzero, the remaining ticks and runs are skipped.
            for (int n = Integer.parseInt(run.substring(x + 1)); n > 0 && result == 0; n--) {
                // Any key other than 6 or 4 releases both.
                DCloop3d.rightKeyHeld = key == '6';
                DCloop3d.leftKeyHeld = key == '4';
                result = Round.update(20);
            }
        }
        DCloop3d.rightKeyHeld = DCloop3d.leftKeyHeld = false;
        // With no key held, the ride coasts for at most 10000 ticks, so a ride that never ends
        // fails instead of hanging.
        for (int n = 0; n < 10000 && result == 0; n++) {
            result = Round.update(20);
        }
        return result;
    }

    @Test
    public void everyLevelLoadsAndCanBeFinished() throws Exception {
        GameDriver.start(GameDriver.newHome());
        GameDriver.toMainMenu();
        BufferedReader rides = new BufferedReader(new InputStreamReader(TracksTest.class.getResourceAsStream("/rides.txt")));
        int count = 0;
        // A blank line ends the list just as the end of the file does.
        for (String line; (line = rides.readLine()) != null && line.length() > 0; count++) {
            String[] f = line.split(" ");
            int track = Integer.parseInt(f[0]);
            // The world cycles every 30 tracks in steps of 10. For example, track 25 gives world 2
            // and track 30 gives world 0.
            load(track, track / 10 % 3, Integer.parseInt(f[1]), Integer.parseInt(f[2]));
            assertTrue("track " + track, TrackData.pointCount > 100 && TrackData.pointCount <= 450);
            // Track 30 is the title demo. It is checked only for reaching its end, not for a
            // score.
            if (track == 30) {
                Round.startReplay();
                assertEquals("title demo", 1, ride(f[3]));
            } else {
                assertEquals("track " + track, 1, ride(f[3]));
                assertTrue("track " + track + " scores", Round.totalScore() > 0);
            }
        }
        assertEquals(31, count);
        // A stream that skips no further than its buffer holds reads the last track of a file the same.
        TrackData.loadTrack(29, Round.world);
        int[] trackX = TrackData.trackX.clone();
        GameDriver.call(TrackData.class, "readTrack",
                new DataInputStream(new BufferedInputStream(Platform.openStream(65538), 64)), 9, Round.world);
        assertArrayEquals(trackX, TrackData.trackX);
    }
}
