package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Storage of cached tags.
 * 
 * Keeps tags in a record store, trimmed to a maximum count, with their
 * cover art in a separate record store.
 */
public final class TagCache {
	
	/** For logging */
	private Logger logger;
	
	/**
	 * In-memory list of the currently loaded tags.
	 */
	private Vector tags; 
	
	/**
	 * Storage record store base name.
	 */
	private String storeName;

	/**
	 * The record id that will be assigned to the next new tag record
	 */
	private int nextRecordId;
	
	/** Metadata index, newest tag first */
	private Vector index;
	/**
	 * Mirrors index.size(). addToIndex, removeFromIndex and loadIndex refresh it, and addTag's
	 * retry and trim loops depend on it staying in step.
	 */
	public int indexSize; 
	
	/** Maximum initial tags to load */
	private final static int INITIAL_TAGS = 3;

	/** Max library item count */
	private final static int MAX_ITEMS = 25;

	
	/**
	 * Construct a tag cache backed by the given record store.
	 * @param logger Logger
	 * @param storeName record store base name
	 */
	public TagCache(Logger logger, String storeName) {
		
		// If the index or the first tags cannot be read, the store is deleted and the cache starts
		// empty rather than half-loaded.
		this.logger = logger;
		this.storeName = storeName;
		this.tags = new Vector(INITIAL_TAGS);
		
		// allocate for a bit more to avoid growing
		index = new Vector(MAX_ITEMS);
		
		// starting a new collection
		this.nextRecordId = 1;

		// fill metadata index and count records
		if (!loadIndex()) {
			// potential record store corruption
			deleteStore();
			return;
		}
		
		// load the initial tags from flash
		if (!loadTags(0, INITIAL_TAGS)) {
			deleteStore();
			
			return;
		}
	}
	
	/**
	 * Helper to safely close an open RMS store, always returning null.
	 * @param store
	 * @return null
	 */
	private static RecordStore closeStore(RecordStore store) {

		if (store != null) {
			// close the record store
			try { store.closeRecordStore(); } catch (Throwable t) { /* ignored */ }
			store = null;
		}
		// Always returns null. Callers assign the result back so that a later close in a finally
		// block does nothing.
		return store;
	}
	
	/*
	 * Tag list access methods
	 */
	
	/**
	 * Load tags <start> to (<start> + <num> - 1) from persistent storage.
	 * @param start
	 * @param num
	 * @return
	 */
	public final boolean loadTags(int start, int num) {
		
		// Cleared up front, so after a failed load the list holds only the tags decoded before the
		// failure.
		tags.removeAllElements();
		
		boolean ok = false;
		RecordStore store = null;

		try {
			// open the record store
			store = RecordStore.openRecordStore(storeName, true); // true == create

			// num is clamped to the tags from start on. For example, with 2 indexed tags, start 0
			// and num 3, two tags are read.
			if (num > index.size() - start) {
				num = index.size() - start;
			}
			
			// read out the records
			ByteArrayInputStream bais = null;
			DataInputStream dis = null;
			TagCache.IndexEntry me = null;

			// decode each indexed record
			for (int i = 0;i < num;i++) {

				// The index is kept newest first, so position 0 is the most recent tag.
				me = (IndexEntry)index.elementAt(i + start);				

				// load the binary data
				byte raw[] = store.getRecord(me.recordId);

				bais = new ByteArrayInputStream(raw);
				try {
					dis = new DataInputStream(bais);
					try {
						RecordingEntry entry = new RecordingEntry(dis, true);
						tags.addElement(entry);
					} finally {
						if (dis != null) {
							try { dis.close(); } catch (Throwable t) { /* ignored */ }
							dis = null;
						}
					}
				} catch (Exception e) {
					// give up loading
					logger.log(this, "failed reading library tag");
					e.printStackTrace();
					// Returning here still closes the store through the outer finally, but skips
					// the garbage collection below.
					return false;
				} finally {
					if (bais != null) {
						try { bais.close(); } catch (Throwable t) { /* ignored */ }
						bais = null;
					}
				}
			}

			ok = true;
			
		} catch (RecordStoreFullException ex) {
			logger.log(this, "loadLibrary: record store is full");
			// ok = false
		} catch (RecordStoreException ex) {
			logger.log(this, "loadLibrary: record store error: " + ex);
			ex.printStackTrace();
			// ok = false
		} catch (Exception ex) {
			logger.log(this, "loadLibrary: general error: " + ex);
			ex.printStackTrace();
			// ok = false
		} finally {
			store = closeStore(store);
		}

		MemoryHelper.collectGarbage();		
		return ok;
	}

