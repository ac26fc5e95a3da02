/*
 * One Headless emulator, started by whichever test runs first, is shared through the static app
 * and offscreen fields, so each test begins from what the @Before method rebuilds on the same
 * MIDlet. Game classes are reached only by reflection: call(), field() and set() search the whole
 * superclass chain by name, and type() loads through the MIDlet's loader so static tables match
 * the running game. Timed tests poll with until(), which paints through EventThread so that reads
 * and key presses stay ordered with the game's own events; on timeout it fails with the state, the
 * ball holder and the speed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The match jobs under MicroEmulator's Headless host. A match starts as the toss ends it (teams set,
 * innings 0, App.openScreen(3)); the game's own timer then plays it while the test paints the screen
 * and presses the device's keys at the moments a player would. The rule tests stop the timer and
 * call the game's methods one at a time.
 */
public class MatchTest {
    /**
     * Raw key codes handed to the display's keyPressed. SOFT1 moves on from an innings-end screen
     * below, and FIRE drives run-ups, releases, runs and throws.
     */
    private static final int SOFT1 = -21, UP = -1, DOWN = -2, LEFT = -3, FIRE = -5;
    private static MIDlet app;
    private static Graphics offscreen;
    private Object game;
    private Object board;

    private interface Condition {
        boolean holds() throws Exception;
    }

    /** Draws the strings a Scoreboard screen shows; nothing else. */
    private static final class Texts extends Graphics {
        /**
         * Holds the strings in draw order, so index 0 is the first line drawDetails draws, the
         * heading the result tests compare.
         */
        final List<String> drawn = new ArrayList<String>();
        /**
         * getFont returns the last font set, starting from the default one, so layout code gets a
         * real Font while colours and images are dropped.
         */
        private Font font = Font.getDefaultFont();

        public void setFont(Font f) {
            font = f;
        }

        public Font getFont() {
            return font;
        }

        public void setColor(int rgb) {
        }

        public void drawImage(Image image, int x, int y, int anchor) {
        }

        public void drawString(String s, int x, int y, int anchor) {
            drawn.add(s);
        }
    }

    @Before
    public void startAMatchAsTheTossEndsIt() throws Exception {
        // Runs only for the first test of the JVM run; later tests reuse this MIDlet, its
        // scheduler and the 240×320 offscreen buffer.
        if (app == null) {
            Headless.main(new String[] { "--device", "device/device.xml", "--appclasspath", "target/classes",
                    "--propertiesjad", "cricket.jad", "App" });
            app = MIDletBridge.getCurrentMIDlet();
            waitFor("MainMenuCanvas");
            offscreen = Image.createImage(240, 320).getGraphics();
        }
        // The current screen, whether the menu on first start or a game left by the previous test,
        // comes off the timer first so its ticks cannot touch the board being reset.
        Object scheduler = field(app, "scheduler");
        call(scheduler, "removeTask", screen());
        // a tick of the removed screen still under way ends before the match is reset under it
        AtomicInteger ticks = new AtomicInteger();
        // A second tick is awaited because the first may already be under way when the probe is
        // added. A timer that never ticks fails after 5 seconds.
        Runnable probe = ticks::incrementAndGet;
        call(scheduler, "addTask", probe, 50);
        for (long end = System.currentTimeMillis() + 5000; ticks.get() < 2; Thread.sleep(5)) {
            assertTrue("the timer has stopped", System.currentTimeMillis() < end);
        }
        call(scheduler, "removeTask", probe);
        // The board is read only after resetGame, so the team, innings, limit and type writes land
        // on the object the game uses from then on.
        call(app, "resetGame");
        board = field(app, "game");
        ((int[]) field(board, "teamIndex"))[0] = 0;
        ((int[]) field(board, "teamIndex"))[1] = 2;
        set(board, "innings", 0);
        set(board, "limit", 2);
        set(board, "matchType", 0);
        set(app, "selectedIndex", 0);
    }

