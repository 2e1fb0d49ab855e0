/*
 * Holds two code nodes and a flag that picks one of them; current returns the picked node, and
 * toggle switches which node later calls return.
 */
package com.lorvetec.common.form;

import com.lorvetec.common.cache.CodeNode;

public class BinaryChoice {
    private boolean selected;    // true=选中whenTrue, false=选中whenFalse
    private CodeNode whenTrue;   // true对应的节点
    private CodeNode whenFalse;  // false对应的节点

    public BinaryChoice(boolean selected, CodeNode whenTrue, CodeNode whenFalse) {
        this.selected = selected;
        this.whenTrue = whenTrue;
        this.whenFalse = whenFalse;
    }
    public CodeNode current() { return selected ? whenTrue : whenFalse; }
    /**
     * Only the flag changes here, so both nodes stay in place.
     */
    public void toggle() { selected = !selected; }
}
