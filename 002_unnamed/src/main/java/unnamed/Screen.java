/*
 * Base class for the app's screens: subclasses load resources, paint, take keys and commands, and
 * may tick with a delay. The static app and display are shared by every screen and must be set
 * through setDisplay before any screen uses them. start runs onStart at most once per instance,
 * however often it is called.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import motorola.motoid.MotoID;

public abstract class Screen
{
    public static MotoID app;
    public static GameCanvas display;

    // State
    public boolean dirty = false;
    private boolean started = false;

    public static void setDisplay(GameCanvas display)
    {
        Screen.display = display;
        // app comes from the canvas, so both statics are set together.
        Screen.app = GameCanvas.getMotoId();
    }

    // Interface
    public abstract void load() throws IOException;
    public abstract boolean isActive();

    public void onShow()
    {
    }

    public void onStart()
    {
    }

    public void onStop()
    {
    }

    public abstract void paint(Graphics graphics);
    public abstract boolean handleKey(int code, int action);
    public abstract boolean handleCommand(int code, int action, short command);

    public void tick()
    {
    }

    public float getDelay()
    {
        return 0;
    }

    /**
     * startRecording sets the command's attribute to TRUE and starts a recording. confirmExit
     * clears it and shows the exit-confirm overlay.
     */
    public static void startRecording(short command)
    {
        display.setAttributeAndRepaint(command, Boolean.TRUE);
        app.startRecording();
    }

    public static void confirmExit(short command)
    {
        display.setShortAttribute(command, null);
        display.showExitConfirm();
    }

    public final void markDirty()
    {
        dirty = true;
    }

    public final void start()
    {
        if (!started)
        {
            started = true;
            onStart();
        }
    }
}
