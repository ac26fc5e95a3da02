/*
 * Holds a link's title, target and MIME type, and stores them as a version-1 record: a short 1,
 * then each field as an optional string from TrackBean's helpers.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LinkBean {

	public String title;
	public String href;
	public String mimeType;
	
	public final void writeTo(DataOutputStream out) throws IOException{
		out.writeShort(1);
		TrackBean.writeOptString(title, out);
		TrackBean.writeOptString(href, out);
		TrackBean.writeOptString(mimeType, out);
	}
	
	public final void readFrom(DataInputStream in) throws IOException{
		short fmtVer = in.readShort();
		// Any other version fails before a field is assigned, so the bean keeps its old values.
		if(fmtVer != 1){
			throw new IOException("Unsupported link bean format (" + fmtVer + ")");
		}
		title = TrackBean.readOptString(in);
		href = TrackBean.readOptString(in);
		mimeType = TrackBean.readOptString(in);
	}
	
}
