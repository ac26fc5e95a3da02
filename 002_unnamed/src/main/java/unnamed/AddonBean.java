/*
 * Writes an addon record to a data stream as a version short of 1, three optional strings and a
 * nullable source reference, and reads it back. isUrl checks the MIME type against
 * application/x-url, ignoring case.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Serializable description of an addon.
 */
public final class AddonBean {
    public String name;
    public String label;
    public String mimeType;
    public SourceRef content;

    /**
     * Write this object to the given stream
     */
    public final void write(DataOutputStream out) throws IOException {
        out.writeShort(1); // version
        TrackBean.writeOptString(this.name, out);
        TrackBean.writeOptString(this.label, out);
        TrackBean.writeOptString(this.mimeType, out);
        SourceRef.writeNullable(this.content, out);
    }

    /**
     * Read this object from the given stream
     */
    public final void read(DataInputStream in) throws IOException {
        int version = in.readShort();
        // Any version other than 1 is rejected before any field is read.
        if (version != 1) {
            throw new IOException("Unsupported addon bean format (" + version + ")");
        }
        // Fields must be read in the same order that write emits them.
        this.name = TrackBean.readOptString(in);
        this.label = TrackBean.readOptString(in);
        this.mimeType = TrackBean.readOptString(in);
        this.content = SourceRef.readNullable(in);
    }

    public final boolean isUrl() {
    	// A missing MIME type means the addon is not a URL.
    	if (mimeType == null)
    		return false;
    	return mimeType.equalsIgnoreCase("application/x-url");
    }
}
