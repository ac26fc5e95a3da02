package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VolumeControl;

/**
 * Stand-in for the JSR-135 (MMAPI) Manager and the phone's microphone, for the song app's run and tests only (its
 * classpath puts it ahead of MicroEmulator's Manager): a "capture://audio" Player whose RecordControl writes the
 * bytes of the audio file named by the system property capture.file into the record stream, spread over the
 * recording time at the file's own byte rate; commit writes the rest, reset drops it. Every other Player is silent
 * and ends at once. Only the members the song app calls.
 */
public final class Manager
{
    public static String[] getSupportedContentTypes(String protocol) {
        String file = System.getProperty("capture.file");
        if (file != null && (protocol == null || protocol.equals("capture"))) {
            try {
                return new String[] { typeOf(Files.readAllBytes(Paths.get(file))) };
            } catch (IOException e) {
                // no readable capture file: no capture type
            }
        }
        return new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        String file = System.getProperty("capture.file");
        if (!locator.startsWith("capture://audio")) {
            throw new MediaException("Unsupported locator: " + locator);
        }
        if (file == null) {
            throw new MediaException("No microphone: the system property capture.file names no clip");
        }
        byte[] clip = Files.readAllBytes(Paths.get(file));
        return new StandInPlayer(clip, typeOf(clip));
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        return new StandInPlayer(null, type);
    }

    /** The content type a recorder of this file's format reports. */
    private static String typeOf(byte[] clip) throws IOException {
        String head = new String(clip, 0, Math.min(12, clip.length), "ISO-8859-1");
        if (head.startsWith("#!AMR-WB\n")) {
            return "audio/amr-wb";
        }
        if (head.startsWith("#!AMR\n")) {
            return "audio/amr";
        }
        if (head.startsWith("RIFF") && head.startsWith("WAVE", 8)) {
            return "audio/x-wav";
        }
        return "application/octet-stream";
    }

    /** The capture Player (clip set) or a silent one (clip null). */
    static final class StandInPlayer implements Player, RecordControl, VolumeControl, Runnable
    {
        private final byte[] clip;
        private final String type;
        private final Vector listeners = new Vector();
        private int state = UNREALIZED;
        private int level = 100;
        private boolean muted;

        private OutputStream out;
        private int written;
        private long recordedMs;
        private long since = -1;
        private boolean listening;
        private boolean finished;
        private IOException failure;

        StandInPlayer(byte[] clip, String type) {
            this.clip = clip;
            this.type = type;
        }

        /** Bytes per second: a WAV header's byte rate, else AMR-NB 12.2 kbit/s (50 frames of 32 bytes). */
        private int byteRate() {
            if (type.equals("audio/x-wav") && clip.length > 32) {
                return (clip[28] & 0xff) | (clip[29] & 0xff) << 8 | (clip[30] & 0xff) << 16 | (clip[31] & 0xff) << 24;
            }
            return 1600;
        }

        public synchronized void realize() {
            state = Math.max(state, REALIZED);
        }

        public synchronized void prefetch() {
            state = Math.max(state, PREFETCHED);
        }

        public synchronized void start() {
            state = STARTED;
            if (clip == null) {
                // Silence has no length: playback ends at once, reported on another thread as MMAPI does.
                state = PREFETCHED;
                final Vector to = (Vector) listeners.clone();
                new Thread() {
                    public void run() {
                        for (int i = 0; i < to.size(); i++) {
                            ((PlayerListener) to.elementAt(i)).playerUpdate(StandInPlayer.this, PlayerListener.END_OF_MEDIA, null);
                        }
                    }
                }.start();
            }
        }

        public synchronized void stop() {
            if (state == STARTED) {
                state = PREFETCHED;
            }
        }

        public synchronized void deallocate() {
            state = Math.min(state, REALIZED);
        }

        public synchronized void close() {
            finish();
            state = CLOSED;
        }

        public long setMediaTime(long now) {
            return 0;
        }

        public long getMediaTime() {
            return TIME_UNKNOWN;
        }

        public synchronized int getState() {
            return state;
        }

        public long getDuration() {
            return TIME_UNKNOWN;
        }

        public String getContentType() {
            return type;
        }

        public void setLoopCount(int count) {
        }

        public void addPlayerListener(PlayerListener listener) {
            listeners.addElement(listener);
        }

        public void removePlayerListener(PlayerListener listener) {
            listeners.removeElement(listener);
        }

        public Control[] getControls() {
            return new Control[] { this };
        }

        public Control getControl(String name) {
            if (name.endsWith("RecordControl")) {
                return clip == null ? null : this;
            }
            return name.endsWith("VolumeControl") ? this : null;
        }

        // RecordControl

        public synchronized void setRecordStream(OutputStream stream) {
            out = stream;
        }

        public synchronized void startRecord() {
            if (out == null) {
                throw new IllegalStateException("No record stream");
            }
            if (since < 0) {
                since = System.currentTimeMillis();
            }
            if (!listening) {
                listening = true;
                new Thread(this).start();
            }
        }

        public synchronized void stopRecord() {
            if (since >= 0) {
                recordedMs += System.currentTimeMillis() - since;
                since = -1;
            }
        }

        public synchronized void commit() throws IOException {
            stopRecord();
            if (!finished) {
                writeUpTo(clip.length);
                out.flush();
            }
            finish();
            if (failure != null) {
                throw failure;
            }
        }

        public synchronized void reset() {
            stopRecord();
            finish();
        }

        private void finish() {
            finished = true;
            notifyAll();
        }

        private void writeUpTo(int end) {
            try {
                if (failure == null && end > written) {
                    out.write(clip, written, end - written);
                    written = end;
                }
            } catch (IOException e) {
                failure = e;
            }
        }

        /** The microphone: writes what is due for the time recorded so far, ten times a second. */
        public synchronized void run() {
            while (!finished) {
                long ms = recordedMs + (since < 0 ? 0 : System.currentTimeMillis() - since);
                writeUpTo((int) Math.min(clip.length, ms * byteRate() / 1000));
                try {
                    wait(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        // VolumeControl

        public synchronized int setLevel(int value) {
            level = Math.max(0, Math.min(100, value));
            return level;
        }

        public synchronized int getLevel() {
            return level;
        }

        public synchronized void setMute(boolean mute) {
            muted = mute;
        }

        public synchronized boolean isMuted() {
            return muted;
        }
    }
}
