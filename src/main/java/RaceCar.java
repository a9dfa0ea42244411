/**
 * Simulates a chain of segments driven along the TrackData polyline in fixed 20-unit steps.
 * advance samples input from Round and calls tick, which moves segment 0 under a constant push on
 * velY, damping and contact with the current track edge; updateSegments then drags the other
 * segments along a five-entry ring of recorded head positions. The head's track vertex, the edge
 * normal in dirX and dirY, and the state code are shared by these helpers, and TrackData must be
 * loaded before construction. Falls, crashes and lost segments are reported to listener when one
 * is set.
 */
public final class RaceCar {
    public boolean wallHit;
    public int[] xPositions;    // segment X positions
    public int[] yPositions;    // segment Y positions
    public int[] headings;    // segment headings in degrees
    public int[] trackIndices;    // current track vertex per segment
    public int velX;
    public int velY;
    public int speed;
    /**
     * Largest single-tick gain in head x while not sideways; it starts at the 122880 segment
     * spacing and only grows.
     */
    public int maxStep;
    public int historyIndex;
    /**
     * Ring of five head samples: [0] and [1] hold the position, [2] the track vertex, [3] a limit
     * [1] may not exceed, and [5] a velocity added to [1] every tick.
     */
    public int[][] history;
    public boolean braking;
    public boolean accelerating;
    public boolean boostActive;
    public int laneCount;
    private int stateTicks;
    /**
     * Set at the start of each tick, so frameDistance gives only the last tick's gain even when
     * advance ran several.
     */
    private int prevDistance;
    private int distance;
    public byte[] lanes;
    public TrackListener listener;
    // 0 = running, 1 = falling off the track, 2 = wrecked, 3 = past the finish line
    private int state;
    public int segmentCount;
    private int elapsedTime;
    private int nextStepTime;
    public int airTicks;
    public int comboCount;
    public boolean braked;
    private int trackLimit;
    private boolean crashPending;
    /**
     * Set to 300 by a long-flight landing and lowered by 20 after each step, which keeps
     * boostActive true for the next 14 steps.
     */
    private int boostTimer;
    public int dirX;
    public int dirY;
    /**
     * Grows by a sixteenth of each inward normal speed on contact and loses a sixteenth of itself
     * every tick.
     */
    public int impact;
    public boolean sideways;
    public boolean onTrack;
    private int lastX;
    private boolean throttleInput;
    private boolean brakeInput;
    private boolean brakeHeld;
    public int anchorX;
    public int anchorY;

    public RaceCar(int segments, int laneTotal, int startY) {
        wallHit = false;
        throttleInput = false;
        brakeInput = false;
        brakeHeld = false;
        braking = false;
        accelerating = false;
        boostActive = false;
        boostTimer = 0;
        historyIndex = 0;
        history = new int[5][6];
        int trackY = TrackData.trackY[5];
        // Point count rounded down to a multiple of six: 100 points give 96, so isFinished trips
        // past vertex 90.
        trackLimit = TrackData.pointCount - TrackData.pointCount % 6;
        laneCount = laneTotal;
        state = 0;
        listener = null;
        stateTicks = 0;
        braked = false;
        maxStep = 122880;
        elapsedTime = 0;
        nextStepTime = 0;
        lanes = new byte[segments];
        xPositions = new int[segments];
        yPositions = new int[segments];
        headings = new int[segments];
        velX = 2000;
        velY = 0;
        trackIndices = new int[segments];
        dirX = 0;
        dirY = -4096;
        speed = 0;
        onTrack = true;
        sideways = false;
        airTicks = 0;
        crashPending = false;
        comboCount = 0;
        resetAnchor();
        // Two lanes per segment until the total runs out: laneTotal 5 over four segments gives 2,
        // 2, 1 and 0.
        int lanesRemaining = laneTotal;
        for (int car = 0; car < segments; ++car) {
            int carLanes = Math.min(2, lanesRemaining);
            lanesRemaining -= 2;
            carLanes = Math.max(0, carLanes);
            lanes[car] = (byte) carLanes;
            xPositions[car] = -car * 122880 + TrackData.trackX[5];
            yPositions[car] = trackY;
            headings[car] = 0;
            trackIndices[car] = 5;
        }
        lastX = xPositions[0];
        int length = history.length;
        // Entries sit 122880 apart in x, with the newest (index 4) on the head, so segment k
        // starts on the entry k steps older.
        for (int j = 0; j < length; ++j) {
            history[j][0] = (j - length + 1) * 122880 + TrackData.trackX[5];
            history[j][1] = trackY;
            history[j][2] = 5;
            history[j][3] = trackY;
            history[j][5] = 0;
        }
        historyIndex = length - 1;
        segmentCount = segments;
        resetAnchor();
    }

