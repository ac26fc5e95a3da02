import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Shows three entries. The arrays hold 4 so insertRecord can shift the last entry into slot 3,
 * which is never shown or saved.
 */
public final class HallOfFame extends BaseScreen implements Runnable {
    public HallOfFame(App app) {
        super(app);
        setFullScreenMode(true);
        newRecords = false;
        loadRecords();
        // Stays true until the first paint completes, so keys are ignored before the table is
        // visible.
        painting = true;
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        super.drawFrame(g, true);
        if (photo != null) {
            // Anchor 40 (RIGHT | BOTTOM) pins the photo to the bottom-right corner.
            g.drawImage(photo, MathTables.screenSize[0], MathTables.screenSize[1], 40);
        }

        GraphicsUtil.drawLabel(g, Localization.strings[2], MathTables.screenSize[0] / 2, MathTables.borderSizes[1], 17);

        g.setColor(0xFFFFFF);
        int currentY = 60;

        for (int i = 0; i < 3; i++) {
			StringBuffer currentLine = new StringBuffer().append(String.valueOf(i + 1)).append(".");
			GraphicsUtil.drawOutlinedText(g, currentLine.toString(), false, 10, currentY - g.getFont().getHeight() / 2, 20, 16777215, 0);

			// The width of "0.  " fixes the rank column, so rows align whatever the rank digit.
			int currentX = 10 + g.getFont().stringWidth("0.  ");

            this.fallAnimation.drawFrame(g, currentX, currentY, this.runs[i]);
            currentX += this.fallAnimation.frameWidth;

            String teamBLine = new StringBuffer().append("  ").append(Localization.strings[83]).append("  ").toString();
			GraphicsUtil.drawOutlinedText(g, teamBLine, false, currentX, currentY - g.getFont().getHeight() / 2, 20, 16777215, 0);

			currentX += g.getFont().stringWidth(teamBLine);

            this.fallAnimation.drawFrame(g, currentX, currentY, this.wickets[i]);

            int oversY = currentY + (this.fallAnimation.frameHeight - 2);
            // The second line is centred (anchor 17): overs under the first frame, "-" under the
            // separator, ballsFaced under the second frame.
            int oversX = 10 + (g.getFont().stringWidth("0.  ") + this.fallAnimation.frameWidth / 2);

			GraphicsUtil.drawOutlinedText(g, String.valueOf(this.overs[i]), false, oversX, oversY - g.getFont().getHeight() / 2, 17, 16777215, 0);

			oversX = 10 + g.getFont().stringWidth("0.  ")
				   + (this.fallAnimation.frameWidth
				   + g.getFont().stringWidth(new StringBuffer().append("  ")
				   .append(Localization.strings[83]).append("  ").toString()) / 2);

			GraphicsUtil.drawOutlinedText(g, "-", false, oversX, oversY - g.getFont().getHeight() / 2, 17, 16777215, 0);

            oversX = 10 + g.getFont().stringWidth("0.  ")
					+ this.fallAnimation.frameWidth
					+ (g.getFont().stringWidth(new StringBuffer().append("  ")
					.append(Localization.strings[83]).append("  ").toString())
					+ this.fallAnimation.frameWidth / 2);

			GraphicsUtil.drawOutlinedText(g, String.valueOf(this.ballsFaced[i]), false, oversX, oversY - g.getFont().getHeight() / 2, 17, 16777215, 0);

            currentY = oversY + (10 + g.getFont().getHeight());
        }

        GraphicsUtil.drawEdgeLabels(g, null, Localization.strings[27]);
        // Keys are accepted only after this.
        painting = false;
    }

    protected final void keyPressed(int keyCode) {
        if (painting) {
            return;
        }
        if (super.app.keyMapper.lookup(keyCode) == 2) {
            exit(2);
        }
    }

    /**
     * Returns false whenever overs is not above ballsFaced. It beats a slot with larger overs, or
     * with equal overs and fewer dismissals.
     */
    private boolean isQualifying(int index, int overs, int ballsFaced, int dismissals) {
        if (overs <= ballsFaced) {
            return false;
        }
        if (overs > this.overs[index]) {
            return true;
        }
        if (overs == this.overs[index] && dismissals < this.dismissals[index]) {
            return true;
        }
        return false;
    }

    /**
     * Tests against slot 2, the lowest entry shown.
     */
    public final boolean qualifies(int runs, int wickets, int overs, int ballsFaced) {
        return isQualifying(2, runs, wickets, overs);
    }

