package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * This class handles the management of a table-like entity.  The "list2"
 * component is container which contains an ordered list of items which are
 * intended to be either independently selected and browsed or exclusively
 * selected.
 */
public final class ItemList2 {

	/** Element which contains this component.	 */
	private Element owner;

	/** Items in this list	 */
	public Vector items;

	/** Table of selected item keys	 */
	private Hashtable selectionStates;

	public FontSpec primaryStyle;
	public FontSpec secondaryStyle;
	public FontSpec tertiaryStyle;
	public FontSpec widestStyle;

	/** Reference size which relative sizes are computed from	 */
	public int viewWidth;

	/** Currently-selected item (for single-selections only)	 */
	public int selectedIndex;
	
	/** Key value of selected item	 */
	private short selectedKey;
	
	/** Number of items which can be seen at any given time (0 for all)	 */
	private int visibleCount;
	
	/** First item which is currently displayed (for scrolling)	 */
	private int scrollOffset;
	
	public int normalCursorAnchor;
	
	public int focusCursorAnchor;

	private int cursorWidth;

	private ArchiveEntry normalCursorData;
	public Image normalCursor;
	private ArchiveEntry focusCursorData;
	public Image focusCursor;
	private ArchiveEntry buttonUnselectedData;
	public Image buttonUnselected;
	private ArchiveEntry buttonSelectedData;
	public Image buttonSelected;

	public int buttonOffsetY;

	private byte heightType;
	private int heightValue;
	private byte widthType;
	private int widthValue;

	public boolean showButtons;

	public int rowHeight;

	public boolean wrapAround;

	public int[] backgroundPixels = null;

	private boolean multiSelect;

