package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Style record for one element: font selection, margins, padding and an extent, read from a fixed
 * binary layout. The static tables hold pixel metrics measured once by initMetrics.
 */
public final class FontSpec {
    private byte flags;
    public int marginTop;
    public int marginLeft;
    public int marginRight;
    private byte fontFace;
    private byte fontStyle;
    private byte fontSize;
    public byte padTop;
    public byte padBottom;
    public byte padLeft;
    public byte padRight;
    public int extent;
    /**
     * Metric tables are indexed 0, 1, 2 for the font sizes 8, 0 and 16, which are small, medium
     * and large. They stay null until initMetrics runs.
     */
    public static int[] heights;
    public static int[] ascents;
    public static int[] descents;
    public static int[] boldHeights;
    public static int[] boldAscents;
    public static int[] boldDescents;

    /**
     * Field order must match the stream: 1 flag byte, three margin ints, one ignored int, three
     * font bytes, four padding bytes and the extent int, 28 bytes in all.
     */
    public FontSpec(DataInputStream dataInputStream) throws IOException {
        this.flags = dataInputStream.readByte();
        this.marginTop = dataInputStream.readInt();
        this.marginLeft = dataInputStream.readInt();
        this.marginRight = dataInputStream.readInt();
        dataInputStream.readInt();
        this.fontFace = dataInputStream.readByte();
        this.fontStyle = dataInputStream.readByte();
        this.fontSize = dataInputStream.readByte();
        this.padTop = dataInputStream.readByte();
        this.padBottom = dataInputStream.readByte();
        this.padLeft = dataInputStream.readByte();
        this.padRight = dataInputStream.readByte();
        this.extent = dataInputStream.readInt();
    }

    /**
     * The argument is a table index from 0 to 2, not a MIDP size constant. initMetrics must have
     * run first.
     */
    public static int heightOf(final int fontSize) {
        return heights[fontSize];
    }

    public final Byte getFlags() {
        return new Byte(this.flags);
    }

    /**
     * Integer.MIN_VALUE marks a margin as not set.
     */
    public final boolean hasMarginTop() {
        return this.marginTop != Integer.MIN_VALUE;
    }

    public final boolean hasMarginLeft() {
        return this.marginLeft != Integer.MIN_VALUE;
    }

    public final boolean hasPadding() {
        return this.padTop > 0 || this.padBottom > 0;
    }

    /**
     * face, style and size are passed to MIDP as stored, so they must be valid Font constants.
     */
    public final Font createFont() {
        return Font.getFont(this.fontFace, this.fontStyle, this.fontSize);
    }

    /**
     * Bit 1 of the style selects the bold tables. Size 16 maps to index 2, size 0 to index 1, and
     * any other size to index 0. Returns the measured ink height.
     */
    public final int getAscent() {
        if (TextUtil.hasFlag(this.fontStyle, (byte)1)) {
            if (this.fontSize == 16) {
                return boldHeights[2];
            }
            if (this.fontSize == 0) {
                return boldHeights[1];
            }
            return boldHeights[0];
        }
        else {
            if (this.fontSize == 16) {
                return heights[2];
            }
            if (this.fontSize == 0) {
                return heights[1];
            }
            return heights[0];
        }
    }

    /**
     * Same index mapping as getAscent. Returns the blank rows above the ink.
     */
    public final int getDescent() {
        if (TextUtil.hasFlag(this.fontStyle, (byte)1)) {
            if (this.fontSize == 16) {
                return boldAscents[2];
            }
            if (this.fontSize == 0) {
                return boldAscents[1];
            }
            return boldAscents[0];
        }
        else {
            if (this.fontSize == 16) {
                return ascents[2];
            }
            if (this.fontSize == 0) {
                return ascents[1];
            }
            return ascents[0];
        }
    }

    /**
     * Measures each system font in plain and bold at every size by drawing a sample string black
     * on white and scanning for rows that contain dark pixels. Call this once before any metric
     * lookup.
     */
    public static void initMetrics() {
        final int[] sizes = { 8, 0, 16 };
        heights = new int[3];
        ascents = new int[3];
        descents = new int[3];
        boldHeights = new int[3];
        boldAscents = new int[3];
        boldDescents = new int[3];
        int i = 0;
        while (i < 2) {
            for (int j = 0; j < sizes.length; ++j) {
                final Font font = Font.getFont(0, (i == 0) ? 0 : 1, sizes[j]);
                final int stringWidth = font.stringWidth("@\u20ac\u00a3$%&*1i()#AaGgJjPpQqYy0?!;/\\_'");
                final int height = font.getHeight();
                final Image image = Image.createImage(stringWidth, height);
                final Graphics graphics = image.getGraphics();
                graphics.setFont(font);
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, stringWidth, height);
                graphics.setColor(0);
                // Anchor 20 is TOP|LEFT, so row 0 of the image is the top of the font box.
                graphics.drawString("@\u20ac\u00a3$%&*1i()#AaGgJjPpQqYy0?!;/\\_'", 0, 0, 20);
                final int[] row = new int[stringWidth];
                boolean foundTop = false;
                int top = 0;
                int bottom = height - 1;
                // scan rows downwards for the first dark pixel
                for (int y = 0; y < height && !foundTop; ++y) {
                    image.getRGB(row, 0, stringWidth, 0, y, stringWidth, 1);
                    for (int x = 0; x < stringWidth; ++x) {
                        final int rgb;
                        // A pixel is dark when the average of its three channels is below 128.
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
                // Each edge is widened by one pixel unless it is already at the image border. For
                // example, height 14 with ink from 2 to 11 gives top 1, bottom 12, inkHeight 12
                // and bottomGap 1. With no dark pixel, the values stay at 0 and height-1.
                if (top > 0) {
                    --top;
                }
                if (bottom < height - 1) {
                    ++bottom;
                }
                final int inkHeight = bottom - top + 1;
                final int bottomGap = height - bottom - 1;
                if (i == 0) {
                    heights[j] = inkHeight;
                    ascents[j] = top;
                    descents[j] = bottomGap;
                }
                else {
                    boldHeights[j] = inkHeight;
                    boldAscents[j] = top;
                    boldDescents[j] = bottomGap;
                }
                // Each pass creates a full-width off-screen image, which is dropped before the
                // next size is measured.
                System.gc();
            }
            ++i;
        }
    }
}
