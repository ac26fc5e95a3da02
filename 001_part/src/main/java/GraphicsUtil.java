/*
 * Drawing helpers for MIDP lcdui. They load PNGs from /Res, draw text with a one-pixel outline or
 * a drop shadow, place labels at the bottom corners of the screen using MathTables.screenSize, and
 * draw a sub-rectangle of an image through a temporary clip. decode recolours a paletted PNG
 * before it becomes an Image. It reads the whole resource into memory, finds the PLTE chunk,
 * overwrites its colours, and rewrites that chunk's CRC-32 so the platform decoder accepts it.
 * crc32 builds its lookup table lazily and keeps it in the static crcTable.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {
    /**
     * Returns null when createImage throws IOException, so callers must allow for a missing image,
     * as HallOfFame.paint does with photo.
     */
    public static Image loadImage(String name) {
        Image img = null;
        try {
            img = Image.createImage("/Res/" + name + ".png");
        } catch (IOException e) {}
        return img;
    }

    /**
     * Switches to the default font and draws 6 px below y, with a black outline and the fill
     * 0xF4BD46 that drawEdgeLabels also uses.
     */
    public static void drawLabel(Graphics g, String label, int centerX, int y, int anchor) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        drawOutlinedText(g, label, false, centerX, y + 6, anchor, 0xF4BD46, 0);
    }

    /**
     * The outline comes from four copies offset one pixel on each diagonal, drawn before the fill.
     * flash replaces both colours with a red outline and a white fill. The Graphics colour is left
     * set to the fill colour afterwards.
     */
    public static void drawOutlinedText(Graphics g, String text, boolean flash, int x, int y, int anchor, int fillColor, int outlineColor) {
        // draw outline (4 offsets) then fill
        if (flash) {
            g.setColor(0xFF, 0x00, 0x00);
        } else {
            g.setColor(outlineColor);
        }
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.drawString(text, x - 1, y + 1, anchor);

        if (flash) {
            g.setColor(0xFF, 0xFF, 0xFF);
        } else {
            g.setColor(fillColor);
        }
        g.drawString(text, x, y, anchor);
    }

    /**
     * Defaults to a black fill (0) with a white outline (0xFFFFFF), the reverse of drawLabel's
     * colours.
     */
    public static void drawOutlinedText(Graphics g, String text, boolean flash, int x, int y, int anchor) {
        drawOutlinedText(g, text, flash, x, y, anchor, 0, 0xFFFFFF);
    }

    /**
     * A null argument skips that side. Outline copies sit at baseY+1 and baseY+3 around the fill
     * at baseY+2, so the bottom-anchored fill ends 2 px above the screen bottom. For example, a
     * 320 px high screen gives baseY 316 and a fill baseline of 318.
     */
    public static void drawEdgeLabels(Graphics g, String leftText, String rightText) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
        int baseY = MathTables.screenSize[1] - 4;

        if (leftText != null) {
            g.setColor(0x000000);
            g.drawString(leftText, 8 - 1, baseY + 1, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString(leftText, 8 + 1, baseY + 3, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString(leftText, 8 + 1, baseY + 1, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString(leftText, 8 - 1, baseY + 3, Graphics.LEFT | Graphics.BOTTOM);

            g.setColor(0xF4BD46);
            g.drawString(leftText, 8, baseY + 2, Graphics.LEFT | Graphics.BOTTOM);
        }

        if (rightText != null) {
            g.setColor(0x000000);
            // Measured with the large font set above, so the right edge lands 8 px from the screen
            // edge. With a 240 px wide screen and a 50 px string, rightX is 182.
            int rightX = MathTables.screenSize[0] - 8 - g.getFont().stringWidth(rightText);

            g.drawString(rightText, rightX - 1, baseY + 1, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString(rightText, rightX + 1, baseY + 3, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString(rightText, rightX + 1, baseY + 1, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString(rightText, rightX - 1, baseY + 3, Graphics.LEFT | Graphics.BOTTOM);

            g.setColor(0xF4BD46);
            g.drawString(rightText, rightX, baseY + 2, Graphics.LEFT | Graphics.BOTTOM);
        }
    }

    /**
     * The black copy is offset 2 px right and down, and the white text is drawn over it.
     */
    public static void drawShadowedText(Graphics g, String text, int x, int y, int anchor) {
        g.setColor(0x000000);
        g.drawString(text, x + 2, y + 2, anchor);
        g.setColor(0xFFFFFF);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws only when the destination rectangle overlaps the current clip. clipRect intersects
     * with the existing clip, and the image is shifted so that source pixel (srcX, srcY) lands on
     * (destX, destY). For example, with srcX 16 and destX 100 the image is drawn at x 84, showing
     * columns 16 to 16+srcW-1. The previous clip is restored afterwards.
     */
    public static void drawImageClipped(Graphics g, Image img, int destX, int destY, int srcX, int srcY, int srcW, int srcH) {
        int[] oldClip = { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() };
        if (destX < oldClip[0] + oldClip[2] && destY < oldClip[1] + oldClip[3] &&
            destX + srcW > oldClip[0] && destY + srcH > oldClip[1]) {
            g.clipRect(destX, destY, srcW, srcH);
            g.drawImage(img, destX - srcX, destY - srcY, Graphics.LEFT | Graphics.TOP);
            g.setClip(oldClip[0], oldClip[1], oldClip[2], oldClip[3]);
        }
    }

    /**
     * Loads "/Res/<name>.png" with its PLTE palette replaced by the RGB triplets of palette from
     * offset on, as many as both hold, so a team's colours go on the same sprite strip.
     */
    public static Image decode(String name, int offset, byte[] palette) throws IOException {
        InputStream in = GraphicsUtil.class.getResourceAsStream("/Res/" + name + ".png");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        // Reads until read reports no more bytes (it returns -1 at end of stream).
        for (int len; (len = in.read(buf)) > 0;) {
            out.write(buf, 0, len);
        }
        in.close();
        byte[] png = out.toByteArray();

        // Chunks follow the 8-byte signature: length, type, data, CRC of type and data.
        for (int pos = 8; pos + 12 <= png.length;) {
            int len = readInt(png, pos);
            if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E') {
                // For example, a 16-colour PLTE has len 48; with a 96-byte palette and offset 48,
                // all 48 bytes are replaced. With offset 60, only 36 are replaced and the last
                // four original colours stay.
                System.arraycopy(palette, offset, png, pos + 8, Math.min(len, palette.length - offset));
                // The PNG CRC covers the 4 type bytes plus the data, hence pos+4 and len+4.
                int crc = crc32(png, pos + 4, len + 4);
                for (int i = 0; i < 4; i++) {
                    // Stored big-endian: i=0 takes bits 24–31, down to i=3 taking bits 0–7.
                    png[pos + 8 + len + i] = (byte) (crc >>> (24 - 8 * i));
                }
                // Only the first PLTE chunk is rewritten.
                break;
            }
            pos += 12 + len;
        }
        return Image.createImage(png, 0, png.length);
    }

    /**
     * Big-endian 32-bit read, the byte order PNG uses for chunk lengths.
     */
    private static int readInt(byte[] b, int pos) {
        return ((b[pos] & 0xFF) << 24) | ((b[pos + 1] & 0xFF) << 16) | ((b[pos + 2] & 0xFF) << 8) | (b[pos + 3] & 0xFF);
    }

    private static int[] crcTable;

    /**
     * The CRC-32 that PNG chunks carry, from a table built on first use, since CLDC has none.
     */
    private static int crc32(byte[] b, int off, int len) {
        // Standard reflected CRC-32 table with polynomial 0xEDB88320, built once and shared by all
        // later calls.
        if (crcTable == null) {
            crcTable = new int[256];
            for (int i = 0; i < 256; i++) {
                int c = i;
                for (int k = 0; k < 8; k++) {
                    c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
                }
                crcTable[i] = c;
            }
        }
        // Starts from all ones and complements the result, as the PNG CRC requires.
        int c = 0xFFFFFFFF;
        for (int i = off; i < off + len; i++) {
            c = crcTable[(c ^ b[i]) & 0xFF] ^ (c >>> 8);
        }
        return ~c;
    }

    public static int counter = 0;
}