	/**
	 * The width argument is stored as viewWidth, the reference for every percentage size below.
	 */
	public ItemList2(Element owner, Resources resources, DataInputStream input, int width, Hashtable selectionStates) throws IOException {
		this.owner = owner;
		this.viewWidth = width;
		this.selectionStates = selectionStates;

		this.multiSelect = false;
		
		// read the size of the list
		heightType = input.readByte();
		switch(heightType) {
    	case 0:
    	case 1: 
			heightValue = input.readShort();
    		break;
    	case 2:
    		heightValue = 0;
			break;
		}
		
		widthType = input.readByte();
		switch(widthType) {
    	case 0:
    	case 1: 
			widthValue = input.readShort();
    		break;
    	case 2:
    		widthValue = 0;
			break;
		}
		
		primaryStyle = resources.getFontSpec(input.readByte());
		secondaryStyle = resources.getFontSpec(input.readByte());
		tertiaryStyle = resources.getFontSpec(input.readByte());
		
	    // The widest of the three styles is used to wrap and size every item.
	    widestStyle = primaryStyle;
		// Use a representative set of characters - many environments are multi-font
		String measureString = "the quick brown fox jumped over the lazy dog?!0123456789";
		// padX is counted on both sides.
		int maxWidth = primaryStyle.createFont().stringWidth(measureString) + (2 * primaryStyle.padX);
		// Multi-metric fonts have much larger variance and span
		int newMaxWidth = secondaryStyle.createFont().stringWidth(measureString) + (2 * secondaryStyle.padX);
		if (newMaxWidth > maxWidth) {
		    widestStyle = secondaryStyle;
			maxWidth = newMaxWidth;
		}
		// Multi-metric fonts have much larger variance and span
		newMaxWidth = tertiaryStyle.createFont().stringWidth(measureString) + (2 * tertiaryStyle.padX);
		if (newMaxWidth > maxWidth) {
		    widestStyle = tertiaryStyle;
		}
		
        boolean cursorUseWidth = false;
        int cursorMax = 0;

		// Reference type 0 carries a short resource group index, and 15 means none. Any other type
		// aborts, since the following bytes could not be placed.
		byte cursorType = input.readByte();
		switch(cursorType) {
    	case 0:
    		normalCursorData = resources.getArchiveEntry(input.readShort());
			normalCursor = normalCursorData.createImage();
			if (normalCursor.getWidth() > 0)
			    cursorMax = normalCursor.getWidth();
			cursorUseWidth = true;
    		break;
    	case 15:
    		// no cursor
			break;
		default:
			throw new IOException("unknown Normal Cursor href type 0x" + Integer.toHexString(cursorType));
		}
		
		cursorType = input.readByte();
		switch(cursorType) {
    	case 0:
    		focusCursorData = resources.getArchiveEntry(input.readShort());
			focusCursor = focusCursorData.createImage();
            if (focusCursor.getWidth() > cursorMax)
                cursorMax = focusCursor.getWidth();
			cursorUseWidth = true;
    		break;
    	case 15:
    		// no cursor
			break;
		default:
			throw new IOException("unknown Focus Cursor href type 0x" + Integer.toHexString(cursorType));
		}
		
		cursorType = input.readByte();
		int declaredWidth = 0;
		switch(cursorType) {
    	// Type 0 is absolute and type 1 is a percentage of viewWidth: 240 at 25 gives 60. Type 15
    	// means none.
    	case 0: 
    		declaredWidth = input.readShort();
    		break;
    	case 1: 
    		declaredWidth = (viewWidth * input.readShort() / 100);
    		break;
    	case 15:
    		break;
		default:
			throw new IOException("unknown Cursor Width type 0x" + Integer.toHexString(cursorType));
		}
		// The declared width only applies when a cursor image exists, and it can only widen the
		// slot.
		if (cursorUseWidth && declaredWidth > cursorMax) {
		    cursorMax = declaredWidth;
		}
		cursorWidth = cursorMax;
        // The cursor anchors, visibleCount and buttonOffsetY are signed bytes.
        normalCursorAnchor = input.readByte(); 
        focusCursorAnchor = input.readByte(); 
        // draw selection buttons beside list items
        showButtons = input.readBoolean();
        wrapAround = input.readBoolean();
        visibleCount = input.readByte();
		cursorType = input.readByte();
		switch(cursorType) {
    	case 0:
    		buttonUnselectedData = resources.getArchiveEntry(input.readShort());
			buttonUnselected = buttonUnselectedData.createImage();
    		break;
    	case 15:
    		// no button image
			break;
		default:
			throw new IOException("unknown btn unsel href type 0x" + Integer.toHexString(cursorType));
		}
		cursorType = input.readByte();
		switch(cursorType) {
    	case 0:
    		buttonSelectedData = resources.getArchiveEntry(input.readShort());
			buttonSelected = buttonSelectedData.createImage();
    		break;
    	case 15:
    		// no button image
			break;
		default:
			throw new IOException("unknown btn sel href type 0x" + Integer.toHexString(cursorType));
		}
		buttonOffsetY = input.readByte();
		// Compute the space that must be reserved for the buttons
		int buttonWidth = 0;
		if (showButtons) {
			if (buttonSelected != null) {
				// Reserved room is half the image width plus 16; a 24-pixel image gives 28.
				buttonWidth = Math.max(0, buttonSelected.getWidth() / 2 + 16);
			}
			if (buttonUnselected != null) {
				buttonWidth = Math.max(buttonWidth, buttonUnselected.getWidth() / 2 + 16);
			}
		}

		// Compute the height of each row based on the cursors and button sizes
		int tallest = 0;
		if (normalCursor != null) {
			tallest = normalCursor.getHeight();
		}
		if (focusCursor != null) {
			tallest = Math.max(focusCursor.getHeight(), tallest);
		}
		// Button images affect row height only when buttons are shown and an image exists.
		if (buttonWidth > 0) {
			if (buttonSelected != null) {
				tallest = Math.max(buttonSelected.getHeight(), tallest);
			}
			if (buttonUnselected != null) {
				tallest = Math.max(buttonUnselected.getHeight(), tallest);
			}
		}
		rowHeight = tallest;
		
		reset();
	}

	/**
	 * Reset the "scrolled" and "selected" indexes
	 */
	public final void reset() {
        selectedKey = -1;
        scrollOffset = 0;
        selectedIndex = 0;
	}

	/**
	 * Set the selection to the given item - and center it
	 * @param index Index of the item to select
	 */
	private void selectIndex(int index) {
		// if we are a scrolling box - keep item in the middle
		if (visibleCount > 0) {
			// if too close to first visible part then back up to next group
			int start = index - visibleCount / 2;
			if (start < 0)
				start = 0;
			else {
				while (start > 0) {
					// if we wouldn't hit the end - end loop
					if (start + visibleCount <= items.size())
						break;
					// no room - back off one
					start--;
				}
			}
			scrollOffset = start;
		}
		selectedIndex = index;
	}
	
