/*
 * Holds fixed-point maths helpers and static layout and sprite tables. A 91-entry sine table,
 * scaled by 10000, backs sin and cos for whole degrees. isqrt gives an integer square root, and
 * randomInRange gives a clock-seeded random int. Many constants are computed during class
 * initialization from ones declared above them, such as screen, pitch, bar and aim geometry.
 * Because of this, declaration order matters. The six-column frame tables and nested player frames
 * that follow are plain data, and backgroundVariant is drawn at random once per class load.
 */
import java.util.Random;

public final class MathTables {

    /**
     * Holds 91 entries, one per whole degree from 0 to 90, so index 30 is 5000 and index 90 is
     * 10000; sin mirrors it for the other quadrants, and Projectile.slopeIndex reads it directly.
     */
    protected static int sinTable[] = { 0, 175, 349, 523, 697, 871, 1045, 1219, 1392, 1564, 1736, 1908, 2079,
            2249, 2419, 2588, 2756, 2923, 3090, 3256, 3420, 3583, 3746, 3907, 4076, 4226, 4383, 4540, 4694, 4848,
            5000, 5150, 5299, 5446, 5592, 5736, 5878, 6018, 6157, 6293, 6428, 6560, 6691, 6820, 6946, 7071, 7193,
            7313, 7431, 7547, 7660, 7771, 7880, 7986, 8090, 8191, 8290, 8387, 8480, 8572, 8660, 8746, 8829, 8910,
            8988, 9063, 9135, 9205, 9272, 9336, 9397, 9455, 9510, 9563, 9613, 9659, 9703, 9744, 9781, 9816, 9848,
            9877, 9903, 9925, 9945, 9962, 9976, 9986, 9994, 9998, 10000 };

    /**
     * Ten values falling from 10000 to 0, indexed by slideAt.
     */
    protected static int slideCurve[] = { 10000, 7000, 5267, 3950, 2802, 1730, 695, 440, 120, 0 };

    public static int randomInRange(final int min, final int max) {
        // An empty or reversed range gives 0 rather than throwing.
        if (min >= max) {
            return 0;
        } else {
            // A fresh generator seeded from the clock is built on every call, so two calls in the
            // same millisecond with the same range return the same number.
            final Random r = new Random(System.currentTimeMillis());
            // Subtracting Integer.MIN_VALUE in long arithmetic shifts nextInt into 0 to
            // 4294967295, and scaling by (max - min) / 0xFFFFFFFF maps that onto 0 to max - min
            // inclusive; for min 0 and max 3, the value 3 comes only when nextInt returns
            // Integer.MAX_VALUE.
            return min + (int) ((r.nextInt() - (long) Integer.MIN_VALUE) * (max - min) / (long) 0xFFFFFFFFL);
        }
    }

    // Integer square root, computed two bits at a time
    public static int isqrt(long num) {
        int res = 0;
        // Sixteen passes each double res and test whether the next odd step fits in num, giving
        // the floor of the root, at most 65535; for num 10 nothing fits until shift 2, where trial
        // 4 leaves res 1 and num 6, then at shift 0 trial 5 fits and res becomes 3.
        for (int shift = 30; shift >= 0; shift -= 2) {
            res += res;
            final int trial = (res + res + 1) << shift;
            if (num >= trial) {
                res++;
                num -= trial;
            }
        }
        return res;
    }

    // Sine of an angle in degrees, scaled by 10000
    public static int sin(final int angle) {
        int i = 0;
        // Angles 0 to 90 read the table directly and the branches below mirror into it, so
        // sin(150) reads index 30 for 5000 and sin(210) gives -5000; angles below 0 or from 360 up
        // match no branch and return 0.
        if ((0 <= angle) && (angle <= 90)) {
            i = sinTable[angle];
        } else if (90 < angle && angle < 180) {
            i = sinTable[180 - angle];
        } else if (180 <= angle && angle < 270) {
            i = -sinTable[angle - 180];
        } else if (270 <= angle && angle < 360) {
            i = -sinTable[360 - angle];
        }
        return i;
    }

    /**
     * Only steps 0 to 9 are valid; other values throw ArrayIndexOutOfBoundsException.
     */
    public static int slideAt(final int step) {
        return slideCurve[step];
    }

    private static int modulateAngle(final int angle) {
        // Adding 360 before the remainder lets inputs from -360 upward land in 0 to 359, so -45
        // becomes 315.
        return (angle + 360) % 360;
    }

