/*
 * Shared base for the full-screen canvases. It holds the App controller and an input lock that
 * starts set. drawFrame paints the common backdrop: the sky bands and the scrolling clouds, then
 * the subclass hook drawContent, then the foreground and grass images, so anything drawn in
 * drawContent sits behind them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen extends Canvas {

    protected App app;
    /**
     * CoinTossScreen and MainMenu check this in keyPressed, so keys pressed before the subclass
     * clears it are ignored.
     */
    protected boolean inputLocked = true;

    public abstract void paint(Graphics g);

    public void drawContent(Graphics g) {
    }

    BaseScreen(App controller) {
        app = controller;
        inputLocked = true;
    }

    protected final void drawFrame(Graphics g, boolean flip) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        g.setClip(0, 0, MathTables.screenSize[0], MathTables.screenSize[1]);
        g.setColor(0x7CD3);
        g.fillRect(0, 0, MathTables.screenSize[0], 35);
        g.setColor(0xcae1ed);
        g.fillRect(0, 35, MathTables.screenSize[0], MathTables.screenSize[1] - 35);
        // Two copies are placed one image width apart and offset by counter/2, so the sky stays
        // covered while the pair slides left. With an 80-pixel image, counter runs from 0 down to
        // -160 and then resets to 0.
        g.drawImage(app.cloudsImage, GraphicsUtil.counter / 2, 35, Graphics.TOP | Graphics.LEFT);
        g.drawImage(app.cloudsImage, GraphicsUtil.counter / 2 + app.cloudsImage.getWidth(), 35, Graphics.TOP | Graphics.LEFT);

        drawContent(g);

        if (flip) {
            g.drawImage(app.bnImage, 0, MathTables.screenSize[1], Graphics.BOTTOM | Graphics.LEFT);
        } else {
            g.drawImage(app.bgImage, 0, MathTables.screenSize[1], Graphics.BOTTOM | Graphics.LEFT);
        }

        g.drawImage(app.grassImage, MathTables.screenSize[0] - app.grass2Image.getWidth(), MathTables.screenSize[1], Graphics.BOTTOM | Graphics.RIGHT);
        g.drawImage(app.grass2Image, MathTables.screenSize[0], MathTables.screenSize[1], Graphics.BOTTOM | Graphics.RIGHT);

        // Scroll the clouds left and wrap once a full image width has passed
        if (GraphicsUtil.counter / 2 > -1 * app.cloudsImage.getWidth()) {
            GraphicsUtil.counter--;
        } else {
            GraphicsUtil.counter = 0;
        }
    }
}
