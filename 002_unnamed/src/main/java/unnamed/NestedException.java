/*
 * Builds its message from an optional text, a ParsePosition and a cause, keeps the cause, and
 * prints the cause's trace under its own message.
 */
package unnamed;

/**
 * Exception with an optional position and a nested cause.
 *
 */
public final class NestedException extends Exception {
  public Throwable cause;

  public NestedException(String pMessage) {
    super(pMessage);
  }

  public NestedException(String pMessage, ParsePosition pPosition, Throwable pCause) {
    // For message "bad", position 5 and cause X the message is "bad (position:5) caused by: X".
    super(
        (pMessage == null ? "" : pMessage + " ")
        + (pPosition == null ? "" : "(position:" + pPosition.getPosition() + ") ")
        + (pCause == null ? "" : "caused by: " + pCause));
    cause = pCause;
  }

  public final void printStackTrace() {
    if (cause == null) {
      super.printStackTrace();
    }
    else {
      synchronized (System.err) {
        System.err.println(super.getMessage() + "; nested exception is:");
        cause.printStackTrace();
      }
    }
  }
}
