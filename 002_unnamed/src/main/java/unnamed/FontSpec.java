/*
 * Holds one element's style record parsed from a stream and turns it into an MIDP Font. Once, it
 * also measures how many pixel rows the glyphs actually cover for the plain and bold system face
 * at three sizes. initMetrics must run before heightOf, getInkHeight or getInkTop, since they read
 * the static tables it fills. In all six tables, index 0 is size 8, index 1 is size 0 and index 2
 * is size 16, matching the sizes array.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Style record for one element: colours, font selection, padding, corner arcs and a list
 * background, read from a fixed binary layout. The static tables hold pixel metrics measured once
 * by initMetrics.
 */
public final class FontSpec {
    private byte styleId;
    public int fillColor;
    public int borderColor;
    public int textColor;
    private byte fontFace;
    private byte fontStyle;
    private byte fontSize;
    public byte padX;
    public byte padY;
    public byte arcWidth;
    public byte arcHeight;
    public int listBackground;
    public static int[] inkHeights;
    public static int[] inkTops;
    public static int[] bottomGaps;
    public static int[] boldInkHeights;
    public static int[] boldInkTops;
    public static int[] boldBottomGaps;

    /**
     * Field order must match the stream: 1 style id byte, three colour ints, one ignored int, three
     * font bytes, two padding and two arc bytes and the background int, 28 bytes in all.
     */
    public FontSpec(DataInputStream dataInputStream) throws IOException {
        this.styleId = dataInputStream.readByte();
        this.fillColor = dataInputStream.readInt();
        this.borderColor = dataInputStream.readInt();
        this.textColor = dataInputStream.readInt();
        dataInputStream.readInt();
        this.fontFace = dataInputStream.readByte();
        this.fontStyle = dataInputStream.readByte();
        this.fontSize = dataInputStream.readByte();
        this.padX = dataInputStream.readByte();
        this.padY = dataInputStream.readByte();
        this.arcWidth = dataInputStream.readByte();
        this.arcHeight = dataInputStream.readByte();
        this.listBackground = dataInputStream.readInt();
    }

    /**
     * Indexes the plain ink-height table directly, so the argument is a table index (0, 1 or 2),
     * not an MIDP size constant; heightOf(1) gives the plain medium-size height.
     */
    public static int heightOf(final int fontSize) {
        return inkHeights[fontSize];
    }

    public final Byte getStyleId() {
        return new Byte(this.styleId);
    }

    /**
     * Integer.MIN_VALUE marks a colour as not set.
     */
    public final boolean hasFill() {
        return this.fillColor != Integer.MIN_VALUE;
    }

    public final boolean hasBorder() {
        return this.borderColor != Integer.MIN_VALUE;
    }

    /**
     * Only positive values count as padding; zero or negative padX and padY both mean none.
     */
    public final boolean hasPadding() {
        return this.padX > 0 || this.padY > 0;
    }

    /**
     * The three stored bytes go to Font.getFont unchanged, as face, style and size.
     */
    public final Font createFont() {
        return Font.getFont(this.fontFace, this.fontStyle, this.fontSize);
    }

    /**
     * Chooses the bold table when TextUtil.hasFlag accepts the style with flag 1, then maps size
     * 16 to index 2, size 0 to index 1 and any other size to index 0; a bold size-16 font
     * therefore reads boldInkHeights[2].
     */
    public final int getInkHeight() {
        if (TextUtil.hasFlag(this.fontStyle, (byte)1)) {
            if (this.fontSize == 16) {
                return boldInkHeights[2];
            }
            if (this.fontSize == 0) {
                return boldInkHeights[1];
            }
            return boldInkHeights[0];
        }
        else {
            if (this.fontSize == 16) {
                return inkHeights[2];
            }
            if (this.fontSize == 0) {
                return inkHeights[1];
            }
            return inkHeights[0];
        }
    }

    /**
     * Same index mapping as getInkHeight. Returns the blank rows above the ink.
     */
    public final int getInkTop() {
        if (TextUtil.hasFlag(this.fontStyle, (byte)1)) {
            if (this.fontSize == 16) {
                return boldInkTops[2];
            }
            if (this.fontSize == 0) {
                return boldInkTops[1];
            }
            return boldInkTops[0];
        }
        else {
            if (this.fontSize == 16) {
                return inkTops[2];
            }
            if (this.fontSize == 0) {
                return inkTops[1];
            }
            return inkTops[0];
        }
    }