    public static int cos(final int angle) {
        // cos(0) is sin(90), 10000, and cos(180) wraps -90 to 270 for -10000; above 450, 90 -
        // angle drops below -360 and sin then returns 0.
        return sin(modulateAngle(90 - angle));
    }

    public static final String soundNames[] = { "odpal", "swist", "menu", "win", "loose" };

    /**
     * Rows have the {key, value} shape that LookupTable scans; the twenty keys are distinct, so
     * first-match order hides no row, while several keys share a value such as 7.
     */
    public static final int pairTable[][] = { { -2, 4 }, { -1, 3 }, { -3, 5 }, { -4, 6 }, { -21, 1 }, { -22, 2 },
            { 53, 7 }, { -5, 7 }, { 52, 5 }, { 54, 6 }, { 50, 3 }, { 56, 4 }, { 6, 4 }, { 1, 3 }, { 2, 5 }, { 5, 6 },
            { 21, 1 }, { 22, 2 }, { 20, 7 }, { -23, 8 } };

    public static final int flags[] = { 0, 1, 1, 1, 0 };

    public static final int borderSizes[] = { 2, 2 };

    /**
     * Evaluates to {240, 320, 285}, the third entry taking 31 plus both borders (2 * 2) from 320;
     * it must stay below borderSizes, since an initializer cannot read a static field declared
     * later.
     */
    public static final int screenSize[] = { 240, //
            320, //
            320 - (31 + borderSizes[1] * 2) //
    };

    public static final int overLimits[] = { 2, 3, 4 };

    public static final int pitchSize[] = { 3620, 22560 };

    public static final int fieldSize[] = { 90000, 150000 };

    /**
     * This is {43190, 63720}, which centres the pitch inside fieldSize.
     */
    public static final int ballStart[] = { fieldSize[0] / 2 - pitchSize[0] / 2, //
            fieldSize[1] / 2 - pitchSize[1] / 2 //
    };

    /**
     * This is {45000, 83840}, which sits 2440 before the far end of the pitch along the second axis
     * (86280).
     */
    public static final int crease[] = { fieldSize[0] / 2, fieldSize[1] / 2 + pitchSize[1] / 2 - 2440 };

    /**
     * Both focus arrays evaluate their first entry to 45, half of fieldSize[0] divided by 1000,
     * and differ only in the second, 13 and 137.
     */
    public static final int focus1[] = { fieldSize[0] / 2 / 1000, 13 };

    public static final int focus2[] = { fieldSize[0] / 2 / 1000, 137 };

    public static final int topBarSize[] = { 2, 170 };

    /**
     * Works out to {238, 170}, and bottomBarPos below to {206, 60}.
     */
    public static final int rightBarPos[] = { screenSize[0] - topBarSize[0], topBarSize[1] };

    public static final int bottomBarSize[] = { 34, 60 };

    public static final int bottomBarPos[] = { screenSize[0] - bottomBarSize[0], bottomBarSize[1] };

    /**
     * With the sizes above, barGapX is 32, barGapY 110, barWidthRange 236 and barWidthSpan 172.
     */
    public static final int barGapX = bottomBarSize[0] - topBarSize[0];

    public static final int barGapY = topBarSize[1] - bottomBarSize[1];

    public static final int barWidthRange = rightBarPos[0] - topBarSize[0];

    public static final int barWidthSpan = bottomBarPos[0] - bottomBarSize[0];

    /**
     * Evaluated left to right in int arithmetic: 11000 / 32 truncates to 343, times 118 is 40474,
     * and divided by 100 gives 404; because the division comes before the multiplication,
     * reordering the terms changes the value drawMarker scales against.
     */
    public static final int scaleFactor = 100 * barGapY / barGapX * (barWidthRange / 2) / 100;

    /**
     * Evaluates to 81.
     */
    public static final int gridLeft = screenSize[0] / 2 - 39;

    /**
     * butterPosition is {113, 91}, and ballerStart below it is {34, 230}.
     */
    public static final int butterPosition[] = { bottomBarSize[0] + barWidthSpan / 2 + 8 - 15, bottomBarSize[1] + 31 };

    public static final int ballerStart[] = { screenSize[0] / 2 - 86, topBarSize[1] + 60 };

    /**
     * This and the next three arrays each hold three entries; column by column, hitSpeedMiddle
     * stays below hitSpeedEdge and powerMin at or below powerMax.
     */
    public static final int hitSpeedEdge[] = { 80, 90, 100 };

    public static final int hitSpeedMiddle[] = { 50, 60, 70 };

    public static final int powerMax[] = { 100, 110, 110 };