    private Object play(int side) throws Exception {
        set(app, "selectedIndex", side);
        // openScreen(3) brings up the game canvas as the toss would. In the tests below, play(0)
        // gives the batting view and play(1) the bowling view.
        call(app, "openScreen", 3);
        game = field(app, "gameCanvas");
        // Identity comparison, so the wait ends only when this very canvas is current.
        until(() -> screen() == game, 5000);
        return game;
    }

    /** The game screen, detached from the timer, for the rule tests. */
    private Object stopped(int side) throws Exception {
        play(side);
        // With its task removed the game gets no timed updates. The empty event-thread step then
        // waits out any paint or key already queued before the test reads or writes fields.
        call(field(app, "scheduler"), "removeTask", game);
        EventThread.run(app, () -> {
        });
        return game;
    }

    private static Object screen() {
        return Display.getDisplay(app).getCurrent();
    }

    private static Object waitFor(String name) throws Exception {
        // Polls every 20 ms for up to 20 seconds, matching on the class name. The failure names
        // whatever screen is shown instead.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            Object current = screen();
            if (current != null && current.getClass().getName().equals(name)) {
                return current;
            }
        }
        throw new AssertionError(name + " expected, " + screen() + " shown");
    }

    /** Paints the game screen as the display would while the timer runs, until the condition holds. */
    private void until(Condition condition, long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; !condition.holds(); Thread.sleep(15)) {
            // game is an instance field that is null until play() sets it, so earlier timeouts
            // report no game details.
            assertTrue("timed out " + (game == null ? "" : state() + " " + field(ball(), "holder") + " " + field(ball(), "speed")), System.currentTimeMillis() < end);
            // Paints only while the game is current, so other screens such as the hall of fame are
            // never painted as a game. Each paint is waited for, and the condition is checked
            // after it.
            if (screen() == game) {
                EventThread.run(app, () -> call(game, "paint", offscreen));
            }
        }
    }

    /** Until the ball's result shows, throwing it in whenever a fielder holds it. */
    private void untilThrown() throws Exception {
        until(() -> {
            // A holder of 0 or more in state 20 marks a fielder with the ball, and FIRE throws it
            // in. The 20-second budget covers long fielding before state 1 or 10 shows.
            if (state() == 20 && (Integer) field(ball(), "holder") >= 0) {
                press(FIRE);
            }
            return state() == 1 || state() == 10;
        }, 20000);
    }

    private void press(int key) throws Exception {
        EventThread.press(app, key);
    }

    /** A new ball handed to the field view as the batting view does, lying still at x, y, 1000 high. */
    private Object intoTheField(int x, int y) throws Exception {
        // Resets the ball and points app's ball field at it before startRound, the order the
        // batting view uses to hand it over. Ball position is stored as [y, height, x]: elsewhere
        // index 0 is matched with a fielder's position[1] and index 2 with position[0].
        call(game, "resetBall");
        set(app, "ball", ball());
        call(game, "startRound");
        int[] current = (int[]) field(ball(), "position");
        current[0] = y;
        current[1] = 1000;
        current[2] = x;
        set(ball(), "speed", 0);
        return ball();
    }

    private int state() throws Exception {
        return (Integer) field(game, "state");
    }

    private Object ball() throws Exception {
        return field(game, "ball");
    }

    /** Where the fielders stand. */
    private String where() throws Exception {
        StringBuilder all = new StringBuilder();
        // Each fielder contributes its position[0],position[1]. The string is only compared for
        // equality, to tell whether any fielder has moved.
        for (Object fielder : (Object[]) field(game, "fielders")) {
            int[] p = (int[]) field(fielder, "position");
            all.append(p[0]).append(',').append(p[1]).append(' ');
        }
        return all.toString();
    }

    private int at(String array, int index) throws Exception {
        return ((int[]) field(board, array))[index];
    }

    private static String text(int index) throws Exception {
        return ((String[]) field(type("Localization"), "strings"))[index];
    }

    private static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, app.getClass().getClassLoader());
    }

    private static Object call(Object owner, String name, Object... args) throws Exception {
        // Takes the first declared method with this name and argument count, from the runtime
        // class upward. Arguments arrive boxed and invoke unboxes them, so an Integer fits an int
        // parameter. A missing method fails with its name.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            for (Method m : type.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(owner, args);
                }
            }
        }
        throw new AssertionError(name);
    }

    private static Field find(Object owner, String name) throws Exception {
        // A Class owner starts the search at that class for static fields; any other owner starts
        // at its runtime class. Superclasses follow in both cases, so base-class fields are found.
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        for (; type != null; type = type.getSuperclass()) {
            for (Field f : type.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new AssertionError(name);
    }

    private static Object field(Object owner, String name) throws Exception {
        // Static fields are read with a null receiver. set() passes the owner even for a Class,
        // and Field.set ignores that for static fields.
        return find(owner, name).get(owner instanceof Class ? null : owner);
    }

    private static void set(Object owner, String name, Object value) throws Exception {
        find(owner, name).set(owner, value);
    }

    @Test
    public void theBatsmanHitsTheComputersBallRunsAndTheBallIsScored() throws Exception {
        play(0);
        final boolean[] ran = { false };
        int balls = 0;
        // Up to ten deliveries until one is hit and a run is started. Each pass waits until the
        // swing can be timed (state 2) or a result shows (state 1).
        for (int ball = 0; ball < 10 && !ran[0]; ball++) {
            until(() -> state() == 2 || state() == 1, 10000);
            if (state() == 2) {
                // Up swings through frames 5..9 at 83 ms each: aim the middle, 622 ms, at the
                // middle of the hitting zone 2.6 m before the crease.
                final int speed = (Integer) field(ball(), "speed");
                // The press point moves back as speed rises, with each division truncating. At
                // speed 90: 90·622 = 55980, /36 = 1555, ×10 = 15550, so UP goes in once
                // position[0] reaches 81240 − 15550 = 65690.
                until(() -> state() != 2 || ((int[]) field(ball(), "position"))[0] >= 81240 - speed * 622 / 36 * 10, 3000);
                press(UP);
                // a ball hit straight up stays in this view for seconds, bouncing
                until(() -> state() != 2, 25000);
            }
            if (state() == 20) {
                assertTrue((Boolean) field(game, "hit"));
                // Balls plus extras are taken once the ball is in the field, so the end can
                // require exactly one more after the run is over.
                balls = at("ballCount", 0) + at("extras", 0);
                // fire runs while the ball is in the field; one caught or over the rope at once
                // has ended before the key, and the next ball is played
                EventThread.run(app, () -> {
                    // keyPressed is called inside the event step, so the empty-message check and
                    // the press see the same state. A runTimer above 0 shows that a run was
                    // started.
                    if ("".equals(field(game, "message"))) {
                        call(game, "keyPressed", FIRE);
                        ran[0] = (Integer) field(game, "runTimer") > 0;
                    }
                });
                until(() -> state() == 10, 15000);
            }
            if (!ran[0]) {
                // With no run taken, busy must clear before FIRE moves play on to the next ball.
                until(() -> !(Boolean) field(game, "busy"), 5000);
                press(FIRE);
            }
        }
        assertTrue(ran[0]);
        assertNotEquals("", field(game, "message"));
        // The delivery that was run counts once, as either a ball or an extra.
        assertEquals(balls + 1, at("ballCount", 0) + at("extras", 0));
        until(() -> state() == 4, 4000);
    }

    @Test
    public void theBowlerAimsReleasesInTheWindowFieldsAndThrowsAndANoBallIsBowledAgainAsAnExtra() throws Exception {
        play(1);
        int[] zone = (int[]) field(type("MathTables"), "aimBounds");
        press(DOWN);
        press(LEFT);
        // DOWN then LEFT must leave field slot 3 selected.
        assertEquals(3, field(game, "fieldSlot"));
        // Waits for the moving aim marker to enter a corner of the zone. For example, with zone[0]
        // 1000 and zone[1] 4000, origin[2] must be below 1000 + 3000/3 = 2000, and origin[0] must
        // be more than 500 short of zone[3].
        until(() -> ((int[]) field(field(game, "aimTarget"), "origin"))[2] < zone[0] + (zone[1] - zone[0]) / 3
                && ((int[]) field(field(game, "aimTarget"), "origin"))[0] < zone[3] - 500, 5000);

        // Most hits are caught or cross the rope; fielding needs one picked up after a bounce, so
        // up to 30 balls are bowled (5 overs, the wickets cleared before each).
        set(board, "limit", 5);
        boolean fielded = false;
        for (int ball = 0; ball < 30 && !fielded; ball++) {
            ((int[]) field(board, "wickets"))[0] = 0;
            // The first FIRE starts the run-up, and the second releases once the bowler sprite's y
            // is 188 or less. A release in that window must give a speed from 70 to 100.
            press(FIRE);
            final Object bowler = field(game, "ballerSprite");
            until(() -> ((int[]) field(bowler, "position"))[1] <= 188, 3000);
            press(FIRE);
            until(() -> state() == 2, 5000);
            int speed = (Integer) field(ball(), "speed");
            assertTrue(speed >= 70 && speed <= 100);
            until(() -> state() != 2, 25000);
            if (state() == 20) {
                // The pause and the fielder snapshot make sure the fielders have started moving,
                // or a result has appeared, before the wait for a fielder to hold the ball.
                Thread.sleep(60);
                final String from = where();
                until(() -> !where().equals(from) || !"".equals(field(game, "message")), 3000);
                until(() -> (Integer) field(ball(), "holder") >= 0 || !"".equals(field(game, "message")), 15000);
                if ("".equals(field(game, "message"))) {
                    fielded = true;
                    press(FIRE);
                    // FIRE with the ball held throws it, so no fielder holds it afterwards.
                    assertEquals(-1, field(ball(), "holder"));
                }
            }
            untilThrown();
            until(() -> !(Boolean) field(game, "busy"), 5000);
            press(FIRE);
        }
        assertTrue(fielded);

        until(() -> state() == 4, 4000);
        int balls = at("ballCount", 0);
        int extras = at("extras", 0);
        // This time FIRE starts a run-up that is never released, giving state 1 with string 65.
        // The next FIRE re-bowls at speed 100, and that ball adds an extra, not a ball.
        press(FIRE);
        until(() -> state() == 1, 3000);
        assertEquals(text(65), field(game, "message"));
        until(() -> !(Boolean) field(game, "busy"), 5000);
        press(FIRE);
        until(() -> state() == 2, 5000);
        assertEquals(100, field(ball(), "speed"));
        untilThrown();
        assertEquals(balls, at("ballCount", 0));
        assertEquals(extras + 1, at("extras", 0));
    }

    @Test
    public void anInningsEndsAtTheOversTheSidesSwapAndAWinEntersTheHallOfFame() throws Exception {
        play(0);
        until(() -> state() == 4, 5000);
        ((int[]) field(board, "runs"))[0] = 31;
        ((int[]) field(board, "ballCount"))[0] = 13;
        // With 31 runs and 13 balls, past the 12 balls of a two-over limit, the game's next timed
        // check ends the innings at state 3.
        until(() -> state() == 3, 5000);
        until(() -> !(Boolean) field(game, "busy"), 5000);
        // SOFT1, once busy clears, starts the second innings: innings 1, selectedIndex swapped to
        // 1, state 4.
        press(SOFT1);
        assertEquals(1, field(board, "innings"));
        assertEquals(1, field(app, "selectedIndex"));
        assertEquals(4, state());
        ((int[]) field(board, "wickets"))[1] = 10;
        // Ten wickets for the second side end the match, and drawDetails for side 1 must then head
        // with string 56.
        until(() -> state() == 3, 5000);
        Texts texts = new Texts();
        call(board, "drawDetails", texts, 1);
        assertEquals(text(56), texts.drawn.get(0));
        until(() -> !(Boolean) field(game, "busy"), 5000);
        // SOFT1 on the final result opens the hall of fame with the first side's 31 runs, and
        // leaves the board at innings -1.
        press(SOFT1);
        Object hof = waitFor("HallOfFame");
        assertEquals(31, ((int[]) field(hof, "playerRuns"))[0]);
        assertEquals(-1, field(field(app, "game"), "innings"));
    }

    @Test
    public void theResultNamesTheWinnerAndItsMargin() throws Exception {
        set(board, "innings", 1);
        int[] runs = (int[]) field(board, "runs");
        int[] wickets = (int[]) field(board, "wickets");
        Object[][] cases = {
            // first runs, second runs, first wickets, second wickets, player's side, status, margin line
            { 30, 20, 4, 10, 1, 56, text(79) + " 10 " },
            { 30, 20, 4, 10, 0, 57, text(79) + " 10 " },
            { 20, 21, 6, 2, 0, 56, text(86) + " 4 " + text(88) },
            { 20, 21, 6, 2, 1, 57, text(87) + " 4 " + text(88) },
            { 20, 21, 2, 5, 0, 56, text(79) + " 1 " },
            { 20, 20, 3, 3, 0, 58, text(80) + " 20 " },
        };
        // Each row rewrites the shared runs and wickets arrays in place before drawDetails reads
        // them. The first drawn string is the status, and the joined text must contain the margin
        // line.
        for (Object[] c : cases) {
            runs[0] = (Integer) c[0];
            runs[1] = (Integer) c[1];
            wickets[0] = (Integer) c[2];
            wickets[1] = (Integer) c[3];
            Texts texts = new Texts();
            call(board, "drawDetails", texts, c[4]);
            assertEquals(text((Integer) c[5]), texts.drawn.get(0));
            String shown = String.join(" ", texts.drawn);
            assertTrue(shown, shown.contains((String) c[6]));
        }
        set(board, "innings", 0);
        // With innings 0 the heading is string 48, whatever the figures.
        Texts texts = new Texts();
        call(board, "drawDetails", texts, 0);
        assertEquals(text(48), texts.drawn.get(0));
    }

    @Test
    public void anInningsEndsAfterItsOversOrTenWicketsAndTheChaseWhenItPassesTheTarget() throws Exception {
        stopped(0);
        int[] balls = (int[]) field(board, "ballCount");
        int[] wickets = (int[]) field(board, "wickets");
        int[] runs = (int[]) field(board, "runs");
        // With limit 2 the innings is 12 balls. 11 balls and 9 wickets do not end it; 12 balls do
        // and set state 3; 10 wickets end it after a single ball.
        balls[0] = 2 * 6 - 1;
        wickets[0] = 9;
        assertFalse((Boolean) call(game, "checkInningsEnd"));
        balls[0] = 2 * 6;
        assertTrue((Boolean) call(game, "checkInningsEnd"));
        assertEquals(3, state());
        balls[0] = 1;
        wickets[0] = 10;
        assertTrue((Boolean) call(game, "checkInningsEnd"));

        set(board, "innings", 1);
        runs[0] = 15;
        runs[1] = 15;
        // In innings 1 the chase ends only when runs[1] passes runs[0]: 15 against 15 goes on, and
        // 16 ends it.
        assertFalse((Boolean) call(game, "checkInningsEnd"));
        runs[1] = 16;
        assertTrue((Boolean) call(game, "checkInningsEnd"));
    }

    @Test
    public void aBallOverTheRopeIsFourAfterABounceSixOnTheFullAndAnExtraMoreOnAReBowl() throws Exception {
        stopped(0);
        Object ball = ball();
        // Rows hold bounced, rebowl, the expected message string, runs added and extras added. On
        // a re-bowl the extra replaces the ball, so the count rises by 1 − 1 = 0.
        Object[][] cases = { { true, false, 61, 4, 0 }, { false, false, 60, 6, 0 }, { false, true, 60, 7, 1 } };
        for (Object[] c : cases) {
            int runs = at("runs", 0);
            int balls = at("ballCount", 0);
            int extras = at("extras", 0);
            int[] current = (int[]) field(ball, "position");
            // At position[0] 70000 and x 45000 the ball is still in play and no message appears.
            // Moving it to 160000 puts it over the rope.
            current[0] = 70000;
            current[2] = 45000;
            set(ball, "speed", 60);
            call(game, "checkBoundary");
            assertEquals("", field(game, "message"));
            current[0] = 160000;
            set(ball, "bounced", c[0]);
            set(game, "rebowl", c[1]);
            call(game, "checkBoundary");
            assertEquals(text((Integer) c[2]), field(game, "message"));
            assertEquals(0, field(ball, "speed"));
            assertEquals(runs + (Integer) c[3], at("runs", 0));
            assertEquals(extras + (Integer) c[4], at("extras", 0));
            assertEquals(balls + 1 - (Integer) c[4], at("ballCount", 0));
            set(game, "message", "");
        }
    }

    @Test
    public void theBallFliesAsAProjectileAndLosesAThirdOfItsSpeedAtEachBounce() throws Exception {
        Object ball = type("Projectile").getConstructor(int.class, int.class, int.class, int.class, int.class, int.class)
                .newInstance(1000, 0, 2000, 36, 45, 90);
        call(ball, "updatePosition", 1000);
        int[] current = (int[]) field(ball, "position");
        // After 1000 ms the ball has moved 7071 along index 0 and risen 7071 − 4905. These match
        // 10000·cos 45° and ½·9.81·1² ×1000. With aimAngle 0 the same travel goes along index 2.
        assertEquals(1000 + 7071, current[0]);
        assertEquals(7071 - 4905, current[1]);
        assertEquals(2000, current[2]);
        set(ball, "aimAngle", 0);
        call(ball, "updatePosition", 1000);
        assertEquals(1000, current[0]);
        assertEquals(2000 + 7071, current[2]);

        stopped(0);
        set(game, "ball", ball);
        set(ball, "speed", 90);
        set(game, "startTime", System.currentTimeMillis() - 4000);
        call(ball, "updatePosition", 4000);
        assertTrue(current[1] < 0);
        call(game, "moveFieldBall", offscreen, false);
        assertEquals(60, field(ball, "speed"));
        assertTrue((Boolean) field(ball, "bounced"));
        assertEquals(0, ((int[]) field(ball, "origin"))[1]);
        assertTrue(current[1] >= 0);
    }

    @Test
    public void aThrowHomeRunsOutRunningBatsmenElseCreditsTheRunsAndAnUnhitBallIsNoRun() throws Exception {
        stopped(0);
        Object ball = ball();
        Object keeper = ((Object[]) field(game, "catchers"))[1];
        for (int running = 0; running < 2; running++) {
            int runs = at("runs", 0);
            int wickets = at("wickets", 0);
            set(game, "runsTaken", 2);
            set(game, "runTimer", running == 1 ? 9 : -1);
            set(ball, "aimAngle", 90);
            ((int[]) field(ball, "position"))[0] = 90000;
            // One checkThrow call may end without a message, so the holder and keeper mode are
            // reset and the call is repeated until a message appears.
            while ("".equals(field(game, "message"))) {
                set(ball, "holder", -1);
                set(keeper, "mode", -1);
                call(game, "checkThrow");
            }
            assertEquals(running == 1 ? text(62) : "2 " + text(59), field(game, "message"));
            assertEquals(runs + 2, at("runs", 0));
            assertEquals(wickets + running, at("wickets", 0));
            set(game, "message", "");
        }

        set(ball, "speed", 0);
        // An unhit ball with speed 0 gives string 66. With rebowl set it gives "1 " and string 67
        // instead.
        call(game, "updateBall");
        assertEquals(text(66), field(game, "message"));
        set(game, "rebowl", true);
        call(game, "updateBall");
        assertEquals("1 " + text(67), field(game, "message"));
    }

    @Test
    public void aFielderCatchesABallOnTheFullOnlyAndHoldsABouncedOne() throws Exception {
        stopped(1);
        Object ball = ball();
        int[] current = (int[]) field(ball, "position");
        Object fielder = ((Object[]) field(game, "fielders"))[0];
        int[] spot = (int[]) field(fielder, "position");
        for (boolean bounced : new boolean[] { true, false }) {
            int wickets = at("wickets", 0);
            do {
                set(ball, "holder", -2);
                set(ball, "speed", 40);
                set(ball, "bounced", bounced);
                // The ball lies 500 past fielder 0 along its y, at height 1500 and speed 40, held
                // by nobody (-2), and fielder 0 must hold it after updateFielder. A bounced ball
                // is simply held; one on the full repeats until the catch message, string 64,
                // appears with a wicket.
                current[0] = spot[1] + 500;
                current[1] = 1500;
                current[2] = spot[0];
                call(game, "updateFielder", 0);
                assertEquals(0, field(ball, "holder"));
            } while (!bounced && "".equals(field(game, "message")));
            assertEquals(bounced ? "" : text(64), field(game, "message"));
            assertEquals(wickets + (bounced ? 0 : 1), at("wickets", 0));
        }
    }

    @Test
    public void aChaseOfNoBallsAndReBowlsEndsOnceItPassesTheTarget() throws Exception {
        set(board, "innings", 1);
        ((int[]) field(board, "runs"))[0] = 3;
        play(1);
        // Fire starts each run-up and is not pressed again, so it overruns: No ball!, then the
        // re-bowl; fire also goes on from each result and throws a held ball in.
        until(() -> {
            // FIRE is pressed in state 4 when bowlPhase is -1, to start a run-up; after results in
            // state 1 or 10; and whenever a fielder holds the ball in state 20.
            if (state() == 1 || state() == 10 || state() == 4 && (Integer) field(game, "bowlPhase") == -1
                    || state() == 20 && (Integer) field(ball(), "holder") >= 0) {
                press(FIRE);
            }
            return state() == 3;
        }, 60000);
        // Against a target of 3 the chase must end within one legal ball and pass 3 runs;
        // drawDetails for side 1 then heads with string 57.
        assertEquals(1, at("ballCount", 1));
        assertTrue(at("runs", 1) > 3);
        Texts texts = new Texts();
        call(board, "drawDetails", texts, 1);
        assertEquals(text(57), texts.drawn.get(0));
    }

    @Test
    public void aBallFieldedAtTheRopeIsThrownHomeAndTheDeliveryEnds() throws Exception {
        stopped(0);
        Object fielder = ((Object[]) field(game, "fielders"))[0];
        // just inside the rope at its four far ends, the longest throws home
        for (int[] spot : new int[][] { { 45000, 148000 }, { 45000, 2000 }, { 3000, 75000 }, { 87000, 75000 } }) {
            int balls = at("ballCount", 0);
            EventThread.run(app, () -> {
                Object ball = intoTheField(spot[0], spot[1]);
                // fielder 0 has picked the ball up there, as updateFielder leaves it
                System.arraycopy(spot, 0, field(fielder, "position"), 0, 2);
                // Copying position into origin leaves the ball resting where fielder 0 stands. The
                // game is advanced only by the paints in until(), and each delivery must end and
                // count one ball.
                System.arraycopy(field(ball, "position"), 0, field(ball, "origin"), 0, 3);
                set(ball, "holder", 0);
                set(game, "lastPitchTime", System.currentTimeMillis());
            });
            until(() -> state() == 10, 20000);
            assertEquals(balls + 1, at("ballCount", 0));
        }
    }

    @Test
    public void aThrowTheKeeperGathersEndsTheBallWithItsRunsAndNoFielderTakesItUpAgain() throws Exception {
        stopped(0);
        Object keeper = ((Object[]) field(game, "catchers"))[1];
        int[] spot = (int[]) field(keeper, "position");
        int[] thrower = (int[]) field(((Object[]) field(game, "fielders"))[0], "position");
        int wickets = at("wickets", 0);
        // a short throw on the full from a fielder beside the keeper, until the keeper holds it
        // (he drops one in seven, and a fielder may catch that)
        for (int tries = 0; tries < 20 && !("0 " + text(59)).equals(field(game, "message")); tries++) {
            EventThread.run(app, () -> {
                // The ball lies 500 from the keeper and the thrower 1500 along the same line; the
                // single paint runs the throw and the keeper's gather.
                Object ball = intoTheField(spot[0], spot[1] + 500);
                thrower[0] = spot[0];
                thrower[1] = spot[1] + 1500;
                set(ball, "aimAngle", 270);
                set(ball, "holder", -1);
                set(keeper, "mode", -1);
                call(game, "paint", offscreen);
            });
        }
        assertEquals("0 " + text(59), field(game, "message"));
        assertEquals(10, state());
        assertEquals(wickets, at("wickets", 0));
        // Fielder 0 has not moved, so no fielder went after the ball once the keeper gathered it.
        assertEquals(spot[1] + 1500, thrower[1]);
    }

    @Test
    public void theFieldViewStartsOnlyOnceStartRoundHasPlacedTheFielders() throws Exception {
        stopped(1);
        Object[] fielders = (Object[]) field(game, "fielders");
        AtomicBoolean painting = new AtomicBoolean();
        // pump repaints and re-queues itself on the event thread while painting is true, so paints
        // interleave with startRound on the test thread. A pump already queued when painting
        // clears paints once more and then stops.
        Runnable pump = new Runnable() {
            public void run() {
                try {
                    call(game, "paint", offscreen);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                if (painting.get()) {
                    Display.getDisplay(app).callSerially(this);
                }
            }
        };
        for (int round = 0; round < 20; round++) {
            EventThread.run(app, () -> {
                call(game, "resetBall");
                // a ball lying still where it enters the field, and fielder 1 left beside that
                // spot by the last delivery
                int[] current = (int[]) field(ball(), "position");
                current[0] = 78570;
                current[1] = 1000;
                current[2] = 48189;
                set(ball(), "speed", 0);
                set(app, "ball", ball());
                int[] last = (int[]) field(fielders[1], "position");
                last[0] = 48189;
                last[1] = 78570 + 1500;
            });
            painting.set(true);
            Display.getDisplay(app).callSerially(pump);
            // on this thread, as the game's timer runs it, while the event thread paints
            call(game, "startRound");
            painting.set(false);
            EventThread.run(app, () -> {
                call(game, "paint", offscreen);
                int holder = (Integer) field(ball(), "holder");
                if (holder >= 0) {
                    int[] at = (int[]) field(fielders[holder], "position");
                    int[] current = (int[]) field(ball(), "position");
                    // A holding fielder must stand exactly on the ball, with the ball's [2],[0]
                    // compared against the fielder's [0],[1].
                    assertEquals("fielder " + holder + " holds the ball", current[2] + "," + current[0], at[0] + "," + at[1]);
                }
            });
        }
    }

    @Test
    public void aCatchEndsTheBallWithNoThrowAndLeavesNoCatcherMarked() throws Exception {
        stopped(0);
        // The first spot of field layout 0 is used for fielder 0's catch.
        int[] place = ((int[][][]) field(type("MathTables"), "fieldLayouts"))[0][0];
        EventThread.run(app, () -> {
            Object ball = intoTheField(place[0], place[1]);
            // fielder 0 has caught it on the full, as updateFielder leaves it, a moment before
            // this paint's throw check
            System.arraycopy(field(ball, "position"), 0, field(ball, "origin"), 0, 3);
            set(ball, "holder", 0);
            set(game, "message", text(64));
            set(game, "lastPitchTime", System.currentTimeMillis() - 100);
            call(game, "paint", offscreen);
        });
        // After the paint the ball ends at state 10 and stays with fielder 0, and every catcher's
        // mode is 0.
        assertEquals(10, state());
        assertEquals(0, field(ball(), "holder"));
        for (Object catcher : (Object[]) field(game, "catchers")) {
            assertEquals(0, field(catcher, "mode"));
        }
    }
}
