/*
 * Turns TrackData's point list into a shaded 3D road mesh and draws it each frame with the karts,
 * particles, trackside sprites and a scrolling 2D backdrop, choosing the camera from
 * Round.gameState. loadTrack integrates headings into world positions and smoothed curvature.
 * rebuildTrack then sweeps a nine-vertex cross-section along the points, packs six slices into a
 * piece stored as short coordinates around its center with per-vertex shades, and works out which
 * pieces to draw from each piece. advance runs particles, camera easing and boost level in fixed
 * 20 ms ticks, while render sets the camera, paints the backdrop and draws the pieces around the
 * car or an overridden point through a ten-entry cache of built render buffers. loadTrack must run
 * before rebuildTrack, setTheme before bindCar and render, and resetSprites before anything draws,
 * because each fills arrays the later steps index.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Transform;

public final class TrackListener {
    /**
     * Cross-section template of nine points stored as x, y, z, w, with y 0 and w 1 so
     * Transform.transform applies the translation; x runs across the road and z ranges from 0 down
     * to -84.
     */
    private static final float[] sliceVertices = {-80.0F, 0.0F, 0.0F, 1.0F, -60.0F, 0.0F, -12.0F, 1.0F, -100.0F, 0.0F, -12.0F, 1.0F,
            80.0F, 0.0F, 0.0F, 1.0F, 100.0F, 0.0F, -12.0F, 1.0F, 60.0F, 0.0F, -12.0F, 1.0F, 0.0F, 0.0F, -64.0F, 1.0F,
            28.0F, 0.0F, -84.0F, 1.0F, -28.0F, 0.0F, -84.0F, 1.0F};
    /**
     * Per-vertex normals for the template, four floats each with w 0, so Transform.transform
     * rotates them without moving them.
     */
    private static final float[] sliceNormals;
    private static final int sliceVertexCount;
    /**
     * Spectator image ids per theme; only a theme with two ids gets the special first spectator
     * built in setTheme.
     */
    private static final int[][] spectatorImageIds;
    /**
     * Horizon height per theme in 128ths of the screen height, because drawBackdrop shifts the
     * product right by 7.
     */
    private static final int[] horizonLevels;
    private static final int[] backdropImageIds;
    public static final int[] skyColors;
    private static final int[] groundColors;
    private static final int[] themeColors;
    /**
     * Intro camera start values per theme, blended toward the race view in case 0 of
     * updateCameraMode.
     */
    private static final int[] introStartDistance;
    private static final int[] introStartAngle;
    private static final int[] introSideOffset;
    private static final int[] introForwardOffset;
    public static boolean debugEnabled = false;
    /**
     * Set by initialize and cleared by rebuildTrack; renderPreview draws only while it is set.
     */
    private boolean ready = false;
    private FigureRenderer renderer;
    /**
     * Kept in 0..1 by advance and compared against 0.05 in drawKarts to show the boost quad.
     */
    private float boostLevel;
    /**
     * Smoothed toward 0.28, -0.28 or 0 by advance.
     */
    private float steerAngle;
    /**
     * Only ever incremented, once per spawnParticles call.
     */
    public int particleCount;
    /**
     * Number of finished pieces; buildPieceBounds sets it and computeRangeTables uses it as the
     * piece limit.
     */
    private int segmentCount;
    /**
     * Bounding box center, min and max per piece, three floats each for up to 76 pieces; drawSlot
     * uses the center as the translation.
     */
    private float[] pieceCenters;
    private float[] pieceMin;
    private float[] pieceMax;
    /**
     * Scratch space for one transformed template slice, 9 points at 4 floats each, and its
     * normals.
     */
    private float[] transformedPoints;
    private float[] transformedNormals;
    /**
     * Brightness per vertex at stride 3; only the first byte of each triple is written and read.
     */
    private byte[] shade;
    /**
     * Seven slices for the piece being built: slots 0..5 are its own slices and slot 6 is the
     * first slice of the next piece.
     */
    private float[] vertexBuffer;
    private byte[] shadeBuffer;
    /**
     * Finished pieces: vertices relative to the piece center as shorts, shades as gradientPalette
     * indices, and the signed flag count from signedPopCount.
     */
    private short[][] pieceVertices;
    private byte[][] pieceShades;
    private byte[] pieceSignature;
    /**
     * Ten-entry render cache keyed by piece % 10; slotPiece holds the cached piece or -1 and
     * slotStrips the number of strips built.
     */
    private short[] slotPiece;
    private byte[] slotStrips;
    private int[][] slotVertexIndices;
    private int[][] slotColors;
    private int[][] slotAltIndices;
    private int[][] slotAltColors;
    private RaceCar car;
    /**
     * Follow-camera mode 0..3 read by updateFollowCamera; each setCameraMode call also resets
     * elapsed and focusSlot.
     */
    private int cameraMode;
    /**
     * Milliseconds since the last setCameraMode, advanced 20 per tick.
     */
    private int elapsed;
    /**
     * Track point the side cameras sit beside; fixed at each mode change, so the car drives past
     * it.
     */
    private int focusSlot;
    private float cameraDistance;
    private float cameraYawOffset;
    /**
     * Heading in degrees that drawBackdrop doubles into a pixel scroll.
     */
    private float cameraHeading;
    /**
     * Spectator layout rebuilt on a theme change: x is subtracted from the backdrop scroll and y
     * is added to the horizon.
     */
    private static int[] spectatorX;
    private static int[] spectatorImageIndex;
    private static int[] spectatorY;
    private static Image[] spectatorImages;
    /**
     * Models loaded per theme, index 0..2; kartModels and the arrays after it hold per-kart copies
     * made in cacheKartModels.
     */
    private FigureWrapper[] leadModels = new FigureWrapper[3];
    private FigureWrapper[] bodyModels = new FigureWrapper[3];
    private FigureWrapper[] wheelModels = new FigureWrapper[2];
    private FigureWrapper[] wheelSpokeModels = new FigureWrapper[2];
    private FigureWrapper[] sparkModels = new FigureWrapper[4];
    private FigureWrapper[] kartModels = new FigureWrapper[4];
    private FigureWrapper[] kartWheelModels = new FigureWrapper[4];
    private FigureWrapper[] kartSpokeModels = new FigureWrapper[4];
    /**
     * Stays -1 until setTheme runs; it indexes every per-theme table and model array.
     */
    private int themeIndex = -1;
    private Image backdropImage;
    private int skyRed;
    private int skyGreen;
    private int skyBlue;
    /**
     * 128 colors from darkest to the full sky color, indexed by the shade bytes.
     */
    private int[] gradientPalette;
    private int trackLength;
    public float[] pieceX;
    public float[] pieceY;
    /**
     * Heading per point in degrees; after loadTrack it is the TrackData.trackYaws array itself.
     */
    public short[] pieceHeading;
    private short[] pieceCurvature;
    private short[] smoothedCurvature;
    /**
     * Per piece, the first and one-past-last piece index drawn when the view is in that piece.
     */
    private short[] rangeStart = new short[76];
    private short[] rangeEnd = new short[76];
    /**
     * Sprite figures per piece; null until resetSprites, and drawSegments needs it set.
     */
    private FigureWrapper[][] segmentSprites = null;
    /**
     * Milliseconds not yet consumed by advance, kept within 0..100.
     */
    public int tickAccumulator = 0;
    /**
     * Next ring slot in the 12-entry particle arrays; new particles overwrite the oldest.
     */
    private int particleHead = 0;
    private float[] particleX = new float[12];
    private float[] particleY = new float[12];
    private float[] particleZ = new float[12];
    private float[] particleVelX = new float[12];
    private float[] particleVelY = new float[12];
    private float[] particleVelZ = new float[12];
    /**
     * Remaining life in ms, 2000 at spawn; a particle is live while this stays above 0.
     */
    private int[] particleLife = new int[12];
    /**
     * Kind 0 is debris drawn with a body model, and kinds 1..4 select sparkModels[kind - 1].
     */
    private byte[] particleKind = new byte[12];
    /**
     * Piece index of the group waiting in pendingSprites, or -1 when there is none.
     */
    private int lastSlot = -1;
    /**
     * Sprites collected for piece lastSlot until the piece changes or flushSprites runs.
     */
    private Vector pendingSprites = new Vector();
    /**
     * Set by pointCameraAt for one frame, so render draws around cameraTargetSlot instead of the
     * car.
     */
    private boolean cameraOverride;
    private int cameraTargetSlot;
    /**
     * Build cursor: slice 0..5 within the current piece, and the number of pieces completed so
     * far.
     */
    private int sliceIndex;
    private int pieceCount;
    /**
     * One bit per slice of the current piece, set where TrackData.hasFlag holds; buildSlot leaves
     * those strips out.
     */
    private int visibilityMask;

    static {
        sliceNormals = new float[]{-0.707F, 0.0F, 0.707F, 0.0F, 0.707F, 0.0F, 0.707F, 0.0F, -1.0F, 0.0F, 0.0F, 0.0F, 0.707F, 0.0F,
                0.707F, 0.0F, -0.707F, 0.0F, 0.707F, 0.0F, -1.0F, 0.0F, 0.0F, 0.0F, 0.707F, 0.0F, 0.707F, 0.0F, -0.707F,
                0.0F, 0.707F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F};
        // 36 floats over 4 components gives 9 vertices per slice.
        sliceVertexCount = sliceVertices.length >> 2;
        // Each table below has one entry per theme and is indexed by themeIndex 0..2;
        // spectatorImageIds holds a list of ids per theme.
        spectatorImageIds = new int[][]{{65550}, {65551, 65552}, {65550}};
        horizonLevels = new int[]{122, 128, 135};
        backdropImageIds = new int[]{65547, 65548, 65549};
        skyColors = new int[]{8565749, 4342121, 8565749};
        groundColors = new int[]{16495206, 5124700, 7447533};
        themeColors = new int[]{13217036, 16776991, 16726057};
        introStartDistance = new int[]{300, 1000, 1000};
        introStartAngle = new int[]{0, 45, 60};
        introSideOffset = new int[]{180, 800, -800};
        introForwardOffset = new int[]{1200, 200, 300};
    }

    // Builds a 128-step brightness ramp of the current sky color.
    private void buildSkyGradient() {
        this.gradientPalette = new int[128];
        for (int i = 0; i < 128; i++) {
            // Brightness climbs from 80/208, about 0.38, at i = 0 to 207/208 at i = 127, so the
            // darkest entry is not black; with the defaults 111, 175, 255 the two ends come out as
            // 42, 67, 98 and 110, 174, 253.
            float brightness = (i + 80) / 208.0F;
            int red = (int) (brightness * this.skyRed);
            int green = (int) (brightness * this.skyGreen);
            int blue = (int) (brightness * this.skyBlue);
            // Each channel stays below 256 because brightness is under 1, so the shifted fields
            // never overlap.
            this.gradientPalette[i] = red << 16 | green << 8 | blue;
        }
    }

    /**
     * theme must be 0..2. The gradient is rebuilt on every call; images and spectators are rebuilt
     * only when the theme changes. themeIndex starts at -1, so this must run before bindCar or
     * render.
     */
    public final void setTheme(int theme) {
        int color = themeColors[theme];
        this.skyRed = color >> 16 & 0xff;
        this.skyGreen = color >> 8 & 0xff;
        this.skyBlue = color & 0xff;
        this.buildSkyGradient();
        if (theme != this.themeIndex) {
            this.themeIndex = theme;
            this.backdropImage = Platform.loadImage(backdropImageIds[this.themeIndex]);
            // These arrays are static, so a theme change here also changes them for any other
            // instance.
            spectatorX = new int[8];
            spectatorImageIndex = new int[8];
            spectatorY = new int[8];
            spectatorImages = new Image[spectatorImageIds[theme].length];
            for (int i = 0; i < spectatorImageIds[theme].length; i++) {
                spectatorImages[i] = Platform.loadImage(spectatorImageIds[theme][i]);
            }
            for (int i = 0; i < 8; i++) {
                // Spectator 0 uses the second image at x 0 and 130 pixels above the horizon, but
                // only when the theme lists two ids and the second image loaded.
                if (i == 0 && spectatorImageIds[theme].length > 1 && spectatorImages[1] != null) {
                    spectatorX[i] = 0;
                    spectatorImageIndex[i] = 1;
                    spectatorY[i] = -130;
                } else {
                    // The other spectators get x from noise % 500 and sit 105 to 124 pixels above
                    // the horizon.
                    spectatorX[i] = FixedMath.nextNoise() % 500;
                    spectatorImageIndex[i] = 0;
                    spectatorY[i] = -105 - Math.abs(FixedMath.nextNoise() % 20);
                }
            }
        }
    }

    /**
     * Starts particles at a track position, with x and y fixed-point values scaled by 1/512 and
     * slot a track point. debris adds one falling piece, and bit 0 of variant picks spark kinds 3
     * and up instead of 1 and up. kind - 1 must stay below 4, so sparkCount is at most 2 with bit
     * 0 set and at most 4 without.
     */
    public final void spawnParticles(int x, int y, int slot, int sparkCount, boolean debris, int variant) {
        this.particleCount++;
        short heading;
        // h and perpH are the sine and cosine of the point heading: the forward direction
        // loadTrack integrates along.
        float h = FixedMath.sinScaled(heading = this.pieceHeading[slot], 1024) / 1024.0F;
        float perpH = FixedMath.sinScaled(heading + 90, 1024) / 1024.0F;
        // trackX acts as distance along the track, so this is how far past the point the object
        // is; the position is pushed forward along the heading by that amount.
        float offset = x * 0.001953125F - TrackData.trackX[slot] * 0.001953125F;
        float posX = this.pieceX[slot] + h * offset;
        float posY = this.pieceY[slot] + perpH * offset;
        // Height is negated to match the mesh, which applySegmentTransform places at -trackY /
        // 512.
        float posZ = -y * 0.001953125F;
        if (debris) {
            int index = this.particleHead;
            this.particleX[index] = posX;
            this.particleY[index] = posY;
            this.particleZ[index] = posZ;
            this.particleLife[index] = 2000;
            // (noise & 4) - 8 is either -8 or -4, added to a forward push of 40 per tick;
            // updateParticles then lowers the vertical speed by 1.6 per tick.
            this.particleVelX[index] = (FixedMath.nextNoise() & 4) - 8 + h * 40.0F;
            this.particleVelY[index] = (FixedMath.nextNoise() & 4) - 8 + perpH * 40.0F;
            this.particleVelZ[index] = 40.0F;
            this.particleKind[index] = 0;
            this.particleHead = (this.particleHead + 1) % 12;
        }
        for (int i = 0; i < sparkCount; i++) {
            int index = this.particleHead;
            // Sparks sit 50 units apart at right angles to the heading, start 125 above the point
            // plus 50 more per spark, and sink 8 units per tick.
            this.particleX[index] = posX - 50.0F * perpH * (i + 1);
            this.particleY[index] = posY + 50.0F * h * (i + 1);
            this.particleZ[index] = posZ + 125.0F + 50 * i;
            this.particleLife[index] = 2000;
            this.particleVelX[index] = h;
            this.particleVelY[index] = perpH;
            this.particleVelZ[index] = -8.0F;
            if ((variant & 1) == 0) {
                this.particleKind[index] = (byte) (1 + i);
            } else {
                this.particleKind[index] = (byte) (3 + i);
            }
            this.particleHead = (this.particleHead + 1) % 12;
        }
    }

    /**
     * Draws each kart segment of the bound car at its track position and orientation, with wheel
     * and spoke attachments and a boost quad behind the last segment.
     */
    private void drawKarts() {
        // Debug mode marks every history entry, each holding x, y and a track point, with the
        // first body model, and then draws only one segment.
        if (debugEnabled) {
            for (int i = 0; i < this.car.history.length; i++) {
                int slot = this.car.history[i][2];

                float h = FixedMath.sinScaled(this.pieceHeading[slot], 1024) / 1024.0f;
                float perpH = FixedMath.sinScaled(this.pieceHeading[slot] + 90, 1024) / 1024.0f;
                float offset = ((this.car.history[i][0] * 0.001953125f) - (TrackData.trackX[slot] * 0.001953125f));
                float posX = this.pieceX[slot] + (h * offset);
                float posY = this.pieceY[slot] + (perpH * offset);
                float posZ = (-this.car.history[i][1]) * 0.001953125f;
                this.bodyModels[0].reset();
                this.bodyModels[0].translate(posX, posY, posZ);
                this.bodyModels[0].draw();
            }

        }
        int drawCount = this.car.segmentCount;
        if (debugEnabled) {
            drawCount = 1;
        }
        
        float carFactor = 35.0f;
        // wheelSpin grows by 1.75 per combo; comboCount 3 gives 5.25, the first value above the 5
        // needed to add spokes.
        float wheelSpin = carFactor * this.car.comboCount / 20.0f;
        
        int i = 0;
        while (i < drawCount) {
            int slot = this.car.trackIndices[i];

            float h = FixedMath.sinScaled(this.pieceHeading[slot], 1024) / 1024.0f;
            float perpH = FixedMath.sinScaled(this.pieceHeading[slot] + 90, 1024) / 1024.0f;
            float offset = ((this.car.xPositions[i] * 0.001953125f) - (TrackData.trackX[slot] * 0.001953125f));
            float posX = this.pieceX[slot] + (h * offset);
            float posY = this.pieceY[slot] + (perpH * offset);
            float posZ = (-this.car.yPositions[i]) * 0.001953125f;

            // kartModels has 4 entries, so car.segmentCount must not exceed 4.
            FigureWrapper kartWrapper = this.kartModels[i];
            kartWrapper.reset();
            kartWrapper.translate(posX, posY, posZ);
            // Rotation order is track heading about -z, then the car's own heading about x, then
            // curvature about y, each scaled from degrees by 1/360.
            kartWrapper.rotate(this.pieceHeading[slot] * 0.0027777778f, 0.0f, 0.0f, -1.0f);
            kartWrapper.rotate(this.car.headings[i] * 0.0027777778f, 1.0f, 0.0f, 0.0f);
            kartWrapper.rotate(this.pieceCurvature[slot] * 0.0027777778f, 0.0f, 1.0f, 0.0f);
            kartWrapper.commit();
            this.renderer.render(kartWrapper);
            
            // Only the last segment gets the boost quad, and only once boostLevel, raised in
            // advance while the car is fast, passes 0.05.
            if (i == drawCount - 1 && this.boostLevel > 0.05f && !this.car.isOutOfControl()) {
                float[] boostParticleVerts = { -75.0f, -95.0f, 13.0f, 1.0f, 75.0f, -95.0f, 13.0f, 1.0f,
                         -75.0f, -95.0f, 115.0f, 1.0f, 75.0f, -95.0f, 115.0f, 1.0f
                };
                // The quad's four x, y, z, w corners replace the kart wrapper's vertices, and each
                // corner also goes to the renderer as a particle along with the track and car
                // headings.
                kartWrapper.setVertices(boostParticleVerts);
                
                for (int v = 0; v < boostParticleVerts.length; v += 4) {
                    this.renderer.addParticle(boostParticleVerts[v + 0], boostParticleVerts[v + 1], boostParticleVerts[v + 2], this.pieceHeading[slot], this.car.headings[i]);
                }
            }

            // Wheels attach only for segments with a positive lane value and are lifted by 65 plus
            // wheelSpin; spokes are lifted by 65 plus 1.5 times wheelSpin.
            if (this.car.lanes[i] > 0) {
                FigureWrapper kartWheelWrapper = this.kartWheelModels[i];
                kartWrapper.attach(kartWheelWrapper);
                kartWheelWrapper.translate(0.0f, 0.0f, 65.0f + wheelSpin);
                kartWheelWrapper.commit();
                if (wheelSpin > 5.0f) {
                    FigureWrapper kartWheelSpokeWrapper = this.kartSpokeModels[i];
                    kartWrapper.attach(kartWheelSpokeWrapper);
                    kartWheelSpokeWrapper.translate(0.0f, 0.0f, 65.0f + wheelSpin * 1.5f);
                    kartWheelSpokeWrapper.commit();
                }
            }
            i++;
        }
    }

    /**
     * Queues a copy of sprite figure spriteId + 500 beside track point slot, offset by
     * horizontalOffset across the road and by verticalOffset in height. Consecutive calls for the
     * same piece (slot / 6) form one group, and a call for a new piece stores the previous group
     * into segmentSprites.
     */
    public final void addSegmentSprite(int spriteId, int slot, short verticalOffset, short horizontalOffset, byte shadeOffset) {
        int spriteSlot = spriteId + 500;
        int segment = slot / 6;
        FigureWrapper baseModel;
        // A sprite whose figure fails to load is dropped without touching the current group.
        if ((baseModel = Renderer3D.loadFigureCached(spriteSlot, 1, false)) != null) {
            FigureWrapper model = baseModel.copy();
            short heading;
            // Turning the heading by -90 makes (h, perpH) point across the road instead of along
            // it.
            float h = FixedMath.sinScaled(heading = (short)(this.pieceHeading[slot] - 90), 1024) / 1024.0f;
            float perpH = FixedMath.sinScaled(heading + 90, 1024) / 1024.0f;
            float posX = this.pieceX[slot] + h * horizontalOffset;
            float posY = this.pieceY[slot] + perpH * horizontalOffset;
            float posZ = (-TrackData.trackY[slot]) * 0.001953125f + verticalOffset;
            model.reset();
            model.translate(posX, posY, posZ);
            // shadeOffset / 256 and heading / 360 are combined on one scale, so 256 shadeOffset
            // units match 360 degrees.
            model.rotate(shadeOffset / 256.0f - heading / 360.0f, 0.0f, 0.0f, 1.0f);
            // When the piece changes, the collected group is stored under lastSlot; a piece that
            // comes back later replaces its earlier group.
            if (segment != this.lastSlot) {
                this.storeSegmentSprites();
            }

            this.pendingSprites.addElement(model);
            this.lastSlot = segment;
        }
    }

    /**
     * Runs the first-time setup: the default sky gradient, TrackData.loadTrack(31, this), then the
     * mesh build.
     */
    public final void initialize() {
        if (!this.ready) {
            // default skybox value
            this.skyRed = 111;
            this.skyGreen = 175;
            this.skyBlue = 255;
            // build skybox gradient
            this.buildSkyGradient();
            TrackData.loadTrack(31, this);
            this.rebuildTrack();
        }
        // ready is set on every call; after rebuildTrack clears it, the next initialize call runs
        // the full setup again.
        this.ready = true;
    }

    /**
     * Consumes time in fixed 20 ms ticks, with the sum clamped to 0..100, so a long stall runs at
     * most four ticks and keeps 20 ms for later.
     */
    public final void advance(int delta) {
        this.tickAccumulator += delta;
        this.tickAccumulator = Math.min(this.tickAccumulator, 100);
        this.tickAccumulator = Math.max(this.tickAccumulator, 0);
        // The test is strictly greater, so exactly 20 ms waits for the next call.
        while (this.tickAccumulator > 20) {
            this.updateParticles();
            this.updateCamera();
            this.elapsed += 20;
            this.tickAccumulator -= 20;
            // Speed above 24576 raises boostLevel by 0.02 per tick, reaching 1 after 50 ticks (one
            // second); otherwise it falls at the same rate.
            this.boostLevel += this.car.speed > 24576 ? 0.02f : -0.02f;
            this.boostLevel = Math.max(0.0f, this.boostLevel);
            this.boostLevel = Math.min(1.0f, this.boostLevel);
            float steerTarget = 0.0f;
            if (this.car.boostActive) {
                steerTarget = 0.28f;
            } else if (this.car.accelerating) {
                 steerTarget = -0.28f;
            }
            // Tiny angles snap to 0 before blending, so the value settles instead of shrinking
            // toward zero forever.
            if (Math.abs(this.steerAngle) < 0.001f) {
                 this.steerAngle = 0.0f;
            }
            // Each tick moves a tenth of the way toward the target: from 0 toward 0.28 the first
            // two ticks give 0.028 and then about 0.053.
            this.steerAngle = 0.9f * this.steerAngle + 0.1f * steerTarget;
            this.renderer.setBoosting(this.car.boostActive);
        }
    }

    /**
     * Draws one frame; the camera is set first because drawBackdrop reads cameraHeading and the
     * slot choice below reads the override.
     */
    public final void render(Graphics g) {
        this.updateCameraMode();

        this.drawBackdrop(g);

        // The segments drawn are those around the car's first track point unless pointCameraAt
        // moved the view.
        int slot = this.car.trackIndices[0];
        if (this.cameraOverride) {
            slot = this.cameraTargetSlot;
        }

        // Any exception ends the frame quietly; the finally block still releases the graphics
        // context.
        try {
            Renderer3D.bindGraphics(g);
            this.drawSegments(slot, true);
            this.drawKarts();
            this.drawParticles();
        } catch (Exception e) {
            return;
        } finally {
            Renderer3D.releaseGraphics(g);
        }
    }

    /**
     * Rebuilds the mesh from pieceX, pieceY, pieceCurvature and TrackData, so loadTrack must have
     * run first; ready stays false until initialize runs again.
     */
    public final void rebuildTrack() {
        this.ready = false;

        this.resetBuildState();
        Transform transform = new Transform();
        transform.setIdentity();

        // Each point becomes one slice and six slices make a piece. A piece is stored only when
        // the first slice of the next piece arrives, so 100 points give floor(99 / 6) = 16 stored
        // pieces.
        for (int i = 0; i < TrackData.pointCount; ++i) {
           this.applySegmentTransform(transform, i);
           this.appendPiece(transform, i);
        }

        // The range tables depend on segmentCount, so they are computed after every piece is
        // stored.
        this.finishBuild();

        // Resetting the camera also empties the render cache, so slots holding the old mesh are
        // rebuilt.
        this.resetCamera();
    }

    /**
     * Draws the pieces listed in the range tables for the piece holding slot, then each of their
     * sprites if asked; the clamp needs a trackLength of at least 6.
     */
    private void drawSegments(int slot, boolean drawSprites) {
        // Example: with trackLength 100, slot 97 clamps to 94, which is piece 15.
        slot = this.clampSegment(slot) / 6;
        short start = this.rangeStart[slot];
        short end = this.rangeEnd[slot];

        for (int i = start; i < end; ++i) {
           this.drawSlot(i);
           FigureWrapper[] sprites = this.segmentSprites[i];
           if (drawSprites && sprites != null) {
              for (int j = 0; j < sprites.length; ++j) {
                 sprites[j].draw();
              }
           }
        }
    }

    /**
     * Chooses the camera from Round.gameState: 0 an intro sweep, 1 a fixed chase view, 2 race
     * views with cuts, 3 follow, and 4 a timed sequence.
     */
    private void updateCameraMode() {
        // Cleared every frame; only pointCameraAt sets it again.
        this.cameraOverride = false;
        switch (Round.gameState) {
            case 0:
                // introT runs 0..1 over the first 3000 ms and is not clamped, so later values
                // carry on past the end points.
                float introT = Round.stateTimer / 3000.0f;
                float startDistance = introStartDistance[this.themeIndex];
                float startAngle = introStartAngle[this.themeIndex];
                // For theme 1 at 1500 ms (introT 0.5), the angle is 45 + 45 * 0.25 = 56.25, the
                // distance 1000 + 0.5 * 1400 = 1700, and the side and forward offsets 400 and 100;
                // those two go in as the height and side arguments of placeCameraBehind.
                this.placeCameraBehind(startAngle + (90.0F - startAngle) * introT * introT, startDistance + introT * (2400.0F - startDistance), introSideOffset[this.themeIndex] * (1.0F - introT), introForwardOffset[this.themeIndex] * (1.0F - introT));
                break;
            case 1:
                // The smoothed cameraDistance is passed as the view angle here.
                this.placeCameraBehind(this.cameraDistance, 2400.0F, 0.0F, 0.0F);
                break;
            case 2:
                // The clamp keeps the flag lookup inside the point list when the car index runs
                // past its end.
                int cornerIndex = this.car.trackIndices[0];
                if (cornerIndex >= TrackData.pointCount) {
                     cornerIndex = TrackData.pointCount - 1;
                }
                byte corner = TrackData.cornerFlags[cornerIndex];
                // After 1200 ms in one mode, a point flagged 3 forces mode 3. Otherwise, every
                // 2400 ms a random mode 0..2 is picked: (noise & 511) >> 5 gives 0..15, and % 3
                // brings that to 0..2. setCameraMode resets elapsed, so cuts stay apart.
                if (this.elapsed <= 1200 || corner != 3) {
                    if (this.elapsed > 2400) {
                         this.setCameraMode(((FixedMath.nextNoise() & 511) >> 5) % 3);
                    }
                } else if (this.cameraMode != 3) {
                     this.setCameraMode(3);
                }

                this.updateFollowCamera();
                break;
            case 3:
                this.updateFollowCamera();
                break;
            case 4:
                // Under 6000 ms the camera watches track point 38; up to 8000 ms it uses mode 3,
                // and after that mode 1.
                if (Round.stateTimer < 6000) {
                    this.pointCameraAt(38, Round.stateTimer);
                } else if (Round.stateTimer < 8000) {
                    if (this.cameraMode != 3) {
                         this.setCameraMode(3);
                    }
                    this.updateFollowCamera();
                } else {
                    if (this.cameraMode != 1) {
                         this.setCameraMode(1);
                    }
                    this.updateFollowCamera();
                    break;
                }
                break;
        }
    }

    /**
     * Gives each of the four kart slots its own copies: slot 0 the theme's lead model, the rest
     * its body model, with wheels and spokes alternating between the two variants.
     */
    private void cacheKartModels() {
        int i = 0;
        while (i < this.kartModels.length) {
            this.kartModels[i] = (i == 0 ? this.leadModels[this.themeIndex] : this.bodyModels[this.themeIndex]).copy();
            this.kartWheelModels[i] = this.wheelModels[i & 1].copy();
            this.kartSpokeModels[i] = this.wheelSpokeModels[i & 1].copy();
            i++;
        }
    }

    /**
     * Links the car back to this listener, restarts the camera, copies kart models for the current
     * theme and resets the figure renderer.
     */
    public final void bindCar(RaceCar raceCar) {
        this.car = raceCar;
        this.car.listener = this;

        this.resetCamera();
        this.cacheKartModels();
        this.renderer.reset();
    }

    /**
     * Sets the 3D viewport to the full screen, sizes the scratch buffers from the slice template,
     * and loads the figures the drawing code indexes.
     */
    public TrackListener() {
        Renderer3D.initialize(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());
        this.renderer = new FigureRenderer();
        // 36 floats each: one slice of 9 points at 4 components.
        this.transformedPoints = new float[4 * sliceVertexCount];
        this.transformedNormals = new float[4 * sliceVertexCount];
        this.shade = new byte[3 * sliceVertexCount];
        // Seven slices per piece (its six plus the next piece's first), three values per vertex.
        int bufferVertices = sliceVertexCount * 7;
        this.vertexBuffer = new float[3 * bufferVertices];
        this.shadeBuffer = new byte[3 * bufferVertices];
        Renderer3D.loadTexture(0, 3);
        this.allocateSlotBuffers();
        this.loadHudFigures();
        int theme = 0;
        while (theme < 3) {
            // Per theme, the lead model is id 101 + 10 * theme and the body model one lower:
            // 100/101, 110/111 and 120/121.
            this.leadModels[theme] = Renderer3D.loadFigureCached(101 + 10 * theme, 0, false);
            this.bodyModels[theme] = Renderer3D.loadFigureCached(100 + 10 * theme, 0, false);
            ++theme;
        }
        this.wheelModels[0] = Renderer3D.loadFigureCached(200, 0, false);
        this.wheelModels[1] = Renderer3D.loadFigureCached(210, 0, false);
        this.wheelSpokeModels[0] = Renderer3D.loadFigureCached(201, 0, false);
        this.wheelSpokeModels[1] = Renderer3D.loadFigureCached(211, 0, false);
        int spark = 0;
        while (spark < this.sparkModels.length) {
            this.sparkModels[spark] = Renderer3D.loadFigureCached(250 + spark, 0, false);
            ++spark;
        }
        this.pieceCenters = new float[76 * 3];
        this.pieceMin = new float[3 * 76];
        this.pieceMax = new float[76 * 3];
    }

    /**
     * Preloads sprite figures 501..528 between loadFigure(1) and loadFigure(0); these are the ids
     * addSegmentSprite asks for when spriteId is 1..28.
     */
    private static void loadHudFigures() {
        Renderer3D.loadFigure(1);
        int figureId = 501;
        while (figureId <= 528) {
            Renderer3D.loadFigureCached(figureId, 1, false);
            ++figureId;
        }
        Renderer3D.loadFigure(0);
    }

    /**
     * Starts a fresh sprite table with 76 piece entries and drops any pending group; it must run
     * before addSegmentSprite and before drawing.
     */
    public final void resetSprites() {
        this.lastSlot = -1;
        this.pendingSprites.removeAllElements();
        this.pendingSprites.ensureCapacity(10);
        this.segmentSprites = new FigureWrapper[76][];
    }

    /**
     * Copies the pending group into an array for piece lastSlot; an empty group leaves that entry
     * as it was.
     */
    private void storeSegmentSprites() {
        int count;

        if ((count = this.pendingSprites.size()) > 0) {
            FigureWrapper[] sprites = new FigureWrapper[count];

            int i;
            for (i = 0; i < count; ++i) {
                sprites[i] = (FigureWrapper)this.pendingSprites.elementAt(i);
            }

            this.segmentSprites[this.lastSlot] = sprites;
        }

        this.pendingSprites.removeAllElements();
    }

    /**
     * Stores the last group. It must be called after the final addSegmentSprite, since otherwise a
     * group is stored only when the next piece begins.
     */
    public final void flushSprites() {
        this.storeSegmentSprites();
    }

    /**
     * Turns TrackData into world positions and curvature. Positions are integrated from the
     * previous point's heading and the step in trackX; curvature is the heading change per
     * distance, clamped and then smoothed.
     */
    public final void loadTrack() {
        // Arrays for up to 450 points are made once and reused on later loads.
        if (this.pieceX == null) {
            this.pieceX = new float[450];
            this.pieceY = new float[450];
            this.pieceHeading = new short[450];
            this.pieceCurvature = new short[450];
            this.smoothedCurvature = new short[450];
        }

        this.trackLength = TrackData.pointCount;
        // pieceHeading becomes the TrackData.trackYaws array itself, shared rather than copied.
        this.pieceHeading = TrackData.trackYaws;

        // The walk starts at x 0 and at y equal to the first trackX scaled by 1/512.
        float lastY = TrackData.trackX[0] * 0.001953125F;
        float lastX = 0.0F;
        this.pieceX[0] = 0.0F;
        this.pieceY[0] = lastY;
        this.pieceCurvature[0] = 0;

        for (int centerIndex = 1; centerIndex < this.trackLength; ++centerIndex) {
           float segmentDelta = (TrackData.trackX[centerIndex] - TrackData.trackX[centerIndex - 1]) * 0.001953125F;
           // Example: a 3 degree turn over a step of 100 gives 500 * 3 / 100 = 15. Results beyond
           // ±45 clamp, a turn over a zero step gives an infinity that clamps to ±45, and zero
           // over zero gives NaN, which casts to 0.
           float trackAngle = 500 * (this.pieceHeading[centerIndex] - this.pieceHeading[centerIndex - 1]) / segmentDelta;
           float smoothed = Math.min(trackAngle, 45.0F);
           trackAngle = Math.max(smoothed, -45.0F);
           this.pieceCurvature[centerIndex] = (short)trackAngle;

           short prevHeading;
           // sinH and cosH come from the previous point's heading, so each step moves along the
           // direction the track had before the turn.
           float sinH = FixedMath.sinScaled(prevHeading = this.pieceHeading[centerIndex - 1], 1024) / 1024.0F;
           float cosH = FixedMath.sinScaled(prevHeading + 90, 1024) / 1024.0F;
           lastX += sinH * segmentDelta;
           lastY += cosH * segmentDelta;
           this.pieceX[centerIndex] = lastX;
           this.pieceY[centerIndex] = lastY;
        }

        // Moving average of the curvature over a 9-point window.
        for (int filtered = 0; filtered < trackLength; ++filtered) {
           int total = 0;
           int samples = 0;
           // The window runs from four points before to four after; near the ends fewer samples
           // count, so point 0 averages points 0..4.
           int curv = filtered - 4;

           for (int i = 0; i < 9; ++i) {
              if (curv >= 0 && curv < this.trackLength) {
                 total += this.pieceCurvature[curv];
                 ++samples;
              }
              ++curv;
           }

           // Integer division truncates toward zero, so a total of -7 over 2 samples gives -3.
           this.smoothedCurvature[filtered] = (short)(total / samples);
        }

        // The smoothed values replace the raw ones for the first trackLength entries.
        System.arraycopy(this.smoothedCurvature, 0, this.pieceCurvature, 0, this.trackLength);
    }

    /**
     * Allocates storage for 76 pieces and 10 render slots. Per slot, 432 ints hold 6 strips × 6
     * quads × 4 vertices × 3 coordinates, 36 ints hold quad colors, 54 ints hold 6 triangles × 3
     * vertices × 3 coordinates, and 6 ints hold triangle colors.
     */
    private void allocateSlotBuffers() {
        this.pieceVertices = new short[76][];
        this.pieceShades = new byte[76][];
        this.pieceSignature = new byte[76];
        int pieceVertexCount = sliceVertexCount * 7;
        int i;
        i = 0;

        while (i < 76) {
           // 63 vertices per piece: seven slices of 9.
           this.pieceVertices[i] = new short[3 * pieceVertexCount];
           this.pieceShades[i] = new byte[pieceVertexCount];
           ++i;
        }

        this.slotVertexIndices = new int[10][];
        this.slotColors = new int[10][];
        this.slotAltIndices = new int[10][];
        this.slotAltColors = new int[10][];
        this.slotPiece = new short[10];
        this.slotStrips = new byte[10];
        this.resetSlotKeys();
        i = 0;

        while (i < 10) {
           this.slotVertexIndices[i] = new int[432];
           this.slotColors[i] = new int[36];
           this.slotAltIndices[i] = new int[54];
           this.slotAltColors[i] = new int[6];
           ++i;
        }
    }

    /**
     * Marks all ten render slots empty so the next drawSlot rebuilds them; needed after the
     * palette or the mesh changes, because slots hold copied colors and coordinates.
     */
    private void resetSlotKeys() {
       for (int i = 0; i < 10; ++i) {
          this.slotPiece[i] = -1;
       }

   }

   // Fills the render slot for a piece with quad and triangle data, unless it is cached already.
   private void buildSlot(int piece) {
       // Pieces that differ by 10 share a slot, and the hit test compares the stored piece number.
       int slot = piece % 10;
       if (this.slotPiece[slot] == piece) {
          return;
       }
       short[] vertices = this.pieceVertices[piece];
       byte[] shades = this.pieceShades[piece];
       int[] indices = this.slotVertexIndices[slot];
       int[] colors = this.slotColors[slot];
       int[] altIndices = this.slotAltIndices[slot];
       int[] altColor = this.slotAltColors[slot];
       int fstart;
       this.slotPiece[slot] = (short)piece;
       byte sig = this.pieceSignature[piece];
       // Flagged slices are dropped from one end: a positive signature skips that many strips at
       // the start, a negative one at the end. Flags on slices 0 and 1 give 2 and strips 2..5;
       // flags on slices 4 and 5 give -2 and strips 0..3; no flags keep all six.
       this.slotStrips[slot] = (byte) (6 - Math.abs(sig));
       fstart = sig > 0 ? sig : 0;
       int l = 6 - (sig > 0 ? 0 : -sig);
       int index1 = 0;
       int index2 = 0;
       int colorIndex2 = 0;
       int color = 0;

      int row, src;

      for (int seg = fstart; seg < l; ++seg) {
           // Each slice holds sliceVertexCount (9) vertices. Adding sliceVertexCount reaches the same
           // vertex in the next slice, so slot 6 supplies the far edge of strip 5.
           row = seg * sliceVertexCount;
           // Each quad lists near, near, far, far vertices, so every face spans slice seg to slice
           // seg + 1.
           src = (row + 0) * 3;
           indices[index1++] = vertices[src++];
           indices[index1++] = vertices[src++];
           indices[index1++] = vertices[src];
           src = (row + 1) * 3;
           indices[index1++] = vertices[src++];
           indices[index1++] = vertices[src++];
           indices[index1++] = vertices[src];
           src = (row + 1 + sliceVertexCount) * 3;
           indices[index1++] = vertices[src++];
           indices[index1++] = vertices[src++];
           indices[index1++] = vertices[src];
           src = (row + 0 + sliceVertexCount) * 3;
           indices[index1++] = vertices[src++];
           indices[index1++] = vertices[src++];
           indices[index1++] = vertices[src];
           src = (row + 3) * 3;
           indices[index1++] = vertices[src++];
           indices[index1++] = vertices[src++];
           indices[index1++] = vertices[src];
           src = (row + 4) * 3;
           indices[index1++] = vertices[src++];
           indices[index1++] = vertices[src++];
           indices[index1++] = vertices[src];
           src = (row + 4 + sliceVertexCount) * 3;
           indices[index1++] = vertices[src++];
           indices[index1++] = vertices[src++];
           indices[index1++] = vertices[src];
           src = (row + 3 + sliceVertexCount) * 3;
           indices[index1++] = vertices[src++];
           indices[index1++] = vertices[src++];
           indices[index1++] = vertices[src];
           src = (row + 6) * 3;
           indices[index1++] = vertices[src++];
           indices[index1++] = vertices[src++];
           indices[index1++] = vertices[src];
           src = (row + 7) * 3;
           indices[index1++] = vertices[src++];
           indices[index1++] = vertices[src++];
           indices[index1++] = vertices[src];
           src = (row + 7 + sliceVertexCount) * 3;
           indices[index1++] = vertices[src++];
           indices[index1++] = vertices[src++];
           indices[index1++] = vertices[src];
           src = (row + 6 + sliceVertexCount) * 3;
           indices[index1++] = vertices[src++];
           indices[index1++] = vertices[src++];
           indices[index1++] = vertices[src];
           src = (row + 2) * 3;
           indices[index1++] = vertices[src++];
           indices[index1++] = vertices[src++];
           indices[index1++] = vertices[src];
           src = (row + 0) * 3;
           indices[index1++] = vertices[src++];
           indices[index1++] = vertices[src++];
           indices[index1++] = vertices[src];
           src = (row + 0 + sliceVertexCount) * 3;
           indices[index1++] = vertices[src++];
           indices[index1++] = vertices[src++];
           indices[index1++] = vertices[src];
           src = (row + 2 + sliceVertexCount) * 3;
           indices[index1++] = vertices[src++];
           indices[index1++] = vertices[src++];
           indices[index1++] = vertices[src];
           src = (row + 5) * 3;
           indices[index1++] = vertices[src++];
           indices[index1++] = vertices[src++];
           indices[index1++] = vertices[src];
           src = (row + 3) * 3;
           indices[index1++] = vertices[src++];
           indices[index1++] = vertices[src++];
           indices[index1++] = vertices[src];
           src = (row + 3 + sliceVertexCount) * 3;
           indices[index1++] = vertices[src++];
           indices[index1++] = vertices[src++];
           indices[index1++] = vertices[src];
           src = (row + 5 + sliceVertexCount) * 3;
           indices[index1++] = vertices[src++];
           indices[index1++] = vertices[src++];
           indices[index1++] = vertices[src];
           src = (row + 8) * 3;
           indices[index1++] = vertices[src++];
           indices[index1++] = vertices[src++];
           indices[index1++] = vertices[src];
           src = (row + 6) * 3;
           indices[index1++] = vertices[src++];
           indices[index1++] = vertices[src++];
           indices[index1++] = vertices[src];
           src = (row + 6 + sliceVertexCount) * 3;
           indices[index1++] = vertices[src++];
           indices[index1++] = vertices[src++];
           indices[index1++] = vertices[src];
           src = (row + 8 + sliceVertexCount) * 3;
           indices[index1++] = vertices[src++];
           indices[index1++] = vertices[src++];
           indices[index1++] = vertices[src];
           // One triangle per strip joins vertices 1, 5 and 6 of the near slice.
           src = (row + 1) * 3;
           altIndices[index2++] = vertices[src++];
           altIndices[index2++] = vertices[src++];
           altIndices[index2++] = vertices[src];
           src = (row + 5) * 3;
           altIndices[index2++] = vertices[src++];
           altIndices[index2++] = vertices[src++];
           altIndices[index2++] = vertices[src];
           src = (row + 6) * 3;
           altIndices[index2++] = vertices[src++];
           altIndices[index2++] = vertices[src++];
           altIndices[index2++] = vertices[src];
           // One palette color per quad, taken from the shade of a near-slice vertex; the triangle
           // takes vertex 8's shade.
           colors[colorIndex2++] = gradientPalette[shades[0 + row]];
           colors[colorIndex2++] = gradientPalette[shades[3 + row]];
           colors[colorIndex2++] = gradientPalette[shades[6 + row]];
           colors[colorIndex2++] = gradientPalette[shades[1 + row]];
           colors[colorIndex2++] = gradientPalette[shades[4 + row]];
           colors[colorIndex2++] = gradientPalette[shades[7 + row]];
           altColor[color++] = gradientPalette[shades[8 + row]];
       }

   }

    /**
     * Builds the slot if needed, then draws its quads and triangles translated to the piece
     * center; any error is printed and the piece skipped.
     */
    private void drawSlot(int piece) {
        try {
            this.buildSlot(piece);
            int slot = piece % 10;
            int[] indices = this.slotVertexIndices[slot];
            int[] color = this.slotColors[slot];
            int[] altIndices = this.slotAltIndices[slot];
            int[] altColors = this.slotAltColors[slot];
            byte strips;

            // A piece with every slice flagged has no strips and draws nothing.
            if ((strips = this.slotStrips[slot]) == 0) {
               return;
            }

           // Vertices are stored relative to the center, so the center, truncated to int, becomes
           // the translation combined with the camera transform.
           this.renderer.localTransform.setIdentity();
           this.renderer.localTransform.m03 = (int)this.pieceCenters[3 * piece + 0];
           this.renderer.localTransform.m13 = (int)this.pieceCenters[3 * piece + 1];
           this.renderer.localTransform.m23 = (int)this.pieceCenters[3 * piece + 2];
           this.renderer.worldTransform.mul(Renderer3D.getTransform(), this.renderer.localTransform);
           Renderer3D.getLayout().setAffineTrans(this.renderer.worldTransform);
           // First 6 * strips quads, then strips triangles; the two command values are passed as
           // given.
           Renderer3D.getGraphics3D().renderPrimitives(Renderer3D.getTexture(0), 0, 0, Renderer3D.getLayout(), this.renderer.renderFlags, 67110912, 6 * strips, indices, indices, indices, color);
           Renderer3D.getGraphics3D().renderPrimitives(Renderer3D.getTexture(0), 0, 0, Renderer3D.getLayout(), this.renderer.renderFlags, 50333696, strips, altIndices, altIndices, altIndices, altColors);
        } catch (Throwable error) {
           error.printStackTrace();
        }

   }

    /**
     * Paints the sky, the tiled backdrop along the horizon, the ground below and the spectators,
     * scrolled by cameraHeading. Nothing is drawn when the theme has no backdrop image, and mode 3
     * during race state fills the screen with the sky color.
     */
    private void drawBackdrop(Graphics g) {
        if (this.backdropImage != null) {
           int screenHeight = Platform.getScreenHeight();
           int screenWidth = Platform.getScreenWidth();
           if (Round.gameState != 2 || this.cameraMode != 3) {
              int backdropWidth = this.backdropImage.getWidth();
              int backdropHeight = this.backdropImage.getHeight();
              int offsetX = (int)(this.cameraHeading * 2.0F);
              // Example: heading 100 gives offsetX 200, and with a 150 pixel image startX is 200 %
              // 150 - 150 = -100; a negative heading leaves a more negative start, which the loop
              // still covers.
              int startX = offsetX % backdropWidth - backdropWidth;

              int horizon;
              // Example: level 122 on a 320 pixel screen gives 122 * 320 >> 7 = 305. The sky fill
              // covers only what the image, anchored by its bottom at the horizon, leaves above.
              if ((horizon = horizonLevels[this.themeIndex] * screenHeight >> 7) - backdropHeight > 0) {
                 g.setColor(skyColors[this.themeIndex]);
                 g.fillRect(0, 0, screenWidth, horizon - backdropHeight);
              }

              for(; startX < screenWidth + backdropWidth; startX += backdropWidth) {
                 g.drawImage(this.backdropImage, startX, horizon, Graphics.BOTTOM | Graphics.LEFT);
              }

              if (horizon < screenHeight) {
                 g.setColor(groundColors[this.themeIndex]);
                 g.fillRect(0, horizon, screenWidth, screenHeight - horizon);
              }

              // Spectators scroll with the backdrop but are not tiled, and each is drawn only if
              // part of it lands on screen.
              for(int i = 0; i < 8; ++i) {
                 int x = offsetX - spectatorX[i];
                 if (x > -spectatorImages[spectatorImageIndex[i]].getWidth() && x < screenWidth) {
                    g.drawImage(spectatorImages[spectatorImageIndex[i]], x, horizon + spectatorY[i], Graphics.TOP | Graphics.LEFT);
                 }
              }

           } else {
              g.setColor(skyColors[this.themeIndex]);
              g.fillRect(0, 0, screenWidth, screenHeight);
           }
        }
     }

       /**
        * Moves each live particle by its velocity once per tick and takes 20 ms of life, so a 2000
        * ms particle lasts 100 ticks; only debris gets gravity.
        */
       private void updateParticles() {
        for(int i = 0; i < 12; ++i) {
           if (this.particleLife[i] > 0) {
              if (this.particleKind[i] == 0) {
                 this.particleVelZ[i] -= 1.6F;
              }

              this.particleX[i] += this.particleVelX[i];
              this.particleY[i] += this.particleVelY[i];
              this.particleZ[i] += this.particleVelZ[i];
              this.particleLife[i] -= 20;
           }
        }
     }

     /**
      * Debris reuses the theme body model, spun about an axis that differs per ring slot, with a
      * pivot 40 above the particle; the angle shrinks from 3 to 0 as life runs out.
      */
     private void drawParticles() {
      for(int i = 0; i < 12; ++i) {
         if (this.particleLife[i] > 0) {
            float x = this.particleX[i];
            float y = this.particleY[i];
            float z = this.particleZ[i];
            FigureWrapper particle;
            if (this.particleKind[i] == 0) {
               float angle = 3.0F * this.particleLife[i] / 2000.0F;
               particle = this.bodyModels[this.themeIndex];
               particle.reset();
               particle.translate(x, y, z + 40.0F);
               particle.rotate(angle, 0.3F, -1.4F + i * 0.4F, (i & 1) * 0.6F);
               particle.translate(0.0F, 0.0F, -40.0F);
               particle.draw();
            } else {
               // Sparks use sparkModels[kind - 1] at double size, with a small sine wobble about x
               // whose phase shifts per slot.
               particle = this.sparkModels[this.particleKind[i] - 1];
               float wobble = 0.15F * (float)Math.sin(2 * i + 6.0F * this.particleLife[i] / 2000.0F + 1.0);
               particle.reset();
               particle.translate(x, y, z);
               particle.rotate(wobble, 1.0F, 0.0F, 0.0F);
               particle.scale(2.0F, 2.0F, 2.0F);
               particle.draw();
            }
         }
      }
   }

    /**
     * Returns the camera, boost and steering to their start values and selects mode 2, which also
     * records the focus slot.
     */
    private void resetCamera() {
        this.cameraDistance = 80.0F;
        this.cameraYawOffset = 0.0F;
        this.tickAccumulator = 0;
        this.setCameraMode(2);
        this.boostLevel = 0.0f;
        this.steerAngle = 0.0f;
        this.resetSlotKeys();
    }

    /**
     * Eases cameraDistance 5% per tick toward 90 - 9 * speed / 4096, but not below 30: speed 24576
     * gives 36, and any speed from 27307 up gives 30.
     */
    private void updateCamera() {
       float speed = Math.max(30.0F, 90.0F - 9.0F * this.car.speed / 4096.0F);
       this.cameraDistance = this.cameraDistance * 0.95F + 0.05F * speed;
       // The yaw offset follows minus the heading two points ahead of the car; while that heading
       // holds steady it settles at exactly its negative.
       this.cameraYawOffset = this.cameraYawOffset * 0.9F - 0.1F * this.pieceHeading[this.car.trackIndices[0] + 2];
   }

    /**
     * Switches to mode 1, the fixed chase view in updateFollowCamera.
     */
    public final void useChaseCamera() {
        this.setCameraMode(1);

    }

    /**
     * Records the focus point seven points ahead of the car (point 7 when no car is bound), capped
     * at the last point, and restarts the elapsed timer used for cuts.
     */
    private void setCameraMode(int mode) {
        this.focusSlot = (this.car != null ? this.car.trackIndices[0] : 0) + 7;
        this.focusSlot = Math.min(this.focusSlot, this.trackLength - 1);

        this.cameraMode = mode;

        this.elapsed = 0;
    }

    /**
     * Modes 1 and 2 are chase views behind the car, while modes 0 and 3 put the camera beside the
     * focus point and aim it at the car. Mode 3 sits 300 to the side with its height lowered by
     * 2000; mode 0 sits 1200 to the side at the car's own height.
     */
    private void updateFollowCamera() {
       float distance = 1200.0F;
       float drop = 0.0F;
       switch(this.cameraMode) {
          case 0:
             break;
          case 1:
             this.placeCameraBehind(95.0F, 1300.0F, 40.0F, 0.0F);
             return;
          case 2:
             this.placeCameraBehind(45.0F, 2000.0F, 40.0F, 0.0F);
             return;
          case 3:
             distance = 300.0F;
             drop = 2000.0F;
             break;
          default:
             return;
       }

       short focusHeading;
       float focusSin = FixedMath.sinScaled(focusHeading = this.pieceHeading[this.focusSlot], 1024) / 1024.0F;
       float focusCos = FixedMath.sinScaled(focusHeading + 90, 1024) / 1024.0F;
       // (cos, -sin) is at right angles to the forward direction (sin, cos), so distance moves the
       // camera across the track.
       float cameraX = this.pieceX[this.focusSlot] + focusCos * distance;
       float cameraY = this.pieceY[this.focusSlot] - focusSin * distance;
       float cameraZ = -TrackData.trackY[this.focusSlot] * 0.001953125F - drop;
       int carSlot = this.car.trackIndices[0];
       short carHeading;
       float carSin = FixedMath.sinScaled(carHeading = this.pieceHeading[carSlot], 1024) / 1024.0F;
       float carCos = FixedMath.sinScaled(carHeading + 90, 1024) / 1024.0F;
       float offset = this.car.anchorX * 0.001953125F - TrackData.trackX[carSlot] * 0.001953125F;
       float targetX = this.pieceX[carSlot] + carSin * offset;
       float targetY = this.pieceY[carSlot] + carCos * offset;
       float targetZ = -this.car.anchorY * 0.001953125F;
       if (this.cameraMode == 0) {
          cameraZ = targetZ;
       }

       float dirX = targetX - cameraX;
       float dirY = targetY - cameraY;
       Renderer3D.setCamera(cameraX, cameraY, cameraZ, dirX, dirY, targetZ - cameraZ, 0.0F, 0.0F, 1.0F);
       // Near-zero components are zeroed only for the backdrop heading, after setCamera has used
       // the raw direction.
       if (Math.abs(dirX) < 0.05F) {
          dirX = 0.0F;
       }

       if (Math.abs(dirY) < 0.05F) {
          dirY = 0.0F;
       }

       float invLength = 1.0F / (float)Math.sqrt(dirX * dirX + dirY * dirY);
       // The normalised direction goes through atan2Approx and is scaled by -360 into the heading
       // drawBackdrop scrolls by.
       this.cameraHeading = -360.0F * FixedMath.atan2Approx(dirX * invLength, dirY * invLength);
    }

    /**
     * Places the camera 1000 ahead of point slot, looking back along the track, and lowers it over
     * time: the height is 1000 until 2000 ms, 500 at 3000 ms and 0 from 4000 ms.
     */
    private void pointCameraAt(int slot, int time) {
        int lateTime = Math.max(0, time - 2000);
        short heading;
        float h = FixedMath.sinScaled(heading = this.pieceHeading[slot], 1024) / 1024.0F;
        float perpH = FixedMath.sinScaled(heading + 90, 1024) / 1024.0F;
        float distance = 1000.0F;
        float height = Math.max(2000 - lateTime, 0.0F);
        Renderer3D.setCamera(this.pieceX[slot] + h * distance, this.pieceY[slot] + perpH * distance, -TrackData.trackY[slot] * 0.001953125F + height / 2.0F, -h, -perpH, 0.0F, 0.0F, 0.0F, 1.0F);
        // render then draws the pieces around slot instead of around the car.
        this.cameraOverride = true;
        this.cameraTargetSlot = slot;
    }

    /**
     * Aims a camera at the car. The target is the car's track position raised by heightOffset and
     * shifted in y by sideOffset, and the eye sits distance back along the direction given by
     * angle plus cameraYawOffset in degrees. Angle 90 with no offset gives direction (-1, 0),
     * placing the eye distance units along +x from the target.
     */
    private void placeCameraBehind(float angle, float distance, float heightOffset, float sideOffset) {
        int slot = this.car.trackIndices[0];
        short heading;
        float h = FixedMath.sinScaled(heading = this.pieceHeading[slot], 1024) / 1024.0F;
        float perpH = FixedMath.sinScaled(heading + 90, 1024) / 1024.0F;
        float offset = this.car.anchorX * 0.001953125F - TrackData.trackX[slot] * 0.001953125F;
        float targetX = this.pieceX[slot] + h * offset;
        float targetY = this.pieceY[slot] + perpH * offset + sideOffset;
        float targetZ = -this.car.anchorY * 0.001953125F + heightOffset;
        double radians;
        float dirX = -(float)Math.sin(radians = 3.141592653589793 * (angle + this.cameraYawOffset) / 180.0);
        float dirY = (float)Math.cos(radians);
        Renderer3D.setCamera(targetX - distance * dirX, targetY - distance * dirY, targetZ, dirX, dirY, 0.1F, 0.0F, 0.0F, 1.0F);
        // Stored for drawBackdrop, so the backdrop scrolls with the view.
        this.cameraHeading = angle + this.cameraYawOffset;
    }

    /**
     * Builds the transform that places one slice at a track point: a move to the point with height
     * -trackY / 512, then rotations by heading, by the slope from TrackData.headings, and by
     * smoothed curvature.
     */
    private void applySegmentTransform(Transform transform, int slot) {
       float x = this.pieceX[slot];
       float y = this.pieceY[slot];
       float z = TrackData.trackY[slot] * 0.001953125F;
       float slope = TrackData.headings[slot];
        transform.setIdentity();
        transform.postTranslate(x, y, -z);
        // The order is heading about -z, then slope about x, then curvature about y, all in
        // degrees. postRotate multiplies on the right, so reordering tilts the slice differently.
        transform.postRotate(this.pieceHeading[slot], 0.0F, 0.0F, -1.0F);
        transform.postRotate(slope, 1.0F, 0.0F, 0.0F);
        transform.postRotate(this.pieceCurvature[slot], 0.0F, 1.0F, 0.0F);
    }

    // Diffuse lighting from a fixed light direction, mapped to 0.3..1.0.
    private static float lambertShade(float nx, float ny, float nz) {
        // Light comes from the (-0.707, 0, 0.707) side: a normal pointing that way gives 0.7 *
        // 0.99 + 0.3 = 0.993, and one facing sideways or away gives 0.3.
        return 0.7F * Math.min(0.99F, Math.max(0.0F, -nx * 0.707F - ny * 0.0F - nz * -0.707F)) + 0.3F;
     }

    // Counts the set bits in the low 6 bits; negative when bit 0 is clear.
    private static int signedPopCount(int mask) {
       int bits = mask;
       int count = 0;

       for(int i = 0; i < 6; ++i) {
          count += bits & 1;
          bits >>= 1;
       }

       // Example: 0b000011 gives 2, 0b110000 gives -2 and 0 gives 0.
       if ((mask & 1) == 1) {
          return count;
       } else {
          return -count;
       }
    }

    /**
     * Finishes the previous piece (pieceCount - 1) from vertexBuffer and does nothing while no
     * piece is complete. It finds the piece's box and stores center, min and max, then each vertex
     * relative to the center as a short with its shade, and finally the signed flag count.
     */
    private void buildPieceBounds() {
       int piece;
       if ((piece = this.pieceCount - 1) < 0) {
          return;
       }
       float minX = 1E09F;
       float minY = 1E09F;
       float minZ = 1E09F;
       float maxX = -1E09F;
       float maxY = -1E09F;
       float maxZ = -1E09F;

       for(int i = 0; i < this.vertexBuffer.length; i += 3) {
          float x = this.vertexBuffer[i + 0];
          float y = this.vertexBuffer[i + 1];
          float z = this.vertexBuffer[i + 2];
          minX = Math.min(minX, x);
          minY = Math.min(minY, y);
          minZ = Math.min(minZ, z);
          maxX = Math.max(maxX, x);
          maxY = Math.max(maxY, y);
          maxZ = Math.max(maxZ, z);
       }

       float centerX = (maxX + minX) * 0.5F;
       float centerY = (maxY + minY) * 0.5F;
       float centerZ = (maxZ + minZ) * 0.5F;
       int base = piece * 3;
       this.pieceCenters[base + 0] = centerX;
       this.pieceCenters[base + 1] = centerY;
       this.pieceCenters[base + 2] = centerZ;
       this.pieceMin[base + 0] = minX;
       this.pieceMin[base + 1] = minY;
       this.pieceMin[base + 2] = minZ;
       this.pieceMax[base + 0] = maxX;
       this.pieceMax[base + 1] = maxY;
       this.pieceMax[base + 2] = maxZ;
       short[] vertices = this.pieceVertices[piece];
       byte[] shades = this.pieceShades[piece];
       int shadeIndex = 0;

       for(int i = 0; i < this.vertexBuffer.length; i += 3) {
          float x = this.vertexBuffer[i + 0] - centerX;
          float y = this.vertexBuffer[i + 1] - centerY;
          float z = this.vertexBuffer[i + 2] - centerZ;
          // Coordinates are truncated to short, so a piece must reach less than 32768 units from
          // its center.
          vertices[i + 0] = (short)x;
          vertices[i + 1] = (short)y;
          vertices[i + 2] = (short)z;
          shades[shadeIndex++] = this.shadeBuffer[i + 0];
       }

       // visibilityMask still holds the previous piece's bits here, because appendPiece updates
       // bit 0 only after this call.
       this.pieceSignature[piece] = (byte)signedPopCount(this.visibilityMask);
       this.segmentCount = this.pieceCount;
    }

    /**
     * visibilityMask is not cleared here, but each slice rewrites its own bit before it is read.
     */
    private void resetBuildState() {
       this.sliceIndex = 0;
       this.pieceCount = 0;
       this.segmentCount = 0;
    }

    /**
     * Adds one slice for point slot: transforms the template points and normals, shades each
     * vertex, and writes it into vertexBuffer at sliceIndex; when a new piece begins it first
     * completes the previous one.
     */
    private void appendPiece(Transform transform, int slot) {
       boolean flagged = TrackData.hasFlag(slot);
       System.arraycopy(sliceVertices, 0, this.transformedPoints, 0, sliceVertices.length);
       System.arraycopy(sliceNormals, 0, this.transformedNormals, 0, sliceNormals.length);
       transform.transform(this.transformedPoints);
       transform.transform(this.transformedNormals);

       int i;
       int dst;
       for(i = 0; i < sliceVertexCount; ++i) {
          dst = i * 3;
          int normalIndex = i * 4;
          float brightness = lambertShade(this.transformedNormals[normalIndex + 0], this.transformedNormals[normalIndex + 1], this.transformedNormals[normalIndex + 2]);
          // Shades of 0.3..0.993 become 38..126, which are valid gradientPalette indices.
          this.shade[dst + 0] = (byte)(brightness * 127.0F);
       }

       int src;

       // The first slice of a piece also fills the trailing slot with the same vertices.
       if (this.sliceIndex == 0) {
          for(i = 0; i < sliceVertexCount; ++i) {
             dst = (6 * sliceVertexCount + i) * 3;
             src = i * 4;
             int shadeSrc = i * 3;
             this.vertexBuffer[dst + 0] = this.transformedPoints[src + 0];
             this.vertexBuffer[dst + 1] = this.transformedPoints[src + 1];
             this.vertexBuffer[dst + 2] = this.transformedPoints[src + 2];
             this.shadeBuffer[dst + 0] = this.shade[shadeSrc + 0];
             this.shadeBuffer[dst + 1] = this.shade[shadeSrc + 1];
             this.shadeBuffer[dst + 2] = this.shade[shadeSrc + 2];
          }

          this.buildPieceBounds();
       }

       // The bit for this slice is cleared and then set from the point flag, so bits from the
       // previous piece do not carry over.
       int bit = 1 << this.sliceIndex;
       this.visibilityMask &= ~bit;
       if (flagged) {
          this.visibilityMask |= bit;
       }

       for(i = 0; i < sliceVertexCount; ++i) {
          dst = this.sliceIndex * sliceVertexCount * 3 + i * 3;
          src = i * 4;
          int shadeSrc = i * 3;
          this.vertexBuffer[dst + 0] = this.transformedPoints[src + 0];
          this.vertexBuffer[dst + 1] = this.transformedPoints[src + 1];
          this.vertexBuffer[dst + 2] = this.transformedPoints[src + 2];
          this.shadeBuffer[dst + 0] = this.shade[shadeSrc + 0];
          this.shadeBuffer[dst + 1] = this.shade[shadeSrc + 1];
          this.shadeBuffer[dst + 2] = this.shade[shadeSrc + 2];
       }

       ++this.sliceIndex;
       // After the sixth slice the piece counts as complete, but it is stored by the next call,
       // whose slice also fills the piece's far edge at slot 6.
       if (this.sliceIndex == 6) {
          ++this.pieceCount;
          this.sliceIndex = 0;
       }

    }

    private void finishBuild() {
       this.computeRangeTables();
    }

    /**
     * Keeps slot between 0 and trackLength - 6, so the piece chosen from it lies in the built
     * range.
     */
    private int clampSegment(int slot) {
        return Math.min(Math.max(slot, 0), this.trackLength - 6);
    }

    /**
     * Tests whether two points are within drawing reach: their trackX gap scaled by 1/512 must lie
     * between -1450 and 3050, so the 800 shift makes the window reach further ahead, and their
     * height gap must be within ±3093.
     */
    private static boolean nearby(int first, int second) {
       float dx = (TrackData.trackX[first] - TrackData.trackX[second]) * 0.001953125F - 800.0F;
       float dy = (TrackData.trackY[first] - TrackData.trackY[second]) * 0.001953125F;
       return Math.abs(dx) < 2250.0F && Math.abs(dy) < 3093.0F;
   }

    /**
     * Walks whole pieces from segment in direction ±1 while the current piece is near and the next
     * one stays within 0..segmentCount - 1, and returns the piece it stops on. That can be the
     * first piece that failed nearby, so the span includes one piece past the reach.
     */
    private int findSpanLimit(int segment, int direction) {
       int slot;
       for(slot = segment * 6; nearby(slot, segment * 6) && slot + direction * 6 >= 0 && (slot + direction * 6) / 6 < this.segmentCount; slot += direction * 6) {
       }

       return slot / 6;
    }

    private void computeRangeTables() {
       for(int i = 0; i < this.segmentCount; ++i) {
          int start = this.findSpanLimit(i, -1);
          int end = this.findSpanLimit(i, 1);
          this.rangeStart[i] = (short)start;
          // rangeEnd is exclusive, hence end + 1.
          this.rangeEnd[i] = (short)(end + 1);
       }

    }

    private static final float lerp(float from, float to, float t) {
        return from + (to - from) * t;
    }

    // Fly-through of the track driven by the system clock.
    public final void renderPreview(Graphics g) {
        // Needs the mesh built and more than five points, since the look-ahead reads slot + 4.
        if (this.ready && this.trackLength > 5) {
            try {
                Renderer3D.updateViewport(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());
                Renderer3D.bindGraphics(g);
                // Masking to 28 bits keeps time non-negative. Time 1000 gives point 15 (1000 >> 6)
                // modulo trackLength - 4 and t = (1000 & 63) / 64 = 0.625, so the view moves one
                // point every 64 ms.
                int time = (int) System.currentTimeMillis() & 0xfffffff;
                int slot = (time >> 6) % (this.trackLength - 4);
                float t = (time & 0x3f) / 64.0F;
                float eyeX = lerp(this.pieceX[slot], this.pieceX[slot + 1], t);
                float eyeY = lerp(this.pieceY[slot], this.pieceY[slot + 1], t);
                float eyeZ = lerp(-TrackData.trackY[slot] * 0.001953125F, -TrackData.trackY[slot + 1] * 0.001953125F, t);
                // The eye is 200 above the interpolated point and looks at the interpolated point
                // three to four ahead.
                Renderer3D.setCamera(eyeX, eyeY, eyeZ + 200.0F, lerp(this.pieceX[slot + 3], this.pieceX[slot + 4], t) - eyeX, lerp(this.pieceY[slot + 3], this.pieceY[slot + 4], t) - eyeY,
                        lerp(-TrackData.trackY[slot + 3] * 0.001953125F, -TrackData.trackY[slot + 4] * 0.001953125F, t) - eyeZ, 0.0F, 0.0F, 1.0F);
                // Sprites are left out of the preview.
                this.drawSegments(slot, false);
            } catch (Exception e) {
                return;
            } finally {
                Renderer3D.releaseGraphics(g);
            }
        }
    }
}
