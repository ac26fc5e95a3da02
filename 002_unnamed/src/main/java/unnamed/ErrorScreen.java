/*
 * Shows an error message with an optional error code and one button, and closes it by either
 * ending the app or returning to the caller. Call setError before load, because load copies its
 * text and code into the display attributes and loads the elements that paint draws. The key and
 * command handlers then choose between destroyApp and onWarningSeen using exitOnClose.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class ErrorScreen extends Screen{

	private boolean exitOnClose;
	private String errorText;
	private int errorCode;
	private int returnIndex;
	
	private Element messageBar;
	private Element buttonBar;
	
	public ErrorScreen(){
		super();
	}
	
	public final void setError(boolean exitOnClose, String errorText, int errorCode, int returnIndex){
		this.exitOnClose = exitOnClose;
		this.errorCode = errorCode;
		this.errorText = errorText;
		this.returnIndex = returnIndex;
	}
	
	public final void load() throws IOException{
		
		// update error template
		display.setAttribute("{error-text}", errorText);
		// A zero code leaves the code blank; any other value is prefixed, so 42 becomes "#42".
		display.setAttribute("{error-code}", (errorCode == 0) ? "" : ("#" + String.valueOf(errorCode)) );
		
		// load prebuilt UI
		messageBar = display.loadResource((short)0x11B);
		
		// The button layout depends on exitOnClose, so setError must run before load for the
		// choice to take effect.
		buttonBar = display.loadResourceAttributed( exitOnClose ? (short)0x11C : (short)0x11E );
		
	}
	
	public final void paint(Graphics g){
		messageBar.paint(g);
		buttonBar.paintLocalized(g, display.attributes);
	}
	
	public final boolean isActive(){
		return false;
	}
	
	public final boolean handleKey(int keyCode, int gameAction){
		if(keyCode == display.softLeftKey){
			// The left soft key goes through handleCommand, so key and pointer input share one
			// exit path.
			return handleCommand(0, 0, (short)0xA04);
		}
		return false;
	}
	
	public final boolean handleCommand(int x, int y, short msgCode){
		// Either accepted code closes the screen; the flag set below follows exitOnClose, not the
		// code received.
		if((msgCode != 0xA04) && (msgCode != 0xA07)){
			return false;
		}
		display.setAttributeAndRepaint(exitOnClose ? (short)0xA04 : (short)0xA07, Boolean.TRUE);
		if(exitOnClose){
			app.destroyApp(true);
		}else{
			app.onWarningSeen(returnIndex);
		}
		return true;
	}
	
}
