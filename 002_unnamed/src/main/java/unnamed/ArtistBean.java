/*
 * Serializes an artist record to and from data streams. write emits format version 1, the long id,
 * then the name and sort name through the TrackBean optional-string helpers, and read expects the
 * same fields in the same order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ArtistBean
{
    private long artistId;
    public String name;
    public String sortName;
    
    public ArtistBean() {
    }
    
    public ArtistBean(final long artistId, final String name) {
        this.artistId = artistId;
        this.name = name;
    }
    
    public final void write(final DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeShort(1);
        dataOutputStream.writeLong(this.artistId);
        TrackBean.writeOptString(this.name, dataOutputStream);
        TrackBean.writeOptString(this.sortName, dataOutputStream);
    }
    
    public final void read(final DataInputStream dataInputStream) throws IOException {
        final short version;
        // Only version 1 is accepted. Any other value aborts before the id is read, so fields from
        // an earlier successful read stay unchanged.
        if ((version = dataInputStream.readShort()) != 1) {
            throw new IOException("Unsupported artist bean format (" + version + ")");
        }
        this.artistId = dataInputStream.readLong();
        this.name = TrackBean.readOptString(dataInputStream);
        this.sortName = TrackBean.readOptString(dataInputStream);
    }
}
