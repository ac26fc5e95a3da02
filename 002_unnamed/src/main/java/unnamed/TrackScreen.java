/*
 * Displays one recording and turns keys into numeric commands. load fetches the layout elements
 * and must run first. bind then fills the display attributes from the track, removes commands and
 * table rows that do not apply, and finds the cover position by painting once off-screen. onStart
 * may then start a CoverArtLoader to supply the cover later. handleKey maps soft keys, back and
 * navigation to command codes for handleCommand, which either changes the menu state or calls the
 * app, and menuOpen decides whether paint shows the command list or the help bar.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import motorola.motoid.MotoID;

/**
 * Shows one recording entry: cover art, date, time, song and artist attributes, up to two product
 * links, and a command list that appears only while the menu is open.
 */
public class TrackScreen extends Screen
{
    /**
     * Slot i of linkUrls fills the attribute named productTokens[i].
     */
    private static final String[] productTokens =
    {
        "{first-product}", "{second-product}"
    };

    private RecordingEntry track;
    private TagCache loader;

    // Resources
    private Element titleBar;
    private Element helpBar;
    private Element menuView;
    private Element controlBar;
    private ItemList2 commands;
    private ListLayout detailTable;

    private Image coverArt;
    /**
     * coverX stays -1 until bind finds the cover element, and paint draws no cover while it is -1.
     */
    private int coverX;
    private int coverY;
    /**
     * Graphics anchor flags copied from the cover element, used both to shift the cover by pad and
     * to draw it.
     */
    private int coverAnchor;

    private String[] linkUrls;
    private boolean menuOpen;
    /**
     * Set by onStart, and cleared from the loader thread through clearCoverLoader.
     */
    private CoverArtLoader coverThread = null;

    public final void load() throws IOException
    {
        // Clearing this means a reloaded screen shows no cover until bind or the loader supplies
        // one.
        this.coverArt = null;

        this.coverY =
        (this.coverX = -1);

        this.titleBar = display.loadResourceAttributed((short)287);
        // detailTable lives inside titleBar and commands inside controlBar, so each is looked up
        // after its parent has loaded.
        this.detailTable = this.titleBar.findTable();
        this.detailTable.scrollDelay = 10;
        this.detailTable.scrollSpeed = 2;

        this.helpBar = display.loadResourceAttributed((short)288);
        this.menuView = display.loadResource((short)260);
        this.controlBar = display.loadResourceAttributed((short)516);
        this.commands = this.controlBar.findList();

        this.menuOpen = false;
    }

    public final void onStop()
    {
        // read once, as the loader clears the field when it ends
        final CoverArtLoader thread = this.coverThread;
        if (thread != null) {
            // The loader does not log an InterruptedException.
            thread.interrupt();
        }
    }

