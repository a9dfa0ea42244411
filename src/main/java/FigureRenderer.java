import com.mascotcapsule.micro3d.v3.AffineTrans;

/**
 * Draws figure wrappers with what is attached to them, and keeps the boost particles: a small
 * ring of world points that are drawn and aged once a frame (on the frame's first render call).
 * localTransform and worldTransform are scratch transforms for the track pieces.
 */
public final class FigureRenderer {
    private static final int PARTICLES = 16;
    private static final int PARTICLE_LIFE = 4;
    /** Spark figure of package 0 the particles are drawn with. */
    private static final int PARTICLE_FIGURE = 250;

    public AffineTrans localTransform = new AffineTrans();
    public AffineTrans worldTransform = new AffineTrans();
    public int renderFlags;

    private final float[] particlePos = new float[3 * PARTICLES];
    private final int[] particleTurn = new int[2 * PARTICLES];
    private final int[] particleLife = new int[PARTICLES];
    private int nextParticle;
    private boolean boosting;
    private FigureWrapper particleModel;
    /** The wrapper of the first render call since reset; seeing it again starts a new frame. */
    private FigureWrapper frameStart;

    public void reset() {
        for (int i = 0; i < PARTICLES; i++) {
            this.particleLife[i] = 0;
        }
        this.nextParticle = 0;
        this.boosting = false;
        this.frameStart = null;
    }

    public void render(FigureWrapper wrapper) {
        // Particles are drawn and aged only on calls for the first wrapper seen since reset, so
        // that wrapper has to be rendered every frame for them to move on.
        if (this.frameStart == null) {
            this.frameStart = wrapper;
        }
        if (wrapper == this.frameStart) {
            this.drawParticles();
        }
        drawTree(wrapper);
    }

    /** Adds a particle at world point (x, y, z), turned by the piece heading and the car heading (degrees). */
    public void addParticle(float x, float y, float z, int pieceHeading, int carHeading) {
        int i = this.nextParticle;
        this.particlePos[3 * i] = x;
        this.particlePos[3 * i + 1] = y;
        this.particlePos[3 * i + 2] = z;
        this.particleTurn[2 * i] = pieceHeading;
        this.particleTurn[2 * i + 1] = carHeading;
        // A life of 4 keeps a particle for four frames, at sizes 1, 0.75, 0.5 and 0.25 (twice that
        // while boosting).
        this.particleLife[i] = PARTICLE_LIFE;
        // A ring: the seventeenth particle overwrites the oldest slot.
        this.nextParticle = (i + 1) % PARTICLES;
    }

    /** While boosting the particles are drawn twice as large. */
    public void setBoosting(boolean boosting) {
        this.boosting = boosting;
    }

    private static void drawTree(FigureWrapper wrapper) {
        wrapper.draw();
        for (int i = 0; i < wrapper.children.size(); i++) {
            drawTree((FigureWrapper) wrapper.children.elementAt(i));
        }
    }

    private void drawParticles() {
        if (this.particleModel == null) {
            // Tried again each frame while the load yields null.
            FigureWrapper spark = Renderer3D.loadFigureCached(PARTICLE_FIGURE, 0, false);
            if (spark != null) {
                // A copy, so the particle transforms never touch the cached wrapper.
                this.particleModel = spark.copy();
            }
        }
        for (int i = 0; i < PARTICLES; i++) {
            if (this.particleLife[i] > 0) {
                if (this.particleModel != null) {
                    // Particles shrink as they age.
                    float size = (this.boosting ? 2.0f : 1.0f) * this.particleLife[i] / PARTICLE_LIFE;
                    FigureWrapper p = this.particleModel;
                    p.reset();
                    p.translate(this.particlePos[3 * i], this.particlePos[3 * i + 1], this.particlePos[3 * i + 2]);
                    // Degrees to turns: a heading of 90 becomes 0.25.
                    p.rotate(this.particleTurn[2 * i] / 360.0f, 0.0f, 0.0f, -1.0f);
                    p.rotate(this.particleTurn[2 * i + 1] / 360.0f, 1.0f, 0.0f, 0.0f);
                    p.scale(size, size, size);
                    p.draw();
                }
                // Aged even without a spark figure, so particles still expire.
                this.particleLife[i]--;
            }
        }
    }
}
