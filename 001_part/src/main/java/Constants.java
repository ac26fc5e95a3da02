public final class Constants {
    public Constants() {
    }

    static {
        // Four frames, repeated twice, for eight entries.
        java.lang.String[] spinnerFrames = { " | ", "/", "-", "\\", " | ", "/", "-", "\\" };
        java.lang.String[] menuNames = { "CleanAll", "Navigation", "RMS", "FreeMem" };
        // One sub-menu array per menuNames entry, in the same order.
        java.lang.String[][] subMenuNames = {
            new java.lang.String[] {  },
            new java.lang.String[] { "scroll", "to start", "to end", "autoScr", "addLine" },
            new java.lang.String[] { "Read", "Delete", "Enable" },
            new java.lang.String[] {  }
        };
        int[] colors = { 0, 0, 2404917, 12717325, 6315473, 13447360 };
    }
}
