import javax.microedition.lcdui.Graphics;

public final class Projectile {

    // Screen coordinates of the marker (after calculation)
    public int screenPos[] = { 0, 0 };

    // The starting point coordinates
    public int origin[] = { 0, 0, 0 };

    // The current coordinates
    public int position[] = { 0, 0, 0 };

    // The starting speed
    public int speed = 0;

    // The starting elevation angle of the projectile
    public int launchAngle = 0;

    // The azimuth angle of the projectile
    public int aimAngle = 0;

    // Index of the fielder holding the ball, -1 while a throw flies, -2 while loose; 1 also keeps
    // it at its origin point
    public int holder = -2;

    // Is the projectile visible
    public boolean visible = false;

    // Has the projectile touched the ground
    public boolean bounced = false;

    public Projectile(final int along, final int height, final int across, final int speed, final int launchAngle, final int aimAngle) {
        this.origin[0] = along;
        this.origin[1] = height;
        this.origin[2] = across;
        this.speed = speed;
        this.launchAngle = launchAngle;
        this.aimAngle = aimAngle;
    }

    /**
     * Fills the shadow first in the caller's colour, then the outline, body and highlight, each
     * painting over the last. shadeOffset drops the shadow below the ball.
     */
    private static void drawBall(final Graphics g, final int x, final int y, final int iconWidth,
            final int iconHeight, final int shadeOffset) {
        g.fillArc(x, y + shadeOffset, iconWidth, iconHeight / 2, 0, 360);
        g.setColor(0x000000);
        g.fillRoundRect(x, y, iconWidth, iconHeight, iconWidth - 1, iconHeight - 1);
        g.setColor(0xAC2E04);
        g.fillRoundRect(x + 1, y + 1, iconWidth - 2, iconHeight - 2, iconWidth - 2 - 1, iconHeight - 2 - 1);
        g.setColor(0xDD6B06);
        g.fillRoundRect(x + 1, y + 1, iconWidth / 2, iconHeight / 2, iconWidth / 2 - 1, iconHeight / 2 - 1);
    }

    /**
     * rise grows from 0 toward 200 as along rises and lifts the marker, while scale is the size
     * scale in thousandths. along 14200 gives depth 200, rise 100, scale 752 and a 7-pixel ball.
     */
    public final void drawMarker(final Graphics g, final int along, final int height, final int across) {
        final int divisors[] = { 71, 32, 17 };

        final int depth = along / divisors[0];
        final long rise = depth * depth * 200 / (depth * depth + 200 * 200);

        final int scale = 1000 * (MathTables.scaleFactor - (int) rise) * (MathTables.barWidthRange / 2)
                / MathTables.scaleFactor / (MathTables.barWidthRange / 2);

        final int lift = scale * (height / divisors[1]) / 1000;

        screenPos[1] = 250 - ((int) rise + lift);

        screenPos[0] = 34 + MathTables.topBarSize[0]
                + ((int) rise - (250 - MathTables.topBarSize[1]))
                        * (100 * (MathTables.bottomBarSize[0] - MathTables.topBarSize[0]))
                        / (MathTables.topBarSize[1] - MathTables.bottomBarSize[1]) / 100;

        screenPos[0] += scale * (across / divisors[2]) / 1000;

        final int iconW = scale * 10 / 1000;
        final int iconH = scale * 10 / 1000;

        // A height of exactly 5000 draws a crosshair at screenPos[1] + lift instead of the ball,
        // with the height offset removed.
        if (height == 5000) {

            g.setColor(0);

            g.drawRect(screenPos[0] - 4, screenPos[1] + lift - 4, 8, 8);
            g.drawLine(screenPos[0] - 5, screenPos[1] + lift, screenPos[0] + 5, screenPos[1] + lift);
            g.drawLine(screenPos[0], screenPos[1] + lift - 5, screenPos[0], screenPos[1] + lift + 5);

        } else {

            g.setColor(0x996633);

            drawBall(g, screenPos[0], screenPos[1], //
                    iconW, iconH, lift);
        }
    }

