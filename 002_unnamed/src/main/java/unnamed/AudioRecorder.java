package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.RecordControl;

/**
 * Audio capture through the MMAPI RecordControl, run on its own thread.
 */
public final class AudioRecorder implements Runnable, PlayerListener {

    // Listeners' interface
    public static final int STATE_STARTED = 1;           // start()ed
    public static final int STATE_TICK = 2;              // timer tick
    public static final int STATE_STOPPED = 3;           // recording committed
    public static final int STATE_STOPPED_MANUALLY = 4;  // stopped by stop(), recording discarded
    public static final int STATE_FINISHED = 5;          // finished, will exit run()
    public static final int STATE_ERROR = 6;             // error, will exit run(). Exception in args.

    private Vector listeners = new Vector();

    private String locator;

    private Thread thread;

    private OutputStream out;
    private long desiredDuration;
    private long granularity;

    private boolean interrupted;
    public boolean deviceUnavailable;

    /**
     * Creates an AudioRecorder object.
     * 
     * @param parameters Locator parameters, or null for the default locator
     */
    public AudioRecorder(String parameters) {

        setLocator(parameters);
        setChunkMs(0);
    }

    /**
     * Sets the recording locator.
     *  
     * @param parameters Locator parameters, or null for the default locator.
     */
    public final void setLocator(String parameters) {

        locator = parameters == null ? "capture://audio" : "capture://audio?" + parameters;
    }

    /**
     * Creates and realizes a Player. Must be closed by the caller.
     */
    private Player createPlayer()
            throws IOException, MediaException {

        Player player = Manager.createPlayer(locator);
        // Realized first because MMAPI hands out controls only from a realized Player.
        player.realize();

        return player;
    }

    /**
     * Starts recording into the given stream. Throws exceptions.
     */
    private RecordControl startRecording(Player player, OutputStream out) {

        RecordControl rc = (RecordControl) player.getControl("RecordControl");
        rc.setRecordStream(out);
        rc.startRecord();

        rc.getContentType(); // result ignored
        return rc;
    }

    /**
     * Resets the control, then stops, deallocates and closes the Player.
     * Exception-tolerant.
     */
    private static void releasePlayer(Player player, RecordControl rc) {

        // Each step has its own try so a failure in one still lets the later ones run; reset drops
        // any uncommitted recording.
        if(rc != null) {

            try {
                rc.reset();
            } catch(Throwable t) {
                // ignore
            }
        }

        if(player != null) {

            try {
                player.stop();
            } catch(Throwable t) {}


            // Deallocates the Player
            try {
                player.deallocate();
            } catch(Throwable t) {}

            // Closes the Player
            try {
                player.close();
            } catch(Throwable t) {}
        }
    }

    private void setChunkMs(long chunkMs) {

        // Zero or negative falls back to one tick per 1000 ms.
        this.granularity = chunkMs > 0 ? chunkMs : 1000;
    }

    /**
     * Starts a short-lived recording with the current locator and returns its
     * content type, or null on failure.
     */
    public final String probeContentType() {
        Player player = null;
        RecordControl rc = null;

        try {
            player = createPlayer();
            // Records into a throwaway in-memory buffer; any failure, including a Player with no
            // RecordControl, ends in null.
            rc = startRecording(player, new ByteArrayOutputStream());

            return rc.getContentType();

        } catch(Throwable t) {
            return null;

        } finally {
            releasePlayer(player, rc);
        }
    }

    /**
     * Maps the probed content type to an AudioFormat, or null if it is unknown.
     */
    public final AudioFormat getFormat() {

        // Each call runs a fresh probe recording; a null or unmapped content type gives null.
        return AudioFormat.fromMimeType(probeContentType());
    }

    //!-------------------------------------------------------------------

    /**
     * Starts the recording thread. run() is executed asynchronously.
     * 
     * @param out NotNull
     * @param duration Number of seconds to record or 0 if it's not known
     */
    public final synchronized void start(OutputStream out, int duration) throws IllegalStateException {

        // One thread per instance; run() clears thread on exit, so start() works again only after
        // the previous run has ended.
        if(thread != null) throw new IllegalStateException("Already recording");

        interrupted = false;
        deviceUnavailable = false;

        this.out = out;
        // Seconds to milliseconds, e.g. 10 becomes 10000; 0 means no set length.
        this.desiredDuration = duration * 1000L;

        thread = new Thread(this);
        thread.start();
    }

    /**
     * Signals the recording thread to stop. The call is asynchronous.
     */
    public final synchronized void stop() {

        interrupted = true;
        if(thread != null) thread.interrupt();

        // run() holds this monitor except while inside wait(), so this method only gets in during
        // one of those waits.
        notifyAll();
    }

