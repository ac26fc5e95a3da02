/**
 * A static initializer fills local arrays when the class loads: spinner frames, four menu names
 * with their sub-menu names, and six colour values. The public constructor does nothing.
 */
public final class Constants {
    public Constants() {
    }

    static {
        String[] spinnerFrames = { " | ", "/", "-", "\\", " | ", "/", "-", "\\" };
        String[] menuNames = { "CleanAll", "Navigation", "RMS", "FreeMem" };
        String[][] subMenuNames = {
            new String[] {  },
            new String[] { "scroll", "to start", "to end", "autoScr", "addLine" },
            new String[] { "Read", "Delete", "Enable" },
            new String[] {  }
        };
        int[] colors = { 0, 0, 2404917, 12717325, 6315473, 13447360 };
    }
}
