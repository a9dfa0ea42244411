import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Race controller.
 *
 * <ul>
 *   <li>{@link #handleEvent(int, int, int, int, int)} runs the setup steps of a race,
 *       one step per command.</li>
 *   <li>{@link #gameState} drives the state machine: 0 = intro, 1 = playing (input is recorded),
 *       2 = playback of the recorded input, 3 = finished, 4 = playback of a filled demo buffer.</li>
 *   <li>{@link #update(int)} is the per-tick entry point; it advances the car and the track,
 *       then checks combos, achievements and the end of the race.</li>
 *   <li>{@link #render(Graphics)} draws either the full-screen view with the sprite HUD or,
 *       during playback, a letterboxed view without the HUD.</li>
 * </ul>
 */
public final class Round {
    // --- State machine ---
    public static int    gameState  = 0;     // 0=intro, 1=playing, 2=playback, 3=finished, 4=demo playback
    public static int    stateTimer = 0;     // milliseconds accumulated in current state
    private static int   bitPosition;        // cursor into packedBits; advanced by writeBits/readBits

    // --- Track and car of the current race ---
    public static TrackListener world;
    public static RaceCar       player;

    // --- Cached input state ---
    private static boolean left, right;

    // --- Input buffer (2250 bytes × 4 two-bit entries per byte = 9000 input frames) ---
    private static byte[] packedBits = new byte[2250];

    // --- Sprite / HUD assets ---
    private static Image digitSheet;          // Strip of 10 digit glyphs for the score
    public  static Image spriteSheet;         // 3-frame strip of combo sprites, one frame per tier
    public  static Image dialImage;           // Backdrop of the achievement popup
    private static Image markerImage;         // Frame strip of track-marker icons
    private static Image barImage;            // Progress strip at the bottom of the screen
    private static Image pointerImage;        // Pointer marking a crash position on the progress strip

    // --- Sprite pixel geometry (all in output pixels) ---
    private static int digitWidth, digitHeight;
    private static int spriteWidth, markerHeight, pointerWidth, barWidth;

    // --- Car size saved from handleEvent() so resets can re-spawn the car ---
    private static int carSegments, carLanes;

    /** Track-piece indices of the last 3 crashes, newest first; -1 marks an empty slot. */
    private static int[]      recentHits = new int[3];

    // --- Achievement system ---
    public  static boolean[] unlocked;          // One flag per achievement (5 in total)
    private static int       score;             // Cumulative achievement bonus points (added to race score)
    private static String[]  achievementNames;  // Localised name strings, filled from Platform labels
    private static String    currentLabel;      // Name of the most recently earned achievement
    private static int       labelWidth;        // Pixel width of currentLabel for centred popup drawing

    // --- HUD colour LUTs (32 interpolated tiers; packed RGB) ---
    private static int[] barGradient;          // Body colours: yellow at low tier, green at high
    private static int[] barGlow;              // Lighter variant used for the inner top-line of the gauge
    private static int screenWidth, screenHeight;
    private static int barTop, barHeight, barCenterY;
    private static int spriteFrame;            // Which spriteSheet frame to render (0–2)

    // --- Combo state machine ---
    // Phases: 0=inactive, 1=active (combo in progress), 2=wave-out (sprites fly off)
    private static int comboPhase   = 0;
    private static int phaseTicks   = 0;   // ms elapsed in current phase
    /** Score captured when combo phase 1 begins. */
    private static int  phaseStartScore = 0;
    // --- Looping cursor into {@link FixedMath#waveTable} ---
    private static int  waveOffset   = 0;

    /** Scratch vector for {@link Renderer3D#projectVertices(float[])}. */
    private static float[]  vertex   = new float[4];

    /** Milliseconds since the last achievement; the popup is shown while this is below 1000. */
    private static int fadeTimer = 1000;
    /** Kind of the upcoming track marker (0 = none); set while drawing the marker icon. */
    public static int alertKind;


    /**
     * Loads the HUD sprites and creates the world with its fly-through track, so the menus have a
     * preview before the first race.
     */
    public static void init() {
        loadAssets();
        world = new TrackListener();
        world.initialize();
    }

    /**
     * One-time sprite sheet load.
     *
     * <p>Colour gradient LUTs are also initialised here; they are static and don't change.</p>
     */
    public static void loadAssets() {
        digitSheet  = Platform.loadImage(65553);
        spriteSheet = Platform.loadImage(65554);
        dialImage   = Platform.loadImage(65555);

        markerImage = Platform.loadImage(131085);
        barImage    = Platform.loadImage(131087);
        pointerImage = Platform.loadImage(131088);

        // These widths use integer division, so each sheet width must be an exact multiple of its
        // frame count, or later frames drift by the remainder.
        digitWidth   = digitSheet.getWidth() / 10;   // Width of one digit glyph cell
        digitHeight  = digitSheet.getHeight();
        spriteWidth  = spriteSheet.getWidth() / 3;   // 3 frames, one per combo tier
        markerHeight = markerImage.getHeight();
        pointerWidth = pointerImage.getWidth();
        barWidth     = barImage.getWidth();

        // Pre-compute 32-tier colour gradients for the speed bar
        barGradient = new int[32];
        barGlow     = new int[32];
        fillGradient(barGradient,
                     249, 231, 80,    // yellow (low speed)
                     115, 235, 80);   // green  (high speed)
        fillGradient(barGlow,
                     255, 255, 110,   // bright yellow (low speed)
                     145, 255, 110);  // bright green  (high speed)
    }

    /**
     * Fills {@code out} with a linear RGB gradient from ({@code r0,g0,b0}) to ({@code r1,g1,b1}).
     * Colour channels are independently lerped, producing smooth transitions across the speed gauge.
     */
    private static void fillGradient(int[] out,
                                     int r0, int g0, int b0,
                                     int r1, int g1, int b1) {
        int dr = r1 - r0, dg = g1 - g0, db = b1 - b0;   // Channel deltas
        int n  = out.length;
        // Dividing by n - 1 makes the last entry land exactly on the end colour, so n must be at
        // least 2. For barGradient red with n = 32: 249 at i = 0, 249 - 134 * 16 / 31 = 180 at i =
        // 16 (truncated toward zero), 115 at i = 31.
        for (int i = 0; i < n; i++) {
            // Simple linear interpolation: each channel advances at its own rate
            out[i] = (r0 + dr * i / (n - 1)) << 16
                   | (g0 + dg * i / (n - 1)) << 8
                   |  (b0 + db * i / (n - 1));
        }
    }


    /**
     * Pushes a crash position onto the 3-slot history.
     * The shuffling copy-down preserves insertion order so index [0] is always newest.
     */
    private static final void recordHit(int value) {
        // Copying from the back reads each slot before it is overwritten, and the oldest entry
        // drops off.
        for (int i = recentHits.length - 1; i > 0; i--) {
            recentHits[i] = recentHits[i - 1];
        }
        recentHits[0] = value;  // Always store at the front (index 0 = most recent)
    }

    /** Resets all 3 crash history slots to -1 (empty sentinel). */
    private static final void clearRecentHits() {
        for (int i = 0; i < recentHits.length; i++) {
            recentHits[i] = -1;
        }
    }


    /** Returns {@code true} when the race is in the playing state (state 1). */
    private static boolean isPlaying() {
        return gameState == 1;
    }


    /**
     * Computes the final integer score for the current race, incorporating both the
     * car's score and achievement bonuses.
     *
     * <p>Returns {@code 0} if the car is {@linkplain RaceCar#isOutOfControl()
     * out of control}.</p>
     */
    public static final int totalScore() {
        // unlocked must have been created by handleEvent command 5 or by resetRound before this
        // runs. 200 per flag equals the score field that drawScore adds, since each flag is set
        // once and each setting adds 200.
        if (!player.isOutOfControl()) {
            int total = player.computeScore();   // Base score of the car
            for (int i = 0; i < 5; i++) {
                if (unlocked[i]) total += 200;   // +200 fixed bonus per unlocked achievement
            }
            return total;
        }
        return 0;  // Crashed
    }


    /**
     * Appends one 2-bit value to the input buffer.
     * Writes are ignored once the buffer is full.
     */
    private static final void writeBits(byte bits) {
        int index = bitPosition >> 2;   // Byte index in packedBits
        int shift = bitPosition & 3;    // 0–3: which 2-bit slot within the byte
        if (index < packedBits.length) {
            // Entries are OR-ed in, so the buffer must be zeroed before recording (clearBits on
            // reset), or old bits would merge into the new entries. Example: bitPosition 9 selects
            // byte 2, slot 1, so the value lands in bits 2–3.
            packedBits[index] |= (byte)(bits << (shift * 2));
            bitPosition++;
        }
    }

    /**
     * Reads one 2-bit value from the input buffer.
     * Returns {@code 1} if the buffer is exhausted.
     */
    private static final byte readBits() {
        int index = bitPosition >> 2;
        int shift = bitPosition & 3;
        if (index < packedBits.length) {
            bitPosition++;
            int mask = 3;  // Low 2 bits only
            // The byte is sign-extended before the shift, and the mask removes those copied sign
            // bits. For 0xAA in slot 3, -86 >> 6 is -2, and -2 & 3 gives 2.
            return (byte)(packedBits[index] >> (shift * 2) & mask);
        }
        // This is the same value that state 3 records, so an exhausted buffer plays back as the
        // first flag held and the second released.
        return 1;
    }

    /**
     * Called once per game tick.  While playing, stores this frame's input into the
     * buffer; during playback, reads it back.
     *
     * <p>The bit encoding is:
     * <pre>
     *   bit 0 (0x01) = {@link DCloop3d#leftKeyHeld}
     *   bit 1 (0x02) = {@link DCloop3d#rightKeyHeld}
     * </pre>
     */
    public static final void saveState() {
        if (gameState == 1) {
            boolean leftHeld = DCloop3d.leftKeyHeld;
            boolean rightHeld = DCloop3d.rightKeyHeld;
            byte b = 0;
            // Pack both booleans into the low 2 bits of a single byte for one write
            if (leftHeld)  b = 1;
            if (rightHeld) b |= 2;
            writeBits(b);
            // The first flag takes leftKeyHeld and the second takes rightKeyHeld. Playback
            // decodes bits 0 and 1 into the flags the same way, so recorded and replayed ticks see
            // identical flags.
            left  = leftHeld;
            right = rightHeld;
        } else if (gameState == 2 || gameState == 4) {
            // In playback, decode the stored value back into left/right flags
            byte b = readBits();
            left  = (b & 1) != 0;   // Bit 0
            right = (b & 2) != 0;   // Bit 1
        } else if (gameState == 3) {
            // Finished: keep recording a fixed input
            writeBits((byte) 1);
            left  = true;
            right = false;
        } else {
            left = right = false;  // Intro: no input
        }
    }

    /** Returns the first input flag of the current frame. */
    public static final boolean isLeft()  { return left; }
    /** Returns the second input flag of the current frame. */
    public static final boolean isRight() { return right; }

    /** Returns the current particle count from {@link TrackListener#particleCount}. */
    public static final int getParticleCount() {
        return world.particleCount;
    }


    /**
     * Command dispatcher for the setup steps of a race.
     *
     * @param trackIndex Track ID, used by command 2.
     * @param command    Setup step 0–5.
     * @param theme      Theme index, used by command 1.
     * @param segments   Segments of the car (used by command 0).
     * @param lanes      Lanes of the car (used by command 0).
     */
    public static final void handleEvent(int trackIndex, int command,
                                         int theme, int segments, int lanes) {
        alertKind = 0;  // Reset marker status for new event

        // Commands must run in order. 1 creates world, which 2, 3 and 4 use; 0 stores the car's
        // size and 2 loads trackY before 4 spawns the car. unlocked stays null until 5 runs.
        switch (command) {
            case 0:
                // Store the car's size so subsequent resets can re-spawn the car
                carSegments = segments;
                carLanes = lanes;
                clearRecentHits();   // Reset crash history for the new session
                loadLabels();        // Cache achievement name strings from resource table
                break;

            case 1:
                // Create the world on first use
                if (world == null) world = new TrackListener();
                world.particleCount = 0;
                world.setTheme(theme);
                break;

            case 2:
                TrackData.loadTrack(trackIndex, world);  // Fetch piece geometry for this track ID
                break;

            case 3:
                world.rebuildTrack();
                break;

            case 4:
                // Spawn the local player's car with the stored size
                player = new RaceCar(carSegments, carLanes, TrackData.trackY[0]);
                world.bindCar(player);
                break;

            case 5:
                // Full reset: zero all state, clear buffers and achievements
                gameState = 0;    // Back to intro
                stateTimer = 0;
                bitPosition = 0;    // Rewind input buffer cursor
                clearBits();
                resetCombo();
                unlocked = new boolean[5];  // All 5 achievement flags cleared
                score = 0;               // Achievement score reset to 0
                fadeTimer = 1000;      // Popup hidden
                break;

            default:
                break;
        }
    }

    /**
     * Loads the 5 achievement name strings from the platform label table.
     * The name array is indexed by {@link Round#unlockAchievement(int)} achievement slot IDs;
     * the labels are not stored in label-table order.
     */
    private static final void loadLabels() {
        achievementNames = new String[5];
        achievementNames[4] = Platform.getText(117);
        achievementNames[3] = Platform.getText(118);
        achievementNames[1] = Platform.getText(119);
        achievementNames[2] = Platform.getText(120);
        achievementNames[0] = Platform.getText(121);
    }

    /** Zeros out every byte of the input buffer (called on round reset). */
    private static final void clearBits() {
        for (int i = 0; i < packedBits.length; i++) {
            packedBits[i] = 0;
        }
    }


    /**
     * Starts a demo playback.
     *
     * <p>The input buffer is filled with {@code 0xAA} bytes, so every 2-bit entry holds
     * the value 2: only the second input flag is set on every tick.</p>
     */
    public static final void startReplay() {
        for (int i = 0; i < packedBits.length; i++) {
            // 0xAA = 10101010b — each 2-bit group holds value 2
            packedBits[i] = (byte)0xAA;
        }
        startPlaying();
        // This must come after startPlaying, which leaves the state at 2. Only state 2 ends when
        // the buffer runs out, so demo playback continues past 9000 entries and reads 1 from then
        // on.
        gameState = 4;    // Demo playback
    }

    /**
     * Starts playback of the recorded input and spawns a fresh
     * {@link RaceCar} at the start-line for this track instance.
     */
    public static final void startPlaying() {
        // Only the cursor rewinds and the recorded entries are kept, so playback replays the last
        // recording.
        bitPosition = 0;            // Rewind input cursor for the playback
        gameState = 2;   // Playback of recorded input
        stateTimer = 0;
        // Re-spawn the car with its original size (set by handleEvent)
        player = new RaceCar(carSegments, carLanes, TrackData.trackY[0]);
        world.bindCar(player);
    }


    /**
     * Full reset for a new attempt.
     * Clears all state back to intro, rebuilds the car, and zeros
     * the input buffer, the achievement and combo subsystems.
     */
    public static final void resetRound() {
        bitPosition = 0;
        clearBits();
        gameState = 0;    // Intro
        stateTimer = 0;
        // Spawn a fresh car with the original size
        player = new RaceCar(carSegments, carLanes, TrackData.trackY[0]);
        world.bindCar(player);
        resetCombo();
        fadeTimer = 1000;
        unlocked = new boolean[5];   // All 5 achievement flags cleared
        score = 0;                       // Achievement bonus score reset
    }

    /**
     * Unlocks achievement {@code index}.
     *
     * <p>Side effects:</p>
     * <ul>
     *   <li>Sets the unlocked flag and refreshes the popup label text.</li>
     *   <li>Resets {@link #fadeTimer} to 0 so the popup shows for one second.</li>
     *   <li>Adds a flat +200 bonus to the achievement score.</li>
     * </ul>
     */
    private static final void unlockAchievement(int index) {
        unlocked[index] = true;
        fadeTimer = 0;               // Start popup animation immediately
        currentLabel = achievementNames[index];
        labelWidth   = DCloop3d.textRenderer.stringWidth(currentLabel);
        score       += 200;             // Core bonus for any achievement earned
    }

    /**
     * Polls the player car each tick for achievement conditions and unlocks them
     * the first time they are detected.
     *
     * <ul>
     *   <li>0 — speed exceeded {@code 36864}</li>
     *   <li>1 — {@link RaceCar#maxStep} exceeded {@code 1146880}</li>
     *   <li>2 — height above the track exceeded {@code 368640}</li>
     *   <li>3 — {@link RaceCar#impact} exceeded {@code 1500}</li>
     * </ul>
     */
    private static final void checkUnlocks() {
        // Several achievements can unlock in the same tick. Each adds 200, and the popup shows the
        // last one reached, in the order 0, 3, 2, 1.
        if (!unlocked[0] && player.speed > 0x9000) {
            unlockAchievement(0);
        }
        if (!unlocked[3] && player.impact > 1500) {
            unlockAchievement(3);
        }
        // Vertical position of the first car point relative to the track
        int depth = player.yPositions[0] - TrackData.trackY[player.trackIndices[0]];
        // Negated because drawComboSprites also negates y for height, so a car lying above the
        // track counts as positive here.
        int height = -depth;
        if (!unlocked[2] && height > 0x5A000) {
            unlockAchievement(2);
        }
        if (!unlocked[1] && player.maxStep > 1146880) {
            unlockAchievement(1);
        }
    }

    /**
     * Awards achievement 4 if {@link RaceCar#braked} is false when the
     * lap is complete.  Called from {@link #update(int)}.
     */
    private static final void checkFinalBonus() {
        if (!player.braked) {
            unlockAchievement(4);
        }
    }


    /**
     * Per-tick state advance.
     *
     * <p>Flow:</p>
     * <ol>
     *   <li>Outside the intro, advance the car ({@link RaceCar#advance(int)}); always advance the track.</li>
     *   <li>While playing: advance the combo state machine and poll achievement conditions.</li>
     *   <li>If {@link RaceCar#isFinished()}: a crash records its position and returns 2, otherwise 1.</li>
     *   <li>Intro: after 3 s or on {@link DCloop3d#rightKeyHeld}, start playing.</li>
     *   <li>Playing: on lap completion switch to finished and the chase camera.</li>
     * </ol>
     *
     * @param dt Delta time in milliseconds since last frame.
     * @return 0 = running, 1 = race over, 2 = crash.
     */
    public static final int update(int dt) {
        stateTimer += dt;

        // During the intro the car and the popup timer stand still, while the track updates in
        // every state.
        if (gameState == 3
         || gameState == 1
         || gameState == 2
         || gameState == 4) {
            player.advance(dt);
            fadeTimer += dt;
        }
        world.advance(dt);

        if (gameState == 1) {
            updateCombo(dt);         // Drive combo state machine
            checkUnlocks();          // Poll achievement conditions for this tick
        }

        // This is checked before the state switch, so a finished car returns without further state
        // changes. A crash keeps its piece index for the progress strip; a completed race clears
        // the list.
        if (player.isFinished()) {
            if (player.isOutOfControl()) {
                recordHit(player.trackIndices[0]);  // Remember where the car crashed
                return 2;
            }
            clearRecentHits();   // Race completed: forget the crash positions
            return 1;
        }

        // Playback ends once the stored input buffer is exhausted
        if (gameState == 2 && bitPosition / 4 >= packedBits.length) {
            return 1;
        }

        switch (gameState) {
            case 0:
                // Start playing after 3 s or as soon as the input is given
                if (stateTimer > 3000 || DCloop3d.rightKeyHeld) {
                    gameState = 1;
                    stateTimer = 0;
                }
                break;

            case 1:
                // The state leaves 1 on this tick, so achievement 4 is checked only once, at lap
                // completion.
                if (player.isLapComplete()) {
                    gameState = 3;   // Finished
                    checkFinalBonus();
                    world.useChaseCamera();
                    stateTimer = 0;
                }
                break;

            default:
                break;
        }
        return 0;  // Race still running
    }


    /**
     * Main per-frame render entry point.
     *
     * <ul>
     *   <li><b>Full-screen view</b> (intro, playing and finished): full-screen 3D view
     *       plus the 2D sprite HUD.</li>
     *   <li><b>Letterboxed view</b> (playback states 2 and 4): top/bottom 1/8 black bars
     *       with a clipped 3D view and no HUD.</li>
     * </ul>
     *
     * <p>During playback of the recorded input a blinking 'R' is drawn at the top-left.</p>
     */
    public static final void render(Graphics g) {
        int w = Platform.getScreenWidth(), h = Platform.getScreenHeight();
        g.setColor(0);
        g.fillRect(0, 0, w, h);  // Clear to black

        if (gameState == 1 || gameState == 0 || gameState == 3) {
            Renderer3D.updateViewport(0, 0, w, h);  // Full-screen viewport for the 3D renderer
            world.render(g);
            drawHud(g);                                 // 2D sprite HUD on top
        } else {
            // On a 320 px high screen each bar is 40 px, leaving 240 px for the 3D area.
            int bh = h >> 3;  // Vertical border height: 1/8 of the screen height

            Renderer3D.updateViewport(bh, bh, w, h);

            // Clip drawing to the inner 3D area so the scene doesn't bleed into the border bars
            g.setClip(0, bh, w, h - bh * 2);
            world.render(g);
            g.setClip(0, 0, w, h);   // Restore full-screen clip so border bars draw fully

            // Draw the black border bars over the 3D scene
            g.setColor(0);
            g.fillRect(0, 0,     w, bh);         // Top border
            g.fillRect(0, h - bh, w, bh);         // Bottom border

            if (gameState == 3) {
                drawBanner(g);
            }

            // Blinking 'R' indicator at top-left during playback
            if (gameState == 2 && (System.currentTimeMillis() & 0x3FF) > 0x1FF) {
                // The R shows while bit 9 of the clock is set: 512 ms on, 512 ms off.
                g.setColor(0xFFFFFF);
                int margin = w >> 5;
                DCloop3d.textRenderer.drawString(g, "R", margin, margin, Graphics.TOP | Graphics.LEFT);
            }
        }
    }


    /**
     * Renders the complete 2D HUD overlay.
     *
     * <p>The bar row height is derived from the digit height, so the HUD scales with
     * the digit sprites.</p>
     */
    private static final void drawHud(Graphics g) {
        screenWidth  = Platform.getScreenWidth();
        screenHeight = Platform.getScreenHeight();
        // Addition binds tighter than &, so the height is 1.25 × digitHeight rounded up to an even
        // number. digitHeight 10 gives 12; 11 gives 13 + 1 = 14. An even height lets the halves
        // and quarters below split evenly.
        barHeight    = (digitHeight * 5 >> 2) + 1 & ~1;     // Bar row height: 1.25× digit height, rounded to even
        barCenterY   = (markerHeight + 1) >> 1;   // Vertical centre of the top bar row
        barTop       = barCenterY - (barHeight >> 1);  // Y-top of the HUD strip

        drawBackground(g);   // Coloured top strip
        drawScore(g);        // Score in the top-right corner
        drawComboSprites(g);  // Combo sprites following the car
        drawBanner(g);       // Achievement popup
        drawSpeedBar(g);     // Speed gauge in the top strip
        drawMarker(g);       // Icon of the upcoming track marker
        drawProgress(g);     // Progress strip with crash positions
    }


    /**
     * Draws the current race score (car score + achievement bonus) using the
     * digit sprite sheet, right-aligned {@code 3 * (digitWidth / 2)} from the screen edge.
     *
     * <p>Cap: {@code min(score, 999999)} — six digits max to fit the HUD width.
     * A score of 0 draws no digits.</p>
     */
    private static final void drawScore(Graphics g) {
        // Right edge of score area, backed off by 3 half-digit-widths for comfortable margin
        int sx = screenWidth  - 3 * (digitWidth >> 1);
        int sy = barCenterY  - (digitHeight >> 1);      // Vertically centre the digits

        int n = player.computeScore() + score;   // Car score + achievement bonus
        // Clamp to 999999 so the fixed-width HUD doesn't overflow
        n = Math.min(n, 999999);

        while (n != 0) {
            int d       = n % 10;               // Ones digit (rightmost remaining)
            n          /= 10;
            int srcX    = d * digitWidth;      // Source X in the digit strip
            g.setClip(sx, sy, digitWidth, digitHeight);   // Clip to this digit cell
            // The strip is shifted left by d glyphs so that glyph d lies under the clip.
            g.drawImage(digitSheet, sx - srcX, sy, Graphics.TOP | Graphics.LEFT);  // Blit digit at dest sx
            sx -= digitWidth;  // Move left for next (more significant) digit
        }
        g.setClip(0, 0, screenWidth, screenHeight);  // Restore full-screen clip
    }


    /**
     * Maps the score gained since the combo started to a sprite tier (0/1/2),
     * which selects which frame of {@link #spriteSheet} to draw.
     *
     * <ul>
     *   <li>{@code >} 200 → tier 2</li>
     *   <li>{@code >} 100 → tier 1</li>
     *   <li>otherwise → tier 0</li>
     * </ul>
     *
     * @param gain Score gained since the combo started.
     * @return Sprite frame index: 0, 1, or 2.
     */
    private static final int comboTier(int gain) {
        if (gain > 200) return 2;
        if (gain > 100) return 1;
        return 0;
    }

    /** Forces the combo system back to the inactive phase and zeros the phase timer. */
    private static final void resetCombo() {
        comboPhase = 0;
        phaseTicks = 0;
    }

    /**
     * Combo state machine — 3 phases driven by {@code player.comboCount}:
     *
     * <pre>
     *   Phase 0 (IDLE):      Waiting for a combo to start.
     *   Phase 1 (ACTIVE):    Combo in progress; the sprite tier follows the score gained
     *                        since the phase started.
     *   Phase 2 (WAVE-OUT):  phaseTicks counts up toward 550 ms, then snaps back to Phase 0.
     * </pre>
     *
     * <p>The wave-scroll advance runs faster the more score was gained since the
     * combo started.</p>
     *
     * @param delta ms since last tick.
     */
    private static final void updateCombo(int delta) {
        switch (comboPhase) {
            case 0: // COMBO_IDLE
                if (player.comboCount > 0) {
                    comboPhase      = 1;   // Enter ACTIVE phase: combo has started
                    phaseTicks      = 0;
                    // Capture the score at phase start so later tier checks
                    // measure the gain, not the absolute score.
                    phaseStartScore = player.computeScore();
                }
                break;

            case 1: // COMBO_ACTIVE
                // Recompute the sprite frame each tick from the score gained so far
                spriteFrame = comboTier(player.computeScore() - phaseStartScore);
                if (player.comboCount <= 0) {
                    comboPhase = 2;   // Combo ended
                    phaseTicks = 0;
                }
                break;

            case 2: // COMBO_WAVE_OUT
                // 550 ms of fly-out animation after the combo ends, then return to IDLE.
                if (phaseTicks > 550) {
                    // phaseTicks is added after this switch, so the check sees time from earlier
                    // ticks. The wave-out ends on the first tick after it has passed 550 ms.
                    comboPhase = 0;
                    phaseTicks = 0;
                }
                break;

            default:
                break;
        }

        // Advance the scroll phase each frame; more score gained = faster scroll.
        // DT multiplication keeps the rate frame-rate independent.
        phaseTicks += delta;
        // Example: with no score gained and delta 50, (100 * 50) >> 8 advances 19 steps; a gain of
        // 156 gives 256 * 50 >> 8 = 50. waveOffset only grows, and readers mask it with 0x3FF.
        waveOffset += (100 + player.computeScore() - phaseStartScore) * delta >> 8;
    }

    /** Returns {@code true} if the combo state machine is in any non-idle phase. */
    public static boolean isComboActive() { return comboPhase != 0; }

    /** Returns {@code true} while the achievement popup is on-screen (less than 1 s). */
    public static boolean isFading() { return fadeTimer < 1000; }

    /**
     * Draws one combo sprite at each tracked car point, projected to the screen and
     * wobbled by the wave table.  In the wave-out phase the sprites move toward the
     * top-right corner.
     */
    private static final void drawComboSprites(Graphics g) {
        float blend = 0.0F;
        switch (comboPhase) {
            case 0:
                return;  // IDLE: nothing to draw
            case 2:
                // Wave-out blend: fraction of 550 ms elapsed
                blend = phaseTicks / 550.0F;
                break;
            default:
                break;
        }

        for (int i = 0; i < player.segmentCount; i++) {
            int trackIdx = player.trackIndices[i];

            // Get piece heading and compute its direction vector
            short heading  = world.pieceHeading[trackIdx];
            float headX = FixedMath.sinScaled(heading, 1024) / 1024.0F;
            float headY = FixedMath.sinScaled(heading + 90, 1024) / 1024.0F;

            // Interpolate position along the piece and translate by piece origin
            float along = player.xPositions[i] * 0.001953125F - TrackData.trackX[trackIdx] * 0.001953125F;
            // along is the car's distance into the piece, scaled by 1/512 and laid out along the
            // piece heading.
            float worldX = world.pieceX[trackIdx] + headX * along;
            float worldY = world.pieceY[trackIdx] + headY * along;
            float worldZ = -player.yPositions[i] * 0.001953125F;

            vertex[0] = worldX;
            vertex[1] = worldY;
            vertex[2] = worldZ;
            vertex[3] = 1.0F;  // Homogeneous W

            Renderer3D.projectVertices(vertex);

            // Wobble each sprite so they don't overlap into a solid streak
            vertex[0] += FixedMath.waveTable[waveOffset + 100 * i & 0x3FF] / 100.0F;
            // The extra 456 steps keep the vertical wobble out of phase with the horizontal one.
            vertex[1] += FixedMath.waveTable[waveOffset + 120 * i + 256 + 200 & 0x3FF] / 100.0F;

            // In phase 2 blend screen position from current projection toward the top-right
            if (blend > 0.01F) {
                int fw = screenWidth, fh = screenHeight;
                // Blend 0 keeps the projected point and blend 1 reaches (7/8 width, 1/16 height);
                // on a 240×320 screen that target is (210, 20).
                vertex[0] = vertex[0] * (1.0F - blend) + blend * (fw - (fw >> 3));
                vertex[1] = vertex[1] * (1.0F - blend) + blend * (fh >> 4);
            }

            int sx = (int)vertex[0];
            int sy = (int)vertex[1];
            // The sprite cell is square, spriteWidth on each side, and the clip exposes only the
            // selected frame.
            g.setClip(sx, sy, spriteWidth, spriteWidth);
            // spriteFrame shifts X-offset to pick the correct 1/3-width cell in the sheet
            g.drawImage(spriteSheet, sx - spriteWidth * spriteFrame, sy, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, screenWidth, screenHeight);  // Restore clip for next HUD pass
    }

    /**
     * Draws two triangles around a centre point, the second rotated 60° against
     * the first, forming a star behind the achievement popup.
     *
     * @param angle         Base rotation angle in degrees.
     * @param scale         Triangle radius in pixels.
     * @param centerX       Center X in output pixels.
     * @param centerY       Center Y in output pixels.
     */
    private static final void drawWedges(Graphics g,
                                         int angle, int scale,
                                         int centerX, int centerY) {
        for (int pass = 0; pass < 2; pass++) {
            // Corners 120° apart around the centre
            int ax = FixedMath.sinScaled(angle, scale) + centerX;
            int ay = FixedMath.sinScaled(angle + 90, scale) + centerY;
            angle += 120;

            int bx = FixedMath.sinScaled(angle, scale) + centerX;
            int by = FixedMath.sinScaled(angle + 90, scale) + centerY;
            angle += 120;

            int cx = FixedMath.sinScaled(angle, scale) + centerX;
            int cy = FixedMath.sinScaled(angle + 90, scale) + centerY;
            angle += 120;

            // The three +120 steps add 360, and subtracting 300 leaves a net +60. The second pass
            // therefore draws the triangle rotated by 60 degrees, and the two triangles form a
            // six-pointed star.
            angle -= 300;  // Net +60° so the second triangle is rotated against the first
            g.fillTriangle(ax, ay, bx, by, cx, cy);
        }
    }

    /**
     * Renders the achievement popup while {@link #fadeTimer} is below one second.
     *
     * <p>The star behind it rotates and grows as {@link #fadeTimer} counts up
     * (radius up to {@code screenWidth/4}).  It is centred horizontally, 3/4 down the screen.</p>
     */
    private static final void drawBanner(Graphics g) {
        if (fadeTimer < 1000) {
            int cx = screenWidth >> 1;                    // Horizontal center
            // On a 320 px high screen this is y = 240.
            int cy = screenHeight - (screenHeight >> 2);   // 3/4 height

            // Scale the angle linearly from 0 to 180° over one second
            int angle = fadeTimer * 180 / 1000;
            // Over 0–180 degrees the radius starts at 0 and peaks at fadeTimer 500 (radius
            // screenWidth / 4). It returns to 0 at one second, so the star swells and then shrinks
            // while turning.
            int scale = FixedMath.sinScaled(angle, screenWidth >> 2);

            g.setColor(0xCCCCFF);  // Pale blue outer star
            drawWedges(g, angle, scale, cx, cy);

            g.setColor(0xFFFFFF);  // White inner star (smaller radius)
            // The inner star is 3/4 of the outer radius and is drawn over it, leaving a pale blue
            // rim.
            drawWedges(g, angle, scale - (scale >> 2), cx, cy);

            // Draw the popup sprite then the achievement label text over it
            g.drawImage(dialImage, cx, cy, Graphics.HCENTER | Graphics.VCENTER);

            // Text: only draw if the text fits within the screen width
            if (labelWidth < screenWidth) {
                // Shadow first (1 px offset up-left), then the main text on top
                g.setColor(0);  // Black shadow
                // The label's left edge sits half its width left of cx.
                DCloop3d.textRenderer.drawString(g, currentLabel,  cx - (labelWidth >> 1) - 1, cy - 1, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xFFFFFF);  // White foreground text
                DCloop3d.textRenderer.drawString(g, currentLabel,  cx - (labelWidth >> 1),     cy,    Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws the icon of the next track marker when it lies less than 18 pieces ahead,
     * and stores its kind in {@link #alertKind}.
     *
     * <p>{@code TrackData.markers[0]} holds the marker types, {@code markers[1]} their piece indices.</p>
     */
    private static final void drawMarker(Graphics g) {
        int playerTile = player.trackIndices[0];  // Current piece index of the player car

        // Count how many markers lie behind the player
        int count         = TrackData.markers[0].length;
        int markerCounter = 0;
        for (int i = 0; i < count; i++) {
            // markerCounter ends up as the index of the next marker only if markers[1] is sorted
            // by ascending piece index.
            int tile = TrackData.markers[1][i];
            if (tile < playerTile) markerCounter++;
        }

        if (markerCounter < count) {
            int delta = TrackData.markers[1][markerCounter] - playerTile;  // How many pieces ahead
            // If the next marker is 18 or more pieces ahead, nothing is drawn and alertKind keeps
            // its previous value.
            if (delta >= 0 && delta < 18) {
                // Marker types other than 0x1F–0x21 draw frame 3 and leave alertKind unchanged.
                int iconFrame = 3;
                switch (TrackData.markers[0][markerCounter]) {
                    case 0x1F: iconFrame = 2; alertKind = 3; break;
                    case 0x20: iconFrame = 1; alertKind = 1; break;
                    case 0x21: iconFrame = 0; alertKind = 2; break;
                    default:                  break;
                }

                // Icon position: on the HUD bar, left of the score digits
                int iconCx = screenWidth - (7 * digitWidth >> 1) - markerHeight;
                int iconCy = barCenterY;

                int iconLeft = iconCx - (markerHeight >> 1);
                int iconTop  = iconCy - (markerHeight >> 1);
                g.setClip(iconLeft, iconTop, markerHeight, markerHeight);
                // Frame f starts at x = f * markerHeight, so the marker frames are square.
                g.drawImage(markerImage, iconLeft - markerHeight * iconFrame, iconTop,
                            Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, screenWidth, screenHeight);  // Restore clip for next HUD pass
                return;
            }
        } else {
            alertKind = 0;  // No more markers ahead
        }
    }

    /** Returns {@link RaceCar#wallHit} of the current car. */
    public static boolean isWallHit() { return player.wallHit; }

    /** Returns {@code true} if the car is out of control. */
    public static boolean isCrashed() { return player.isOutOfControl(); }


    /**
     * Draws the 2D speed gauge in the top HUD row while playing.
     *
     * <p>The bar fills left-to-right up to the car's current speed, clamped to the
     * displayable range.  The fill colour is sampled from the {@link #barGradient} LUT
     * at 32 speed tiers.</p>
     *
     * <p>A 1-px white border is drawn around the coloured interior.</p>
     *
     * @param g Graphics context for the 2D HUD pass.
     */
    private static final void drawSpeedBar(Graphics g) {
        // At the 0xA000 clamp, barPixels is 40960 * w / 10 >> 13 = w / 2; for w = 240 that is
        // 983040 >> 13 = 120. The top colour tier is reached from speed 31744 upward, because
        // 40960 >> 10 = 40 is clamped to 31.
        int speed = Math.min(player.speed, 0xA000);  // Clamp at 40960 so the bar never overflows
        // At the clamp the bar spans half the screen width
        int barPixels  = speed * screenWidth / 10 >> 13;
        // 32 colour tiers of 1024 speed units each, clamped to [0, 31]
        int  tier = Math.min(speed >> 10, 31);
        // A negative speed gives tier 0 and a negative barPixels, and the > 3 check below then
        // skips drawing.
        tier = Math.max(tier, 0);

        // Requiring more than 3 pixels also keeps barPixels - 2 positive for the highlight line.
        if (isPlaying() && barPixels > 3) {
            int innerH = barHeight >> 1;         // Inner fill height = half the bar height
            int innerX = innerH;                 // Left edge, as far in as the fill is high
            int innerY = barCenterY - (innerH >> 1); // Vertically centred in the bar row

            // 1. White frame: top, bottom, left, right
            g.setColor(0xFFFFFF);
            g.fillRect(innerX, innerY - 1, barPixels,     1);   // Top edge
            g.fillRect(innerX, innerY + innerH, barPixels, 1);   // Bottom edge
            g.fillRect(innerX - 1, innerY, 1, innerH);           // Left edge
            g.fillRect(innerX + barPixels, innerY, 1, innerH);   // Right edge

            // 2. Fill colour for the speed tier
            g.setColor(barGradient[tier]);
            g.fillRect(innerX, innerY, barPixels, innerH);

            // 3. Corner accent pixels in white
            g.setColor(0xFFFFFF);
            g.fillRect(innerX,            innerY,            1, 1);  // Top-left corner
            g.fillRect(innerX,            innerY + innerH - 1, 1, 1);  // Bottom-left
            g.fillRect(innerX + barPixels - 1, innerY, 1, 1);          // Top-right
            g.fillRect(innerX + barPixels - 1, innerY + innerH - 1, 1, 1); // Bottom-right

            // 4. Inner highlight line in the glow colour, 1 px inside the top-left
            innerX++;
            innerY++;
            g.setColor(barGlow[tier]);  // Glow colours are lighter than barGradient at same tier
            g.fillRect(innerX, innerY, barPixels - 2, 1);
        }
    }


    /**
     * Draws the progress strip near the bottom of the screen.
     *
     * <p>Pointers mark recorded crash positions the car has not yet passed (only when
     * {@link DCloop3d#mode} is 1); a pointer close to the car blinks.  A small 3x2
     * rectangle marks the car's position.</p>
     */
    private static final void drawProgress(Graphics g) {
        // Usable width of the strip
        int hudUsable   = barWidth - 2 - 3;
        // The strip starts 5/8 across the screen
        int stripX      = (screenWidth * 5) >> 3;
        // 15/16 down the screen, but at least 12 px above the bottom
        int stripY      = Math.min((screenHeight * 15) >> 4, screenHeight - 12);

        // stripY is the vertical centre of the strip.
        g.drawImage(barImage, stripX, stripY, Graphics.VCENTER | Graphics.LEFT);

        // Map player car position to pixel column within the strip usable area
        int playerPos = player.trackIndices[0] * hudUsable / TrackData.finishLine;

        // Positions scale by hudUsable / finishLine, so finishLine must be non-zero. A piece index
        // equal to finishLine maps to hudUsable.
        for (int i = 0; i < recentHits.length; i++) {
            int tile = recentHits[i];
            // tile > 0 skips the -1 empty slots. Only crashes at or ahead of the car's current
            // piece get a pointer.
            if (tile > 0 && player.trackIndices[0] <= tile) {
                int markerPos = tile * hudUsable / TrackData.finishLine;
                // Bit 8 of the clock toggles every 256 ms, so a pointer within half its width of
                // the car is hidden every other 256 ms.
                int dist = Math.abs(playerPos - markerPos);
                // Blink when the car is close to the pointer
                if ((dist < (pointerWidth >> 1)) && (System.currentTimeMillis() & 0x100) != 0L) continue;
                if (DCloop3d.mode == 1) {
                    g.drawImage(pointerImage, stripX + markerPos + 1, stripY, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }

        // Draw current player position as a 3x2 rect
        g.setColor(0xFF8080);
        g.fillRect(stripX + playerPos + 1, stripY - 1, 3, 2);
    }

    /**
     * Draws the HUD background: a full-width strip behind the speed bar and score.
     *
     * <p>Yellow top and bottom lines enclose a light blue fill with two darker blue bands.</p>
     *
     * @param g Graphics context for the 2D HUD pass.
     */
    private static final void drawBackground(Graphics g) {
        int w = screenWidth;
        int y = barTop;        // Top of the colour strip
        int h = barHeight;     // Height of the strip

        // Yellow 1-px lines (top and bottom edges)
        g.setColor(0xFFFF21);
        g.fillRect(0, y,         w, 1);
        g.fillRect(0, y + h - 1, w, 1);

        // Light blue fill between the lines
        g.setColor(0x61AAF9);
        g.fillRect(0, y + 1, w, h - 2);

        g.setColor(0x4D92F6);  // Darker blue bands
        // Example: h = 12 gives a band from y + 6 to y + 10, leaving the yellow bottom line at y +
        // 11 visible.
        g.fillRect(0, y + (h >> 1), w, (h >> 1) - 1);     // From the centre to near the bottom

        // With h = 12 this is a 1 px band at y + 3.
        g.fillRect(0, y + (h >> 2), w, h >> 3);           // Thin band starting at 1/4 height

    }
}
