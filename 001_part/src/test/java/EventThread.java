import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/** Keys and paints as MicroEmulator delivers them: one after another on the MIDlet's event thread. */
final class EventThread {
    interface Step {
        void run() throws Exception;
    }

    /** Runs the step on the event thread, after the keys and paints queued there, and waits for it. */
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
        try {
            done.get(20, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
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
