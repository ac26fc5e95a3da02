/*
 * Lists the languages and loads the chosen one on a background thread. While a load runs, paint
 * shows only a progress box driven by Localization.loadProgress. Otherwise it shows a scrolling
 * list that keeps the selection in view. The loader thread and the paint and key paths share the
 * loading flag, the selection and the title.
 */
import javax.microedition.lcdui.Graphics;

public final class LanguageMenu extends BaseScreen implements Runnable {

    private boolean leaving = false;
    private int selected;
    private String title;
    private String[] items;
    /**
     * loading is set on confirm and cleared by the loader thread as its final step.
     */
    boolean loading = false;
    String loadingText = "";
    /**
     * Scroll state is recomputed on every paint from the selection and font height.
     */
    int visibleHeight = 0;
    int scrollTop = 0;
    int visibleRows = 0;

    public LanguageMenu(App controller) {
        super(controller);
        setFullScreenMode(true);
        // The displayed list is langNames, filled from Languages.names; its index is what
        // loadLanguage and settings[0] receive.
        items = Localization.langNames;
        title = Localization.strings[84];
        selected = Localization.currentLanguage;
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());

        if (loading) {
            g.setColor(0);
            g.fillRect(15, MathTables.screenSize[1] / 2 - 15, MathTables.screenSize[0] - 30, 45);
            g.setColor(0xFFFFFF);
            g.drawRect(15, MathTables.screenSize[1] / 2 - 15, MathTables.screenSize[0] - 30, 45);
            g.drawString(loadingText, MathTables.screenSize[0] / 2, MathTables.screenSize[1] / 2 - g.getFont().getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
            // loadProgress reaches 88 at most, so the bar peaks just short of full width. On a
            // 240-pixel screen at string 44, the bar is 190 * 44 / 89 = 93 pixels wide.
            g.fillRect(25, MathTables.screenSize[1] / 2 + g.getFont().getHeight() / 2 + 4, ((MathTables.screenSize[0] - 50) * Localization.loadProgress) / 89, 8);
            return;
        }

        int fontH = g.getFont().getHeight();
        int contentHeight = items.length * (fontH + 2);
        int titleY = MathTables.borderSizes[1] + fontH + 12;
        int startY = MathTables.screenSize[1] / 2 - contentHeight / 2;

        // When the rows don't fit below the title, the list starts at the title line and shows one
        // row fewer than fits.
        if (contentHeight > (MathTables.screenSize[1] - titleY - 12)) {
            visibleHeight = MathTables.screenSize[1] - titleY - 12;
            visibleRows = visibleHeight / (fontH + 2) - 1;
            startY = titleY;
        } else {
            visibleHeight = contentHeight;
            visibleRows = items.length;
        }

        // Keeps the selection on the second-to-last visible row, clamped at the end. With 10
        // items, 8 visible rows and selection 7, scrollTop is 1. Selection 9 gives 3, which is
        // clamped to 2.
        if (selected >= visibleRows - 2) {
            scrollTop = selected - visibleRows + 2;
            if (scrollTop + visibleRows > items.length) {
                scrollTop = items.length - visibleRows;
            }
        } else {
            scrollTop = 0;
        }

        drawFrame(g, false);

        GraphicsUtil.drawLabel(g, title, MathTables.screenSize[0] / 2, MathTables.borderSizes[1], Graphics.TOP | Graphics.HCENTER);

        int yOffset = startY;
        for (int i = scrollTop; i < scrollTop + visibleRows; i++) {
            GraphicsUtil.drawOutlinedText(g, items[i], i == selected, MathTables.screenSize[0] / 2 - g.getFont().stringWidth(items[i]) / 2, yOffset, Graphics.LEFT | Graphics.TOP);
            yOffset += fontH + 2;
        }

        // One part of scrollImage appears only while rows are hidden above, the other only while
        // rows remain below.
        if (contentHeight > (MathTables.screenSize[1] - titleY - 12)) {
            if (scrollTop > 0) {
                GraphicsUtil.drawImageClipped(g, super.app.scrollImage, MathTables.screenSize[0] / 2 - super.app.scrollImage.getWidth() / 2, MathTables.screenSize[1] - 16, 0, 0, 17, 14);
            }
            if (items.length > scrollTop + visibleRows) {
                GraphicsUtil.drawImageClipped(g, super.app.scrollImage, MathTables.screenSize[0] / 2 - super.app.scrollImage.getWidth() / 2 + 17, MathTables.screenSize[1] - 16, 17, 0, 17, 14);
            }
        }

        GraphicsUtil.drawEdgeLabels(g, Localization.strings[29], Localization.strings[27]);
    }

    public final void run() {
        repaint();
    }

    public final void keyPressed(int keyCode) {
        // leaving is set by exitTo, so keys arriving while the next screen opens are ignored; no
        // key acts while a language loads, as strings and the selection are in use by the loader.
        if (leaving || loading) {
            return;
        }

        // Actions: 1/7 confirm, 2 back, 3/4 up/down
        switch (super.app.keyMapper.lookup(keyCode)) {
            case 1:
            case 7: {
                // Confirming the language already loaded does nothing, so no reload or save
                // happens.
                if (Localization.currentLanguage == selected) {
                    return;
                }
                loadingText = Localization.strings[77];
                Localization.loadProgress = 0;
                loading = true;

                // Load the language in the background while the progress bar is painted
                Thread thread = new Thread() {

                    // The thread reads selected at run time; the loading check keeps keys from
                    // changing it meanwhile.
                    public final void run() {
                        Localization.loadLanguage(selected);
                        title = Localization.strings[84];
                        // The choice is stored in settings[0] and saved; the game's team names are
                        // rebuilt in the new language.
                        app.settings[0] = selected;
                        app.saveState();
                        if (app.game != null) {
                            app.game.teamNames = new String[]{
                                Localization.strings[68],
                                Localization.strings[69],
                                Localization.strings[70],
                                Localization.strings[71],
                                Localization.strings[72],
                                Localization.strings[73],
                                Localization.strings[74],
                                Localization.strings[75],
                                Localization.strings[76]
                            };
                        }
                        // Cleared last, so paint and keys resume only after the title, settings
                        // and team names are updated.
                        loading = false;
                    }
                };
                thread.start();
                break;
            }
            case 3: {
                // Up from the first row wraps to the last.
                selected--;
                if (selected >= 0) {
                    break;
                }
                selected = items.length - 1;
                return;
            }
            case 4: {
                selected++;
                // Down from the last row wraps to the first and resets scrollTop.
                if (selected >= items.length) {
                    selected = 0;
                    scrollTop = 0;
                    return;
                }
                break;
            }
            case 2: {
                exitTo(6);
                return;
            }
        }
    }

    public final void show() {
        super.app.display.setCurrent(this);
        super.app.scheduler.addTask(this, 50);
        // Unlike CoinTossScreen, input is unlocked at once.
        super.inputLocked = false;
    }

    private void exitTo(int screenId) {
        leaving = true;
        System.gc();
        super.app.scheduler.removeTask(this);
        super.app.openScreen(screenId);
    }
}
