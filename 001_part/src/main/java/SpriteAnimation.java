/*
 * Draws animation frames cut from one strip image. drawFrame draws one frame, placing the
 * rectangle described by its row of frameRects relative to a point and centring it vertically on
 * y. drawAnimated picks the frame from the time elapsed since a start time. Both record the last
 * draw point in position, which callers can read and move.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimation
{
    public boolean visible = true;

    private Image image;

    public int frameWidth;
    public int frameHeight;

    public int[] position = new int[] { 0,0 };

    public int duration;
    public int frameCount = 0;
    public int startFrame = 0;
    public int[][] frameRects;

    public boolean looping = false;

    public int currentFrame;

    public SpriteAnimation()
    {

    }

    public SpriteAnimation(String name, int duration, int startFrame, int frameCount, int[][] frameRects)
    {
        this.image = null;

        try
        {
            // Images are loaded from /Res with a .png suffix; a load failure is caught and leaves
            // image null.
            this.image = Image.createImage("/Res/" + name + ".png");
        }
        catch(Exception exc)
        {
        }
        
        this.setFrames(this.image,duration,startFrame,frameCount,frameRects);
    }

    public final void setFrames(Image animationImage, int duration, int startFrame, int frameCount, int[][] frameRects)
    {
        this.image = animationImage;

        this.frameHeight = this.image.getHeight();
        // The strip is split evenly: a 160-pixel image with 4 frames gives 40-pixel frames.
        this.frameWidth = this.image.getWidth() / frameCount;

        this.duration = duration;

        this.frameRects = frameRects;
        this.frameCount = frameCount;
    }

    public final void drawAnimated(Graphics g, int x, int y, long start)
    {
        this.position[0] = x;
        this.position[1] = y;

        // A start of 0 means not started, so frame 0 is shown.
        if(start == 0)
        {
            this.drawFrame(g,x,y,0);
            return;
        }

        long currentTime = System.currentTimeMillis();

        // A non-looping animation stays on its last frame once duration has elapsed.
        if((currentTime - start >= this.duration)&&(!this.looping))
        {
            this.drawFrame(g,x,y,this.frameCount - 1);
            this.currentFrame = this.frameCount - 1;
            return;
        }

        
        // Elapsed time is divided by the time per frame, scaled by 10000. With duration 400 and 4
        // frames the divisor is 1000000, so 250 ms gives 2500000 / 1000000 = frame 2. The modulo
        // wraps looping animations.
        this.currentFrame = (int)((currentTime - start) * 10000 / ((this.duration * 10000) / this.frameCount));
        this.currentFrame %= this.frameCount;
        this.drawFrame(g,x,y,this.currentFrame);
    }

    public final void drawFrame(Graphics g, int x, int y, int frame)
    {
        // A hidden sprite draws nothing and leaves position unchanged.
        if(!this.visible)
            return;

        this.position[0] = x;
        this.position[1] = y;

        // An out-of-range frame still updates position but draws nothing.
        if(frame >= this.frameCount || frame < 0)
            return;

        
        // Columns 0 and 1 of the frame's row offset the draw point; columns 2 to 5 are passed on
        // to drawImageClipped.
        GraphicsUtil.drawImageClipped(g,this.image,
                                      x + this.frameRects[frame][0], y - this.frameHeight / 2 + this.frameRects[frame][1], this.frameRects[frame][2], this.frameRects[frame][3], 
                                      this.frameRects[frame][4], this.frameRects[frame][5]);
 
    }
}
