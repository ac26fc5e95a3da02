/*
 * A three-entry table of best results, drawn as a full-screen canvas and persisted in the RMS
 * store "IdCricketHof". The constructor loads the stored records, or sets defaults when the store
 * is empty. qualifies and insertRecord keep the slots ordered, and saveRecords writes them back as
 * records 1 to 3. show loads the photo and sprite, makes the screen current and registers run with
 * the scheduler so the screen is repainted. The first key mapped to 2 after a paint calls exit,
 * which frees those resources and unregisters before opening the next screen. Each slot is an
 * index into six parallel int arrays of length 4; index 3 only receives the entry pushed off the
 * bottom by insertRecord and is never drawn or saved.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class HallOfFame extends BaseScreen implements Runnable {
    /**
     * painting starts true so keys are ignored until the first paint has finished.
     */
    public HallOfFame(App app) {
        super(app);
        setFullScreenMode(true);
        newRecords = false;
        loadRecords();
        painting = true;
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        super.drawFrame(g, true);
        if (photo != null) {
            // BOTTOM | RIGHT pins the photo to the bottom-right corner.
            g.drawImage(photo, MathTables.screenSize[0], MathTables.screenSize[1], Graphics.BOTTOM | Graphics.RIGHT);
        }

        GraphicsUtil.drawLabel(g, Localization.strings[2], MathTables.screenSize[0] / 2, MathTables.borderSizes[1], Graphics.TOP | Graphics.HCENTER);

        g.setColor(0xFFFFFF);
        // Rows start at y 60. Each row is a line of two flags with the separator text, then a
        // score line below it.
        int currentY = 60;

        for (int i = 0; i < 3; i++) {
			// Rank text such as "1." is drawn half a font height above the row's y.
			StringBuffer currentLine = new StringBuffer().append(String.valueOf(i + 1)).append(".");
			GraphicsUtil.drawOutlinedText(g, currentLine.toString(), false, 10, currentY - g.getFont().getHeight() / 2, Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 0);

			// Flags start after the width of "0.  ", so they line up for every rank.
			int currentX = 10 + g.getFont().stringWidth("0.  ");

            // The slot's teamA and teamB values are used as frame indices of the flag sprite.
            this.fallAnimation.drawFrame(g, currentX, currentY, this.teamA[i]);
            currentX += this.fallAnimation.frameWidth;

            String vsText = "  " + Localization.strings[83] + "  ";
			GraphicsUtil.drawOutlinedText(g, vsText, false, currentX, currentY - g.getFont().getHeight() / 2, Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 0);

			currentX += g.getFont().stringWidth(vsText);

            this.fallAnimation.drawFrame(g, currentX, currentY, this.teamB[i]);

            int scoreY = currentY + (this.fallAnimation.frameHeight - 2);
            // The second line is centred (TOP | HCENTER): playerRuns under the first frame, "-" under
            // the separator, opponentRuns under the second frame.
            int scoreX = 10 + (g.getFont().stringWidth("0.  ") + this.fallAnimation.frameWidth / 2);

			GraphicsUtil.drawOutlinedText(g, String.valueOf(this.playerRuns[i]), false, scoreX, scoreY - g.getFont().getHeight() / 2, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0);

			// Centre of the separator text. With a 20 px wide "0.  ", a 9 px frame and a 40 px
			// separator, scoreX is 10+20+9+20 = 59.
			scoreX = 10 + g.getFont().stringWidth("0.  ")
				   + (this.fallAnimation.frameWidth
				   + g.getFont().stringWidth("  " + Localization.strings[83] + "  ") / 2);

			GraphicsUtil.drawOutlinedText(g, "-", false, scoreX, scoreY - g.getFont().getHeight() / 2, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0);

            // Centre of the second flag. With the same widths this is 10+20+9+40+4 = 83.
            scoreX = 10 + g.getFont().stringWidth("0.  ")
					+ this.fallAnimation.frameWidth
					+ (g.getFont().stringWidth("  " + Localization.strings[83] + "  ")
					+ this.fallAnimation.frameWidth / 2);

			GraphicsUtil.drawOutlinedText(g, String.valueOf(this.opponentRuns[i]), false, scoreX, scoreY - g.getFont().getHeight() / 2, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0);

            // With frameHeight 9 and a 16 px font, row 1 has scoreY 60+7 = 67, and the next row
            // starts at 67+10+16 = 93.
            currentY = scoreY + (10 + g.getFont().getHeight());
        }

        GraphicsUtil.drawEdgeLabels(g, null, Localization.strings[27]);
        painting = false;
    }

    protected final void keyPressed(int keyCode) {
        if (painting) {
            return;
        }
        // Only the key that keyMapper maps to 2 leaves the screen, and the same value is passed to
        // openScreen.
        if (super.app.keyMapper.lookup(keyCode) == 2) {
            exit(2);
        }
    }

    /**
     * Returns false whenever playerRuns is not above opponentRuns. It beats a slot with larger
     * playerRuns, or with equal playerRuns and fewer playerWickets.
     */
    private boolean isQualifying(int index, int playerRuns, int opponentRuns, int playerWickets) {
        if (playerRuns <= opponentRuns) {
            return false;
        }
        if (playerRuns > this.playerRuns[index]) {
            return true;
        }
        if (playerRuns == this.playerRuns[index] && playerWickets < this.playerWickets[index]) {
            return true;
        }
        return false;
    }

    /**
     * Compares only against the last slot (index 2); opponentWickets plays no part.
     */
    public final boolean qualifies(int playerRuns, int opponentRuns, int playerWickets, int opponentWickets) {
        return isQualifying(2, playerRuns, opponentRuns, playerWickets);
    }

    /**
     * The loop walks up from slot 2, moving each beaten slot down one place, and stops at the
     * first slot the new result does not beat; pos+1 is then the free slot. For example, beating
     * slots 2 and 1 but not 0 moves them to 3 and 2, leaves pos at 0, and inserts at 1. Beating
     * none leaves pos at 2 and changes nothing. Moving slot 2 writes index 3, which is why the
     * arrays have four entries.
     */
    public final void insertRecord(int teamA, int teamB, int playerRuns, int opponentRuns, int playerWickets,
                                   int opponentWickets) {
        int pos;
        for (pos = 2; pos >= 0 && isQualifying(pos, playerRuns, opponentRuns, playerWickets); pos--) {
            this.teamA[pos + 1] = this.teamA[pos];
            this.teamB[pos + 1] = this.teamB[pos];
            this.playerRuns[pos + 1] = this.playerRuns[pos];
            this.opponentRuns[pos + 1] = this.opponentRuns[pos];
            this.playerWickets[pos + 1] = this.playerWickets[pos];
            this.opponentWickets[pos + 1] = this.opponentWickets[pos];
        }
        if (pos < 2) {
            int insertAt = pos + 1;
            this.teamA[insertAt] = teamA;
            this.teamB[insertAt] = teamB;
            this.playerRuns[insertAt] = playerRuns;
            this.opponentRuns[insertAt] = opponentRuns;
            this.playerWickets[insertAt] = playerWickets;
            this.opponentWickets[insertAt] = opponentWickets;
        }
    }

    /**
     * Defaults give playerRuns of 15, 10 and 5. newRecords makes the next save add records
     * instead of overwriting them.
     */
    private void resetRecords() {
        for (int i = 0; i < 3; i++) {
            this.teamA[i] = 0;
            this.teamB[i] = 7;
            this.playerRuns[i] = (3 - i) * 10 / 2;
            this.opponentRuns[i] = 0;
            this.playerWickets[i] = 4;
            this.opponentWickets[i] = 0;
        }
        newRecords = true;
    }

    private void loadRecords() {
        try {
            // true creates the store if it is missing. An empty store gets the defaults and
            // newRecords, so the first save adds records rather than setting IDs that do not exist
            // yet.
            store = RecordStore.openRecordStore("IdCricketHof", true);
            if (store.getNumRecords() == 0) {
                resetRecords();
            } else {
                for (int i = 0; i < 3; i++) {
                    byte[] data;
                    // Slot i is read from record ID i+1, the same mapping saveRecords uses.
                    // getRecord returns null for a record with no data, which leaves that slot
                    // unchanged.
                    if ((data = store.getRecord(i + 1)) != null) {
                        // A record shorter than six ints ends in an IOException that is ignored,
                        // keeping whatever fields were read before it.
                        try {
                            ByteArrayInputStream bais = new ByteArrayInputStream(data);
                            DataInputStream dis = new DataInputStream(bais);
                            this.teamA[i] = dis.readInt();
                            this.teamB[i] = dis.readInt();
                            this.playerRuns[i] = dis.readInt();
                            this.opponentRuns[i] = dis.readInt();
                            this.playerWickets[i] = dis.readInt();
                            this.opponentWickets[i] = dis.readInt();
                            dis.close();
                        } catch (IOException e) {
                            // Ignore
                        }
                    }
                }
            }
            // The store is closed after every load and reopened by each save, so store is null
            // between calls.
            closeStore();
        } catch (RecordStoreException e) {
            System.out.println("Error: Load TOP5");
            closeStore();
        }
    }

    /**
     * Safe to call repeatedly: it does nothing when store is already null. Close failures are
     * ignored and store is cleared.
     */
    private void closeStore() {
        if (store == null) {
            return;
        }
        try {
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        store = null;
    }

    /**
     * Each slot becomes 24 bytes of six big-endian ints. An IOException is turned into a
     * RecordStoreException so the outer handler still closes the store. newRecords is cleared only
     * after all three writes succeed, so later saves overwrite record IDs 1 to 3.
     */
    public final void saveRecords() {
        try {
            store = RecordStore.openRecordStore("IdCricketHof", true);
            for (int i = 0; i < 3; i++) {
                byte[] data;
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    dos.writeInt(this.teamA[i]);
                    dos.writeInt(this.teamB[i]);
                    dos.writeInt(this.playerRuns[i]);
                    dos.writeInt(this.opponentRuns[i]);
                    dos.writeInt(this.playerWickets[i]);
                    dos.writeInt(this.opponentWickets[i]);
                    data = baos.toByteArray();
                    dos.close();
                } catch (IOException e) {
                    System.out.println("IOEXception !!");
                    throw new RecordStoreException();
                }
                if (newRecords) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(i + 1, data, 0, data.length);
                }
            }
            newRecords = false;
            closeStore();
        } catch (RecordStoreException e) {
            System.out.println("Error: Save TOP5");
            closeStore();
        }
    }

    /**
     * Called by app.scheduler after show registers it; each call only requests a repaint.
     */
    public final void run() {
        repaint();
    }

    /**
     * The photo and sprite are reloaded on each show because exit drops them.
     */
    public final void show() {
        photo = GraphicsUtil.loadImage("hof");
        fallAnimation = new SpriteAnimation("fall", 1000, 9, 9,  MathTables.flagFrames);
        super.app.display.setCurrent(this);
        super.app.scheduler.addTask(this, 50);
    }

    /**
     * Drops the images and closes the store, then unregisters from the scheduler before
     * openScreen, so run no longer repaints this screen once another is current.
     */
    private void exit(int target) {
        photo = null;
        fallAnimation = null;
        closeStore();
        System.gc();
        super.app.scheduler.removeTask(this);
        super.app.openScreen(target);
    }

    /**
     * Null when the "hof" image fails to load; paint then skips it.
     */
    private Image photo;
    private int[] opponentRuns = new int[4];
    private int[] playerWickets = new int[4];

    /**
     * True from construction until a paint completes. keyPressed ignores input while it is set.
     */
    private boolean painting;

    private int[] teamB = new int[4];
    private int[] playerRuns = new int[4];
    private int[] teamA = new int[4];
    private SpriteAnimation fallAnimation;
    /**
     * When true, the next saveRecords uses addRecord instead of setRecord.
     */
    private boolean newRecords;
    private RecordStore store;
    private int[] opponentWickets = new int[4];
}
