/*
 * Presents the records of an MIDP record store as one byte stream. currentStream serves the
 * current record from a byte-array buffer and, when that is drained, fetches the next record id,
 * starting at 1. A record with no data marks the end; the store is then closed, and further reads
 * see an empty buffer. As a record listener, the stream learns of added records, which wakes a
 * reader waiting for them, while any change or deletion sets nextRecord to -1 so the next refill
 * fails. close, the listener callbacks and currentStream share state under the object's lock.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.InputStream;

import javax.microedition.rms.RecordListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStoreInputStream extends InputStream implements RecordListener
{
    private RecordStore store;
    private ByteArrayInputStream buffer;
    private int recordCount;
    /**
     * Id of the next record to fetch: positive while reading, 0 after the end marker, and -1 once
     * the store has changed under the reader.
     */
    private int nextRecord;

    public RecordStoreInputStream(final String storeName) throws RecordStoreException {
        boolean opened = false;
        try {
            this.store = RecordStore.openRecordStore(storeName, false);
            this.recordCount = this.store.getNumRecords();
            this.nextRecord = 1;
            // the last record must be an empty end marker
            if (this.recordCount == 0 || this.store.getRecord(this.recordCount) != null) {
                throw new RecordStoreException("Invalid data");
            }
            this.store.addRecordListener(this);
            this.buffer = new ByteArrayInputStream(new byte[0]);
            opened = true;
        }
        finally {
            // On failure, the partly opened store is closed and any error from close is dropped,
            // leaving the original exception to propagate.
            try {
                if (!opened) {
                    this.close();
                }
            }
            catch (Throwable t) {}
        }
    }

    public RecordStoreInputStream(final RecordStoreOutputStream recordStoreOutputStream) throws IOException {
        this.attach(recordStoreOutputStream);
        this.nextRecord = 1;
        this.buffer = new ByteArrayInputStream(new byte[0]);
    }

    private void attach(final RecordStoreOutputStream recordStoreOutputStream) throws IOException {
        if (this.store == null) {
            recordStoreOutputStream.addListener(this);
            RecordStore openRecordStore;
            try {
                if ((openRecordStore = RecordStore.openRecordStore(this.store.getName(), false)) != this.store) {
                    openRecordStore.closeRecordStore();
                    throw new IOException("Invalid connection");
                }
            }
            catch (RecordStoreException ex) {
                throw new IOException("Nested: " + ex.getClass().getName() + ": " + ex.getMessage());
            }
        }
        else {
            // Attaching while a store is already set is refused.
            throw new IOException("Invalid state");
        }
    }

    public final int read() throws IOException {
        return this.currentStream().read();
    }

    public final int read(final byte[] data, final int offset, final int length) throws IOException {
        return this.currentStream().read(data, offset, length);
    }

    public final int read(final byte[] data) throws IOException {
        return this.currentStream().read(data);
    }

    public final int available() throws IOException {
        // After close the buffer is null and nothing is available; otherwise only the current
        // record's remaining bytes count, not later records.
        if (this.buffer == null) {
            return 0;
        }
        return this.buffer.available();
    }

    public final synchronized void close() throws IOException {
        Throwable failure = null;
        // Each resource is released even if the other one fails; only the last failure is
        // rethrown, wrapped in an IOException.
        if (this.buffer != null) {
            try {
                this.buffer.close();
            }
            catch (Throwable e) {
                failure = e;
            }
            this.buffer = null;
        }
        if (this.store != null) {
            try {
                this.store.closeRecordStore();
            }
            catch (Throwable e) {
                failure = e;
            }
            this.store = null;
            // Wakes a reader blocked in currentStream, which then sees the store gone and reports
            // the stream closed.
            this.notifyAll();
        }
        if (failure != null) {
            throw new IOException("Nested: " + failure.getClass().getName() + ": " + failure.getMessage());
        }
    }

    private synchronized InputStream currentStream() throws IOException {
        try {
            if (this.buffer.available() == 0) {
                // The -1 set by recordChanged or recordDeleted makes every later refill fail; 0
                // skips fetching, so the drained buffer returns end of stream.
                if (this.nextRecord < 0) {
                    throw new IOException("Record store inconsistent");
                }
                if (this.nextRecord > 0) {
                    try {
                        // wait until the writer has added the next record
                        while (this.store != null && this.nextRecord > this.recordCount) {
                            // wait releases the lock, letting recordAdded raise recordCount or
                            // close clear the store; the 300 ms timeout rechecks both.
                            this.wait(300L);
                        }
                    }
                    catch (InterruptedException ex) {
                        throw new InterruptedIOException();
                    }
                    // With the store gone, record is null, so the branch below ends the stream as
                    // if the end marker had been read.
                    final byte[] record = (this.store == null) ? null : this.store.getRecord(this.nextRecord++);
                    if (record == null) {
                        this.nextRecord = 0;
                        if (this.store != null) {
                            this.store.closeRecordStore();
                            this.store = null;
                        }
                    }
                    else {
                        this.buffer = new ByteArrayInputStream(record);
                    }
                }
            }
        }
        catch (RecordStoreException ex) {
            throw new IOException("Nested: " + ex.getClass().getName() + ": " + ex.getMessage());
        }
        // closed by another thread while this one waited
        if (this.buffer == null) {
            throw new IOException("Stream closed");
        }
        return this.buffer;
    }

    public final synchronized void recordAdded(final RecordStore store, final int recordCount) {
        // When no store is set yet, the first store that reports an addition is adopted.
        if (this.store == null) {
            this.store = store;
        }
        if (this.store == store) {
            // The listener's int argument is the added record's id, stored as recordCount, so a
            // reader waiting for that id can proceed.
            this.recordCount = recordCount;
            this.notifyAll();
        }
    }

    public final synchronized void recordChanged(final RecordStore store, final int recordId) {
        if (this.store == store) {
            // Any change to the store makes further reading fail.
            this.nextRecord = -1;
        }
    }

    public final synchronized void recordDeleted(final RecordStore store, final int recordId) {
        if (this.store == store) {
            this.nextRecord = -1;
        }
    }
}