    public final int frameDistance() {
        return distance - prevDistance;
    }

    /**
     * Example: segmentCount 3, laneCount 5 and distance 3200 give (4 + 2) * 3200 >> 5 = 600.
     */
    public final int computeScore() {
        return ((4 + Math.min(segmentCount, laneCount >> 1)) * distance) >> 5;
    }

    /**
     * With speed 4096, an impact above 1600 adds 6 and one above 800 adds 2; a long flight above
     * speed 2048 adds 4 more.
     */
    private void addSpeedBonus() {
        if (impact > 1600) {
            distance += (6 * speed) >> 12;
        } else if (impact > 800) {
            distance += (2 * speed) >> 12;
        }
        // airTicks * 20 converts ticks into time units, so this needs more than 20 ticks
        // spent off the track line.
        if (!onTrack && (airTicks * 20 > 400) && speed > 2048) {
            distance += (4 * speed) >> 12;
        }
    }

    public final boolean isFinished() {
        // True 75 ticks after entering any non-running state, the finish included, or once the
        // head passes trackLimit - 6.
        return (state != 0 && stateTicks * 20 > 1500) || trackIndices[0] > trackLimit - 6;
    }

    public final boolean isLapComplete() {
        return state == 3;
    }

    public final boolean isOutOfControl() {
        return state == 1 || state == 2;
    }

    private void resetAnchor() {
        anchorX = xPositions[0];
        anchorY = yPositions[0];
    }

    public final void advance(int elapsed) {
        // Runs one 20-unit step per interval crossed: from 0, advance(50) runs steps at 0, 20 and
        // 40 and leaves nextStepTime at 60. boostActive reads the previous step's braking flag,
        // since checkOnTrack resets it inside tick.
        for (elapsedTime += elapsed; elapsedTime > nextStepTime; nextStepTime += 20, boostTimer -= 20) {
            Round.saveState();
            throttleInput = Round.isRight();
            brakeInput = Round.isLeft();
            boostActive = (braking && speed > 4096) || boostTimer > 0;
            if (brakeHeld) {
                // Once released, brakeHeld stays false until set elsewhere.
                brakeHeld = brakeInput;
            }
            tick();
        }
    }

    private static int sqrtFixed(int n) {
        final double scale = 4096.0;
        // Treats n as having 12 fraction bits, which works out to sqrt(n) * 64; this undoes the >>
        // 6 applied to each coordinate before squaring in updateSegments.
        return (int) (Math.sqrt(n / scale) * scale);
    }

    private static int interpolateTrack(int trackIdx, int targetX) {
        int y1 = TrackData.trackY[trackIdx];
        int x1 = TrackData.trackX[trackIdx];
        int y2 = TrackData.trackY[trackIdx + 1];
        int x2 = TrackData.trackX[trackIdx + 1];
        int dx;
        // A dx under 64 returns a sentinel, positive if dx is nonzero and negative if it is zero.
        // Example: edge (0, 0) to (122880, 4096) at x 61440 gives dx 1920, 32 steps and y 2048.
        if ((dx = x2 - x1 >> 6) < 64) {
            return dx != 0 ? 0x1000000 : -0x1000000;
        }
        return y1 + (((y2 - y1) * ((targetX - x1) / dx)) >> 6);
    }

    private static int headingFromVector(int vx, int vy, int defaultHeading) {
        final float scale = 0.00024414062f;
        float x = vx * scale;
        float y = vy * scale;
        float len = (float) Math.sqrt(x * x + y * y);
        // Lengths are in units of 4096, so vectors shorter than 2048 keep the old heading; (0,
        // 4096) gives 270, (4096, 0) gives 360, and results fall in 1 to 360.
        if (len < 0.5f) {
            return defaultHeading;
        }
        int angle = (int) (270.0f + 360.0f * FixedMath.atan2Approx(x / len, y / len));
        if (angle > 360) {
            angle -= 360;
        }
        return angle;
    }