	/**
	 * Select the element with the given key ({@link Element#key})
	 * @param key Key attribute of Element
	 */
	public final void selectByKey(short key) {
		// With no matching key the selection is unchanged.
		for (int i = 0; i < items.size(); i++) {
			Element element = (Element)items.elementAt(i);
			if (element.key == key) {
				selectIndex(i);
				return;
			}
		}
	}

	/**
	 * Return the index of the first visible item
	 */
	public final int getScrollOffset() {
        if (visibleCount != 0)
    		return scrollOffset;
        return 0;
	}

	/**
	 * Get number of visible items
	 */
	public final int getVisibleCount() {
        if (visibleCount != 0)
    		return Math.min(visibleCount, items.size());
        return items.size();
	}

	/**
	 * Return the key value of the item at the current selection index.
	 * @return Key value of selected item
	 */
	public final short getSelectedKey() {
		// Requires loaded items and selectedIndex within range.
		return ((Element)items.elementAt(selectedIndex)).key;
	}

	public final int getCursorSlotWidth() {
		if (cursorWidth < 1)
			return 0;
		// The slot adds a 4-pixel margin. A cursor width below 1 gives no slot.
		return cursorWidth + 4;
	}

	/**
	 * Load the children of the owner element as the list items
	 */
	public final void loadItems() {
		Element[] children = owner.children;
		int count = children.length;
		// This is a new Vector holding the owner's children, so removals here leave owner.children
		// untouched.
		items = new Vector(count);
		for (int i = 0; i < count; i++) {
			Element child = children[i];
			items.addElement(child);
		}
		layout();
	}

	/**
	 * Remove the given entry from the list
	 * 
	 * @param key Key of element to remove
	 */
	public final void removeByKey(short key) {
		Vector out = items;
		for (int i = 0; i < out.size(); i++) {
			Element element = (Element) out.elementAt(i);
			if (element.key == key) {
				out.removeElementAt(i);
				// the selection keeps its item, or moves up when the last item goes
				if (selectedIndex > i || (selectedIndex == out.size() && i > 0))
					selectIndex(selectedIndex - 1);
				layout();
				return;
			}
		}
	}

	private void layout() {
		// Nothing to do if the items aren't loaded
		if (items == null)
			return;

		int cursorSlot = Math.max(getCursorSlotWidth(), 0);

		Vector lines = new Vector();
		boolean firstIsSmall = true;
		int navigationCount = items.size();
		int maxLineWidth = 0;
		int height = 0;

		// Space available for the list (98% of the reference size if not fixed)
		int listHeight = getHeightLimit();
		if (listHeight == Integer.MIN_VALUE) {
			listHeight = viewWidth * 98 / 100;
		}

		// Example: 235 minus 2 * 2 owner padX is 231, minus 2 * 3 widest padX is 225, minus a
		// 14-pixel slot is 211.
		int maxListHeight = listHeight - (2 * owner.getStyle().padX);
		int maxItemWidth = maxListHeight - (2 * widestStyle.padX);
		int maxTextWidth = maxItemWidth - cursorSlot;

		// NOTE: Have two passes - first to find the widest item, then to
		//  store the wrapped lines and sizes of every item
		for (int pass = 0; pass < 2; pass++) {
			Enumeration e = items.elements();
			int innerWidth = 0;
			while (e.hasMoreElements()) {
				Element element = (Element)e.nextElement();

				// The vector is cleared per item because measureWrappedWidth measures everything
				// in it.
				lines.removeAllElements();
				String text = null;
				if (element.asset == null) {
					// Without an asset, content must be a String.
					text = TextUtil.substituteVariables((String)element.content, selectionStates);
				} else {
					text = TextUtil.substituteVariables(element.asset.readString(), selectionStates);
				}

				// Now break up the string according to the bounding area
				int textWidth = TextUtil.measureWrappedWidth(lines, text,
						widestStyle.createFont(), maxTextWidth);
				int itemWidth = textWidth + (2 * widestStyle.padX);
				int itemHeight = (lines.size() * widestStyle.getInkHeight()) + (2 * widestStyle.padY);

				if (pass == 1) {
					element.lines = new String[lines.size()];
					lines.copyInto(element.lines);
					element.width = itemWidth;
					element.height = itemHeight;
				}

				if (pass == 0) {
					// Track the widest item
					if (itemWidth > innerWidth) {
						innerWidth = itemWidth;
					}
				} else {
					if (itemWidth > maxLineWidth)
						maxLineWidth = itemWidth;

					// A scrolling list reserves room for visibleCount rows of the first item
					if (firstIsSmall) {
						// Is the row taller than the natural row height?
						int taller = Math.max(itemHeight, rowHeight);
						if (visibleCount >= 1 && visibleCount < navigationCount)
							height += taller * visibleCount;
						else
							height += taller;

						if (visibleCount >= 1 && visibleCount < navigationCount)
							firstIsSmall = false;
					}
				}
			}
			if (pass == 0) {
				// If we would shrink for this set of rows, do it
				if (innerWidth < maxTextWidth)
					maxTextWidth = innerWidth;
			}
		}

		int width;
		// Type 15 sizes to content, widened to the height fields' value unless heightType is also
		// 15.
		if (widthType == 15) {
			int textWidth;
			if (heightType != 15) {
				int contentWidth;
				if (heightType == 1) {
					contentWidth = viewWidth * heightValue / 100;
				} else {
					contentWidth = heightValue;
				}
				textWidth = Math.max(maxLineWidth, contentWidth);
			} else {
				textWidth = maxLineWidth;
			}
			int innerWidth = textWidth + (2 * owner.getStyle().padX);
			width = innerWidth + cursorSlot;
		} else {
			if (widthType == 1) {
				width = viewWidth * widthValue / 100;
			} else {
				width = widthValue;
			}
		}
		// padY is added above and below.
		height += 2 * owner.getStyle().padY;

		owner.width = width;
		owner.height = height;
		// In debug mode backgroundPixels keeps its previous value.
		if (!Element.getDebugMode()) {
			int background = owner.getStyle().listBackground;
			if (background != 0) {
				// One int per pixel: 100 by 80 gives 8000.
				int[] rgb = new int[width * height];
				for (int i = 0; i < rgb.length; i++) {
					rgb[i] = background;
				}
				backgroundPixels = rgb;
			} else {
				backgroundPixels = null;
			}
		}
	}

