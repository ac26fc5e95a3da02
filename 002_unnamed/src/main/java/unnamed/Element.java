/*
 * Builds a tree of drawable screen items from a binary layout stream and paints it with MIDP
 * Graphics. The stream constructor reads a type byte and hands off to a loader. Each loader reads
 * a fixed sequence of fields (style index, asset reference, position, extent, flags) and then
 * works out the final size. A size is either absolute, a percentage of the parent, or measured
 * from wrapped text or an image. Painting dispatches on the same type byte. Tables and lists keep
 * their layout state in a ListLayout or ItemList2 stored in content, and text can be filled from a
 * variable Hashtable both at load and at paint. The static debugMode and trackPositions switches
 * are shared by all elements, and relayout re-wraps labels from the unaligned positions and flags
 * kept at load time.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A node is either a leaf read from the stream, a group built from loaded children, or a list item
 * filled by loadLabel.
 */
public final class Element extends ResourceBase {
    /**
     * Supplies FontSpec objects through getFontSpec and ArchiveEntry assets through
     * getArchiveEntry, and is handed to every child built from the stream.
     */
    private final Resources owner;

    /**
     * Type tags are read as the first byte of each stream element, and the same value selects the
     * painter in paintItem. Rows, cells, empty items and groups have no case there and fall
     * through to painting their children.
     */
    private static final byte TAG_LABEL = 0x11;
    private static final byte TAG_PANEL = 0x12;
    private static final byte TAG_BITMAP = 0x14;
    private static final byte TAG_SPRITE = 0x15;
    private static final byte TAG_TABLE = 0x21;
    private static final byte TAG_ROW = 0x24;
    static final byte TAG_TEXT_CELL = 0x25;
    static final byte TAG_IMAGE_CELL = 0x26;
    static final byte TAG_EMPTY = 0x27;
    static final byte TAG_OPTION_GROUP = 0x31;
    private static final byte TAG_LIST = 0x32;

    /**
     * Same value as Graphics.TOP. Loaders set it on labels, and paintLines swaps it in for VCENTER
     * or BOTTOM.
     */
    private static final byte ANCHOR_TOP = 0x10;

    /**
     * Key into the variable table for paged labels: paintText reads the page number at this key
     * and the page size at this key plus one.
     */
    private static final short PAGE_CONTROL = (short) 0x7E00;

    /**
     * Marks an extent that the stream did not fix. Label loading then measures it from the wrapped
     * text, and the text wrapping limit is passed through without the padding being subtracted.
     */
    private static final int VARIABLE_EXTENT = Integer.MIN_VALUE;

    /**
     * Unit tags read before each position or extent value by readDimension and readSize.
     */
    private static final byte COORDINATE_SIZE = 0x00;
    private static final byte PERCENTAGE_SIZE = 0x01;
    private static final byte NO_SIZE = 0x02;

    /**
     * When set, paintBox draws a debug outline instead of the style's fill and border, for every
     * element at once.
     */
    private static boolean debugMode;
    /**
     * When set, image and empty-cell painting records where the item landed in screenX and
     * screenY.
     */
    private static boolean trackPositions;

    /**
     * Anchor bits as read, rewritten by the loaders after align has applied them. baseFlags keeps
     * the value as read, for relayoutSelf and for cell alignment in paintTable.
     */
    public int flags;
    private int baseFlags;

    public int posX;
    /**
     * initialX and initialY keep the position from the stream before align shifts posX and posY,
     * so relayoutSelf can align again from the same origin.
     */
    private int initialX;
    private int posY;
    private int initialY;

    public int width;
    /**
     * Width as read from the stream, before any measuring, so relayoutSelf wraps at the same limit
     * as the first load.
     */
    private int wrapWidth;
    public int height;

    /**
     * Only written while trackPositions is set.
     */
    public int screenX;
    public int screenY;

    /**
     * Matched case-insensitively by findByName. For images it is also the key used to look up a
     * replacement image in the paint table.
     */
    private String name;
    public byte type;
    /**
     * Starts at -1 for stream elements. It holds the asset id or a key read from the stream, and
     * is used for variable lookups and for Highlighter.
     */
    public short key;
    private FontSpec style;
    public String[] lines;
    public ArchiveEntry asset;
    /**
     * Holds per-type state: a Sprite, a ListLayout for tables, an ItemList2 for lists, or an Image
     * created on first paint for bitmaps and image cells.
     */
    public Object content;
    /**
     * For rows, true makes paintTable paint only the first column. Text cells also read this flag
     * from the stream.
     */
    public boolean wrapped;
    public Element[] children;
    /**
     * A label's mode byte. Value 1 enables paging in paintText when a table is given.
     */
    private byte mode;
    /**
     * Image cells only: true makes paintTable clip to a large fixed area instead of the cell
     * interior.
     */
    public boolean fullClip;

    static {
        debugMode = false;
        trackPositions = false;
    }

    /**
     * Builds a group whose box bounds all children. Example: children at (10,5) sized 20x10 and at
     * (40,0) sized 5x30 give posX 10, posY 0, right 45, bottom 30, so width 35 and height 30. type
     * stays 0, so paintItem paints the children.
     */
    public Element(Resources owner, Element[] children) {
        this.content = null;
        this.owner = owner;
        this.fullClip = false;
        this.children = children;

        this.posX = Integer.MAX_VALUE;
        this.posY = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        int bottom = Integer.MIN_VALUE;

        for (int i = 0; i < this.children.length; ++i) {
            this.posX = Math.min(this.posX, this.children[i].posX);
            this.posY = Math.min(this.posY, this.children[i].posY);
            right = Math.max(right, this.children[i].posX + this.children[i].width);
            bottom = Math.max(bottom, this.children[i].posY + this.children[i].height);
        }

        this.width = right - this.posX;
        this.wrapWidth = this.width;
        this.height = bottom - this.posY;
    }

    /**
     * Leaves every other field at its default. loadLabel fills the text, size and key, and style
     * stays null.
     */
    private Element(Resources owner) {
        this.content = null;
        this.owner = owner;
        this.fullClip = false;
    }

