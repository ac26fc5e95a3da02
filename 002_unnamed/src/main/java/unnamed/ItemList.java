package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Item;

public final class ItemList
{
    /**
     * Starts with capacity one and grows as items are added.
     */
    private Vector items = new Vector(1);

    public final void addText(String text)
    {
        if (text != null) {
            // The trimmed length is computed but the text is not stored
            text.trim().length();
        }
    }

    public final void add(Item item)
    {
        this.items.addElement(item);
    }
}
