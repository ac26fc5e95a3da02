package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * This class provides a common set of general-purpose text manipulation
 * utility functions.
 */
public final class TextUtil {
	/**
	 * When set, words starting with a character at or above U+0100 may be broken
	 * at any character; when clear, only words wider than the line are broken.
	 */
	private static boolean breakWideWords = false;

	public static void setBreakWideWords(boolean on) {
		breakWideWords = on;
	}

	/**
	 * Determine if an integer alignment field has a particular flag raised.
	 * @param align Alignment field which contains some flags
	 * @param flag Flag to search for
	 * @return true if the field has the flag set present.
	 */
	public static boolean hasFlag(int align, int flag) {
		// Every bit of flag must be set. A flag of 0 always matches.
		if ((align & flag) == flag)
			return true;
		return false;
	}

	/**
	 * LEFT is tested before RIGHT, so a field with both behaves as LEFT. With left 10, bounds 100
	 * and width 20: LEFT gives 30, RIGHT 90, neither 60.
	 */
	public static int alignHorizontal(int left, int align, int width, int bounds) {
		if (hasFlag(align, Graphics.LEFT))
			left += width; // offset from the left edge
		else if (hasFlag(align, Graphics.RIGHT))
			left += bounds - width; // offset from the right edge
		else
			left += bounds / 2; // center
		return left;
	}

	public static int alignVertical(int top, int align, int width, int bounds) {
		if (hasFlag(align, Graphics.TOP))
			top += width; // offset from the top edge
		else if (hasFlag(align, Graphics.BOTTOM))
			top += bounds - width; // offset from the bottom edge
		else
			top += bounds / 2; // center
		return top;
	}

	/**
	 * Look for a key in the given table and return its value.
	 * @param properties Table to search for the key in
	 * @param key Key to look up
	 * @param want Class the value must have
	 * @return Whatever object was stored under the key, or NULL if nothing of that class is stored.
	 * @throws Error if the table is null (programmer misuse)
	 */
	public static Object getProperty(Hashtable properties, short key, Class want) {
		// A null table is treated as a caller error and raised as an Error rather than returning
		// null.
		if (properties == null) {
			throw new Error("getProperty (key 0x" + Integer.toHexString(key) + ", class "
					+ want.getName() + ") no properties provided");
		}
		Object value = properties.get(new Short(key));
		if (value == null)
			return null;
		// The class must match exactly, so a value of a subclass also yields null.
		if (value.getClass() != want) {
			return null;
		}
		return value;
	}

	public static Object getStringProperty(Hashtable properties, String property) {
		// There is no class check. A null table throws NullPointerException.
		Object object = properties.get(property);
		if (object == null) {
			return null;
		}
		return object;
	}

	/**
	 * Wrap the given string to fit the given width for the given font.
	 * @param output Vector which will have the wrapped lines stored in it.
	 * @param text String to wrap
	 * @param font Font to compute the wrapped lines with
	 * @param width Maximum width of the lines
	 * @return The maximum line width of the wrapped lines.
	 */
	public static int measureWrappedWidth(Vector output, String text, Font font, int width) {
		int endSep = 0;
		int length = 0;
		int breakLength = 0;
		int brk;

		do {
			// A real newline and the two-character text \n both end a line. Whichever comes first
			// wins, and length records how many characters to skip.
			brk = text.indexOf('\n', breakLength);
			int brk2 = text.indexOf("\\n", breakLength);
			if (((brk2 < brk) || (brk == -1)) && (brk2 > -1)) {
				brk = brk2;
				length = 2;
			} else {
				length = 1;
			}

			if (brk == -1)
				brk = text.length();
			String nextLine = text.substring(breakLength, brk);

			// A width of Integer.MIN_VALUE means no wrapping: each line is kept as written, blanks
			// included.
			if (width != Integer.MIN_VALUE) { // if not unconstrained
				// Blank lines become empty entries so vertical spacing survives.
				if (nextLine.trim().length() == 0)
					output.addElement("");
				else
					wrapWords(output, nextLine, font, width);
			} else {
				output.addElement(nextLine);
			}
		} while ((breakLength = brk + length) <= text.length());

		// The widest line is taken over everything in output, including lines already there before
		// the call.
		String[] lines = new String[output.size()];
		output.copyInto(lines);
		int max = 0;
		for (int i = 0; i < lines.length; ++i) {
			int w = font.stringWidth(lines[i]);
			if (w > max)
				max = w;
		}
		return max;
	}

	private static void wrapWords(Vector output, String line, Font font, int width) {
		int length = line.length();
		int space = font.charWidth(' ');
		int wordEnd;
		int lineWidth = 0;
		StringBuffer current = new StringBuffer(line.length());
		int position = 0;
		while (position < length) {
			wordEnd = line.indexOf(' ', position);
			// if no more spaces then break at end of line
			boolean foundSpace = (wordEnd >= 0);
			if (!foundSpace)
				wordEnd = length;
			String word = line.substring(position, wordEnd);
			int wordWidth = font.stringWidth(word);
			// Only the word has to fit. The space appended after it may pass width and is trimmed
			// when the line is emitted.
			if (lineWidth + wordWidth <= width) {
				// if we have room for this word on the line
				// ... then add the word and a space delimiter
				current.append(word);
				lineWidth += wordWidth;
				position = wordEnd;
				if (foundSpace) {
					current.append(' ');
					lineWidth += space;
					position++;
				}
			} else if ((width != 0 && word.length() > 0 && word.charAt(0) >= 0x100 && breakWideWords)
					|| (!breakWideWords && wordWidth > width)) {

				// ... or the word has to be broken inside, so add a single character
				// to the current line, starting a new line if it does not fit
				String character = line.substring(position, position + 1);
				wordWidth = font.stringWidth(character);
				// see if this character will fit
				if (lineWidth + wordWidth <= width)
					lineWidth += wordWidth;
				else {
					// don't have room for this character
					// start a new line
					output.addElement(current.toString().trim());
					current.setLength(0);
					lineWidth = wordWidth;
				}
				current.append(character);
				position++;
			} else {
				// not empty but time to break this line and start a new one
				output.addElement(current.toString().trim());
				current.setLength(0);
				current.append(word);
				lineWidth = wordWidth;
				position = wordEnd;
				if (foundSpace) {
					current.append(' ');
					lineWidth += space;
					position++;
				}
			}
		}
		// A trailing partial line is added only if it is not blank.
		String trimmed = current.toString().trim();
		if (trimmed.length() > 0) {
			output.addElement(trimmed);
		}
	}

	/**
	 * Replace the first occurrence of every string key of the given table
	 * with the value stored under it.
	 * @param string String to substitute variables in
	 * @param variables Table of variable names and values
	 */
	public static String substituteVariables(String string, Hashtable variables) {
		if (variables == null)
			return string;

		// Quicker - check a wild card for the first brace
		int brace = string.indexOf('{');
		if (brace < 0) {
			return string;
		}

		// Search for variable names
		String dest = string;
		Enumeration enm = variables.keys();
		while (enm.hasMoreElements()) {
			Object next = enm.nextElement();
			// Non-String keys, such as the Short selection keys, are skipped. Only the first
			// occurrence of each key is replaced, in Hashtable enumeration order.
			if (next instanceof String) {
				String strKey = (String) next;
				int start = dest.indexOf(strKey);
				if (start < 0)
					continue;
				Object value = variables.get(strKey);
				String before = dest.substring(0, start);
				String after = dest.substring(start + strKey.length());
				dest = before + String.valueOf(value) + after;
			}
		}

		return dest;
	}
}
