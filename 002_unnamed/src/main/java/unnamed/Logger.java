package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;

/**
 * The MIDlet under MotoID: runs the lifecycle and the recordings, and calls the hooks MotoID
 * implements. The recorder reports to onRecorderEvent; a clip that ran to its end is kept in the
 * record store "romeletrecord" and goes through the session to the service, which sends the track
 * back. Every capture ends in one handleEvent, on a worker thread, once its outcome is known:
 * failed, aborted, an error, or result (null when nothing matched).
 */
public abstract class Logger extends MIDlet {
    private static final String RECORDING_STORE = "romeletrecord";

    public boolean capturing;
    public boolean initialized;
    public boolean hasError;
    public int errorCode;
    public String errorUrl;
    public TrackBean result;
    public Settings settings = new Settings();
    public boolean silent;
    public AudioRecorder recorder;
    public ConfigSession session;
    public int index;
    public String appName;
    public String appVersion;
    /** length of a recording in seconds */
    public int recordSeconds = 10;

    private boolean started;
    private boolean failed;
    private boolean aborted;
    private boolean committed;
    private boolean reported;
    private String errorText;
    private String appTitle;
    private String contentType;
    private RecordStoreOutputStream buffer;

    public static final class Settings {
        public String language;
    }

    public Logger() {
        session = new ConfigSession();
        recorder = new AudioRecorder(null);
        recorder.addListener(this);
    }

    public abstract void startWorker();
    public abstract void onStart();
    public abstract void onPause();
    /** Called when the app is paused, to stop a capture under way. */
    public abstract void pauseCapture();
    public abstract void onRecordStart();
    public abstract void onRecordStop();
    public abstract void onRecordCancel();
    public abstract void handleEvent();
    public abstract void logDebug(String message);
    public abstract void logError(String message);
    public abstract String getDeviceModel();

    // -----------------------------------------------------------------------
    // Lifecycle

    protected void startApp() {
        if (started) {
            onStart();
            return;
        }
        started = true;
        appName = getAppProperty("MIDlet-Name");
        appVersion = getAppProperty("MIDlet-Version");
        startWorker();
    }

    protected void pauseApp() {
        pauseCapture();
        onPause();
    }

    public void destroyApp(boolean unconditional) {
        stopCapture();
        onPause();
        notifyDestroyed();
    }

    public void startupComplete() {
        initialized = true;
    }

    // -----------------------------------------------------------------------
    // Recording

    public static boolean supportsLocator(String parameters) {
        String[] encodings = AudioRecorder.getSupportedEncodings();
        for (int i = 0; i < encodings.length; i++) {
            if (encodings[i].equals(parameters)) return true;
        }
        return false;
    }

    public static boolean isRecordingSupported() {
        return AudioRecorder.isSupported();
    }

    public void startCapture() {
        failed = false;
        aborted = false;
        committed = false;
        clearOutcome();
        capturing = true;
        try {
            if (contentType == null) contentType = recorder.probeContentType();
            buffer = new RecordStoreOutputStream(RECORDING_STORE, 4096);
            recorder.start(buffer, recordSeconds);
        } catch (Throwable t) {
            log(this, "capture failed to start: " + t);
            failed = true;
            closeBuffer();
            finish();
        }
    }

    /** Stops the recording or the exchange under way; the capture then ends as aborted. */
    public void stopCapture() {
        if (!capturing) return;
        aborted = true;
        // stop() waits for the lock the recorder holds while its listeners run, and they may wait
        // for this thread (a repaint) or for the exchange that abort() closes
        new Thread() {
            public void run() {
                recorder.stop();
            }
        }.start();
        session.abort();
    }

    public void cancelCapture() {
        stopCapture();
    }

    public void onLoadingSkipped() {
        stopCapture();
    }