    /**
     * parentWidth and parentHeight are the extents that percentages resolve against. table
     * supplies variable values substituted into text during load. An unknown tag throws
     * IOException with the tag in hex.
     */
    public Element(Resources resources, DataInputStream stream, int parentWidth, int parentHeight,
            Hashtable table) throws IOException {
        this.content = null;
        this.owner = resources;
        this.fullClip = false;
        this.key = -1;
        this.type = stream.readByte();
        this.width = VARIABLE_EXTENT;
        this.wrapWidth = VARIABLE_EXTENT;
        this.height = VARIABLE_EXTENT;

        switch (this.type) {
            case TAG_LABEL:
                this.loadText(stream, parentWidth, parentHeight, table);
                return;
            case TAG_PANEL:
                this.loadRect(stream, parentWidth, parentHeight);
                return;
            case TAG_BITMAP:
                this.loadImage(stream, parentWidth, parentHeight);
                return;
            case TAG_SPRITE:
                this.loadSprite(stream, parentWidth, parentHeight);
                return;
            case TAG_TABLE:
                this.loadTable(stream, parentWidth, parentHeight, table);
                return;
            case TAG_ROW:
                this.loadRow(stream, table);
                return;
            case TAG_TEXT_CELL:
                this.loadTextCell(stream, parentHeight, table);
                return;
            case TAG_IMAGE_CELL:
                this.loadImageCell(stream);
                return;
            // An empty item carries nothing after its type byte.
            case TAG_EMPTY:
                return;
            case TAG_OPTION_GROUP:
                this.loadBranch(stream, parentWidth, parentHeight);
                return;
            case TAG_LIST:
                this.loadList(stream, parentWidth, parentHeight, table);
                return;

            default:
                throw new IOException("unknown operation " + Integer.toHexString(this.type));
        }
    }

    /**
     * Paints with no variable table. Labels then draw their stored lines unchanged, and tables
     * fall back to the bindings saved at load.
     */
    public final void paint(final Graphics g) {
        this.paintItem(g, null, 0, 0);
    }

    public final void paintAt(final Graphics g, final int x, final int y) {
        this.paintItem(g, null, x, y);
    }

    public final void paintLocalized(final Graphics g, final Hashtable table) {
        this.paintItem(g, table, 0, 0);
    }

    /**
     * The x and y offsets are used only by labels, tables, option groups and plain groups. Panels,
     * bitmaps, sprites and lists paint at their stored positions.
     */
    private void paintItem(final Graphics g, final Hashtable table, final int x, final int y) {
        switch (this.type) {
            case TAG_LABEL:
                this.paintText(g, table, x, y);
                return;
            case TAG_PANEL:
                this.paintRect(g);
                return;
            case TAG_BITMAP:
                this.paintImage(g, table);
                return;
            case TAG_SPRITE:
                this.paintSprite(g);
                return;
            case TAG_TABLE:
                // With no table given, the table paints with the Hashtable stored in its
                // ListLayout at load.
                this.paintTable(g, (table == null) ? ((ListLayout) this.content).bindings : table, x, y);
                return;
            case TAG_OPTION_GROUP:
                this.paintBranch(g, table, x, y);
                return;
            case TAG_LIST:
                this.paintList(g, table, ((ItemList2) this.content).selectedIndex);
                return;
            default:
                // Groups, rows and cells reach this branch. Children are painted in array order
                // with the same offset, so later children draw over earlier ones.
                if (this.children != null) {
                    for (int i = 0; i < this.children.length; ++i) {
                        this.children[i].paintItem(g, table, x, y);
                    }
                }
        }
    }

    /**
     * Reads a count byte and then that many elements against the same parent extents. A single
     * child is returned as itself rather than wrapped, so its type and key stay its own.
     */
    private Element readGroup(final DataInputStream dataInputStream, final int parentWidth, final int parentHeight,
            final Hashtable hashtable) throws IOException {
        final Element[] children = new Element[dataInputStream.readByte()];
        for (int i = 0; i < children.length; ++i) {
            children[i] = new Element(this.owner, dataInputStream, parentWidth, parentHeight, hashtable);
        }
        if (children.length == 1) {
            return children[0];
        }
        return new Element(this.owner, children);
    }

    /**
     * One byte indexes the owner's style table.
     */
    private void readStyle(final DataInputStream dataInputStream) throws IOException {
        this.style = this.owner.getFontSpec(dataInputStream.readByte());
    }

    /**
     * Tag 0 reads an absolute short and tag 1 reads a percentage of parentExtent, e.g. 50 of 240 gives 120.
     * Tag 2 gives 0 without reading more. Any other tag reads nothing further and leaves
     * VARIABLE_EXTENT, so the size is later measured from content.
     */
    private static int readDimension(final DataInputStream dataInputStream, final int parentExtent) throws IOException {
        final byte unit = dataInputStream.readByte();
        int value = VARIABLE_EXTENT;
        switch (unit) {
            case PERCENTAGE_SIZE:
            case COORDINATE_SIZE:
                value = dataInputStream.readShort();
                if (unit == PERCENTAGE_SIZE) {
                    // Float division then truncation to int. Example: 33 percent of 250 is 82.5,
                    // giving 82.
                    value = (int) (parentExtent * value / 100.0f);
                    break;
                }
                break;
            case NO_SIZE:
                value = 0;
                break;
        }
        return value;
    }

    /**
     * Like readDimension, except that any tag other than 0 or 1 gives 0 and reads nothing more, so
     * a position without a value sits at the origin.
     */
    private static int readSize(final DataInputStream dataInputStream, final int parentExtent) throws IOException {
        final byte unit = dataInputStream.readByte();
        int value = 0;
        switch (unit) {
            case PERCENTAGE_SIZE:
            case COORDINATE_SIZE:
                value = dataInputStream.readShort();
                if (unit == PERCENTAGE_SIZE) {
                    value = (int) (parentExtent * value / 100.0f);
                    break;
                }
                break;
            default:
                value = 0;
                break;
        }
        return value;
    }

    /**
     * Reads x and then y. Both are copied to initialX and initialY before any alignment changes
     * them.
     */
    private void readPosition(final DataInputStream dataInputStream, final int parentWidth,
            final int parentHeight) throws IOException {
        this.posX = readSize(dataInputStream, parentWidth);
        this.posY = readSize(dataInputStream, parentHeight);
        this.initialX = this.posX;
        this.initialY = this.posY;
    }

    /**
     * Reads width and then height. wrapWidth records the width before any measuring.
     */
    private void readExtent(final DataInputStream dataInputStream, final int parentWidth,
            final int parentHeight) throws IOException {
        this.width = readDimension(dataInputStream, parentWidth);
        this.wrapWidth = this.width;
        this.height = readDimension(dataInputStream, parentHeight);
    }