    /**
     * Insertion from the bottom. Each beaten slot moves down one place. If slots 2 and 1 are
     * beaten but not 0, the record lands in 1, the old 1 moves to 2, and the old 2 goes to unseen
     * slot 3.
     */
    public final void insertRecord(int runs, int wickets, int overs, int ballsFaced, int dismissals,
                                   int notOuts) {
        int pos;
        // Stops at the first slot not beaten, so the table must stay ordered best first.
        for (pos = 2; pos >= 0 && isQualifying(pos, overs, ballsFaced, dismissals); pos--) {
            this.runs[pos + 1] = this.runs[pos];
            this.wickets[pos + 1] = this.wickets[pos];
            this.overs[pos + 1] = this.overs[pos];
            this.ballsFaced[pos + 1] = this.ballsFaced[pos];
            this.dismissals[pos + 1] = this.dismissals[pos];
            this.notOuts[pos + 1] = this.notOuts[pos];
        }
        if (pos < 2) {
            int insertAt = pos + 1;
            this.runs[insertAt] = runs;
            this.wickets[insertAt] = wickets;
            this.overs[insertAt] = overs;
            this.ballsFaced[insertAt] = ballsFaced;
            this.dismissals[insertAt] = dismissals;
            this.notOuts[insertAt] = notOuts;
        }
    }

    /**
     * Defaults give overs of 15, 10 and 5. newRecords makes the next save add records instead of
     * overwriting them.
     */
    private void resetRecords() {
        for (int i = 0; i < 3; i++) {
            this.runs[i] = 0;
            this.wickets[i] = 7;
            this.overs[i] = (3 - i) * 10 / 2;
            this.ballsFaced[i] = 0;
            this.dismissals[i] = 4;
            this.notOuts[i] = 0;
        }
        newRecords = true;
    }

    /**
     * Record ids 1 to 3 map to slots 0 to 2. Each record holds six ints in the same order
     * saveRecords writes them. A short record keeps the fields read before the failure.
     */
    private void loadRecords() {
        try {
            store = RecordStore.openRecordStore("IdCricketHof", true);
            if (store.getNumRecords() == 0) {
                resetRecords();
            } else {
                for (int i = 0; i < 3; i++) {
                    byte[] data;
                    if ((data = store.getRecord(i + 1)) != null) {
                        try {
                            ByteArrayInputStream bais = new ByteArrayInputStream(data);
                            DataInputStream dis = new DataInputStream(bais);
                            this.runs[i] = dis.readInt();
                            this.wickets[i] = dis.readInt();
                            this.overs[i] = dis.readInt();
                            this.ballsFaced[i] = dis.readInt();
                            this.dismissals[i] = dis.readInt();
                            this.notOuts[i] = dis.readInt();
                            dis.close();
                        } catch (IOException e) {
                            // Ignore
                        }
                    }
                }
            }
            closeStore();
        } catch (RecordStoreException e) {
            System.out.println("Error: Load TOP5");
            closeStore();
        }
    }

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
     * The first save after a reset appends, since new RMS stores number records from 1. Later
     * saves overwrite ids 1 to 3.
     */
    public final void saveRecords() {
        try {
            store = RecordStore.openRecordStore("IdCricketHof", true);
            for (int i = 0; i < 3; i++) {
                byte[] data;
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    dos.writeInt(this.runs[i]);
                    dos.writeInt(this.wickets[i]);
                    dos.writeInt(this.overs[i]);
                    dos.writeInt(this.ballsFaced[i]);
                    dos.writeInt(this.dismissals[i]);
                    dos.writeInt(this.notOuts[i]);
                    data = baos.toByteArray();
                    dos.close();
                } catch (IOException e) {
                    System.out.println("IOEXception !!");
                    // Rethrown as RecordStoreException so the single outer catch also closes the
                    // store.
                    throw new RecordStoreException();
                }
                if (newRecords) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(i + 1, data, 0, data.length);
                }
            }
            // Cleared only once all three records are written.
            newRecords = false;
            closeStore();
        } catch (RecordStoreException e) {
            System.out.println("Error: Save TOP5");
            closeStore();
        }
    }

    public final void run() {
        repaint();
    }

    /**
     * Loads the resources on every show, and exit drops them again.
     */
    public final void show() {
        photo = GraphicsUtil.loadImage("hof");
        fallAnimation = new SpriteAnimation("fall", 1000, 9, 9,  MathTables.flagFrames);
        super.app.display.setCurrent(this);
        super.app.scheduler.addTask(this, 50);
    }

    /**
     * Releases images and the store before leaving the scheduler and switching screens.
     */
    private void exit(int target) {
        photo = null;
        fallAnimation = null;
        closeStore();
        System.gc();
        super.app.scheduler.removeTask(this);
        super.app.openScreen(target);
    }

    private Image photo;
    private int[] ballsFaced = new int[4];
    private int[] dismissals = new int[4];

    private boolean painting;

    private int[] wickets = new int[4];
    private int[] overs = new int[4];
    private int[] runs = new int[4];
    private SpriteAnimation fallAnimation;
    private boolean newRecords;
    private RecordStore store;
    private int[] notOuts = new int[4];
}
