package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * This class represents a link to a section of an archive resource file.
 * The type byte of the header tells which extra fields follow it:
 * 
 * 0x01, 0x11: nothing
 * 0x21: data length and the image size
 * 0x22: data length, the image size and the sprite frame size
 * 0x31, 0x32: data length
 */
public final class ArchiveEntry extends ResourceBase {

	/** {@link Resources} index of the archive.	 */
	private byte archiveIndex;

	/** Offset into archive where the item begins	 */
	private int archiveOffset;

	/** Type of resource	 */
	public byte mimeType;

	/** Length of the data in bytes (for the types which carry one)	 */
	private int dataLength;

	/** Image size read for types 0x21 and 0x22, sprite frame size for 0x22	 */
	public int imageWidth;
	public int imageHeight;
	public int frameWidth;
	public int frameHeight;

	/**
	 * The stream must be positioned at the start of an entry header, because the header is read
	 * straight away.
	 */
	public ArchiveEntry(DataInputStream input) throws IOException {
		readHeader(input);
	}

	/**
	 * Read the definition from the given bytestream.
	 * @param input Bytestream to read from
	 * @throws IOException on a read failure or an unknown type
	 */
	public final void readHeader(DataInputStream input) throws IOException {
		// Header order is index byte, offset int, type byte, then the type's own fields. This
		// order must match the archive writer.
		archiveIndex = input.readByte();
		archiveOffset = input.readInt();
		mimeType = input.readByte();
		switch (mimeType) {
		case 0x01:
			break;
		case 0x11:
			break;
		case 0x21:
			dataLength = input.readInt();
			imageWidth = input.readShort();
			imageHeight = input.readShort();
			break;
		case 0x22:
			dataLength = input.readInt();
			imageWidth = input.readShort();
			imageHeight = input.readShort();
			frameWidth = input.readShort();
			frameHeight = input.readShort();
			break;
		case 0x31:
			// fall thru
		case 0x32:
			dataLength = input.readInt();
			break;
		// An unknown type stops parsing, since the length of the fields that follow depends on the
		// type.
		default:
			throw new IOException("unknown mime type " + Integer.toHexString(mimeType));
		}
	}

	public final DataInputStream openStream() throws IOException {
		return openArchiveStream();
	}

	/**
	 * Read this entry as a string, assuming that it is one of the string/markup
	 * types.
	 * @return The string read from the given source
	 * @throws RuntimeException if reading fails
	 */
	public final String readString() {
		DataInputStream stream = null;
		try {
			try {
				stream = openArchiveStream();
				return stream.readUTF();
			} finally {
				// The null check covers openArchiveStream failing before a stream exists.
				// Otherwise the stream is closed even when readUTF throws.
				if (stream != null) {
					stream.close();
				}
			}
		} catch (IOException ioe) {
			// Only the message text of the IOException is kept in the unchecked exception.
			throw new RuntimeException(ioe.toString());
		}
	}

	public final Image createImage() {
		try {
			byte[] data = readData(false);
			return Image.createImage(data, 0, data.length);
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	public final Element loadTree(Resources source, int width, int height, Hashtable selectionStates) {
		try {
			byte[] bytes = readData(true);
			DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes));
			// The tree data starts with a short length, then one signed byte giving the number of
			// top-level elements.
			Element[] elements = new Element[input.readByte()];
			for (int i = 0; i < elements.length; i++)
				elements[i] = new Element(source, input, width, height, selectionStates);
			return new Element(source, elements);
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	/**
	 * Each call opens a fresh resource stream positioned at this entry. The caller must close it.
	 */
	private DataInputStream openArchiveStream() throws IOException {
		DataInputStream in = Resources.openResource(archiveIndex);
		in.skipBytes(archiveOffset);
		return in;
	}

	/**
	 * Read the raw bytes of this entry.
	 * @param knownLength true to read the length as a short from the stream,
	 *        false to use the length from the header
	 */
	private byte[] readData(boolean knownLength) throws IOException {
		DataInputStream data = null;
		try {
			data = openArchiveStream();
			// Types 0x01 and 0x11 never read a length, so the header length stays 0 (an empty
			// array) unless an earlier readHeader set it.
			int count = dataLength;
			if (knownLength) {
				count = data.readShort();
			}
			byte[] bytes = new byte[count];
			// readFully fails if the archive ends before count bytes.
			data.readFully(bytes);
			return bytes;
		} finally {
			if (data != null) {
				data.close();
			}
		}
	}
}
