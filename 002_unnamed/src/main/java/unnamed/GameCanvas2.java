package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;

public abstract class GameCanvas2
extends Canvas {

	/**
	 * 9999 marks a key code as unset; mapKey, detectClear and setSoftKeys test against it.
	 */
	public int softLeftKey = 9999;
	private int negLeftKey = 9999;

	public int softRightKey = 9999;
	private int negRightKey = 9999;

	public int backKey = 9999;
	private int altBackKey = 9999;

	public int posX;
	public int posY;

	public Resources resources;
	public Hashtable attributes;

	// -----------------------------------------------------------------------

	public final void flushRepaint() {
		repaint();
		serviceRepaints();
	}

	// -----------------------------------------------------------------------

	public void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}

	/**
	 * posX and posY from setPosition become the origin of every loaded tree.
	 */
	public final Element loadResource(short id)
	throws IOException {
		return resources.loadResource(id, posX, posY);
	}

	public final Element loadResourceAttributed(short id)
	throws IOException {
		return resources.loadResourceWith(id, posX, posY, attributes);
	}

	public final Element loadResourceWith(short id, Hashtable hashtable)
	throws IOException {
		return resources.loadResourceWith(id, posX, posY, hashtable);
	}

	// -----------------------------------------------------------------------

	// Probes the device's key names to find its soft and back key codes.
	public final void detectSoftKeys() {
		// Soft keys and negated codes are reset before probing, but back keys are not, so a
		// repeated call keeps earlier back-key results.
		setSoftKeys(9999, 9999, false);
		try { detectSend(); } catch (Throwable e) {}
		try { detectEnd(); } catch (Throwable e) {}
		try { detectClear(); } catch (Throwable e) {}
		// The first probe that finds "SOFT" in a key name wins and returns. Each probe has its own
		// try, because getKeyName may throw for codes the device lacks.
		try { if (detectDualSoftKeys()) return; } catch (Throwable e) {}
		try { if (detectSoftKey(-6, -7)) return; } catch (Throwable e) {}
		try { if (detectSoftKey(-21, -22)) return; } catch (Throwable e) {}
		try { if (detectSoftKey(21, 22)) return; } catch (Throwable e) {}
		// Fallback when no probed key name mentions SOFT.
		setSoftKeys(-6, -7, false);
	}

	private void detectSend() {
		String name = getKeyName(-10).toUpperCase();
		if (name.indexOf("SEND") >= 0) return;
		else if (name.indexOf("CALL") >= 0) return;
	}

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

	private void detectClear() {
        String name = getKeyName(-8).toUpperCase();
        if (name.indexOf("CLEAR") >= 0) {
			// CLEAR fills only back keys still unset, so detectEnd must run first for its result
			// to take precedence.
			if (backKey == 9999) backKey = -8;
			if (altBackKey == 9999) altBackKey = -8;
        }
	}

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

		// Every call in this class passes false, so the negated codes stay 9999 and mapKey returns
		// its input.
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
		// Exact soft-key codes pass through. With negation enabled and left key -6, code 6 maps to
		// -6.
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
		// attributes must be assigned before this or the setters are used.
		attributes.clear();
	}

	public final void setAttribute(String name, Object value) {
		// A null value removes the name, since Hashtable rejects null values.
		if (value == null)
		attributes.remove(name);
		else
		attributes.put(name, value);
	}

	public final void setShortAttribute(short id, Object value) {
		Short key = new Short(id);

		if (value == null)
		attributes.remove(key);
		else
		attributes.put(key, value);
	}

	public final void setAttributeAndRepaint(short id, Object value) {
		setShortAttribute(id, value);
		flushRepaint();
		// Two flushed repaints 25 ms apart let the value be painted before pulseFlag clears it.
		try { Thread.sleep(25); } catch (Throwable e) {}
		flushRepaint();
	}

	public final void pulseFlag(short id) {
		setAttributeAndRepaint(id, Boolean.TRUE);
		// The flag is removed without a repaint, so its cleared state shows only on the next
		// paint.
		setShortAttribute(id, null);
	}

}
