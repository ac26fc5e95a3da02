/*
 * Maps MIME content types to a fixed set of audio format constants, each with a display name and a
 * file extension. The static table is filled once when the class loads. fromMimeType looks a
 * format up by its MIME string, and isKnown tests whether a format appears among the table's
 * values.
 */
package unnamed;

import java.util.Hashtable;

public final class AudioFormat {

    public static final AudioFormat WAVE = new AudioFormat("WAVE", "wav");
    public static final AudioFormat AMR = new AudioFormat("AMR", "amr");
    public static final AudioFormat AMR_WB = new AudioFormat("AMR-WB", "amr");
    /**
     * AU shares the "wav" extension with WAVE, so the extension alone cannot tell the two apart.
     */
    public static final AudioFormat AU = new AudioFormat("AU", "wav");
    public static final AudioFormat SIG = new AudioFormat("SIG", "sig");
    public static final AudioFormat QCELP = new AudioFormat("QCELP", "qcp");

    /**
     * Keys are compared with exact, case-sensitive equals, and several keys may point to one
     * format: both "audio/x-wav" and "audio/wav" give WAVE.
     */
    private static final Hashtable formatsByMime = new Hashtable();

    static {
        formatsByMime.put("audio/x-wav", WAVE);
        formatsByMime.put("audio/wav", WAVE);
        formatsByMime.put("audio/amr", AMR);
        formatsByMime.put("audio/amr-wb", AMR_WB);
        formatsByMime.put("audio/au", AU);
        formatsByMime.put("audio/qcelp", QCELP);
        formatsByMime.put("audio/vnd.qcelp", QCELP);
        formatsByMime.put("shazam/sig", SIG);
    }

    //---------------------------------------------------------

    private String name;
    public String extension;

    private AudioFormat(String name, String extension) {
                this.name = name;
        this.extension = extension;
    }

    public final String toString() {
        return name;
    }

    public static AudioFormat fromMimeType(String mimeType) {
        if (mimeType == null) return null;

        // Any type missing from the table gives null; "audio/AMR" is not "audio/amr", so it also
        // gives null.
        return (AudioFormat) formatsByMime.get(mimeType);
    }

    public static boolean isKnown(AudioFormat format) {
        if (format == null) return false;

        // Hashtable.contains searches values, not keys; all six constants are values in the table,
        // so this is true for every non-null format.
        return formatsByMime.contains(format);
    }
}
