/*
 * Reads resource packs stored as classpath files named "/<id>.res" and serves their properties,
 * font specs and archive entries through hashtables. The constructor reads only the header and
 * properties of pack 0. setLocale caches pack 0 in memory and reads it again in full: the header,
 * properties, font specs and resource groups, in the order the pack lays them out. Later reads add
 * to the same tables, so keys read later replace earlier ones and keys not read again stay.
 * getArchiveEntry and hasArchiveEntry need setLocale to have read the groups first.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Hashtable;

public class Resources {

	/**
	 * Class whose getResourceAsStream opens packs; it is set to Resources.class on first use if
	 * nothing set it.
	 */
	public static Class ownerClass;

	private String locale;
	private int[] versionNumbers;
	private String packName;
	public String versionName;
	public Date buildDate;

	public String targetLocale;

	private Hashtable properties;
	private Hashtable fontSpecs;
	private Hashtable archiveEntries;

	/**
	 * Cached copy of pack 0 once loadBundleBytes has run; openResource(0) reads from it instead of
	 * the classpath.
	 */
	private static byte[] bundleBytes = null;

	public Resources()
	throws IOException {
		DataInputStream stream = null;

		try {
			stream = openResource(0);
			readHeader(stream, true);
			readProperties(stream);
		} finally {
			if (stream != null)
			stream.close();
		}
	}

	// -----------------------------------------------------------------------

	public final void setLocale(String newLocale)
	throws IOException {
		// These two calls run on every call, even when the locale is unchanged and the method
		// returns early.
		loadBundleBytes();
		FontSpec.initMetrics();

		DataInputStream stream = null;

		if (locale == null) {
			if (newLocale == null) return;
		} else if (locale.equals(newLocale)) {
			return;
		}

		locale = newLocale;
		// A locale such as "zh_TW" starts with "zh" and turns on breaking inside wide words.
		TextUtil.setBreakWideWords(locale != null && locale.startsWith("zh"));

		try {
			stream = openResource(0);
			readHeader(stream, false);
			readProperties(stream);
			readFontSpecs(stream);
			readResourceGroups(stream);
		} finally {
			if (stream != null)
			try { stream.close(); } catch (Throwable e) {}
		}
	}

	private static void loadBundleBytes()
	throws IOException {
		byte[] buf = null;
		InputStream is = null;
		DataInputStream dis = null;
		String path = "/0.res";
		int length = 0;

		try {
			// The first pass only measures the file: bundleBytes is sized to the count of bytes
			// read to its end, as a read may return fewer than there are.
			buf = new byte[60000];
			is = (ownerClass != null ? ownerClass :
					(ownerClass = Resources.class)).getResourceAsStream(path);
			dis = new DataInputStream(is);
			for (int n; (n = dis.read(buf)) > 0; ) {
				length += n;
			}
		} finally {
			if (dis != null)
			try { dis.close(); } catch (Throwable e) {}
			if (is != null)
			try { is.close(); } catch (Throwable e) {}
		}

		is = null;

		// The second open reads exactly the measured length; readFully throws EOFException if
		// fewer bytes arrive.
		bundleBytes = new byte[length];

		try {
			is = (ownerClass != null ? ownerClass :
					(ownerClass = Resources.class)).getResourceAsStream(path);
			new DataInputStream(is).readFully(bundleBytes, 0, length);
		} finally {
			if (is != null)
			try { is.close(); } catch (Throwable e) {}
		}
	}

	public static DataInputStream openResource(int id)
	throws IOException {
		InputStream stream = null;

		if (id == 0 && bundleBytes != null) {
			stream = new ByteArrayInputStream(bundleBytes);
		} else {
			// Id 12, for example, opens "/12.res"; a missing file raises an IOException carrying
			// that name.
			String name = new StringBuffer().append("/")
				.append(id).append(".res").toString();

			stream = (ownerClass != null ? ownerClass :
					(ownerClass = Resources.class)).getResourceAsStream(name);

			if (stream == null)
			throw new IOException(name);
		}

		return new DataInputStream(stream);
	}

	// -----------------------------------------------------------------------

	public final Object getProperty(short id) {
		// Keys are boxed Shorts, so the lookup relies on Short equality; an unknown id gives null.
		return properties.get(new Short(id));
	}

	public final String getString(short id) {
		return (String) getProperty(id);
	}

	public final int getInt(short id) {
		// A missing id fails when unboxing, and a value of another type throws ClassCastException.
		return ((Integer) getProperty(id)).intValue();
	}

	public final boolean getBoolean(short id) {
		Object value;

		// An absent property reads as false instead of failing.
		if ((value = getProperty(id)) == null)
		return false;

		return ((Boolean) value).booleanValue();
	}

	// -----------------------------------------------------------------------

	public final FontSpec getFontSpec(byte id) {
		return (FontSpec) fontSpecs.get(new Byte(id));
	}

	// -----------------------------------------------------------------------

	public final ArchiveEntry getArchiveEntry(short id)
	throws IOException {
		ArchiveEntry entry;

		// Id 282 gives "missing resource 0x11a"; a negative short is sign-extended, so -1 gives
		// "ffffffff".
		if ((entry = (ArchiveEntry) archiveEntries.get(new Short(id))) == null)
		throw new IOException(new StringBuffer().append("missing resource 0x")
				.append(Integer.toHexString(id)).toString());

		return entry;
	}

	// -----------------------------------------------------------------------

	public final Element loadResource(short id, int width, int height)
	throws IOException {
		return loadResourceWith(id, width, height, null);
	}

	public final Element loadResourceWith(short id, int width, int height, Hashtable hashtable)
	throws IOException {
		return getArchiveEntry(id).loadTree(this, width, height, hashtable);
	}

	// -----------------------------------------------------------------------

	private void readHeader(DataInputStream stream, boolean show)
	throws IOException {
		// The stream must be positioned at the start of a pack, whose first short must be 0x2580.
		if (stream.readShort() != 0x2580) {
			throw new IOException("bad resource");
        }

        packName = stream.readUTF();
        versionName = stream.readUTF();

        versionNumbers = new int[3];
        versionNumbers[0] = stream.readByte();
        versionNumbers[1] = stream.readByte();
        versionNumbers[2] = stream.readByte();

        long timestamp = stream.readLong();

        buildDate = new Date(timestamp);
        targetLocale = stream.readUTF();

        if (show) System.out.println(new StringBuffer()
			.append("<ROMER> Resource [ ").append(packName)
			.append(" ] ").append(versionName)
			.append(" @ ").append(buildDate)
			.append(" for [ ").append(targetLocale)
			.append(" ]").toString());
	}

	private void readProperties(DataInputStream stream)
	throws IOException {
		Short keyObj;

		byte type;
		int length;
		int high;
		int code;
		short count = stream.readShort();

		// The table is created only once, so the constructor's properties stay and setLocale's
		// overwrite equal keys.
		if (properties == null) properties = new Hashtable(count);

		for (int i=0; i<count; ++i) {
			keyObj = new Short(stream.readShort());

			// Type 1 is a UTF string, 2 an int and 3 a boolean; any other type aborts the whole
			// read.
			switch (type = stream.readByte()) {
				case 1:
					properties.put(keyObj, stream.readUTF());
					break;
				case 2:
					properties.put(keyObj, new Integer(stream.readInt()));
					break;
				case 3:
					properties.put(keyObj, new Boolean(stream.readBoolean()));
					break;
				case 7:
					// masked string: each char is a high byte, a padding byte and a low byte, XORed with its position
					length = stream.readByte() - 7;
					StringBuffer sb = new StringBuffer();
					for (int j=0; j<length; ++j) {
						high = stream.readByte();
						stream.readByte();
						code = (high << 4) + stream.readByte();
						sb.append((char) (code ^ j+107));
					}
					properties.put(keyObj, sb.toString());
					break;
				default:
					throw new IOException(new StringBuffer()
							.append("bad property [ ").append(type)
							.append(" ]").toString());
			}
		}
	}

	private void readFontSpecs(DataInputStream stream)
	throws IOException {
		FontSpec entry;
		short count = stream.readShort();

		if (fontSpecs == null) fontSpecs = new Hashtable(count);

		for (int i=0; i<count; ++i) {
			// getFontSpec looks up by Byte, so a spec is found only when getStyleId yields an
			// equal key; a repeated style id replaces the earlier spec.
			fontSpecs.put((entry = new FontSpec(stream)).getStyleId(), entry);
		}
	}

	private void readResourceGroups(DataInputStream stream)
	throws IOException {
		String groupLocale;

		boolean matches;
		ArchiveEntry scratchEntry = null;

		short entryCount;
		Short resourceKey;
		ArchiveEntry existingEntry;

		short groupCount;
        int i, j;

        // Each group is a locale name, an entry count, and for each entry a short key followed by
        // that entry's data.
        groupCount = stream.readShort();

        for (i=0; i<groupCount; ++i) {
			groupLocale = stream.readUTF();
			entryCount = stream.readShort();

			matches = true;

			// Group 0 is always accepted; later groups are accepted only when matchesLocale
			// approves them.
			if (archiveEntries == null) {
				archiveEntries = new Hashtable(entryCount);
			} else if (i > 0) {
				matches = matchesLocale(groupLocale);
			}

			for (j=0; j<entryCount; ++j) {
				resourceKey = new Short(stream.readShort());

				if (matches) {
					if ((existingEntry = (ArchiveEntry) archiveEntries
							.get(resourceKey)) == null) {
						archiveEntries.put(resourceKey,
								new ArchiveEntry(stream));
					} else {
						// An id already present has its header read again into the existing entry
						// instead of being replaced.
						existingEntry.readHeader(stream);
					}
				} else if (scratchEntry == null) {
					// entries of other locales are read into a scratch entry and dropped
					scratchEntry = new ArchiveEntry(stream);
				} else {
					// The data of skipped groups must still be consumed so the stream stays
					// aligned with the next key.
					scratchEntry.readHeader(stream);
				}
			}
		}
    }

    /**
     * Locale "pt_BR" matches groups "pt_BR" and "pt" (as prefix "pt_"), but not "ptx"; a null
     * locale matches none.
     */
    private boolean matchesLocale(String groupLocale) {
    	if (locale == null) return false;
    	else if (locale.equals(groupLocale) ||
				locale.startsWith(groupLocale.concat("_"))) return true;

    	return false;
    }

    // -----------------------------------------------------------------------

    public final boolean hasArchiveEntry(short id) {
    	// archiveEntries stays null until readResourceGroups has run.
    	return archiveEntries.containsKey(new Short(id));
    }

}
