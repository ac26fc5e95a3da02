/*
 * Checks Logger's hook dispatch, its start, pause and resume lifecycle, and its capture stop,
 * along with the record store streams. Each test builds a Hooks whose overrides append hook names
 * to a shared buffer, then drives the Logger through recorder events, lifecycle calls or capture
 * start and stop. Outcomes are checked as one string. Tests that end in handleEvent wait on its
 * latch, because that call can come from another thread. start() boots MicroEmulator headless once
 * before any test, so Logger and the record stores have a running environment.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.rms.RecordStoreException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/**
 * Logger's lifecycle, its recordings and the record store streams they go through, and its dispatch
 * of a recorder error to the hooks MotoID implements, with MicroEmulator set up (its launcher runs
 * headless). The recordings and exchanges that work are in IdentifyTest.
 */
public class LoggerTest {
    /** Stands in for MotoID: notes each hook it is called at, and the outcome handleEvent sees. */
    static final class Hooks extends Logger {
        /**
         * Each hook appends its name and a space, while handleEvent appends its outcome word with
         * no trailing space, so an expected string ending in a space means handleEvent was never
         * reached.
         */
        final StringBuffer calls = new StringBuffer();
        /**
         * Counted down once by handleEvent; await gives it 20 seconds, so a test whose outcome
         * never arrives fails with "no handleEvent" instead of hanging.
         */
        final CountDownLatch ended = new CountDownLatch(1);

        public void startWorker() { calls.append("startWorker "); }
        public void onStart() { calls.append("onStart "); }
        public void onPause() { calls.append("onPause "); }
        public void pauseCapture() { calls.append("pauseCapture "); }
        public void onRecordStart() { calls.append("onRecordStart "); }
        public void onRecordStop() { calls.append("onRecordStop "); }
        public void onRecordCancel() { calls.append("onRecordCancel "); }
        public void logDebug(String message) {}
        public void logError(String message) {}
        public String getDeviceModel() { return "test"; }

        /** Notes a recorder error, which the hooks alone do not tell from a cancel. */
        public void onRecorderEvent(AudioRecorder source, int state, Object attachment) {
            // Appending before delegating puts "error" ahead of whatever the superclass then
            // triggers, which gives the expected order "onRecordStart error failed".
            if (state == AudioRecorder.STATE_ERROR) calls.append("error ");
            super.onRecorderEvent(source, state, attachment);
        }

        public void handleEvent() {
            // The checks run in order: failed wins over aborted, aborted over an error code, and a
            // missing result prints as "result null".
            calls.append(isCaptureFailed() ? "failed" : isCaptureAborted() ? "aborted"
                    : hasError ? "error " + errorCode : "result " + (result == null ? null : result.songName));
            ended.countDown();
        }

        String await() throws InterruptedException {
            assertTrue("no handleEvent", ended.await(20, TimeUnit.SECONDS));
            return calls.toString();
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // The device descriptor and an in-memory record store are set once for the whole class.
        Headless.main(new String[] { "--device", "device/device.xml", "--rms", "memory" });
    }

    @Test
    public void aRecorderErrorEndsAsFailed() throws Exception {
        Hooks app = new Hooks();
        // A STARTED event carries a Long attachment, which here yields onRecordStart; the ERROR
        // event carries an ErrorKinds with code 1201.
        app.onRecorderEvent(app.recorder, AudioRecorder.STATE_STARTED, new Long(1000));
        app.onRecorderEvent(app.recorder, AudioRecorder.STATE_ERROR, new ErrorKinds(1201, "full"));
        assertEquals("onRecordStart error failed", app.await());
    }

    @Test
    public void theLifecycleCallsStartWorkerOnceThenOnStart() throws Exception {
        Hooks app = new Hooks();
        // Expected order: the first startApp gives only startWorker, the pause gives pauseCapture
        // then onPause, and the second startApp gives only onStart.
        app.startApp();
        app.pauseApp();
        app.startApp();
        assertEquals("startWorker pauseCapture onPause onStart ", app.calls.toString());
    }

    @Test
    public void aRecordingOfOpenLengthRunsUntilStoppedAndEndsAsACancelNotAnError() throws Exception {
        System.setProperty("capture.file", "../stubs/standin/clips/one.amr");
        // the stop's interrupt and its notify race to wake the recorder, so it is stopped ten times
        for (int i = 0; i < 10; i++) {
            Hooks app = new Hooks();
            // Zero seconds sets no length, so only stopCapture can end this recording.
            app.recordSeconds = 0;
            app.startCapture();
            // The pause lets the capture start, so onRecordStart is noted before the stop is sent.
            Thread.sleep(200);
            assertEquals("onRecordStart ", app.calls.toString());
            app.stopCapture();
            assertEquals("onRecordStart onRecordCancel aborted", app.await());
        }
    }

    @Test
    public void aClipStoreStillBeingReadIsNotRecordedOverAndAReaderItsCloseWakesGetsAnError() throws Exception {
        RecordStoreOutputStream clip = new RecordStoreOutputStream("clip", 4);
        clip.write(new byte[] { 1, 2, 3, 4, 5 });
        clip.close();
        RecordStoreInputStream reading = new RecordStoreInputStream("clip");
        try {
            // Opening a writer on a store that still has an open reader must throw
            // RecordStoreException; the reader is closed afterwards.
            new RecordStoreOutputStream("clip", 4);
            fail("a new clip was written after the one still being read");
        } catch (RecordStoreException expected) {
        }
        reading.close();

        // The reader sits on a live output stream that nothing writes to, so read blocks until
        // close wakes it.
        final RecordStoreInputStream waiting = new RecordStoreInputStream(new RecordStoreOutputStream("live", 4));
        final Throwable[] thrown = new Throwable[1];
        Thread reader = new Thread() {
            public void run() {
                try {
                    waiting.read();
                } catch (Throwable t) {
                    thrown[0] = t;
                }
            }
        };
        reader.start();
        // The sleep lets the reader block before close; join is bounded, and the assertion message
        // shows what was thrown, or null if nothing was.
        Thread.sleep(500);
        waiting.close();
        reader.join(5000);
        assertTrue(String.valueOf(thrown[0]), thrown[0] instanceof IOException);
    }
}
