package com.motorola.funlight;

/**
 * Stand-in for the Motorola FunLight API (the phone's coloured lights), which no host here has: only
 * the members the song app calls. It reports each change on the console; a colour is shown only while control is held.
 */
public class FunLight
{
    private static boolean controlled;

    public static int getControl() {
        controlled = true;
        System.out.println("FunLight: control taken");
        return 0;
    }

    public static int setColor(final int rgb) {
        if (controlled) {
            System.out.println("FunLight: colour 0x" + Integer.toHexString(rgb));
        }
        return 0;
    }

    public static void releaseControl() {
        controlled = false;
        System.out.println("FunLight: released");
    }
}