    /**
     * Records until the duration has passed or stop() is called, firing STATE_* events.
     * On exit, the Player is released.
     */
    public final void run() {

        // The whole recording runs under this monitor; wait() releases it, which is the only
        // window for stop() and playerUpdate().
        synchronized(this) {
            Player player = null;
            RecordControl rc = null;

            try {
                // Creates a Player with the locator for Audio Capture
                player = createPlayer();
                player.addPlayerListener(this);

                rc = startRecording(player, out);
                player.start();

                // start counter
                long endTime = System.currentTimeMillis() + desiredDuration;

                notifyListeners(STATE_STARTED, new Long(desiredDuration));

                // At least 1 ms so the first wait is never wait(0), which would block until
                // notified.
                long dt = Math.max(1, endTime - System.currentTimeMillis());

                for (;;) {

                    notifyListeners(STATE_TICK, new Long(dt));

                    // Stays positive for a set length: dt starts at 1 or more, and the loop only
                    // continues while dt exceeds granularity. With 5 s and 1000 ms chunks, ticks
                    // report 5000, 4000, 3000, 2000, then the loop leaves with about 1000 left. An
                    // open duration waits whole chunks until stopped. The interrupt of stop() ends
                    // a wait early, as its notifyAll does.
                    try {
                        wait(desiredDuration > 0 ? Math.min(granularity, dt) : granularity);
                    } catch (InterruptedException e) {
                    }
                    dt = endTime - System.currentTimeMillis();

                    // Leave the loop when stopped, or when a set length has its rest in one chunk
                    if ((dt <= granularity && desiredDuration > 0) || interrupted) {
                        break;
                    }
                }

                // Waits out the remaining time unless stopped
                if (desiredDuration > 0 && dt > 50 && !interrupted) {
                    try {
                        wait(dt);
                    } catch (InterruptedException e) {
                    }
                }

                // Stops the capturing
                rc.stopRecord();
                // A stopped recording is discarded; only a run that reached its end is committed
                // to out.
                if (interrupted) {
                    rc.reset();

                } else {
                    // Saves/commits the recorded sound
                    rc.commit();
                }

                notifyListeners(interrupted ? STATE_STOPPED_MANUALLY : STATE_STOPPED, null);

                // Released before STATE_FINISHED so listeners see a free device; the nulls keep
                // the finally block from releasing it twice.
                releasePlayer(player, rc);
                player = null;
                rc = null;

                notifyListeners(STATE_FINISHED, out);

            } catch (Throwable t) {

                Log.logError("<audio> thread", t);

                // A failed record store write is reported as ErrorKinds 1201 with the original
                // message instead of the raw exception.
                if ((out instanceof RecordStoreOutputStream) && ((RecordStoreOutputStream) out).failed) {
                    t = new ErrorKinds(1201, t.getMessage());
                }
                notifyListeners(STATE_ERROR, t);

            } finally {
                // Cleared on every exit path so start() can be called again.
                out = null;
                thread = null;

                releasePlayer(player, rc);
            }
        }
    }

    //!----------------------------------------------------------

    public final void playerUpdate(Player player, String event, Object eventData) {

        // Losing the capture device stops the recording; deviceUnavailable stays set until the
        // next start().
        if(event.equalsIgnoreCase(PlayerListener.DEVICE_UNAVAILABLE)) {
            deviceUnavailable = true;
            stop();
        }
    }

    //!----------------------------------------------------------

    /**
     * Adds a listener to be updated of the events during recording.
     */
    public final void addListener(Logger logger) {

        synchronized(listeners) {
            // Null and duplicate listeners are ignored.
            if(logger != null && !listeners.contains(logger))
                listeners.addElement(logger);
        }
    }

    /**
     * Updates listeners about the events happening during recording.
     * 
     * @param state STATE_*
     * @param attachment event data
     */
    private void notifyListeners(int state, Object attachment) {

        // Callbacks run on the recording thread with the listeners lock held.
        synchronized(listeners) {

            for(int i = 0; i < listeners.size(); i++) {
                Logger listener = (Logger) listeners.elementAt(i);
                listener.onRecorderEvent(this, state, attachment);
            }
        }
    }

    //!--------------------------------------------------------------------

    public static boolean isSupported() {

        boolean hasAudio = propertyMatches("supports.audio.capture", "true");
        boolean hasRecording = propertyMatches("supports.recording", "true");

        String[] ctypes = Manager.getSupportedContentTypes("capture");
        String[] encodings = getSupportedEncodings();

        // Audio capture plus at least one listed encoding is enough to return true.
        if(hasAudio && encodings.length > 0) return true;

        if(hasAudio && hasRecording && ctypes.length > 0 && encodings.length > 0) return true;

        return false;
    }

    //!---------------- Splits the space-separated audio.encodings property --------------------

    public static String[] getSupportedEncodings() {

        Vector holder = new Vector();
        int i = 0;

        String encodings = System.getProperty("audio.encodings");
        if(encodings != null) {

            do {
                String token;

                // "pcm amr" yields "encoding=pcm" and "encoding=amr"; trim() absorbs repeated
                // spaces. An empty property yields one entry, "encoding=".
                encodings = encodings.substring(i).trim();
                i = encodings.indexOf(' ');

                token = i > 0 ? encodings.substring(0, i) : encodings;

                if(!token.startsWith("encoding="))
                    token = "encoding=" + token;

                holder.addElement(token);

            } while(i > 0);
        }

        String[] result = new String[holder.size()];
        for(int j = 0; j < result.length; j++)
            result[j] = (String) holder.elementAt(j);

        return result;
    }

    //!--------------------------------------------------------------------
    private static boolean propertyMatches(String key, String expectedValue) {

        // A null expected value means the property must be absent.
        if(expectedValue == null)
            return System.getProperty(key) == null;
        else
            return expectedValue.equals(System.getProperty(key));
    }
}
