/*
 * Mutable flags carried through element-creation traversal: whether a child has already been
 * added, which StarRule checks to emit at most one loop child, and whether nodes must be created.
 * Both start false unless the constructor is given a value.
 */
package com.intellij.parserGen.rules;

public class TraversalContext {

    private boolean myChildHasBeenAdded;
    private boolean myNeedCreateNodes;

    public TraversalContext() {
        myChildHasBeenAdded = false;
        myNeedCreateNodes = false;
    }

    public TraversalContext(boolean childHasBeenAdded) {
        myChildHasBeenAdded = childHasBeenAdded;
        myNeedCreateNodes = false;
    }

    public boolean hasChildBeenAdded() {
        return myChildHasBeenAdded;
    }

    public void setChildHasBeenAdded(boolean myChildHasBeenAdded) {
        this.myChildHasBeenAdded = myChildHasBeenAdded;
    }

    public boolean needCreateNodes() {
        return myNeedCreateNodes;
    }

    public void setNeedCreateNodes(boolean value) {
        myNeedCreateNodes = value;
    }
}