    /**
     * Pass 0 measures plain and pass 1 measures bold system-face fonts. For each size, the sample
     * string is drawn black on a white image exactly as wide as the string and as tall as the
     * font, and the first and last rows holding ink bound the glyphs.
     */
    public static void initMetrics() {
        final int[] sizes = { 8, 0, 16 };
        inkHeights = new int[3];
        inkTops = new int[3];
        bottomGaps = new int[3];
        boldInkHeights = new int[3];
        boldInkTops = new int[3];
        boldBottomGaps = new int[3];
        int i = 0;
        while (i < 2) {
            for (int j = 0; j < sizes.length; ++j) {
                final Font font = Font.getFont(0, (i == 0) ? 0 : 1, sizes[j]);
                // The sample contains capitals, descenders such as g, j, p, q and y, and symbols,
                // so the scanned rows span the extremes of all of them.
                final int stringWidth = font.stringWidth("@\u20ac\u00a3$%&*1i()#AaGgJjPpQqYy0?!;/\\_'");
                final int height = font.getHeight();
                final Image image = Image.createImage(stringWidth, height);
                final Graphics graphics = image.getGraphics();
                graphics.setFont(font);
                // 16777215 is 0xFFFFFF, white; the fill gives every non-ink pixel a bright
                // background for the threshold test.
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, stringWidth, height);
                graphics.setColor(0);
                // With a TOP|LEFT anchor, row 0 of the image is the top of the font box.
                graphics.drawString("@\u20ac\u00a3$%&*1i()#AaGgJjPpQqYy0?!;/\\_'", 0, 0, Graphics.TOP | Graphics.LEFT);
                final int[] row = new int[stringWidth];
                boolean foundTop = false;
                int top = 0;
                int bottom = height - 1;
                // scan rows downwards for the first dark pixel
                for (int y = 0; y < height && !foundTop; ++y) {
                    image.getRGB(row, 0, stringWidth, 0, y, stringWidth, 1);
                    for (int x = 0; x < stringWidth; ++x) {
                        final int rgb;
                        // Alpha is masked off and the three channels are averaged; an average
                        // below 128 counts as ink.
                        if ((((rgb = (row[x] & 0xFFFFFF)) & 0xFF) + (rgb >> 8 & 0xFF) + (rgb >> 16 & 0xFF)) / 3 < 128) {
                            top = y;
                            foundTop = true;
                            break;
                        }
                    }
                }
                boolean foundBottom = false;
                // scan rows upwards for the last dark pixel
                for (int y = height - 1; y >= 0 && !foundBottom; --y) {
                    image.getRGB(row, 0, stringWidth, 0, y, stringWidth, 1);
                    for (int x = 0; x < stringWidth; ++x) {
                        final int rgb;
                        if ((((rgb = (row[x] & 0xFFFFFF)) & 0xFF) + (rgb >> 8 & 0xFF) + (rgb >> 16 & 0xFF)) / 3 < 128) {
                            bottom = y;
                            foundBottom = true;
                            break;
                        }
                    }
                }
                // The bounds are widened by one row each way where the image has room. Example:
                // height 16, first ink row 3 and last ink row 13 give top 2, bottom 14, ink height
                // 13 and bottom gap 1. With no ink found, top stays 0 and bottom stays height - 1,
                // so the ink height equals the font height and the gap is 0.
                if (top > 0) {
                    --top;
                }
                if (bottom < height - 1) {
                    ++bottom;
                }
                final int inkHeight = bottom - top + 1;
                final int bottomGap = height - bottom - 1;
                if (i == 0) {
                    inkHeights[j] = inkHeight;
                    inkTops[j] = top;
                    bottomGaps[j] = bottomGap;
                }
                else {
                    boldInkHeights[j] = inkHeight;
                    boldInkTops[j] = top;
                    boldBottomGaps[j] = bottomGap;
                }
                // Requests a collection after each measurement, so the temporary image can be
                // reclaimed before the next one is created.
                System.gc();
            }
            ++i;
        }
    }
}
