/*
 * Shows a splash image, with an optional animated sprite drawn over it. load reads the image and
 * builds the sprite from one resource. loadSprite tries a second resource only when no sprite
 * exists, and tick advances the sprite one frame per call. The screen takes no keys or commands
 * and reports itself inactive.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import motorola.motoid.MotoID;

public class SplashScreen extends Screen
{
    private Image splashImage;
    private Image frameImage;
    private Sprite sprite;

    public final void load()
        throws IOException
    {
        // A missing resource makes createImage throw, so load fails instead of skipping the
        // splash.
        InputStream stream = getClass().getResourceAsStream("/9001.res");
        splashImage = Image.createImage(stream);
        stream.close();
        createSprite("/9002.res");
    }

    public final void loadSprite()
    {
        if (this.sprite == null) {
        	createSprite("/9003.res");
        }
    }

    public final boolean hasResource()
    {
        InputStream is = null;
        boolean found = false;

        // A missing resource gives a null stream, and the resulting NullPointerException is
        // swallowed, leaving found false. An empty resource reads -1 and still counts as found.
        try {
            (is = this.getClass().getResourceAsStream("/9002.res")).read();
            found = true;
        }
        catch (Throwable th) {}
        finally {
            if (is != null) {
                try {
                    is.close();
                }
                catch (Throwable th2) {}
            }
        }
        return found;
    }

    private void createSprite(String path)
    {
        try {
            frameImage = Image.createImage(path);
            // The image holds four frames stacked vertically
            sprite = new Sprite(frameImage, frameImage.getWidth(), frameImage.getHeight() / 4);
            sprite.setRefPixelPosition(0, 0);

            // If getResources returns null this call throws, and the catch leaves no sprite.
            this.sprite.setPosition(MotoID.getResources().getInt((short)19),
                MotoID.getResources().getInt((short)20));
        }
        catch (Throwable th) {
            // With both fields null, paint and tick skip the sprite.
            frameImage = null;
            sprite = null;
        }
    }

    public final void paint(Graphics graphics)
    {
        // Without resources the image is centred.
        if (MotoID.getResources() == null)
        {
            graphics.drawImage(
                splashImage, (display.getWidth()  - splashImage.getWidth()) / 2,
                 (display.getHeight() - splashImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
        else {
            // With resources present, the image sits at the top-left corner.
            graphics.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        if (this.sprite != null) {
            this.sprite.paint(graphics);
        }
    }

    public final boolean handleKey(int code, int action)
    {
        return false;
    }

    public final boolean handleCommand(int code, int action, short command)
    {
        return false;
    }

    public final void tick()
    {
        if (this.sprite != null) {
            this.sprite.nextFrame();
        }
    }

    public final float getDelay()
    {
        // Asks for a tick delay of 5 so the sprite animates.
        return 5f;
    }

    public final boolean isActive()
    {
        return false;
    }
}
