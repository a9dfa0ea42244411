import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the rides and menus rest on: stars and unlocking, the score board, the replay buffer, landings and holes. */
public class RulesTest {
    @BeforeClass
    public static void startTheGame() throws Exception {
        GameDriver.start(GameDriver.newHome());
        GameDriver.toMainMenu();
    }

    /**
     * The reflective call returns a boxed Integer.
     */
    private static int stars(int world, int level, int score) throws Exception {
        return (Integer) GameDriver.call(DCloop3d.class, "computeStars", world, level, score);
    }

    @Test
    public void starsFollowTheSpeedTableAndEveryThirdStarOpensALevel() throws Exception {
        // One star per fifth of the target, at most five: with a target of 1000, 199 gives 0, 200
        // gives 1, 600 gives 3, and 1000 or 3000 give 5.
        int target = SpeedTable.speedTable[0][0];
        assertEquals(0, stars(0, 0, target / 5 - 1));
        assertEquals(1, stars(0, 0, target / 5));
        assertEquals(3, stars(0, 0, target * 3 / 5));
        assertEquals(5, stars(0, 0, target));
        assertEquals(5, stars(0, 0, 3 * target));

        int[][] scores = (int[][]) GameDriver.field(DCloop3d.class, "scores");
        boolean[][] unlocked = (boolean[][]) GameDriver.field(DCloop3d.class, "unlocked");
        // The class shares one started game, so progress is cleared before these checks.
        GameDriver.call(DCloop3d.class, "resetProgress");
        GameDriver.set(DCloop3d.class, "selectedWorld", 0);
        GameDriver.set(DCloop3d.class, "selectedLevel", 0);
        // A ride from 0 to 2 stars opens nothing, one to 4 stars opens level 2.
        GameDriver.set(DCloop3d.class, "roundScore", target * 2 / 5);
        GameDriver.call(DCloop3d.class, "finishRound");
        assertFalse(unlocked[0][1]);
        GameDriver.set(DCloop3d.class, "roundScore", target * 4 / 5);
        GameDriver.call(DCloop3d.class, "finishRound");
        assertTrue(unlocked[0][1] && !unlocked[0][2]);
        // The stored best gives 4 stars: with a target of 1000, 800 * 5 / 1000 = 4.
        assertEquals(4, scores[0][0] * 5 / target);
        // A lower score keeps the best one.
        GameDriver.set(DCloop3d.class, "roundScore", 1);
        GameDriver.call(DCloop3d.class, "finishRound");
        // The stored best stays at four fifths of the target.
        assertEquals(target * 4 / 5, scores[0][0]);
        // With all ten levels open, the next unlock opens the next world.
        for (int level = 0; level < 10; level++) {
            unlocked[0][level] = true;
        }
        GameDriver.call(DCloop3d.class, "unlockNextLevel");
        assertTrue(unlocked[1][0] && (Boolean) GameDriver.field(DCloop3d.class, "newWorld"));
    }

    @Test
    public void aLowerTotalDoesNotReplaceTheBestOnTheBoard() throws Exception {
        // The board is shared by the whole class, so it is emptied first.
        PauseMenu board = (PauseMenu) GameDriver.field(DCloop3d.class, "pauseMenu");
        board.reset();
        int[][] scores = (int[][]) GameDriver.field(DCloop3d.class, "scores");
        GameDriver.call(DCloop3d.class, "resetProgress");
        scores[0][0] = 700;
        // saveBest submits the sum of the world's level scores; the board keeps the best ones,
        // highest first.
        GameDriver.call(DCloop3d.class, "saveBest", 0);
        scores[0][0] = 500;
        // A total of 500 is below 700 and does not replace it.
        GameDriver.call(DCloop3d.class, "saveBest", 0);
        assertArrayEquals(new int[]{700, 0}, board.getScores(0, 2));
        scores[0][1] = 400;
        GameDriver.call(DCloop3d.class, "saveBest", 0);
        // Now the total is 500 + 400 = 900, which goes above 700.
        assertArrayEquals(new int[]{900, 700}, board.getScores(0, 2));
    }

