/*
 * Runs the game's MIDlet lifecycle and serves as the hub that every screen here returns to. On
 * first start, startApp builds the scoreboard and restores settings and any match in progress from
 * two record stores. It then creates the scheduler, key mapper, sounds and splash. A later start,
 * after pauseApp has torn things down, reloads state and opens the main menu directly. openScreen
 * drops all screen references and builds the requested screen, but a finished match is routed to
 * the hall of fame first. Menu images are loaded for menu screens and released before the game
 * screen, and state is written back in pauseApp and destroyApp.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class App extends MIDlet
{
    /**
     * Cleared by SplashCanvas when the player leaves the splash; startApp uses it to choose
     * between full setup and resuming after a pause.
     */
    public boolean firstLaunch = true;

    /**
     * Slot 0 is left null by loadImages, so animation steps that map to index 0 draw no cricket.
     */
    public Image[] cricketImages;
    public Image ballImage;
    public Image arrowsImage;
    public Image scrollImage;
    public Image cloudsImage;
    public Image grassImage;
    public Image grass2Image;
    public Image bgImage;
    public Image bnImage;

    private SplashCanvas splashScreen;

    private GameCanvas gameCanvas;

    private MainMenuCanvas menuScreen;
    private MainMenu optionsScreen;
    private LanguageMenu languageMenu;

    private HallOfFame hallOfFame;

    private ModeMenuCanvas helpScreen;

    private CoinTossScreen coinTossScreen;

    private RecordStore recordStore;
    /**
     * loadState sets this to false when the settings store is empty; saveState then adds record 1
     * instead of overwriting it, and sets it back to true.
     */
    private boolean settingsRecordExists = true;

    public Display display;

    /**
     * Shared by every screen here; each screen registers itself so its run method is called on the
     * scheduler's ticks.
     */
    public TaskScheduler scheduler;

    public LookupTable keyMapper;

    /**
     * This shares the MathTables.flags array instead of copying it, so loadState writes straight
     * into that table. Index 0 selects the language, index 1 turns sound on when it is 1, and
     * indexes 3 and 4 pick entries of MathTables.overLimits.
     */
    public int[] settings = MathTables.flags;

    /**
     * openScreen pairs it with Math.abs(selectedIndex - 1): with 0 the scores are read as side 1
     * then side 0, with 1 as side 0 then side 1.
     */
    public int selectedIndex = 0;

    private boolean authorMode = false;

    public static boolean debugMode = false;

    public Projectile ball;

    // Index into MathTables.fieldLayouts
    public int fieldLayout = 0;

    public long frameStart;
    public long frameEnd;

    public Scoreboard game;
    
    private TextScreen messageScreen;

    /**
     * The Runnable last registered for a screen; pauseApp removes it from the scheduler when no
     * game canvas is open.
     */
    private Runnable currentScreen;

    /**
     * Stored and restored together with the match in the continue record.
     */
    public int savedScore = 0;
    /**
     * Keeps openScreen from restarting the looping track 2 while it already plays; cleared
     * wherever sound is stopped.
     */
    public boolean musicPlaying = false;

    /**
     * Help menu highlight, kept here rather than in ModeMenuCanvas so it survives the trip to a
     * text page and back.
     */
    public int menuSelection = 0;
    /**
     * Stays true until first-start setup finishes; SplashCanvas ignores keys and its own timeout
     * while it is true.
     */
    public boolean loading = true;

    static
    {
        new Constants();
    }

    public App()
    {
        this.display = Display.getDisplay(this);
    }

    protected final void startApp()
    {
    	// Any exception thrown during setup is caught and ignored.
    	try {
        if(firstLaunch)
        {
            // The scoreboard must exist before loadState, which writes a saved match straight into
            // it; innings -1 is treated as no match in progress.
            game = new Scoreboard(-1,MathTables.overLimits[this.settings[4]],this.settings[4]);

            this.loadState();

            // Created before the splash because SplashCanvas.start registers itself with this
            // scheduler.
            this.scheduler = new TaskScheduler(50,10);

            this.keyMapper = new LookupTable(MathTables.pairTable);

            if(this.settings[1] == 1)
                SoundPlayer.setEnabled(true);
            else
                SoundPlayer.setEnabled(false);

            this.splashScreen = new SplashCanvas(this);
            this.splashScreen.start();

            this.hallOfFame = new HallOfFame(this);

            SoundPlayer.loadPlayer(1);
            SoundPlayer.loadPlayer(0);
            SoundPlayer.loadPlayer(2);
            SoundPlayer.loadPlayer(3);
            SoundPlayer.loadPlayer(4);

            String appProperty;
            // Author credits on the about page appear only when this application property exists
            // and starts with the given prefix.
            if((appProperty = this.getAppProperty("Force-Author")) != null)
                if(appProperty.startsWith("mx"))
                    this.authorMode = true;

            // Strings must be loaded before the team names below, which come from
            // Localization.strings entries 68 to 76.
            Localization.loadLanguage(this.settings[0]);

            this.game.teamNames = new String[] {
            	    Localization.strings[68], Localization.strings[69], Localization.strings[70],
            	    Localization.strings[71], Localization.strings[72], Localization.strings[73],
            	    Localization.strings[74], Localization.strings[75], Localization.strings[76]
            	};
            
            // Lets the splash screen react to keys and to its timeout.
            this.loading = false;
        }
        else
        {
            // Resume path after pauseApp, which set hallOfFame to null, so it is rebuilt before
            // openScreen reads it.
            this.loadState();

            this.hallOfFame = new HallOfFame(this);

            openScreen(2);

            // The scheduler is rebuilt from the previous one, whose timer pauseApp stopped.
            this.scheduler =  new TaskScheduler(this.scheduler);
        }
    	} catch(Exception ex)
    	{
    		
    	}
    }

    protected final void pauseApp()
    {
        // Ticks and sound stop first, then settings and any match in progress are saved before the
        // screens are torn down.
        this.scheduler.stopTimer();

        SoundPlayer.stop();

        this.saveState();
        this.musicPlaying = false;

        // A game canvas is closed through its own endGame; otherwise the current screen is only
        // taken off the scheduler.
        if(this.gameCanvas != null)
            this.gameCanvas.endGame(true);
        else
        if(this.currentScreen != null)
            this.scheduler.removeTask(this.currentScreen);

        // -1 matches no case in openScreen, so this only clears the screen references and handles
        // a match that has just finished.
        openScreen(-1);
        
        unloadImages();

        // Saved and dropped here; the resume branch of startApp builds a new one.
        this.hallOfFame.saveRecords();
        this.hallOfFame = null;
        System.gc();
    }

    /**
     * Saves whatever the unconditional flag says.
     */
    protected final void destroyApp(boolean unconditional)
    throws MIDletStateChangeException
    {
        this.saveState();
        this.hallOfFame.saveRecords();

        // quit calls destroyApp(true) directly, so this call is what ends the MIDlet.
        this.notifyDestroyed();
    }

    /**
     * Loads the image set the menu screens draw; the background file name adds
     * MathTables.backgroundVariant.
     */
    public final void loadImages()
    {

        this.cloudsImage = GraphicsUtil.loadImage("mraky01");

        this.grassImage = GraphicsUtil.loadImage("mGrass");
        this.grass2Image = GraphicsUtil.loadImage("mGrass2");
        this.bgImage = GraphicsUtil.loadImage("mB" + MathTables.backgroundVariant);
        this.bnImage = GraphicsUtil.loadImage("mBn");

        this.ballImage = GraphicsUtil.loadImage("mBall");

        this.arrowsImage = GraphicsUtil.loadImage("arrows");
        this.scrollImage = GraphicsUtil.loadImage("scroll");

        this.cricketImages = new Image[4];
        for(int i = 1; i < 4; ++i)
            this.cricketImages[i] = GraphicsUtil.loadImage("cricket" + i);
    }

    /**
     * Only cloudsImage is checked, as the marker for the whole set that loadImages assigns and
     * unloadImages clears.
     */
    public final boolean imagesLoaded()
    {
        if(this.cloudsImage != null)
            return true;
        else
            return false;
    }

    /**
     * Called before the game screen is built, so the menu images hold no memory during play.
     */
    public final void unloadImages()
    {
    	this.cloudsImage = null;

        this.grassImage = null;
        this.grass2Image = null;
        this.bgImage = null;
        this.bnImage = null;

        this.ballImage = null;

        this.arrowsImage = null;
        this.scrollImage = null;

        this.cricketImages = null;

        System.gc();
    }

    /**
     * Drops every screen reference and the record store. It then shows the hall of fame for a
     * finished match, or opens the screen for screenId: 0 quit, 1 CoinTossScreen, 2 main menu, 3
     * game, 5 hall of fame, 6 MainMenu, 7 help menu, 8 nothing, 10-13 text pages, 20 LanguageMenu.
     */
    public final void openScreen(int screenId)
    {

        this.splashScreen = null;
        this.languageMenu = null;
        this.coinTossScreen = null;

        this.gameCanvas = null;
        this.menuScreen = null;

        this.helpScreen = null;

        this.optionsScreen = null;

        this.recordStore = null;

        this.messageScreen = null;

        System.gc();


        // innings 2 marks a finished match; it is reset so the same result is not handled twice.
        if(this.game.innings == 2)
        {
            this.game.innings = 0;

            // The first run and wicket arguments belong to the side other than selectedIndex, the
            // second ones to selectedIndex.
            if(this.hallOfFame.qualifies(this.game.runs[Math.abs(this.selectedIndex - 1)],this.game.runs[this.selectedIndex],
                                         this.game.wickets[Math.abs(this.selectedIndex - 1)],this.game.wickets[this.selectedIndex]))
            {
            	this.hallOfFame.insertRecord(this.game.teamIndex[0],this.game.teamIndex[1],
                                             this.game.runs[Math.abs(this.selectedIndex - 1)],this.game.runs[this.selectedIndex],
                                             this.game.wickets[Math.abs(this.selectedIndex - 1)],this.game.wickets[this.selectedIndex]);
                this.hallOfFame.saveRecords();

                // The game screen unloaded the menu images, so they are reloaded before the hall
                // of fame is shown.
                if(!this.imagesLoaded())
                    this.loadImages();

                if(SoundPlayer.isEnabled())
                    if(!this.musicPlaying)
                    {
                        SoundPlayer.stop();
                        SoundPlayer.play(2,-1);
                        this.musicPlaying = true;
                    }

                this.hallOfFame.show();

                this.resetGame();

                // The requested screenId is not opened here; the hall of fame takes its place.
                return;
            }
            else
            {
                // A finished match that does not qualify is cleared, and the requested screen then
                // opens below.
                this.resetGame();
            }
        }

        switch(screenId)
        {
        case 0:
            SoundPlayer.stop();
            this.musicPlaying = false;

            this.quit();
            return;
        case 1:
            this.coinTossScreen = new CoinTossScreen(this);
            this.currentScreen = this.coinTossScreen;
            this.coinTossScreen.show();
            return;
        case 2:
            if(SoundPlayer.isEnabled())
                if(!this.musicPlaying)
                {
                    SoundPlayer.stop();
                    SoundPlayer.play(2,-1);
                    this.musicPlaying = true;
                }

            if(!this.imagesLoaded())
            	this.loadImages();

            // With a match in progress, the menu gets an extra first item that resumes it.
            this.menuScreen = new MainMenuCanvas(this,this.game.innings != -1);
            this.currentScreen = this.menuScreen;
            this.menuScreen.start();
            return;
        case 3:
        	// Menu images are released before GameCanvas loads its own resources.
        	this.unloadImages();
        	System.gc();

            SoundPlayer.stop();
            this.musicPlaying = false;

            this.gameCanvas = new GameCanvas(this);
            this.currentScreen = this.gameCanvas;

            this.gameCanvas.load();
            this.gameCanvas.showScreen();
            return;
        case 5:
            // Reuses the single HallOfFame instance rather than creating a new one.
            this.currentScreen = this.hallOfFame;
            this.hallOfFame.show();
            return;
        case 6:
            this.optionsScreen = new MainMenu(this,this.game.innings != -1);
            this.currentScreen = this.optionsScreen;
            this.optionsScreen.show();
            return;
        case 7:
            this.helpScreen = new ModeMenuCanvas(this);
            this.currentScreen = this.helpScreen;
            this.helpScreen.start();
            return;
        // Nothing opens; only the references cleared above change.
        case 8:
            return;
        case 20:
            this.languageMenu = new LanguageMenu(this);
            this.currentScreen = this.languageMenu;
            this.languageMenu.show();
            return;
        case 10:
        	messageScreen = new TextScreen(this,Localization.strings[37],Localization.strings[41],new String[] { null, Localization.strings[27] });
        	currentScreen = messageScreen;
        	messageScreen.show();
        	return;
        case 11:
        	messageScreen = new TextScreen(this,Localization.strings[38],Localization.strings[42],new String[] { null, Localization.strings[27] });
        	currentScreen = messageScreen;
        	messageScreen.show();
        	return;
        case 12:
        	messageScreen = new TextScreen(this,Localization.strings[39],Localization.strings[43],new String[] { null, Localization.strings[27] });
        	currentScreen = messageScreen;
        	messageScreen.show();
        	return;
        case 13:
        	// The about page puts the MIDlet-Version property between two localized strings, and
        	// the credit lines are appended only in authorMode.
        	messageScreen = new TextScreen(this,Localization.strings[40],
        			Localization.strings[35] + this.getAppProperty("MIDlet-Version") + Localization.strings[36] +
        			(this.authorMode ? "| |Developed By:|Alex Morgan|Game Design:|Chris Taylor" : ""),new String[] { null, Localization.strings[27] });
        	currentScreen = messageScreen;
        	messageScreen.show();
        	return;
        }
    }

    public final void quit()
    {
    	// The exception that destroyApp declares is ignored.
    	try {
    		this.destroyApp(true);
    	} catch(MIDletStateChangeException ex) {
    		
    	}
    }

    public final void resetGame()
    {
        this.game = null;
        System.gc();

        // The new scoreboard has no match in progress (innings -1), and its over limit is chosen
        // by settings index 3.
        this.game = new Scoreboard(-1,MathTables.overLimits[this.settings[3]],this.settings[4]);

        // A fresh scoreboard has no team names, so the localized names are set again.
        this.game.teamNames = new String[] {
        		Localization.strings[68], Localization.strings[69], Localization.strings[70],
        		Localization.strings[71], Localization.strings[72], Localization.strings[73],
        		Localization.strings[74], Localization.strings[75], Localization.strings[76]
        	};
    }

    /**
     * Fills settings from the settings store, then reads and deletes the continue store, writing a
     * saved match into game. A RecordStoreException stops the load, and values not yet read keep
     * what they had.
     */
    private void loadState()
    {
        try
        {
            this.recordStore = RecordStore.openRecordStore("IdCricketSettings",true);

            if(this.recordStore.getNumRecords() == 0)
            {
                // Tells saveState to add the first record rather than overwrite record 1.
                this.settingsRecordExists = false;
            }
            else
            {
                byte[] data;

                if((data = this.recordStore.getRecord(1)) != null)
                {
                    try
                    {
                        ByteArrayInputStream bais = new ByteArrayInputStream(data);
                        DataInputStream dis = new DataInputStream(bais);

                        // Reads as many ints as settings holds. A shorter record makes readInt
                        // throw EOFException, caught below, so later entries keep their values.
                        // For example, 3 stored ints with 5 settings update indexes 0 to 2 only.
                        for(int i = 0; i < this.settings.length; ++i)
                            this.settings[i] = dis.readInt();
                        dis.close();
                    }
                    catch(IOException excpt)
                    {
                    }

                }
            }
            this.recordStore.closeRecordStore();
            this.recordStore = null;



            this.recordStore = RecordStore.openRecordStore("IdCricketContinue",true);

            if(this.recordStore.getNumRecords() != 0)
            {
                byte[] data;

                if((data = this.recordStore.getRecord(1)) != null)
                {
                    try
                    {
                        ByteArrayInputStream bais = new ByteArrayInputStream(data);
                        DataInputStream dis = new DataInputStream(bais);

                        // Fields are read in exactly the order saveState writes them; changing one
                        // side alone shifts every later value.
                        this.selectedIndex = dis.readInt();

                        this.game.innings = dis.readInt();
                        this.game.limit = dis.readInt();
                        this.game.matchType = dis.readInt();

                        this.game.teamIndex[0] = dis.readInt();
                        this.game.teamIndex[1] = dis.readInt();

                        this.game.runs[0] = dis.readInt();
                        this.game.runs[1] = dis.readInt();

                        this.game.wickets[0] = dis.readInt();
                        this.game.wickets[1] = dis.readInt();

                        this.game.ballCount[0] = dis.readInt();
                        this.game.ballCount[1] = dis.readInt();

                        this.game.extras[0] = dis.readInt();
                        this.game.extras[1] = dis.readInt();

                        this.savedScore = dis.readInt();
                        this.game.teamBIndex = dis.readInt();
                        this.game.teamAIndex = dis.readInt();

                        dis.close();
                    }
                    catch(IOException excpt)
                    {
                    }

                }
            }
            this.recordStore.closeRecordStore();
            this.recordStore = null;

            // Deleted after reading so the saved match is restored only once; saveState writes it
            // again while a match is in progress.
            RecordStore.deleteRecordStore("IdCricketContinue");
        }
        catch(RecordStoreException excpt)
        {
        }
    }

    public final void saveState()
    {
        try
        {
            // Both stores are opened with create enabled, so the first save creates them.
            this.recordStore = RecordStore.openRecordStore("IdCricketSettings",true);

            byte[] data;

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            DataOutputStream dos = new DataOutputStream(baos);

            try
            {
                // Same count and order of ints that loadState reads back.
                for(int i = 0; i < this.settings.length; ++i)
                    dos.writeInt(this.settings[i]);
                data = baos.toByteArray();
                dos.close();
            }
            catch (IOException exc)
            {
                // An IOException becomes a RecordStoreException, so the outer catch abandons the
                // whole save, the continue record included.
                throw new RecordStoreException();
            }

            if(this.settingsRecordExists)
            {
                // Overwrites record 1, the record loadState reads.
                this.recordStore.setRecord(1,data,0,data.length);
            }
            else
            {
                this.recordStore.addRecord(data,0,data.length);
                this.settingsRecordExists = true;
            }
            this.recordStore.closeRecordStore();
            this.recordStore = null;


            // The continue store holds only the match in progress: an earlier record is dropped
            // first, and with no match in progress nothing is written, so the next loadState
            // restores nothing.
            try
            {
                RecordStore.deleteRecordStore("IdCricketContinue");
            }
            catch(RecordStoreException excpt)
            {
            }

            if(this.game.innings == -1)
                return;


            this.recordStore = RecordStore.openRecordStore("IdCricketContinue",true);

            ByteArrayOutputStream continue_baos = new ByteArrayOutputStream();

            DataOutputStream continue_dos = new DataOutputStream(continue_baos);

            try
            {
                // Order must match the reads in loadState field for field.
                continue_dos.writeInt(this.selectedIndex);

                continue_dos.writeInt(this.game.innings);
                continue_dos.writeInt(this.game.limit);
                continue_dos.writeInt(this.game.matchType);

                continue_dos.writeInt(this.game.teamIndex[0]);
                continue_dos.writeInt(this.game.teamIndex[1]);

                continue_dos.writeInt(this.game.runs[0]);
                continue_dos.writeInt(this.game.runs[1]);

                continue_dos.writeInt(this.game.wickets[0]);
                continue_dos.writeInt(this.game.wickets[1]);

                continue_dos.writeInt(this.game.ballCount[0]);
                continue_dos.writeInt(this.game.ballCount[1]);

                continue_dos.writeInt(this.game.extras[0]);
                continue_dos.writeInt(this.game.extras[1]);

                continue_dos.writeInt(this.savedScore);

                continue_dos.writeInt(this.game.teamBIndex);
                continue_dos.writeInt(this.game.teamAIndex);

                data = continue_baos.toByteArray();
                continue_dos.close();
            }
            catch (IOException exc)
            {
                throw new RecordStoreException();
            }

            // The store was emptied above, so this is record 1, the one loadState reads.
            this.recordStore.addRecord(data,0,data.length);
            this.recordStore.closeRecordStore();
            this.recordStore = null;
        }
        catch(RecordStoreException excpt)
        {
        	
        }
    }
}
