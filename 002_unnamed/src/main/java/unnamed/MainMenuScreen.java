package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import motorola.motoid.MotoID;

/**
 * Home screen with a second view, an open popup menu that shows a selectable list. The menuOpen
 * flag decides which view paints and how keys are routed.
 */
public class MainMenuScreen extends Screen {
    private Element background;
    private Element normalView;
    private Element menuView;
    private Element popupBar;
    
    private ItemList2 menu;
    
    private boolean menuOpen;
    
    public final void load() throws IOException {
        this.background = display.loadResource((short) 258);
        this.normalView = display.loadResource((short) 259);
        this.menuView = display.loadResource((short) 260);
        this.popupBar = display.loadResourceAttributed((short) 513);
        // The popup bar holds the menu list that is used only while the menu is open.
        this.menu = this.popupBar.findList();
        this.menuOpen = false;
        // When the MotoID manager holds no tags, entry 8193 is removed, so that command can never
        // come from the menu.
        if (MotoID.getManager().indexSize == 0) {
            this.menu.removeByKey((short) 8193);
        }
    }
    
    public final void paint(Graphics g) {
        this.background.paint(g);
        // The open menu view paints the popup bar over the background. The normal view does not
        // paint it.
        if (this.menuOpen) {
            this.menuView.paintLocalized(g, display.attributes);
            this.popupBar.paintLocalized(g, display.attributes);
            return;
        }
        this.normalView.paintLocalized(g, display.attributes);
    }
    
    public final boolean handleKey(int keyCode, int action) {
        if (this.menuOpen) {
            // FIRE, DOWN and UP all go to the menu first so it can move its selection.
            if (keyCode == display.softLeftKey || action == Canvas.FIRE || action == Canvas.DOWN || action == Canvas.UP) {
                if (this.menu.handleKey(action)) {
                    display.requestRepaint();
                }
                // Only the left soft key or FIRE activates the selected entry. UP and DOWN stop
                // after moving the selection.
                if (action != Canvas.FIRE && keyCode != display.softLeftKey) {
                    return true;
                }
                this.handleCommand(0, 0, this.menu.getSelectedKey());
                return true;
            } else if (keyCode == display.softRightKey || keyCode == display.backKey) {
                this.handleCommand(0, 0, (short) 2570);
                return true;
            }
        }
        // While the menu is open, every key tested here has already been handled above, so these
        // branches only act in the normal view.
        if (keyCode == display.softRightKey || action == Canvas.FIRE) {
            this.handleCommand(0, 0, (short) 2563);
            return true;
        } else if (keyCode == display.softLeftKey) {
            this.handleCommand(0, 0, (short) 2561);
            return true;
        }
        return false;
    }
    
    public final boolean handleCommand(int x, int y, short cmd) {
        // 2569 stands for the selected menu entry and is replaced by that entry's key before
        // dispatch.
        if (cmd == 2569) {
            cmd = this.menu.getSelectedKey();
        }
        switch (cmd) {
            case 2563: {
                Screen.startRecording((short) 2563);
                return true;
            }
            case 2561: {
                display.pulseFlag((short) 2561);
                // The menu is reset every time it opens.
                this.menuOpen = true;
                this.menu.reset();
                display.requestRepaint();
                return true;
            }
            case 2570: {
                display.pulseFlag((short) 2570);
                this.menuOpen = false;
                display.requestRepaint();
                return true;
            }
            case 8194: {
                this.menu.selectByKey((short) 8194);
                display.pulseFlag((short) 2569);
                app.showInfoMenu();
                return true;
            }
            case 8193: {
                this.menu.selectByKey((short) 8193);
                display.pulseFlag((short) 2569);
                app.showTrackList();
                return true;
            }
            case 8195: {
                this.menu.selectByKey((short) 8195);
                display.pulseFlag((short) 2569);
                this.closeMenu();
                Screen.confirmExit((short) 8195);
                return true;
            }
            // 31126 is consumed without action, so the caller treats it as handled.
            case 31126: {
                return true;
            }
            // Unknown commands return false so the caller can handle them.
            default: {
                return false;
            }
        }
    }
    
    /**
     * Clears attribute 2561 and closes the menu. It runs before the exit-confirm overlay is shown.
     */
    private void closeMenu() {
        display.setShortAttribute((short) 2561, null);
        this.menuOpen = false;
    }
    
    public final boolean isActive() {
        return true;
    }
}
