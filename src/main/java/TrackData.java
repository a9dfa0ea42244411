/*
 * Loads one track from a platform stream into shared static arrays: allocate must run first, then
 * loadTrack picks the file by id / 10 and the track inside it by id % 10. readTrack builds the
 * polyline by summing fixed-length steps in each vertex's direction, fills surface runs, hands
 * sprite records to the listener and keeps four marker kinds. computeCorners then derives
 * per-vertex flags from the headings. Loading replaces the track for every reader, RaceCar
 * included.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class TrackData {
    public static int pointCount;
    public static int[] trackX;
    public static int[] trackY;
    public static byte[] surface;
    public static int finishLine;
    public static int[][] markers;
    public static int[] headings;
    public static short[] trackYaws;
    public static byte[] cornerFlags;
    public static int[] fileIds;

    static {
        // Four files, so id must stay below 40.
        TrackData.fileIds = new int[]{65536, 65537, 65538, 65539};
    }

    public static final void allocate() {
        TrackData.trackX = new int[450];
        TrackData.trackY = new int[450];
        TrackData.headings = new int[450];
        TrackData.trackYaws = new short[450];
        TrackData.surface = new byte[450];
        TrackData.cornerFlags = new byte[450];
    }

    public static final void loadTrack(final int id, final TrackListener listener) {
        DataInputStream stream = null;
        try {
            // On a read error the arrays keep whatever was written before it; close failures,
            // including a stream that never opened, are ignored.
            readTrack(stream = Platform.openStream(TrackData.fileIds[id / 10]), id % 10, listener);
        } catch (IOException ex) {
        }
        try {
            stream.close();
        } catch (Exception ex) {
        }
    }

    private static int cosScaled(final int index) {
        // Steps are 122880 long at an angle of index * 2π / 255, so index 0 points along +x.
        return (int) (122880.0 * Math.cos(2 * index * 3.141592653589793 / 255.0));
    }

    private static int sinScaled(final int index) {
        return (int) (122880.0 * Math.sin(2 * index * 3.141592653589793 / 255.0));
    }

    private static void readTrack(final DataInputStream inputStream, final int slot, final TrackListener listener) throws IOException {
        // Skips a header byte, reads this slot's int and skips that many bytes to reach the slot's
        // track.
        inputStream.read();
        inputStream.skipBytes(slot * 4);
        inputStream.skipBytes(inputStream.readInt());
        int tcount = inputStream.readShort();
        // Five padding vertices at each end read no bytes and step along +x: a stored 100 gives
        // 110 points, reads vertices 5 to 104, and sets a default finishLine of 90.
        TrackData.pointCount = (tcount += 10);
        TrackData.finishLine = tcount - 20;
        int posX = 0;
        int posY = 0;
        short yaw = 0;
        int point = 0;
        while (point < tcount) {
            int heading = 0;
            int yawDelta = 0;
            if (point >= 5 && tcount - point > 5) {
                heading = inputStream.read() - 128;
                yawDelta = inputStream.read() - 128;
            }
            yaw += yawDelta;
            TrackData.trackYaws[point] = yaw;
            posX += cosScaled(heading);
            posY += sinScaled(heading);
            TrackData.trackX[point] = posX;
            TrackData.trackY[point] = posY;
            // Byte headings become degrees with the sign flipped: 64 gives -90 after truncation.
            TrackData.headings[point] = (int) (-heading * 180.0f / 127.0f);
            TrackData.surface[point] = 0;
            ++point;
        }
        final short surfaceRunCount = inputStream.readShort();
        int surfaceIdx = 5;
        // Runs of a length byte and a value byte fill surface from vertex 5 onward.
        for (int run = 0; run < surfaceRunCount; ++run) {
            final int length = inputStream.read();
            final byte surfaceVal = inputStream.readByte();
            for (int k = 0; k < length; ++k) {
                TrackData.surface[surfaceIdx++] = surfaceVal;
            }
        }
        final short markerCount = inputStream.readShort();
        int markerPos = 5;
        listener.resetSprites();
        listener.loadTrack();
        final Vector markerTypes = new Vector<>(30);
        final Vector markerPositions = new Vector<>(30);
        int idx = 0;
        while (idx < markerCount) {
            // Positions are deltas from the previous marker, starting at 5. Types 31 to 33 are
            // kept, 34 moves the finish line, and any other type reads two shorts then a byte for
            // the listener, in argument order.
            markerPos += inputStream.read();
            final int type;
            switch (type = inputStream.read()) {
                case 34: {
                    TrackData.finishLine = markerPos;
                    break;
                }
                case 32: {
                    markerTypes.addElement(new Integer(32));
                    markerPositions.addElement(new Integer(markerPos));
                    break;
                }
                case 31: {
                    markerTypes.addElement(new Integer(31));
                    markerPositions.addElement(new Integer(markerPos));
                    break;
                }
                case 33: {
                    markerTypes.addElement(new Integer(33));
                    markerPositions.addElement(new Integer(markerPos));
                    break;
                }
                default: {
                    listener.addSegmentSprite(type, markerPos, inputStream.readShort(), inputStream.readShort(), inputStream.readByte());
                    break;
                }
            }
            ++idx;
        }
        final int numMarkers = markerTypes.size();
        // Row 0 holds the types and row 1 the matching positions.
        TrackData.markers = new int[2][numMarkers];
        for (int i = 0; i < numMarkers; ++i) {
            TrackData.markers[0][i] = (Integer) markerTypes.elementAt(i);
            TrackData.markers[1][i] = (Integer) markerPositions.elementAt(i);
        }
        listener.flushSprites();
        computeCorners();
    }

    private static void computeCorners() {
        for (int i = 0; i < TrackData.pointCount; ++i) {
            final int adjustedHeading;
            // Flag 3 when the heading mod 360 lies strictly between 90 and 270, else flag 2: -180
            // gives 180 and flag 3, while -90 gives 270 and flag 2.
            if ((adjustedHeading = (TrackData.headings[i] + 360) % 360) > 90 && adjustedHeading < 270) {
                TrackData.cornerFlags[i] = 3;
            } else {
                TrackData.cornerFlags[i] = 2;
            }
        }
        // Copies each heading-based 3 to the vertex eight before (never index 0) and, in the next
        // pass, to the vertex eight after; each pass writes only behind its scan, so the marks do
        // not chain.
        for (int i = 0; i < TrackData.pointCount; ++i) {
            final int n;
            if (TrackData.cornerFlags[i] == 3 && (n = i - 8) > 0) {
                TrackData.cornerFlags[n] = 3;
            }
        }
        for (int i = TrackData.pointCount - 1; i >= 0; --i) {
            final int n;
            if (TrackData.cornerFlags[i] == 3 && (n = i + 8) < TrackData.pointCount) {
                TrackData.cornerFlags[n] = 3;
            }
        }
    }

    public static boolean hasFlag(final int position) {
        // Tests the lowest bit of the surface value; vertices that no run covers read 0.
        return (TrackData.surface[position] & 0x1) != 0x0;
    }

}