    public static final int powerMin[] = { 70, 70, 80 };

    /**
     * This is {44200, 46100, 81840, 83840}, and the last value equals crease[1].
     */
    public static final int aimBounds[] = { ballStart[0] + 510 + 500, //
            ballStart[0] + pitchSize[0] - 510 - 200, //
            ballStart[1] + pitchSize[1] - 2440 - 2000, //
            ballStart[1] + pitchSize[1] - 2440 //
    };

    public static final int speedRanges[] = { 200, 500 };

    public static final int timingSpread[] = { 3, 2, 1 };

    // -----------------------

    public static final int coinFrames[][] = { { 0, 0, 0, 0, 56, 60 }, { 2, 0, 56, 0, 50, 60 }, { 12, 0, 107, 0, 32, 60 },
            { 26, 0, 140, 0, 4, 60 }, { 12, 0, 144, 0, 33, 60 }, { 2, 0, 177, 0, 50, 60 }, { 0, 0, 228, 0, 56, 60 },
            { 2, 0, 284, 0, 50, 60 }, { 12, 0, 335, 0, 32, 60 }, { 26, 0, 368, 0, 4, 60 }, { 12, 0, 372, 0, 33, 60 },
            { 2, 0, 405, 0, 50, 60 } };

    /**
     * Each row here and in the six-column tables below holds six ints; within one table the fourth
     * is always 0 and the sixth is the same in every row, 32 in this one.
     */
    public static final int teamFrames[][] = { { 0, 0, 0, 0, 46, 32 }, { 0, 0, 47, 0, 46, 32 }, { 0, 0, 94, 0, 44, 32 },
            { 0, 0, 138, 0, 42, 32 }, { 0, 0, 181, 0, 42, 32 }, { 0, 0, 223, 0, 44, 32 }, { 0, 0, 267, 0, 46, 32 } };

    public static final int shot1Frames[][] = { { 0, 0, 0, 0, 27, 64 }, { 0, 0, 27, 0, 25, 64 }, { 0, 0, 52, 0, 21, 64 },
            { 0, 0, 73, 0, 22, 64 }, { 0, 0, 95, 0, 28, 64 }, { 0, 0, 123, 0, 38, 64 }, { 0, 0, 161, 0, 28, 64 },
            { 0, 0, 189, 0, 37, 64 }, { 0, 0, 226, 0, 34, 64 }, { 0, 0, 260, 0, 32, 64 }, { 0, 0, 292, 0, 28, 64 },
            { 0, 0, 320, 0, 27, 64 } };

    /**
     * Its first four and last six rows equal shot1Frames rows 0 to 3 and 6 to 11, with four new
     * rows from column 347 in between, fourteen in all.
     */
    public static final int shot2Frames[][] = { { 0, 0, 0, 0, 27, 64 }, { 0, 0, 27, 0, 25, 64 }, { 0, 0, 52, 0, 21, 64 },
            { 0, 0, 73, 0, 22, 64 }, { 0, 0, 347, 0, 18, 64 }, { 0, 0, 365, 0, 20, 64 }, { 0, 0, 390, 0, 25, 64 },
            { 0, 0, 411, 0, 21, 64 }, { 0, 0, 161, 0, 28, 64 }, { 0, 0, 189, 0, 37, 64 }, { 0, 0, 226, 0, 34, 64 },
            { 0, 0, 260, 0, 32, 64 }, { 0, 0, 292, 0, 28, 64 }, { 0, 0, 320, 0, 27, 64 } };

    /**
     * Keeps shot1Frames row 0, adds three rows at 432, 470 and 503, then repeats shot1Frames rows
     * 1 to 11, fifteen rows in all, so a change to a shared strip row must be copied into every
     * table that repeats it.
     */
    public static final int shot3Frames[][] = { { 0, 0, 0, 0, 27, 64 }, { 0, 0, 432, 0, 38, 64 }, { 0, 0, 470, 0, 33, 64 },
            { 0, 0, 503, 0, 29, 64 }, { 0, 0, 27, 0, 25, 64 }, { 0, 0, 52, 0, 21, 64 }, { 0, 0, 73, 0, 22, 64 },
            { 0, 0, 95, 0, 28, 64 }, { 0, 0, 123, 0, 38, 64 }, { 0, 0, 161, 0, 28, 64 }, { 0, 0, 189, 0, 37, 64 },
            { 0, 0, 226, 0, 34, 64 }, { 0, 0, 260, 0, 32, 64 }, { 0, 0, 292, 0, 28, 64 }, { 0, 0, 320, 0, 27, 64 } };