	/**
	 * After changing records in an open record store, ask it for the next
	 * record id.
	 * @param store
	 */
	private void updateNextRecordId(RecordStore store) {
		// update so we have a proper initial record id for the next recording
		try {
			// On failure the previous value is kept.
			nextRecordId = store.getNextRecordID();
		} catch (Throwable t) {
			// ignored
		}
	}
	
	/**
	 * Delete the current store (with all tags)
	 */
	private boolean deleteStore() {
		
		try {
			// The cover art store goes first and its errors are ignored. Only the main store's
			// result decides ok.
			RecordStore.deleteRecordStore(storeName + "ca");
		} catch (Exception e) {
			// ignore
		}
		boolean ok = false;
		try {
			RecordStore.deleteRecordStore(storeName);
			ok = true;
		} catch (RecordStoreNotFoundException rsnfe) {
			// A store that does not exist counts as deleted.
			ok = true;
		} catch (Exception e) {
			// ok = false
		}
		
		// reset to initial condition after deletion
		loadIndex();
		tags.removeAllElements();
		if (ok) {
			nextRecordId = 1;
		}
	
		return ok;
	}

	/**
	 * Delete the oldest tag.
	 */
	private boolean deleteOldestTag() {
		
		boolean updated = false;
		final int size = index.size();
		
		// the last item is the oldest one
		if (size == 0) {
			return false;
		}
		
		// The index is ordered newest first, so the last element is the oldest.
		final int deleteIndex = size - 1;
		final IndexEntry meta = (IndexEntry)index.elementAt(deleteIndex);		
		final int recordId = meta.recordId;

		RecordStore store = null;
		
		try {
			store = RecordStore.openRecordStore(storeName, false);
		
			// delete
			if (recordId > 0) {

				// load the full record to get CA record number
				int caRecordNumber = -1;
				ByteArrayInputStream bais = null;
				DataInputStream dis = null;
				RecordingEntry r = null;
				
				try {
					byte[] raw = store.getRecord(recordId);
					bais = new ByteArrayInputStream(raw);
					dis = new DataInputStream(bais);
					r = new RecordingEntry(dis, false);
					// For tags, coverArtId holds the cover art record id, or a value below 1 when
					// there is none.
					caRecordNumber = r.coverArtId; 
				} finally {

					if (dis != null) {
						try { dis.close(); } catch (Throwable t) { /* ignored */ }
					}
					if (bais != null) {
						try { bais.close(); } catch (Throwable t) { /* ignored */ }
					}
				}

				// delete tag main record
				store.deleteRecord(recordId);
				updateNextRecordId(store);
				updated = true;
				
				// Closed before the cover art store is opened, so the finally close here does
				// nothing.
				store = closeStore(store);

				// delete metadata
				removeFromIndex(r);
				
				// delete CA
				deleteCoverArt(caRecordNumber);

			}
			
		} catch (Exception e) {
			// we currently ignore this potential load error			
			logger.log(this, "deleteOldestTag: ignoring " + e);
			e.printStackTrace();
		} finally {
			store = closeStore(store);
		}

		return updated;
	}
	
	/**
	 * Return tag count.
	 * @return
	 */
	public final int getTagCount() {
		return tags.size();
	}
	
	/**
	 * Get a tag.
	 * @param i
	 * @return
	 */
	public final RecordingEntry getTag(int i) {

		if (i < 0) {
			logger.log(this, "getTag: too low with " + i);
			return null;
		}
		if (i >= tags.size()) {
			logger.log(this, "getTag: too high with " + i + ", max " + (tags.size() - 1));
			return null;			
		}

		return (RecordingEntry)tags.elementAt(i);
	}
	
	/*
	 * Tag data access methods 
	 */