    /**
     * Speeds of 1 or less leave position unchanged. Otherwise position[1] is the height, and the
     * horizontal distance is split between position[0] and position[2].
     */
    public final void updatePosition(final int time) {
        if (speed > 1) {
            final int[] s = positionAt(time);
            final int[] f = splitByAim(s[0]);
            position[0] = origin[0] + f[0];
            position[1] = s[1];
            position[2] = origin[2] + f[1];
        }

        // Checked after the flight update, so holder 1 overrides it and pins the projectile to
        // origin.
        if (holder == 1) {
            position[0] = origin[0];
            position[1] = origin[1];
            position[2] = origin[2];
        }
    }

    /**
     * Splits a distance by aimAngle, which must be 0 to 359. At 0 degrees all of it goes to the
     * second value, and distance 100 at 90 degrees gives {100, 0}.
     */
    private int[] splitByAim(final int distance) {
        final int vex[] = { 0, 0 };

        vex[0] = MathTables.sin(aimAngle) * distance / 10000;
        vex[1] = MathTables.cos(aimAngle) * distance / 10000;

        return vex;
    }

    private int[] positionAt(final int t) {
        final int vec[] = { 0, 0 };

        final int v0 = speedUnits();

        long x = 0;
        long z = 0;
        int distance = 0;
        int height = 0;

        x = (long) v0 * t * MathTables.cos(launchAngle);

        // 981 * t * t / 2 is the gravity term of the projectile height formula.
        z = ((long) v0 * t * MathTables.sin(launchAngle) - 981 * ((long) t * t) / 2) / 1000;

        // Adding 5 before the last division by 10 rounds half up for non-negative values, so x /
        // 10000 of 14 gives 1 and of 15 gives 2.
        distance = (int) ((x / 10000 + 5) / 10);

        height = (int) ((z / 10 + 5) / 10);
        height += origin[1];

        vec[0] = distance;
        vec[1] = height;

        return vec;
    }

    /**
     * A speed of 200 gives 555, and 500 gives 1388.
     */
    private int speedUnits() {
        return speed * 1000 * 10 / 3600;
    }

    /**
     * Returns the descent angle in degrees between t - 1 and t, where ratio is 10000 times the
     * drop over the chord. A rising step gives 0, a level one gives 1, ratio 5000 gives 31 and
     * ratio 8660 gives 59. The two positions must differ, or the division by chord fails.
     */
    public final int slopeIndex(final int t) {
        int i = 0;

        final int[] vec = positionAt(t);
        final int[] buf = positionAt(t - 1);

        final int chord = MathTables.isqrt(((vec[0] - buf[0]) * (vec[0] - buf[0])) + ((buf[1] - vec[1]) * (buf[1] - vec[1])));
        final int ratio = 10000 * (buf[1] - vec[1]) / chord;

        // Above sin 45 the search runs down from 90 and stops at 44 at the latest. Otherwise it
        // runs up from 0 and stops at 46 at most.
        if (ratio > 7071) {
            // walk down until the sine drops below the ratio
            for (i = 90; i > 44 && MathTables.sinTable[i] >= ratio; i--) {
            }
        } else {
            // walk up until the sine exceeds the ratio
            for (i = 0; i <= 45 && MathTables.sinTable[i] <= ratio; i++) {
            }
        }
        return i;
    }

    /**
     * rate stays 0 when shot or matchType matches no case; speed must give a nonzero speedUnits.
     * For len 100000, speed 200, matchType 0 and shot 2 the result is 100000000 / (555 * 200) = 900.
     */
    public final long timeFor(final long shot, final long len, final int matchType) {
        final int v0 = speedUnits();
        long rate = 0;

        if (matchType == 2) {
            if (shot == 2) {
                rate = 25;
            } else if (shot == 3) {
                rate = 35;
            } else if (shot == 1) {
                rate = 25;
            }
        }

        if (matchType == 1) {
            if (shot == 2) {
                rate = 30;
            } else if (shot == 3) {
                rate = 35;
            } else if (shot == 1) {
                rate = 30;
            }
        }

        if (matchType == 0) {
            if (shot == 2) {
                rate = 30;
            } else if (shot == 3) {
                rate = 35;
            } else if (shot == 1) {
                rate = 30;
            }
        }

        return 1000 * len / (v0 * (170 + rate));
    }
}
