/*
 * Refers to a source by a long id and an optional name. writeNullable writes a presence flag, then
 * the id and name; readNullable reads the same layout and returns null when the flag is false.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SourceRef {

	/**
	 * Stays -1 until it is set or read from a stream.
	 */
	public long id = -1;
	public String name;
	
	private void writeTo(DataOutputStream out) throws IOException {
		out.writeLong( id );
		TrackBean.writeOptString(this.name, out);
	}
	
	private void readFrom(DataInputStream in) throws IOException {
		this.id = in.readLong();
		this.name = TrackBean.readOptString(in);
	}
	
	public static void writeNullable(SourceRef ref, DataOutputStream out) throws IOException {
		out.writeBoolean( (ref != null) );
		if(ref != null){
			ref.writeTo(out);
		}
	}
	
	public static SourceRef readNullable(DataInputStream in) throws IOException {
		if( in.readBoolean() ){
			
			SourceRef ref = new SourceRef();
			ref.readFrom(in);
			return ref;
		}else{
			return null;
		}
	}

	/**
	 * Returns only the name, which may be null.
	 */
	public final String toString(){
		return name;
	}

}
