/*
 * Drives the game MIDlet through its menus, toss, options, languages, help pages and hall of fame
 * by sending key codes and reading or setting its private fields by reflection. The emulator is
 * launched once, and the static app reference is refreshed from MIDletBridge whenever the current
 * screen is read, so the helpers follow the MIDlet across restarts. Each test starts on a settled
 * main menu. Every step then goes through press, which paints before each key, and waitFor, which
 * polls until the expected screen class is current and ready for input. Class lookups go through
 * the app's own class loader, because a restart loads the game classes again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * The menu-side jobs, played with the device's key codes on the game's own screens under
 * MicroEmulator's Headless host (in-memory record stores). A restart quits through the game's Exit
 * box and starts the MIDlet again in a fresh class loader, so only the record stores carry over.
 */
public class MenuJobsTest {
    private static final int SOFT1 = -21, SOFT2 = -22, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    /**
     * Shared by all tests and replaced by screen() on each read, so after a restart it points at
     * the new MIDlet instance.
     */
    private static MIDlet app;

    @Before
    public void startAtTheMainMenu() throws Exception {
        // Only the first test launches Headless. Later tests reuse the running emulator and only
        // reset it when needed.
        if (app == null) {
            Headless.main(new String[] { "--device", "device/device.xml", "--appclasspath", "target/classes",
                    "--propertiesjad", "cricket.jad", "App" });
            waitFor("MainMenuCanvas");
        } else if (!"MainMenuCanvas".equals(screenName()) || field(app, "game", "innings").equals(0)) {
            // The scheduler stops running the current screen before resetGame, and openScreen(2)
            // must then land on MainMenuCanvas, which waitFor checks.
            call(field(app, "scheduler"), "removeTask", screen());
            call(app, "resetGame");
            call(app, "openScreen", 2);
            waitFor("MainMenuCanvas");
        }
    }

    /** Leaves the current screen for App's screen state, as the screens' own leave paths do. */
    private static Object jump(int state, String next) throws Exception {
        call(field(app, "scheduler"), "removeTask", screen());
        call(app, "openScreen", state);
        return waitFor(next);
    }

    private static Object screen() {
        // Re-read on every call, so a restart that creates a new MIDlet is picked up without any
        // other bookkeeping.
        app = MIDletBridge.getCurrentMIDlet();
        return Display.getDisplay(app).getCurrent();
    }

    private static String screenName() {
        Object current = screen();
        return current == null ? null : current.getClass().getName();
    }