    /**
     * Needs load to have run first, since it uses commands, detailTable and titleBar. A null track
     * or payload throws Error before any field is set.
     */
    public final void bind(TagCache loader, RecordingEntry track)
    {
        byte[] data;
        if (track == null) {
            throw new Error("invalid tag (null)");
        }
        else if (track.payload == null) {
            throw new Error("invalid tag track (null)");
        }
        this.track = track;
        this.loader = loader;

        // A thumbnail already on the track is reused; otherwise the loader's saved bytes are
        // decoded here. If decoding fails, the thumbnail stays null, and onStart starts a thread
        // to try again.
        if (this.track.thumbnail != null)
        {
            // Use cached cover art
            this.coverArt = this.track.thumbnail;
        }
        else if ((data = loader.loadCoverArt(track)) != null) {
            try {
                this.coverArt =
                (this.track.thumbnail =
                Image.createImage(data, 0, data.length));
            }
            catch (Exception ex) {
                app.log(this, "failed to decode cover art: " + ex.getClass().getName());
                ex.printStackTrace();
            }
        }

        // Update attributes
        display.setAttribute("{tag-date}",    this.track.formatDate());
        display.setAttribute("{tag-time}",    this.track.formatTime());
        display.setAttribute("{song-name}",   track.payload.describe());
        display.setAttribute("{artist-name}", track.payload.joinArtists());

        // An index size of 0 removes 8243, the command that shows the track list; a track number
        // of -1 removes 8244, the command that deletes the tag.
        if (loader.indexSize == 0) {
            this.commands.removeByKey((short)8243);
        }
        if (track.number == -1) {
            this.commands.removeByKey((short)8244);
        }

        this.linkUrls = new String[2];

        int i;
        for (i = 0; i < 2; ++i) {
            this.linkUrls[i] = null;
        }

        int count;
        if ((count = track.payload.addonCount()) > 0)
        {
            int linkIndex = 0;

            // Only URL add-ons fill slots, at most two. For add-ons [text, URL a, URL b, URL c], a
            // takes slot 0, b takes slot 1 and c is ignored. The label is kept as the URL, and the
            // content name is what is shown.
            for (i = 0; i < count && linkIndex < 2; ++i) {
                AddonBean addon;
                if ((addon = track.payload.getAddon(i)).isUrl()) {
                    this.linkUrls[linkIndex] = addon.label;
                    // productTokens and linkUrls share the same index, so each token matches its
                    // slot.
                    display.setAttribute(productTokens[linkIndex], addon.content.name);
                    ++linkIndex;
                }
            }
        }

        // A link command stays only if the client supports it and its link slot is filled, so
        // the same key can be removed more than once below.
        if (!MotoID.getClient().linkCommands) {
            this.commands.removeByKey((short)8241);
            this.commands.removeByKey((short)8242);
        }

        if (!MotoID.getClient().linkList) {
            this.detailTable.removeItem((short)8249);
            this.detailTable.removeItem((short)8250);
        }

        // Slot 0 owns command 8241 and table row 8249; slot 1 owns 8242 and 8250.
        if (this.linkUrls[0] == null) {
            this.commands.removeByKey((short)8241);
            this.detailTable.removeItem((short)8249);
        }

        if (this.linkUrls[1] == null) {
            this.commands.removeByKey((short)8242);
            this.detailTable.removeItem((short)8250);
        }

        // Runs after every removal and before overflowed is read below.
        this.detailTable.relayout();

        final Element cover;
        if ((cover = this.titleBar.findByName("{cover-art}")) != null)
        {
            // Position tracking is on only for the off-screen paint; the finally turns it off even
            // when the paint or a resource lookup fails.
            Element.setTrackPositions(true);

            int pad;

            try {
                final int maxSize = MotoID.getResources().getInt((short)22);
                final ArchiveEntry placeholder = MotoID.getResources().getArchiveEntry((short)16897);

                // pad is half the gap between the placeholder width and the maximum cover size; a
                // 60-pixel placeholder with maxSize 48 gives pad 6.
                pad = (placeholder.createImage().getWidth() - maxSize) / 2;

                // The 1x1 image only supplies a Graphics to paint into; nothing painted on it is
                // shown.
                Image im = Image.createImage(1, 1);
                Graphics g = im.getGraphics();

                // Paint once off-screen so the element positions get computed
                this.titleBar.paintLocalized(g, display.attributes);

                this.coverAnchor = cover.flags;
                this.coverY =
                (this.coverX = cover.screenX);

                this.coverY = cover.screenY;

                // The cover moves inward by pad from its anchored edge: LEFT and TOP add, RIGHT
                // and BOTTOM subtract, and an axis with neither flag stays put. With screenX 10, a
                // LEFT anchor and pad 6, coverX becomes 16.
                if (TextUtil.hasFlag(this.coverAnchor, Graphics.LEFT)) {
                    this.coverX += pad;
                }
                else if (TextUtil.hasFlag(this.coverAnchor, Graphics.RIGHT)) {
                    this.coverX -= pad;
                }

                if (TextUtil.hasFlag(this.coverAnchor, Graphics.TOP)) {
                    this.coverY += pad;
                }
                else if (TextUtil.hasFlag(this.coverAnchor, Graphics.BOTTOM)) {
                    this.coverY -= pad;
                }
            }
            catch (Exception ex) {
                app.log(this, "failed making cover art: " + ex.getMessage());
                ex.printStackTrace();
            }
            finally {
                Element.setTrackPositions(false);
                // Runs after the temporary image and placeholder are no longer referenced.
                MemoryHelper.collectGarbage();
            }
        }

        // Scrolling starts only when the table cannot show all items, and getDelay gives 10 in that
        // case.
        if (this.detailTable.overflowed) {
            display.startTransition(this.getDelay());
        }
    }

    /**
     * A loader starts only when no thumbnail is cached and the payload's data kind is not "none";
     * the thread later sets the cover through setCoverArt.
     */
    public final void onStart()
    {
        if (this.track.thumbnail != null) {
            return;
        }

        if (!this.track.payload.getDataKind().equals("none")) {
            this.coverThread = new CoverArtLoader(this, this, this.track);
        }
    }

    public final void paint(Graphics graphics)
    {
        this.titleBar.paintLocalized(graphics, display.attributes);

        // The cover is drawn over titleBar only when bind found a position and an image exists,
        // and the image may arrive later from the loader thread.
        if (this.coverX != -1 && this.coverArt != null) {
            graphics.drawImage(this.coverArt, this.coverX, this.coverY, this.coverAnchor);
        }

        // With the menu open, menuView and the command bar replace helpBar.
        if (this.menuOpen)
        {
            this.menuView.paintLocalized(graphics, display.attributes);
            this.controlBar.paintLocalized(graphics, display.attributes);
        }
        else {
            this.helpBar.paintLocalized(graphics, display.attributes);
        }
    }