    /**
     * The byte is sign-extended, so a value with bit 7 set becomes a negative int with all high
     * bits set.
     */
    private void readFlags(final DataInputStream dataInputStream) throws IOException {
        this.flags = dataInputStream.readByte();
        this.baseFlags = this.flags;
    }

    /**
     * A boolean presence flag, then a UTF string only when the flag is true.
     */
    private void readName(final DataInputStream dataInputStream) throws IOException {
        if (dataInputStream.readBoolean()) {
            this.name = dataInputStream.readUTF();
        } else {
            this.name = null;
        }
    }

    /**
     * Type 0 reads a short id, resolves the asset and returns the id. Type 15 returns -1 and
     * leaves asset untouched. Callers that then read text or image sizes from asset need type 0.
     * Any other type throws IOException.
     */
    private short readHref(final DataInputStream dataInputStream) throws IOException {
        final byte hrefType = dataInputStream.readByte();
        switch (hrefType) {
            case 0:
                final short id = dataInputStream.readShort();
                this.asset = this.owner.getArchiveEntry(id);
                return id;
            case 15:
                return -1;
            default:
                throw new IOException("unknown href type 0x" + Integer.toHexString(hrefType));
        }
    }

    private void readKey(final DataInputStream dataInputStream) throws IOException {
        this.key = dataInputStream.readShort();
    }

    /**
     * Moves posX/posY by the alignment bits in anchor, passing the negated size as the extent.
     */
    private void align(final int anchor) {
        this.posX = TextUtil.alignHorizontal(this.posX, anchor, 0, -this.width);
        this.posY = TextUtil.alignVertical(this.posY, anchor, 0, -this.height);
    }

    /**
     * Stream order: style, href, position, extent, flags, mode byte. The text comes from the
     * referenced asset, not from the stream.
     */
    private void loadText(final DataInputStream dataInputStream, final int parentWidth, final int parentHeight,
            final Hashtable hashtable)
            throws IOException {
        this.readStyle(dataInputStream);
        this.key = this.readHref(dataInputStream);
        this.readPosition(dataInputStream, parentWidth, parentHeight);
        this.readExtent(dataInputStream, parentWidth, parentHeight);
        this.readFlags(dataInputStream);
        this.mode = dataInputStream.readByte();
        int width = this.width;
        // Wrapping uses the inner width. Example: width 100 with padX 4 wraps at 92.
        // VARIABLE_EXTENT is passed through unchanged.
        if (width != VARIABLE_EXTENT) {
            width -= 2 * this.style.padX;
        }
        final int lineHeight = this.style.getInkHeight();
        // Variables are substituted with the load table before wrapping, so the stored lines
        // already hold the values. paintText can substitute again with the paint table.
        final String text = TextUtil.substituteVariables(this.asset.readString(), hashtable);
        final Vector vector = new Vector();
        final int textWidth = TextUtil.measureWrappedWidth(vector, text, this.style.createFont(),
                width);
        int lineCount = vector.size();
        // Example: measured text width 80 with padX 4 gives width 88.
        if (this.width == VARIABLE_EXTENT) {
            this.width = textWidth + 2 * this.style.padX;
        }
        if (this.height == VARIABLE_EXTENT) {
            // Example: 3 lines, ink height 12 and padY 2 give height 40.
            this.height = lineCount * lineHeight + 2 * this.style.padY;
        } else {
            // A fixed height limits the lines to height / lineHeight. Example: height 50 and
            // lineHeight 12 keep 4 lines. Padding is not subtracted here.
            lineCount = this.height / lineHeight;
            // Drops the trailing lines that do not fit, keeping the first lineCount.
            while (vector.size() > lineCount) {
                vector.removeElementAt(lineCount);
            }
        }
        this.lines = new String[vector.size()];
        vector.copyInto(this.lines);
        // Alignment needs the final width and height, so it runs only after sizing.
        this.align(this.flags);
        if (!TextUtil.hasFlag(this.flags, ANCHOR_TOP)) {
            // Mask 0xD keeps HCENTER (1), LEFT (4) and RIGHT (8), clears VCENTER (2) and sets TOP
            // (0x10). Example: 0x0B becomes 0x19. This only happens when ANCHOR_TOP is not already
            // set.
            this.flags = ((this.flags & 0xD) | ANCHOR_TOP);
        }
    }

    /**
     * The box is widened by the padding on each side, and paintBox with noInset false insets it
     * again. The drawn box therefore covers exactly posX, posY, width and height.
     */
    private void paintText(final Graphics g, final Hashtable table, final int x, final int y) {
        if (this.style.hasFill() || this.style.hasBorder()) {
            Element.paintBox(g, x + this.posX - this.style.padX, y + this.posY - this.style.padY,
                    this.width + this.style.padX * 2, this.height + this.style.padY * 2, this.style, false);
        }
        // The text is placed inside the padding and aligned within width using the flags set by
        // loadText.
        final int textX = x
                + TextUtil.alignHorizontal(this.posX, this.flags, this.style.padX, this.width);
        final int textY = y + this.posY + this.style.padY;
        String[] lines = this.lines;
        if (this.mode == 1 && table != null) {
            // paged text: the table holds the current page and the number of lines per page
            final Short pageKey = new Short(PAGE_CONTROL);
            if (table.containsKey(pageKey)) {
                // Both values must be Integer objects. Whenever the page key is present, the size
                // key must be present as well, since both are unboxed.
                final Integer pageValue = (Integer) table.get(pageKey);
                final Integer sizeValue = (Integer) table.get(new Short((short) (PAGE_CONTROL + 1)));
                final int page = pageValue;
                int pageSize = sizeValue;
                final Vector vector = new Vector(pageSize);
                int length = this.lines.length;
                for (int i = page * pageSize; i < length && --pageSize >= 0; ++i) {
                    vector.addElement(lines[i]);
                }
                lines = new String[vector.size()];
                vector.copyInto(lines);
            }
        }
        Element.paintLines(g, table, lines, this.style, textX, textY, this.flags);
    }

    /**
     * Stream order: style, position, extent, flags. Panels carry no text or asset.
     */
    private void loadRect(final DataInputStream dataInputStream, final int parentWidth,
            final int parentHeight) throws IOException {
        this.readStyle(dataInputStream);
        this.readPosition(dataInputStream, parentWidth, parentHeight);
        this.readExtent(dataInputStream, parentWidth, parentHeight);
        this.readFlags(dataInputStream);
        // Alignment uses the extent as read. VARIABLE_EXTENT is not replaced for panels.
        this.align(this.flags);
        // The position is already aligned, so painting anchors at the top-left corner.
        this.flags = Graphics.TOP | Graphics.LEFT;
    }

