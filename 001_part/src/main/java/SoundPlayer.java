/*
 * Plays one sound at a time from a cache of players, one per MathTables.soundNames entry, loaded
 * on first use. play stops and releases the current player before starting another. Disabling
 * playback stops the current sound, and play does nothing until sound is enabled again.
 */
import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One cached player per soundNames entry. Only the one in current is playing.
 */
public final class SoundPlayer {

    protected static Player[] players;
    protected static Player current;
    protected static boolean enabled;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean flag) {
        enabled = flag;
        if (!enabled && current != null) {
            stop();
        }
    }

    public static boolean loadPlayer(int index) {
        try {
            // Prefer the WAV version, fall back to MIDI
            try {
                // If the WAV resource is missing, its stream is null and createPlayer throws,
                // which falls back to the MIDI file. Any failure, including realize, empties the
                // slot and returns false.
                InputStream stream = players.getClass().getResourceAsStream("/Res/" + MathTables.soundNames[index] + ".wav");
                players[index] = Manager.createPlayer(stream, "audio/x-wav");
            } catch (Exception e) {
                InputStream stream = players.getClass().getResourceAsStream("/Res/" + MathTables.soundNames[index] + ".mid");
                players[index] = Manager.createPlayer(stream, "audio/midi");
            }
            players[index].realize();

            return true;
        } catch (Exception e) {
            players[index] = null;
            return false;
        }
    }

    public static void play(int index, int loops) {
        if (!enabled) {
            return;
        }
        // A slot left empty by a failed load is retried on each play call.
        if (players[index] != null || loadPlayer(index)) {
            stop();

            try {
                current = players[index];
                current.prefetch();
                current.setLoopCount(loops);
                current.start();
            } catch (Exception e) {
                // A failure while starting releases the player and leaves nothing current.
                stop();
                current = null;
            }
        }
    }

    public static void stop() {
        if (current == null) {
            return;
        }

        // Stop and deallocate are tried separately, so a failure in one still runs the other and
        // clears current.
        try {
            current.stop();
        } catch (Exception e) {
        }

        try {
            current.deallocate();
        } catch (Exception e) {
        }

        current = null;
    }

    static {
        players = new Player[MathTables.soundNames.length];
    }
}
