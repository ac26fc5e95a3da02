package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import motorola.motoid.MotoID;

/**
 * Base for all screens. display and app are static and shared, so setDisplay must run before any
 * screen is used.
 */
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
     * Showing sets the attribute to TRUE and starts an action. Hiding clears it and resumes the
     * display.
     */
    public static void showScreen(short screenId)
    {
        display.setAttributeAndRepaint(screenId, Boolean.TRUE);
        app.startAction();
    }

    public static void hideScreen(short screenId)
    {
        display.setShortAttribute(screenId, null);
        display.showExitConfirm();
    }

    public final void markDirty()
    {
        dirty = true;
    }

    /**
     * onStart runs at most once per instance, and later calls are ignored.
     */
    public final void start()
    {
        if (!started)
        {
            started = true;
            onStart();
        }
    }
}