    /**
     * With noInset false the fill and border are inset by the padding. Example: padX 3 and padY 2
     * on a 100x40 panel draw a 94x36 box.
     */
    private void paintRect(final Graphics g) {
        Element.paintBox(g, this.posX, this.posY, this.width, this.height, this.style, false);
    }

    /**
     * Stream order: style, href, position, flags, name. No extent is read, because the size comes
     * from the image.
     */
    private void loadImage(final DataInputStream dataInputStream, final int parentWidth,
            final int parentHeight) throws IOException {
        this.readStyle(dataInputStream);
        this.readHref(dataInputStream);
        this.readPosition(dataInputStream, parentWidth, parentHeight);
        this.readFlags(dataInputStream);
        this.readName(dataInputStream);
        // The image size comes from asset.imageWidth/imageHeight, plus padding only when the style
        // has padding.
        this.width = this.asset.imageWidth;
        this.height = this.asset.imageHeight;
        if (this.style.hasPadding()) {
            this.width += 2 * this.style.padX;
            this.height += 2 * this.style.padY;
        }
        this.align(this.flags);
        this.flags = Graphics.TOP | Graphics.LEFT;
    }

    /**
     * noInset true makes the fill cover the padding as well. The image is drawn inside the
     * padding, anchored top-left after the loader reset the flags.
     */
    private void paintImage(final Graphics g, final Hashtable table) {
        Element.paintBox(g, this.posX, this.posY, this.width, this.height, this.style, true);
        Element.paintImageItem(g, table, this, this.posX + this.style.padX, this.posY + this.style.padY,
                this.flags);
        if (Element.trackPositions) {
            this.screenX = this.posX + this.style.padX;
            this.screenY = this.posY + this.style.padY;
        }
    }

    /**
     * Stream order: key, style, href, position, flags. The sprite is sized to one frame, and the
     * element to that frame plus padding when the style has any.
     */
    private void loadSprite(final DataInputStream dataInputStream, final int parentWidth,
            final int parentHeight) throws IOException {
        this.readKey(dataInputStream);
        this.readStyle(dataInputStream);
        this.readHref(dataInputStream);
        this.readPosition(dataInputStream, parentWidth, parentHeight);
        this.readFlags(dataInputStream);
        this.width = this.asset.frameWidth;
        this.height = this.asset.frameHeight;
        if (this.style.hasPadding()) {
            this.width += 2 * this.style.padX;
            this.height += 2 * this.style.padY;
        }
        this.align(this.flags);
        this.flags = Graphics.TOP | Graphics.LEFT;
        // The sprite is placed inside the padding at the aligned position, starting on frame 0. It
        // keeps its own position from then on, so a later change to posX or posY does not move it.
        final Sprite sprite;
        (sprite = new Sprite(this.asset.createImage(), this.asset.frameWidth, this.asset.frameHeight))
                .setPosition(this.posX + this.style.padX, this.posY + this.style.padY);
        sprite.setFrame(0);
        this.content = sprite;
    }

    /**
     * Draws nothing unless content holds a Sprite. The sprite paints at its own stored position.
     */
    private void paintSprite(final Graphics g) {
        if (this.content instanceof Sprite) {
            final Sprite sprite = (Sprite) this.content;
            Element.paintBox(g, this.posX, this.posY, this.width, this.height, this.style, true);
            sprite.paint(g);
        }
    }

    /**
     * Reads a key and then exactly two groups, with no variable table. Index 0 is shown when the
     * key is absent and index 1 when it is present. The element is as large as the larger option
     * in each direction.
     */
    private void loadBranch(final DataInputStream dataInputStream, final int parentWidth,
            final int parentHeight) throws IOException {
        int maxWidth = 0;
        int maxHeight = 0;
        this.readKey(dataInputStream);

        this.children = new Element[2];
        for (int i = 0; i < this.children.length; ++i) {
            final Element group = this.readGroup(dataInputStream, parentWidth, parentHeight, null);
            if (group.width > maxWidth) {
                maxWidth = group.width;
            }
            if (group.height > maxHeight) {
                maxHeight = group.height;
            }
            // Each option takes the branch key, so paintLabel highlights it under that key.
            group.key = this.key;
            this.children[i] = group;
        }
        this.width = maxWidth;
        this.height = maxHeight;
    }

    /**
     * Option 1 is chosen whenever getProperty returns any Boolean for the key, even Boolean.FALSE,
     * and option 0 otherwise. paintLabel reads the option's style and first line, so each option
     * must be a single text element.
     */
    private void paintBranch(final Graphics g, final Hashtable table, final int x, final int y) {
        final Element option = this.children[((Boolean) TextUtil.getProperty(table, this.key,
                Boolean.class) != null) ? 1 : 0];
        Element.paintBox(g, x + option.posX, y + option.posY, option.width, option.height, option.style, true);
        Element.paintLabel(g, table,
                x + TextUtil.alignHorizontal(option.posX, option.flags, option.style.padX, option.width),
                y + TextUtil.alignVertical(option.posY, option.flags, option.style.padY, option.height),
                option);
    }

    /**
     * Stream order: style, position, flags, then data read by ItemList2 itself, then an item count
     * byte and the items. The list object must exist before the items, because item wrapping uses
     * its getHeightLimit and widestStyle.
     */
    private void loadList(final DataInputStream dataInputStream, final int parentWidth, final int parentHeight,
            final Hashtable hashtable)
            throws IOException {
        this.readStyle(dataInputStream);
        this.readPosition(dataInputStream, parentWidth, parentHeight);
        this.readFlags(dataInputStream);

        final ItemList2 content = new ItemList2(this, this.owner, dataInputStream, parentWidth, hashtable);
        this.content = content;

        final byte count = dataInputStream.readByte();
        this.children = new Element[count];
        // Items go through the private constructor, so they carry no type tag of their own. Their
        // size comes from the list's widest style rather than a style of their own.
        for (int i = 0; i < count; ++i) {
            final Element item;
            (item = new Element(this.owner)).loadLabel(dataInputStream, content.getHeightLimit(), content.widestStyle,
                    hashtable);
            this.children[i] = item;
        }

        // Runs only after every item is stored in children.
        content.loadItems();
    }

