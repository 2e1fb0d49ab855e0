/*
 * Two callback interfaces with the same signature; TreeAdapter calls both when both are
 * registered.
 */
package com.draderio.screen.view.tree;

/**
 * 树列表的点击回调
 */
public class TreeEvents {

    /** 点击一行 */
    public interface ItemClickListener {
        void onNodeClick(TreeItem item, int position);
    }

    /** 点击一个节点 */
    public interface NodeClickListener {
        void onNodeClick(TreeItem item, int position);
    }
}
