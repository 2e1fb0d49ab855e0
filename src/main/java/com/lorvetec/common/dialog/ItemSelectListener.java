/*
 * Callback for a code node being checked or unchecked in a list.
 */
package com.lorvetec.common.dialog;

import com.lorvetec.common.cache.CodeNode;

/**
 * 列表选择事件。
 */
public interface ItemSelectListener {
    boolean onItemSelected(CodeNode codeNode, boolean isChecked);
}