    /**
     * Reads an item key and then an href. The key is overwritten with the item key at the end, so
     * readHref matters here only for loading the asset.
     */
    private void loadLabel(final DataInputStream dataInputStream, final int maxWidth, final FontSpec fontSpec,
            final Hashtable hashtable) throws IOException {
        final short itemKey = dataInputStream.readShort();
        this.key = this.readHref(dataInputStream);
        final String text = TextUtil.substituteVariables(this.asset.readString(), hashtable);
        final Vector vector = new Vector();
        final int textWidth = TextUtil.measureWrappedWidth(vector, text, fontSpec.createFont(), maxWidth);
        final int size = vector.size();
        // Example: text width 60, padX 2, two lines of ink height 10 and padY 1 give 64x22.
        this.width = textWidth + 2 * fontSpec.padX;
        this.height = size * fontSpec.getInkHeight() + 2 * fontSpec.padY;
        this.lines = new String[size];
        vector.copyInto(this.lines);
        this.key = itemKey;
    }

    /**
     * The hashtable must not be null, because every visible row checks it for its key. This
     * element must therefore be painted through paintLocalized.
     */
    private void paintList(final Graphics graphics, final Hashtable hashtable, final int selectedIndex) {
        final ItemList2 list = (ItemList2) this.content;
        int width = this.width;

        final int height = this.height;

        // Flag bit 1 centres the list horizontally at viewWidth / 2. The width is then rounded up
        // to even, e.g. 75 becomes 76, so both halves are equal.
        int posX = TextUtil.hasFlag(this.flags, 1) ? list.viewWidth / 2 : this.posX;
        final int anchorY = this.posY;

        if (TextUtil.hasFlag(this.flags, 1)) {
            width += width % 2;
        }

        String[] buttonText = null;
        int buttonSpace = 0;
        // With buttons the list grows by the button width plus 16. Example: a button width of 20
        // adds 36.
        if (list.showButtons) {
            buttonText = new String[1];
            buttonSpace = list.getButtonWidth() + 16;
            width += buttonSpace;
        }

        // Alignment uses the negated width, so the anchor bits move the top-left corner relative
        // to posX.
        posX = TextUtil.alignHorizontal(posX, this.flags, 0, -width);
        final int posY = TextUtil.alignVertical(anchorY, this.flags, 0, -height);
        // drawRGB uses width as the scan length, so backgroundPixels must hold at least width
        // times height values.
        if (list.backgroundPixels != null) {
            graphics.drawRGB(list.backgroundPixels, 0, width, posX, posY, width, height, true);
        }

        Element.paintBox(graphics, posX, posY, width, height, this.style, true);

        // Rows start inside the list padding.
        final int rowX = posX + this.style.padX;
        int rowY = posY + this.style.padY;
        // padX is the horizontal padding and padY the vertical padding, as everywhere in this
        // class.
        final int rowWidth = width - this.style.padX * 2;
        // VCENTER combined with HCENTER when wrapAround is set, or with LEFT otherwise.
        final int textAnchor = 2 | (list.wrapAround ? 1 : 4);
        final int cursorSlotWidth = list.getCursorSlotWidth();
        // Paints getVisibleCount rows starting at the scroll offset. items must hold that many
        // entries from the offset onwards.
        int index = list.getScrollOffset();
        int visibleCount = list.getVisibleCount();
        final Vector items = list.items;
        while (--visibleCount >= 0) {
            final Element element = (Element) items.elementAt(index);
            final boolean containsKey = hashtable.containsKey(new Short(element.key));
            // Each row is at least list.rowHeight tall, and taller when the item's wrapped text
            // needs more.
            final int rowHeight = Math.max(element.height, list.rowHeight);
            FontSpec fontSpec;
            // Items whose key is in the table use tertiaryStyle. If that is the same object as
            // primaryStyle, the selected row uses secondaryStyle instead. Items not in the table
            // use secondaryStyle when selected and primaryStyle otherwise.
            if (containsKey) {
                if ((fontSpec = list.tertiaryStyle) == list.primaryStyle && selectedIndex == index) {
                    fontSpec = list.secondaryStyle;
                }
            } else if (selectedIndex == index) {
                fontSpec = list.secondaryStyle;
            } else {
                fontSpec = list.primaryStyle;
            }
            Element.paintBox(graphics, rowX, rowY, rowWidth, rowHeight, fontSpec, true);
            if (cursorSlotWidth > 0) {
                Image image;
                int cursorAnchor;
                if (selectedIndex == index) {
                    image = list.focusCursor;
                    cursorAnchor = list.focusCursorAnchor;
                } else {
                    image = list.normalCursor;
                    cursorAnchor = list.normalCursorAnchor;
                }
                // The cursor is aligned within a slot narrower than cursorSlotWidth by 4. It sits
                // vertically at the middle of the first line's ink.
                graphics.drawImage(image,
                        TextUtil.alignHorizontal(rowX + fontSpec.padX, cursorAnchor, 0, cursorSlotWidth - 4),
                        rowY + fontSpec.padY + fontSpec.getInkHeight() / 2, cursorAnchor);
            }
            // The text area starts after the button space and the cursor slot, and shrinks by the
            // same amount.
            final int textX = TextUtil.alignHorizontal(rowX + (buttonSpace + cursorSlotWidth), textAnchor,
                    fontSpec.padX, rowWidth - (buttonSpace + cursorSlotWidth));
            final int textY = TextUtil.alignVertical(rowY, textAnchor, fontSpec.padY, rowHeight);
            // The highlight region spans the whole row width, anchored VCENTER with LEFT.
            Highlighter.getInstance().highlight(rowX, textY, rowWidth, rowHeight, 0x6, element.key);
            Element.paintLines(graphics, hashtable, element.lines, fontSpec, textX, textY, textAnchor);
            if (buttonSpace > 0) {
                final int buttonX = rowX + fontSpec.padX + list.getButtonWidth() / 2;
                // Buttons are labelled with the 1-based row index.
                buttonText[0] = String.valueOf(index + 1);
                if (list.getButtonWidth() > 0) {
                    // The button image is centred half an ink top below the text y, plus the
                    // list's buttonOffsetY.
                    final int buttonTop = textY + -fontSpec.getInkTop() / 2;
                    final int buttonY = buttonTop + list.buttonOffsetY;
                    if (selectedIndex == index) {
                        final Image buttonSelected;
                        if ((buttonSelected = list.buttonSelected) != null) {
                            // Anchor 0x3 is HCENTER with VCENTER, so the image is centred on the
                            // point.
                            graphics.drawImage(buttonSelected, buttonX, buttonY, 0x3);
                        }
                    } else {
                        final Image buttonUnselected;
                        if ((buttonUnselected = list.buttonUnselected) != null) {
                            graphics.drawImage(buttonUnselected, buttonX, buttonY, 0x3);
                        }
                    }
                }
                // The number is drawn centred over the button image. paintLines handles the
                // VCENTER bit by hand.
                Element.paintLines(graphics, hashtable, buttonText, fontSpec, buttonX, textY, 0x3);
            }
            rowY += rowHeight;
            ++index;
        }

        graphics.setClip(0, 0, 9999, 9999);
    }

