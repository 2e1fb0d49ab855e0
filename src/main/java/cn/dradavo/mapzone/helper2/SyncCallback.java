/*
 * Declares the hooks of a sync flow built around a region-tree dialog. Start and stop hooks
 * surround the other four: building request parameters, sending a request to a URL, handling the
 * response alongside a dialog, and uploading selected tree nodes.
 */
package cn.dradavo.mapzone.helper2;

import android.app.AlertDialog;
import android.content.Context;

import app.upload.RegionTreeDialog;
import com.draderio.screen.view.tree.TreeNode;

import java.util.List;
import java.util.Map;

public interface SyncCallback {
    void onStart(Context context);

    Map<String, Object> buildParams(RegionTreeDialog regionTreeDialog, boolean defaultSelected);

    Map<String, Object> request(String url, Map<String, Object> params);

    boolean handleDialog(AlertDialog dialog, RegionTreeDialog regionTreeDialog, Map<String, Object> response, String url, Context context);

    boolean upload(String url, List<TreeNode> items, Context context);

    void onStop(Context context);
}
