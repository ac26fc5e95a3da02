/*
 * Holds a list of child groups. addChild appends in order and keeps duplicates.
 */
package unnamed;

import java.util.Vector;

public final class NodeGroup {
    private Vector children;
    
    public NodeGroup() {
        this.children = new Vector(0);
    }
    
    public final void addChild(final NodeGroup nodeGroup) {
        this.children.addElement(nodeGroup);
    }
}
