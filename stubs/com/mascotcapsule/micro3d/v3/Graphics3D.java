package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the handset's 3D API, written from the game's calls. The 3D renderer is not
 * rebuilt: every call is accepted and nothing is drawn.
 */
public class Graphics3D {
    public void bind(Graphics g) {
    }

    public void release(Graphics g) {
    }

    public void flush() {
    }

    public void renderPrimitives(Texture texture, int x, int y, FigureLayout layout, int effect, int command,
            int count, int[] vertices, int[] normals, int[] textureCoords, int[] colors) {
    }

    public void renderFigure(Figure figure, int x, int y, FigureLayout layout, int effect) {
    }
}
