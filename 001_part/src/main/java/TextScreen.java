/*
 * Shows an optional title and word-wrapped text in a clipped, scrollable rectangle with two footer
 * labels, and up and down arrows when rows are hidden. The constructor sizes the rectangle and
 * wraps the text through setLayout. The mapped key code scrolls by a row or a page, or leaves the
 * screen. show registers the screen with app.scheduler so run repaints it, and leave unregisters
 * it before opening another screen. Every row is 20 + rowExtra pixels tall.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextScreen extends BaseScreen implements Runnable {

    private Font font;

    private int bounds[], scrollOffset, rowExtra;

    private String title;

    private String footers[];

    public Vector lines;

    /**
     * Splits text into lines narrower than width, breaking at the last space before the overflow
     * or, with no space on the line, at the overflowing character; each '|' ends a line and is
     * dropped, and null text or font gives an empty Vector.
     */
    public static final Vector wrapText(final String text, final Font font, final int width) {
        if (text == null || font == null) {
            return new Vector();
        }

        final int textLength = text.length();

        final Vector vec = new Vector(font.stringWidth(text) / width, 4);

        int pos = 0, len = 0, last = 0;

        while (pos < textLength) {
            // Advance until a user-forced new line or until the line is full
            while (pos < textLength && text.charAt(pos) != '|' && (len += font.charWidth(text.charAt(pos))) < width) {
                pos++;
            }
            int next = pos;
            if (pos < textLength) {
                if (text.charAt(pos) != '|') { // User-forced new line not detected
                    // Find previous space, if any
                    while (pos >= last && text.charAt(pos) != ' ') {
                        pos--;
                    }
                }
                if (pos >= last) { // Break character found, skip it
                    next = pos + 1;
                } else { // No space found, wrap at the position where the line got full
                    // With no space, the overflowing character starts the next line, so a long
                    // word is split mid-word.
                    pos = next;
                }
            }
            // For "ab||cd" this adds "ab", "", "cd"; a trailing '|' adds no final empty line.
            vec.addElement(last == pos ? "" : text.substring(last, pos)); // Some lines may be just empty
            pos = next;
            last = next;
            len = 0;
        }

        return vec;
    }

    /**
     * Keeps scrollOffset between -(getTextHeight() - bounds[3]) and 0, and a positive dir moves
     * toward the top. Nothing scrolls while every row fits in bounds[3].
     */
    private void scrollPage(final int dir) {
        // With no title and rowExtra 0 the area holds 240 pixels, twelve rows, so fifteen lines of
        // 300 pixels let scrollOffset range from -60 to 0.
        if (getTextHeight() - rowExtra > bounds[3]) {
            if (scrollOffset + dir < -(getTextHeight() - bounds[3])) {
                scrollOffset = -(getTextHeight() - bounds[3]);
            } else if (scrollOffset + dir > 0) {
                scrollOffset = 0;
            } else {
                scrollOffset += dir;
            }
        }
    }

    public final void run() {
        repaint();
    }

    // -----------------------
    // GUI (display) functions
    // -----------------------
    // Paint the text view
    public final void paint(Graphics g) {
        try {
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

            drawFrame(g, true);

            if (title != null) {
                GraphicsUtil.drawLabel(g, title, MathTables.screenSize[0] / 2, MathTables.borderSizes[1], Graphics.HCENTER
                        | Graphics.TOP);
            }

            drawLines(g);

            // drawLines leaves the clip on the text rectangle, so the full screen is restored
            // before the footers and arrows are drawn.
            g.setClip(0, 0, MathTables.screenSize[0], MathTables.screenSize[1]);

            GraphicsUtil.drawEdgeLabels(g, footers[0], footers[1]);

            if (getTextHeight() - rowExtra > bounds[3]) {
                // A negative offset means rows are hidden above, and the second arrow shows while
                // rows remain hidden below.
                if (scrollOffset < 0) {
                    GraphicsUtil.drawImageClipped(g, app.scrollImage, MathTables.screenSize[0] / 2
                            - app.scrollImage.getWidth() / 2, MathTables.screenSize[1] - 20, 0, 0, 17, 14);
                }
                if (-scrollOffset < getTextHeight() - bounds[3]) {
                    GraphicsUtil.drawImageClipped(g, app.scrollImage, MathTables.screenSize[0] / 2
                            - app.scrollImage.getWidth() / 2 + 17, MathTables.screenSize[1] - 20, 17, 0, 17, 14);
                }
            }
        } catch (final Exception e) {
        }
    }

    private void drawLines(final Graphics g) {
        try {
            final int clip[] = { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() };

            // Clips to the text rectangle, one pixel wider on each side, so partly scrolled rows
            // are cut at its top and bottom.
            g.setClip(bounds[0] - 1, bounds[1], bounds[2] + 2, bounds[3]);

            g.setFont(font);

            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

            for (int n = 0; n < lines.size(); n++) {
                // Draws only rows overlapping the visible band; with 20-pixel rows, scrollOffset
                // -40 and bounds[3] 220, rows 2 to 12 are drawn.
                if ((n + 1) * (20 + rowExtra) > -scrollOffset && n * (20 + rowExtra) < -scrollOffset + bounds[3]) {
                    // Wide-font text is right-aligned at the rectangle's right edge, otherwise
                    // left-aligned.
                    GraphicsUtil.drawShadowedText(g, (String) lines.elementAt(n), Localization.wideFont ? bounds[0]
                            + bounds[2] : bounds[0], bounds[1] + n * (20 + rowExtra) + scrollOffset, Localization.wideFont ? Graphics.RIGHT
                            | Graphics.TOP
                            : Graphics.LEFT | Graphics.TOP);
                }
            }
        } catch (final Exception e) {
        }
    }

    // -----------------------
    // Command functions
    // -----------------------

    // Init this new text view screen
    public TextScreen(final App app, final String title, final String sourceText, final String footers[]) {
        super(app);

        setFullScreenMode(true);

        this.app = app;

        this.title = title;

        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        this.footers = footers;

        // With a title the rectangle is {4, 31, 232, 229}, and without one {4, -2, 232, 259},
        // before setLayout rounds the height.
        setLayout(new int[] { 4, (this.title == null ? 2 : 35) - 4, MathTables.screenSize[0] - 8,
                (this.title == null ? MathTables.screenSize[2] - 20 + 2 : MathTables.screenSize[2] - 48) - 8 },
                sourceText, 0);
    }

    // Sets the rectangle where to draw the text
    private void setLayout(final int[] newLayout, final String sourceText, final int extra) {
        setFullScreenMode(true);

        bounds = newLayout;

        rowExtra = extra;

        scrollOffset = 0;

        lines = wrapText(sourceText, font, bounds[2]);

        // Rounds the height down to whole rows, 229 to 220 and 259 to 240, which the scroll limits
        // and page steps rely on.
        bounds[3] = bounds[3] / (20 + rowExtra) * (20 + rowExtra);
    }

    // Returns the height of the text to display, in pixels
    public final int getTextHeight() {
        return lines.size() * (20 + rowExtra);
    }

    // Checks the keys pressed, and act accordingly
    protected final void keyPressed(final int key) {
        if (inputLocked) {
            return;
        }

        // Codes 3 and 4 scroll one row toward the top or bottom, 5 and 6 a full page, and other
        // codes do nothing.
        switch (app.keyMapper.lookup(key)) {
        case 2:
            leave(7);
            break;
        case 3:
            scrollPage(20 + rowExtra);
            break;
        case 4:
            scrollPage(-(20 + rowExtra));
            break;
        case 5:
            scrollPage((bounds[3] / (20 + rowExtra)) * (20 + rowExtra));
            break;
        case 6:
            scrollPage(-(bounds[3] / (20 + rowExtra)) * (20 + rowExtra));
            break;
        }
    }

    public final void show() {
        app.display.setCurrent(this);
        // Registers run with app.scheduler at 50 so the screen repaints while shown, then unlocks
        // keys.
        app.scheduler.addTask(this, 50);
        inputLocked = false;
    }

    private void leave(final int where) {
        // Unregisters first so run stops repainting this screen once another one is opened.
        app.scheduler.removeTask(this);
        app.openScreen(where);
    }
}