    /**
     * Stream order: style, position, one width value, then the ListLayout data. An optional code
     * 34 introduces column settings, and code 35 must follow before the row dimensions. Any other
     * code throws Error, not IOException.
     */
    private void loadTable(final DataInputStream dataInputStream, final int parentWidth, final int parentHeight,
            final Hashtable hashtable)
            throws IOException {
        this.readStyle(dataInputStream);
        this.readPosition(dataInputStream, parentWidth, parentHeight);
        // The stored width excludes the padding. Example: 200 with padX 5 gives 190, and rows
        // resolve percentages against this inner width.
        this.width = readDimension(dataInputStream, parentWidth) - this.style.padX * 2;

        final ListLayout content = new ListLayout(this, dataInputStream);

        byte code;
        if ((code = dataInputStream.readByte()) == 34) {
            content.readColumnSettings(dataInputStream);
            code = dataInputStream.readByte();
        }
        if (code != 35) {
            throw new Error("Invalid table. Rows expected but wrong code found " + code);
        }
        content.readDimensions(dataInputStream);
        final int rowCount = content.rowCount;
        this.children = new Element[rowCount];

        for (int i = 0; i < rowCount; ++i) {
            this.children[i] = new Element(this.owner, dataInputStream, this.width, parentHeight, hashtable);
        }

        // Saved so that painting without a table can still substitute variables.
        content.bindings = hashtable;

        content.loadItems();
        this.content = content;
    }

    /**
     * Stream order: wrapped byte (1 means true), key, height byte, cell count byte, then the
     * cells. Cells are given Integer.MIN_VALUE as their parent extents.
     */
    private void loadRow(final DataInputStream dataInputStream, final Hashtable hashtable) throws IOException {
        this.wrapped = (dataInputStream.readByte() == 1);
        this.readKey(dataInputStream);
        this.height = dataInputStream.readByte();
        this.children = new Element[dataInputStream.readByte()];
        for (int i = 0; i < this.children.length; ++i) {
            this.children[i] = new Element(this.owner, dataInputStream, Integer.MIN_VALUE, Integer.MIN_VALUE,
                    hashtable);
        }
    }

    /**
     * Stream order: style, href, flags, vertical position, wrapped flag. The text is measured
     * without a width limit.
     */
    private void loadTextCell(final DataInputStream dataInputStream, final int parentHeight, final Hashtable hashtable)
            throws IOException {
        this.readStyle(dataInputStream);
        this.key = this.readHref(dataInputStream);
        this.readFlags(dataInputStream);
        // Only a vertical position is read, and it is taken relative to parentHeight. posX stays 0.
        this.posY = (this.initialY = readSize(dataInputStream, parentHeight));
        this.wrapped = dataInputStream.readBoolean();
        final Vector vector = new Vector();
        final int noWrap = VARIABLE_EXTENT;
        final String rawText = this.asset.readString();
        final int textWidth = TextUtil.measureWrappedWidth(vector,
                TextUtil.substituteVariables(rawText, hashtable), this.style.createFont(), noWrap);
        final int size = vector.size();
        // Example: 2 lines at ink height 12 with padY 3 give height 30.
        this.height = this.style.getInkHeight() * size + 2 * this.style.padY;
        this.width = textWidth + 2 * this.style.padX;
        vector.removeAllElements();
        // the stored lines keep the raw text; the size above comes from the substituted text
        TextUtil.measureWrappedWidth(vector, rawText, this.style.createFont(), noWrap);
        this.lines = new String[size];
        vector.copyInto(this.lines);
    }

    /**
     * Stream order: style, href, flags, name, fullClip flag. No position is read, so the cell
     * stays at 0,0 and paintTable places it.
     */
    private void loadImageCell(final DataInputStream dataInputStream) throws IOException {
        this.readStyle(dataInputStream);
        this.readHref(dataInputStream);
        this.readFlags(dataInputStream);
        this.readName(dataInputStream);
        this.fullClip = dataInputStream.readBoolean();
        this.width = this.asset.imageWidth;
        this.height = this.asset.imageHeight;
        if (this.style.hasPadding()) {
            this.width += 2 * this.style.padX;
            this.height += 2 * this.style.padY;
        }
    }

