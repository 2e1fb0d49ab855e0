/*
 * Adds a children-loaded callback to ActionListener and gives it an empty default response handler
 * that subclasses can override.
 */
package app.upload;

import app.net.ActionListener;
import com.draderio.screen.view.tree.TreeNode;

import java.io.IOException;
import java.util.List;

public abstract class RegionTreeCallback implements ActionListener {
    public abstract void onChildrenLoaded(List<TreeNode> children);

    @Override
    public void onActionResponse(String result) throws IOException {
        // 子类可重写此方法处理响应
    }
}
