package com.mascotcapsule.micro3d.v3;

/** Stand-in for the handset's 3D API, written from the game's calls: an integer 3-vector. */
public class Vector3D {
    public int x;
    public int y;
    public int z;

    public void set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
