/*
 * Main menu canvas, driven by the shared scheduler calling run on each tick. An intro steps the
 * cricket frames, slides the ball in, and then slides the items in one by one. Keys are ignored
 * until the items are in place. Choosing an item calls app.openScreen through leaveScreen.
 * Confirming the quit box plays an exit animation first, and when that ends the app quits.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenuCanvas extends BaseScreen
implements Runnable
{
    /**
     * Counts 0 to 30 in steps of 3; divided by 10 it picks cricketImages 0 to 3.
     */
    private int introTimer;
    private int ballX;
    /**
     * [0] is the distance from the resting x of 90 to the starting x; [1] is the step passed to
     * MathTables.slideAt.
     */
    private int[] ballMotion;
    /**
     * Starts at three ticks per item and counts down after the intro; until it reaches 0, no key
     * is handled and no item is highlighted.
     */
    private int holdTimer;
    private Image endImage;

    private SpriteAnimation sprite;

    /**
     * Adds a leading entry that resumes the match; keyPressed shifts indexes so both lists use the
     * same cases.
     */
    private boolean fullMenu = false;

    private int selectedItem = 0;

    private String[] items;

    private boolean showingQuit = false;

    /**
     * Set by leaveScreen so no further key is handled once a screen change has begun.
     */
    private boolean locked = false;
    private boolean ending = false;
    /**
     * Set by the confirming key and consumed on the next tick, where run loads the exit animation
     * and sets ending.
     */
    private boolean starting = false;

    /**
     * Exit animation ticks: below 15 the sprite moves, 15 to 19 show endImage, from 20 the screen
     * turns black with endImage, and at 25 the app quits.
     */
    private int endFrame = 0;

    /**
     * The quit text, wrapped to the screen width minus 36 pixels.
     */
    private Vector lines;

    private boolean needsRedraw = true;

    public MainMenuCanvas(App controller, boolean fullMenu)
    {
        super(controller);
        this.setFullScreenMode(true);

        this.fullMenu = fullMenu;

        if(fullMenu)
            this.items = new String[] { Localization.strings[3],Localization.strings[4],Localization.strings[5],Localization.strings[6],Localization.strings[9],Localization.strings[11] };
        else
            this.items = new String[] { Localization.strings[4],Localization.strings[5],Localization.strings[6],Localization.strings[9],Localization.strings[11] };
        
        this.lines = TextScreen.wrapText(Localization.strings[12],Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM),MathTables.screenSize[0] - 36);

        this.ballMotion = new int[2];
    }

    public final void paint(Graphics g)
    {
        g.setClip(0,0,MathTables.screenSize[0],MathTables.screenSize[1]);

        g.setColor(255,255,255);
        g.fillRect(0,0,MathTables.screenSize[0],MathTables.screenSize[1]);

        this.drawFrame(g,false);

        if(this.app.cricketImages[this.introTimer / 10] != null)
            g.drawImage(this.app.cricketImages[this.introTimer / 10],MathTables.screenSize[0] / 2,10,Graphics.HCENTER | Graphics.TOP);
        g.drawImage(this.app.ballImage,this.ballX,16,Graphics.LEFT | Graphics.TOP);

        
        if(!this.ending)
        {
            g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM));

            for(int i = 0; i < this.items.length; ++i)
            {
                // Each item slides in over 3 ticks, the top item first. With 6 items holdTimer
                // starts at 18, so item 0 has offset 3 and item 5 has 18. Offset 3 puts a
                // left-aligned item at 72 + (W - 70) = W + 2, just past the right edge, and offset
                // 0 puts it in place.
                int offset = this.holdTimer - 3 * ((this.items.length - 1) - i);

                if(offset < 0)
                    offset = 0;

                // With wideFont, items are right-aligned 5 pixels from the right edge instead of
                // left-aligned at x 72.
                GraphicsUtil.drawOutlinedText(g,this.items[i],(this.holdTimer <= 0)&&(this.selectedItem == i),(Localization.wideFont ? MathTables.screenSize[0] - 5 : 72) + offset * (MathTables.screenSize[0] - 72 + 2) / 3,68 + i * g.getFont().getHeight(),Localization.wideFont ? Graphics.RIGHT | Graphics.TOP : Graphics.LEFT | Graphics.TOP);
            }

        }
        // Without the quit box the edge labels are drawn; with it, the boxed text and its own
        // labels are drawn unless the exit animation runs.
        if(!this.showingQuit && this.needsRedraw)
        {
            GraphicsUtil.drawEdgeLabels(g,Localization.strings[29],Localization.strings[30]);
        }
        else
        {
            if(!this.ending)
            {
                g.setColor(0);

                // Centres the box, each line taking font height plus 2. Three lines of a 14-pixel
                // font are 48 pixels high and start 24 above the middle.
                int startY = MathTables.screenSize[1] / 2 - ((g.getFont().getHeight() + 2) * this.lines.size()) / 2;

                g.fillRect(15,startY - 4,MathTables.screenSize[0] - 30,((g.getFont().getHeight() + 2) * this.lines.size()) + 8);

                g.setColor(255,255,255);
                g.drawRect(15,startY - 4,MathTables.screenSize[0] - 30,((g.getFont().getHeight() + 2) * this.lines.size()) + 8);

                for(int i = 0; i < this.lines.size(); ++i)
                {
                    g.drawString((String)this.lines.elementAt(i),MathTables.screenSize[0] / 2,startY,Graphics.HCENTER | Graphics.TOP);
                    startY += g.getFont().getHeight() + 2;
                }

                GraphicsUtil.drawEdgeLabels(g,Localization.strings[32],Localization.strings[33]);
            }
        }
        // From endFrame 20, a black screen with endImage covers everything drawn above.
        if(this.endFrame >= 20)
        {
            g.setColor(0,0,0);
            g.fillRect(0,0,MathTables.screenSize[0],MathTables.screenSize[1]);

            g.drawImage(this.endImage,MathTables.screenSize[0] / 2,MathTables.screenSize[1] / 2,Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public final void drawContent(Graphics g)
    {
        try
        {
            // Only the exit animation draws here.
            if(!this.ending)
                return;

            
            // The first three endFrames show row 0 and later ones are shifted back by 3, four
            // frames per row. endFrame 14 gives (14 - 3) / 4 = row 2. Column 4 of exitFrames is used
            // to centre the sprite.
            if(this.endFrame < 15)
            {
                int currentEndingFrame = this.endFrame - 3;
                if(this.endFrame < 3)
                    currentEndingFrame += 3;

                int currentEndingRow = currentEndingFrame / 4;

                this.sprite.drawFrame(g,MathTables.screenSize[0] / 2 - MathTables.exitFrames[currentEndingRow][4] / 2,this.sprite.position[1],currentEndingRow);
            }
            else
            if(this.endFrame < 20)
                g.drawImage(this.endImage,MathTables.screenSize[0] / 2,MathTables.screenSize[1] / 2,Graphics.HCENTER | Graphics.VCENTER);
        }
        catch(Throwable th)
        {
        }
    }

    public final void keyPressed(int keyCode)
    {
        // Keys are ignored during the slide-in, after a screen change begins, and while the exit
        // animation is being set up.
        if(this.holdTimer > 0)
            return;

        if(this.locked)
            return;

        if(this.starting)
            return;

        // Code 3 moves the selection up and 4 moves it down, both wrapping around. Code 2 toggles
        // the quit box, and 1 and 7 confirm.
        switch(this.app.keyMapper.lookup(keyCode))
        {
        case 3:
            // Moving the selection does nothing while the quit box is open.
            if(this.showingQuit)
                return;

            --this.selectedItem;

            if(this.selectedItem < 0)
                this.selectedItem = this.items.length - 1;

            return;
        case 4:
            if(this.showingQuit)
                return;

            ++this.selectedItem;

            if(this.selectedItem >= this.items.length)
                this.selectedItem = 0;
             
            return;
        case 2:
            if(this.showingQuit)
                this.showingQuit = false;
            else
                this.showingQuit = true;

            this.needsRedraw = true;

            return;
        case 1:
        case 7:
            // Confirming inside the quit box does not quit at once; it starts the exit animation
            // on the next tick.
            if(this.showingQuit)
                this.starting = true;
            else
            {
                // With fullMenu the index drops by one: item 0 becomes -1 and opens screen 3, and
                // item 5 becomes 4, the quit entry. In the short list item 4 is already quit.
                switch(this.selectedItem + (this.fullMenu ? -1 : 0))
                {
                case -1:
                    this.leaveScreen(3);
                    return;
                case 0:
                    this.leaveScreen(1);
                    return;
                case 1:
                    this.leaveScreen(5);
                    return;
                case 2:
                    this.leaveScreen(6);
                    return;
                case 3:
                    this.leaveScreen(7);
                    return;
                case 4:
                    // The quit entry opens the confirmation box instead of leaving.
                    this.showingQuit = true;

                    this.needsRedraw = true;
                    this.repaint();
                    return;
                default:
                    return;
                }
            }
        }
    }
    
    public final void run()
    {
    	this.repaint();

        // introTimer reaches 30 after 10 ticks; only then does the ball slide and holdTimer count
        // down.
        if(this.introTimer < 30)
        {
            this.introTimer += 3;
        }
        else
        {
            if(this.ballX > 90)
            {
                // slideAt values are in units of 1/10000. The ball keeps moving until ballX is
                // 90 or less.
                this.ballX = 90 + (this.ballMotion[0] * MathTables.slideAt(this.ballMotion[1])) / 10000;
                ++this.ballMotion[1];
            }
            if(this.holdTimer > 0)
                this.holdTimer--;
        }

        if(this.ending)
        {
            if(this.endFrame < 15)
            {
                // frames 0-10: up
                // frames 10-15: down
                if(this.endFrame < 10)
                    this.sprite.position[1] -= (45 * MathTables.slideAt(this.endFrame)) / 10000;
                else
                    this.sprite.position[1] += (20 * MathTables.slideAt(7 - (this.endFrame - 10))) / 10000;

                ++this.endFrame;
            }
            else
            if(this.endFrame < 25)
            {
                // Ticks 15 to 24 only advance the counter; drawContent and paint draw the images
                // for them.
                ++this.endFrame;
            }
            else
                this.leaveScreen(0);
        }

        if(this.starting)
        {
            this.ending = true;

            
            // The exit sprite starts 20 pixels above the bottom, and the ending branch above moves
            // it from the next tick.
            this.sprite = new SpriteAnimation("nasklo",400,4,4,MathTables.exitFrames);
            this.sprite.position[1] = MathTables.screenSize[1] - 20;
            
            this.endImage = GraphicsUtil.loadImage("prasklina");

            // Cleared so the setup runs only once.
            this.starting = false;
        }
    }

    public final void start()
    {
        this.introTimer = 0;
        // The ball starts at the right edge, so ballMotion[0] = width - 90 is the distance it
        // covers.
        this.ballX = MathTables.screenSize[0];

        this.ballMotion[0] = MathTables.screenSize[0] - 90;
        this.ballMotion[1] = 0;

        // For example, 6 items give 18 ticks of slide-in after the intro.
        this.holdTimer = this.items.length * 3;

        this.app.display.setCurrent(this);
        this.app.scheduler.addTask(this,50);
    }

    private void leaveScreen(int index)
    {
        // Blocks a second key from starting another transition while the screen changes.
        this.locked = true;

        System.gc();
    	
        // Removed from the scheduler before openScreen so this canvas no longer ticks once it is
        // replaced.
        this.app.scheduler.removeTask(this);
        
        this.app.openScreen(index);
    }
}
