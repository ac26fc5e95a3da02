/*
 * The menu paints each row's label with the current value read from app.settings; row index i
 * corresponds to settings[i]. Left and right change the values in place. After every key, the
 * sound setting in settings[1] is applied to SoundPlayer. Leaving saves the app state before the
 * next screen opens.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Settings menu. Row 0 opens the language screen, rows 1 and 2 toggle 0/1, and rows 3 and 4 cycle
 * 0..2. With matchInProgress only the first three rows exist.
 */
public final class MainMenu extends BaseScreen implements Runnable {

    private int selected = 0;
    private String[] items;
    private String title;
    private boolean showHint = true;
    private boolean closing = false;

    public MainMenu(App controller, boolean matchInProgress) {
        super(controller);
        setFullScreenMode(true);
        if (matchInProgress) {
            items = new String[]{Localization.strings[84], Localization.strings[20], Localization.strings[22]};
        } else {
            items = new String[]{Localization.strings[84], Localization.strings[20], Localization.strings[22], Localization.strings[23], Localization.strings[24]};
        }
        title = Localization.strings[1];
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());

        drawFrame(g, false);

        GraphicsUtil.drawLabel(g, title, MathTables.screenSize[0] / 2, MathTables.borderSizes[1], Graphics.TOP | Graphics.HCENTER);

        int fontH = g.getFont().getHeight();
        // labels[i][0] is the row text and labels[i][1] an optional second line. There are five
        // rows even when only three items exist.
        String[][] labels = new String[5][2];

        for (int i = 0; i < items.length; i++) {
            switch (i) {
                case 1:
                    // Rows 1 and 2 show strings[7] when the setting is 1 and strings[8] otherwise.
                    labels[i][0] = items[i] + " " + (super.app.settings[i] == 1 ? Localization.strings[7] : Localization.strings[8]);
                    break;
                case 2:
                    labels[i][0] = items[i] + " " + (super.app.settings[i] == 1 ? Localization.strings[7] : Localization.strings[8]);
                    break;
                case 3:
                    labels[i][0] = items[i] + " ";
                    switch (super.app.settings[i]) {
                        case 0:
                            labels[i][0] = labels[i][0] + Localization.strings[13];
                            break;
                        case 1:
                            labels[i][0] = labels[i][0] + Localization.strings[14];
                            break;
                        case 2:
                            labels[i][0] = labels[i][0] + Localization.strings[15];
                            break;
                    }
                    break;
                case 4:
                    // The value of this option is drawn on a second line
                    labels[i][0] = items[i] + " ";
                    switch (super.app.settings[i]) {
                        case 0:
                            labels[i][1] = Localization.strings[16];
                            break;
                        case 1:
                            labels[i][1] = Localization.strings[17];
                            break;
                        case 2:
                            labels[i][1] = Localization.strings[18];
                            break;
                    }
                    break;
                default:
                    labels[i][0] = items[i];
            }
        }

        // The extra row height covers the second line of row 4. With a 16-pixel font and 5 items
        // that is 6 * 15 = 90 pixels.
        int totalHeight = (items.length + 1) * (fontH - 1);
        // The block is centred and then raised 30 pixels.
        int startY = MathTables.screenSize[1] / 2 - totalHeight / 2 - 30;
        int yOffset = startY;

        for (int i = 0; i < items.length; i++) {
            GraphicsUtil.drawOutlinedText(g, labels[i][0], i == selected, MathTables.screenSize[0] / 2, yOffset, Graphics.TOP | Graphics.HCENTER);
            yOffset += (fontH - 1);
            if (labels[i][1] != null) {
                GraphicsUtil.drawOutlinedText(g, labels[i][1], i == selected, MathTables.screenSize[0] / 2, yOffset, Graphics.TOP | Graphics.HCENTER);
                yOffset += (fontH - 1);
            }
        }

