/*
 * Shows a yes/no confirmation dialog. setup stores the message, a box id, a button bar resource
 * and the two answer command codes. load then publishes the message and an optional error code as
 * display attributes before loading the text view and the bar. Key presses and commands end in
 * app.onYesNoAnswered with the box id, so setup and any non-zero errorCode have to be set before
 * load reads them.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class ConfirmScreen extends Screen {
    private String message;
    private int boxId;
    private short buttonBarId;
    private short yesCode;
    private short noCode;
    private Element textView;
    private Element buttonBar;
    public int errorCode;
    
    public final void setup(final String message, final int boxId, final short buttonBarId, final short yesCode, final short noCode) {
        this.boxId = boxId;
        this.message = message;
        this.buttonBarId = buttonBarId;
        this.yesCode = yesCode;
        this.noCode = noCode;
    }
    
    public final void load() throws IOException {
        display.setAttribute("{confirm-text}", this.message);
        String codeText;
        // An errorCode of 0 shows no code at all, while 42 gives "#42".
        if (this.errorCode == 0) {
            codeText = "";
        }
        else {
            codeText = "#" + String.valueOf(this.errorCode);
        }
        display.setAttribute("{error-code}", codeText);
        this.textView = display.loadResource((short)283);
        // buttonBarId is the resource id of the button bar.
        this.buttonBar = display.loadResourceAttributed(this.buttonBarId);
    }
    
    public final void paint(final Graphics graphics) {
        this.textView.paint(graphics);
        this.buttonBar.paintLocalized(graphics, display.attributes);
    }
    
    public final boolean handleKey(final int keyCode, final int gameAction) {
        // The right soft key and the back key both answer no, and the left soft key answers yes.
        if (keyCode == display.softRightKey || keyCode == display.backKey) {
            this.handleCommand(0, 0, this.noCode);
            return true;
        }
        if (keyCode == display.softLeftKey) {
            this.handleCommand(0, 0, this.yesCode);
            return true;
        }
        return false;
    }
    
    public final boolean handleCommand(final int x, final int y, final short command) {
        // A code of 0 switches that answer off, so command 0 never matches it. The pressed state
        // is set and repainted before the answer is delivered.
        if (this.noCode != 0 && command == this.noCode) {
            display.setAttributeAndRepaint(this.noCode, Boolean.TRUE);
            // No passes false and yes passes true to onYesNoAnswered, together with boxId.
            app.onYesNoAnswered(this.boxId, false);
            return true;
        }
        if (this.yesCode != 0 && command == this.yesCode) {
            display.setAttributeAndRepaint(this.yesCode, Boolean.TRUE);
            app.onYesNoAnswered(this.boxId, true);
            return true;
        }
        return false;
    }
    
    /**
     * Returning false keeps GameCanvas from loading or painting the top and bottom bars for this
     * screen.
     */
    public final boolean isActive() {
        return false;
    }
}