    /**
     * While the menu is open, soft-left and the actions FIRE, DOWN and UP drive the command list.
     * Only soft-left or FIRE runs the selected command.
     */
    public final boolean handleKey(int code, int action)
    {
        if (this.menuOpen)
        {
            if (code == display.softLeftKey
                || action == Canvas.FIRE
                || action == Canvas.DOWN
                || action == Canvas.UP)
            {
                // A true result from the list triggers an immediate repaint before the selected
                // command runs.
                if (this.commands.handleKey(action)) {
                    display.flushRepaint();
                }

                if (code == display.softLeftKey || action == Canvas.FIRE) {
                    // FIRE and soft-left pass the selected command key to handleCommand, whatever
                    // that key is.
                    this.handleCommand(0, 0, this.commands.getSelectedKey());
                }
                // DOWN and UP are consumed here, so they never reach the detail table while the
                // menu is open.
                return true;
            }

            // Soft-right or back while the menu is open closes it through 2570.
            if (code == display.softRightKey || code == display.backKey)
            {
                this.handleCommand(0, 0, (short)2570);
                return true;
            }
        }

        // Table navigation applies only when the client lists links inline and the table has focus.
        if (MotoID.getClient().linkList && this.detailTable.hasFocus) {
            if (action == Canvas.FIRE || action == Canvas.DOWN || action == Canvas.UP) {
                if (this.detailTable.move(action)) {
                    display.flushRepaint();
                }

                if (action == Canvas.FIRE) {
                    // FIRE on a table row runs that row's id as a command.
                    this.handleCommand(0, 0, this.detailTable.getSelectedId());
                }
                return true;
            }
        }

        if (code == display.softRightKey)
        {
            // Soft-right with the menu closed starts a recording through 2563.
            this.handleCommand(0, 0, (short)2563);
            return true;
        }

        if (code == display.softLeftKey)
        {
            // Soft-left with the menu closed opens the menu through 2561.
            this.handleCommand(0, 0, (short)2561);
            return true;
        }

        // Back with the menu closed reuses 8243, the same command that opens the track list.
        if (code == display.backKey)
        {
            this.handleCommand(0, 0, (short)8243);
            return true;
        }
        return false;
    }

    /**
     * x and y are not read. Returns false only for codes that no case matches.
     */
    public final boolean handleCommand(int x, int y, short command)
    {
        // 2569 stands for the command selected in the list, so it is replaced by that key before
        // the switch.
        if (command == 2569) {
            command = this.commands.getSelectedKey();
        }

        switch (command)
        {
            // Marks the exit entry as selected, pulses 2569 and closes the menu; confirmExit then
            // clears 8246 and shows the exit confirmation, and 2569 is cleared last.
            case 8246:
                this.commands.selectByKey((short)8246);
                display.pulseFlag((short)2569);
                this.closeMenu();
                this.confirmExit((short)8246);
                display.setShortAttribute((short)2569, null);
                break;

            case 2563:
                this.startRecording((short)2563);
                break;

            case 8244:
                this.commands.selectByKey((short)8244);
                display.pulseFlag((short)2569);
                // Waits for the running transition to finish before the tag is deleted.
                GameCanvas.awaitTransition();
                app.deleteTag(this.track);
                break;

            case 8243:
                this.commands.selectByKey((short)8243);
                display.pulseFlag((short)2569);
                app.showTrackList();
                break;

            case 2561:
                display.pulseFlag((short)2561);
                // The command list is reset every time the menu opens.
                this.menuOpen = true;
                this.commands.reset();
                display.requestRepaint();
                break;

            case 2570:
                display.pulseFlag((short)2570);
                // This clears only menuOpen; closeMenu also clears the 2561 attribute.
                this.menuOpen = false;
                display.requestRepaint();
                break;

            case 8245:
                this.commands.selectByKey((short)8245);
                display.pulseFlag((short)2569);
                app.showInfoMenu();
                break;

            // Consumed with no action, so it still returns true.
            case 31126:
                break;

            // 8241 clears its attribute and falls into 8247, so both open slot 0 with the same
            // arguments; 8242 and 8248 do the same for slot 1.
            case 8241:
                display.setAttributeAndRepaint((short)8241, null);
                // fall through
            case 8247:
                app.openUrl(this.linkUrls[0], (short)0, 5);
                break;

            case 8242:
                display.setAttributeAndRepaint((short)8242, null);
                // fall through
            case 8248:
                app.openUrl(this.linkUrls[1], (short)0, 5);
                break;

            default:
                return false;
        }

        return true;
    }

    public final float getDelay()
    {
        // bind passes this value to startTransition when the table overflows.
        if (this.detailTable.overflowed) {
            return 10;
        }
        return 0;
    }

    public final void tick()
    {
        // Advances the table's scrolling once per tick.
        this.detailTable.tickScroll();
    }

    /**
     * Called from the loader thread after the cover is set; the repaint shows the cover, and the
     * null lets onStop skip a finished thread.
     */
    public final void clearCoverLoader()
    {
        display.requestRepaint();
        this.coverThread = null;
    }

    public final boolean isActive()
    {
        return true;
    }

    /**
     * Clears the 2561 attribute along with menuOpen, and requests no repaint itself.
     */
    private void closeMenu()
    {
        display.setShortAttribute((short)2561, null);
        this.menuOpen = false;
    }

    /**
     * Static accessors used by CoverArtLoader, which runs on its own thread.
     */
    public static TagCache getLoader(TrackScreen screen)
    {
        return screen.loader;
    }

    public static void setCoverArt(TrackScreen screen, Image value)
    {
        screen.coverArt = value;
    }
}
