/*
 * Track record with song, artist, image references and four element lists, stored as a version-1
 * binary record. writeTo and readFrom must keep one field order: id, four optional strings, three
 * nullable refs, counted artist, link, product and addon lists, flags, then album, genre, year and
 * comment. getData supplies the track bytes, decoding inlineData as base64 or else downloading
 * dataUrl over HTTP. The static fetchActive flag is shared by all instances and lets a running
 * download stop early.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class TrackBean {

	public long trackId;
	public int flags;
	
	public String songName;
	public String artistName;
	
	public String inlineData;
	public String dataUrl;

	public SourceRef coverRef;
	public SourceRef thumbRef;
	public SourceRef iconRef;

	public String album;
	
	private Vector artists;
	private Vector links;
	private Vector addons;
	private Vector products;
	
	public String year;
	public String genre;
	public String comment;
	
	/**
	 * Checked before each downloaded block; if it is false, the download returns null.
	 */
	private static volatile boolean fetchActive;
	
	{
		// The initializer runs before the constructor, so the add methods and writeTo work on a
		// bean that was never read.
		artists = new Vector(1);
		addons = new Vector(0);
		products = new Vector(0);

		links = new Vector(0);
		flags = 0;
	}
	
	public TrackBean(){
	}
	
	public final void writeTo(DataOutputStream out) throws IOException{
		// Any change to this sequence must be matched in readFrom, or later fields will be read
		// from the wrong bytes.
		out.writeShort(1); // format version
		out.writeLong( trackId );
		writeOptString(songName, out);
		writeOptString(artistName, out);
		writeOptString(inlineData, out);
		writeOptString(dataUrl, out);
		
		SourceRef.writeNullable( coverRef, out );
		SourceRef.writeNullable( thumbRef, out );
		SourceRef.writeNullable( iconRef, out );
		
		// Each list is written as an int count followed by that many elements.
		out.writeInt( artists.size() );
		for(int i=0; i<artists.size(); i++){
			ArtistBean current = (ArtistBean)artists.elementAt(i);
			current.write( out );
		}
		
		out.writeInt( links.size() );
		for(int i=0; i<links.size(); i++){
			LinkBean current = (LinkBean)links.elementAt(i);
			current.writeTo( out );
		}
		
		out.writeInt( products.size() );
		for(int i=0; i<products.size(); i++){
			ProductInfo current = (ProductInfo)products.elementAt(i);
			current.write( out );
		}
		
		out.writeInt( addons.size() );
		for(int i=0; i<addons.size(); i++){
			AddonBean current = (AddonBean)addons.elementAt(i);
			current.write( out );
		}
		
		out.writeInt( flags );
		
		writeOptString( album, out );
		writeOptString( genre, out );
		writeOptString( year, out );
		writeOptString( comment, out );
		
	}
	
	public final void readFrom(DataInputStream in) throws IOException {
		short fmtVer = in.readShort();
		if(fmtVer != 1){
			// Other versions are rejected before any field is overwritten.
			throw new IOException("Unsupported track bean format (" + fmtVer + ")");
		}
		trackId = in.readLong();
		songName = readOptString( in );
		artistName = readOptString( in );
		inlineData = readOptString( in );
		dataUrl = readOptString( in );

		coverRef = SourceRef.readNullable( in );
		thumbRef = SourceRef.readNullable( in );
		iconRef = SourceRef.readNullable( in );
		
		int artCount = in.readInt();
		// Capacity is at least 1, matching the initializer. Each list is replaced rather than
		// appended to, so a repeated read drops earlier elements.
		artists = new Vector( artCount < 1 ? 1 : artCount);
		for(int i=0; i<artCount; i++){
			ArtistBean current = new ArtistBean();
			current.read(in);
			addArtist( current );
		}
		
		int count = in.readInt();
		links = new Vector( count );
		for(int i=0; i<count; i++){
			LinkBean current = new LinkBean();
			current.readFrom( in );
			addLink( current );
		}
		
		count = in.readInt();
		products = new Vector( count );
		for(int i=0; i<count; i++){
			ProductInfo current = new ProductInfo();
			current.read( in );
			addProduct( current );
		}
		
		count = in.readInt();
		addons = new Vector( count );
		for(int i=0; i<count; i++){
			AddonBean current = new AddonBean();
			current.read( in );
			addAddon( current );
		}
		
		flags = in.readInt();
		
		album = readOptString( in );
		genre = readOptString( in );
		year = readOptString( in );
		comment = readOptString( in );
	
	}
	
	public final void addArtist(ArtistBean artist){
		artists.addElement( artist );
	}
	
	/**
	 * Separates names with " / ", so two artists give "A / B" and an empty list gives "".
	 */
	public final String joinArtists(){
		StringBuffer accum = new StringBuffer();
		for(int i=0; i<artists.size(); i++){
			if(i > 0){
				accum.append( " / " );
			}
			ArtistBean current = (ArtistBean)artists.elementAt(i);
			accum.append( current.name );
		}
		return accum.toString();
	}
	
	public final int addonCount(){
		return addons.size();
	}
	
	public final void addAddon(AddonBean bean){
		addons.addElement( bean );
	}
	
	public final AddonBean getAddon(int index){
		return (AddonBean) addons.elementAt(index);
	}
	
	public final void addProduct(ProductInfo info){
		products.addElement( info );
	}
	
	public final void addLink(LinkBean link){
		links.addElement( link );
	}
	
	/**
	 * Inline data takes precedence over the URL, the same order getData uses.
	 */
	public final String getDataKind(){
		if(inlineData != null){
			return "base64";
		}
		if(dataUrl != null){
			return "url";
		}
		return "none";
	}
	
	/**
	 * If decoding throws, inlineData is cleared, so this call and later ones fall back to dataUrl;
	 * a null dataUrl yields null.
	 */
	public final byte[] getData(){
		if(inlineData != null){
			try {
				return Base64.decode(inlineData.getBytes());
			}catch(Throwable oops){
				oops.printStackTrace();
				inlineData = null;
			}
		}
		
		return fetchUrl(dataUrl);
		
	}
	
	/**
	 * Returns null on a non-OK status, an Is-Default header of "true", a cancelled download or any
	 * caught error.
	 */
	private static byte[] fetchUrl(String url){
		HttpConnection conn = null;
		InputStream in = null;

		if(url != null){
			fetchActive = true;
			try{
				// open connection
				conn = (HttpConnection) Connector.open(url);
				
			    // Getting the ResponseCode will link up to the
			    // network, send the GET request, and
			    // return the response.
				if(conn.getResponseCode() == HttpConnection.HTTP_OK){
				    
				    // The server flags a placeholder image this way, and it is reported as no
				    // data.
				    String imgDefault = conn.getHeaderField("Is-Default");
				    if((imgDefault != null) && (imgDefault.equalsIgnoreCase("true"))){
				    	return null;
				    }
				    
					// then grab response stream
					in = conn.openInputStream();

				    ByteArrayOutputStream bufOut = new ByteArrayOutputStream();
				    // blockSiz starts at 0, so the first write adds nothing; writing before
				    // reading keeps each block inside one loop.
				    byte[] blockBuf = new byte[256];
				    int blockSiz = 0;

				    do {
				    	if(!fetchActive){
				    		// download cancelled
				    		return null;
				    	}

				    	// prepare output
				    	bufOut.write( blockBuf, 0, blockSiz );
		    	        // A return of -1 ends the loop, after the last block has already been
		    	        // written.
		    	        blockSiz = in.read( blockBuf );
			    	} while(blockSiz != -1);
			    	
			        // return downloaded bytes
			        return bufOut.toByteArray();
				}
				 	     	    
		    } catch (IOException err) {
		    	Log.logError("<image> = IOE", err );
		    } catch(Throwable oops){
		    	Log.logError("<image> = TH", oops );
		    }finally{
		    	// Runs on every exit, including the early null returns, so the stream and
		    	// connection are always closed.
		    	if(in != null){
		    		try {
						in.close();
					} catch (IOException e) {
						// ignore
					}
		    	}
		    	if(conn != null){
		    		try {
						conn.close();
					} catch (IOException e) {
						// ignore
					}
		    	}
		    }
		}
		
		// Reached for a null URL, a non-OK response or a caught exception.
		return null;
		
	}
	
	/**
	 * Puts the artist in parentheses unless it already starts with a bracket: "Song" with "Band"
	 * gives "Song (Band)", and with "[Live]" gives "Song [Live]".
	 */
	public final String describe(){
		StringBuffer accum = new StringBuffer();
		
		accum.append( songName );

		if(artistName != null){
			if(artistName.startsWith("(") || artistName.startsWith("[")){
				accum.append(" " + artistName);
			}else{
				accum.append(" (" + artistName + ")");
			}
		}
		
		return accum.toString();
	}
	
	/**
	 * Reads a boolean presence flag, followed by a writeUTF string only when the flag is true.
	 */
	public static String readOptString(DataInputStream in) throws IOException{
		if(in.readBoolean()){
			return in.readUTF();
		}else{
			return null;
		}
	}
	
	/**
	 * Writes the layout that readOptString expects, with false standing for null.
	 */
	public static void writeOptString(String str, DataOutputStream out) throws IOException{
		if(str == null){
			out.writeBoolean( false );
		}else{
			out.writeBoolean( true );
			out.writeUTF( str );
		}
	}
	
	/**
	 * Afterwards getData goes straight to dataUrl.
	 */
	public final void clearInline(){
		inlineData = null;
	}
	
}