    private static int blendHeading(int current, int target, int preserveWeight) {
        int weight2 = 4096 - preserveWeight;
        int diff = target - current;
        // Weights the first argument by preserveWeight / 4096 and the second by the rest, moving
        // one down by 360 when they differ by more than 180 so the mix takes the short way: 350
        // and 10 at 2048 become -10 and 10 and give 0. Results are not wrapped and can be
        // negative.
        if (Math.abs(diff) > 180) {
            if (target > current) {
                target -= 360;
            } else {
                current -= 360;
            }
        }
        return target * weight2 + current * preserveWeight >> 12;
    }

    private void updateSegments() {
        int dx = (xPositions[0] - history[historyIndex][0]) >> 6;
        int dy = (yPositions[0] - history[historyIndex][1]) >> 6;
        int d2 = dx * dx + dy * dy;
        int relDist;
        // Past one spacing, a single entry is pushed exactly 122880 from the old newest entry
        // toward the head: ratio is that spacing over relDist in 4096ths, so relDist 245760 gives
        // ratio 2048, halfway.
        if ((relDist = sqrtFixed(d2)) > 122880) {
            int oldX = history[historyIndex][0] >> 12;
            int oldY = history[historyIndex][1] >> 12;
            historyIndex = (historyIndex + 1) % 5;
            int ratio = 122880 / (relDist >> 12);
            int compRatio = 4096 - ratio;
            history[historyIndex][0] = ratio * (xPositions[0] >> 12) + compRatio * oldX;
            history[historyIndex][1] = ratio * (yPositions[0] >> 12) + compRatio * oldY;
            history[historyIndex][2] = trackIndices[0];
            history[historyIndex][5] = 0;
            history[historyIndex][3] = sideways
                    ? interpolateTrack(trackIndices[0], history[historyIndex][0])
                    : history[historyIndex][1];
            if (history[historyIndex][3] < history[historyIndex][1]) {
                history[historyIndex][3] = history[historyIndex][1];
            }
            relDist -= 122880;
        }
        // How far past the newest entry the head is, in 4096ths of a spacing (61440 gives 2048);
        // each trailing segment sits that fraction toward the next newer entry, so the chain
        // slides instead of jumping.
        int segWeight = relDist / 30;
        int oldWeight = 4096 - segWeight;
        int histIdx = historyIndex;
        int prevXTrack = history[histIdx][0] >> 12;
        int prevYTrack = history[histIdx][1] >> 12;
        for (int seg = 1; seg < segmentCount; ++seg) {
            if (--histIdx < 0) {
                histIdx = 4;
            }
            int newXTrack = history[histIdx][0] >> 12;
            int newYTrack = history[histIdx][1] >> 12;
            xPositions[seg] = oldWeight * newXTrack + segWeight * prevXTrack;
            yPositions[seg] = oldWeight * newYTrack + segWeight * prevYTrack;
            trackIndices[seg] = history[histIdx][2];
            prevXTrack = newXTrack;
            prevYTrack = newYTrack;
        }
        for (int seg = 1; seg < segmentCount; ++seg) {
            headings[seg] = headingFromVector(
                    xPositions[seg - 1] - xPositions[seg],
                    yPositions[seg - 1] - yPositions[seg],
                    headings[seg]);
        }
        // Each entry's y gains a velocity that builds by 448 per tick, or 224 while the head is
        // off the line, and is capped at its [3] limit.
        for (int e = 0; e < history.length; ++e) {
            history[e][5] += !onTrack ? 224 : 448;
            history[e][1] += history[e][5];
            history[e][1] = Math.min(history[e][3], history[e][1]);
        }
    }

