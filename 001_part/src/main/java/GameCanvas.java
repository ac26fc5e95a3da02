/*
 * Runs one cricket match on a full-screen canvas, with a behind-the-stumps view for aiming,
 * run-up, release and the batsman's swing, and a scrolling top-down field view for the struck
 * ball, fielders, throws and runs. A scheduler calls run as the game tick, and the tick repaints
 * and then advances the batting-view states. drawScene paints each state and, in the field states,
 * also moves the ball, fielders and runners, so field play advances once per repaint. When
 * app.selectedIndex is 0 the player bats; when it is 1 the player aims and bowls, and the opposite
 * side is computer-driven. Scores live in app.game arrays indexed by innings, and a struck ball
 * passes to the field view through app.ball, frameStart and frameEnd. load must run before play
 * because it sets ready, and showScreen starts the ticks.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * While true, keyPressed ignores every key. It is set during loading and when a result or
     * innings screen begins, and cleared once the banner has slid past bannerStep 3 or the innings
     * screen has been painted.
     */
    public boolean busy;
    private Image fielderImage;
    private Image batsmanImage;
    private SpriteAnimation wicketSprite;
    private Image wicketImage;
    private Image listImage;
    private Image meterImage;
    private Image fieldImage;
    private Image fieldMessImage;
    private Image pitchImage;
    private Image bannerImage;
    private Image pitchOverviewImage;
    /**
     * Set to 1 by exitTo, after which drawScene only outlines the screen and returns; showScreen
     * sets it back to 0.
     */
    int fadeOut;
    private App app;
    /**
     * Current phase of play; run, drawScene and keyPressed all switch on it, and the values in use
     * are the ones listed on run.
     */
    private int state;
    private Image pgImage;
    private Image catcherImage;
    /**
     * Result text of the current delivery. The empty string means the ball is still live, and any
     * other value ends the delivery in both views.
     */
    String message = "";
    private SpriteAnimation ballerSprite;
    /**
     * Reference time for ball flight. It is reset at launch, at each bounce, at contact and at
     * each throw, together with ball.origin, so updatePosition always gets the time since the
     * ball's current origin.
     */
    private long startTime;
    /**
     * Time the current bowler animation (run-up or release) began; drawAnimated uses it to pick
     * frames.
     */
    private long animStart;
    /**
     * Set by computeSwingTime. The computer batsman can only make contact when it is true.
     */
    private boolean wellTimed;
    /**
     * Point the delivery is aimed at; only its origin is read, by launchBall, pickZone and
     * computeSwingTime.
     */
    private Projectile aimTarget;
    /**
     * -1 aiming, 0 run-up requested, 1 running in, 2 released outside the 177..192 window, -2 ran
     * in past height 172, 3 release starting, 4 release animation until the ball leaves at frame
     * 6.
     */
    private int bowlPhase = -1;
    /**
     * Run-up height at which the computer bowler releases, drawn at random when each run-up
     * starts.
     */
    private int releaseY = 0;
    private SpriteAnimation butterSprite;
    /**
     * Ball position at the moment of contact, indexed like ball.position. Index 0, the distance
     * along the pitch, sets the hit speed, elevation and direction.
     */
    private int[] lastPos = {0, 0, 0};
    /**
     * True once the bat has met the ball. It blocks a second contact, flattens bounces instead of
     * steepening them, and is required before the ball can leave the batting view.
     */
    private boolean hit = false;
    /**
     * Time the swing began and the reference for the batsman animation; 0 keeps that animation at
     * rest.
     */
    private long swingStart = 0L;
    /**
     * While set in state 1, the wicket sprite plays its falling animation from stumpsTime.
     */
    private boolean stumpsFalling = false;
    private long stumpsTime = 0L;
    /**
     * Drives the sliding result banner. It is 0 while hidden, and run raises it towards 9 in
     * states 1 and 10.
     */
    private int bannerStep = 0;
    /**
     * Screen x of the wicket-keeper. In state 2 it follows the ball and stays within 23 px of the
     * screen centre.
     */
    private int keeperX = MathTables.screenSize[0] / 2 - 5;
    /**
     * Four (x, y) offsets, in 0..139 and 0..159 px from the field origin, where fieldMessImage
     * patches are drawn. They are fixed for the life of the canvas.
     */
    private int[][] patchOffsets;
    /**
     * The ball in play. At the switch to the field view, this same object is handed to and taken
     * back from app.ball.
     */
    private Projectile ball;
    /**
     * Current wobble step of the aim point in field units, added to aimTarget every aiming tick.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Starts above 10 so the first aiming tick draws fresh wobble offsets.
     */
    private int wobbleTicks = 1000;
    /**
     * Labels drawn at the bottom corners. statusLeft is cleared after every paint, so each state
     * must set it again on each frame.
     */
    private String statusLeft;
    private String statusRight;
    /**
     * -1 while the batsmen stand at their creases. Otherwise it measures the current run, rising
     * by 2 per field repaint until it reaches 52.
     */
    private int runTimer = -1;
    /**
     * Runs completed on this ball. They are credited to the score only when the ball comes back
     * in, in checkThrow.
     */
    private int runsTaken = 0;
    /**
     * Fielder found nearest to the loose ball. It is kept across repaints, and only that fielder
     * chases when the others are more than 25000 units away.
     */
    private int closestIndex = 0;
    /**
     * Time of the last pickup or completed run. It starts the delay before an automatic throw and
     * the 290 ms pause in shouldRun.
     */
    private long lastPitchTime;
    /**
     * Counter cycling 0..10 that turns the highlight ring around walking figures.
     */
    private int ringFrame = 0;
    /**
     * Nine fielders in field units. A body's position[0] pairs with the ball's position[2] and its
     * position[1] with the ball's position[0], as distance shows. resetFielders overwrites their
     * positions before each field round.
     */
    private MovingBody[] fielders = {
        new MovingBody(75000, 50000, 100, 35, 1, 0),
        new MovingBody(65000, 70000, 100, 28, 1, 0),
        new MovingBody(76000, 90000, 100, 31, 1, 0),
        new MovingBody(45000, 20000, 100, 25, 1, 0),
        new MovingBody(25000, 54000, 100, 40, 1, 0),
        new MovingBody(20000, 72000, 100, 30, 1, 0),
        new MovingBody(49000, 30000, 100, 29, 1, 0),
        new MovingBody(35000, 100000, 100, 34, 1, 0),
        new MovingBody(51000, 98000, 100, 25, 1, 0)
    };
    /**
     * Throw targets, one for each half of the field. throwBall marks the chosen one with mode -1,
     * and checkThrow sets it back to 0 when the ball arrives.
     */
    private MovingBody[] catchers = { new MovingBody(46000, 65000, 100, 30, 1, 1), new MovingBody(45000, 87000, 100, 30, 1, 1) };
    /**
     * The two runners. startRound rebuilds them for every field round, and during a run they move
     * 800 units per repaint in opposite directions along position[1].
     */
    private MovingBody[] batsmen = { new MovingBody(42000, 66000, 100, 30, 0, 1), new MovingBody(46000, 86000, 100, 30, 0, 1) };
    /**
     * 0 or 1. It flips after every completed run and decides which runner moves towards larger
     * position[1].
     */
    private int batsmanSide = 0;
    private boolean stopped = false;
    /**
     * Aim cell 0..5 on a grid of 3 columns and 2 rows: the column is fieldSlot % 3 and the row is
     * fieldSlot / 3. It starts at 1, the middle cell of row 0.
     */
    private int fieldSlot;
    /**
     * Brightness ramp for the flashing red outline of the selected aim cell, advanced 20 per
     * paint.
     */
    private int flashPhase;
    /**
     * Used only in the constructor and then set to null; every later random value comes from
     * MathTables.randomInRange.
     */
    Random random;
    /**
     * Shot hint for the arrow, 0..2, from pickZone minus 1 at release.
     */
    int arrowDir;
    /**
     * False while sprites are being built or rebuilt; run and drawScene do nothing until it is
     * true.
     */
    private boolean ready = false;
    private int arrowFrame = 0;
    /**
     * Set by the player's first key 7 so the next tick starts the run-up. It also stops the aim
     * point from wobbling in the meantime.
     */
    private boolean runUpRequested = false;
    /**
     * True for the delivery after a failed run-up. That delivery is released automatically at full
     * power, and its result scores as an extra: one run more and no ball faced.
     */
    private boolean rebowl = false;
    /**
     * The current run-up failed. It freezes the bowler sprite and sends the next confirm key to
     * the re-bowl path instead of a full reset.
     */
    private boolean missed = false;
    private int savedPhase = 0;
    /**
     * Time the computer batsman will swing, from computeSwingTime.
     */
    private long swingAt = 0L;
    /**
     * Makes the computer batsman commit to his shot only once per ball.
     */
    private boolean shotChosen = false;
    private Font font;
    /**
     * Keeps the innings-screen handler from running twice while it releases the game and reloads
     * sprites.
     */
    boolean keyLocked = false;
    public static boolean debugMode = false;
    /**
     * When true, the next checkInningsEnd ends the innings even with balls and wickets left, and
     * sets the flag back to false.
     */
    boolean inningsOver = false;

    public GameCanvas(App app) {
        busy = true;
        setFullScreenMode(true);
        ready = false;
        this.app = app;
        fieldSlot = 1;
        patchOffsets = new int[4][2];
        // The seed is the current time. The generator only places the grass patches and is then
        // dropped.
        random = new Random(System.currentTimeMillis());
        for (int i = 0; i < patchOffsets.length; i++) {
            // The remainder of nextInt() % 140 lies in -139..139, so its absolute value stays in
            // 0..139.
            patchOffsets[i][0] = Math.abs(random.nextInt() % 140);
            patchOffsets[i][1] = Math.abs(random.nextInt() % 160);
        }
        random = null;
        font = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    /**
     * Must run before play. It builds the sprites and images, the first ball and aim target, and
     * then enters state 4 with ready set. Each image load sits inside a catch, so a failed load
     * leaves that image and the later ones in its block null.
     */
    public final void load() {
        loadImages();

        try {
            pgImage = Image.createImage("/Res/pg.png");
            wicketSprite = new SpriteAnimation("wicket", 600, 4, 4, MathTables.wicketFrames);
            wicketImage = Image.createImage("/Res/wicket2.png");
            listImage = Image.createImage("/Res/lista.png");
            meterImage = Image.createImage("/Res/metr.png");
            bannerImage = Image.createImage("/Res/gamebats.png");
        } catch (Exception e) {}

        try {
            fieldImage = Image.createImage("/Res/field.png");
            fieldMessImage = Image.createImage("/Res/fieldmess.png");
            pitchImage = Image.createImage("/Res/pitch.png");
            pitchOverviewImage = Image.createImage("/Res/pitchs.png");
            Image.createImage("/Res/sep.png");
        } catch (Exception e) {}

        // Built exactly as in resetBall, so the first delivery starts like every later one.
        ball = new Projectile(MathTables.ballStart[1], 2000, MathTables.ballStart[0] + 1200, 130, 2, 83);
        aimTarget = new Projectile(MathTables.crease[1] - 1000, 5000, MathTables.crease[0], 0, 0, 0);
        startTime = System.currentTimeMillis();

        state = 4;
        statusRight = Localization.strings[28];

        ready = true;
        busy = false;
    }

    /**
     * Field-view setup. startTime is shifted so the elapsed flight time carries over: frameStart
     * 1000, frameEnd 1800, now 1850 gives startTime 1050, elapsed 800. State 20 comes last, as
     * paint runs the field view at once and the fielders must stand in place by then.
     */
    private void startRound()
    {
        ball = app.ball;
        runsTaken = 0;

        String batsmanLabel;
        String fieldingLabel;

        // Team 0 bats while selectedIndex is 0, and team 1 bats otherwise.
        if(app.selectedIndex == 0)
        {
            batsmanLabel = MathTables.labelNames[app.game.teamIndex[0]];
            fieldingLabel = MathTables.labelNames[app.game.teamIndex[1]];
        } else
        {
            fieldingLabel = MathTables.labelNames[app.game.teamIndex[0]];
            batsmanLabel = MathTables.labelNames[app.game.teamIndex[1]];
        }
        // A missing label gives the default image names "pl" rather than "plnull".
        if(batsmanLabel == null)
            batsmanLabel = "";
        if(fieldingLabel == null)
            fieldingLabel = "";

        fielderImage = GraphicsUtil.loadImage("pl" + fieldingLabel);
        batsmanImage = GraphicsUtil.loadImage("pl" + batsmanLabel);

        // The runners are rebuilt at their creases, facing their starting directions, because the
        // last field round may have left them anywhere.
        batsmen[0] = null;
        batsmen[1] = null;

        batsmen[0] = new MovingBody(42000, 66000, 100, 30, 0, 1);
        batsmen[0].direction = 4;
        batsmen[1] = new MovingBody(46000, 86000, 100, 30, 0, 1);
        batsmen[1].direction = 0;

        batsmanSide = 0;
        runTimer = -1;
        runsTaken = 0;
        closestIndex = 0;

        // continue the clock of the ball that left the batting view
        startTime = app.frameStart + (System.currentTimeMillis() - app.frameEnd);

        statusRight = Localization.strings[28];

        resetFielders();
        state = 20;
    }

    /**
     * Builds the batsman, bowler and keeper sprites for the sides now batting and fielding. When a
     * team label exists, a palette of 54, 60 or 96 bytes is read from the team's .plt resource and
     * applied to the shared image strip through GraphicsUtil.decode; otherwise the plain images
     * are used. keyPressed calls it again after the sides swap. The old sprites are nulled and
     * collected first so both sets are never held at once.
     */
    private void loadImages() {
        System.gc();

        butterSprite = null;
        ballerSprite = null;
        catcherImage = null;
        try {
            String batsmanLabel;
            String fieldingLabel;

            if (app.selectedIndex == 0) {
                batsmanLabel = MathTables.labelNames[app.game.teamIndex[0]];
                fieldingLabel = MathTables.labelNames[app.game.teamIndex[1]];
            } else {
                batsmanLabel = MathTables.labelNames[app.game.teamIndex[1]];
                fieldingLabel = MathTables.labelNames[app.game.teamIndex[0]];
            }

            if (batsmanLabel != null) {
                InputStream batsmanStream = getClass().getResourceAsStream("/Res/" + batsmanLabel + ".plt");
                byte batsmanPalette[] = new byte[54];
                batsmanStream.read(batsmanPalette, 0, 54);
                batsmanStream.close();
                butterSprite = new SpriteAnimation();
                Image batsmanStrip = GraphicsUtil.decode("butterfull", 0, batsmanPalette);
                butterSprite.setFrames(batsmanStrip, 1000, 14, 14, MathTables.shot2Frames);
            } else {
                butterSprite = new SpriteAnimation("butterfull", 1000, 14, 14, MathTables.shot2Frames);
            }

            if (fieldingLabel != null) {
                InputStream bowlerStream = getClass().getResourceAsStream("/Res/" + fieldingLabel + "b.plt");
                byte bowlerPalette[] = new byte[60];
                bowlerStream.read(bowlerPalette, 0, 60);
                bowlerStream.close();
                ballerSprite = new SpriteAnimation();
                Image bowlerStrip = GraphicsUtil.decode("baller", 0, bowlerPalette);
                ballerSprite.setFrames(bowlerStrip, 400, 4, 4, MathTables.runUpFrames);

                InputStream keeperStream = getClass().getResourceAsStream("/Res/" + fieldingLabel + "cat.plt");
                byte keeperPalette[] = new byte[96];
                keeperStream.read(keeperPalette, 0, 96);
                keeperStream.close();
                catcherImage = GraphicsUtil.decode("catcher", 0, keeperPalette);
            } else {
                ballerSprite = new SpriteAnimation("baller", 400, 4, 4, MathTables.runUpFrames);
                catcherImage = Image.createImage("/Res/catcher.png");
            }

            // The bowler's animation loops, and he waits off screen at x -100 until a run-up
            // places him at ballerStart.
            ballerSprite.looping = true;
            ballerSprite.position[0] = -100;
        } catch (Exception e) {}
        System.gc();
    }

    /**
     * Every key goes through app.keyMapper. Mapped codes 2 and 8 leave the game in any state
     * except the innings screen, and the remaining codes act according to state.
     */
    protected final void keyPressed(int keyCode) {
        if (busy)
            return;

        if ((app.keyMapper.lookup(keyCode) == 2 || app.keyMapper.lookup(keyCode) == 8) && state != 3)
            endGame(false);

        switch (state) {
            case 1:
                // Result shown in the batting view: mapped key 1 or 7 moves on to the next
                // delivery.
                switch (app.keyMapper.lookup(keyCode)) {
                    case 1:
                    case 7:
                        // After a failed run-up the next delivery is bowled with rebowl set, and the
                        // scoring code counts it as an extra, not a ball faced.
                        if(!missed)
                        {
                            bannerStep = 0;
                            resetBall();
                            stumpsFalling = false;
                            break;
                        }
                        bannerStep = 0;
                        message = "";
                        state = 4;
                        missed = false;
                        rebowl = true;
                        break;
                    default:
                        break;
                }
                return;

            // Shot choice while the ball is coming in, accepted only when the player bats: mapped
            // keys 5, 3 and 6 give shots 1, 2 and 3. selectShot keeps only the first choice.
            case 2:
                if(app.selectedIndex == 1)
                {
                    return;
                }
                switch (app.keyMapper.lookup(keyCode))
                {
                    case 3:
                        selectShot(2);
                        break;

                    case 5:
                        selectShot(1);
                        break;

                    case 6:
                        selectShot(3);
                        break;

                    default: break;
                }
                return;

            // Innings screen. state stays 3 through the handler, and the innings-0 branch leaves
            // through resetBall into state 4.
            case 3:
                if(keyLocked)
                    return;
                keyLocked = true;
                switch (app.keyMapper.lookup(keyCode))
                {
                    case 1:
                        // After the second innings the game is released and the app moves to
                        // screen 2 through exitTo.
                        if(app.game.innings == 1)
                        {
                            app.game.innings = 2;
                            state = 5;
                            app.game.release();
                            exitTo(2);
                            break;
                        }
                        // After the first innings the sides swap: selectedIndex flips between 0
                        // and 1, and the sprites freed by clearSprites are rebuilt for the new
                        // sides. ready stays false meanwhile so neither run nor drawScene touches
                        // half-built sprites.
                        if(app.game.innings == 0)
                        {
                            app.game.innings = 1;
                            app.selectedIndex = Math.abs(app.selectedIndex - 1);
                            ready = false;
                            app.game.release();
                            System.gc();
                            loadImages();
                            ready = true;
                            resetBall();
                        }
                        break;

                    default:
                        break;
                }
                keyLocked = false;
                return;

            // Aiming and run-up keys count only when the player bowls and the run-up has not
            // failed. During a re-bowl every key is ignored because the release is automatic.
            case 4:
                if(app.selectedIndex != 0 && !missed)
                {
                    if(rebowl)
                        return;

                    switch (app.keyMapper.lookup(keyCode)) {
                        // Each move stays inside the 3 by 2 grid; for example, fieldSlot 2 ignores
                        // key 6 because (2 + 1) % 3 is 0.
                        case 3:
                            if(fieldSlot / 3 == 1)
                            {
                                fieldSlot -= 3;
                            }
                            break;

                        case 4:
                            if(fieldSlot / 3 == 0)
                            {
                                fieldSlot += 3;
                            }
                            break;

                        case 5:
                            if(fieldSlot % 3 != 0)
                            {
                                fieldSlot--;
                            }
                            break;

                        case 6:
                            if((fieldSlot + 1) % 3 != 0)
                            {
                                fieldSlot++;
                            }
                            break;

                        case 7:
                            // The first key 7 starts the run-up from ballerStart; run sees
                            // bowlPhase 0 and runUpRequested on its next tick.
                            if(bowlPhase == -1)
                            {
                                if(ballerSprite != null)
                                {
                                    ballerSprite.position[0] = MathTables.ballerStart[0];
                                    ballerSprite.position[1] = MathTables.ballerStart[1];
                                }
                                bowlPhase = 0;
                                runUpRequested = true;
                            }
                            // A second key 7 during the run-up releases the ball. Releasing at
                            // height 177..192, the band marked on the meter, is fair; anything
                            // else fails the delivery.
                            if(bowlPhase == 1)
                            {
                                if(ballerSprite.position[1] >= 177 && ballerSprite.position[1] <= 192)
                                {
                                    bowlPhase = 3;
                                    break;
                                }
                                bowlPhase = 2;
                            }
                            break;

                        default:
                            break;
                    }
                    return;
                }
                break;

            // Result shown in the field view: mapped key 1 or 7 starts the next delivery.
            // drawScene also sends a key here after 3 s.
            case 10:
                switch (app.keyMapper.lookup(keyCode)) {
                    case 1:
                    case 7:
                        bannerStep = 0;
                        resetBall();
                        break;
                    default:
                        break;
                }
                return;

            // Key 7 in the field: a bowling player makes the fielder holding the ball throw it,
            // and a batting player starts a run if the batsmen are standing.
            case 20:
                switch (app.keyMapper.lookup(keyCode)) {
                    case 7:
                        if(app.selectedIndex == 1)
                        {
                            if(ball.holder > -1)
                            {
                                throwBall();
                                return;
                            }
                            return;
                        }
                        if(runTimer == -1)
                            runTimer = 1;
                        return;
                    default:
                        return;
                }

            default:
                break;
        }
    }

    protected final void keyReleased(int keyCode) {}

    /**
     * Anything thrown while drawing is swallowed, so a failing frame is skipped and the canvas
     * keeps running.
     */
    public final void paint(Graphics graphics) {
        try
        {
            drawScene(graphics);
        }
        catch(Throwable throwable) { }
    }

    /**
     * Paints the current state. In states 20 and 10 it also moves the ball and fielders, counts
     * runs and switches to state 10 once a result appears, so field play depends on the repaint
     * rate.
     */
    private void drawScene(Graphics graphics) {
        if(fadeOut == 1)
        {
            graphics.setColor(255, 255, 255);
            graphics.drawRect(0, 0, MathTables.screenSize[0], MathTables.screenSize[1]);
            return;
        }
        if(!ready)
            return;

        graphics.setFont(font);
        graphics.setClip(0, 0, MathTables.screenSize[0], MathTables.screenSize[1]);
        switch(state)
        {
            case 1:
                drawHud(graphics, true);

                graphics.setColor(0x868686);
                // The bowler's shadow moves 14 px right during the release animation to follow the
                // bowling stride.
                if(bowlPhase == 4)
                {
                    graphics.fillArc(ballerSprite.position[0] + 14, ballerSprite.position[1] + 32, 30, 8, 0, 360);
                } else
                {
                    graphics.fillArc(ballerSprite.position[0], ballerSprite.position[1] + 32, 30, 8, 0, 360);
                }
                if(ballerSprite != null)
                {
                    if(!missed)
                        ballerSprite.drawAnimated(graphics, ballerSprite.position[0], ballerSprite.position[1], animStart);
                    else
                        ballerSprite.drawFrame(graphics, ballerSprite.position[0], ballerSprite.position[1], ballerSprite.currentFrame);
                }

                // The banner slides in from the right. slideAt returns a share of the travel out
                // of 10000; for example, 5000 on a 240 px screen puts the banner at 20 + 220 *
                // 5000 / 10000 = 130.
                if(bannerStep > 1){
                    graphics.drawImage(bannerImage, 20 + (MathTables.screenSize[0] - 20) * MathTables.slideAt(bannerStep) / 10000, MathTables.screenSize[1] / 2, Graphics.VCENTER | Graphics.LEFT);
                    graphics.setColor(0xffffff);
                    GraphicsUtil.drawOutlinedText(graphics, message, false, MathTables.screenSize[0] / 2 + (MathTables.screenSize[0] - 20) * MathTables.slideAt(bannerStep) / 10000, MathTables.screenSize[1] / 2 - graphics.getFont().getHeight() / 2, Graphics.TOP | Graphics.HCENTER, 0xffffff, 0);
                }

                statusLeft = Localization.strings[29];
                statusRight = Localization.strings[28];
                // Keys unlock only after the banner has moved on, which keeps a held key from
                // skipping the result.
                if(bannerStep > 3)
                {
                    busy = false;
                }
                break;

            case 2:
                drawHud(graphics, true);

                // The ball marker is drawn relative to the release point ballStart.
                ball.drawMarker(graphics, ball.position[0] - MathTables.ballStart[1], ball.position[1], ball.position[2] - MathTables.ballStart[0]);

                graphics.setColor(0x868686);
                if(bowlPhase == 4)
                {
                    graphics.fillArc(ballerSprite.position[0] + 14, ballerSprite.position[1] + 32, 30, 8, 0, 360);
                } else
                {
                    graphics.fillArc(ballerSprite.position[0], ballerSprite.position[1] + 32, 30, 8, 0, 360);
                }

                ballerSprite.drawAnimated(graphics, ballerSprite.position[0], ballerSprite.position[1], animStart);

                // pulsing arrow hinting at the shot direction
                if (app.selectedIndex == 0 && app.settings[2] == 1){
                    int arrowX = MathTables.screenSize[0] - 14;
                    int arrowY = MathTables.screenSize[1] - 40;

                    graphics.setColor(255, 255, 0);

                    // pulse runs between 0 and 7 over the 15-frame arrowFrame cycle. arrowDir 0
                    // points left, 1 up, 2 right.
                    int pulse = arrowFrame;
                    if(arrowFrame > 7)
                        pulse = 7-(arrowFrame%7);
                    if(arrowFrame < 14 )
                        arrowFrame++;
                    else
                        arrowFrame = 0;
                    switch(arrowDir){
                        case 0:
                            graphics.fillTriangle(arrowX-8-pulse, arrowY+9+pulse/2, arrowX-18-pulse-pulse/2, arrowY, arrowX-8-pulse, arrowY-9-pulse/2);
                            break;
                        case 1:
                            graphics.fillTriangle(arrowX-18-pulse/2, arrowY-pulse,
                                                  arrowX-9       , arrowY-10-pulse-pulse/2,
                                                  arrowX+pulse/2, arrowY-pulse);
                            break;
                        case 2:
                            graphics.fillTriangle(arrowX-10+pulse, arrowY+9+pulse/2,
                                                  arrowX+pulse+pulse/2, arrowY,
                                                  arrowX-10+pulse,arrowY-9-pulse/2);
                            break;
                        default:
                            break;
                    }
                }
                // The second drawHud call, with pitchView false, draws the scoreboard over the
                // scene.
                drawHud(graphics, false);
                break;

            case 3:
                drawInningsScreen(graphics);
                app.game.drawDetails(graphics, app.selectedIndex);

                statusLeft = Localization.strings[29];
                statusRight = null;

                busy = false;
                break;

            case 4:
                drawHud(graphics, true);

                // While aiming, the target grid replaces the bowler; once the run-up starts, the
                // bowler and his shadow are drawn instead.
                if(bowlPhase == -1)
                {
                    drawAimGrid(graphics);

                    statusLeft = null;
                    statusRight = Localization.strings[28];
                } else
                {
                    graphics.setColor(0x868686);
                    if(bowlPhase == 4)
                    {
                        graphics.fillArc(ballerSprite.position[0] + 14, ballerSprite.position[1] + 32, 30, 8, 0, 360);
                    } else
                    {
                        graphics.fillArc(ballerSprite.position[0], ballerSprite.position[1] + 32, 30, 8, 0, 360);
                    }
                    ballerSprite.drawAnimated(graphics, ballerSprite.position[0], ballerSprite.position[1], animStart);
                }

                drawHud(graphics, false);
                break;

            // Field physics runs here, once per repaint: ball flight, the boundary test and the
            // arrival of throws.
            case 20:
                moveFieldBall(graphics, false);
                checkBoundary();
                checkThrow();
                // falls through to the field view

            case 10:
            {
                if(ringFrame < 10)
                    ringFrame++;
                else
                    ringFrame = 0;

                // The view scrolls with the ball at 2 px per 1000 units. Screen x follows
                // position[2], and screen y runs opposite to position[0], so the ball always sits
                // at the screen centre. Example: a body 5000 units across from the ball is drawn
                // 10 px to its side.
                int baseX = -ball.position[2] * 2 / 1000 + MathTables.screenSize[0] / 2;
                int baseY = ball.position[0] * 2 / 1000 - MathTables.fieldSize[1] * 2 / 1000 + MathTables.screenSize[1] / 2;
                drawField(graphics, baseX, baseY);

                for(int fielder = 0; fielder < fielders.length; fielder++)
                {
                    // walking is cleared first, and only updateFielder sets it again, so a fielder
                    // that does not move shows his standing frame. In state 10 nobody moves.
                    fielders[fielder].walking = false;
                    if(state != 10)
                    {
                        updateFielder(fielder);
                    } else
                    {
                        fielders[fielder].walking = false;
                    }
                    drawPlayer(graphics, false, true, baseX + fielders[fielder].position[0] * 2 / 1000, baseY + MathTables.fieldSize[1] * 2 / 1000 - fielders[fielder].position[1] * 2 / 1000, fielders[fielder].direction, fielders[fielder].walkFrame, fielders[fielder].walking);
                    // walkFrame cycles 0..7, drawPlayer uses it modulo 4, and a standing fielder
                    // is reset to frame 0.
                    if(fielders[fielder].walkFrame < 7)
                    {
                        fielders[fielder].walkFrame++;
                    } else
                    {
                        fielders[fielder].walkFrame = 0;
                    }
                    if(!fielders[fielder].walking)
                        fielders[fielder].walkFrame = 0;
                }

                for(int catcher = 0; catcher < catchers.length; catcher++)
                {
                    drawPlayer(graphics, false, true, baseX + catchers[catcher].position[0] * 2 / 1000, baseY + MathTables.fieldSize[1] * 2 / 1000 - catchers[catcher].position[1] * 2 / 1000, catchers[catcher].direction, 0, false);
                }

                for(int batsman = 0; batsman < batsmen.length; batsman++)
                {
                    // During a run, one runner moves 800 units per repaint towards larger
                    // position[1] and the other towards smaller, and batsmanSide decides which is
                    // which.
                    if(runTimer > 0)
                    {
                        if(batsman == 0)
                        {
                            if(batsmanSide == 0)
                            {
                                batsmen[batsman].position[1] += 800;
                                batsmen[batsman].direction = 4;
                            } else
                            {
                                batsmen[batsman].position[1] -= 800;
                                batsmen[batsman].direction = 0;
                            }
                        } else
                        if(batsmanSide == 1)
                        {
                            batsmen[batsman].position[1] += 800;
                            batsmen[batsman].direction = 4;
                        } else
                        {
                            batsmen[batsman].position[1] -= 800;
                            batsmen[batsman].direction = 0;
                        }
                        batsmen[batsman].walking = true;
                        if(batsmen[batsman].walkFrame < 7)
                        {
                            batsmen[batsman].walkFrame++;
                        } else
                        {
                            batsmen[batsman].walkFrame = 0;
                        }
                    } else
                    {
                        batsmen[batsman].walking = false;
                        batsmen[batsman].walkFrame = 0;
                    }
                    drawPlayer(graphics, true, true, baseX + batsmen[batsman].position[0] * 2 / 1000, baseY + MathTables.fieldSize[1] * 2 / 1000 - batsmen[batsman].position[1] * 2 / 1000, batsmen[batsman].direction, batsmen[batsman].walkFrame, batsmen[batsman].walking);
                }

                int centerX = MathTables.screenSize[0] / 2;
                int centerY = MathTables.screenSize[1] / 2;

                // The ball's shadow is fixed at the screen centre.
                graphics.setColor(0x996633);
                graphics.fillArc(centerX - 1, centerY - 1, 3, 3, 0, 360);

                // the ball is drawn higher and bigger the higher it flies
                int ballY = centerY - ball.position[1] / 1000;
                int ballW = 3 + ball.position[1] / 10000;
                int ballH = 3 + ball.position[1] / 10000;

                graphics.setColor(0xac2e04);
                graphics.fillArc(centerX - ballW / 2, ballY - ballH / 2, ballW + 1, ballH + 1, 0, 360);
                graphics.setColor(0);
                graphics.drawArc(centerX - ballW / 2, ballY - ballH / 2, ballW, ballH, 0, 360);

                // the pitch overview goes to the corner away from the ball
                if(ball.aimAngle > 0 && ball.aimAngle <= 90)
                {
                    baseX = 3;
                    baseY = MathTables.screenSize[2] - 60 - 3 - 15 - 5;
                }
                if(ball.aimAngle > 90 && ball.aimAngle <= 180)
                {
                    baseX = MathTables.screenSize[0] - 20 - 3;
                    baseY = MathTables.screenSize[2] - 60 - 3 - 15 - 5;
                }
                if(ball.aimAngle > 180 && ball.aimAngle <= 270)
                {
                    baseX = MathTables.screenSize[0] - 20 - 3;
                    baseY = 3;
                }
                if(ball.aimAngle > 270 && ball.aimAngle <= 360)
                {
                    baseX = 3;
                    baseY = 3;
                }

                graphics.setColor(0xffffff);
                graphics.drawRect(baseX - 1, baseY - 1, 20, 61);
                graphics.drawImage(pitchOverviewImage, baseX, baseY, Graphics.TOP | Graphics.LEFT);
                // Automatic decisions, skipped in state 10. When the player bowls, shouldRun is
                // asked on every repaint while the batsmen stand and the ball is loose or held.
                // When the player bats, the holding fielder throws after a random wait between
                // powerMin[0] and powerMin[1] ms from the pickup.
                if(state != 10)
                {
                    if(runTimer == -1 && ball.holder != -1 && app.selectedIndex == 1)
                    {
                        runTimer = shouldRun();
                    }
                    if (ball.holder > -1 && app.selectedIndex == 0 && (int)(System.currentTimeMillis() - lastPitchTime) > MathTables.randomInRange(MathTables.powerMin[0], MathTables.powerMin[1]))
                    {
                        throwBall();
                    }
                }
                // While the batsmen run, runTimer climbs by 2 per repaint from 1. A run
                // completes at 52 after 26 repaints, and each repaint moves a batsman 800 units,
                // so 20800 units cover the 66000 to 86000 gap between the creases.
                if(runTimer > 0)
                {
                    runTimer += 2;
                }

                int runOffset;
                // Odd runsTaken test: after an odd number of runs the overview markers run back
                // the other way.
                if(runsTaken - runsTaken / 2 - runsTaken / 2 == 1)
                {
                    runOffset = 52 - runTimer;
                } else
                {
                    runOffset = runTimer;
                }
                // Runner markers on the small pitch overview, moving 1 px per runTimer step in
                // opposite directions.
                drawPlayer(graphics, true, false, baseX + 20 - 6, baseY + 6 - 5 + runOffset, batsmen[0].direction, batsmen[0].walkFrame, batsmen[0].walking);
                drawPlayer(graphics, true, false, baseX, baseY + 60 - 4 - 1 - runOffset, batsmen[1].direction, batsmen[1].walkFrame, batsmen[1].walking);

                // A completed run is counted in runsTaken, and runTimer returns to -1. When the
                // player bats another run needs another key 7; otherwise shouldRun decides
                // again.
                if(runTimer >= 52)
                {
                    runTimer = -1;
                    runsTaken++;
                    lastPitchTime = System.currentTimeMillis();
                    if(batsmanSide == 0)
                    {
                        batsmanSide++;
                    } else
                    {
                        batsmanSide = 0;
                    }
                }

                graphics.setColor(0);
                // The first result seen in the field view starts state 10 and its 3 s timer, and
                // locks keys until the banner has moved.
                if(message != "" && state != 10)
                {
                    state = 10;
                    startTime = System.currentTimeMillis();
                    busy = true;
                }
                if(state == 10)
                {
                    if(bannerStep > 1){
                        graphics.drawImage(bannerImage, 20 + (MathTables.screenSize[0] - 20) * MathTables.slideAt(bannerStep) / 10000, MathTables.screenSize[1] / 2, Graphics.VCENTER | Graphics.LEFT);
                        graphics.setColor(0xffffff);
                        GraphicsUtil.drawOutlinedText(graphics, message, false, MathTables.screenSize[0] / 2 + (MathTables.screenSize[0] - 20) * MathTables.slideAt(bannerStep) / 10000, MathTables.screenSize[1] / 2 - graphics.getFont().getHeight() / 2, Graphics.TOP | Graphics.HCENTER, 0xffffff, 0);
                    }

                    statusLeft = Localization.strings[29];
                    statusRight = Localization.strings[28];
                    // After 3 s the result dismisses itself through keyPressed. This only works if
                    // keyMapper maps -21 to 1 or 7, and once busy has been cleared.
                    if(System.currentTimeMillis() - startTime > 3000L)
                    {
                        keyPressed(-21);
                    }
                }

                if(bannerStep > 3)
                {
                    busy = false;
                }
                break;
            }

            default:
                break;
        }
        // The run-up meter appears only in the batting-view states 1, 2 and 4.
        if (state != 10 && state != 20 && state != 3)
            drawMeter(graphics);

        // Bottom bar, then the corner labels. statusLeft is cleared afterwards, so a state that
        // stops setting it shows no left label.
        graphics.drawImage(listImage, 0, MathTables.screenSize[1], Graphics.BOTTOM | Graphics.LEFT);

        GraphicsUtil.drawEdgeLabels(graphics, statusLeft, statusRight);

        statusLeft = null;
    }

    /**
     * Draws one figure from batsmanImage or fielderImage, clipped to the rectangle that
     * playerFrames gives for its direction and frame. Only walking figures animate, using
     * walkFrame % 4. A walking highlighted figure also gets a yellow ring of two opposite
     * 90-degree arcs, which turns 30 degrees every two ringFrame steps.
     */
    private void drawPlayer(Graphics graphics, boolean batsman, boolean highlight, int x, int y,
        int direction, int walkFrame, boolean walking) {
        // Negative directions are drawn as direction 0, since they would not index playerFrames.
        if (direction < 0)
            direction = 0;
        int frameIndex = walkFrame % 4;
        if (!walking) {
            frameIndex = 0;
        } else if (highlight) {
            graphics.setColor(255, 255, 0);
            graphics.drawArc(x - 1, y - 1, 9, 9, ringFrame / 2 * 30, 90);
            graphics.drawArc(x - 1, y - 1, 9, 9, (180 + ringFrame / 2 * 30), 90);
        }
        if (batsman) {
            GraphicsUtil.drawImageClipped(graphics, batsmanImage, x, y,
                MathTables.playerFrames[direction][frameIndex][0], MathTables.playerFrames[direction][frameIndex][1], MathTables.playerFrames[direction][frameIndex][2], MathTables.playerFrames[direction][frameIndex][3]);
            return;
        }
        GraphicsUtil.drawImageClipped(graphics, fielderImage, x, y,
                MathTables.playerFrames[direction][frameIndex][0], MathTables.playerFrames[direction][frameIndex][1], MathTables.playerFrames[direction][frameIndex][2], MathTables.playerFrames[direction][frameIndex][3]);
    }

    /**
     * Run-up meter on the left. The box spans y 60..180 and fills upward 2 px for each unit the
     * bowler has climbed from ballerStart[1], up to 120 px. Red lines and labels mark where the
     * fill stands at run-up heights 177 and 192, the fair release band; if ballerStart[1] were
     * 200, the 192 line would sit at 180 - 16 = 164.
     */
    private void drawMeter(Graphics graphics) {
        int runUpDistance = MathTables.ballerStart[1] - ballerSprite.position[1];
        int meterLength = runUpDistance * 2;
        if(meterLength > 120)
            meterLength = 120;

        graphics.setColor(0);
        graphics.fillRect(4, 60, meterImage.getWidth() * 2 , 120);
        graphics.setColor(0xffffff);
        graphics.drawLine(3, 60, 3, 180);
        graphics.drawLine(4 + meterImage.getWidth() * 2, 60, 4 + meterImage.getWidth() * 2, 180);
        graphics.drawLine(3, 59, meterImage.getWidth() * 2 + 4, 59);
        graphics.drawLine(4, 180, meterImage.getWidth() * 2 + 4, 180);

        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        GraphicsUtil.drawOutlinedText(graphics, Localization.strings[26], false, 16, 180 - 2 * (MathTables.ballerStart[1] - 177) - graphics.getFont().getHeight()/2, Graphics.TOP | Graphics.LEFT, 0xffffff, 0);
        GraphicsUtil.drawOutlinedText(graphics, Localization.strings[25], false, 16, 180 - 2 * (MathTables.ballerStart[1] - 192) - graphics.getFont().getHeight()/2, Graphics.TOP | Graphics.LEFT, 0xffffff, 0);
        graphics.setFont(font);

        // The fill is drawn only during a run-up, by clipping two side-by-side copies of
        // meterImage to the filled height. The clip is then restored to the full screen.
        if(bowlPhase != -1)
        {
            graphics.setClip(4, 180 - meterLength, meterImage.getWidth() * 2, meterLength);
            graphics.drawImage(meterImage, 4, 180, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawImage(meterImage, 4 + meterImage.getWidth(), 180, Graphics.BOTTOM | Graphics.LEFT);
            graphics.setClip(0, 0, MathTables.screenSize[0], MathTables.screenSize[1]);
        }
        graphics.setColor(255, 0, 0);
        graphics.fillRect(4, 180 - 2 * (MathTables.ballerStart[1] - 177) - 1, meterImage.getWidth() * 2 , 2);
        graphics.fillRect(4, 180 - 2 * (MathTables.ballerStart[1] - 192) - 1, meterImage.getWidth() * 2 , 2);
    }

    /**
     * Draws the 3 by 2 aim grid in perspective and flashes the cell chosen by fieldSlot. Row 2 is
     * built first with inset 0 and columns 26 px apart; each row above gains 3 px of inset, so row
     * 0 has columns 22 px apart. Rows lie 8 px apart from y 127 to 143.
     */
    private void drawAimGrid(Graphics graphics) {

        int i;
        int k;
        int inset = 0;

        int[][][] grid = new int[2][4][3];

        for (int row = 2; row >= 0; row--) {
            for (i = 0; i < 4; i++) {
                grid[0][i][row] = MathTables.gridLeft + inset + i * ((78 - 2 * inset) / 3);
                grid[1][i][row] = 127 + row * 8;
            }
            inset += 3;
        }

        graphics.setColor(0xffff00);
        // Four lines run down through the three rows, then three lines run across each row.
        for (i = 0; i < 4; i++) {
            for (k = 0; k < 2; k++) {
                graphics.drawLine(grid[0][i][k], grid[1][i][k], grid[0][i][k + 1],
                    grid[1][i][k + 1]);
            }
        }
        for (i = 0; i < 3; i++) {
            for (k = 0; k < 3; k++) {
                graphics.drawLine(grid[0][k][i], grid[1][k][i], grid[0][k + 1][i],
                    grid[1][k + 1][i]);
            }
        }
        // Red rises from 0 to 255 and falls back over each 512 steps of flashPhase, which grows by
        // 20 per paint.
        if (flashPhase / 256 % 2 == 0) {
            graphics.setColor(Math.abs(flashPhase % 256), 0, 0);
        } else {
            graphics.setColor(255 - Math.abs(flashPhase % 256), 0, 0);
        }
        flashPhase += 20;

        // Cell (zoneX, zoneY) is bounded by grid rows zoneY and zoneY + 1 and by columns zoneX and
        // zoneX + 1.
        int zoneX = fieldSlot % 3;
        int zoneY = fieldSlot / 3;

        graphics.drawLine(grid[0][zoneX][zoneY], grid[1][zoneX][zoneY], grid[0][zoneX + 1][zoneY], grid[1][zoneX + 1][zoneY]);
        graphics.drawLine(grid[0][zoneX][zoneY+1], grid[1][zoneX][zoneY+1], grid[0][zoneX + 1][zoneY+1], grid[1][zoneX + 1][zoneY+1]);
        graphics.drawLine(grid[0][zoneX][zoneY], grid[1][zoneX][zoneY], grid[0][zoneX][zoneY+1], grid[1][zoneX][zoneY+1]);
        graphics.drawLine(grid[0][zoneX+1][zoneY], grid[1][zoneX+1][zoneY], grid[0][zoneX+1][zoneY+1], grid[1][zoneX+1][zoneY+1]);
    }

    /**
     * Restores everything for the next delivery and returns to aiming. bannerStep is zeroed by
     * the callers so the next banner slides in again.
     */
    private void resetBall() {
        message = "";
        if (ballerSprite != null) {
            ballerSprite.position[0] = MathTables.ballerStart[0];
            ballerSprite.position[1] = MathTables.ballerStart[1];
        }

        rebowl = false;
        missed = false;
        bowlPhase = -1;
        swingStart = 0L;
        state = 4;
        // Clearing startFrame reopens shot choice and tells the tick that no swing has happened.
        butterSprite.startFrame = 0;
        ball = null;
        aimTarget = null;
        // The ball and target are built exactly as in load, so every delivery starts from the same
        // place.
        ball = new Projectile(MathTables.ballStart[1], 2000, MathTables.ballStart[0] + 1200, 130, 2, 83);
        aimTarget = new Projectile(MathTables.crease[1] - 1000, 5000, MathTables.crease[0], 0, 0, 0);
        hit = false;
        lastPos[0] = 0;
        lastPos[1] = 0;
        lastPos[2] = 0;
        // The keeper returns to just left of centre.
        keeperX = MathTables.screenSize[0] / 2 - 5;
        startTime = System.currentTimeMillis();
        animStart = 0L;
    }

    /**
     * With pitchView true, draws the batting-view backdrop: keeper with shadow, stumps (falling
     * only in state 1 after a bowled ball), near wicket and batsman, animated from swingStart.
     * With pitchView false, draws only the scoreboard at the top right.
     */
    private void drawHud(Graphics graphics, boolean pitchView) {
        if (pitchView) {
            graphics.drawImage(pgImage, 0, 0, Graphics.TOP | Graphics.LEFT);

            graphics.setColor(0x868686);
            graphics.fillArc(keeperX - catcherImage.getWidth() / 2 - 2, 96, 30, 10, 0, 360);
            graphics.drawImage(catcherImage, keeperX , 70, Graphics.TOP | Graphics.HCENTER);

            if (state == 1 && stumpsFalling) {
                wicketSprite.drawAnimated(graphics, MathTables.screenSize[0] / 2 - 9, 98, stumpsTime);
            } else {
                wicketSprite.drawFrame(graphics, MathTables.screenSize[0] / 2 - 9, 98, 0);
            }

            graphics.drawImage(wicketImage, MathTables.screenSize[0] / 2, 182, Graphics.TOP | Graphics.HCENTER);

            graphics.setColor(0x868686);
            graphics.fillArc(MathTables.butterPosition[0] + 5, MathTables.butterPosition[1] + 25, 26, 8, 0, 360);
            butterSprite.drawAnimated(graphics, MathTables.butterPosition[0], MathTables.butterPosition[1], swingStart);
            return;
        }
        app.game.drawScoreboard(graphics, MathTables.screenSize[0] - Scoreboard.scoreBox.getWidth(), 0);
    }

    /**
     * Backdrop for the innings screen; app.game then draws its details over it.
     */
    private void drawInningsScreen(Graphics graphics) {
        graphics.drawImage(pgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        wicketSprite.drawFrame(graphics, MathTables.screenSize[0] / 2 - 9, 98, 0);
        graphics.drawImage(wicketImage, MathTables.screenSize[0] / 2, 182, Graphics.TOP | Graphics.HCENTER);
    }

    // aims the delivered ball at the target and converts the slopes into angles
    private void launchBall() {
        // aimAngle first holds the sine of the ground direction times 10000: the along-pitch
        // offset over the ground distance to the target. launchAngle holds the sine of the drop,
        // the release height over the slant distance.
        int groundDistance = MathTables.isqrt((aimTarget.origin[0] - ball.origin[0])
                * (aimTarget.origin[0] - ball.origin[0]) + (aimTarget.origin[2] - ball.origin[2])
                * (aimTarget.origin[2] - ball.origin[2]));

        ball.aimAngle = 10000 * (aimTarget.origin[0] - ball.origin[0]) / groundDistance;
        int slantDistance = MathTables.isqrt((aimTarget.origin[0] - ball.origin[0])
                * (aimTarget.origin[0] - ball.origin[0]) + ball.origin[1] * ball.origin[1]);

        ball.launchAngle = 10000 * ball.origin[1] / slantDistance;

        // Each sine is replaced by the index k of the sinTable interval that holds it, or of an
        // entry it equals exactly, so both fields become whole degrees.
        for (int k = 1; k < MathTables.sinTable.length; k++) {
            if (ball.aimAngle > MathTables.sinTable[k - 1] && ball.aimAngle < MathTables.sinTable[k]) {
                ball.aimAngle = k;
            }
            if (ball.launchAngle > MathTables.sinTable[k - 1] && ball.launchAngle < MathTables.sinTable[k]) {
                ball.launchAngle = k;
            }
            if (ball.aimAngle == MathTables.sinTable[k]) {
                ball.aimAngle = k;
            }
            if (ball.launchAngle == MathTables.sinTable[k]) {
                ball.launchAngle = k;
            }
        }
        // A target on the smaller position[2] side mirrors the direction about 90 degrees.
        if (aimTarget.origin[2] < ball.origin[2]) {
            ball.aimAngle = 180 - ball.aimAngle;
        }

        // Speed-dependent lift: 7 by default; 5 at speed 120, 4 at 135, 3 at 150; 9 for 90..100;
        // 10 at 70, 8 at 80. At exactly 90 the later branch wins and gives 6.
        int lift = 7;

        if (ball.speed >= 120) {
            lift = 4 + (100 - 200 * (ball.speed - 120) / 30) / 100;
        }
        if (ball.speed >= 90 && ball.speed <= 100) {
            lift = 9;
        }
        if (ball.speed >= 70 && ball.speed <= 90) {
            lift = 9 + (100 - 400 * (ball.speed - 70) / 20) / 100;
        }
        // The final elevation is lift - elevation kept within 0..359, e.g. elevation 12 and lift 7 gives
        // 355.
        if (360 - ball.launchAngle + lift >= 360) {
            ball.launchAngle = -ball.launchAngle + lift;
        } else {
            ball.launchAngle = 360 - ball.launchAngle + lift;
        }

        // Flight time is measured from here on, and sound 1 plays.
        startTime = System.currentTimeMillis();
        SoundPlayer.play(1, 1);
    }

    /**
     * Shot levels 1..3 pick the swing frames and length. When the player bats, only the first
     * choice per ball counts. For the computer batsman, swingStart is set to swingAt before this
     * is called.
     */
    private void selectShot(int shot) {
        if (butterSprite.startFrame != 0 && app.selectedIndex == 0) {
            return;
        }
        if (app.selectedIndex == 0) {
            swingStart = System.currentTimeMillis();
        }

        butterSprite.startFrame = shot;
        if (shot == 1) {
            butterSprite.frameRects = MathTables.shot1Frames;
            butterSprite.frameCount = 12;
            butterSprite.duration = 1000;
        }
        if (shot == 2) {
            butterSprite.frameRects = MathTables.shot2Frames;
            butterSprite.frameCount = 14;
            butterSprite.duration = 1166;
        }
        if (shot == 3) {
            butterSprite.frameRects = MathTables.shot3Frames;
            butterSprite.frameCount = 15;
            butterSprite.duration = 1250;
        }

        // Moves the ball to where it is at swingStart, so the shot works from the ball's position
        // at the moment of the swing.
        ball.updatePosition((int)(swingStart - startTime));

        if(app.selectedIndex == 0)
        {
            lastPos[0] = ball.position[0];
        }

        // A ball already below the ground at that moment is lifted back by 100..300 units.
        ball.position[1] = ball.position[1] < 0 ? ball.position[1] + MathTables.randomInRange(100, 300) : ball.position[1];

        if(app.selectedIndex == 1)
        {
            lastPos[1] = ball.position[1];
            lastPos[2] = ball.position[2];
        }
    }

    /**
     * Batting-view physics. A dead ball, or an unhit ball past the far end of the pitch, sets the
     * result message. It counts as an extra ("1 ...") when rebowl is set.
     */
    private void updateBall() {
        if (ball.speed == 0) {
            if (rebowl) {
                message = "1 " + Localization.strings[67];
            } else {
                message = Localization.strings[66];
            }
            return;
        }
        if (ball.position[0] > MathTables.ballStart[1] + MathTables.pitchSize[1] && !hit)
            if (rebowl) {
                message = "1 " + Localization.strings[67];
            } else {
                message = Localization.strings[66];
            }
        // bounce off the ground
        if (ball.position[1] < 0) {
            ball.launchAngle = ball.slopeIndex((int) (System.currentTimeMillis() - startTime));
            if (!hit) {
                ball.launchAngle += 20;
            } else {
                ball.launchAngle -= ball.launchAngle / 3;
            }
            // Each bounce keeps two thirds of the speed, and anything below 5 stops the ball.
            // Example: 90, 60, 40, 27, 18, 12, 8, 6, 4, then 0; the dead ball gives a result on
            // the next tick.
            ball.speed -= ball.speed / 3;
            if (ball.speed < 5) {
                ball.speed = 0;
            }
            ball.bounced = true;
            startTime = System.currentTimeMillis();
            ball.origin[0] = ball.position[0];
            ball.origin[1] = 0;
            ball.origin[2] = ball.position[2];
        }
        ball.updatePosition((int) (System.currentTimeMillis() - startTime));
    }

    // time at which the computer batsman swings; sometimes deliberately off
    private long computeSwingTime() {
        // lastPos[0] serves as scratch space here and is cleared again before the swing.
        lastPos[0] = MathTables.crease[1] - 1040;

        int flightLength = lastPos[0] - aimTarget.origin[2];

        lastPos[0] = 0;

        // The computer batsman's shot follows the aim column, in the same way as the player's
        // arrow hint.
        butterSprite.startFrame = pickZone();

        long flightTime = ball.timeFor(butterSprite.startFrame, flightLength, app.game.matchType);

        if (app.game.matchType == 2 || app.game.matchType == 1)
            flightTime -= 20L;
        // The swing must start this far before contact: the shot's timing frame times 83 ms per
        // frame.
        long swingLead = MathTables.shotTiming[butterSprite.startFrame - 1] * 83;

        long contactTime = System.currentTimeMillis() + (flightTime - swingLead);

        // The swing also starts up to (15 - 5 * matchType) * 5 ms early: up to 75 ms at matchType
        // 0, up to 25 ms at 2, and never early at 3.
        long swingTime = contactTime - MathTables.randomInRange(0, 15 - app.game.matchType * 5) * 5;

        // wellTimed false shifts the swing by 400 ms either way, and the hit test in run requires
        // wellTimed, so the batsman then misses. matchType 3 or more always keeps wellTimed.
        if (MathTables.randomInRange(0, 6) > 3 + app.game.matchType){
            wellTimed = false;
        }
        else
            wellTimed = true;
        if(!wellTimed)
            if (MathTables.randomInRange(0, 1) == 0)
                swingTime -= 400L;
            else
                swingTime += 400L;

        return swingTime;
    }

    /**
     * Returns a column or shot 1..3 for the aim target's across-pitch position. Columns start 600
     * units inside ballStart[0] and are each (pitchSize[0] - 1020) / 3 wide. The loop runs from 3
     * down to 1, so the smallest column whose right edge lies beyond the target wins, and a target
     * past the third edge keeps 1.
     */
    private int pickZone() {
        int zone = 1;
        for (int k = 3; k > 0; k--) {
            if (aimTarget.origin[2] < MathTables.ballStart[0] + 600 + k * (MathTables.pitchSize[0] - 1020) / 3) {
                zone = k;
            }
        }
        return zone;
    }

    /**
     * Called every tick in state 4; returns true once the innings has ended and the innings screen
     * is set. Play continues while ballCount is under limit*6 (limit 2 allows 12 balls) and wickets
     * are under 10. The second innings also ends as soon as its runs pass the first innings.
     */
    private boolean checkInningsEnd() {
        if (app.game.ballCount[app.game.innings] < app.game.limit * 6
                && app.game.wickets[app.game.innings] < 10 && !inningsOver) {
            if (app.game.innings != 0 && app.game.runs[app.game.innings] > app.game.runs[app.game.innings - 1]) {
                busy = true;
                state = 3;
                clearSprites();
                app.game.updateResultImage(app.selectedIndex, false);
                return true;
            }
            return false;
        }
        // Innings over. Sprites are freed, so loadImages must run before the next innings, as the
        // innings-screen key handler does. After the first innings the game is reset for the new
        // batting side; after the second the result image is set.
        inningsOver = false;
        busy = true;
        state = 3;
        clearSprites();
        if (app.game.innings != 0) {
            app.game.updateResultImage(app.selectedIndex, false);
        } else {
            app.game.reset(app.selectedIndex);
        }
        return true;
    }

    /**
     * Tiles fieldImage across the screen starting from an offset of the field origin, adds the
     * grass patches at their fixed offsets, draws the pitch, and outlines the boundary ellipse
     * over the field's bounding box at 2 px per 1000 units.
     */
    private void drawField(Graphics graphics, int ox, int oy) {
        graphics.setColor(0, 0, 0);

        for (int baseX = ox - (MathTables.screenSize[0] / 2 + 10); baseX < MathTables.screenSize[0] + fieldImage.getWidth(); baseX += fieldImage.getWidth()) {
            for (int baseY = oy - (MathTables.screenSize[1] / 2 + 10); baseY < MathTables.screenSize[1] + fieldImage.getHeight(); baseY += fieldImage
                .getHeight()) {
                graphics.drawImage(fieldImage, baseX, baseY, Graphics.TOP | Graphics.LEFT);
            }
        }
        for (int idx = 0; idx < patchOffsets.length; idx++) {
            graphics.drawImage(fieldMessImage, ox + patchOffsets[idx][0], oy + patchOffsets[idx][1], Graphics.TOP | Graphics.LEFT);
        }

        // HCENTER | VCENTER centres the pitch on the field centre; fieldSize / 1000 is half the field at 2
        // px per 1000 units.
        graphics.drawImage(pitchImage, ox + MathTables.fieldSize[0] / 1000, oy + MathTables.fieldSize[1] / 1000 + 1, Graphics.HCENTER | Graphics.VCENTER);
        graphics.setColor(0xffffff);
        graphics.drawArc(ox, oy, MathTables.fieldSize[0] * 2 / 1000, MathTables.fieldSize[1] * 2 / 1000,
            0, 360);
    }

    /**
     * Puts the fielders at layout 0 of fieldLayouts. It also writes 0 into app.fieldLayout, so
     * that is the only layout used.
     */
    private void resetFielders() {
        app.fieldLayout = 0;

        for (int idx = 0; idx < fielders.length; idx++) {
            fielders[idx].position[0] = MathTables.fieldLayouts[app.fieldLayout][idx][0];
            fielders[idx].position[1] = MathTables.fieldLayouts[app.fieldLayout][idx][1];
        }
    }

    /**
     * Field-view counterpart of updateBall: the same bounce and speed decay, but without the
     * 20-degree lift for an unhit ball and without a result when the ball stops. Results in the
     * field come from the boundary, pickups and throws.
     */
    private void moveFieldBall(Graphics graphics, boolean mark) {
        if (ball.speed == 0) {
            return;
        }
        if (ball.position[1] < 0) {
            ball.launchAngle = ball.slopeIndex((int) (System.currentTimeMillis() - startTime));
            ball.launchAngle -= ball.launchAngle / 3;
            ball.speed -= ball.speed / 3;
            if (ball.speed < 5) {
                ball.speed = 0;
            }
            ball.bounced = true;
            startTime = System.currentTimeMillis();
            ball.origin[0] = ball.position[0];
            ball.origin[1] = 0;
            ball.origin[2] = ball.position[2];
        }
        ball.updatePosition((int) (System.currentTimeMillis() - startTime));
        if (mark) {
            ball.drawMarker(graphics, ball.position[0] - MathTables.ballStart[1], ball.position[1], ball.position[2] - MathTables.ballStart[0]);
        }
    }

    // the fielder holding the ball throws it to the nearer catcher, unless the ball has its result
    private void throwBall() {
        if (ball.holder == -2 || message != "") {
            return;
        }

        int target[] = new int[2];
        target[0] = 0;
        target[1] = 0;
        // The throw goes to catcher 0 when the ball is in the lower half along position[0],
        // otherwise to catcher 1. Mode -1 marks the catcher findFreeCatcher will return.
        if (ball.position[0] < MathTables.fieldSize[1] / 2) {
            target[0] = catchers[0].position[0];
            target[1] = catchers[0].position[1];
            catchers[0].mode = -1;
            catchers[0].direction = 0;
        } else {
            target[0] = catchers[1].position[0];
            target[1] = catchers[1].position[1];
            catchers[1].direction = 4;
            catchers[1].mode = -1;
        }

        int dx = ball.position[2] - target[0];
        int dy = ball.position[0] - target[1];
        int throwDistance = distance(target, ball.position);
        // Cosine-style ratio of the horizontal offset to the distance, times 10000. It is matched
        // to the nearest entry of MathTables.sinTable, and the index is used as an angle.
        int ratio = Math.abs(dx) * 10000 / throwDistance;
        int angle = 0;

        do {
            // Finds the first sinTable entry at or above the ratio. Within 1..90 it then steps
            // back when the lower neighbour is nearer, so the angle is rounded to the nearest
            // degree.
            if (angle >= MathTables.sinTable.length || MathTables.sinTable[angle] >= ratio) {
                break;
            }
            angle++;
        } while (true);

        if (angle > 0 && angle < 91) {
            if (MathTables.sinTable[angle] - ratio > ratio - MathTables.sinTable[angle - 1]) {
                angle--;
            }
        }

        // The sign of each offset picks the quadrant. For example, a target ahead on both axes (dx
        // < 0, dy < 0) gives 90 - angle.
        if (dx < 0) {
            if (dy < 0) {
                ball.aimAngle = 90 - angle;
            } else {
                ball.aimAngle = 270 + angle;
            }
        } else if (dy < 0) {
            ball.aimAngle = 90 + angle;
        } else {
            ball.aimAngle = 270 - angle;
        }
        // Longer throws go higher, up to 45 degrees: for example, 60000 units gives 45 * 60000 /
        // 120000 = 22.
        ball.launchAngle = 45 * throwDistance / 120000;
        if (ball.launchAngle > 45) {
            ball.launchAngle = 45;
        }
        // The throw's speed comes from the fielder holding the ball. holder -1 then marks the ball
        // as in flight for checkThrow.
        ball.speed = fielders[ball.holder].throwPower;
        ball.holder = -1;
        startTime = System.currentTimeMillis();
        SoundPlayer.play(1, 1);
    }

    /**
     * Ground distance between a body position (x at [0], y at [1]) and a ball position (x at [2],
     * y at [0]). The squares are taken in long because an offset of 100000 units squares to 10^10,
     * beyond the int range.
     */
    private static int distance(int p1[], int p2[]) {
        long pos1[] = (new long[] { 0L, 0L });
        long pos2[] = (new long[] { 0L, 0L, 0L });
        long distance = 0L;

        pos1[0] = p1[0];
        pos1[1] = p1[1];
        pos2[0] = p2[0];
        pos2[1] = p2[1];
        pos2[2] = p2[2];
        distance = MathTables.isqrt((pos1[0] - pos2[2]) * (pos1[0] - pos2[2])
                + (pos1[1] - pos2[0]) * (pos1[1] - pos2[0]));
        return (int) distance;
    }

    /**
     * The boundary is an ellipse with foci focus1 and focus2 in field units / 1000. Crossing it
     * stops the ball. 4 runs after a bounce, 6 on the full; with rebowl it becomes 5 or 7 as an
     * extra and no ball faced.
     */
    private void checkBoundary() {
        if (ball.speed == 0) {
            return;
        }

        // Both distances are taken in thousands of units, the scale of focus1 and focus2.
        int distance1 = MathTables.isqrt((ball.position[0] / 1000 - MathTables.focus1[1])
                * (ball.position[0] / 1000 - MathTables.focus1[1]) + (ball.position[2] / 1000 - MathTables.focus1[0])
                * (ball.position[2] / 1000 - MathTables.focus1[0]));

        int distance2 = MathTables.isqrt((ball.position[0] / 1000 - MathTables.focus2[1])
                * (ball.position[0] / 1000 - MathTables.focus2[1]) + (ball.position[2] / 1000 - MathTables.focus2[0])
                * (ball.position[2] / 1000 - MathTables.focus2[0]));

        // outside the elliptical boundary
        if (distance1 + distance2 > MathTables.focus1[1] + MathTables.focus2[1] + 2) {
            // The stopped ball makes every later call return at once, so a boundary is scored only
            // once.
            ball.speed = 0;

            if (ball.bounced) {
                message = Localization.strings[61];
                if (!rebowl) {
                    app.game.runs[app.game.innings] += 4;
                    app.game.ballCount[app.game.innings]++;
                } else {
                    app.game.extras[app.game.innings]++;
                    app.game.runs[app.game.innings] += 5;
                }
            } else {
                message = Localization.strings[60];

                if (!rebowl) {
                    app.game.runs[app.game.innings] += 6;
                    app.game.ballCount[app.game.innings]++;
                } else {
                    app.game.extras[app.game.innings]++;
                    app.game.runs[app.game.innings] += 7;
                }
            }
        }
    }

    /**
     * Ends a throw in flight (holder -1). The ball arrives once it has passed within 1000 units of
     * the marked catcher, measured along the main axis of its direction of travel.
     */
    private void checkThrow() {
        if (ball.holder != -1) {
            return;
        }
        int catcher = findFreeCatcher();

        // aimAngle 316..45 travels towards larger position[2], 46..135 towards larger position[0],
        // 136..225 towards smaller position[2], and 226..315 towards smaller position[0].
        if (ball.aimAngle > 315 || ball.aimAngle <= 45) {
            if (catchers[catcher].position[0] - 1000 < ball.position[2]) {
                ball.holder = -2;
            }
        }
        if (ball.aimAngle > 45 && ball.aimAngle <= 135) {
            if (catchers[catcher].position[1] - 1000 < ball.position[0]) {
                ball.holder = -2;
            }
        }
        if (ball.aimAngle > 135 && ball.aimAngle <= 225) {
            if (catchers[catcher].position[0] + 1000 > ball.position[2]) {
                ball.holder = -2;
            }
        }
        if (ball.aimAngle > 225 && ball.aimAngle <= 315) {
            if (catchers[catcher].position[1] + 1000 > ball.position[0]) {
                ball.holder = -2;
            }
        }
        if (ball.holder == -2) {
            // The catcher loses the throw-target mark.
            catchers[catcher].mode = 0;
        }
        // Unless randomInRange(0, 6) returns 0, the catcher gathers the ball, which is then no
        // longer loose (holder -1): no fielder takes it up and throws it again before the result
        // shows. Otherwise it stays loose with holder -2 and the fielders chase it again.
        if (ball.holder == -2 && MathTables.randomInRange(0, 6) != 0) {
            ball.holder = -1;
            ball.speed = 0;
            // The gathered ball is placed on the catcher, converting his body coordinates back to
            // ball axes.
            ball.position[0] = catchers[catcher].position[1];
            ball.position[2] = catchers[catcher].position[0];

            // runTimer is not -1 while the batsmen are between the creases, so gathering the
            // ball then is a run out. Only the runsTaken runs already completed are credited.
            if (runTimer != -1) {
                // run out while the batsmen were running
                app.game.wickets[app.game.innings]++;
                if (!rebowl) {
                    app.game.ballCount[app.game.innings]++;
                    app.game.runs[app.game.innings] += runsTaken;
                } else {
                    app.game.runs[app.game.innings] += runsTaken + 1;
                    app.game.extras[app.game.innings]++;
                }
                message = Localization.strings[62];
            } else if (rebowl) {
                app.game.runs[app.game.innings] += runsTaken + 1;
                app.game.extras[app.game.innings]++;
                if(runsTaken < 1)
                    message = "1 " + Localization.strings[67];
                else
                    message = Integer.toString(runsTaken) + " " + Localization.strings[59];
            } else {
                app.game.ballCount[app.game.innings]++;
                app.game.runs[app.game.innings] += runsTaken;
                message = Integer.toString(runsTaken) + " " + Localization.strings[59];
            }
        }
    }

    /**
     * Returns the first catcher with mode -1, the throw target set by throwBall. If none is marked
     * it returns catchers.length.
     */
    private int findFreeCatcher() {
        int freeCatcher = 0;

        while (freeCatcher < catchers.length && catchers[freeCatcher].mode != -1) {
            freeCatcher++;
        }

        return freeCatcher;
    }

    // moves a fielder towards the ball and lets him pick it up when close enough
    private void updateFielder(int index) {
        if (ball.holder != -2) {
            return;
        }
        int ballHeight = ball.position[1];

        int distance = distance(fielders[index].position, ball.position);
        int startY = fielders[index].position[1];
        int startX = fielders[index].position[0];

        // Each fielder stores his distance to the ball. closestIndex moves to any fielder nearer
        // than the current holder of that title.
        fielders[index].ballDistance = distance;

        if (fielders[closestIndex].ballDistance > distance) {
            closestIndex = index;
        }
        // Fielders more than 25000 units away stand still unless they are the nearest one.
        if (distance > 25000 && index != closestIndex) {
            return;
        }
        // The ball's position is saved because the look-ahead below moves it; it is restored when
        // this method ends.
        int ballPosition[] = new int[] { 0, 0, 0 };
        ballPosition[0] = ball.position[0];
        ballPosition[1] = ball.position[1];
        ballPosition[2] = ball.position[2];

        // Step per repaint is 5 units per speedUnits unit, e.g. 30 gives 150 units.
        int step = 50 * fielders[index].speedUnits() / 10;
        int catchRange = 2000;

        // Pickup: within one step plus 2000 units and below height 3000. The fielder snaps to the
        // ball, the ball stops at height 1000, and lastPitchTime starts the delay used by the
        // automatic throw and by shouldRun.
        if (step + catchRange >= distance && ball.position[1] < 3000) {
            fielders[index].position[1] = ball.position[0];
            fielders[index].position[0] = ball.position[2];
            ball.speed = 0;
            ball.position[1] = 1000;
            ball.origin[0] = ball.position[0];
            ball.origin[1] = ball.position[1];
            ball.origin[2] = ball.position[2];
            ball.holder = index;
            lastPitchTime = System.currentTimeMillis();
            // Randomly marking the ball as bounced turns a clean catch into a plain pickup. Only
            // an unbounced pickup without rebowl is out.
            if (MathTables.randomInRange(0, 3 + app.game.matchType) == 0) {
                ball.bounced = true;
            }

            if (!ball.bounced && !rebowl) {
                message = Localization.strings[64];
                app.game.wickets[app.game.innings]++;
                app.game.ballCount[app.game.innings]++;
            }
            return;
        }
        // a high ball: run to where it will come down
        if (ball.position[1] - 3000 > 0) {
            ball.updatePosition((int) (System.currentTimeMillis() + 900 - startTime));
            distance = distance(fielders[index].position, ball.position);
        }
        // The height is put back at once, so only the look-ahead ground position steers the run.
        ball.position[1] = ballHeight;
        int deltaX = ball.position[2] - fielders[index].position[0];
        int deltaY = ball.position[0] - fielders[index].position[1];
        // The step is split along the line to the ball, giving a move of step units in total.
        int moveX = deltaX * step / distance;
        int moveY = deltaY * step / distance;

        // Eight directions. A move whose smaller component is under half of the larger is
        // straight: 0 and 4 along position[1], 2 and 6 along position[0]. Otherwise it is
        // diagonal: 3 for both components positive, 1 for +x and -y, 5 for both negative, 7 for -x
        // and +y.
        int direction = -2;

        boolean narrow = false;
        if (Math.abs(moveX) < Math.abs(moveY)) {
            if (100 * Math.abs(moveX) / Math.abs(moveY) < 50) {
                if (moveY > 0) {
                    direction = 0;
                } else {
                    direction = 4;
                }
            } else {
                narrow = true;
            }
        } else if (100 * Math.abs(moveY) / Math.abs(moveX) < 50) {
            if (moveX > 0) {
                direction = 2;
            } else {
                direction = 6;
            }
        } else {
            narrow = true;
        }
        if (narrow) {
            if (moveX < 0 && moveY < 0) {
                direction = 5;
            }

            if (moveX > 0 && moveY > 0) {
                direction = 3;
            }

            if (moveX > 0 && moveY < 0) {
                direction = 1;
            }

            if (moveX < 0 && moveY > 0) {
                direction = 7;
            }
        }

        fielders[index].direction = direction;

        // Mode also records the move's shape from the signed ratio of its components, and 4 is
        // added when that ratio exceeds 50.
        int ratio;

        if (Math.abs(moveX) < Math.abs(moveY)) {
            ratio = 100 * moveX / moveY;
        } else {
            ratio = 100 * moveY / moveX;
        }

        if (ratio > 0) {
            if (ratio < 50 && Math.abs(moveY) > Math.abs(moveX)) {
                fielders[index].mode = 1;
            } else {
                fielders[index].mode = 0;
            }
        } else if (Math.abs(ratio) < 50 && Math.abs(moveX) > Math.abs(moveY)) {
            fielders[index].mode = 0;
        } else {
            fielders[index].mode = 1;
        }

        if (Math.abs(ratio) > 50) {
            fielders[index].mode += 4;
        }
        fielders[index].position[0] += moveX;
        fielders[index].position[1] += moveY;
        int dy = startY - fielders[index].position[1];
        int dx = startX - fielders[index].position[0];
        // A fielder counts as walking only if he actually moved more than 1 unit on an axis this
        // repaint.
        if (Math.abs(dx) <= 1 && Math.abs(dy) <= 1) {
            fielders[index].walking = false;
        } else
        {
            fielders[index].walking = true;
        }
        ball.position[0] = ballPosition[0];
        ball.position[1] = ballPosition[1];
        ball.position[2] = ballPosition[2];
    }

    // 1 when the computer batsmen should run, -1 otherwise
    private int shouldRun() {
        // The computer batsmen run at once while the nearest fielder is more than 15000 units from
        // the ball and there is no result yet.
        if (fielders[closestIndex].ballDistance > 15000 && message == "") {
            return 1;
        }
        // After a pickup or a completed run they wait 290 ms before deciding.
        if (System.currentTimeMillis() - lastPitchTime < 290L) {
            return -1;
        }

        int reach = 1;

        // A fielder holding the ball doubles the distance needed for a run, from 25000 to 50000
        // units.
        if (ball.holder > -1)
            reach = 2;

        // A slow, low ball keeps them in and a fast, high one sends them. Otherwise they run only
        // if the ball is far enough from the nearer catcher.
        if (ball.speed < 60 && ball.launchAngle < 15) {
            return -1;
        }

        if (ball.speed >= 60 && ball.launchAngle >= 15) {
            return 1;
        }

        int ballDistance;

        if (ball.position[0] < MathTables.fieldSize[1] / 2) {
            ballDistance = distance(catchers[0].position, ball.position);
        } else {
            ballDistance = distance(catchers[1].position, ball.position);
        }

        if (ballDistance >= 25000 * reach) {
            return 1;
        }
        return -1;
    }

    /**
     * Game tick, scheduled by showScreen every 50 scheduler units. The states are: 4 aim and
     * run-up, 2 ball in the batting view, 1 result shown in the batting view, 20 ball in the
     * field, 10 result shown in the field, 3 innings screen, 5 leaving. Field-view physics
     * (moveFieldBall, checkBoundary, checkThrow, updateFielder) runs in drawScene, so it advances once
     * per repaint, not once per tick.
     */
    public final void run() {
        if(!ready)
            return;

        if(stopped)
        {
            return;
        }

        // The repaint is requested before the state update. In the field states the physics runs
        // in drawScene instead.
        repaint();

        switch(state)
        {
            case 1:
            case 10:
                // bannerStep goes 0 to 3 on the first tick, then up to 9. It drives the sliding
                // result banner, and keys unlock above 3, after two ticks.
                if(bannerStep == 0)
                    bannerStep = 2;
                if(bannerStep < 9)
                    bannerStep++;
                break;

            case 2:
            {
                // The keeper shifts towards the ball's screen x only in the direction the ball is
                // travelling.
                if((ball.screenPos[0] > keeperX && ball.aimAngle < 90) || (ball.screenPos[0] < keeperX && ball.aimAngle >= 90 && ball.aimAngle < 180))
                {
                    keeperX = ball.screenPos[0];
                }
                if(keeperX > MathTables.screenSize[0] / 2 + 23)
                {
                    keeperX = MathTables.screenSize[0] / 2 + 23;
                }
                if(keeperX < MathTables.screenSize[0] / 2 - 23)
                {
                    keeperX = MathTables.screenSize[0] / 2 - 23;
                }

                // The computer batsman acts only after swingAt and chooses his shot once,
                // guarded by shotChosen. The player's shot is applied at the key press.
                if((System.currentTimeMillis() >= swingAt && app.selectedIndex == 1) || app.selectedIndex == 0)
                {
                    if(!shotChosen && app.selectedIndex == 1)
                    {
                        shotChosen = true;
                        swingStart = swingAt;
                        selectShot(butterSprite.startFrame);
                    }

                    // Contact needs the ball within the last 5200 units before crease[1] and the
                    // swing frame within 2 of the shot's timing frame.
                    int contact = 0;
                    if(butterSprite.startFrame > 0)
                    {
                        // the bat meets the ball when the swing frame is near the shot's timing frame
                        if(app.selectedIndex == 0 && !hit && ball.position[0] > MathTables.crease[1] - 5200 && ball.position[0] < MathTables.crease[1]
                                && butterSprite.currentFrame > MathTables.shotTiming[butterSprite.startFrame - 1] - 3
                                && butterSprite.currentFrame < MathTables.shotTiming[butterSprite.startFrame - 1] + 3)
                        {
                            contact = 1;
                            lastPos[0] = ball.position[0];
                            lastPos[1] = ball.position[1];
                            lastPos[2] = ball.position[2];
                        }

                        if(app.selectedIndex == 1 && !hit && wellTimed && ball.position[0] > MathTables.crease[1] - 5200 && ball.position[0] < MathTables.crease[1]
                                && butterSprite.currentFrame > MathTables.shotTiming[butterSprite.startFrame - 1] - 3
                                && butterSprite.currentFrame < MathTables.shotTiming[butterSprite.startFrame - 1] + 3)
                        {
                            contact = 1;
                            lastPos[0] = ball.position[0];
                            lastPos[1] = ball.position[1];
                            lastPos[2] = ball.position[2];
                        } else if(app.selectedIndex == 1 && !hit && wellTimed && app.game.matchType == 0 && ball.position[0] >= MathTables.crease[1] - 2600)
                        {
                            contact = 1;
                            lastPos[0] = ball.position[0];
                            lastPos[1] = ball.position[1];
                            lastPos[2] = ball.position[2];
                        }

                        if(contact != 0)
                        {
                            int hitSpeed;
                            // Speed runs from hitSpeedEdge at either edge of the 5200 window to
                            // hitSpeedMiddle at its middle, using the distance to the nearer edge.
                            // For example 1300 units in gives A + 50*(B-A)/100. Index 2 is used
                            // when the player bats.
                            if(lastPos[0] - (MathTables.crease[1] - 5200) > MathTables.crease[1] - lastPos[0])
                                hitSpeed = MathTables.hitSpeedEdge[app.selectedIndex == 1 ? app.game.matchType : 2] + 100 * (MathTables.crease[1] - lastPos[0]) / 2600
                                        * (MathTables.hitSpeedMiddle[app.selectedIndex == 1 ? app.game.matchType : 2] - MathTables.hitSpeedEdge[app.selectedIndex == 1 ? app.game.matchType : 2]) / 100;
                            else
                                hitSpeed = MathTables.hitSpeedEdge[app.selectedIndex == 1 ? app.game.matchType : 2] + 100 * (lastPos[0] - (MathTables.crease[1] - 5200)) / 2600
                                        * (MathTables.hitSpeedMiddle[app.selectedIndex == 1 ? app.game.matchType : 2] - MathTables.hitSpeedEdge[app.selectedIndex == 1 ? app.game.matchType : 2]) / 100;
                            ball.speed = hitSpeed;

                            // Elevation rises from 0 degrees at the crease to 90 degrees at 5200
                            // units before it. For example, 2600 units gives 100 * 2600 / 5200 =
                            // 50, then 50 * 90 / 100 = 45.
                            int ang = 100 * (MathTables.crease[1] - lastPos[0]) / 5200 * 90 / 100;
                            ball.launchAngle = ang;

                            // Elevations of 35..55 change the speed by 10 - 4 per degree away from
                            // 45: +10 at 45, -10 at 40, and -30 at 35 or 55.
                            if(ball.launchAngle >= 35 && ball.launchAngle <= 55)
                                ball.speed += 10 - Math.abs(45 - ball.launchAngle) * 40 / 10;

                            // The direction is the shot's base angle (120, 180 or 240) plus 0..180
                            // degrees by depth. For example, shot 2 struck 2600 units before the
                            // crease gives 180 + 90 = 270.
                            switch(butterSprite.startFrame)
                            {
                                case 1:
                                    ang = 120;
                                    break;
                                case 2:
                                    ang = 180;
                                    break;
                                case 3:
                                    ang = 240;
                                    break;
                                default:
                                    break;
                            }

                            ball.aimAngle = ang + 100 * (MathTables.crease[1] - lastPos[0]) / 5200 * 180 / 100;
                            if(ball.aimAngle > 360)
                                ball.aimAngle = ball.aimAngle - 360;
                            // Shots sent at 180 degrees or less lose a third of their speed.
                            if(ball.aimAngle <= 180)
                                ball.speed = ball.speed - ball.speed / 3;

                            // The struck ball starts a new flight from the contact point, with a
                            // fresh clock and bounced cleared, so a pickup before it lands is a
                            // catch.
                            startTime = System.currentTimeMillis();
                            ball.origin[0] = ball.position[0];
                            ball.origin[1] = ball.position[1];
                            ball.origin[2] = ball.position[2];

                            SoundPlayer.play(0, 1);
                            hit = true;
                            ball.bounced = false;
                        }
                    }
                }

                updateBall();

                // the struck ball has left the batting view: switch to the field
                if(butterSprite.startFrame > 0 && hit && (ball.position[0] < MathTables.crease[1] - 10000 || ball.position[0] > MathTables.crease[1] + 10000 || ball.position[2] < MathTables.crease[0] - 3000 || ball.position[2] > MathTables.crease[0] + 3000))
                {
                    // startFrame -1 stops this test and the swing code from running again before
                    // resetBall.
                    butterSprite.startFrame = -1;

                    app.ball = ball;
                    app.frameStart = startTime;
                    app.frameEnd = System.currentTimeMillis();

                    startRound();
                    return;
                }
                // Bowled check: a ball just past crease[1], within 375 units of the pitch's
                // middle, hits the stumps when randomInRange(0, rollRange) returns 1. After a
                // swing the range narrows to 0..2, which makes that result more likely.
                int rollRange = 3;
                if(butterSprite.startFrame > 0)
                    rollRange--;
                if(MathTables.randomInRange(0, rollRange) == 1 && ball.position[0] > MathTables.crease[1] && ball.position[0] < MathTables.crease[1] + 2000
                        && ball.position[2] > MathTables.ballStart[0] + MathTables.pitchSize[0] / 2 - 375 && ball.position[2] < MathTables.ballStart[0] + MathTables.pitchSize[0] / 2 + 375)
                {
                    // In a re-bowl the stumps fall but no wicket or message is recorded.
                    if(!rebowl)
                    {
                        message = Localization.strings[63];
                        app.game.wickets[app.game.innings]++;
                    }
                    stumpsFalling = true;
                    stumpsTime = System.currentTimeMillis() + 20L;
                }
                // Any result except strings[65] (a failed run-up) uses up the delivery: a ball
                // faced, or with rebowl an extra plus one run.
                if(message != "")
                {
                    if (message != Localization.strings[65]){
                        if(!rebowl){
                            app.game.ballCount[app.game.innings]++;
                        } else {
                            app.game.extras[app.game.innings]++;
                            app.game.runs[app.game.innings]++;
                        }
                    }
                    busy = true;
                    state = 1;
                    startTime = System.currentTimeMillis();
                    return;
                }
                break;
            }

            case 4:
                // Aiming, until the run-up starts. When the player bowls, the target is rebuilt
                // every tick from fieldSlot before the wobble is added.
                if(bowlPhase == -1 && !runUpRequested)
                {
                    int aimWidth = MathTables.aimBounds[1] - MathTables.aimBounds[0];
                    int rowDepth = MathTables.aimBounds[3] - MathTables.aimBounds[2];
                    if(app.selectedIndex == 1)
                    {
                        int columnWidth = aimWidth / 3;

                        // Row 0 aims at the far bound aimBounds[3] and row 1 at the near bound
                        // aimBounds[2]; the column picks the middle of one third of
                        // aimBounds[0..1]. For example, fieldSlot 4 gives the near bound and 1.5
                        // column widths from aimBounds[0].
                        aimTarget.origin[0] = MathTables.aimBounds[3] - fieldSlot / 3 * rowDepth;
                        aimTarget.origin[2] = MathTables.aimBounds[0] + columnWidth / 2 + fieldSlot % 3 * columnWidth;
                    }
                    // the aim point wobbles around the chosen slot
                    if(wobbleTicks > 10)
                    {
                        // Each new offset is 200..250 units on either side.
                        offsetX = MathTables.randomInRange(-50, 50);
                        if(offsetX < 0)
                            offsetX -= 200;
                        else
                            offsetX += 200;
                        offsetY = MathTables.randomInRange(-50, 50);
                        if(offsetY < 0)
                            offsetY -= 200;
                        else
                            offsetY += 200;
                        wobbleTicks = 0;
                    } else
                    {
                        // Between redraws the offset flips sign and its size shifts by 20, so 230
                        // becomes -250 and then 230 again, and the aim point shakes back and
                        // forth.
                        offsetX = (offsetX + 20) * -1;
                        offsetY = (offsetY + 20) * -1;
                        wobbleTicks++;
                    }
                    aimTarget.origin[0] += offsetX;
                    aimTarget.origin[2] += offsetY;
                    // The target is kept inside aimBounds.
                    if(aimTarget.origin[0] < MathTables.aimBounds[2])
                        aimTarget.origin[0] = MathTables.aimBounds[2];
                    if(aimTarget.origin[0] > MathTables.aimBounds[3])
                        aimTarget.origin[0] = MathTables.aimBounds[3];
                    if(aimTarget.origin[2] < MathTables.aimBounds[0])
                        aimTarget.origin[2] = MathTables.aimBounds[0];
                    if(aimTarget.origin[2] > MathTables.aimBounds[1])
                        aimTarget.origin[2] = MathTables.aimBounds[1];
                    // For the computer bowler the target is not rebuilt, so the wobble builds up
                    // within the bounds. fieldSlot is derived from the target instead: the column
                    // as in pickZone, and row 1 when origin[0] is even.
                    if(app.selectedIndex == 0)
                    {
                        for(int column = 3; column > 0; column--)
                            if(aimTarget.origin[2] < MathTables.ballStart[0] + 600 + column * (MathTables.pitchSize[0] - 1020) / 3)
                            {
                                fieldSlot = column - 1;
                            }

                        if(aimTarget.origin[0] % 2 == 0)
                        {
                            fieldSlot = fieldSlot % 3 + 3;
                        }
                    }
                }
                // The computer bowler starts his run-up 2 s into aiming, except after a failed
                // run-up.
                if(app.selectedIndex == 0 && System.currentTimeMillis() - startTime > 2000L && !missed && !rebowl)
                    bowlPhase = 0;

                // The run-up starts here: the loop animation is reset, the clock restarts, and the
                // computer bowler draws his release height from the fair band widened by
                // timingSpread on both sides.
                if(bowlPhase == 0 || runUpRequested)
                {
                    rebowl = false;
                    missed = false;
                    runUpRequested = false;
                    shotChosen = false;
                    ballerSprite.frameRects = MathTables.runUpFrames;
                    ballerSprite.frameCount = 4;
                    ballerSprite.duration = 400;
                    ballerSprite.looping = true;
                    startTime = System.currentTimeMillis();
                    animStart = startTime;
                    bowlPhase = 1;
                    if(app.selectedIndex == 0)
                        releaseY = MathTables.randomInRange(177 - MathTables.timingSpread[app.game.matchType], 192 + MathTables.timingSpread[app.game.matchType]);
                }
                // During the run-up the bowler moves right 1 px per 80 ms and up 1 px per 25 ms
                // from 10 px below ballerStart[1]. Passing height 172 fails the run-up.
                if(bowlPhase == 1 && !missed && !rebowl)
                {
                    int runUpTime = (int)(System.currentTimeMillis() - startTime);
                    ballerSprite.position[0] = MathTables.ballerStart[0] + runUpTime / 80;
                    ballerSprite.position[1] = MathTables.ballerStart[1] + (10 - runUpTime / 25);
                    if(ballerSprite.position[1] < 172)
                    {
                        bowlPhase = -2;
                    }
                }
                // The computer bowler releases when the run-up reaches releaseY. Only 177..192 is a
                // fair release, so a wider timingSpread means more failed run-ups.
                if(app.selectedIndex == 0 && bowlPhase == 1 && releaseY >= ballerSprite.position[1] && !missed && !rebowl)
                {
                    if(ballerSprite.position[1] >= 177 && ballerSprite.position[1] <= 192)
                        bowlPhase = 3;
                    else
                        bowlPhase = 2;
                }
                // Phases 2 and -2 fail the delivery. A re-bowl (rebowl) cannot fail: it is forced
                // into the release, and savedPhase keeps the phase it had.
                if(bowlPhase == 2 || bowlPhase == -2)
                {
                    if(!rebowl)
                    {
                        missed = true;
                        message = Localization.strings[65];
                    } else
                    {
                        savedPhase = bowlPhase;
                        bowlPhase = 3;
                    }
                }
                // Release: a 600 ms, 9-frame animation that plays once.
                if(bowlPhase == 3)
                {
                    ballerSprite.frameRects = MathTables.releaseFrames;
                    ballerSprite.frameCount = 9;
                    ballerSprite.duration = 600;
                    ballerSprite.looping = false;
                    startTime = System.currentTimeMillis();
                    animStart = startTime;
                    bowlPhase = 4;
                }
                // The ball leaves at release frame 6. Speed runs from powerMin at height 192 to
                // powerMax at 177; for example, height 184 gives 10 * 8 / 15 = 5, so half the
                // range is added. A re-bowl always gets powerMax.
                if(bowlPhase == 4 && ballerSprite.currentFrame >= 6)
                {
                    if(!rebowl)
                        ball.speed = MathTables.powerMin[app.game.matchType] + 10 * (ballerSprite.position[1] - 192) * -1 / 15 * (MathTables.powerMax[app.game.matchType] - MathTables.powerMin[app.game.matchType]) / 10;
                    else
                        ball.speed = MathTables.powerMin[app.game.matchType] + 10 * (MathTables.powerMax[app.game.matchType] - MathTables.powerMin[app.game.matchType]) / 10;
                    butterSprite.startFrame = 0;
                    butterSprite.currentFrame = 0;

                    hit = false;
                    launchBall();
                    // The batting player gets an arrow hint, and the computer batsman gets a swing
                    // time.
                    if (app.selectedIndex == 0){
                        arrowDir = pickZone() - 1;
                        arrowFrame = 0;
                    }
                    else
                        swingAt = computeSwingTime();

                    state = 2;
                }
                // The innings test runs on every aiming tick. A failed run-up message then goes to
                // the state 1 banner, without using up a ball.
                if(!checkInningsEnd() && message != "")
                {
                    busy = true;
                    state = 1;
                    startTime = System.currentTimeMillis();
                    return;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Puts the canvas on screen and schedules run every 50 scheduler units.
     */
    public final void showScreen() {
        app.display.setCurrent(this);
        app.scheduler.addTask(this, 50);
        fadeOut = 0;
    }

    /**
     * Frees the three side-specific sprites. loadImages rebuilds them.
     */
    private void clearSprites() {
        ballerSprite = null;
        butterSprite = null;
        catcherImage = null;
        System.gc();
    }

    /**
     * Leaves the game: painting drops to the white outline, the ball and sprites are released, the
     * tick is removed, and the app opens screen id.
     */
    private void exitTo(int id)
    {
        fadeOut = 1;
        ball = null;
        aimTarget = null;
        butterSprite = null;
        ballerSprite = null;
        catcherImage = null;
        pgImage = null;

        System.gc();

        app.scheduler.removeTask(this);
        app.openScreen(id);
    }

    /**
     * Moves to state 5 and leaves, to screen -1 when pausing and to screen 2 otherwise.
     */
    public final void endGame(boolean pausing){
        state = 5;
        if(pausing)
        {
            exitTo(-1);
            return;
        }
        exitTo(2);
    }
}
