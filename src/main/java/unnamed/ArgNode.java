/*
 * Wraps a string as a non-leaf tree node whose args are the tokens TextParser yields for it;
 * setListener ignores its argument.
 */
package unnamed;

import com.ralnerex.messenger.TextParser;

public final class ArgNode implements TreeNode2 {
    private GroupItem parent;
    private final Object[] args;
    
    public ArgNode(String value) {
        this.args = new TextParser(value).getTokens(true);
    }
    
    public final Object[] getArgs() {
        return this.args;
    }
    
    public final void setListener(TextLayoutCache listener) {
    }
    
    public final GroupItem getParent() {
        return this.parent;
    }
    
    public final void setParent(GroupItem parent) {
        this.parent = parent;
    }
    
    /**
     * One level below the parent, which must be set first.
     */
    public final int getDepth() {
        return this.parent.getDepth() + 1;
    }
    
    public final boolean isLeaf() {
        return false;
    }
}