	/**
	 * Create a tag and assign a unique tag id.
	 * @param payload track data
	 * @return
	 */
	public final RecordingEntry createTag(TrackBean payload) {
		RecordingEntry tag;
		// The number is provisional. saveTag replaces it with the store's next record id before
		// writing.
		tag = new RecordingEntry(nextRecordId, payload);
		return tag;
	}
	
	/**
	 * Add a tag to the store.
	 * @param entry
	 * @param saveNow
	 * @return
	 */
	public final boolean addTag(RecordingEntry entry, boolean saveNow) {

		// save to RMS, which also adds to the index
		boolean saved = false;
		
		if (saveTag(entry)) {
			saved = true;
		}
		
		if (saveNow) {
			
			// set when no more tags could be trimmed
			boolean trimFailed = false;
			
			// Retries only when the first save failed and the index is not empty. Each round drops
			// the oldest tag and tries again. With an empty index no retry is made and the store
			// is kept.
			while (indexSize > 0) {
				
				if (saved) {
					break;
				}
				else {

					if (saveTag(entry)) {
						saved = true;
						break;
					}

					// failed, trim the oldest tag
					if (!deleteOldestTag()) {
						trimFailed = true;
						break;
					}
				}
			}
			
			// Reached only when a save failed and the oldest tag could not be removed.
			if (trimFailed) {
				// store seems broken, clobber it
				deleteStore();
			}
		}
		
		// keep some history in RMS (not really "library" by our current definition)
		if (saved && indexSize > MAX_ITEMS) {
			
			// For example, at 26 indexed tags one oldest tag is removed, leaving MAX_ITEMS (25).
			while (indexSize > MAX_ITEMS) {
				if (!deleteOldestTag()) {
					break;
				}
			}
		}
		
		return saved;
	}

	/**
	 * Store the given tag in the current record store, indexing it too. 
	 * @param entry
	 * @return
	 */
	private boolean saveTag(RecordingEntry entry) {
	
		boolean result = false;

		RecordStore store = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		final String inline = entry.payload.inlineData;
		
		try {
			// open the record store
			store = RecordStore.openRecordStore(storeName, true);
			// The number is set from getNextRecordID before serializing so the stored record
			// carries the id that addRecord is expected to hand out.
			updateNextRecordId(store);
						
			// add record
			entry.number = nextRecordId;
			
			TrackBean t = entry.payload;
			// The inline data is cleared once the kind is base64, even if decoding failed, so a
			// failed decode drops the cover art. A failed save puts it back for the next try.
			boolean coverArt = t.getDataKind().equalsIgnoreCase("base64");
			
			byte[] dataKind = null;
			if (coverArt) {
				// try to decode cover art now, because we might nuke it if the main tag
				// store fails due to memory pressure
				try {
					dataKind = Base64.decode(t.inlineData.getBytes());
				} catch (Throwable e) {
					// no cover art to store
					coverArt = false;
				}
				// save memory by removing the raw data
				t.clearInline();
			}
			
			try {
				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);
				entry.write(dos);
				byte[] tagBytes = baos.toByteArray();

				store.addRecord(tagBytes, 0, tagBytes.length);
				// Success is decided by the main record alone. Failure to store cover art below
				// does not change the result.
				result = true;

				addToIndex(entry);
								
				updateNextRecordId(store);

			} finally {
				if (dos != null) {
					try { dos.close(); } catch (Throwable t1) { /* ignored */ }
				}
				if (baos != null) {
					try { baos.close(); } catch (Throwable t1) { /* ignored */ }
				}
			}
			dos = null;
			baos = null;
			
			// done
			store = closeStore(store);
			
			// attempt to store cover art
			if (coverArt) {
				saveCoverArt(entry, dataKind);
			}
			
		} catch (RecordStoreFullException e1) {
			// A failed save marks the entry as unsaved with number -1.
			entry.number = -1;
			logger.log(this, "saveTag: record store is full");
			// ok = false;
		} catch (Exception e1) {
			entry.number = -1;
			logger.log(this, "saveTag: general error " + e1);
			e1.printStackTrace();
			// ok = false;
		} finally {
			// close the record store
			store = closeStore(store);
			if (!result) {
				entry.payload.inlineData = inline;
			}
		}
		
