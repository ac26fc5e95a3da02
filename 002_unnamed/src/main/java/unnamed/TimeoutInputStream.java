/*
 * Wraps an input stream and passes every call through to it, while a watchdog thread started in
 * the constructor marks the stream timed out when no read activity is seen for timeoutMillis.
 * Reads refresh lastActivity, and end of stream, a read error or close stops the watchdog. On
 * timeout the watchdog sets timedOut and calls the listener's onTimeout. Blocked readers are not
 * interrupted, so they learn of it through timedOut or the callback.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class TimeoutInputStream extends InputStream implements Runnable
{
    private InputStream source;
    private Thread watchdog;
    private StreamListener listener;
    private volatile long lastActivity;
    private long timeoutMillis;
    private int readsSinceTouch;
    private static int defaultTimeoutSeconds;
    public volatile boolean timedOut;
    
    public TimeoutInputStream(final InputStream source, final StreamListener listener) throws IOException {
        this.source = source;
        this.listener = listener;
        // The timeout is at least 2 s, and the default of 60 gives 60000 ms.
        this.timeoutMillis = Math.max(TimeoutInputStream.defaultTimeoutSeconds, 2) * 1000L;
        this.timedOut = false;
        // lastActivity is set before the watchdog starts, so its first check measures from
        // construction.
        this.touch();
        (this.watchdog = new Thread(this)).start();
    }
    
    public final int available() throws IOException {
        return this.source.available();
    }
    
    public final void close() throws IOException {
        this.stopWatchdog();
        if (this.source != null) {
            try {
                this.source.close();
            }
            catch (Throwable t) {}
            this.source = null;
        }
        super.close();
    }
    
    public final void mark(final int readLimit) {
        this.source.mark(readLimit);
    }
    
    public final boolean markSupported() {
        return this.source.markSupported();
    }
    
    public final void reset() throws IOException {
        this.source.reset();
    }
    
    public final long skip(final long n) throws IOException {
        return this.source.skip(n);
    }
    
    public final int read() throws IOException {
        int read = 0;
        try {
            if ((read = this.source.read()) == -1) {
                this.stopWatchdog();
            }
            else if (++this.readsSinceTouch >= 50) {
                this.readsSinceTouch = 0;
                this.touch();
            }
            return read;
        }
        catch (IOException ex) {
            this.stopWatchdog();
            throw ex;
        }
    }
    
    public final int read(final byte[] buffer) throws IOException {
        int read = 0;
        try {
            if ((read = this.source.read(buffer)) == -1) {
                this.stopWatchdog();
            }
            else {
                // Array reads refresh the timestamp on every call that does not hit end of stream.
                this.readsSinceTouch = 0;
                this.touch();
            }
            return read;
        }
        catch (IOException ex) {
            this.stopWatchdog();
            throw ex;
        }
    }
    
    public final int read(final byte[] buffer, final int offset, final int length) throws IOException {
        int read = 0;
        try {
            if ((read = this.source.read(buffer, offset, length)) == -1) {
                this.stopWatchdog();
            }
            else {
                this.readsSinceTouch = 0;
                this.touch();
            }
            return read;
        }
        catch (IOException ex) {
            this.stopWatchdog();
            throw ex;
        }
    }
    
    public final String toString() {
        return this.source.toString();
    }
    
    private void stopWatchdog() {
        // The interrupt ends the watchdog's sleep, and the cleared field stops its loop at the
        // next check. Later calls do nothing.
        if (this.watchdog != null) {
            this.watchdog.interrupt();
            this.clearWatchdog();
        }
    }
    
    private void touch() {
        this.lastActivity = System.currentTimeMillis();
    }
    
    // Watchdog loop: flags a timeout when no read has happened within timeoutMillis
    public final void run() {
        long interval = this.timeoutMillis;
        long lastCheck = System.currentTimeMillis();
        try {
            while (!this.timedOut) {
                // The thread wakes every 2 s but acts only once interval has passed since the last
                // check.
                Thread.sleep(2000L);
                if (this.watchdog == null) {
                    break;
                }
                final long now = System.currentTimeMillis();
                if (now - lastCheck < interval) {
                    continue;
                }
                lastCheck = now;
                final long idle = now - this.lastActivity;
                if (idle >= this.timeoutMillis) {
                    this.timedOut = true;
                }
                else {
                    // The next check waits for the rest of the idle allowance, but at least 2 s.
                    // With a 60000 ms timeout and 45000 ms idle, interval becomes 15000.
                    interval = Math.max(this.timeoutMillis - idle, 2000L);
                }
            }
        }
        catch (InterruptedException ex) {}
        catch (Throwable t) {
            System.err.println("<tis>   run: throwable killed me. " + t.getMessage());
            t.printStackTrace();
        }
        // onTimeout runs once, on the watchdog thread, and only when the loop ended by timing out
        // rather than by interrupt or stop.
        if (this.timedOut && this.listener != null) {
            this.listener.onTimeout();
        }
    }
    
    private void clearWatchdog() {
        this.watchdog = null;
    }
    
    static {
        TimeoutInputStream.defaultTimeoutSeconds = 60;
    }
}
