/*
 * Lays out the owner element's children as table rows whose own children are the cells. Column
 * widths come from cell content and optional fixed widths, and the owner's height is set from the
 * summed row heights. Calls run in order: the constructor reads the column count and auto-width
 * flag, readDimensions allocates the arrays, readColumnSettings may follow, then loadItems or
 * removeItem run relayout. Option-group cells are selectable, and the selected one is marked by
 * mapping its key to true in bindings, which move shifts. With auto-width, tickScroll and
 * getScrollShift slide cells whose text is wider than the cell.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public final class ListLayout
{
    public Element owner;
    public Vector items;
    public Hashtable bindings;
    private Vector selectable;
    public int rowCount;
    public int columnCount;
    private boolean autoWidth;
    /**
     * Set when any cell's text is wider than its cell; relayout never clears it.
     */
    public boolean overflowed;
    private int[] rowHeights;
    private int[] columnWidths;
    private boolean[] columnFixed;
    /**
     * Holds -1 for a cell not yet sized during relayout, and the final pixel width afterwards.
     */
    private int[][] cellSizes;
    private int[] fixedWidths;
    private int[][] cellMinWidths;
    public int totalHeight;
    private int selectedIndex;
    public boolean hasFocus;
    public int scrollDelay;
    public int scrollSpeed;
    private boolean[] scrolling;
    private int[] scrollOffset;
    private int[] scrollMax;
    private int[] scrollCountdown;
    /**
     * For each row and column, the number of pixels by which a cell's text exceeds its width;
     * scrollMax holds the largest value per column.
     */
    private int[][] scrollExtent;

    public ListLayout(final Element owner, final DataInputStream dataInputStream) throws IOException {
        this.fixedWidths = null;
        this.owner = owner;
        // scrollDelay counts the tickScroll calls spent paused before a scroll starts and after it
        // ends.
        this.scrollDelay = 20;
        this.overflowed = false;
        this.columnCount = dataInputStream.readByte();
        // A byte of 1 turns auto-width on; any other value leaves it off, and the scroll arrays
        // then stay null.
        this.autoWidth = (dataInputStream.readByte() == 1);
    }

    public final void readDimensions(final DataInputStream dataInputStream) throws IOException {
        // relayout indexes these arrays by position in items, so the item list must not have more
        // entries than rowCount.
        this.rowCount = dataInputStream.readByte();
        this.rowHeights = new int[this.rowCount];
        this.columnWidths = new int[this.columnCount];
        this.cellSizes = new int[this.rowCount][this.columnCount];
        if (this.autoWidth) {
            this.scrolling = new boolean[this.columnCount];
            this.scrollOffset = new int[this.columnCount];
            this.scrollMax = new int[this.columnCount];
            this.scrollCountdown = new int[this.columnCount];
            this.scrollExtent = new int[this.rowCount][this.columnCount];
        }
        this.selectable = new Vector(0);
        this.hasFocus = false;
    }

    public final void readColumnSettings(final DataInputStream dataInputStream) throws IOException {
        this.fixedWidths = new int[this.columnCount];
        this.columnFixed = new boolean[this.columnCount];
        // Each entry is a unit byte, then a short width when the unit is 0 or 1, then a boolean
        // fixed flag; columns without an entry keep width 0.
        for (int count = dataInputStream.readByte(), i = 0; i < count; ++i) {
            final byte unit = dataInputStream.readByte();
            int width = 0;
            switch (unit) {
                case 0: {
                    width = dataInputStream.readShort();
                    break;
                }
                // Example: 25 percent of an owner 240 pixels wide gives 60; the owner's width must
                // already be set when this runs.
                case 1: {
                    // percentage of the owner's width
                    width = dataInputStream.readShort() * this.owner.width / 100;
                    break;
                }
            }
            // A width of 0, which any other unit also yields, marks a column that relayout gives
            // the leftover width.
            this.fixedWidths[i] = width;
            this.columnFixed[i] = dataInputStream.readBoolean();
        }
    }

    public final int getRowHeight(final int row) {
        return this.rowHeights[row];
    }

    public final boolean isColumnFixed(final int column) {
        // Before readColumnSettings runs, no column counts as fixed.
        if (this.columnFixed == null) {
            return false;
        }
        return this.columnFixed[column];
    }

    public final int getCellSize(final int row, final int column) {
        return this.cellSizes[row][column];
    }

    public final short getSelectedId() {
        // Reads the element at selectedIndex in the selectable list, so at least one option-group
        // cell must exist.
        return ((Element) this.selectable.elementAt(this.selectedIndex)).key;
    }

    private Short selectedKey() {
        // Boxing the key lets it serve as a Hashtable key in bindings.
        return new Short(this.getSelectedId());
    }

    public final void loadItems() {
        // Each child of the owner becomes one row, in order, replacing any earlier list.
        final Element[] children = this.owner.children;
        final int length = children.length;
        this.items = new Vector(length);
        for (int i = 0; i < length; ++i) {
            this.items.addElement(children[i]);
        }
        this.relayout();
    }

    public final void removeItem(final short key) {
        final Vector items = this.items;
        // Only the first row with the key is removed, followed by a relayout; when no row matches,
        // nothing changes.
        for (int i = 0; i < items.size(); ++i) {
            if (((Element) items.elementAt(i)).key == key) {
                items.removeElementAt(i);
                this.relayout();
                break;
            }
        }
    }

    public final void relayout() {
        if (this.items == null) {
            return;
        }
        // the old selection is unmarked, as move does, since the selection starts again below
        if (this.hasFocus) {
            this.bindings.remove(this.selectedKey());
        }
        // Per-cell minimum widths are kept only with auto-width, where they decide which cells
        // must scroll.
        this.cellMinWidths = (this.autoWidth ? new int[this.rowCount][this.columnCount] : null);
        for (int i = 0; i < this.rowCount; ++i) {
            this.rowHeights[i] = 0;
            for (int j = 0; j < this.columnCount; ++j) {
                this.cellSizes[i][j] = -1;
                if (this.autoWidth) {
                    this.cellMinWidths[i][j] = 0;
                    this.scrollExtent[i][j] = 0;
                }
            }
        }
        for (int k = 0; k < this.columnCount; ++k) {
            this.columnWidths[k] = 0;
            if (this.autoWidth) {
                this.scrolling[k] = false;
                this.scrollOffset[k] = 0;
                this.scrollMax[k] = 0;
                this.scrollCountdown[k] = this.scrollDelay;
            }
        }
        int maxFullHeight = 0;
        this.selectable.removeAllElements();
        for (int rowIndex = 0; rowIndex < this.items.size(); ++rowIndex) {
            final Element row = (Element) this.items.elementAt(rowIndex);
            final Element[] children = row.children;
            // A wrapped row lays out only its first child, which spans the owner's full width;
            // other rows lay out one child per column.
            for (int cellCount = row.wrapped ? 1 : this.columnCount, col = 0; col < cellCount; ++col) {
                final Element cell = children[col];
                final byte type = cell.type;
                // Empty cells take no space and never affect widths or heights.
                if (type != Element.TAG_EMPTY) {
                    int width = cell.width;
                    int height = cell.height;
                    switch (type) {
                        case Element.TAG_TEXT_CELL: {
                            int maxWidth = 0;
                            final Font font = cell.getStyle().createFont();
                            final String[] lines = cell.lines;
                            for (int lineIndex = 0; lineIndex < lines.length; ++lineIndex) {
                                final int stringWidth;
                                if ((stringWidth = font.stringWidth(TextUtil.substituteVariables(lines[lineIndex], this.bindings))) > maxWidth) {
                                    maxWidth = stringWidth;
                                }
                            }
                            // Text width is the widest line after variable substitution plus twice
                            // the style's padX.
                            width = maxWidth + cell.getStyle().padX * 2;
                            if (this.autoWidth) {
                                this.cellMinWidths[rowIndex][col] = width;
                                break;
                            }
                            break;
                        }
                        case Element.TAG_IMAGE_CELL: {
                            // A full-clip image adds nothing to its row height; only the tallest
                            // such image is kept, as a floor for the total height.
                            if (cell.fullClip) {
                                if (height > maxFullHeight) {
                                    maxFullHeight = height;
                                }
                                height = 0;
                                break;
                            }
                            break;
                        }
                        case Element.TAG_OPTION_GROUP: {
                            // Option groups are collected in row order and then column order,
                            // which is the order move walks.
                            this.selectable.addElement(cell);
                            break;
                        }
                    }
                    if (row.wrapped) {
                        // Wrapped cells take the owner's width and do not widen any column.
                        this.cellSizes[rowIndex][col] = this.owner.width;
                    }
                    else if (width > this.columnWidths[col]) {
                        this.columnWidths[col] = width;
                    }
                    if (height > this.rowHeights[rowIndex]) {
                        this.rowHeights[rowIndex] = height;
                    }
                }
            }
            // A row with no sized cell falls back to the row element's own height or, if that is
            // not positive, to FontSpec.heightOf(1), the plain medium-size ink height.
            if (this.rowHeights[rowIndex] == 0) {
                final int rowHeight = row.height;
                this.rowHeights[rowIndex] = ((rowHeight > 0) ? rowHeight : FontSpec.heightOf(1));
            }
        }
        // usedWidth sums the columns that keep their own width. With fixed widths, these are the
        // columns with a nonzero setting, each widened to at least its content width; otherwise
        // they are all columns but the last.
        int usedWidth = 0;
        if (this.fixedWidths != null) {
            for (int col = 0; col < this.columnCount; ++col) {
                final int fixedWidth;
                if ((fixedWidth = this.fixedWidths[col]) != 0) {
                    if (fixedWidth > this.columnWidths[col]) {
                        this.columnWidths[col] = fixedWidth;
                    }
                    usedWidth += this.columnWidths[col];
                }
            }
        }
        else {
            for (int col = 0; col < this.columnCount - 1; ++col) {
                usedWidth += this.columnWidths[col];
            }
        }
        // Every flexible column gets this same leftover. Example: an owner 240 wide with content
        // widths 50 and 30 and no settings gives usedWidth 50, so the last column gets 190;
        // settings {60, 0} give column 0 max(60, 50) = 60, and column 1 gets 180.
        final int remaining = this.owner.width - usedWidth;
        for (int rowIndex = 0; rowIndex < this.items.size(); ++rowIndex) {
            for (int col = 0; col < this.columnCount; ++col) {
                int cellWidth;
                if (this.cellSizes[rowIndex][col] != -1) {
                    cellWidth = this.cellSizes[rowIndex][col];
                }
                else {
                    cellWidth = this.columnWidths[col];
                    if (this.fixedWidths != null) {
                        if (this.fixedWidths[col] == 0) {
                            cellWidth = remaining;
                        }
                    }
                    else if (col == this.columnCount - 1) {
                        cellWidth = remaining;
                    }
                }
                // A cell whose text needs more than its width turns scrolling on for its column;
                // text 220 wide in the 190-pixel cell above gives an overflow of 30.
                if (this.autoWidth && this.cellMinWidths[rowIndex][col] > cellWidth) {
                    final int overflow = this.cellMinWidths[rowIndex][col] - cellWidth;
                    this.scrolling[col] = true;
                    this.overflowed = true;
                    this.scrollExtent[rowIndex][col] = overflow;
                    if (overflow > this.scrollMax[col]) {
                        this.scrollMax[col] = overflow;
                    }
                }
                // For a wrapped row only column 0 was preset; its other columns receive ordinary
                // column widths here.
                this.cellSizes[rowIndex][col] = cellWidth;
            }
        }
        final Vector vector = new Vector();
        for (int rowIndex = 0; rowIndex < this.items.size(); ++rowIndex) {
            final Element row = (Element) this.items.elementAt(rowIndex);
            final Element[] children = row.children;
            for (int cellCount = row.wrapped ? 1 : this.columnCount, col = 0; col < cellCount; ++col) {
                final Element cell;
                // Wrapped text is re-split at the final cell width. Only two or more lines raise
                // the row height, to lines times font height plus twice padY.
                if ((cell = children[col]).type == Element.TAG_TEXT_CELL && cell.wrapped) {
                    // Wrapping starts from the cell's asset text with variables substituted, not
                    // from the earlier lines; cell.lines is replaced only when the split yields
                    // two or more lines.
                    final String text = TextUtil.substituteVariables(cell.asset.readString(), this.bindings);
                    vector.removeAllElements();
                    TextUtil.measureWrappedWidth(vector, text, cell.getStyle().createFont(), this.cellSizes[rowIndex][col]);
                    final int size;
                    if ((size = vector.size()) >= 2) {
                        // totalHeight serves only as scratch here; it is recomputed from the row
                        // heights below.
                        this.totalHeight = size * cell.getStyle().createFont().getHeight() + 2 * cell.getStyle().padY;
                        vector.copyInto(cell.lines = new String[size]);
                        if (this.totalHeight > this.rowHeights[rowIndex]) {
                            this.rowHeights[rowIndex] = this.totalHeight;
                        }
                    }
                }
            }
        }
        this.totalHeight = 0;
        for (int rowIndex = 0; rowIndex < this.items.size(); ++rowIndex) {
            this.totalHeight += this.rowHeights[rowIndex];
        }
        // Example: rows of 20 and 30 give 50, but a full-clip image 80 high raises it to 80; the
        // owner then gets 80 plus twice its padY.
        if (maxFullHeight > this.totalHeight) {
            this.totalHeight = maxFullHeight;
        }
        this.owner.height = this.totalHeight + this.owner.getStyle().padY * 2;
        // Focus needs both a selectable cell and a bindings table; the first selectable cell is
        // then marked, so each relayout resets the selection to the top.
        if (this.hasFocus = (this.selectable.size() > 0 && this.bindings != null)) {
            this.selectedIndex = 0;
            this.bindings.put(this.selectedKey(), new Boolean(true));
        }
    }

    private int previousIndex() {
        if (this.selectedIndex < 0) {
            return -1;
        }
        // At index 0 this gives -1, so moving up from the first cell is refused.
        return this.selectedIndex - 1;
    }

    private int nextIndex() {
        if (this.selectedIndex < 0) {
            return -1;
        }
        // On the last cell there is no next index, and move leaves the selection unchanged.
        if (this.selectedIndex >= this.selectable.size() - 1) {
            return -1;
        }
        return this.selectedIndex + 1;
    }

    /**
     * The old key is removed from bindings before the new one is set, so only one key is ever
     * marked.
     */
    public final boolean move(final int direction) {
        boolean moved = false;
        if (this.hasFocus) {
            int newIndex = -1;
            // Only UP and DOWN move the selection; any other direction returns false.
            switch (direction) {
                case Canvas.UP: {
                    newIndex = this.previousIndex();
                    break;
                }
                case Canvas.DOWN: {
                    newIndex = this.nextIndex();
                    break;
                }
            }
            if (newIndex >= 0) {
                this.bindings.remove(this.selectedKey());
                this.selectedIndex = newIndex;
                this.bindings.put(this.selectedKey(), new Boolean(true));
                moved = true;
            }
        }
        return moved;
    }

    /**
     * Each scrolling column counts down scrollDelay ticks, then its offset grows by scrollSpeed
     * each tick. Example with delay 20, speed 2 and max 30: after 20 ticks the offset rises 2, 4,
     * ... 30. The next tick reaches 32, which is clamped to 30, and the countdown restarts. When
     * that countdown runs out, the offset snaps to 0 and another 20-tick wait begins.
     */
    public final void tickScroll() {
        if (!this.autoWidth) {
            return;
        }
        if (!this.overflowed) {
            return;
        }
        for (int i = 0; i < this.columnCount; ++i) {
            if (this.scrolling[i]) {
                if (this.scrollCountdown[i] > 0) {
                    // When the countdown ends with the offset already at 0, the offset stays at 0
                    // and the column enters the scrolling branch on the next tick.
                    if (--this.scrollCountdown[i] < 1 && this.scrollOffset[i] != 0) {
                        this.scrollOffset[i] = 0;
                        this.scrollCountdown[i] = this.scrollDelay;
                    }
                }
                else {
                    this.scrollOffset[i] += this.scrollSpeed;
                    if (this.scrollOffset[i] > this.scrollMax[i]) {
                        this.scrollOffset[i] = this.scrollMax[i];
                        this.scrollCountdown[i] = this.scrollDelay;
                    }
                }
            }
        }
    }

    public final int getScrollShift(final int row, final int column) {
        if (!this.autoWidth) {
            return 0;
        }
        if (!this.scrolling[column]) {
            return 0;
        }
        // Each cell stops at its own overflow: with a column offset of 25, a cell overflowing by
        // 10 shifts -10 and one overflowing by 30 shifts -25.
        return -Math.min(this.scrollOffset[column], this.scrollExtent[row][column]);
    }
}
