/*
 * Help menu listing four pages, repainted on each scheduler tick. The highlight lives in
 * app.menuSelection, so returning from a page keeps it. Confirming opens text screens 10 to 13,
 * and back returns to the main menu.
 */
import javax.microedition.lcdui.Graphics;

public final class ModeMenuCanvas extends BaseScreen
implements Runnable
{
	private String[] items;
    /**
     * 0 means not yet computed; paint centres the list there once a font is available. Four items
     * of a 16-pixel font on a 208-pixel screen give 104 - 32 = 72.
     */
    private int menuTop = 0;

    ModeMenuCanvas(App controller)
    {
    	super(controller);
    	this.setFullScreenMode(true);

        this.items = new String[] { Localization.strings[37], Localization.strings[38], Localization.strings[39], Localization.strings[40] };

        this.menuTop = 0;
    }

    public final void paint(Graphics g)
    {    
        if(this.menuTop == 0)
        {
            this.menuTop = MathTables.screenSize[1] / 2 - (this.items.length * g.getFont().getHeight()) / 2;
        }

        this.drawFrame(g,false);

        GraphicsUtil.drawLabel(g,Localization.strings[9],MathTables.screenSize[0] / 2,MathTables.borderSizes[1],Graphics.HCENTER | Graphics.TOP);

        for(int i = 0; i < this.items.length; ++i)
        {
            GraphicsUtil.drawOutlinedText(g,this.items[i],this.app.menuSelection == i,MathTables.screenSize[0] / 2,menuTop + i * g.getFont().getHeight(),Graphics.HCENTER | Graphics.TOP);
        }

        GraphicsUtil.drawEdgeLabels(g,Localization.strings[29],Localization.strings[27]);
    }

    public final void run()
    {
        this.repaint();
    }

    public final void keyPressed(int keyCode)
    {
        if(this.inputLocked)
            return;

        switch(this.app.keyMapper.lookup(keyCode))
        {
        case 3:
            --this.app.menuSelection;

            if(this.app.menuSelection < 0)
                this.app.menuSelection = this.items.length - 1;

            return;
        case 4:
            ++this.app.menuSelection;

            if(this.app.menuSelection >= this.items.length)
                this.app.menuSelection = 0;

            return;
        case 2:
        	this.leaveScreen(2);
            // Reset after leaving, so the next visit starts on the first page.
            this.app.menuSelection = 0;
            return;
        case 1:
        case 7:
            // Selections 0 to 3 map to the text screens 10 to 13 in openScreen.
            this.leaveScreen(10 + this.app.menuSelection);
            return;
        default:
            return;
        }
    }

    public final void start()
    {
        this.app.display.setCurrent(this);
        this.app.scheduler.addTask(this,50);

        // Keys are accepted once the screen is shown and registered.
        this.inputLocked = false;
    }

    private void leaveScreen(int index)
    { 	
        System.gc();
    	
        this.app.scheduler.removeTask(this);
        
        this.app.openScreen(index);
    }
}
