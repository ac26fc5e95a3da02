/*
 * Splash shown at first launch. Over the splash image it plays the same cricket-and-ball intro as
 * the main menu. Six seconds after construction, paint calls keyPressed itself, so the splash ends
 * without input. Leaving is refused while the app is still loading, and once allowed it clears
 * firstLaunch and opens the main menu.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas
implements Runnable
{
    /**
     * Index 0 is null so early frames draw no cricket.
     */
    private Image[] cricketFrames = new Image[]
                                              { null,GraphicsUtil.loadImage("cricket1"),GraphicsUtil.loadImage("cricket2"),GraphicsUtil.loadImage("cricket3") };

    private Image ballImage;
    private Image splashImage;

    private int frame;
    private int ballX;
    private int[] ballMotion;

    private App app;

    private long splashEnd;

    public SplashCanvas(App app)
    {
        this.setFullScreenMode(true);
        this.app = app;

        // The timeout is fixed at construction, before start is called.
        this.splashEnd = System.currentTimeMillis() + 6000;

        this.ballMotion = new int[2];

        this.splashImage = GraphicsUtil.loadImage("splash");
        this.ballImage = GraphicsUtil.loadImage("mBall");
    }
    
    public final void paint(Graphics g)
    {
    	try {
    	g.setClip(0,0,this.getWidth(),this.getHeight());

        g.drawImage(this.splashImage,this.getWidth() / 2,this.getHeight() / 2,Graphics.HCENTER | Graphics.VCENTER);
        if(this.cricketFrames[this.frame / 10] != null)
            g.drawImage(this.cricketFrames[this.frame / 10],MathTables.screenSize[0] / 2,10,Graphics.HCENTER | Graphics.TOP);
        g.drawImage(this.ballImage,this.ballX,16,Graphics.LEFT | Graphics.TOP);

        
        // run repaints every tick, so this check ends the splash once the six seconds pass.
        if(splashEnd <= System.currentTimeMillis())
            this.keyPressed(0);
    	} catch(Exception ex) {
    		
    	}
    }

    
    public final void keyPressed(int keyCode)
    {
        // splashEnd minus 6000 is the construction time, so this only rejects a key at or before
        // that millisecond.
        if(!(this.splashEnd - 6000 < System.currentTimeMillis()))
            return;

    	if(this.app.loading)
    		return;
    	
        // Makes a later startApp take its resume branch.
        this.app.firstLaunch = false;
    	this.finish(2);
    }

    public final void run()
    {
        this.repaint();

        if(this.frame < 30)
        {
            this.frame += 3;
        }
        else
        {
            if(this.ballX > 90)
            {
                this.ballX = 90 + (this.ballMotion[0] * MathTables.slideAt(this.ballMotion[1])) / 10000;
                ++this.ballMotion[1];
            }
        }
    }

    public final void start()
    {
        // Starts at -9 so the intro is delayed. frame / 10 truncates to 0 for -9, -6 and -3, which
        // draws no cricket, and frame reaches 30, showing cricket3 and starting the ball, after 13
        // ticks.
        this.frame = -9;
        this.ballX = MathTables.screenSize[0];

        this.ballMotion[0] = MathTables.screenSize[0] - 90;
        this.ballMotion[1] = 0;

        this.app.scheduler.addTask(this,50);

        this.app.display.setCurrent(this);
    }

    private void finish(int index)
    {
        // Images are released before the main menu loads its own copies.
        this.splashImage = null;
        this.ballImage = null;
        this.cricketFrames = null;
        
        System.gc();

        this.app.scheduler.removeTask(this);
        this.app.openScreen(index);
    }
}