    @Test
    public void theReplayPlaysBackTheRecordedInputThenHoldsTheFirstFlag() throws Exception {
        boolean[][] input = {{true, false}, {false, true}, {true, true}, {false, false}, {false, true}};
        for (int step = 0; step < 6; step++) {
            Round.handleEvent(0, step, 0, 2, 2);
        }
        // With gameState 1, each saveState records the held keys.
        Round.gameState = 1;
        for (boolean[] keys : input) {
            DCloop3d.rightKeyHeld = keys[0];
            DCloop3d.leftKeyHeld = keys[1];
            Round.saveState();
            // While recording, key 6 (rightKeyHeld) drives the second flag, key 4 the first.
            assertEquals(keys[1], Round.isLeft());
            assertEquals(keys[0], Round.isRight());
        }
        DCloop3d.rightKeyHeld = DCloop3d.leftKeyHeld = false;
        // Keys are released first, so during playback the flags can come only from the recorded
        // buffer.
        Round.startPlaying();
        for (boolean[] keys : input) {
            Round.saveState();
            assertEquals(keys[1], Round.isLeft());
            assertEquals(keys[0], Round.isRight());
        }
        // A position far past the five recorded steps.
        GameDriver.set(Round.class, "bitPosition", 9000);
        Round.saveState();
        assertTrue(Round.isLeft() && !Round.isRight());
        // Past the end of the buffer, update(20) returns 1.
        assertEquals(1, Round.update(20));
    }

    /** A car on a flat track of 450 points, 30 units apart, at point 5. */
    private static RaceCar flatTrack() {
        TrackData.allocate();
        TrackData.pointCount = 450;
        TrackData.finishLine = 430;
        for (int i = 0; i < 450; i++) {
            // With 30 units between points, each step is 30 * 4096 = 122880.
            TrackData.trackX[i] = i * 122880;
        }
        Round.gameState = 0;
        RaceCar car = new RaceCar(2, 2, 0);
        car.listener = Round.world;
        return car;
    }

    @Test
    public void landingsCostCarsOrWreckAndHolesThrowTheTrainOff() throws Exception {
        // Each row gives the fall speed, the cars left afterwards, and 1 if the train is out of
        // control.
        int[][] landings = {{10000, 2, 0}, {21000, 1, 0}, {30000, 0, 1}};
        for (int[] landing : landings) {
            RaceCar car = flatTrack();
            // The first advance sets the car on the rail before the air state is forced.
            car.advance(20);
            // Back on the rail after more than 25 ticks in the air, falling at the given speed.
            car.airTicks = 30;
            car.yPositions[0] = 0;
            car.velY = landing[0];
            car.velX = 8000;
            car.advance(20);
            assertEquals("landing at " + landing[0], landing[1], car.segmentCount);
            assertEquals(landing[2] == 1, car.isOutOfControl());
        }
        // The same fall after a short hop costs nothing.
        RaceCar car = flatTrack();
        car.advance(20);
        // Ten ticks in the air is below the 25-tick limit, so even a fall at 30000 costs no car.
        car.airTicks = 10;
        car.yPositions[0] = 0;
        car.velY = 30000;
        car.advance(20);
        assertEquals(2, car.segmentCount);
        // A hole under the train throws it off the rail, with or without a track view bound to it.
        for (TrackListener view : new TrackListener[]{Round.world, null}) {
            car = flatTrack();
            car.listener = view;
            // Points 7 to 11 are holes, just ahead of the car at point 5.
            for (int point = 7; point < 12; point++) {
                TrackData.surface[point] = 1;
            }
            car.velX = 50000;
            // At 50000 the car reaches the holes within 40 ticks; the loop stops at the first
            // throw-off.
            for (int tick = 0; tick < 40 && !car.isOutOfControl(); tick++) {
                car.advance(20);
            }
            assertTrue(car.isOutOfControl());
        }
    }
}
