/*
 * Serializes a product record as a version short of 1, then the serial, name and description, then
 * a counted list of tag strings, using TrackBean's optional-string helpers. read mirrors write
 * field for field and replaces the tag list.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class ProductInfo
{
    public long serial;
    public String name;
    public String description;
    private Vector tags;

    public ProductInfo() {
        this.tags = new Vector(1);
    }

    public final void write(final DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeShort(1);
        dataOutputStream.writeLong(this.serial);
        TrackBean.writeOptString(this.name, dataOutputStream);
        TrackBean.writeOptString(this.description, dataOutputStream);
        dataOutputStream.writeInt(this.tags.size());
        for (int i = 0; i < this.tags.size(); ++i) {
            TrackBean.writeOptString((String) this.tags.elementAt(i), dataOutputStream);
        }
    }

    public final void read(final DataInputStream dataInputStream) throws IOException {
        final short version;
        // Any version other than 1 is rejected before further bytes are read.
        if ((version = dataInputStream.readShort()) != 1) {
            throw new IOException("Unsupported product bean format (" + version + ")");
        }
        this.serial = dataInputStream.readLong();
        this.name = TrackBean.readOptString(dataInputStream);
        this.description = TrackBean.readOptString(dataInputStream);
        final int count = dataInputStream.readInt();
        // The capacity is at least 1, since the count may be 0 or negative; a negative count reads
        // no tags.
        this.tags = new Vector((count < 1) ? 1 : count);
        for (int i = 0; i < count; ++i) {
            this.addTag(TrackBean.readOptString(dataInputStream));
        }
    }

    public final void addTag(final String tag) {
        this.tags.addElement(tag);
    }
}