        // The left edge label appears only on row 0, the only row confirm acts on.
        GraphicsUtil.drawEdgeLabels(g, selected == 0 ? Localization.strings[29] : null, Localization.strings[27]);

        // The arrow hint shows on value rows, where left and right change a setting.
        if (showHint && selected != 0) {
            g.drawImage(super.app.arrowsImage, MathTables.screenSize[0] / 2, MathTables.screenSize[1] - 10, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    public final void keyPressed(int keyCode) {
        // closing is set by exitTo, so keys during the switch to the next screen are ignored.
        if (closing) {
            return;
        }

        if (super.inputLocked) {
            return;
        }

        // Actions: 1/7 confirm, 2 back, 3/4 up/down, 5/6 left/right
        switch (super.app.keyMapper.lookup(keyCode)) {
            case 1:
            case 7: {
                // Confirm only opens screen 20 from row 0. On the other rows it does nothing.
                switch (selected) {
                    case 0:
                        exitTo(20);
                        break;
                }
                break;
            }
            case 2: {
                exitTo(2);
                break;
            }
            case 3: {
                selected--;
                if (selected < 0) {
                    selected = items.length - 1;
                }
                repaint();
                break;
            }
            case 4: {
                selected++;
                if (selected >= items.length) {
                    selected = 0;
                }
                repaint();
                break;
            }
            case 5:
            case 6: {
                switch (selected) {
                    case 1:
                        // Maps 1 to 0 and 0 to 1; for example, 1 becomes -1 * 0 = 0.
                        super.app.settings[1] = -1 * (super.app.settings[1] - 1);
                        repaint();
                        break;
                    case 2:
                        super.app.settings[2] = -1 * (super.app.settings[2] - 1);
                        repaint();
                        break;
                    case 3: {
                        // Left decrements and right increments. The value then wraps within 0..2,
                        // so 2 goes to 0 and 0 goes back to 2.
                        if (super.app.keyMapper.lookup(keyCode) == 5) {
                            super.app.settings[3]--;
                        } else if (super.app.keyMapper.lookup(keyCode) == 6) {
                            super.app.settings[3]++;
                        }
                        if (super.app.settings[3] > 2) {
                            super.app.settings[3] = 0;
                        }
                        if (super.app.settings[3] < 0) {
                            super.app.settings[3] = 2;
                        }
                        repaint();
                        break;
                    }
                    case 4: {
                        // Same cycle as row 3: the low end wraps inside the left branch and the
                        // high end after both branches.
                        if (super.app.keyMapper.lookup(keyCode) == 5) {
                            super.app.settings[4]--;
                            if (super.app.settings[4] < 0) {
                                super.app.settings[4] = 2;
                            }
                        } else {
                            super.app.settings[4]++;
                        }
                        if (super.app.settings[4] > 2) {
                            super.app.settings[4] = 0;
                        }
                        repaint();
                        break;
                    }
                }
                break;
            }
        }

        // Runs after every key, including exits and ignored keys. Sound off stops play and marks
        // music as not playing. Sound on enables play and starts track 2 with a -1 loop count,
        // which loops it indefinitely, but only when music is not already marked as playing.
        if (super.app.settings[1] == 0) {
            SoundPlayer.setEnabled(false);
            super.app.musicPlaying = false;
        } else {
            SoundPlayer.setEnabled(true);
            if (!super.app.musicPlaying) {
                super.app.musicPlaying = true;
                SoundPlayer.play(2, -1);
            }
        }
    }

    public final void run() {
        repaint();
    }

    public final void show() {
        super.app.display.setCurrent(this);
        super.app.scheduler.addTask(this, 50);
        // Input unlocks at once when the screen is shown.
        super.inputLocked = false;
    }

    private void exitTo(int screenId) {
        // Saving first stores any settings changed on this screen before it closes.
        super.app.saveState();
        closing = true;
        System.gc();
        super.app.scheduler.removeTask(this);
        super.app.openScreen(screenId);
    }
}