    /** Waits for the screen, then until it takes keys (menu items settled, first paint done). */
    private static Object waitFor(String name) throws Exception {
        // Polls every 50 ms for up to 20 seconds. The sleep sits in the loop update, so it also
        // runs after the continue for a screen that is shown but not yet ready.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (name.equals(screenName())) {
                // The main menu counts as ready only once holdTimer has reached 0, and the coin
                // toss only once inputLocked is false. Any other screen is ready as soon as its
                // class is current.
                if (name.equals("MainMenuCanvas") ? (Integer) field(screen(), "holdTimer") > 0
                        : name.equals("CoinTossScreen") && (Boolean) field(screen(), "inputLocked")) {
                    continue;
                }
                // One paint happens before returning, so the screen has been drawn at least once
                // before the first key.
                paint();
                return screen();
            }
        }
        throw new AssertionError(name + " expected, " + screenName() + " shown");
    }

    private static void paint() throws Exception {
        // Paints into an offscreen 240×320 image through EventThread.run, so screen state changes
        // on the same thread as key handling.
        EventThread.run(app, () -> call(screen(), "paint", Image.createImage(240, 320).getGraphics()));
    }

    private static void press(int... keys) throws Exception {
        for (int key : keys) {
            // Each key follows a fresh paint, so consecutive presses never reach a screen that has
            // not been drawn since the previous key.
            paint();
            EventThread.press(app, key);
        }
    }

    /**
     * Returns the first declared method with this name, searching from the class upward. Overloads
     * are not told apart, so the name must be unique in the hierarchy.
     */
    private static Method method(Class<?> type, String name) {
        for (; type != null; type = type.getSuperclass()) {
            for (Method m : type.getDeclaredMethods()) {
                if (m.getName().equals(name)) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        throw new AssertionError(name);
    }

    private static Object call(Object owner, String name, Object... args) throws Exception {
        // A Class owner means a static method invoked with a null receiver. Boxed Integer
        // arguments are unboxed by invoke for int parameters.
        boolean isStatic = owner instanceof Class;
        return method(isStatic ? (Class<?>) owner : owner.getClass(), name).invoke(isStatic ? null : owner, args);
    }

    /** Follows a chain of fields; a Class owner starts with a static field. */
    private static Object field(Object owner, String... names) throws Exception {
        for (String name : names) {
            boolean isStatic = owner instanceof Class;
            // The loop has no exit condition and walks up the superclasses until the field is
            // found. After a miss on the top class, the NoSuchFieldException is rethrown. Each
            // later name is looked up on the value the previous one returned.
            for (Class<?> type = isStatic ? (Class<?>) owner : owner.getClass();; type = type.getSuperclass()) {
                try {
                    Field f = type.getDeclaredField(name);
                    f.setAccessible(true);
                    owner = f.get(isStatic ? null : owner);
                    break;
                } catch (NoSuchFieldException e) {
                    if (type.getSuperclass() == null) {
                        throw e;
                    }
                }
            }
        }
        return owner;
    }

    private static void set(Object owner, String name, Object value) throws Exception {
        // Looks only at the owner's own class, unlike field, so the field must be declared there
        // and not inherited.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    private static Class<?> type(String name) throws Exception {
        // Goes through the MIDlet's loader because each restart loads the game classes afresh.
        // Static fields such as Localization.strings must be read from that copy.
        return Class.forName(name, true, app.getClass().getClassLoader());
    }

    private static String[] strings() throws Exception {
        // The texts of the current language, indexed by string number. The open calls below pick
        // menu entries by these indexes.
        return (String[]) field(type("Localization"), "strings");
    }

    /** Picks an entry of the main menu by its text. */
    private static Object open(int string, String next) throws Exception {
        String[] items = (String[]) field(screen(), "items");
        // items is read once and selectedItem on each pass. The wanted text must be one of the
        // items, or the DOWN presses never stop.
        while (!items[(Integer) field(screen(), "selectedItem")].equals(strings()[string])) {
            press(DOWN);
        }
        press(FIRE);
        return waitFor(next);
    }

    /** Exit, Yes, then a fresh start of the MIDlet that skips the splash with a key. */
    private static void restart() throws Exception {
        // SOFT2 opens the quit box and SOFT1 confirms it. The loop then waits until the current
        // MIDlet is no longer an App.
        press(SOFT2, SOFT1);
        while (MIDletBridge.getCurrentMIDlet().getClass().getName().equals("App")) {
            Thread.sleep(50);
        }
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor("SplashCanvas");
        // The splash ignores the skip key until loading is false, so FIRE is only pressed after
        // that.
        while ((Boolean) field(app, "loading")) {
            Thread.sleep(50);
        }
        press(FIRE);
        waitFor("MainMenuCanvas");
    }

    /** Fixes two teams, calls the toss and, won or lost, confirms; the match starts. */
    private static Object playToTheMatch() throws Exception {
        open(4, "CoinTossScreen");
        // Following the moves in the other tests, two FIREs pick the two teams and the third calls
        // the toss.
        press(FIRE, FIRE, FIRE);
        endTheSpin(screen());
        press(FIRE);
        return waitFor("GameCanvas");
    }

    /** Moves the toss's clocks past the spin and the result text, as time would. */
    private static void endTheSpin(Object toss) throws Exception {
        // Both clocks are set on the event thread, so a paint cannot read half the change. The
        // paint that follows moves the toss to its result state, 3 or 4 in the tests.
        EventThread.run(app, () -> {
            set(toss, "startTime", 0L);
            set(toss, "flashStart", 1L);
        });
        paint();
    }

    @Test
    public void theMainMenuMovesOpensEachEntryAndItsQuitBoxCloses() throws Exception {
        Object menu = screen();
        // Starting from item 0, UP wraps to item 4, the last of five, and two DOWNs then wrap
        // round to 1.
        press(UP);
        assertEquals(4, field(menu, "selectedItem"));
        press(DOWN, DOWN);
        assertEquals(1, field(menu, "selectedItem"));
        String[] next = { "CoinTossScreen", "HallOfFame", "MainMenu", "ModeMenuCanvas" };
        for (int i = 0; i < next.length; i++) {
            // The entries are strings 4, 5, 6 and 9. The fourth index skips two strings, giving 4
            // + 3 + 2.
            open(4 + i + (i == 3 ? 2 : 0), next[i]);
            press(SOFT2);
            waitFor("MainMenuCanvas");
        }
        menu = screen();
        // String 11 opens the quit box on the menu itself, so the screen class stays
        // MainMenuCanvas.
        open(11, "MainMenuCanvas");
        assertTrue((Boolean) field(menu, "showingQuit"));
        press(SOFT2);
        assertFalse((Boolean) field(menu, "showingQuit"));
        press(SOFT2);
        assertTrue((Boolean) field(menu, "showingQuit"));
        // SOFT2 toggles the box: it closed it, reopened it, and this press closes it again.
        press(SOFT2);
    }

    @Test
    public void aNewGamePicksBothTeamsTossesAndStartsTheMatch() throws Exception {
        open(4, "CoinTossScreen");
        // Two RIGHTs and FIRE pick team 2 for the first side. FIRE then takes team 0 for the
        // second, giving {2, 0}.
        press(RIGHT, RIGHT, FIRE, FIRE);
        assertArrayEquals(new int[] { 2, 0 }, (int[]) field(app, "game", "teamIndex"));
        // RIGHT sets the call in selectedIndex to 1 and FIRE tosses; state 2 is the spin.
        press(RIGHT, FIRE);
        Object toss = screen();
        assertEquals(2, field(toss, "state"));
        int call = (Integer) field(app, "selectedIndex");
        assertEquals(1, call);
        // The call wins when the coin's choice equals it. After the spin, state is 3 on a win and
        // 4 on a loss.
        boolean won = field(toss, "choice").equals(call);
        endTheSpin(toss);
        assertEquals(won ? 3 : 4, field(toss, "state"));
        int side = (Integer) field(toss, "choice");
        assertEquals(side, field(app, "selectedIndex"));
        press(FIRE);
        waitFor("GameCanvas");
        assertEquals(0, field(app, "game", "innings"));
        assertArrayEquals(new int[] { 2, 0 }, (int[]) field(app, "game", "teamIndex"));
        assertEquals(side, field(app, "selectedIndex"));
    }

    @Test
    public void theTossLetsTheWinnerChooseAndTheTeamPickSkipsTheTeamTaken() throws Exception {
        Object toss = open(4, "CoinTossScreen");
        // After the first FIRE takes team 0, LEFT from the start wraps the second pick to 8. RIGHT
        // from 8 gives 1 and skips 0, the team already taken.
        press(FIRE, LEFT);
        assertEquals(8, field(toss, "choice"));
        press(RIGHT);
        assertEquals(1, field(toss, "choice"));
        press(FIRE, FIRE);
        set(toss, "choice", 0);
        endTheSpin(toss);
        assertEquals(3, field(toss, "state"));
        press(RIGHT);
        assertEquals(1, field(app, "selectedIndex"));
        press(LEFT);
        assertEquals(0, field(app, "selectedIndex"));
        press(SOFT2);
        waitFor("MainMenuCanvas");

        toss = open(4, "CoinTossScreen");
        press(FIRE, FIRE, FIRE);
        set(toss, "choice", 1);
        endTheSpin(toss);
        assertEquals(4, field(toss, "state"));
        assertEquals(field(toss, "choice"), field(app, "selectedIndex"));
        press(RIGHT);
        assertEquals(field(toss, "choice"), field(app, "selectedIndex"));
        press(SOFT2);
    }

    @Test
    public void aLeftMatchContinuesAndAfterARestartOnlyWhileItIsInProgress() throws Exception {
        playToTheMatch();
        press(SOFT2);
        Object menu = waitFor("MainMenuCanvas");
        // While a match is in progress, item 0 is string 3, the continue entry. Setting runs to 7
        // proves that entry resumes the same game.
        assertEquals(strings()[3], ((String[]) field(menu, "items"))[0]);
        ((int[]) field(app, "game", "runs"))[0] = 7;
        open(3, "GameCanvas");
        assertEquals(7, ((int[]) field(app, "game", "runs"))[0]);
        press(SOFT2);
        waitFor("MainMenuCanvas");

        open(6, "MainMenu");
        press(SOFT2);
        waitFor("MainMenuCanvas");
        ((int[]) field(app, "game", "runs"))[0] = 9;
        // runs of 9 set before the restart survives it, so the game in progress is stored in the
        // record stores.
        restart();
        assertEquals(strings()[3], ((String[]) field(screen(), "items"))[0]);
        assertEquals(9, ((int[]) field(app, "game", "runs"))[0]);
        open(3, "GameCanvas");
        press(SOFT2);
        waitFor("MainMenuCanvas");

        open(6, "MainMenu");
        press(SOFT2);
        waitFor("MainMenuCanvas");
        open(4, "CoinTossScreen");
        press(SOFT2);
        waitFor("MainMenuCanvas");
        // Opening the coin toss and leaving it drops the match. After the restart the continue
        // entry is gone, with five items and innings -1.
        restart();
        assertEquals(5, ((String[]) field(screen(), "items")).length);
        assertEquals(-1, field(app, "game", "innings"));
    }

    @Test
    public void optionsChangeEveryValueKeepThemAfterARestartAndSetUpTheNextMatch() throws Exception {
        int[] before = ((int[]) field(app, "settings")).clone();
        open(6, "MainMenu");
        // The first row, the language, is skipped. The next rows flip between two values, step one
        // of three forward, and step back one of three with wrap, e.g. 0 gives 2.
        press(DOWN, RIGHT, DOWN, RIGHT, DOWN, RIGHT, DOWN, LEFT);
        int[] changed = { before[0], 1 - before[1], 1 - before[2], (before[3] + 1) % 3, (before[4] + 2) % 3 };
        assertArrayEquals(changed, (int[]) field(app, "settings"));
        press(SOFT2);
        waitFor("MainMenuCanvas");
        restart();
        assertArrayEquals(changed, (int[]) field(app, "settings"));
        open(4, "CoinTossScreen");
        // The match limit comes from MathTables.overLimits at the chosen setting 3, and the match
        // type is setting 4 itself.
        assertEquals(((int[]) field(type("MathTables"), "overLimits"))[changed[3]], field(app, "game", "limit"));
        assertEquals(changed[4], field(app, "game", "matchType"));
        press(SOFT2);
    }

    @Test
    public void eachLanguageEntrySwitchesTheTextsAndTheChoiceIsKeptAfterARestart() throws Exception {
        open(6, "MainMenu");
        press(FIRE);
        Object languages = waitFor("LanguageMenu");
        String[] names = (String[]) field(type("Localization"), "langNames");
        String[] newGame = new String[names.length];
        Locale locale = Locale.getDefault();
        // With a German default locale, entry 0 must give the same texts as entry 3, as asserted
        // after the loop.
        Locale.setDefault(Locale.GERMAN);
        try {
            for (int i = names.length - 1; i >= 0; i--) {
                // UP from the current entry moves one back, wrapping from 0 to the last. FIRE
                // starts loading, and the SOFT2 and DOWN pressed while loading leave selected at
                // i.
                press(UP, FIRE);
                assertTrue((Boolean) field(languages, "loading"));
                press(SOFT2, DOWN);
                assertEquals(i, field(languages, "selected"));
                while ((Boolean) field(languages, "loading")) {
                    Thread.sleep(50);
                }
                newGame[i] = strings()[4];
                // Once loaded, the menu title is string 84 of the new language and settings[0]
                // holds the entry index.
                assertEquals(strings()[84], field(languages, "title"));
                assertEquals(i, ((int[]) field(app, "settings"))[0]);
            }
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals(newGame[3], newGame[0]);
        // each of the five language files (entries 1..5) has texts of its own
        assertEquals(names.length - 1, new HashSet<String>(Arrays.asList(newGame).subList(1, names.length)).size());
        // Two DOWNs from entry 0 choose entry 2. After the restart, its New game text shows the
        // choice was kept.
        press(DOWN, DOWN, FIRE);
        while ((Boolean) field(languages, "loading")) {
            Thread.sleep(50);
        }
        press(SOFT2);
        assertEquals(strings()[84], ((String[]) field(waitFor("MainMenu"), "items"))[0]);
        press(SOFT2);
        waitFor("MainMenuCanvas");
        restart();
        assertEquals(newGame[2], ((String[]) field(screen(), "items"))[0]);
    }

    @Test
    public void theHelpPagesScrollAndAboutShowsTheVersion() throws Exception {
        for (int i = 0; i < 3; i++) {
            open(9, "ModeMenuCanvas");
            for (int k = 0; k < i; k++) {
                press(DOWN);
            }
            press(FIRE);
            Object page = waitFor("TextScreen");
            assertEquals(strings()[37 + i], field(page, "title"));
            assertEquals(320, call(page, "getHeight"));
            press(DOWN);
            // One DOWN scrolls by 20 pixels. Three RIGHT presses reach the end, where the offset
            // is limited to the text height minus the visible height bounds[3].
            assertEquals(-20, field(page, "scrollOffset"));
            press(RIGHT, RIGHT, RIGHT);
            int end = (Integer) field(page, "scrollOffset");
            assertEquals(-((Integer) call(page, "getTextHeight") - ((int[]) field(page, "bounds"))[3]), end);
            press(UP, LEFT, LEFT);
            assertEquals(0, field(page, "scrollOffset"));
            press(SOFT2);
            waitFor("ModeMenuCanvas");
            press(SOFT2);
            waitFor("MainMenuCanvas");
        }
        open(9, "ModeMenuCanvas");
        // UP wraps to the last entry, the about page, whose joined lines hold version 1.0.0
        // between strings 35 and 36.
        press(UP, FIRE);
        Object about = waitFor("TextScreen");
        assertEquals(strings()[40], field(about, "title"));
        @SuppressWarnings("unchecked")
        String text = String.join("|", (Iterable<String>) field(about, "lines"));
        assertEquals(strings()[35] + "1.0.0" + strings()[36], text);
        press(SOFT2);
        waitFor("ModeMenuCanvas");
        press(SOFT2);
    }

    @Test
    public void aQualifyingWinEntersTheHallOfFameWhichKeepsItAfterARestart() throws Exception {
        // Builds a finished match with innings 2: team 3 scored 40 against team 6's 12, with
        // selectedIndex 1. openScreen(2) then records it in the hall of fame's top row and resets
        // innings to -1.
        Object game = field(app, "game");
        ((int[]) field(game, "teamIndex"))[0] = 3;
        ((int[]) field(game, "teamIndex"))[1] = 6;
        int[] runs = (int[]) field(game, "runs");
        runs[0] = 40;
        runs[1] = 12;
        set(app, "selectedIndex", 1);
        set(game, "innings", 2);
        Object hof = jump(2, "HallOfFame");
        assertEquals(3, ((int[]) field(hof, "teamA"))[0]);
        assertEquals(6, ((int[]) field(hof, "teamB"))[0]);
        assertEquals(40, ((int[]) field(hof, "playerRuns"))[0]);
        assertEquals(12, ((int[]) field(hof, "opponentRuns"))[0]);
        assertEquals(-1, field(app, "game", "innings"));
        press(SOFT2);
        waitFor("MainMenuCanvas");
        restart();
        hof = open(5, "HallOfFame");
        assertEquals(3, ((int[]) field(hof, "teamA"))[0]);
        assertEquals(40, ((int[]) field(hof, "playerRuns"))[0]);
        press(SOFT2);
    }

    @Test
    public void theHallOfFameTakesOnlyWinsThatBeatTheThirdRowAndKeepsItsOrder() throws Exception {
        Object hof = field(app, "hallOfFame");
        int[] scores = ((int[]) field(hof, "playerRuns")).clone();
        // Equal runs, 99 against 99, are not a win and never qualify. Otherwise a win must beat
        // row 3, the third row: more runs, or equal runs with fewer wickets than that row.
        assertFalse((Boolean) call(hof, "qualifies", 99, 99, 0, 0));
        assertFalse((Boolean) call(hof, "qualifies", scores[2] - 1, 0, 0, 0));
        assertTrue((Boolean) call(hof, "qualifies", scores[2] + 1, 0, 9, 0));
        int wickets = ((int[]) field(hof, "playerWickets"))[2];
        assertTrue((Boolean) call(hof, "qualifies", scores[2], 0, wickets - 1, 0));
        assertFalse((Boolean) call(hof, "qualifies", scores[2], 0, wickets, 0));

        // Inserting at row 1 shifts the old row 1 down to row 2 and leaves row 0 untouched.
        call(hof, "insertRecord", 1, 2, scores[1] + 1, 0, 0, 0);
        assertEquals(scores[0], ((int[]) field(hof, "playerRuns"))[0]);
        assertEquals(scores[1] + 1, ((int[]) field(hof, "playerRuns"))[1]);
        assertEquals(scores[1], ((int[]) field(hof, "playerRuns"))[2]);
        assertEquals(1, ((int[]) field(hof, "teamA"))[1]);
    }
}
