package com.mascotcapsule.micro3d.v3;

/**
 * Stand-in for the handset's 3D API, written from the game's calls: the screen centre, the
 * perspective and the figure transform are only kept, since the renderer is not rebuilt.
 */
public class FigureLayout {
    private int centerX, centerY;
    private int near, far, width, height;
    private AffineTrans affineTrans;

    public void setCenter(int x, int y) {
        centerX = x;
        centerY = y;
    }

    public void setPerspective(int near, int far, int width, int height) {
        this.near = near;
        this.far = far;
        this.width = width;
        this.height = height;
    }

    public void setAffineTrans(AffineTrans trans) {
        affineTrans = trans;
    }
}
