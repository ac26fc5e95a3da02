package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Yes/no dialog. The two answers are told apart by which command code arrives, and a code of 0
 * disables that answer.
 */
public class ConfirmScreen extends Screen {
    private String message;
    private int errorMode;
    private short okCode;
    private short cancelCode;
    private short confirmCode;
    private Element textView;
    private Element buttonBar;
    public int errorCode;
    
    public final void setup(final String s, final int b, final short n, final short n2, final short n3) {
        this.errorMode = b;
        this.message = s;
        this.okCode = n;
        this.cancelCode = n2;
        this.confirmCode = n3;
    }
    
    public final void load() throws IOException {
        // The attributes are set before the views that show them are loaded. errorCode is read
        // here and is not set by setup.
        display.setAttribute("{confirm-text}", this.message);
        String s2;
        // An error code of 0 shows nothing, and 42 shows "#42".
        if (this.errorCode == 0) {
            s2 = "";
        }
        else {
            s2 = "#" + String.valueOf(this.errorCode);
        }
        display.setAttribute("{error-code}", s2);
        this.textView = display.loadResource((short)283);
        // okCode is used as the resource id of the button bar.
        this.buttonBar = display.loadResourceAttributed(this.okCode);
    }
    
    public final void paint(final Graphics graphics) {
        this.textView.paint(graphics);
        this.buttonBar.paintLocalized(graphics, display.attributes);
    }
    
    public final boolean handleKey(final int n, final int n2) {
        if (n == display.softRightKey || n == display.backKey) {
            this.handleCommand(0, 0, this.confirmCode);
            return true;
        }
        if (n == display.softLeftKey) {
            this.handleCommand(0, 0, this.cancelCode);
            return true;
        }
        return false;
    }
    
    public final boolean handleCommand(final int n, final int n2, final short n3) {
        if (this.confirmCode != 0 && n3 == this.confirmCode) {
            display.setAttributeAndRepaint(this.confirmCode, Boolean.TRUE);
            // Confirm passes false and cancel passes true to onYesNoAnswered, together with
            // errorMode.
            app.onYesNoAnswered(this.errorMode, false);
            return true;
        }
        if (this.cancelCode != 0 && n3 == this.cancelCode) {
            display.setAttributeAndRepaint(this.cancelCode, Boolean.TRUE);
            app.onYesNoAnswered(this.errorMode, true);
            return true;
        }
        return false;
    }
    
    /**
     * Not active, so no top or bottom bars are loaded or overlaid.
     */
    public final boolean isActive() {
        return false;
    }
}
