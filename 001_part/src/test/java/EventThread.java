import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/** Keys and paints as MicroEmulator delivers them: one after another on the MIDlet's event thread. */
final class EventThread {
    interface Step {
        void run() throws Exception;
    }

    /** Runs the step on the event thread, after the keys and paints queued there, and waits for it unless the MIDlet ends. */
    static void run(MIDlet midlet, Step step) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<Void>();
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                step.run();
                done.complete(null);
            } catch (Throwable e) {
                done.completeExceptionally(e);
            }
        });
        for (int waited = 0; !done.isDone() && MIDletBridge.getMIDletContext(midlet) != null; waited += 10) {
            if (waited > 20000) {
                throw new AssertionError("the event thread is held up");
            }
            Thread.sleep(10);
        }
        try {
            done.getNow(null);
        } catch (CompletionException e) {
            throw new AssertionError(e.getCause());
        }
    }

    /** Sends the key through the display's event queue, as the device's keypad does, and waits until it is handled. */
    static void press(MIDlet midlet, int key) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        run(midlet, () -> {
        });
    }
}
