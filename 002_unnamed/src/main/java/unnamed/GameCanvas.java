/*
 * Runs the full-screen canvas that hosts one Screen at a time. It detects soft and back key codes,
 * maps key and pointer events and forwards them to the current screen, and paints that screen
 * either directly or through an off-screen buffer centred in the canvas. switchScreen loads a
 * screen with a fresh attribute table and makes it current, which starts a FrameLoop transition
 * when the screen has a delay. A paused flag turns the display into an exit confirmation, where
 * keys and taps either quit or resume. The current screen, the transition and the drawing offsets
 * are static and shared by every instance.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import motorola.motoid.MotoID;

public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * 9999 marks a key code as not found. The neg fields stay at 9999 unless setSoftKeys enables
	 * negated codes.
	 */
	public int softLeftKey = 9999;
	private int negLeftKey = 9999;

	public int softRightKey = 9999;
	private int negRightKey = 9999;

	public int backKey = 9999;
	private int altBackKey = 9999;

	public int areaWidth;
	public int areaHeight;

	/**
	 * attributes is the shared table that screens fill with String-keyed and Short-keyed values
	 * for localized painting to read. It is cleared on each switchScreen.
	 */
	public Resources resources;
	public Hashtable attributes;

	// -----------------------------------------------------------------------

	public final void flushRepaint() {
		// serviceRepaints blocks until the queued paint has run, so the frame is drawn by the time
		// this returns.
		repaint();
		serviceRepaints();
	}

	// -----------------------------------------------------------------------

	/**
	 * areaWidth and areaHeight from setArea are the extents every loaded tree is laid out in.
	 */
	public final Element loadResource(short id)
	throws IOException {
		return resources.loadResource(id, areaWidth, areaHeight);
	}

	/**
	 * Uses the shared attributes table, so values set before the call shape the loaded tree.
	 */
	public final Element loadResourceAttributed(short id)
	throws IOException {
		return resources.loadResourceWith(id, areaWidth, areaHeight, attributes);
	}

	/**
	 * Lays out in the same area but reads a caller-supplied table instead of the shared one.
	 */
	public final Element loadResourceWith(short id, Hashtable hashtable)
	throws IOException {
		return resources.loadResourceWith(id, areaWidth, areaHeight, hashtable);
	}

	// -----------------------------------------------------------------------

	// Probes the device's key names to find its soft and back key codes.
	public final void detectSoftKeys() {
		// Every slot is reset first. Each probe runs in its own try, because getKeyName may throw
		// for a code the device lacks, and a failure only skips that probe. Back keys are probed
		// before soft keys, the first soft-key pair found wins, and -6/-7 is the fallback.
		setSoftKeys(9999, 9999, false);
		try { detectSend(); } catch (Throwable e) {}
		try { detectEnd(); } catch (Throwable e) {}
		try { detectClear(); } catch (Throwable e) {}
		try { if (detectDualSoftKeys()) return; } catch (Throwable e) {}
		try { if (detectSoftKey(-6, -7)) return; } catch (Throwable e) {}
		try { if (detectSoftKey(-21, -22)) return; } catch (Throwable e) {}
		try { if (detectSoftKey(21, 22)) return; } catch (Throwable e) {}
		setSoftKeys(-6, -7, false);
	}

	private void detectSend() {
		String name = getKeyName(-10).toUpperCase();
		if (name.indexOf("SEND") >= 0) return;
		else if (name.indexOf("CALL") >= 0) return;
	}

	/**
	 * If key -11 is named with BACK, it becomes the back key with -8 as the alternate. If it is
	 * named exactly END, the same happens unless key -12 is named POWER.
	 */
	private void detectEnd() {
		String name = getKeyName(-11).toUpperCase();
		if (name.indexOf("BACK") >= 0) {
			backKey = -11;
			altBackKey = -8;
        } else if (name.equals("END")) {
			name = getKeyName(-12).toUpperCase();
			if (!name.equals("POWER")) {
				backKey = -11;
				altBackKey = -8;
			}
		}
	}

	/**
	 * Only fills slots still at 9999, so a back key found by detectEnd is kept.
	 */
	private void detectClear() {
        String name = getKeyName(-8).toUpperCase();
        if (name.indexOf("CLEAR") >= 0) {
			if (backKey == 9999) backKey = -8;
			if (altBackKey == 9999) altBackKey = -8;
        }
	}

	/**
	 * When both -10 and -11 are soft keys, the back key becomes 8, replacing any key detectEnd
	 * chose.
	 */
	private boolean detectDualSoftKeys() {
		String name = getKeyName(-10).toUpperCase();
		if (name.indexOf("SOFT") >= 0) {
			name = getKeyName(-11).toUpperCase();
			if (name.indexOf("SOFT") >= 0) {
				setSoftKeys(-10, -11, false);
				backKey = 8;
				altBackKey = 8;
				return true;
			}
		}
		return false;
	}

	/**
	 * Only the left key's name is checked, and the right code is taken as its partner.
	 */
	private boolean detectSoftKey(int leftKey, int rightKey) {
        String name = getKeyName(leftKey).toUpperCase();
        if (name.indexOf("SOFT") >= 0) {
			setSoftKeys(leftKey, rightKey, false);
			return true;
		}
		return false;
	}

	private void setSoftKeys(int leftKey, int rightKey, boolean enableNeg) {
		softLeftKey = leftKey;
		softRightKey = rightKey;

		// With enableNeg, the negated codes also count as soft keys: with left key -6, code 6 maps
		// back to -6.
		if (enableNeg) {
			negLeftKey = -softLeftKey;
			negRightKey = -softRightKey;
		} else {
			negLeftKey = 9999;
			negRightKey = 9999;
		}
	}

	// -----------------------------------------------------------------------

	public final int mapKey(int keyCode) {
		// The nested if applies only when keyCode is not already a soft key. Any other code comes
		// back unchanged.
		if (keyCode != softLeftKey && keyCode != softRightKey)
		if (negLeftKey != 9999 && keyCode == negLeftKey) {
			return softLeftKey;
		} else if (negRightKey != 9999 && keyCode == negRightKey) {
			return softRightKey;
		}

		return keyCode;
	}

	// -----------------------------------------------------------------------

	public final void clearAttributes() {
		attributes.clear();
	}

	/**
	 * A null value removes the entry, since Hashtable does not accept null values.
	 */
	public final void setAttribute(String name, Object value) {
		if (value == null)
		attributes.remove(name);
		else
		attributes.put(name, value);
	}

	public final void setShortAttribute(short id, Object value) {
		// Short keys compare by value, so a new Short on each call still finds the same entry, and
		// such keys never collide with String names.
		Short key = new Short(id);

		if (value == null)
		attributes.remove(key);
		else
		attributes.put(key, value);
	}

	public final void setAttributeAndRepaint(short id, Object value) {
		// Painting, pausing 25 ms and painting again gives the pressed state a visible frame
		// before the caller acts.
		setShortAttribute(id, value);
		flushRepaint();
		try { Thread.sleep(25); } catch (Throwable e) {}
		flushRepaint();
	}

	public final void pulseFlag(short id) {
		setAttributeAndRepaint(id, Boolean.TRUE);
		// The flag is removed without a repaint, so it stays on screen until the next paint clears
		// it.
		setShortAttribute(id, null);
	}

    /**
     * Static and volatile because event callbacks, transitions and screen switches read it on
     * different threads.
     */
    private static volatile Screen currentScreen;
    private static FrameLoop transition;
    private static Image buffer = null;
    private static boolean paused;
    private static boolean started;
    private static MotoID motoId;
    private static Element topBar;
    private static Element bottomBar;
    public static int offsetX;
    public static int offsetY;
    public static Class loadingScreenClass;
    public static Class trackListScreenClass;
    
    public GameCanvas(final MotoID motoID) {
        // Static state is reset on construction, and Screen.setDisplay registers this canvas for
        // all screens.
        motoId = motoID;
        currentScreen = null;
        transition = null;
        started = false;
        paused = false;
        this.attributes = new Hashtable();
        Screen.setDisplay(this);
        this.setFullScreenMode(true);
    }
    
    public final void onShow() {
        // Soft and back key codes are detected again on every call.
        this.detectSoftKeys();
    }
    
    public static MotoID getMotoId() {
        return GameCanvas.motoId;
    }
    
    public final void keyPressed(final int keyCode) {
        if (currentScreen == null) {
            return;
        }
        int mappedKey;
        int gameAction;
        // Key codes in this range are delivered as game action UP (1) or DOWN (6)
        if (keyCode >= 1610547200 & keyCode <= 1610547329) {
            // Codes 1610547200 to 1610547263 give UP, and 1610547264 to 1610547329 give DOWN.
            if (keyCode < 1610547264) {
                gameAction = 1;
            }
            else {
                gameAction = 6;
            }
            // Keys in this range carry only a game action. mappedKey is 0 so that no soft key
            // matches.
            mappedKey = 0;
        }
        else {
            // Key code 16400 is ignored entirely.
            if (keyCode == 16400) {
                return;
            }
            mappedKey = this.mapKey(keyCode);
            // gameAction stays -1 when getGameAction throws for an unknown code.
            gameAction = -1;
            try {
                gameAction = super.getGameAction(keyCode);
            }
            catch (Throwable t) {
            }
        }
        // While paused, the raw code is compared rather than the mapped one: the left soft key
        // quits, and the right soft key or back resumes. Exceptions from the screen are logged and
        // shown but not rethrown, so event handling goes on.
        if (!GameCanvas.paused) {
            try {
                currentScreen.handleKey(mappedKey, gameAction);
            }
            catch (Throwable t2) {
                final String name = t2.getClass().getName();
                if (currentScreen == null) {
                    GameCanvas.motoId.log(this, "failed in keypress event");
                    t2.printStackTrace();
                    GameCanvas.motoId.showMessage("keyPressed\n" + name);
                }
                else {
                    GameCanvas.motoId.log(this, "failed in keypress event for " + name);
                    t2.printStackTrace();
                    GameCanvas.motoId.showMessage("keyPressed\n" + name + "\n" + t2.getMessage());
                }
            }
        }
        else if (keyCode == this.softLeftKey) {
            this.quit();
        }
        else if (keyCode == this.softRightKey || keyCode == this.backKey) {
            this.closeExitConfirm();
        }
    }
    
    public final void pointerPressed(final int x, final int y) {
        if (currentScreen == null) {
            return;
        }
        // Hit tests run in area coordinates, so the centring offsets are subtracted from the
        // pointer position first.
        final short command = Highlighter.getInstance().hitTest(x - GameCanvas.offsetX, y - GameCanvas.offsetY);
        if (!GameCanvas.paused) {
            try {
                currentScreen.handleCommand(x, y, command);
            }
            catch (Throwable t) {
                GameCanvas.motoId.log("this", "failed in pointerPress event for " + (currentScreen == null ? null : currentScreen.getClass().getName()));
                t.printStackTrace();
                GameCanvas.motoId.showMessage("pointerPressed\n" + t.getClass().getName());
            }
        }
        else if (command == 2565) {
            this.quit();
        }
        else if (command == 2566) {
            this.closeExitConfirm();
        }
    }
    
    public final void showNotify() {
        // The area is set only once, and only after resources are available. Until then each
        // show retries.
        if (!GameCanvas.started) {
            final Resources resources = MotoID.getResources();
            if (resources != null) {
                // Resource ints 17 and 18 supply the area width and height.
                this.setArea(resources.getInt((short)17), resources.getInt((short)18));
                GameCanvas.started = true;
            }
        }
        GameCanvas.motoId.restoreFullScreen();
    }
    
    public final void hideNotify() {
    }
    
    public final synchronized void startTransition(final float delay) {
        // A running transition is stopped first, so at most one FrameLoop exists. A zero delay
        // leaves transition null.
        if (isTransitioning()) {
            awaitTransition();
        }
        this.flushRepaint();
        if (currentScreen == null) {
            return;
        }
        if (delay != 0.0f) {
            GameCanvas.transition = new FrameLoop(getMotoId(), currentScreen, delay);
        }
    }
    
    /**
     * Asks the loop to stop, then polls every 50 ms and gives up after 41 sleeps, about 2 s.
     * transition is cleared either way.
     */
    public static synchronized void awaitTransition() {
        if (GameCanvas.transition != null) {
            GameCanvas.transition.stop();
            int n = 0;
            while (!GameCanvas.transition.isStopped()) {
                try {
                    Thread.sleep(50L);
                }
                catch (Throwable t) {}
                if (++n > 40) {
                    break;
                }
            }
            GameCanvas.transition = null;
            MemoryHelper.collectGarbage();
        }
    }
    
    private static synchronized boolean isTransitioning() {
        return GameCanvas.transition != null;
    }
    
    private void drawScreen(final Graphics graphics) {
        if (currentScreen != null) {
            // Only a dirty screen repaints. The bars overlay appears only for active screens while
            // paused, and start runs after each paint. With no screen, the clip is filled black.
            if (currentScreen.dirty) {
                currentScreen.paint(graphics);
                if (currentScreen.isActive() && GameCanvas.paused) {
                    Highlighter.getInstance().clear();
                    GameCanvas.topBar.paintLocalized(graphics, this.attributes);
                    GameCanvas.bottomBar.paintLocalized(graphics, this.attributes);
                }
                currentScreen.start();
            }
        }
        else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
        }
    }
    
    public final void requestRepaint() {
        // callSerially runs run on the event thread, and run repaints only while the canvas is
        // shown.
        MotoID.getDisplay().callSerially(this);
    }
    
    public final void run() {
        if (super.isShown()) {
            this.repaint();
            this.serviceRepaints();
        }
    }
    
    public final LoadingScreen getLoadingScreen() {
        // The class is cached in loadingScreenClass on first use.
        Class class1 = GameCanvas.loadingScreenClass;
        if (class1 == null) {
            class1 = (GameCanvas.loadingScreenClass = LoadingScreen.class);
        }
        return (LoadingScreen)instantiate(class1);
    }
    
    public final TrackListScreen getTrackListScreen() {
        Class class1 = GameCanvas.trackListScreenClass;
        if (class1 == null) {
            class1 = (GameCanvas.trackListScreenClass = TrackListScreen.class);
        }
        return (TrackListScreen)instantiate(class1);
    }
    
    public static Screen instantiate(final Class clazz) {
        Screen screen = null;
        // A screen of the same class as the current one is reused as the same object rather than
        // created again.
        if (GameCanvas.currentScreen != null && GameCanvas.currentScreen.getClass() == clazz) {
            screen = GameCanvas.currentScreen;
        }
        else {
            try {
                screen = (Screen)clazz.newInstance();
            }
            catch (Exception ex) {
                ex.printStackTrace();
                // Any construction failure is rethrown as an Error.
                throw new Error("Class " + clazz + " unavailable");
            }
            MemoryHelper.collectGarbage();
        }
        return screen;
    }
    
    public final void setScreen(final Screen currentScreen) {
        // A null screen is stored but starts no transition.
        GameCanvas.currentScreen = currentScreen;
        if (GameCanvas.currentScreen != null) {
            this.startTransition(GameCanvas.currentScreen.getDelay());
        }
    }
    
    public final boolean switchScreen(final Screen screen, final boolean makeCurrent) {
        boolean loaded = false;
        // The running transition is stopped before the old screen's onStop. Attributes are cleared
        // before load, so only the new screen's values are present.
        if (GameCanvas.currentScreen != null && GameCanvas.currentScreen != screen) {
            awaitTransition();
            GameCanvas.currentScreen.onStop();
            GameCanvas.currentScreen = null;
        }
        this.clearAttributes();
        try {
            screen.load();
            // Top and bottom bars are loaded only for active screens, and drawScreen overlays them
            // while paused.
            if (screen.isActive()) {
                GameCanvas.topBar = this.loadResource((short)274);
                GameCanvas.bottomBar = this.loadResource((short)275);
            }
            screen.markDirty();
            screen.onShow();
            // loaded becomes true before setScreen runs, so it reports that load and onShow
            // succeeded.
            loaded = true;
            // With makeCurrent false, the screen is loaded and shown-notified but not made
            // current.
            if (makeCurrent) {
                this.setScreen(screen);
            }
        }
        catch (Exception ex) {
            GameCanvas.motoId.log(this, "init failed " + screen.getClass().getName() + ": " + ex + "; " + ex.getMessage());
            ex.printStackTrace();
            // An IllegalArgumentException is reported as out of memory. Other failures show the
            // screen class and the exception.
            if (ex instanceof IllegalArgumentException) {
                GameCanvas.motoId.showMessage("Out of Memory");
            }
            else {
                GameCanvas.motoId.showAlert("InitError\n" + screen.getClass().getName() + "\n" + ex);
            }
        }
        MemoryHelper.collectGarbage();
        return loaded;
    }
    
    public final void showExitConfirm() {
        // showExitConfirm sets paused to true and closeExitConfirm sets it to false. drawScreen
        // shows the bars while it is true.
        GameCanvas.paused = true;
        this.requestRepaint();
    }
    
    private void quit() {
        // The pressed state is shown before the app is destroyed.
        this.pulseFlag((short)2565);
        GameCanvas.motoId.destroyApp(true);
    }
    
    private void closeExitConfirm() {
        this.pulseFlag((short)2566);
        GameCanvas.paused = false;
        this.requestRepaint();
    }
    
    public final int getBufferWidth() {
        return this.areaWidth;
    }
    
    public final int getBufferHeight() {
        return this.areaHeight;
    }
    
    public final void paint(final Graphics graphics) {
        if (!super.isShown()) {
            return;
        }
        Highlighter.getInstance().clear();
        if (GameCanvas.buffer == null) {
            this.drawScreen(graphics);
            return;
        }
        final int width = this.getWidth();
        final int height = this.getHeight();
        graphics.setColor(0);
        // Borders outside the area are painted black. On a 240-wide canvas with offsetX 32, the
        // rectangles start at x 0 (34 wide) and at x 207.
        if (GameCanvas.offsetX > 0) {
            graphics.fillRect(0, 0, GameCanvas.offsetX + 1, height);
            graphics.fillRect(width - GameCanvas.offsetX - 1, 0, width, height);
        }
        if (GameCanvas.offsetY > 0) {
            graphics.fillRect(0, 0, width, GameCanvas.offsetY + 1);
            graphics.fillRect(0, height - GameCanvas.offsetY - 1, width, height);
        }
        // The screen draws into the buffer, which is then drawn at the offsets under a clip the
        // size of the area.
        this.drawScreen(GameCanvas.buffer.getGraphics());
        graphics.setClip(GameCanvas.offsetX, GameCanvas.offsetY, this.getBufferWidth(), this.getBufferHeight());
        // The clip is reset to the full canvas afterwards.
        graphics.drawImage(GameCanvas.buffer, GameCanvas.offsetX, GameCanvas.offsetY,
                Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, width, height);
    }
    
    public final void setArea(final int width, final int height) {
        areaWidth = width;
        areaHeight = height;
        // The offsets centre a width by height area: a canvas 240 wide with an area 176 wide
        // gives offsetX 32. They are negative when the area is larger than the canvas.
        GameCanvas.offsetX = (this.getWidth() - width) / 2;
        GameCanvas.offsetY = (this.getHeight() - height) / 2;
        // A buffer is created only when the area differs from the canvas size, and only once. A
        // later setArea with another size keeps the first buffer.
        if (GameCanvas.offsetX != 0 || GameCanvas.offsetY != 0) {
            if (GameCanvas.buffer == null) {
                GameCanvas.buffer = Image.createImage(width, height);
            }
        }
    }
    
    public static boolean isAreaTooLarge() {
        // A negative offset means the area is larger than the canvas in that direction.
        return GameCanvas.offsetX < 0 || GameCanvas.offsetY < 0;
    }
    
    static {
        GameCanvas.offsetX = 0;
        GameCanvas.offsetY = 0;
        GameCanvas.loadingScreenClass = null;
        GameCanvas.trackListScreenClass = null;
    }
}
