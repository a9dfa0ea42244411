package javax.microedition.m3g;

/**
 * Stand-in for the handset's M3G API, written from the game's calls: the game only creates one
 * (Renderer3D.initialize) and never uses it.
 */
public class Group {
    public Group() {
    }
}
