package com.mascotcapsule.micro3d.v3;

/** Stand-in for the handset's 3D API, written from the game's calls: a figure's data and texture, only kept. */
public class Figure {
    private final byte[] data;
    private Texture texture;

    public Figure(byte[] data) {
        this.data = data;
    }

    public void setTexture(Texture texture) {
        this.texture = texture;
    }
}