    /**
     * Searches this element first and then its children for the ListLayout. The box starts inside
     * the padding with noInset true, covering the inner width and the table's total height.
     */
    private void paintTable(final Graphics g, final Hashtable table, final int x, final int y) {
        final ListLayout layout = this.findTable();
        int rowY = this.posY + y + this.style.padY;
        final int left = this.posX + x + this.style.padX;
        Element.paintBox(g, left, rowY, this.width, layout.totalHeight, this.style, true);
        final Vector items = layout.items;
        for (int i = 0; i < items.size(); ++i) {
            int cellX = left;
            final Element row = (Element) items.elementAt(i);
            final Element[] cells = row.children;
            // A wrapped row paints only its first cell across the first column width. Other rows
            // need at least columnCount cells.
            final int columns = row.wrapped ? 1 : layout.columnCount;
            for (int j = 0; j < columns; ++j) {
                // Read again for each column, because a fixed column replaces it with the full
                // table height.
                int rowHeight = layout.getRowHeight(i);
                final int cellWidth = layout.getCellSize(i, j);
                cell: {
                    if (layout.isColumnFixed(j)) {
                        // a spanning column is painted once, with the first row, over the whole table height
                        if (i != 0) {
                            // Cells of a fixed column in rows after the first are skipped. cellX
                            // still advances, so the later columns stay in place.
                            break cell;
                        }
                        rowHeight = layout.totalHeight;
                    }
                    Element cell = cells[j];
                    final byte cellType = cell.type;
                    // Empty cells draw nothing and only record their position.
                    if (cellType == TAG_EMPTY) {
                        if (Element.trackPositions) {
                            cell.screenX = cellX;
                            cell.screenY = rowY;
                        }
                    } else {
                        // The option group is replaced by option 1 when any Boolean is stored for
                        // its key, or by option 0 when none is.
                        if (cellType == TAG_OPTION_GROUP) {
                            final Boolean state = (Boolean) TextUtil.getProperty(table, cell.key,
                                    Boolean.class);
                            cell = cell.children[state == null ? 0 : 1];
                        }
                        final int cellFlags = cell.baseFlags;
                        final FontSpec fontSpec = cell.getStyle();
                        if (cellType == TAG_OPTION_GROUP) {
                            // The option box is centred horizontally in the cell. Example: cell
                            // width 60 and option width 40 give an offset of 10.
                            Element.paintBox(g, cellX + (cellWidth - cell.width) / 2, rowY, cell.width, rowHeight,
                                    fontSpec, true);
                        } else {
                            // Other cells fill one pixel more than the cell in each direction.
                            Element.paintBox(g, cellX, rowY, cellWidth + 1, rowHeight + 1, fontSpec, true);
                        }
                        final int contentX = TextUtil.alignHorizontal(cellX, cellFlags, fontSpec.padX, cellWidth);
                        // cell.posY adds the text cell's vertical offset. Image cells keep posY at
                        // 0.
                        final int contentY = TextUtil.alignVertical(rowY, cellFlags, fontSpec.padY, rowHeight)
                                + cell.posY;
                        // fullClip cells may draw past the cell. Other cells are clipped to the
                        // cell interior less its padding.
                        if (cell.fullClip) {
                            g.setClip(0, 0, 999, 999);
                        } else {
                            g.setClip(cellX + fontSpec.padX, rowY + fontSpec.padY + cell.posY,
                                    cellWidth - fontSpec.padX * 2, rowHeight - fontSpec.padY * 2);
                        }
                        switch (cellType) {
                            case TAG_TEXT_CELL:
                                Element.paintLines(g, table, cell.lines, fontSpec,
                                        contentX + layout.getScrollShift(i, j), contentY, cellFlags);
                                break;
                            case TAG_IMAGE_CELL:
                                Element.paintImageItem(g, table, cell, contentX, contentY, cellFlags);
                                if (Element.trackPositions) {
                                    cell.screenX = contentX;
                                    cell.screenY = contentY;
                                }
                                break;
                            case TAG_OPTION_GROUP:
                                Element.paintLabel(g, table, contentX, contentY, cell);
                                break;
                            default:
                                throw new Error("unknown table op [ " + cell.type + " ]");
                        }
                        // Resets the clip before the next cell.
                        g.setClip(0, 0, 999, 999);
                    }
                }
                cellX += cellWidth;
            }
            // Rows advance by their own height from the layout, even when a fixed column drew
            // taller.
            rowY += layout.getRowHeight(i);
        }
    }

    public static boolean getDebugMode() {
        return Element.debugMode;
    }

    public static void setDebugMode(final boolean debugMode) {
        Element.debugMode = debugMode;
    }

    /**
     * Re-wraps every label in the subtree with new variable values. Other types keep their sizes,
     * but their children are still visited.
     */
    public final void relayout(final Hashtable hashtable) {
        if (this.type == TAG_LABEL) {
            this.relayoutSelf(hashtable);
        }
        if (this.children != null) {
            for (int i = 0; i < this.children.length; ++i) {
                this.children[i].relayout(hashtable);
            }
        }
    }

    /**
     * Repeats the label measuring with the new table. Unlike loadText, it always sets width and
     * height from the wrapped text, with no line limit for a fixed height.
     */
    private void relayoutSelf(final Hashtable hashtable) {
        int width = this.wrapWidth;
        if (width != VARIABLE_EXTENT) {
            width -= 2 * this.style.padX;
        }
        final int lineHeight = this.style.getInkHeight();
        final String text = TextUtil.substituteVariables(this.asset.readString(), hashtable);
        final Vector vector = new Vector();
        final int textWidth = TextUtil.measureWrappedWidth(vector, text, this.style.createFont(),
                width);
        final int size = vector.size();
        this.width = textWidth + 2 * this.style.padX;
        this.height = size * lineHeight + 2 * this.style.padY;
        this.lines = new String[size];
        vector.copyInto(this.lines);
        // Restoring the unaligned position first keeps repeated calls from shifting the label
        // further each time.
        this.posX = this.initialX;
        this.posY = this.initialY;
        this.align(this.baseFlags);
        if (!TextUtil.hasFlag(this.baseFlags, ANCHOR_TOP)) {
            this.flags = ((this.baseFlags & 0xD) | ANCHOR_TOP);
        }
    }

    /**
     * Depth-first: this element's content first, then the first child subtree that holds a
     * ListLayout. Returns null when none is found.
     */
    public final ListLayout findTable() {
        ListLayout listLayout = null;
        if (this.content instanceof ListLayout) {
            listLayout = (ListLayout) this.content;
        } else if (this.children != null && this.children.length > 0) {
            for (int i = 0; i < this.children.length; ++i) {
                if ((listLayout = this.children[i].findTable()) != null) {
                    break;
                }
            }
        }
        return listLayout;
    }

    /**
     * Same search order as findTable, looking for an ItemList2.
     */
    public final ItemList2 findList() {
        ItemList2 itemList = null;
        if (this.content instanceof ItemList2) {
            itemList = (ItemList2) this.content;
        } else if (this.children != null && this.children.length > 0) {
            for (int i = 0; i < this.children.length; ++i) {
                if ((itemList = this.children[i].findList()) != null) {
                    break;
                }
            }
        }
        return itemList;
    }

    /**
     * Same search order, returning the first Sprite found, or null.
     */
    public final Sprite findSprite() {
        if (this.content instanceof Sprite) {
            return (Sprite) this.content;
        }
        if (this.children != null && this.children.length > 0) {
            Sprite sprite = null;
            for (int i = 0; i < this.children.length; ++i) {
                if ((sprite = this.children[i].findSprite()) != null) {
                    return sprite;
                }
            }
        }
        return null;
    }

    /**
     * An option group has no style of its own, so it reports the style of its first option,
     * following nested groups.
     */
    public final FontSpec getStyle() {
        if (this.type == TAG_OPTION_GROUP) {
            return this.children[0].getStyle();
        }
        return this.style;
    }

    /**
     * The highlight box is as wide as the first line and one ink line tall, so lines must hold at
     * least one entry. All lines are then drawn with the element's flags.
     */
    private static void paintLabel(final Graphics g, final Hashtable table, final int x, final int y,
            final Element element) {
        final Font font;
        final int stringWidth = (font = element.style.createFont()).stringWidth(element.lines[0]);
        final int lineHeight = element.style.getInkHeight();
        Highlighter.getInstance().highlight(x, y, stringWidth, lineHeight, element.flags, element.key);
        Element.paintLines(g, table, element.lines, element.style, x, y, element.flags);
    }

