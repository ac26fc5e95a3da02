package unnamed;

/**
 * Told by a TimeoutInputStream, on its watchdog thread, that no read made progress in time.
 */
public interface StreamListener {
    void onTimeout();
}
