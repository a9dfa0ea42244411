package com.mascotcapsule.micro3d.v3;

/** Stand-in for the handset's 3D API, written from the game's calls: an action table's data, only kept. */
public class ActionTable {
    private final byte[] data;

    public ActionTable(byte[] data) {
        this.data = data;
    }
}
