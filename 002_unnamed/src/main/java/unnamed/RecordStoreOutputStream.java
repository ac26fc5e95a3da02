/*
 * Streams bytes into a named RecordStore, which is deleted and recreated on construction. Writes
 * are buffered, and each flushed buffer becomes one record; the buffer is flushed whenever it
 * reaches bufferLimit. close flushes the remainder, appends an empty record and closes the store.
 * Once addListener hands the store to a RecordStoreInputStream, that stream also serves as the
 * lock that every record add holds.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStoreOutputStream extends OutputStream
{
    private RecordStore                store;
    private ByteArrayOutputStream       buffer;    // local buffer
    private int                         bufferLimit;    // flush trigger
    /**
     * Set only when a flush hits a full store, and cleared again by addListener.
     */
    public boolean failed;

    public RecordStoreOutputStream(String name, int bufSize) throws RecordStoreException
    {
        super();

        try {
            // delete store if it already exists
            RecordStore.deleteRecordStore(name);
        }
        catch (RecordStoreNotFoundException ex) {
            // store didn't exist, that's fine
        }
        catch (Throwable th) {
            // A store that cannot be deleted (a reader still holds it) would take the new records
            // after the old ones, so the stream is not made.
            throw new RecordStoreException("<rsos> Delete");
        }

        try {
            // create a new store
            store = RecordStore.openRecordStore(name, true);
        }
        catch (RecordStoreFullException ex) {
            // pass up
            throw ex;
        }
        catch (RecordStoreException ex) {
            // Any creation error other than a full store is also reported as
            // RecordStoreFullException.
            throw new RecordStoreFullException("<rsos> Creation");
        }

        // Serves as the lock until addListener replaces it with the listener.
        dataLock = new Object();

        buffer = new ByteArrayOutputStream();
        bufferLimit = bufSize;

        failed = false;
    }

    public final void addListener(RecordStoreInputStream dest) throws IOException
    {
        try {
            dataLock = dest;
            // The listener is given the current record count before it is registered for later
            // adds.
            dest.recordAdded(store, store.getNumRecords());
            store.addRecordListener(dest);
            failed = false;
        }
        catch (RecordStoreNotOpenException ex) {
            throw new IOException("Can't connect to closed stream");
        }
    }

    public final void write(int b) throws IOException
    {
        buffer.write(b);

        // Flushes as soon as the buffer reaches the limit, so between writes it stays below
        // bufferLimit.
        if (buffer.size() >= bufferLimit) {
            flush();
        }
    }

    public final void write(byte[] b, int start, int length) throws IOException
    {
        int remaining;

        remaining = bufferLimit - buffer.size();

        // With a limit of 100, 90 bytes buffered and 25 to write, remaining is 10, which is not
        // above 25. The 10 bytes fill the buffer, which is flushed as one 100-byte record, and the
        // recursion buffers the other 15. An exact fit also flushes and then recurses with length
        // 0.
        if (remaining > length)
        {
            // Room for the whole block
            buffer.write(b, start, length);
            return;
        }
        else {
            // Can't fit whole block
            buffer.write(b, start, remaining);
            flush();
            write(b, start + remaining, length - remaining);
        }
    }

    public final void write(byte[] b) throws IOException
    {
        this.write(b, 0, b.length);
    }

    public final void close() throws IOException
    {
        Throwable failure = null;

        // buffer is set to null below, so a second close does nothing.
        if (buffer != null)
        {
            try {
                this.flush();
            }
            catch (Throwable th) {
                failure = th;
            }

            try {
                buffer.close();
            }
            catch (Throwable th) {
                failure = null;
            }
            buffer = null;
            synchronized (dataLock)
            {
                try {
                    store.addRecord(new byte[0], 0, 0);
                }
                catch (Throwable th) {
                    failure = th;
                }

                try {
                    store.closeRecordStore();
                }
                catch (Throwable th) {
                    failure = th;
                }
                store = null;
            }
        }
        // Only the last failure among flush, record add and store close is reported, because each
        // later one overwrites the earlier.
        if (failure != null)
        {
            throw new IOException(
                "Nested: " + failure.getClass().getName() + ": " + failure.getMessage());
        }
    }

    public final void flush() throws IOException
    {
        byte[] bytes;

        try {
            // An empty buffer adds no record, so only close ever writes an empty record.
            if (buffer.size() <= 0) {
                return;
            }

            bytes = this.buffer.toByteArray();
            buffer.reset();

            synchronized (dataLock) {
                this.store.addRecord(bytes, 0, bytes.length);
            }
        }
        catch (RecordStoreFullException ex) {
            System.err.println("<rsos> flush: rsfe " + ex +
                "; " + ex.getMessage());

            failed = true;

            throw new IOException(
                "Nested: " + ex.getClass().getName() + ": " + ex.getMessage());
        }
        catch (RecordStoreException ex) {
            System.err.println("<rsos> flush: ex " + ex +
                "; " + ex.getMessage());

            throw new IOException(
                "Nested: " + ex.getClass().getName() + ": " + ex.getMessage());
        }
    }

    /**
     * Replaced in addListener; until then it is a private object.
     */
    private Object dataLock;
}
