package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one sound stream per call and blocks the calling thread until playback ends. playStream
 * builds a player, starts it while holding the instance's monitor and waits. playerUpdate closes
 * the player on end of media, stop or error, and closePlayer's notifyAll wakes the waiting thread.
 * The static volume is shared by all instances: 0 or less suppresses playback, and a positive
 * value is applied as the player's level.
 */
public final class SoundPlayer
implements PlayerListener {

	private Player player;

	/**
	 * Shared by all instances; VolumeControl levels run from 0 to 100.
	 */
	private static int volume;

	// -----------------------------------------------------------------------

    private SoundPlayer(InputStream stream, String contentType)
	throws IOException, MediaException {
        player = Manager.createPlayer(stream, contentType);
        player.addPlayerListener(this);
    }


	private void startPlayback()
    throws MediaException {
        player.realize();

        // Always positive when reached through playStream, which returns early otherwise.
        if (volume > 0) {
        	VolumeControl gainControl =
			(VolumeControl) player
					.getControl("VolumeControl");
			gainControl.setLevel(volume);
		}

		player.prefetch();
		player.start();
    }

	/**
	 * Ending, stopping or an error closes the player, and notifyAll wakes the thread blocked in
	 * playStream.
	 */
	public final void playerUpdate(Player player, String event, Object eventData) {
		if (event.equals(PlayerListener.END_OF_MEDIA)
				|| event.equals(PlayerListener.STOPPED)
				|| event.equals(PlayerListener.ERROR)) {
			closePlayer();
		}
	}

	private void closePlayer() {
		synchronized (this) {
			if (player != null) {
				// Each step is guarded separately so close still runs if deallocate throws;
				// nulling the player makes later calls do nothing but notify.
				try { player.deallocate(); } catch (Throwable e) {}
				try { player.close(); } catch (Throwable e) {}

				player = null;
			}

			notifyAll();
		}
	}

	// -----------------------------------------------------------------------

	public static void setVolume(int value) {
		volume = value;
	}

	// Plays the stream and blocks until playback has ended.
	public static void playStream(InputStream stream, String mime) {
		if (volume <= 0) return;

		SoundPlayer sound = null;

		try {
			sound = new SoundPlayer(stream, mime);

			synchronized (sound) {
				// startPlayback runs under the monitor, so a listener event arriving early blocks
				// in closePlayer until wait releases the lock, and its notify is not lost.
				sound.startPlayback();
				// Has no timeout: it returns only on closePlayer's notifyAll or an interrupt.
				sound.wait();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			// Also closes the player when creation or playback threw before any event arrived.
			if (sound != null)
			try { sound.closePlayer(); } catch (Throwable e) {}
		}
	}

}
