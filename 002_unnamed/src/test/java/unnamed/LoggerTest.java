package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/**
 * Logger's lifecycle and its dispatch of a recorder error to the hooks MotoID implements, with
 * MicroEmulator set up (its launcher runs headless). The recordings and exchanges that work are in
 * IdentifyTest.
 */
public class LoggerTest {
    /** Stands in for MotoID: notes each hook it is called at, and the outcome handleEvent sees. */
    static final class Hooks extends Logger {
        final StringBuffer calls = new StringBuffer();
        final CountDownLatch ended = new CountDownLatch(1);

        public void startWorker() { calls.append("startWorker "); }
        public void onStart() { calls.append("onStart "); }
        public void onPause() { calls.append("onPause "); }
        public void onResume() { calls.append("onResume "); }
        public void onRecordStart() { calls.append("onRecordStart "); }
        public void onRecordStop() { calls.append("onRecordStop "); }
        public void onRecordCancel() { calls.append("onRecordCancel "); }
        public void logDebug(String message) {}
        public void logError(String message) {}
        public String getDeviceModel() { return "test"; }

        public void handleEvent() {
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
        Headless.main(new String[] { "--device", "device/device.xml", "--rms", "memory" });
    }

    @Test
    public void aRecorderErrorEndsAsFailed() throws Exception {
        Hooks app = new Hooks();
        app.onRecorderEvent(app.recorder, AudioRecorder.STATE_STARTED, new Long(1000));
        app.onRecorderEvent(app.recorder, AudioRecorder.STATE_ERROR, new ErrorKinds(1201, "full"));
        assertEquals("onRecordStart failed", app.await());
    }

    @Test
    public void theLifecycleCallsStartWorkerOnceThenOnStart() throws Exception {
        Hooks app = new Hooks();
        app.startApp();
        app.pauseApp();
        app.startApp();
        assertEquals("startWorker onResume onPause onStart ", app.calls.toString());
    }
}
