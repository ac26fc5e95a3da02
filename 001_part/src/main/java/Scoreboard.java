/*
 * Holds the score of a two-innings match and draws it in two ways. runs, wickets, extras and
 * ballCount are indexed by innings (0 or 1). drawScoreboard paints a compact box, drawing
 * seven-segment digits as line strokes. drawDetails paints a result page with a header image, a
 * team title and rows of per-team values aligned on the dash in the title. updateResultImage or
 * reset must run first to load background and resultIcon, and to queue the sound that drawDetails
 * plays once. getResult compares the two innings' runs to pick which rows are shown. pendingEvent
 * is static and so shared by all instances.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Scoreboard {
    /**
     * In debug mode both innings start at 100 runs.
     */
    public Scoreboard(int innings, int limit, int matchType) {
        this.innings = innings;
        this.limit = limit;
        this.matchType = matchType;
        if (App.debugMode) {
            runs[0] = 100;
            runs[1] = 100;
        }
    }

    /**
     * Numbers are right-aligned at the given x offsets. The over and ball come from splitOvers,
     * with a single-pixel line between them as the decimal point.
     */
    public final void drawScoreboard(Graphics g, int x, int y) {
        g.drawImage(scoreBox, x - 1, y + 1, Graphics.LEFT | Graphics.TOP);
        g.setColor(0xFFAC68);
        drawNumber(g, runs[innings], x + 2 + 17, y + 13);
        drawNumber(g, wickets[innings], x + 2 + 33, y + 13);

        int[] over = splitOvers(ballCount[innings]);
        drawNumber(g, over[0], (x + 2) + 45, y + 13);
        g.drawLine(x + 2 + 50, y + 19, x + 2 + 50, y + 19);
        drawNumber(g, over[1], (x + 2) + 45 + 7, y + 13);

        // In the second innings a second box at borderSizes[0] also shows the first innings' runs
        // and wickets.
        if (innings == 1) {
            int secondBoxX = MathTables.borderSizes[0];
            g.drawImage(firstInningsBox, secondBoxX + 1, y + 1, Graphics.LEFT | Graphics.TOP);
            drawNumber(g, runs[innings - 1], secondBoxX + 2 + 16, y + 13);
            drawNumber(g, wickets[innings - 1], secondBoxX + 2 + 30, y + 13);
        }
    }

    /**
     * inningsBreak shows newsf3 with no sound. Otherwise a result that differs from userSide queues
     * event 3 and newsf0, and a matching one queues event 4 and newsf1. A tie (2) overrides both
     * with newsf2 and no sound.
     */
    public final void updateResultImage(int userSide, boolean inningsBreak) {
        background = GraphicsUtil.loadImage("newsbg");
        if (inningsBreak) {
            pendingEvent = -1;
            resultIcon = GraphicsUtil.loadImage("newsf3");
        } else {
            int result = getResult();
            if (result != userSide) {
                pendingEvent = 3;
                resultIcon = GraphicsUtil.loadImage("newsf0");
            } else {
                pendingEvent = 4;
                resultIcon = GraphicsUtil.loadImage("newsf1");
            }
            if (result == 2) {
                pendingEvent = -1;
                resultIcon = GraphicsUtil.loadImage("newsf2");
            }
        }
    }

    /**
     * Clears any queued sound and drops both images so they can be collected.
     */
    public final void release() {
        pendingEvent = -1;
        background = null;
        resultIcon = null;
        System.gc();
    }

    /**
     * inningsBreak is passed as true, so the index argument is never consulted.
     */
    public final void reset(int userSide) {
        pendingEvent = -1;
        updateResultImage(userSide, true);
    }

    /**
     * Expects the caller's large font. The background is centred, the icon sits 33 px left of
     * centre at y 60, and the status text is centred at y 30 in black.
     */
    private void drawHeader(Graphics g, int userSide) {
        g.drawImage(this.background, MathTables.screenSize[0] / 2, MathTables.screenSize[1] / 2, Graphics.VCENTER | Graphics.HCENTER);
        g.drawImage(this.resultIcon, MathTables.screenSize[0] / 2 - 33, 60, Graphics.LEFT | Graphics.TOP);
        String statusText = getStatusText(userSide);
        g.setColor(0x000000);
        g.drawString(statusText, MathTables.screenSize[0] / 2, 30, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * teamIndex[teamAIndex] and teamIndex[teamBIndex] must already be valid indices into
     * teamNames; the initial -1 values would be out of range.
     */
    public final void drawDetails(Graphics g, int userSide) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
        drawHeader(g, userSide);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));

        String teamsTitle = teamNames[teamIndex[teamAIndex]] + " - " + teamNames[teamIndex[teamBIndex]];

        int startY = textY;
        // The title is centred on x 166. For example, a 100 px wide title starts at 116.
        int titleX = 166 - g.getFont().stringWidth(teamsTitle) / 2;
        int labelX = textX;
        // x of the dash in the title. Team A values are right-anchored (TOP | RIGHT) with a
        // trailing space, team B values are left-anchored (TOP | LEFT) with a leading "- ", so
        // both columns line up on the dash.
        int valueRightX = titleX + g.getFont().stringWidth(teamNames[teamIndex[teamAIndex]] + " ");
        int centerX = valueRightX + g.getFont().stringWidth("-") / 2;
        g.setColor(0x555555);

        // getResult returns 3 before the second innings, 0 when the first innings scored more, 1
        // when the second did, and 2 on equal runs.
        int winner = getResult();
        // Without a positive wicket margin the win is shown by runs
        if (!GameCanvas.debugMode && winner == 1 && wickets[teamA] - wickets[teamB] < 1) {
            winner = 4;
        }

        g.drawString(teamsTitle, titleX, startY, Graphics.TOP | Graphics.LEFT);
        startY += g.getFont().getHeight() + 6;

        // Before a result exists, or on a tie, three rows are shown: runs without extras, wickets
        // and extras.
        if (innings == 0 || winner == 2) {
            g.drawString(Localization.strings[80], labelX, startY, Graphics.LEFT | Graphics.TOP);
            // Runs are shown net of extras, because extras get their own row.
            g.drawString(String.valueOf(runs[teamA] - extras[teamA]) + " ", valueRightX, startY, Graphics.TOP | Graphics.RIGHT);
            g.drawString("- " + String.valueOf(runs[teamB] - extras[teamB]), valueRightX, startY, Graphics.TOP | Graphics.LEFT);
            startY += g.getFont().getHeight();

            g.drawString(Localization.strings[81], labelX, startY, Graphics.LEFT | Graphics.TOP);
            g.drawString(String.valueOf(wickets[teamA]) + " ", valueRightX, startY, Graphics.TOP | Graphics.RIGHT);
            g.drawString("- " + String.valueOf(wickets[teamB]), valueRightX, startY, Graphics.TOP | Graphics.LEFT);
            startY += g.getFont().getHeight();

            g.drawString(Localization.strings[82], labelX, startY, Graphics.LEFT | Graphics.TOP);
            g.drawString(String.valueOf(extras[teamA]) + " ", valueRightX, startY, Graphics.TOP | Graphics.RIGHT);
            g.drawString("- " + String.valueOf(extras[teamB]), valueRightX, startY, Graphics.TOP | Graphics.LEFT);

        } else if (winner == 0) {
            // Winner 0 shows the first side's margin, centred under the dash (TOP | HCENTER).
            g.drawString(Localization.strings[79], labelX, startY, Graphics.LEFT | Graphics.TOP);
            g.setColor(0);
            g.drawString(String.valueOf(runs[teamA] - runs[teamB]), centerX, startY, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0x555555);
            startY += g.getFont().getHeight();

            g.drawString(Localization.strings[81], labelX, startY, Graphics.LEFT | Graphics.TOP);
            g.drawString(String.valueOf(wickets[teamA]) + " ", valueRightX, startY, Graphics.TOP | Graphics.RIGHT);
            g.drawString("- " + String.valueOf(wickets[teamB]), valueRightX, startY, Graphics.TOP | Graphics.LEFT);
            startY += g.getFont().getHeight();

            g.drawString(Localization.strings[82], labelX, startY, Graphics.LEFT | Graphics.TOP);
            g.drawString(String.valueOf(extras[teamA]) + " ", valueRightX, startY, Graphics.TOP | Graphics.RIGHT);
            g.drawString("- " + String.valueOf(extras[teamB]), valueRightX, startY, Graphics.TOP | Graphics.LEFT);

        } else if (winner == 1) {
            g.setColor(0);
            String resultStr = null;

            // Recomputed here, so the 1 that reached this branch is compared with userSide to
            // choose strings 86 or 87. Both strings report the wicket difference.
            winner = getResult();
            if (winner != userSide) {
                resultStr = Localization.strings[86] + " " + String.valueOf(wickets[teamA] - wickets[teamB]) + " " + Localization.strings[88];
            } else {
                resultStr = Localization.strings[87] + " " + String.valueOf(wickets[teamA] - wickets[teamB]) + " " + Localization.strings[88];
            }

            Vector lines = TextScreen.wrapText(resultStr, g.getFont(), MathTables.screenSize[0] - labelX - 22);
            for (int i = 0; i < lines.size(); i++) {
                g.drawString((String) lines.elementAt(i), labelX, startY, Graphics.TOP | Graphics.LEFT);
                startY += g.getFont().getHeight() - 4;
            }

            g.setColor(0x555555);
            g.drawString(Localization.strings[80], labelX, startY, Graphics.LEFT | Graphics.TOP);
            g.drawString(String.valueOf(runs[teamA] - extras[teamA]) + " ", valueRightX, startY, Graphics.TOP | Graphics.RIGHT);
            g.drawString("- " + String.valueOf(runs[teamB] - extras[teamB]), valueRightX, startY, Graphics.TOP | Graphics.LEFT);
            startY += g.getFont().getHeight();

            g.drawString(Localization.strings[82], labelX, startY, Graphics.LEFT | Graphics.TOP);
            g.drawString(String.valueOf(extras[teamA]) + " ", valueRightX, startY, Graphics.TOP | Graphics.RIGHT);
            g.drawString("- " + String.valueOf(extras[teamB]), valueRightX, startY, Graphics.TOP | Graphics.LEFT);

        } else if (winner == 4) {
            g.drawString(Localization.strings[79], labelX, startY, Graphics.LEFT | Graphics.TOP);
            g.setColor(0);
            // The margin is the second side's lead, the reverse of branch 0.
            g.drawString(String.valueOf(runs[teamB] - runs[teamA]), centerX, startY, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0x555555);
            startY += g.getFont().getHeight();

            g.drawString(Localization.strings[81], labelX, startY, Graphics.LEFT | Graphics.TOP);
            g.drawString(String.valueOf(wickets[teamA]) + " ", valueRightX, startY, Graphics.TOP | Graphics.RIGHT);
            g.drawString("- " + String.valueOf(wickets[teamB]), valueRightX, startY, Graphics.TOP | Graphics.LEFT);
            startY += g.getFont().getHeight();

            g.drawString(Localization.strings[82], labelX, startY, Graphics.LEFT | Graphics.TOP);
            g.drawString(String.valueOf(extras[teamA]) + " ", valueRightX, startY, Graphics.TOP | Graphics.RIGHT);
            g.drawString("- " + String.valueOf(extras[teamB]), valueRightX, startY, Graphics.TOP | Graphics.LEFT);
        }

        // Only a positive pendingEvent (3 or 4) plays. It is cleared at once, so repeated paints
        // play the sound only once.
        if (pendingEvent > 0) {
            SoundPlayer.play(pendingEvent, 1);
            pendingEvent = -1;
        }
    }

    /**
     * Before the second innings string 48 is used; a tie gives 58; otherwise 56 or 57, depending
     * on whether the result matches userSide.
     */
    private String getStatusText(int userSide) {
        if (innings == 0) {
            return Localization.strings[48];
        }
        int winner = getResult();
        if (winner == 2) {
            return Localization.strings[58];
        }
        return (winner != userSide) ? Localization.strings[56] : Localization.strings[57];
    }

    /**
     * Compares the previous innings with the current one. For example, runs {120, 121} with
     * innings 1 gives 1.
     */
    private int getResult() {
        if (innings < 1) {
            return 3;
        }
        int result = 2;
        if (runs[innings - 1] > runs[innings]) {
            result = 0;
        }
        if (runs[innings - 1] < runs[innings]) {
            result = 1;
        }
        if (runs[innings - 1] == runs[innings]) {
            result = 2;
        }
        return result;
    }

    /**
     * Expects 0 to 999, because each digit indexes the ten rows of digitSegments. Units go at
     * rightX, tens 5 px left and hundreds 10 px left. Leading zeros are dropped, but a zero tens
     * digit is kept after a hundreds digit. For example, 105 draws 1, 0 and 5, while 7 draws only
     * 7.
     */
    private void drawNumber(Graphics g, int value, int rightX, int y) {
        boolean skipZero = false;
        int hundreds = value / 100;
        if (hundreds == 0) {
            skipZero = true;
        } else {
            drawDigit(g, hundreds, rightX - 10, y);
        }

        int tens = (value / 10) % 10;
        if (tens != 0 || !skipZero) {
            drawDigit(g, tens, rightX - 4 - 1, y);
        }

        drawDigit(g, value % 10, rightX, y);
    }

    /**
     * Counts are 1-based: balls 1 gives 0.1, 6 gives 0.6 and 7 gives 1.1. Zero is shown as 1.0.
     */
    private static int[] splitOvers(int balls) {
        int[] parts = { 1, 0 };
        if (balls != 0) {
            parts[0] = (balls - 1) / 6;
            parts[1] = 1 + (balls - 1) % 6;
        }
        return parts;
    }

    /**
     * Each digit lists segment indices. Every segment is a line in a 3×6 px cell at (x, y).
     */
    private void drawDigit(Graphics g, int digit, int x, int y) {
        for (int i = 0; i < digitSegments[digit].length; i++) {
            g.drawLine(
                    x + segmentLines[digitSegments[digit][i]][0],
                    y + segmentLines[digitSegments[digit][i]][1],
                    x + segmentLines[digitSegments[digit][i]][2],
                    y + segmentLines[digitSegments[digit][i]][3]);
        }
    }

    /**
     * Computed once at class load from MathTables.screenSize, so MathTables must be set up before
     * Scoreboard is first used.
     */
    private static int textX = MathTables.screenSize[0] / 2 - 60;
    /**
     * Top y of the detail rows on the result page.
     */
    private static int textY = 144 + 8;
    /**
     * -1 means no sound queued; updateResultImage sets 3 or 4.
     */
    private static int pendingEvent = -1;

    /**
     * Loaded at class load and null if the resource is missing.
     */
    static final Image scoreBox = GraphicsUtil.loadImage("b1");
    private static final Image firstInningsBox = GraphicsUtil.loadImage("b2");

    /**
     * Per-team indices into teamNames, -1 until set.
     */
    public int[] teamIndex = { -1, -1 };
    /**
     * A 1-based count of the current ball in each innings, converted by splitOvers.
     */
    public int[] ballCount = { 1, 1 };
    public int[] runs = { 0, 0 };
    public int[] wickets = { 0, 0 };
    public int[] extras = { 0, 0 };

    /**
     * 0 during the first innings and 1 in the second. It selects the array entries drawScoreboard
     * shows.
     */
    public int innings = 0;
    public int limit = 3;
    public int matchType = 0;
    /**
     * teamA and teamB index runs, wickets and extras in drawDetails; teamAIndex and teamBIndex
     * index teamIndex instead.
     */
    public int teamA = 0;
    public int teamB = 1;

    public String[] teamNames;

    /**
     * Segments lit for digits 0 to 9, as indices into segmentLines.
     */
    private int[][] digitSegments = {
            { 0, 1, 2, 3, 4, 5 },
            { 1, 2 },
            { 0, 1, 6, 4, 3 },
            { 0, 1, 2, 3, 6 },
            { 5, 6, 1, 2 },
            { 5, 6, 2, 3, 0 },
            { 0, 5, 4, 3, 2, 6 },
            { 0, 1, 2 },
            { 0, 1, 2, 3, 4, 5, 6 },
            { 0, 1, 2, 3, 5, 6 }
    };

    /**
     * Start x, start y, end x and end y of each segment: top, upper right, lower right, bottom,
     * lower left, upper left, middle.
     */
    private int[][] segmentLines = {
            { 0, 0, 3, 0 },
            { 3, 0, 3, 3 },
            { 3, 3, 3, 6 },
            { 0, 6, 3, 6 },
            { 0, 3, 0, 6 },
            { 0, 0, 0, 3 },
            { 0, 3, 3, 3 }
    };

    public int teamBIndex = 1;
    public int teamAIndex = 0;

    /**
     * Set by updateResultImage and cleared by release; drawHeader draws both without null checks.
     */
    private Image background;
    private Image resultIcon;
}
