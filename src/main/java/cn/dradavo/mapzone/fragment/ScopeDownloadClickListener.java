/*
 * Click action for the start-download menu item. It resolves the selected tree node to its scope,
 * builds a one-element JSON array holding the scope's extra object with its parent chain, and runs
 * a MissionExistenceTask with it. projectName and projectPath are filled by that task when a local
 * project already holds the scope's mission.
 */
package cn.dradavo.mapzone.fragment;

import android.view.View;

import app.upload.model.AttachmentItem;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import com.draderio.screen.view.tree.TreeNode;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.task.OperationTask;
import com.calvira.dradavo.view.DialogUtils;

import org.json.JSONArray;
import org.json.JSONObject;

class ScopeDownloadClickListener extends ViewClickListener {
    final DownloadScopeFragment fragment;
    String projectName;
    String projectPath;

    ScopeDownloadClickListener(DownloadScopeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick_try(View t) throws Exception {
        // 获取当前选择节点和节点所属方案
        final TreeNode item = fragment.getSelectedNode();
        // Without a selection only a prompt is shown.
        if (item == null) {
            DialogUtils.getInstance();
            DialogUtils.showMessageWithTitle(fragment.getActivity(),
                    MapSourceConfig.appName, "请先选择范围");
            return;
        }

        // The node id as a string is the key into scopeById.
        final AttachmentItem a1 = fragment.scopeById.get(item.getId() + "");
        final String currentScheme = fragment.schemeNames.get(0) + "(" + a1.getName()
                + ")";
        final String schemeNameStr = fragment.schemeName + "-" + a1.getName();

        /**
         * 在获取制定范围的任务号码 需要 所有该任务的父范围数据 所以先获取数据
         */
        final JSONObject object = a1.getExtra();
        fragment.addParentScope(item, object);
        JSONArray arr = new JSONArray();
        arr.put(object);
        final String scopeJson = arr.toString();

        OperationTask task = new OperationTask(fragment.getActivity(), "请稍等",
                new MissionExistenceTask(this, scopeJson, a1, item));
        task.execute();

    }
}
