/*
 * Drives a loading screen that draws a backdrop, an overlay once markDone is called, and an
 * animation sprite on top. load must run before paint, tick or setState, because it fills the
 * backdrop, animation, sprite and progress messages and leaves state at -1. setState then selects
 * a message and a frame delay from getDelay, and for state 1 it swaps in a new animation. tick
 * steps the sprite, and the back or right soft key, or command 2562, skips loading through the
 * static display and app.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import motorola.motoid.MotoID;

public class LoadingScreen
extends Screen {

	private Element backdrop = null;
	private Element doneOverlay;
	private Element animation;

	private Sprite sprite;

	/**
	 * Delay handed to startTransition in state 0, derived from the animation's frame count.
	 */
	private float frameScale;

	private boolean done = false;

	private String[] progressMessages;
	/**
	 * Starts at -1 after load; getDelay maps 0 to frameScale, 1 and 2 to 5, and anything else to
	 * 0.
	 */
	private int state;

	// -----------------------------------------------------------------------

	public final void load()
	throws IOException {
		// backdrop is still null on the first load, so only the attribute is set and no relayout
		// happens.
		showProgress("");

		state = -1;

		MemoryHelper.collectGarbage();
		display.loadResourceAttributed((short) 282);
		MemoryHelper.collectGarbage();
		MemoryHelper.collectGarbage();

		try { Thread.sleep(25); } catch (Throwable e) {}

		MemoryHelper.collectGarbage();

		// setState indexes this array directly, so only states 0 to 2 get a message.
		progressMessages = new String[3];

		progressMessages[0] = MotoID.getString((short) 16387);
		progressMessages[1] = MotoID.getString((short) 16385);
		progressMessages[2] = MotoID.getString((short) 16385);

		backdrop = display.loadResourceAttributed((short) 280);
		doneOverlay = display.loadResource((short) 279);
		animation = display.loadResourceAttributed((short) 281);
		sprite = animation.findSprite();
		// The count is cast before dividing, so the division is in floating point: 11 raw frames
		// over 5 recordSeconds gives 10 / 5 = 2.0.
		frameScale = (float)(sprite.getRawFrameCount() - 1) / app.recordSeconds;
	}

	public final void advanceProgress() {
		try { showProgress(MotoID.getString((short) 16385)); }
		catch (Throwable t) { t.printStackTrace(); }

		display.flushRepaint();
	}

	public final void markDone() {
		done = true;
		display.flushRepaint();
	}

	// -----------------------------------------------------------------------

	public final void paint(Graphics g) {
		// Layers are drawn back to front, so the animation ends up above the done overlay.
		backdrop.paintLocalized(g, display.attributes);
		if (done) doneOverlay.paintLocalized(g, display.attributes);
		// animation is null after setState(1) when loading its replacement threw.
		if (animation != null) animation.paintLocalized(g, display.attributes);
	}

	// -----------------------------------------------------------------------

	private static void skipLoading() {
		display.setAttributeAndRepaint(
				(short) 2562, Boolean.TRUE);
		app.onLoadingSkipped();
	}

	public final boolean handleKey(int keyCode, int gameAction) {
		if (keyCode == display.softRightKey || keyCode == display.backKey) {
			skipLoading();
			return true;
		}

		return false;
	}

	public final boolean handleCommand(int x, int y, short command) {
		switch (command) {
			case 2562:
				skipLoading();
				return true;
		}

		return false;
	}

	// -----------------------------------------------------------------------

	public final void tick() {
		if (sprite == null) return;
		if (!display.isShown()) return;
		// In state 0 the animation holds on its last frame; in any other state nextFrame wraps
		// back to the first.
		if (state == 0 && sprite.getFrame() >= sprite.getRawFrameCount() - 1) return;

		sprite.nextFrame();
	}

	public final float getDelay() {
		if (state == 0) return frameScale;
		else if (state == 1 || state == 2) return 5;

		return 0;
	}

	public final void setState(int value) {
		state = value;

		// An index outside 0 to 2 throws here and is swallowed, leaving the progress text
		// unchanged.
		try { showProgress(progressMessages[value]); } catch (Exception e) {}

		// State 2 only changes the message; no transition is started.
		if (state == 0) {
			display.startTransition(getDelay());
		} else if (state == 1) {
			// Both are cleared first, so a failed load leaves them null and tick and paint skip
			// the animation.
			sprite = null;
			animation = null;

			try {
				animation = display.loadResourceAttributed((short) 282);
				sprite = animation.findSprite();
			} catch (Throwable e) {}

			// Runs even when the load failed, with the state 1 delay of 5.
			display.startTransition(getDelay());
		}

		display.flushRepaint();
		MemoryHelper.collectGarbage();
	}

	// -----------------------------------------------------------------------

	private void showProgress(String text)
	throws IOException {
		// Every screen reads the shared display.attributes, so the new text shows once the
		// backdrop is laid out again.
		display.setAttribute("{progress}", text);

		if (backdrop != null)
		backdrop.relayout(display.attributes);
	}

	// -----------------------------------------------------------------------

	public final boolean isActive() {
		return false;
	}

}