    private void tick() {
        ++stateTicks;
        prevDistance = distance;
        // Falling: there is no contact, velocity loses 3/256 per tick under the same 448 push, and
        // every segment shares that velocity and turns one degree per tick.
        if (state == 1) {
            velY += 448;
            velX -= (3 * velX) >> 8;
            velY -= (3 * velY) >> 8;
            updateSpeed();
            for (int car = 0; car < segmentCount; ++car) {
                xPositions[car] += velX;
                yPositions[car] += velY;
                headings[car]++;
                while (headings[car] > 360) {
                    headings[car] -= 360;
                }
            }
            return;
        }
        // Wrecked: nothing moves, but stateTicks keeps counting toward isFinished.
        if (state == 2) {
            return;
        }
        // Vertex and normal are updated before the contact test so that dirX and dirY belong to
        // the edge under the head.
        advanceTrackIndex();
        velY += 448;
        checkOnTrack();
        if (onTrack) {
            // Velocity along the normal; a negative value means moving the way that lowers
            // checkOnTrack's dist.
            int vDot = (velX * dirX) >> 12;
            vDot += (velY * dirY) >> 12;
            if (crashPending) {
                // Landing from a long flight: below -25600 every segment is lost and the car is
                // wrecked; below -19456 one segment and 1600 distance go, but only while more than
                // one segment remains.
                if (vDot < -25600) {
                    while (segmentCount > 0) {
                        --segmentCount;
                        if (listener != null) {
                            listener.spawnParticles(xPositions[segmentCount], yPositions[segmentCount], trackIndices[segmentCount], lanes[segmentCount], true, segmentCount);
                        }
                    }
                    airTicks = 0;
                    state = 2;
                    stateTicks = 0;
                } else if (vDot < -19456) {
                    if (segmentCount > 1) {
                        --segmentCount;
                        if ((distance -= 1600) < 0) {
                            distance = 0;
                        }
                        if (listener != null) {
                            listener.spawnParticles(xPositions[segmentCount], yPositions[segmentCount], trackIndices[segmentCount], lanes[segmentCount], true, segmentCount);
                        }
                        wallHit = true;
                    } else {
                        wallHit = false;
                    }
                } else {
                    wallHit = false;
                }
                crashPending = false;
            }
            // Only impacts into the track add to it.
            impact -= vDot < 0 ? vDot >> 4 : 0;
            // Sets the normal velocity to 640: vDot -3000 gives correction -3640, which adds 3640
            // along the normal.
            if (vDot < 1024) {
                int correction = vDot - 640;
                velX -= (correction * dirX) >> 12;
                velY -= (correction * dirY) >> 12;
            }
        }
        impact -= impact >> 4;
        velX -= (3 * velX) >> 8;
        velY -= (3 * velY) >> 8;
        updateSpeed();
        xPositions[0] += velX;
        yPositions[0] += velY;
        updateSegments();
        addSpeedBonus();
        if (!sideways) {
            int dx;
            if ((dx = xPositions[0] - lastX) > maxStep) {
                maxStep = dx;
            }
            lastX = xPositions[0];
        }
        resetAnchor();
        // Combo counts up while sideways or after an impact, down otherwise, kept within 0 to 20.
        comboCount += (sideways || impact > 800) ? +1 : -1;
        comboCount = Math.min(comboCount, 20);
        comboCount = Math.max(comboCount, 0);
        if (state == 0 && trackIndices[0] >= TrackData.finishLine) {
            stateTicks = 0;
            state = 3;
        }
    }

    private void updateDirection() {
        int idx = trackIndices[0];
        float dx = TrackData.trackX[idx + 1] - TrackData.trackX[idx];
        float dy = TrackData.trackY[idx + 1] - TrackData.trackY[idx];
        float invLen = 1.0f / (float) Math.sqrt(dx * dx + dy * dy);
        // Turns the edge direction into a 4096-length normal; an edge toward +x gives (0, -4096),
        // the constructor's starting value.
        dirX = (int) (dy * invLen * 4096.0f);
        dirY = (int) (-dx * invLen * 4096.0f);
    }

    private boolean needsAdvance() {
        int idx = trackIndices[0] + 1;
        int ex = TrackData.trackX[idx] - xPositions[0] >> 2;
        int ey = TrackData.trackY[idx] - yPositions[0] >> 2;
        int crossNext;
        // Tests which side of the next vertex the head is on; for normal (0, -4096) this reduces
        // to ex, so the index advances once head x passes that vertex, possibly several vertices
        // in one tick.
        if (sideways && dirY < 0) {
            crossNext = ex;
        } else {
            crossNext = (ey * dirX) >> 12;
            crossNext += -((ex * dirY) >> 12);
        }
        return crossNext < 0;
    }

    private void advanceTrackIndex() {
        while (needsAdvance()) {
            ++trackIndices[0];
            updateDirection();
        }
    }

