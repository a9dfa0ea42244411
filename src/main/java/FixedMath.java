/**
 * Table-driven math helpers with shared static state: init fills a 1024-entry wave table and a
 * 128-entry angle table, so it must run before atan2Approx or any reader of waveTable. atan2Approx
 * folds a direction into one quadrant before its lookup, sinScaled folds whole degrees into 0..90
 * over a fixed table, and nextNoise steps one seed shared by every caller.
 */
public final class FixedMath {
    private static int tableSize = 128;
    private static float sqrtHalf = 0.70710677f;
    private static float twoPi = 6.2831855f;
    /**
     * Indexed by whole degrees 0 to 90; the final 65536 makes sinScaled return exactly scale at 90
     * degrees.
     */
    private static final int[] sineTable = {
            0, 1144, 2287, 3430, 4572, 5712, 6850, 7987,
            9121, 10252, 11380, 12505, 13626, 14742, 15855, 16962,
            18064, 19161, 20252, 21336, 22415, 23486, 24550, 25607,
            26656, 27697, 28729, 29753, 30767, 31772, 32768, 33754,
            34729, 35693, 36647, 37590, 38521, 39441, 40348, 41243,
            42126, 42995, 43852, 44695, 45525, 46341, 47143, 47930,
            48703, 49461, 50203, 50931, 51643, 52339, 53020, 53684,
            54332, 54963, 55578, 56175, 56756, 57319, 57865, 58393,
            58903, 59396, 59870, 60326, 60764, 61183, 61584, 61966,
            62328, 62672, 62997, 63303, 63589, 63856, 64104, 64332,
            64540, 64729, 64898, 65048, 65177, 65287, 65376, 65446,
            65496, 65526, 65536
    };
    public static short[] waveTable;
    private static float[] atanTable;
    private static int noiseSeed;

    public static final int nextNoise() {
        // From the default seed 0 the first call returns -1644122275; int overflow simply wraps.
        noiseSeed = -1644122275 * noiseSeed - 1644122275;
        return noiseSeed;
    }

    public static void init() {
        initWaveTable();
        initAtanTable();
    }

    private static final void initWaveTable() {
        waveTable = new short[1024];
        int level = 0;
        int rate = 32768;
        for (int step = 1; step <= 256; step++) {
            // Level and rate each move by 201/32768 of the other; on step 1 level becomes 201,
            // rate drops to 32767 and the sample is 201 >> 5 = 6.
            level += 201 * rate >> 15;
            rate -= 201 * level >> 15;
            short sample;
            if ((sample = (short) (level >> 5)) > 1023) {
                sample = 1023;
            }
            // Positive copies grow from index 255 down to 0 and from 768 up to 1023, and negated
            // copies grow from 256 up to 511 and from 767 down to 512; the fixed values below then
            // replace the ±6 left at 256 and 768 and the last step's values at 0 and 512.
            waveTable[256 - step] = sample;
            waveTable[767 + step] = sample;
            waveTable[255 + step] = (short) (-sample);
            waveTable[768 - step] = (short) (-sample);
        }
        waveTable[0] = 1023;
        waveTable[256] = 0;
        waveTable[512] = -1023;
        waveTable[768] = 0;
    }

    private static final void initAtanTable() {
        atanTable = new float[tableSize];
        for (int i = 0; i < tableSize; ++i) {
            // t covers 0 to just under sqrtHalf in 128 steps, the inverse of the index scaling in
            // atan2Approx; dividing by twoPi stores fractions of a full turn.
            float t = i * sqrtHalf / tableSize;
            atanTable[i] = polynomialApprox(t) / twoPi;
        }
    }

    private static float polynomialApprox(float x) {
        float x2, x3, x5, x7;
        x3 = (x2 = x * x) * x;
        x7 = (x5 = x3 * x2) * x2;
        return x + 0.16666667f * x3 + 0.075f * x5 + 0.04464286f * x7;
    }

    public static final float atan2Approx(float y, float x) {
        // Returns turns. The point is rotated until both parts are non-negative, and each quarter
        // removed is added back; beyond sqrtHalf the other part is looked up and taken from 0.25,
        // with indexes clamped to 0..127. Example: (-1, 0) becomes x 0, y 1 with quadrant 0.25, so
        // angle is 0.25 - atanTable[0] = 0.25, for a total of 0.5.
        float quadrant;
        if (y >= 0.0f) {
            if (x >= 0.0f) {
                quadrant = 0.0f;
            } else {
                quadrant = 0.25f;
                float tmp = x;
                x = y;
                y = -tmp;
            }
        } else if (x < 0.0f) {
            quadrant = 0.5f;
            y = -y;
            x = -x;
        } else {
            quadrant = 0.75f;
            float tmp = x;
            x = -y;
            y = tmp;
        }
        float angle;
        if (y > sqrtHalf) {
            int index;
            if ((index = (int) (x * (tableSize / sqrtHalf))) < 0) {
                index = 0;
            }
            if (index >= tableSize) {
                index = tableSize - 1;
            }
            angle = 0.25f - atanTable[index];
        } else {
            int index;
            if ((index = (int) (y * (tableSize / sqrtHalf))) < 0) {
                index = 0;
            }
            if (index >= tableSize) {
                index = tableSize - 1;
            }
            angle = atanTable[index];
        }
        return quadrant + angle;
    }

    public static final int sinScaled(int degrees, int scale) {
        // Negative degrees wrap into 0..359, and each quadrant mirrors or negates the table:
        // sinScaled(-90, 100) folds to 270, takes -65536 and returns -100. The product fits an int
        // while scale stays within ±32767.
        int deg = degrees % 360;
        int result = 0;
        if (deg < 0) {
            deg = 360 + deg;
        }
        switch (deg / 90) {
            case 0: {
                result = sineTable[deg];
                break;
            }
            case 1: {
                result = sineTable[180 - deg];
                break;
            }
            case 2: {
                result = -sineTable[deg - 180];
                break;
            }
            case 3: {
                result = -sineTable[360 - deg];
                break;
            }
        }
        return result * scale >> 16;
    }
}
