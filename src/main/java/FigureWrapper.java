import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;

import java.util.Vector;

import javax.microedition.m3g.Transform;

/**
 * A figure with its own model transform, drawn with the camera of Renderer3D. Angles are in turns
 * (1.0 = 360 degrees). Attached wrappers start in this one's frame and are drawn with it by
 * FigureRenderer.render.
 */
public final class FigureWrapper {
    private final Figure figure;
    private final Transform transform = new Transform();
    private final float[] matrix = new float[16];
    private final AffineTrans local = new AffineTrans();
    private final AffineTrans world = new AffineTrans();
    /** Wrappers attached since the last reset, read by FigureRenderer. */
    final Vector children = new Vector();
    private boolean dirty = true;

    public FigureWrapper(Figure figure) {
        this.figure = figure;
    }

    /** A wrapper of the same figure with its own transform (starting equal to this one's). */
    public FigureWrapper copy() {
        FigureWrapper c = new FigureWrapper(this.figure);
        // Only the transform is copied; children are not.
        c.transform.set(this.transform);
        return c;
    }

    public void reset() {
        this.transform.setIdentity();
        this.children.removeAllElements();
        this.dirty = true;
    }

    public void translate(float x, float y, float z) {
        this.transform.postTranslate(x, y, z);
        this.dirty = true;
    }

    public void rotate(float turns, float ax, float ay, float az) {
        // postRotate takes degrees, so 0.25 turns becomes 90.
        this.transform.postRotate(turns * 360.0f, ax, ay, az);
        this.dirty = true;
    }

    public void scale(float x, float y, float z) {
        this.transform.postScale(x, y, z);
        this.dirty = true;
    }

    /** The child's transform restarts at this one's, so what it adds is in this one's frame. */
    public void attach(FigureWrapper child) {
        // This overwrites the child's transform, so the child is moved after attaching it.
        // Attaching it again keeps one entry but restarts its transform.
        child.transform.set(this.transform);
        child.dirty = true;
        if (!this.children.contains(child)) {
            this.children.addElement(child);
        }
    }

    /** Fixes the transform for drawing: 3x3 part in 4096 = 1.0, translation in units. */
    public void commit() {
        this.transform.get(this.matrix);
        float[] m = this.matrix;
        AffineTrans a = this.local;
        // Transform.get gives a row-major 4x4 whose bottom row is dropped here. For example, a
        // scale of 0.5 gives 2048 and a translation of 10.4 gives 10.
        a.m00 = round(m[0] * 4096.0f); a.m01 = round(m[1] * 4096.0f); a.m02 = round(m[2] * 4096.0f); a.m03 = round(m[3]);
        a.m10 = round(m[4] * 4096.0f); a.m11 = round(m[5] * 4096.0f); a.m12 = round(m[6] * 4096.0f); a.m13 = round(m[7]);
        a.m20 = round(m[8] * 4096.0f); a.m21 = round(m[9] * 4096.0f); a.m22 = round(m[10] * 4096.0f); a.m23 = round(m[11]);
        this.dirty = false;
    }

    /** Draws the figure: world = camera * own transform. */
    public void draw() {
        if (this.dirty) {
            this.commit();
        }
        // The camera is read at every draw; only the own transform is cached.
        this.world.mul(Renderer3D.getTransform(), this.local);
        FigureLayout layout = Renderer3D.getLayout();
        layout.setAffineTrans(this.world);
        Renderer3D.getGraphics3D().renderFigure(this.figure, 0, 0, layout, 0);
    }

    /** Turns local x,y,z,w points (packed four floats apiece) into world points in place. */
    public void setVertices(float[] points) {
        // The array length must be a multiple of four. The camera is not applied.
        this.transform.transform(points);
    }

    private static int round(float v) {
        // Rounds halves up, negatives included: -1.5 gives -1 and 2.5 gives 3, where a plain cast
        // would truncate toward zero.
        return (int) Math.floor(v + 0.5f);
    }
}