    private void checkOnTrack() {
        int idx = trackIndices[0];
        // Offset from the current vertex along the normal; zero or below counts as on the line.
        int px = xPositions[0] - TrackData.trackX[idx] >> 4;
        int py = yPositions[0] - TrackData.trackY[idx] >> 4;
        int dist = (px * dirX) >> 12;
        onTrack = (dist += (py * dirY) >> 12) <= 0;
        if (!onTrack) {
            ++airTicks;
            // More than 300 units (15 ticks) off the line with dirX <= 0 and dirY >= 0 starts a
            // fall and clears every segment's lanes.
            if (dirX <= 0 && dirY >= 0 && airTicks * 20 > 300) {
                state = 1;
                stateTicks = 0;
                for (int car = 0; car < segmentCount; ++car) {
                    if (listener != null) {
                        listener.spawnParticles(xPositions[car], yPositions[car], trackIndices[car], lanes[car], false, car);
                    }
                    lanes[car] = 0;
                }
            }
        } else {
            // Landing after more than 500 units airborne arms crashPending for later in this same
            // tick and opens the boost window.
            if (airTicks * 20 > 500) {
                crashPending = true;
                boostTimer = 300;
            }
            if (TrackData.hasFlag(idx)) {
                state = 1;
                stateTicks = 0;
                for (int car = 0; car < segmentCount; ++car) {
                    if (listener != null) {
                        listener.spawnParticles(xPositions[car], yPositions[car], trackIndices[car], lanes[car], false, car);
                    }
                    lanes[car] = 0;
                }
                onTrack = false;
            }
            airTicks = 0;
        }
        braking = false;
        accelerating = false;
        // Sideways means more than 1200 past the line, which happens only off-track; thrust and
        // steering apply otherwise.
        sideways = dist > 1200;
        if (!sideways) {
            int throttle = 0;
            if (throttleInput) {
                // Throttle is 10 where dirX < -1500 and 5 elsewhere; the brake works only when
                // dirY < 0.
                throttle = dirX < -1500 ? 10 : 5;
                accelerating = true;
            } else if (brakeInput && dirY < 0) {
                throttle = -8;
                if (state == 0) {
                    braked = true;
                }
                braking = true;
            }
            int vFwd;
            // Along-edge velocity at or below zero means the car has stalled or is rolling back: a
            // flagged vertex starts a fall, speed over 19456 also wrecks the car, and in either
            // non-flag case it stops dead and restarts from throttle alone.
            if ((vFwd = -dirY * velX + dirX * velY) <= 0 && dirY < 0) {
                if (TrackData.hasFlag(idx)) {
                    state = 1;
                    stateTicks = 0;
                    for (int k = 0; k < segmentCount; ++k) {
                        if (listener != null) {
                            listener.spawnParticles(xPositions[k], yPositions[k], trackIndices[k], lanes[k], false, k);
                        }
                        lanes[k] = 0;
                    }
                } else {
                    if (speed > 19456) {
                        while (segmentCount > 0) {
                            --segmentCount;
                            if (listener != null) {
                                listener.spawnParticles(xPositions[segmentCount], yPositions[segmentCount], trackIndices[segmentCount], lanes[segmentCount], true, segmentCount);
                            }
                        }
                        airTicks = 0;
                        state = 2;
                        stateTicks = 0;
                    }
                    velX = velY = speed = 0;
                    if (throttle > 0) {
                        velX -= (throttle * dirY) >> 6;
                        velY += (throttle * dirX) >> 6;
                        updateSpeed();
                    }
                }
            } else {
                // Thrust runs along the edge: throttle 5 with dirY -4096 adds 320 to velX. Braking
                // below speed 5120 stops the car rather than reversing it.
                velX -= (throttle * dirY) >> 6;
                velY += (throttle * dirX) >> 6;
                updateSpeed();
                if (speed < 5120 && throttle < 0) {
                    velX = velY = speed = 0;
                }
            }
            // Keeps three quarters of the heading and takes a quarter from the next vertex's track
            // heading; when sideways, the heading instead drifts a sixteenth of the way toward the
            // direction of travel.
            headings[0] = blendHeading(TrackData.headings[trackIndices[0] + 1], headings[0], 1024);
        }
        if (sideways) {
            headings[0] = blendHeading(headingFromVector(velX, velY, headings[0]), headings[0], 256);
        }
    }

    private void updateSpeed() {
        int ax = Math.abs(velX);
        int ay = Math.abs(velY);
        if (ax > ay) {
            int tmp = ax;
            ax = ay;
            ay = tmp;
        }
        // Estimates length as the larger part plus 13/32 of the smaller: (3000, 4000) gives 4000 +
        // 1218 = 5218.
        speed = ay + (13 * ax >> 5);
    }

}
