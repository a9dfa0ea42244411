package com.mascotcapsule.micro3d.v3;

/**
 * Stand-in for the handset's 3D API, written from the game's calls: a 3x4 affine matrix in
 * integers. The 3x3 part is fixed point with 4096 = 1.0; the translation column (m03, m13, m23) is
 * in plain units. The math is real: Renderer3D.projectVertices reads the camera built by lookAt.
 */
public class AffineTrans {
    public int m00, m01, m02, m03;
    public int m10, m11, m12, m13;
    public int m20, m21, m22, m23;

    public void setIdentity() {
        m00 = 4096; m01 = 0; m02 = 0; m03 = 0;
        m10 = 0; m11 = 4096; m12 = 0; m13 = 0;
        m20 = 0; m21 = 0; m22 = 4096; m23 = 0;
    }

    /**
     * Sets the view transform of a camera at position (units) looking along the direction look,
     * with up as world up (both any scale). Row 0 points right on screen, row 1 down, row 2 along
     * the view (depth grows in front of the camera).
     */
    public void lookAt(Vector3D position, Vector3D look, Vector3D up) {
        float[] f = unit(look.x, look.y, look.z);
        // right = forward x up, down = forward x right
        float[] r = unit(f[1] * up.z - f[2] * up.y, f[2] * up.x - f[0] * up.z, f[0] * up.y - f[1] * up.x);
        float[] d = {f[1] * r[2] - f[2] * r[1], f[2] * r[0] - f[0] * r[2], f[0] * r[1] - f[1] * r[0]};
        m00 = fix(r[0]); m01 = fix(r[1]); m02 = fix(r[2]);
        m10 = fix(d[0]); m11 = fix(d[1]); m12 = fix(d[2]);
        m20 = fix(f[0]); m21 = fix(f[1]); m22 = fix(f[2]);
        m03 = -round(r[0] * position.x + r[1] * position.y + r[2] * position.z);
        m13 = -round(d[0] * position.x + d[1] * position.y + d[2] * position.z);
        m23 = -round(f[0] * position.x + f[1] * position.y + f[2] * position.z);
    }

    /** Sets this to a * b (b applied first). */
    public void mul(AffineTrans a, AffineTrans b) {
        int[] ar = {a.m00, a.m01, a.m02, a.m03, a.m10, a.m11, a.m12, a.m13, a.m20, a.m21, a.m22, a.m23};
        int[] br = {b.m00, b.m01, b.m02, b.m03, b.m10, b.m11, b.m12, b.m13, b.m20, b.m21, b.m22, b.m23};
        int[] o = new int[12];
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 4; c++) {
                long sum = (long) ar[r * 4] * br[c] + (long) ar[r * 4 + 1] * br[4 + c] + (long) ar[r * 4 + 2] * br[8 + c];
                o[r * 4 + c] = (int) (sum >> 12) + (c == 3 ? ar[r * 4 + 3] : 0);
            }
        }
        m00 = o[0]; m01 = o[1]; m02 = o[2]; m03 = o[3];
        m10 = o[4]; m11 = o[5]; m12 = o[6]; m13 = o[7];
        m20 = o[8]; m21 = o[9]; m22 = o[10]; m23 = o[11];
    }

    private static float[] unit(float x, float y, float z) {
        float len = (float) Math.sqrt(x * x + y * y + z * z);
        if (len == 0f) {
            return new float[3];
        }
        return new float[] {x / len, y / len, z / len};
    }

    private static int fix(float v) {
        return round(v * 4096f);
    }

    private static int round(float v) {
        return (int) Math.floor(v + 0.5f);
    }
}
