/*
 * Runs the pre-match flow as a state machine driven by paint, keyPressed and a 50 ms scheduler
 * task. In state 0 the player picks two teams. In state 1 they pick a call, and in state 2 a coin
 * spins and the result is shown. Then either the player chooses bat or bowl (state 3) or a random
 * pick is shown (state 4), and confirm opens screen 3. keyPressed only changes fields such as
 * state, choice and the app's game data. paint reads those fields, advances state 2 on elapsed
 * time, and run moves the frame counters and unlocks input on its first tick.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CoinTossScreen extends BaseScreen implements Runnable {

    private String topText = "";
    private String bottomText = "";
    private SpriteAnimation coin;
    /**
     * spinFrame is the coin frame shown in state 1. run steps it one frame per tick, wrapping 11
     * to 0, until it equals targetFrame.
     */
    private int spinFrame;
    private int targetFrame;
    private long startTime;
    /**
     * lastTime is the start of the current coin cycle passed to drawAnimated. It only moves
     * forward in whole coin durations.
     */
    private long lastTime;
    /**
     * flashStart is set on the first paint after the spin ends and is not cleared afterwards.
     */
    private long flashStart;
    /**
     * choice holds a team index 0..8 in state 0 and the call 0 or 1 in state 1. After rollChoice
     * it holds the random result. In states 3 and 4 it selects the bat image (0) or the bowl
     * image.
     */
    private int choice;
    private Image batImage;
    private Image bowlImage;
    /**
     * state: 0 team pick, 1 choosing the call, 2 spinning and showing the result, 3 or 4 bat/bowl
     * shown, 5 leaving. paint has no case for 5, and keyPressed returns early in it.
     */
    private int state;
    private SpriteAnimation[] sprites;
    /**
     * Two counters running 0..13, one per team row. They are drawn at half rate as frames 0..6.
     */
    private int[] frames = new int[2];
    private String[] labels;
    private boolean showHint = true;

    public CoinTossScreen(App controller) {
        super(controller);
        setFullScreenMode(true);
        state = 0;
        batImage = GraphicsUtil.loadImage("bt");
        bowlImage = GraphicsUtil.loadImage("bl");
        startTime = System.currentTimeMillis() - 1000;
        lastTime = 0;
        choice = 0;
        super.app.selectedIndex = 0;
        super.app.resetGame();
        // Nine team names, indexed by choice 0..8 and read in the language loaded at construction.
        labels = new String[]{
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

    public final void paint(Graphics g) {
        int midX = MathTables.screenSize[0] >> 1;

        g.setClip(0, 0, getWidth(), getHeight());
        drawFrame(g, false);

        g.drawImage(super.app.cricketImages[3], MathTables.screenSize[0] >> 1, 10, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(super.app.ballImage, 90, 16, Graphics.TOP | Graphics.LEFT);

        // Cleared every paint, so a state that sets no text leaves both lines empty.
        topText = "";
        bottomText = "";

        switch (state) {
            case 0: {
                int displayChoice;

                GraphicsUtil.drawOutlinedText(g, Localization.strings[44], false, 40, 70, Graphics.TOP | Graphics.LEFT);

                // teamIndex[0] of -1 means the first team is not picked yet, so the first row
                // follows choice. After that, the first row shows the fixed pick and the second
                // row follows choice.
                if (super.app.game.teamIndex[0] == -1) {
                    displayChoice = choice;
                } else {
                    displayChoice = super.app.game.teamIndex[0];
                }

                // Empty until buildChoice fills the slot; show builds slot 0 before the first
                // paint.
                if (sprites[0] != null) {
                    sprites[0].drawFrame(g, sprites[0].position[0], sprites[0].position[1], frames[0] / 2);
                    GraphicsUtil.drawOutlinedText(g, labels[displayChoice], false, sprites[0].position[0] + sprites[0].frameWidth + 20, sprites[0].position[1] - g.getFont().getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                }

                if (super.app.game.teamIndex[0] != -1 && sprites[1] != null) {
                    GraphicsUtil.drawOutlinedText(g, Localization.strings[45], false, 40, 150, Graphics.TOP | Graphics.LEFT);
                    sprites[1].drawFrame(g, sprites[1].position[0], sprites[1].position[1], frames[1] / 2);
                    GraphicsUtil.drawOutlinedText(g, labels[choice], false, sprites[1].position[0] + sprites[1].frameWidth + 20, sprites[1].position[1] - g.getFont().getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                }

                GraphicsUtil.drawEdgeLabels(g, Localization.strings[29], Localization.strings[27]);
                break;
            }
            case 1: {
                // The first paint in state 1 drops the team sprites and builds the coin once. The
                // coin then stays until exitTo.
                if (coin == null) {
                    sprites = null;
                    createCoin();
                }

                topText = Localization.strings[49];
                switch (choice) {
                    case 0:
                        bottomText = Localization.strings[51];
                        break;
                    default:
                        bottomText = Localization.strings[52];
                        break;
                }

                coin.drawFrame(g, coin.position[0], coin.position[1], spinFrame);
                GraphicsUtil.drawEdgeLabels(g, Localization.strings[29], Localization.strings[27]);
                break;
            }
            case 2: {
                int spinTime;

                // selectedIndex holds the player's call and choice holds the rolled result. A
                // match spins for three durations, a miss for two and a half. With an 800 ms
                // duration that is 2400 or 2000 ms.
                if (super.app.selectedIndex == choice) {
                    spinTime = 3 * coin.duration;
                } else {
                    spinTime = 2 * coin.duration + coin.duration / 2;
                }

                showHint = false;

                if (spinTime >= System.currentTimeMillis() - startTime) {
                    bottomText = Localization.strings[50];
                    // Skips lastTime ahead by one duration but keeps the leftover. With an 800 ms
                    // duration and 850 ms elapsed, lastTime becomes now minus 50.
                    if (coin.duration <= System.currentTimeMillis() - lastTime) {
                        lastTime = System.currentTimeMillis() - ((System.currentTimeMillis() - lastTime) - coin.duration);
                    }
                    coin.drawAnimated(g, coin.position[0], coin.position[1], lastTime);
                    break;
                }

                // The coin settles on frame 0 or 6, the same frames the state-1 turn stops on.
                int endFrame = choice;
                if (choice == 1) {
                    endFrame = 6;
                }

                coin.drawFrame(g, coin.position[0], coin.position[1], endFrame);

                if (flashStart == 0) {
                    flashStart = System.currentTimeMillis();
                }

                // For 2000 ms the coin rests and the top line shows strings[46] on a match or
                // strings[47] otherwise.
                if (System.currentTimeMillis() - flashStart < 2000L) {
                    if (super.app.selectedIndex == choice) {
                        topText = Localization.strings[46];
                    } else {
                        topText = Localization.strings[47];
                    }
                    g.setColor(0xFFFFFF);
                    break;
                }

                // On a match the player picks bat or bowl in state 3, with the arrow hint shown
                // again.
                if (super.app.selectedIndex == choice) {
                    state = 3;
                    showHint = true;
                    break;
                }

                // On a miss, a second random draw becomes the bat/bowl pick and is copied to
                // selectedIndex. keyPressed gives state 4 no left/right toggle.
                rollChoice();
                super.app.selectedIndex = choice;
                state = 4;
                break;
            }
            case 3:
            case 4: {
                topText = Localization.strings[53];

                switch (choice) {
                    case 0:
                        bottomText = Localization.strings[54];
                        break;
                    default:
                        bottomText = Localization.strings[55];
                        break;
                }

                // State 3 replaces the top line with strings[85]; state 4 keeps strings[53].
                if (state == 3) {
                    topText = Localization.strings[85];
                }

                if (choice == 0) {
                    g.drawImage(batImage, MathTables.screenSize[0] / 2, MathTables.screenSize[1] / 2, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    g.drawImage(bowlImage, MathTables.screenSize[0] / 2, MathTables.screenSize[1] / 2, Graphics.HCENTER | Graphics.VCENTER);
                }

                GraphicsUtil.drawEdgeLabels(g, Localization.strings[29], Localization.strings[27]);
                break;
            }
        }

        GraphicsUtil.drawOutlinedText(g, topText, false, midX, 80, Graphics.TOP | Graphics.HCENTER);
        GraphicsUtil.drawOutlinedText(g, bottomText, false, midX, 190, Graphics.TOP | Graphics.HCENTER);

        if (showHint) {
            g.drawImage(super.app.arrowsImage, MathTables.screenSize[0] >> 1, MathTables.screenSize[1] - 5, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    protected final void keyPressed(int keyCode) {
        // The lock is cleared by the first run tick, so keys before the task starts are dropped.
        if (super.inputLocked) {
            return;
        }

        // Actions: 1/7 confirm, 2 back, 5/6 left/right
        if (super.app.keyMapper.lookup(keyCode) == 2 && state != 2) {
            state = 5;
            exitTo(2);
        }

        switch (state) {
            case 0: {
                switch (super.app.keyMapper.lookup(keyCode)) {
                    case 1:
                    case 7: {
                        // First confirm stores the first team and moves choice off it: to 1 if
                        // team 0 was taken, else to 0. Second confirm stores the second team and
                        // starts the call.
                        if (super.app.game.teamIndex[0] == -1) {
                            super.app.game.teamIndex[0] = choice;
                            if (super.app.game.teamIndex[0] == 0) {
                                choice = 1;
                            } else {
                                choice = 0;
                            }
                        } else {
                            super.app.game.teamIndex[1] = choice;
                            state = 1;
                            choice = 0;
                        }
                        break;
                    }
                    case 5: {
                        // Skip over the team already picked by the first player
                        if (super.app.game.teamIndex[0] == choice - 1) {
                            choice--;
                        }
                        if (choice <= 0) {
                            choice = 8;
                        } else {
                            choice--;
                        }
                        if (super.app.game.teamIndex[0] == choice) {
                            choice--;
                        }
                        break;
                    }
                    case 6: {
                        // Mirror of the left case. With teamIndex[0] = 0 and choice 8, choice
                        // wraps to 0 and then moves to 1.
                        if (super.app.game.teamIndex[0] == choice + 1) {
                            choice++;
                        }
                        if (choice >= 8) {
                            choice = 0;
                        } else {
                            choice++;
                        }
                        if (super.app.game.teamIndex[0] == choice) {
                            choice++;
                        }
                        break;
                    }
                }

                // Runs after every key in state 0, including the second confirm, so the active
                // row's sprite always matches choice.
                buildChoice();
                return;
            }
            case 1: {
                switch (super.app.keyMapper.lookup(keyCode)) {
                    case 1:
                    case 7: {
                        // The call is saved in selectedIndex before rollChoice overwrites choice
                        // with the result. startTime and lastTime then restart the spin clock.
                        super.app.selectedIndex = choice;
                        rollChoice();
                        startTime = System.currentTimeMillis();
                        lastTime = startTime;
                        state = 2;
                        break;
                    }
                    case 5:
                    case 6: {
                        // Toggles the call and starts a turn of the coin. From 0 it spins frames 0
                        // to 6, and back from 6 through 11 to 0, each taking six ticks.
                        if (choice == 0) {
                            choice = 1;
                            spinFrame = 0;
                            targetFrame = 6;
                        } else {
                            choice = 0;
                            spinFrame = 6;
                            targetFrame = 0;
                        }
                        break;
                    }
                }
                return;
            }
            case 3: {
                switch (super.app.keyMapper.lookup(keyCode)) {
                    case 5:
                    case 6: {
                        // Only state 3 lets the player switch between bat and bowl; selectedIndex
                        // follows.
                        if (choice == 0) {
                            choice = 1;
                        } else {
                            choice = 0;
                        }
                        super.app.selectedIndex = choice;
                        break;
                    }
                }
                break;
            }
            // State 4 ignores left/right but still reaches the confirm handling below.
            case 4: {
                break;
            }
            default: {
                return;
            }
        }

        // Confirm in state 3 or 4 resets innings and fixes the order. A bowl pick (1) makes team
        // index 1 side A and team index 0 side B; any other pick keeps 0 then 1.
        switch (super.app.keyMapper.lookup(keyCode)) {
            case 1:
            case 7: {
                state = 5;
                super.app.game.innings = 0;
                if (choice == 1) {
                    super.app.game.teamAIndex = 1;
                    super.app.game.teamBIndex = 0;
                } else {
                    super.app.game.teamAIndex = 0;
                    super.app.game.teamBIndex = 1;
                }
                exitTo(3);
                break;
            }
        }
    }

    public final void run() {
        repaint();
        // Input unlocks only after the first tick has requested a paint.
        super.inputLocked = false;

        frames[0]++;
        if (frames[0] > 13) {
            frames[0] = 0;
        }

        frames[1]++;
        if (frames[1] > 13) {
            frames[1] = 0;
        }

        // Runs only in state 1, the only place targetFrame and spinFrame are set apart.
        if (targetFrame != spinFrame) {
            spinFrame++;
            if (spinFrame > 11) {
                spinFrame = 0;
            }
        }
    }

    public final void show() {
        frames[0] = 0;
        // The second row starts at count 6, so the two team sprites animate out of step.
        frames[1] = 6;
        sprites = new SpriteAnimation[2];
        buildChoice();
        super.app.display.setCurrent(this);
        super.app.scheduler.addTask(this, 50);
    }

    private void buildChoice() {
        // The row being edited is slot 0 until the first team is fixed, then slot 1. Only that
        // slot's sprite is rebuilt, from the file named "f" plus choice.
        int slot = super.app.game.teamIndex[0] == -1 ? 0 : 1;

        sprites[slot] = new SpriteAnimation("f" + String.valueOf(choice), 1000, 7, 7, MathTables.teamFrames);
        SpriteAnimation sprite = sprites[slot];
        sprite.position[0] = 40;
        // Rows sit at y 120 and y 200.
        sprite.position[1] = 120 + slot * 80;
    }

    private void createCoin() {
        coin = new SpriteAnimation("coin", 800, 12, 12, MathTables.coinFrames);
        SpriteAnimation sprite = coin;
        // Centres the coin horizontally, shifted 10 pixels left.
        sprite.position[0] = MathTables.screenSize[0] / 2 - sprite.frameWidth / 2 - 10;
        coin.position[1] = 145;
    }

    /**
     * Drops the images and sprites and stops the task before the next screen opens, so this screen
     * stops ticking.
     */
    private void exitTo(int screenId) {
        coin = null;
        bowlImage = null;
        batImage = null;
        sprites = null;
        System.gc();
        super.app.scheduler.removeTask(this);
        super.app.openScreen(screenId);
    }

    private void rollChoice() {
        // Used both for the toss result and for the opponent's bat/bowl pick. Each draw restarts
        // startTime.
        choice = MathTables.randomInRange(0, 2);
        startTime = System.currentTimeMillis();
    }
}