	public final boolean handleKey(int keyCode) {
		boolean handled = false;
		boolean scrollable = visibleCount > 0;
		switch (keyCode) {
		// At either end the key is not handled and false is returned.
		case Canvas.UP:
			if (selectedIndex > 0) {
				// Is the list scrolling?
				if ((scrollable) && (selectedIndex == scrollOffset))
					scrollOffset--;
				selectedIndex--;
				handled = true; 
			}
			break;
		case Canvas.DOWN:
			if (selectedIndex < items.size() - 1) {
				// Is the list scrolling?
				if ((scrollable) && (selectedIndex == scrollOffset + (visibleCount - 1)))
					scrollOffset++;
				selectedIndex++;
				handled = true;
			}
			break;
		case Canvas.FIRE:
			{
				// This local holds the selected element's key, not an index.
				int selectedIndex = getSelectedKey();
				Short keyObj = new Short((short) selectedIndex);
				// Multi-select toggles the key. Single select removes the previous key before
				// marking the new one.
				if (multiSelect) {
					if (selectionStates.containsKey(keyObj)) {
						selectionStates.remove(keyObj);
					} else {
						selectionStates.put(keyObj, Boolean.TRUE);
					}
				} else {
					// deselect the previous selected selection
					if (this.selectedKey != -1) {
						Short key = new Short(this.selectedKey);
						selectionStates.remove(key);
					}
					this.selectedKey = (short) selectedIndex;
					selectionStates.put(keyObj, Boolean.TRUE);
				}
				handled = true;
			}
			break;
		}

		return handled;
	}

	/**
	 * Type 15 gives MIN_VALUE (no limit), type 1 a percentage of viewWidth, and anything else the
	 * absolute value.
	 */
	public final int getHeightLimit() {
		int out;
		if (widthType == 15) {
			out = Integer.MIN_VALUE;
		} else if (widthType == 1) {
			out = viewWidth * widthValue / 100;
		} else {
			out = widthValue;
		}
		return out;
	}

	/**
	 * Full image width, unlike the halved width reserved in the constructor.
	 */
	public final int getButtonWidth() {
		int btnWidth = 0;
		if (buttonSelected != null)
			btnWidth = buttonSelected.getWidth();
		if (buttonUnselected != null)
			btnWidth = Math.max(btnWidth, buttonUnselected.getWidth());
		return btnWidth;
	}
}
