package unnamed;

/**
 * An error with a code, and the kinds the app tells apart by that code: connection errors (1001 no
 * connection, 1002 timed out, 1003 unreadable reply), server errors (HTTP 5xx, or 2000-2999 reported
 * by the service) and redirects (HTTP 3xx, whose message is the new address).
 */
public final class ErrorKinds extends RuntimeException {
    public static final int NO_CONNECTION = 1001;
    public static final int TIMED_OUT = 1002;
    public static final int BAD_REPLY = 1003;

    public final int code;

    public ErrorKinds(int code, String message) {
        super(message);
        this.code = code;
    }

    public static boolean isConnectionError(int code) {
        return code >= NO_CONNECTION && code <= BAD_REPLY;
    }

    public static boolean isServerError(int code) {
        return (code >= 500 && code <= 599) || (code >= 2000 && code <= 2999);
    }

    public static boolean hasRedirect(int code) {
        return code >= 300 && code <= 399;
    }
}
