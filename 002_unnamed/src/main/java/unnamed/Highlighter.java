package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The touch areas of the last paint. Painting registers each rectangle that carries a command key;
 * a pointer press asks for the key under the point. Cleared before every paint.
 */
public final class Highlighter {
    private static final Highlighter instance = new Highlighter();

    // one int[] { x, y, width, height, key } per area, in paint order
    private final Vector areas = new Vector();

    public static Highlighter getInstance() {
        return instance;
    }

    /**
     * (x, y) is the anchor point of the box, as in Graphics.drawString: with VCENTER | LEFT the box
     * is centred on y and starts at x. An anchor of 0 is TOP | LEFT. Key 0 carries no command.
     */
    public final void highlight(int x, int y, int width, int height, int anchor, short key) {
        if (key == 0) return;

        if ((anchor & Graphics.LEFT) == 0) {
            if ((anchor & Graphics.RIGHT) != 0) x -= width;
            else if ((anchor & Graphics.HCENTER) != 0) x -= width / 2;
        }
        if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) y -= height;
        else if ((anchor & Graphics.VCENTER) != 0) y -= height / 2;

        synchronized (areas) {
            areas.addElement(new int[] { x, y, width, height, key });
        }
    }

    /**
     * The key of the area holding the point, the one painted last winning; 0 when none does.
     */
    public final short hitTest(int x, int y) {
        synchronized (areas) {
            for (int i = areas.size() - 1; i >= 0; i--) {
                int[] area = (int[]) areas.elementAt(i);
                if (x >= area[0] && x < area[0] + area[2] && y >= area[1] && y < area[1] + area[3]) {
                    return (short) area[4];
                }
            }
        }
        return 0;
    }

    public final void clear() {
        synchronized (areas) {
            areas.removeAllElements();
        }
    }
}
