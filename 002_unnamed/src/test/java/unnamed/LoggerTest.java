package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Logger's dispatch of the recorder's states to the hooks MotoID implements, and the session's
 * exchanges with a service, with MicroEmulator set up (its launcher runs headless) for the record
 * store and the HTTP connection.
 */
public class LoggerTest {
    private static HttpServer server;
    private static String base;
    /** what the service received, by path: the body, and the headers as "name: value" */
    private static final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private static final Map<String, String> headers = new ConcurrentHashMap<>();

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
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", LoggerTest::answer);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] block = new byte[1024];
        for (int n; (n = exchange.getRequestBody().read(block)) != -1;) {
            body.write(block, 0, n);
        }
        bodies.put(path, body.toByteArray());
        StringBuilder sent = new StringBuilder();
        for (String name : new String[] { "Content-Type", "service", "deviceId", "applicationIdentifier", "locale",
                "imsi" }) {
            sent.append(name).append(": ").append(exchange.getRequestHeaders().getFirst(name)).append('\n');
        }
        headers.put(path, sent.toString());
        byte[] reply = new byte[0];
        int status = 200;
        if (path.equals("/config")) {
            reply = "Service=recog\r\nguid=6b1f0c2e-9a4d-3c55-8e21-7f0a3b9c4d12\r\n".getBytes("UTF-8");
        } else if (path.equals("/recog")) {
            reply = "requestId=r1".getBytes("UTF-8");
        } else if (path.equals("/result")) {
            TrackBean track = new TrackBean();
            track.songName = exchange.getRequestURI().getQuery();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            track.writeTo(new DataOutputStream(bytes));
            reply = bytes.toByteArray();
        } else if (path.equals("/moved")) {
            exchange.getResponseHeaders().add("Location", "http://elsewhere/page");
            status = 302;
        } else {
            exchange.getResponseHeaders().add("errormessage", "down for maintenance");
            status = 503;
        }
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    @Test
    public void aClipRecordedToItsEndGoesToTheServiceAndItsTrackComesBack() throws Exception {
        String clip = "../stubs/standin/clips/one.amr";
        System.setProperty("capture.file", clip);
        Hooks app = new Hooks();
        app.loadingSteps = 1;
        app.session.setRecogUrl(base + "/recog");
        app.session.setResultUrl(base + "/result");
        app.session.setService("recog");
        app.session.setDeviceModel("352099001761481");
        app.session.appId = app.getAppId();
        app.settings.language = "en_GB";

        app.startCapture();

        assertEquals("onRecordStart onRecordStop result requestId=r1", app.await());
        assertArrayEquals(Files.readAllBytes(Paths.get(clip)), bodies.get("/recog"));
        assertEquals("Content-Type: audio/amr\nservice: recog\ndeviceId: 352099001761481\n"
                + "applicationIdentifier: unnamed.LoggerTest$Hooks\nlocale: en_GB\nimsi: null\n", headers.get("/recog"));
    }

    @Test
    public void aStoppedRecordingEndsAsAborted() throws Exception {
        Hooks app = new Hooks();
        app.onRecorderEvent(app.recorder, AudioRecorder.STATE_STARTED, new Long(1000));
        app.onRecorderEvent(app.recorder, AudioRecorder.STATE_TICK, new Long(1000));
        app.onRecorderEvent(app.recorder, AudioRecorder.STATE_STOPPED_MANUALLY, null);
        app.onRecorderEvent(app.recorder, AudioRecorder.STATE_FINISHED, null);
        assertEquals("onRecordStart onRecordCancel aborted", app.await());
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

    @Test
    public void theConfigRequestSendsItsHeaderTableAndTheIdentity() throws Exception {
        ConfigSession session = new ConfigSession();
        session.setService("config");
        session.setDeviceModel("unknown");
        session.locale = "en_GB";
        Hashtable table = new Hashtable();
        table.put("imsi", "001010123456789");

        ServiceResponse reply = session.request(base + "/config", table, false);

        assertEquals("recog", reply.getField("service"));
        assertEquals("Content-Type: null\nservice: config\ndeviceId: unknown\napplicationIdentifier: null\n"
                + "locale: en_GB\nimsi: 001010123456789\n", headers.get("/config"));
    }

    @Test
    public void httpStatusesBecomeErrorKindsWithTheirMessage() throws Exception {
        ConfigSession session = new ConfigSession();
        assertError(302, "http://elsewhere/page", session, base + "/moved");
        assertError(503, "down for maintenance", session, base + "/busy");
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertError(1001, null, session, "http://127.0.0.1:" + closedPort + "/config");
    }

    private static void assertError(int code, String message, ConfigSession session, String url) {
        try {
            session.request(url, new Hashtable(), false);
            fail("no error from " + url);
        } catch (ErrorKinds ex) {
            assertEquals(code, ex.code);
            if (message != null) assertEquals(message, ex.getMessage());
        }
    }
}