		return result;
	}


	/**
	 * Attempt to delete a tag from RMS.
	 * @param entry
	 */
	public final boolean deleteTag(RecordingEntry entry) {
		
		if (entry == null) {
			logger.log(this, "deleteTag: no tag supplied");
			// ok = false;
			return false;			
		}
		
		boolean result = false;
		RecordStore store = null;

		try {
			// open the record store
			store = RecordStore.openRecordStore(storeName, false);

			// actually delete recording
			store.deleteRecord(entry.number);
			result = true;
						
			updateNextRecordId(store);
			
			// Counted before closing. An empty store is deleted as a whole, which also drops the
			// cover art store and empties the index.
			final int numRecords = store.getNumRecords();
			store = closeStore(store);
			
			// did we possibly delete the only record?
			if (numRecords == 0) {
				deleteStore();
			} else {
			
				// delete cover art
				deleteCoverArt(entry.coverArtId);
				
				// delete from metadata
				removeFromIndex(entry);
			}
		} catch (RecordStoreException ex) {
			logger.log(this, "deleteTag: record store error " + ex);
			ex.printStackTrace();
			// ok = false
		} catch (Exception e) {
			logger.log(this, "deleteTag: general error " + e);
			e.printStackTrace();
			// ok = false			
		} finally {
			// close the record store
			store = closeStore(store);
		}
		
		return result;
	}
	
	/**
	 * Load cover art for the given recording.
	 * @param entry
	 * @return
	 */
	public final byte[] loadCoverArt(RecordingEntry entry) {
		
		// Ids below 1 mean no cover art, and null is returned without touching the store.
		final int coverArtRecordId = entry.coverArtId;
		if (coverArtRecordId < 1) {
			
			// no cover art stored, never failed
			return null;
		}
		
		RecordStore store = null;
		byte[] cover = null;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		
		try {
			// open the record store
			store = RecordStore.openRecordStore(storeName + "ca", false);
			
			// read main record
			byte raw[] = store.getRecord(coverArtRecordId);
			bais = new ByteArrayInputStream(raw);
			dis = new DataInputStream(bais);

			// Record layout: a 4-byte length followed by the image bytes. For example, a 1000-byte
			// image is stored as 1004 bytes.
			int coverArtSize = dis.readInt();
			cover = new byte[coverArtSize];
			dis.readFully(cover);
			return cover;
			
		} catch (InvalidRecordIDException e) {
			// fall-through
		} catch (RecordStoreNotFoundException e) {
			// fall-through
		} catch (RecordStoreException e) {
			logger.log(this, "loadCoverArt: record store error " + e);
			e.printStackTrace();
			// ok = false
		} catch (Exception e) {
			logger.log(this, "loadCoverArt: general error " + e);
			e.printStackTrace();
			// ok = false			
		} finally {
			if (dis != null) { try {dis.close(); } catch (Throwable  t) { /* ignored */} }
			if (bais != null) { try {bais.close(); } catch (Throwable  t) { /* ignored */} }			
			store = closeStore(store);
		}
		
		return cover;
	}
	
	/**
	 * Attempt to save cover art for an existing tag.
	 * @param entry
	 * @param cover
	 */
	public final void saveCoverArt(RecordingEntry entry, byte[] cover) {
		
		RecordStore store = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;		
		
		try {
			// open the CA record store
			store = RecordStore.openRecordStore(storeName + "ca", true);
			baos = null;
			dos = null;

			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			dos.writeInt(cover.length);
			dos.write(cover);
			
			byte[] coverBytes = baos.toByteArray();

			int coverRecordId = store.addRecord(coverBytes, 0, coverBytes.length);

			// Set before the tag is rewritten, so the rewritten tag record refers to the new cover
			// art record.
			entry.coverArtId = coverRecordId;
			
			// now update the tag itself

			RecordStore tagStore = null;
			boolean rewritten = false;
			try {
				tagStore = RecordStore.openRecordStore(storeName, false);

				ByteArrayOutputStream tagBaos = new ByteArrayOutputStream();
				entry.write(new DataOutputStream(tagBaos));
				byte[] tagBytes = tagBaos.toByteArray();

				// Overwrites the tag in place at its existing record id.
				tagStore.setRecord(entry.number, tagBytes, 0, tagBytes.length);
				rewritten = true;
				
			} catch (InvalidRecordIDException e) {
				// should not happen - but, this is fatal!
				logger.log(this, "saveCoverArt: weird: invalid tag record id " + entry.number);
				// fall-through
			} catch (RecordStoreFullException e1) {
				logger.log(this, "saveCoverArt: record store is full");
				// ok = false;
			} catch (RecordStoreException e1) {
				logger.log(this, "saveCoverArt: record store error: " + e1);
				e1.printStackTrace();
				// ok = false
			} catch (Exception e1) {
				logger.log(this, "saveCoverArt: general error: " + e1);
				e1.printStackTrace();
				// ok = false
			} finally {
				tagStore = closeStore(tagStore);
				if (!rewritten) {
					// clobber tag
					try {
						// Removes the cover art record just added, since no tag holds it.
						store.deleteRecord(coverRecordId);
					} catch (Throwable t2) {
						logger.log(this, "saveCoverArt: weirder: failed deleting CA for dodgy tag update");
						t2.printStackTrace();
					}
				}
			}

		} catch (RecordStoreFullException e1) {
			logger.log(this, "saveCoverArt: CA record store is full");
			// ok = false;
		} catch (RecordStoreException e1) {
			logger.log(this, "saveCoverArt: CA record store error " + e1);
			e1.printStackTrace();
			// ok = false
		} catch (Exception e1) {
			logger.log(this, "saveCoverArt: CA general error " + e1);
			e1.printStackTrace();
			// ok = false
		} finally {
			if (dos != null) { try {dos.close(); } catch (Throwable  t) { /* ignored */} }
			if (baos != null) { try {baos.close(); } catch (Throwable  t) { /* ignored */} }			
			
			// close the record store
			store = closeStore(store);
		}
	}

	/**
	 * Callee must ensure that TAG no longer holds a reference to the given CA id.
	 * The tag record must be written if it contained a reference to the CA.
	 * @param coverArtRecordId
	 * @return
	 */
	private boolean deleteCoverArt(final int coverArtRecordId) {
		
		// Same rule as loadCoverArt: ids below 1 mean nothing to delete, which counts as success.
		if (coverArtRecordId < 1) {
			// no cover art stored, never failed
			return true;
		}
		
		RecordStore store = null;
		boolean ok = false;
		
		try {
			// update the CA store
			store = RecordStore.openRecordStore(storeName + "ca", false);
			// A stale id raises InvalidRecordIDException. It is not logged, but the method still
			// returns false.
			store.deleteRecord(coverArtRecordId);
			ok = true;
			
		} catch (InvalidRecordIDException e1) {
			// tag refers to no CA, ignored
		} catch (RecordStoreException e1) {
			logger.log(this, "deleteCoverArt: record store error " + e1);
			e1.printStackTrace();
			// ok = false
		} catch (Exception e1) {
			logger.log(this, "deleteCoverArt: general error " + e1);
			e1.printStackTrace();
			// ok = false
		} finally {
			// close the record stores
			store = closeStore(store);
		}
		
		return ok;
	}
	
	/*
	 * Metadata index handling
	 */
	
	/**
	 * Rebuild the metadata index from all stored tags.
	 * @return
	 */
	private boolean loadIndex() {

		// Rebuilt from scratch, so the index never holds entries from an earlier load.
		index.removeAllElements();
		indexSize = 0;
		
		RecordStore store = null;
		boolean existing = false;

		try {
			// open the record store
			store = RecordStore.openRecordStore(storeName, false);
			
			updateNextRecordId(store);
			
			// read out the records
			RecordEnumeration re = store.enumerateRecords(null, null, false);
			if (re != null) {
				try {
					while (re.hasNextElement()) {
						byte[] rec = re.nextRecord();
						if (!loadAndAddToIndex(rec)) {
							// One undecodable record fails the whole load. existing stays false,
							// and the constructor then deletes the store.
							return false;
						}
					}
					existing = true;
				} finally {
					try { re.destroy(); } catch (Throwable t) { /* ignored */ }				
				}
			}
			
		} catch (RecordStoreNotFoundException e) {
			// A missing store is a fresh, empty collection, not corruption.
			logger.log(this, "loadIndex: record store not found - ok");
			existing = true;
		} catch (RecordStoreFullException ex) {
			logger.log(this, "loadIndex: record store is full");
		} catch (RecordStoreException ex) {
			logger.log(this, "loadIndex: record store error: " + ex);
			ex.printStackTrace();
		} catch (Exception ex) {
			logger.log(this, "loadIndex: general error: " + ex);
			ex.printStackTrace();
		} finally {
			// close the record store
			store = closeStore(store);
		}

		MemoryHelper.collectGarbage();
		
		return existing;
	}

	/**
	 * Break off metadata from given byte array and add entry to index.
	 * @param rec
	 */
	private boolean loadAndAddToIndex(byte[] rec) {

		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		boolean ok = false;
		
		try {
			bais = new ByteArrayInputStream(rec);
			dis = new DataInputStream(bais);
	
			// just read header
			RecordingEntry r = new RecordingEntry(dis, false);
			addToIndex(r);
			ok = true;
			
		} catch (EOFException e) {
			logger.log(this, "loadAndAddToIndex: corruption");
			e.printStackTrace();
		} catch (Exception e) {
			logger.log(this, "loadAndAddToIndex: failed decoding " + e);
			e.printStackTrace();
		} finally {
			if (dis != null) { try {dis.close(); } catch (Throwable  t) { /* ignored */} }
			if (bais != null) { try {bais.close(); } catch (Throwable  t) { /* ignored */} }			
		}
		
		return ok;
	}
	
	/**
	 * Insert the entry before the first older one in the index.
	 * @param entry
	 */
	private void addToIndex(RecordingEntry entry) {
		final IndexEntry newEntry = new IndexEntry(entry);
		boolean inserted = false;
		final int size = index.size();
		
		for (int i = 0;i < size;i++) {
			final IndexEntry me = (IndexEntry)index.elementAt(i);
			// Strictly newer entries go first. An entry with an equal timestamp lands after the
			// existing ones. For example, [30, 20] plus a new 20 gives [30, 20, new 20].
			if (newEntry.isNewerThan(me)) {
				index.insertElementAt(newEntry, i);
				inserted = true;
				break;
			}
		}

		if (!inserted) {
			index.addElement(newEntry);
		}
		
		indexSize = index.size();		
	}
	
	/**
	 * Search metadata vector for the first occurrence of given entry.
	 * @param entry
	 * @return
	 */
	private int findIndex(RecordingEntry entry) {	
		int where = -1;
		final int size = index.size();
		for (int i = 0;i < size;i++) {
			final IndexEntry m = (IndexEntry)index.elementAt(i);
			// Matches on record id only. The first match wins.
			if (m.recordId == entry.number) {
				where = i;
				break;
			}
		}

		return where;
	}
	
	/**
	 * Remove the record representing the given entry from the index.
	 * @param entry
	 */
	private void removeFromIndex(RecordingEntry entry) {
		final int where = findIndex(entry);
		if (where != -1) {
			index.removeElementAt(where);
		}
		// Refreshed even when nothing was found.
		indexSize = index.size();		
	}
	
	/*
	 * Metadata index member class
	 */

	/**
	 * Thin representation of a tag, its record store record id and the time.
	 */
	private final class IndexEntry {

		/** Tag id used with RMS. */
		public int recordId;
		
		/** Time (ms) */
		private long timestamp;
		
		/**
		 * Copies the id and the timestamp in milliseconds. Later changes to the entry are not
		 * reflected here.
		 */
		IndexEntry(RecordingEntry entry) {
			
			this.recordId = entry.number;
			timestamp = entry.timestamp.getTime();
		}
		
		/**
		 * Compare with presumed older entry.
		 * @param other
		 * @return
		 */
		public final boolean isNewerThan(IndexEntry other) {
			
			if (timestamp > other.timestamp) {
				return true;
			}
			return false;
		}
	}
}