    public static final int releaseFrames[][] = { { 0, 0, 129, 0, 41, 90 }, { 0, 0, 170, 0, 48, 90 }, { 0, 0, 218, 0, 45, 90 },
            { 0, 0, 263, 0, 38, 90 }, { 0, 0, 301, 0, 28, 90 }, { 0, 0, 329, 0, 31, 90 }, { 0, 0, 360, 0, 42, 90 },
            { 0, 0, 402, 0, 42, 90 }, { 0, 0, 444, 0, 41, 90 } };

    public static final int runUpFrames[][] = { { 0, 0, 0, 0, 35, 90 }, { 0, 0, 35, 0, 32, 90 }, { 0, 0, 67, 0, 32, 90 },
            { 0, 0, 99, 0, 30, 90 } };

    public static final int exitFrames[][] = { { 0, 0, 0, 0, 16, 48 }, { 0, 0, 16, 0, 26, 48 }, { 0, 0, 42, 0, 39, 48 },
            { 0, 0, 81, 0, 48, 48 } };

    /**
     * The first column rises 0, 0, 1, 2 while the width narrows from 18 to 15.
     */
    public static final int wicketFrames[][] = { { 0, 0, 0, 0, 18, 33 }, { 0, 0, 18, 0, 19, 33 }, { 1, 0, 37, 0, 16, 33 },
            { 2, 0, 53, 0, 15, 33 } };

    /**
     * Eight entries of four rows of four ints; in every entry the first and third rows are equal,
     * and the second column runs 10, 0, 10, 18.
     */
    public static final int playerFrames[][][] = {
            { { 0, 10, 7, 7 }, { 0, 0, 6, 9 }, { 0, 10, 7, 7 }, { 0, 18, 6, 10 } },
            { { 7, 10, 6, 7 }, { 6, 0, 8, 9 }, { 7, 10, 6, 7 }, { 6, 18, 10, 10 } },
            { { 13, 10, 5, 7 }, { 15, 0, 9, 9 }, { 13, 10, 5, 7 }, { 16, 18, 8, 10 } },
            { { 18, 10, 6, 7 }, { 24, 0, 9, 9 }, { 18, 10, 6, 7 }, { 24, 18, 8, 10 } },
            { { 24, 10, 7, 7 }, { 33, 0, 6, 9 }, { 24, 10, 7, 7 }, { 33, 18, 7, 10 } },
            { { 31, 10, 6, 7 }, { 39, 0, 9, 9 }, { 31, 10, 6, 7 }, { 40, 18, 9, 10 } },
            { { 37, 10, 5, 7 }, { 48, 0, 8, 9 }, { 37, 10, 5, 7 }, { 49, 18, 9, 10 } },
            { { 42, 10, 6, 7 }, { 57, 0, 9, 9 }, { 42, 10, 6, 7 }, { 58, 18, 8, 10 } } };

    /**
     * Nine rows, each 46 wide and stepped by 46, the same count as labelNames and as the points in
     * fieldLayouts[0].
     */
    public static final int flagFrames[][] = { { 0, 0, 0, 0, 46, 31 }, { 0, 0, 46, 0, 46, 31 }, { 0, 0, 92, 0, 46, 31 },
            { 0, 0, 138, 0, 46, 31 }, { 0, 0, 184, 0, 46, 31 }, { 0, 0, 230, 0, 46, 31 }, { 0, 0, 276, 0, 46, 31 },
            { 0, 0, 322, 0, 46, 31 }, { 0, 0, 368, 0, 46, 31 } };

    /**
     * Index 1 holds null, so code reading this array must cope with a missing name there.
     */
    public static final String labelNames[] = { "dblue", null, "green", "dred", "green", "lblue", "yel", "dred",
            "green" };

    /**
     * Computed once during class initialization, so it stays fixed for the run; randomInRange(0,
     * 3) yields 0 to 3, with 3 only on the single top random value.
     */
    public static final int backgroundVariant = randomInRange(0, 3);

    public static final int shotTiming[] = { 6, 7, 9 };

    /**
     * One layout of nine points; every first value lies inside fieldSize[0] (90000) and every
     * second inside fieldSize[1] (150000).
     */
    public static final int fieldLayouts[][][] = { { { 65000, 45000 }, { 60000, 72000 }, { 45000, 100000 },
            { 45000, 30000 }, { 29000, 50000 }, { 24000, 78000 }, { 59000, 40000 }, { 35000, 85000 },
            { 59000, 82000 } } };
}
