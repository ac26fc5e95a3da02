/*
 * Decodes a track's cover art on a background thread that the constructor starts. It caches the
 * image on the track, saves the bytes through the owner's loader and hands the image to the owner
 * screen. Missing data ends the thread with no work done. An InterruptedException is dropped
 * silently, and any other failure is logged.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class CoverArtLoader extends Thread
{
    private final TrackScreen owner;
    private TrackScreen screen;
    private RecordingEntry track;

    public CoverArtLoader(TrackScreen owner, TrackScreen screen, RecordingEntry track)
    {
        this.owner = owner;
        this.screen = screen;
        this.track = track;

        this.start();
    }

    public final void run()
    {
        byte[] data;

        try {
            if ((data = this.track.payload.getData()) == null) {
                return;
            }

            Image image =
            this.track.thumbnail = Image.createImage(data, 0, data.length);

            TrackScreen.getLoader(this.owner).saveCoverArt(this.track, data);
            TrackScreen.setCoverArt(this.owner, image);
            // Runs last, so the screen's thread field is cleared only after the cover has been
            // set.
            this.screen.clearCoverLoader();
        }
        catch (Throwable ex) {
            if (!(ex instanceof InterruptedException))
            {
                Screen.app.log(this, "thread failed to load cover art: " + ex.getMessage());
                ex.printStackTrace();
            }
        }
    }
}