    public void onRecorderEvent(AudioRecorder source, int state, Object attachment) {
        switch (state) {
        case AudioRecorder.STATE_STARTED:
            onRecordStart();
            break;
        case AudioRecorder.STATE_STOPPED:
            committed = true;
            onRecordStop();
            break;
        case AudioRecorder.STATE_STOPPED_MANUALLY:
            aborted = true;
            onRecordCancel();
            break;
        case AudioRecorder.STATE_FINISHED:
            // closing writes the end marker the reader needs
            closeBuffer();
            if (committed && !aborted) {
                try {
                    processRecording(getRecording());
                    break;
                } catch (RecordStoreException ex) {
                    log(this, "recording lost: " + ex);
                    failed = true;
                }
            }
            finish();
            break;
        case AudioRecorder.STATE_ERROR:
            log(this, "recording failed: " + attachment);
            // an error after a stop that was asked for is the cancel, not a failure
            if (aborted) onRecordCancel();
            else failed = true;
            closeBuffer();
            finish();
            break;
        }
    }

    /** The last clip recorded, as an InputStream. */
    public Object getRecording() throws RecordStoreException {
        return new RecordStoreInputStream(RECORDING_STORE);
    }

    /**
     * Sends the clip, then fetches its result into result or the error fields, on a worker thread
     * that ends in handleEvent.
     */
    public void processRecording(final Object recording) {
        clearOutcome();
        capturing = true;
        new Thread() {
            public void run() {
                InputStream clip = (InputStream) recording;
                try {
                    session.locale = settings.language;
                    ServiceResponse reply = session.submit(clip, contentType);
                    String requestId = reply.getField("requestid");
                    if (reply.isError()) {
                        reported = true;
                        setError(reply.getErrorCode(), reply.getErrorMessage());
                    } else if (requestId == null) {
                        setError(ErrorKinds.BAD_REPLY, "No requestId in the reply");
                    } else if (!aborted) {
                        result = session.fetchResult(requestId);
                    }
                } catch (ErrorKinds ex) {
                    setError(ex.code, ex.getMessage());
                } catch (Throwable t) {
                    setError(-1, t.toString());
                }
                try {
                    clip.close();
                } catch (IOException ex) {}
                finish();
            }
        }.start();
    }

    public boolean isCaptureFailed() {
        return failed || recorder.deviceUnavailable;
    }

    public boolean isCaptureAborted() {
        return aborted;
    }

    /** The text of the last error; set whenever hasError is. */
    public String getErrorText() {
        return errorText;
    }

    /** The service answered the clip with an error of its own. */
    public boolean isReportedError() {
        return reported;
    }

    private void setError(int code, String message) {
        hasError = true;
        errorCode = code;
        errorText = message != null ? message : "error " + code;
        if (ErrorKinds.hasRedirect(code)) errorUrl = message;
    }

    private void clearOutcome() {
        hasError = false;
        reported = false;
        errorCode = 0;
        errorText = null;
        errorUrl = null;
        result = null;
    }

    private void closeBuffer() {
        try {
            if (buffer != null) buffer.close();
        } catch (IOException ex) {
            log(this, "closing the recording: " + ex);
        }
        buffer = null;
    }

    private void finish() {
        capturing = false;
        new Thread() {
            public void run() {
                handleEvent();
            }
        }.start();
    }

    // -----------------------------------------------------------------------
    // Device and suite

    public void setAppTitle(String title) {
        appTitle = title;
    }

    public String getAppInfo() {
        return appTitle + " " + appVersion;
    }

    public String getAppId() {
        return getClass().getName();
    }

    public String getProperty(String name) {
        return System.getProperty(name);
    }

    /** A property of the device, or null when it has none. */
    public String readProperty(String name) {
        return getProperty(name);
    }

    /** The IMSI. */
    public String getImsi() {
        return readProperty("IMSI");
    }

    public String getMsisdn() {
        return readProperty("MSISDN");
    }

    // -----------------------------------------------------------------------
    // Log

    public void log(Object source, String message) {
        logDebug(nameOf(source) + ": " + message + "\n");
    }

    public void warn(Object source, String message) {
        logError(nameOf(source) + ": " + message + "\n");
    }

    private static String nameOf(Object source) {
        return source instanceof String ? (String) source : source.getClass().getName();
    }
}