    /**
     * With noInset false the given rectangle is the outer box and is inset by the padding. arcWidth and
     * arcHeight are the corner arcs, and the box is rounded when either is positive.
     */
    private static void paintBox(final Graphics g, final int x, final int y, final int width, final int height,
            final FontSpec fontSpec, final boolean noInset) {
        final byte arcWidth = fontSpec.arcWidth;
        final byte arcHeight = fontSpec.arcHeight;
        if (!fontSpec.hasFill() && !fontSpec.hasBorder()) {
            // without fill or border only the debug outline is drawn, and only for rounded boxes
            if (!Element.debugMode) {
                return;
            }
            if (arcWidth <= 0 && arcHeight <= 0) {
                return;
            }
        }
        int boxX = x;
        int boxY = y;
        int boxWidth = width;
        int boxHeight = height;
        // Example: padX 3 and padY 2 turn (10,10,50,20) into (13,12,44,16).
        if (!noInset) {
            boxX += fontSpec.padX;
            boxY += fontSpec.padY;
            boxWidth -= 2 * fontSpec.padX;
            boxHeight -= 2 * fontSpec.padY;
        }
        // The debug outline uses arcWidth for both corner arcs and ignores arcHeight.
        if (Element.debugMode) {
            g.setColor(12653056);
            g.fillRoundRect(boxX, boxY, boxWidth, boxHeight, arcWidth, arcWidth);
            g.setColor(13860944);
            g.drawRoundRect(boxX, boxY, boxWidth - 0, boxHeight / 2 - 0, arcWidth, arcWidth);
            g.setColor(10223616);
            g.drawRoundRect(boxX, boxY + boxHeight / 2, boxWidth - 0, boxHeight / 2 - 0, arcWidth, arcWidth);
            final int halfArc = (arcWidth + 2) / 2;
            g.setColor(12653056);
            g.fillRect(boxX, boxY + halfArc, boxWidth, boxHeight - arcWidth);
            g.setColor(13308417);
            g.drawLine(boxX, boxY + halfArc, boxX, boxY + boxHeight - halfArc);
            g.drawLine(boxX + boxWidth, boxY + halfArc, boxX + boxWidth, boxY + boxHeight - halfArc);
        } else {
            // Zero or negative arcs in both directions give a plain rectangle.
            final int rounded = (arcWidth <= 0 && arcHeight <= 0) ? 0 : 1;
            if (fontSpec.hasFill()) {
                g.setColor(fontSpec.fillColor);
                if (rounded != 0) {
                    g.fillRoundRect(boxX, boxY, boxWidth, boxHeight, arcWidth, arcHeight);
                } else {
                    g.fillRect(boxX, boxY, boxWidth, boxHeight);
                }
            }
            if (fontSpec.hasBorder()) {
                g.setColor(fontSpec.borderColor);
                if (rounded != 0) {
                    g.drawRoundRect(boxX, boxY, boxWidth, boxHeight, arcWidth, arcHeight);
                } else {
                    g.drawRect(boxX, boxY, boxWidth, boxHeight);
                }
            }
        }
    }

    /**
     * Draws one line per ink height. The first baseline is offset by the negated ink top, and each
     * line is substituted with the table when one is given.
     */
    private static void paintLines(Graphics graphics, Hashtable hashtable, String[] lines, FontSpec fontSpec, int x,
            int y, int anchor) {
        graphics.setFont(fontSpec.createFont());
        graphics.setColor(fontSpec.textColor);
        int lineHeight = fontSpec.getInkHeight();
        int offsetY = -fontSpec.getInkTop();
        if (TextUtil.hasFlag(anchor, Graphics.VCENTER)) {
            offsetY -= lines.length * fontSpec.getInkHeight() / 2;
            // drawString in MIDP does not accept VCENTER (2) as an anchor, so vertical centring is
            // done by hand. The text block is shifted up by half its height and the anchor is
            // replaced by TOP (0x10, the value of ANCHOR_TOP). Example: 3 lines, line height 12, ink
            // top 3 give an offset of -3 - 18 = -21.
            anchor = ((anchor & 0xFFFFFFFD) | ANCHOR_TOP);
        } else if (TextUtil.hasFlag(anchor, Graphics.BOTTOM)) {
            // BOTTOM moves the block up by its full height and swaps bit 0x20 for TOP. Example: 2
            // lines of 12 with ink top 3 give -3 - 24 = -27.
            offsetY -= lines.length * fontSpec.getInkHeight();
            anchor = ((anchor & 0xFFFFFFDF) | ANCHOR_TOP);
        }
        int lineY = y + offsetY;
        for (int i = 0, length = lines.length; i < length; ++i) {
            graphics.drawString((hashtable == null) ? lines[i]
                    : TextUtil.substituteVariables(lines[i], hashtable), x,
                    lineY, anchor);
            lineY += lineHeight;
        }
    }

    /**
     * Creates the asset image on first use and keeps it in content. An Image stored in the table
     * under the element's name replaces it for that draw only and is not kept.
     */
    private static void paintImageItem(final Graphics g, final Hashtable table, final Element element, final int x,
            final int y, final int anchor) {
        if (element.content == null) {
            element.content = element.asset.createImage();
        }
        Image image = (Image) element.content;
        if (element.name != null && table != null) {
            final String name = element.name;
            final Image named = (Image) TextUtil.getStringProperty(table, name);
            if (named != null && named instanceof Image) {
                image = named;
            }
        }
        g.drawImage(image, x, y, anchor);
    }

    /**
     * Compares names case-insensitively, checking this element before its children in order. A
     * null name never matches, and null is returned when nothing matches.
     */
    public final Element findByName(final String wanted) {
        if (wanted != null && wanted.equalsIgnoreCase(this.name)) {
            return this;
        }
        if (this.children != null && this.children.length > 0) {
            for (int length = this.children.length, i = 0; i < length; ++i) {
                final Element byName;
                if ((byName = this.children[i].findByName(wanted)) != null) {
                    return byName;
                }
            }
        }
        return null;
    }

    /**
     * Affects all elements from the next paint onwards.
     */
    public static void setTrackPositions(final boolean trackPositions) {
        Element.trackPositions = trackPositions;
    }
}
