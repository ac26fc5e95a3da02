/*
 * Runs the app's user-facing jobs end to end. A single class-wide setup starts the MIDlet under
 * Headless, records the URLs the app opens through a Message listener, takes the server port from
 * bundle string 49, and starts StandIn with a settings file that serve rewrites. Tests send keys
 * through the display's event queue with press, wait for screens with await, and read the texts
 * shown from canvas.attributes. Before each test, recording time drops to one second, the settings
 * return to their defaults, and the home screen is shown. Tests that stop the shared server start
 * it again in finally blocks.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

import com.sun.net.httpserver.HttpServer;

import motorola.motoid.MotoID;
import standin.StandIn;

/**
 * The song app's jobs as a user does them: the MIDlet started as the start command starts it (under
 * MicroEmulator's Headless host, record stores in memory), keys sent to its canvas, and the
 * identification stand-in started at the address the app's bundle names (property 49).
 */
public class IdentifyTest {
    /**
     * These are raw key codes passed to keyPressed. In these tests, LEFT opens Options or answers
     * Yes, and RIGHT presses Tag, answers No or cancels.
     */
    static final int LEFT = -21, RIGHT = -22, UP = -1, DOWN = -2, FIRE = -5;
    static final String SETTINGS = "target/standin-test.properties";
    static MotoID app;
    static GameCanvas canvas;
    static HttpServer server;
    static String port;
    /** the URLs the app handed to platformRequest */
    static final List<String> opened = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void start() throws Exception {
        Headless.main(new String[] { "--device", "device/device.xml", "--rms", "memory", "--appclassloader",
                "system", "--propertiesjad", "motoid.jad", "motorola.motoid.MotoID" });
        await(MainMenuScreen.class);
        app = GameCanvas.getMotoId();
        canvas = MotoID.getCanvas();
        // Keeps the text after the last space of each message, so a message ending in a URL yields
        // that URL; a message with no space gives lastIndexOf -1, plus 1 is 0, so the whole text
        // is kept.
        Message.addListener((level, title, text, error) -> opened.add(text.substring(text.lastIndexOf(' ') + 1)));
        String host = MotoID.getResources().getString((short) 49);
        // The port is taken from after the last ':'; for example, "localhost:8080" gives "8080".
        // StandIn is then started on the port the app's bundle already uses.
        port = host.substring(host.lastIndexOf(':') + 1);
        // Writes the settings file before StandIn starts, since the server reads its port from
        // that file.
        serve("");
        server = StandIn.start(SETTINGS);
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    @Before
    public void home() throws Exception {
        // A one-second recording keeps the tests short; the cancel and pause tests raise it to 10
        // so the recording is still running when they act.
        app.recordSeconds = 1;
        // Drops any fail or redirect lines an earlier test wrote. The running server picks up
        // rewritten settings without a restart, which the 503 and redirect cases depend on.
        serve("");
        app.showHome();
        await(MainMenuScreen.class);
    }

    /** Writes the stand-in's settings: this port, the project's catalogue, and the given lines. */
    static void serve(String lines) throws Exception {
        Files.write(Paths.get(SETTINGS), ("port=" + port + "\ncatalogue=../../stubs/standin/catalogue.properties\n"
                + lines).getBytes(StandardCharsets.UTF_8));
    }

    /** Points the microphone at a clip of stubs/standin/clips and presses Tag. */
    static void record(String clip) throws Exception {
        System.setProperty("capture.file", "../stubs/standin/clips/" + clip + ".amr");
        // On the home screen RIGHT is Tag, which starts recording from the file named by
        // capture.file.
        press(RIGHT);
    }

    /** Sends each key through the display's event queue, as the device's keypad does, and waits until it is handled, unless the app ends. */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
            // Each key is handled before the next is sent, so a key never reaches a screen that an
            // earlier key is still replacing.
            handled();
        }
    }

    /** Waits until the event thread has handled what was queued before, unless the app ends. */
    static void handled() throws Exception {
        MotoID midlet = GameCanvas.getMotoId();
        CountDownLatch handled = new CountDownLatch(1);
        // callSerially runs its task after the events already queued, so the latch opens once they
        // have been handled.
        Display.getDisplay(midlet).callSerially(handled::countDown);
        // Polls every 10 ms and stops early if the MIDlet no longer has a context, as after Exit;
        // the test fails once the wait passes 20 seconds.
        for (int waited = 0; !handled.await(10, TimeUnit.MILLISECONDS) && MIDletBridge.getMIDletContext(midlet) != null; waited += 10) {
            assertTrue("the event thread is held up", waited < 20000);
        }
    }

    static Object field(Class<?> type, Object owner, String name) throws Exception {
        // getDeclaredField finds private fields but only those declared on this exact class, not
        // inherited ones; pass a null owner for static fields.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Waits for a screen of this type to be the current one. */
    @SuppressWarnings("unchecked")
    static <T> T await(Class<T> type) throws Exception {
        // A single 20-second deadline covers both the wait for the screen and the wait for the
        // canvas to be released.
        long end = System.currentTimeMillis() + 20000;
        Object screen;
        // Polls the static currentScreen every 20 ms.
        while (!type.isInstance(screen = field(GameCanvas.class, null, "currentScreen"))) {
            if (System.currentTimeMillis() > end) fail("waited for " + type.getSimpleName() + ", still on " + screen);
            Thread.sleep(20);
        }
        // No key goes to the screen while the switch that showed it holds the canvas and waits for
        // the event thread to paint: the key's own screen switch would wait for the canvas.
        int held = System.identityHashCode(MotoID.getCanvas());
        do {
            if (System.currentTimeMillis() > end) fail("the canvas stays held after " + type.getSimpleName());
            handled();
        } while (Arrays.stream(ManagementFactory.getThreadMXBean().dumpAllThreads(true, false)).anyMatch(thread ->
                Arrays.stream(thread.getLockedMonitors()).anyMatch(lock -> lock.getIdentityHashCode() == held)));
        return (T) screen;
    }

    static String text(String attribute) {
        // The canvas maps placeholders such as "{song-name}" to the text it shows.
        return (String) canvas.attributes.get(attribute);
    }

    /** The text of a box that asks to try again after the message with this id. */
    static String retryBox(int id) {
        // A retry box shows the message, a newline, then string 16655; for example,
        // retryBox(16640) is string 16640, "\n", string 16655.
        return MotoID.getString((short) id) + "\n" + MotoID.getString((short) 16655);
    }

    @Test
    public void aRecordedClipIsIdentifiedSavedAndShownWithItsCover() throws Exception {
        // The clip "one" is in the catalogue, so the loading screen leads to the track screen.
        record("one");
        assertNotNull(await(LoadingScreen.class));
        await(TrackScreen.class);
        assertEquals("Harbour Lights (The Tidewaters)", text("{song-name}"));
        assertEquals("The Tidewaters", text("{artist-name}"));
        assertTrue(text("{tag-date}") + " " + text("{tag-time}"),
                (text("{tag-date}") + " " + text("{tag-time}")).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d?\\.\\d\\d"));

        // what a restart reads: the newest tag of the library store, and its cover once fetched
        long end = System.currentTimeMillis() + 10000;
        RecordingEntry saved;
        // A fresh TagCache on the "library" store reads what a restart would. The loop polls every
        // 50 ms, for up to 10 seconds, until the newest tag has a cover id of 1 or more, meaning
        // the cover has been saved.
        while ((saved = new TagCache(app, "library").getTag(0)).coverArtId < 1 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("Harbour Lights", saved.payload.songName);
        assertArrayEquals(Files.readAllBytes(Paths.get("../stubs/standin/covers/one.png")),
                new TagCache(app, "library").loadCoverArt(saved));
    }

    @Test
    public void aClipNotInTheCatalogueAsksToTryAgainYesRecordsNoGoesHome() throws Exception {
        record("unknown");
        await(ConfirmScreen.class);
        // An unknown clip gets message 16640 in the retry box.
        assertEquals(retryBox(16640), text("{confirm-text}"));
        // Yes records again; the clip is still unknown, so the box comes back, and No then goes
        // home.
        press(LEFT);
        await(LoadingScreen.class);
        await(ConfirmScreen.class);
        press(RIGHT);
        await(MainMenuScreen.class);
    }

    @Test
    public void serverErrorsConnectionErrorsAndRedirectsEachGetTheirOwnAnswer() throws Exception {
        // The server answers 503, which gives message 16643 with the status shown as the error
        // code.
        serve("fail.status=503\n");
        record("one");
        await(ConfirmScreen.class);
        assertEquals(retryBox(16643), text("{confirm-text}"));
        assertEquals("#503", text("{error-code}"));
        press(RIGHT);
        await(MainMenuScreen.class);

        // A redirect makes the app open the new URL and go home; the short sleep lets the listener
        // record it.
        serve("redirect=http://localhost/moved\n");
        record("one");
        await(LoadingScreen.class);
        await(MainMenuScreen.class);
        Thread.sleep(200);
        assertTrue(opened.toString(), opened.contains("http://localhost/moved"));

        // With nothing listening on the port, the box shows message 16642 and the NO_CONNECTION
        // code.
        server.stop(0);
        try {
            record("one");
            await(ConfirmScreen.class);
            assertEquals(retryBox(16642), text("{confirm-text}"));
            assertEquals("#" + ErrorKinds.NO_CONNECTION, text("{error-code}"));
            press(RIGHT);
        } finally {
            server = StandIn.start(SETTINGS);
        }
    }

    @Test
    public void cancellingARecordingGoesBackToTheScreenBefore() throws Exception {
        app.recordSeconds = 10;
        record("one");
        await(LoadingScreen.class);
        // RIGHT on the loading screen cancels, which counts as aborted, not failed.
        press(RIGHT);
        await(MainMenuScreen.class);
        assertTrue(app.isCaptureAborted());
        assertFalse(app.isCaptureFailed());
    }

    @Test
    public void pausingTheAppDuringARecordingStopsItAndTheNextRecordingWorks() throws Exception {
        app.recordSeconds = 10;
        record("one");
        await(LoadingScreen.class);
        // Pausing mid-recording goes home and stops the capture; startApp then resumes the app so
        // the next recording can show the clip "two" identified.
        app.pauseApp();
        await(MainMenuScreen.class);
        assertTrue(app.isCaptureAborted());
        assertFalse(app.capturing);
        app.startApp();

        app.recordSeconds = 1;
        record("two");
        await(LoadingScreen.class);
        await(TrackScreen.class);
        assertEquals("Copper Sky (Mara Lind)", text("{song-name}"));
    }

    @Test
    public void theTrackListBrowsesOpensAndDeletesDownToTheHomeScreen() throws Exception {
        // Recording "two" and then "three" makes "two" the second newest tag.
        record("two");
        await(TrackScreen.class);
        app.showHome();
        record("three");
        await(TrackScreen.class);
        app.showHome();

        press(LEFT, FIRE);                     // Options, My tags
        await(TrackListScreen.class);
        press(DOWN, FIRE);                     // the second newest
        await(TrackScreen.class);
        assertEquals("Copper Sky (Mara Lind)", text("{song-name}"));
        app.showTrackList();
        TrackListScreen list = await(TrackListScreen.class);
        // The first UP moves from the second row to the top, and the second wraps to the bottom.
        // The expected cursor is min(2, indexSize − 1): 1 with two tags, 2 with three or more.
        press(UP, UP);                         // back to the top, then round to the bottom
        assertEquals(Math.min(2, MotoID.getManager().indexSize - 1), field(TrackListScreen.class, list, "cursor"));

        // Each Options, Delete removes the tag under the cursor and lowers indexSize by one; with
        // none left the app goes home, and the store has no newest tag.
        for (int left = MotoID.getManager().indexSize; left > 0; left--) {
            await(TrackListScreen.class);
            press(LEFT, DOWN, FIRE);           // Options, Delete
            assertEquals(left - 1, MotoID.getManager().indexSize);
        }
        await(MainMenuScreen.class);
        assertNull(new TagCache(app, "library").getTag(0));
    }

    @Test
    public void theTrackMenuOpensProductLinksTheListTheInfoMenuExitAndDeletes() throws Exception {
        record("one");
        await(TrackScreen.class);
        int tags = MotoID.getManager().indexSize;
        opened.clear();
        press(LEFT, LEFT);                     // Options, Buy the song
        press(DOWN, FIRE);                     // Buy the album
        // Polls for up to 5 seconds, since both opened URLs may reach the listener after the keys
        // are handled.
        long end = System.currentTimeMillis() + 5000;
        while (opened.size() < 2 && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue(opened.toString(), opened.contains("http://shop.example.com/buy/1001"));
        assertTrue(opened.toString(), opened.contains("http://shop.example.com/album/1001"));

        press(DOWN, FIRE);                     // My tags
        await(TrackListScreen.class);
        press(FIRE);
        await(TrackScreen.class);
        press(LEFT, DOWN, DOWN, DOWN, DOWN, FIRE); // Menu
        await(MenuScreen.class);
        press(RIGHT);
        await(TrackScreen.class);
        press(LEFT, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE); // Exit: the exit question, whose No closes it
        // The exit question sets paused, and its No clears it.
        assertTrue((Boolean) field(GameCanvas.class, null, "paused"));
        press(RIGHT);
        assertFalse((Boolean) field(GameCanvas.class, null, "paused"));
        press(LEFT, DOWN, DOWN, DOWN, FIRE);   // Delete
        assertEquals(tags - 1, MotoID.getManager().indexSize);
    }

    @Test
    public void theTrackTheStandInWritesIsReadBackWhole() throws Exception {
        BaseClient engine = MotoID.getClient();
        // Registers only if that has not happened yet, then opens a session, so this test calls
        // submit and fetchResult without the screens.
        if (!engine.registered) assertTrue(engine.configure());
        engine.setUpSession();
        String requestId;
        try (InputStream clip = new FileInputStream("../stubs/standin/clips/two.amr")) {
            requestId = app.session.submit(clip, "audio/amr").getField("requestid");
        }
        TrackBean track = app.session.fetchResult(requestId);

        assertEquals(1002, track.trackId);
        assertEquals("Copper Sky (Mara Lind)", track.describe());
        assertEquals("Mara Lind", track.joinArtists());
        // The cover URL carries the port read from the bundle, so it points back at this StandIn.
        assertEquals("http://localhost:" + port + "/motoid/cover/1002.png", track.dataUrl);
        assertEquals(1, track.addonCount());
        AddonBean product = track.getAddon(0);
        assertTrue(product.isUrl());
        assertEquals("http://shop.example.com/buy/1002", product.label);
        assertEquals("Buy the song", product.content.name);
        // A missing comment comes back null, which concatenation prints as "null".
        assertEquals("Copper Sky|Folk|2005|null", track.album + "|" + track.genre + "|" + track.year + "|" + track.comment);
    }

    @Test
    public void theLibraryKeepsTheNewest25TagsAcrossARestartAndDeletesOne() throws Exception {
        // Uses its own "rules" store, so the screens' library is untouched.
        TagCache library = new TagCache(app, "rules");
        for (int n = 1; n <= 26; n++) {
            TrackBean track = new TrackBean();
            track.songName = "song " + n;
            RecordingEntry tag = library.createTag(track);
            // Timestamps one minute apart give each tag a distinct place in date order.
            tag.timestamp = new Date(n * 60000L);
            assertTrue(library.addTag(tag, true));
        }
        // Adding 26 tags keeps 25: the oldest, song 1, is dropped.
        assertEquals(25, library.indexSize);

        TagCache restarted = new TagCache(app, "rules");
        // A new TagCache on the same store is what a restart reads: 25 tags, with song 26 newest.
        assertEquals(25, restarted.indexSize);
        assertEquals("song 26", restarted.getTag(0).payload.songName);
        // The newest is at index 0, so index i holds song 26 − i; loading from 22 puts index 24,
        // song 2, at row 2.
        assertTrue(restarted.loadTags(22, 3));
        assertEquals("song 2", restarted.getTag(2).payload.songName);
        // Only indexes 23 and 24 exist from 23 on, so two rows are loaded.
        assertTrue(restarted.loadTags(23, 3));
        assertEquals(2, restarted.getTagCount());

        assertTrue(restarted.loadTags(0, 3));
        // Deleting the newest leaves 24 tags, with song 25 newest after a restart.
        assertTrue(restarted.deleteTag(restarted.getTag(0)));
        restarted = new TagCache(app, "rules");
        assertEquals(24, restarted.indexSize);
        assertEquals("song 25", restarted.getTag(0).payload.songName);
    }

    @Test
    public void cancellingTheFirstTagWhileTheServerHoldsItsAnswerReturnsAtOnceAndDropsTheRequest() throws Exception {
        server.stop(0);
        // A socket on the server's port that accepts but never answers stands in place of StandIn.
        try (ServerSocket silent = new ServerSocket(Integer.parseInt(port), 1, InetAddress.getLoopbackAddress())) {
            silent.setSoTimeout(20000);
            // Clearing registered makes the app register first, so the first connection accepted
            // is the registration.
            MotoID.getClient().registered = false;
            record("one");
            await(LoadingScreen.class);
            try (Socket registration = silent.accept()) {
                long pressed = System.currentTimeMillis();
                press(RIGHT);
                // Cancelling must return within 3 seconds even though the server never answers.
                assertTrue(System.currentTimeMillis() - pressed < 3000);
                registration.setSoTimeout(5000);
                InputStream request = registration.getInputStream();
                // Reads until the app closes the connection; the 5-second read timeout makes a
                // request that is never dropped fail the test.
                while (request.read() != -1) {}
            }
            assertTrue(app.isCaptureAborted());
            await(MainMenuScreen.class);
        } finally {
            server = StandIn.start(SETTINGS);
        }
    }

    @Test
    public void aServerThatNeverAnswersEndsInTheConnectionBoxAfterTheSessionTimeout() throws Exception {
        BaseClient engine = MotoID.getClient();
        // The session must exist before its timeout can be lowered.
        if (!engine.registered) assertTrue(engine.configure());
        engine.setUpSession();
        int timeout = app.session.timeout;
        server.stop(0);
        // Connections to this socket are never accepted or answered, so the request waits until
        // the session timeout rather than failing to connect; that yields TIMED_OUT, not
        // NO_CONNECTION.
        try (ServerSocket silent = new ServerSocket(Integer.parseInt(port), 1, InetAddress.getLoopbackAddress())) {
            app.session.timeout = 1;
            record("one");
            await(ConfirmScreen.class);
            assertEquals(retryBox(16642), text("{confirm-text}"));
            assertEquals("#" + ErrorKinds.TIMED_OUT, text("{error-code}"));
            press(RIGHT);
        } finally {
            // Restores the timeout and the server for the tests that follow.
            app.session.timeout = timeout;
            server = StandIn.start(SETTINGS);
        }
    }
}
