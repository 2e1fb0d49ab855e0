/*
 * Handles taps on the project manager's toolbox grid by the tapped item's label. The built-in
 * labels open the create, download, receive and import flows, and any other label goes to the
 * configured extra options. A download starts at once when the "isClickCheckBox" setting is true;
 * otherwise it starts only after the tip dialog is confirmed through StartDownloadCallback.
 */
package cn.dradavo.mapzone.fragment;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import cn.dradavo.mapzone.activity.OpenOtherMapActivity;
import cn.dradavo.mapzone.activity.ZipSelectActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.config.ExtraOptions;
import cn.dradavo.mapzone.dialog.DownloadTipDialog;
import cn.dradavo.mapzone.wiget.ToolItem;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.util.MapSettings;

class ToolBoxItemClickListener extends ItemClickListener {
    /**
     * Owning fragment, used for its activity, its child fragment manager and its dataSource.
     */
    final ProjectManagerFragment fragment;

    ToolBoxItemClickListener(ProjectManagerFragment fm) {
        fragment = fm;
    }

    @Override
    public void onItemClickTry(AdapterView<?> parent, View view, int position, long id) {
        // Dispatch is by label string, so these cases must match the labels built in
        // buildToolBoxItems exactly.
        ToolItem item = (ToolItem) parent.getAdapter().getItem(position);
        String name = item.getName();
        switch (name) {
            case "新建": {
                setActionInfo("新建");
                fragment.openCreateMap();
                break;
            }
            case "下载": {
                if (MapSettings.getInstanceNoContext().getBooleanSetting("isClickCheckBox")) {
                    startDownload();
                } else {
                    // The dialog's callback holds this listener, so confirming runs the same
                    // startDownload as the direct path.
                    DownloadTipDialog downloadTipDialog = new DownloadTipDialog();
                    downloadTipDialog.setCallback(new StartDownloadCallback(this));
                    downloadTipDialog.show(fragment.getChildFragmentManager(), "DownAndUploadTipDialog");
                }
                break;
            }
            case "数据接收": {
                setActionInfo("数据接收");
                Intent intent = new Intent(fragment.getActivity(), ZipSelectActivity.class);
                fragment.getActivity().startActivity(intent);
                break;
            }
            case "导入数据": {
                setActionInfo("导入数据");
                Intent intent = new Intent(fragment.getActivity(), OpenOtherMapActivity.class);
                fragment.getActivity().startActivity(intent);
                break;
            }
            // Any label not matched above goes to the extra options; when none are configured, the
            // tap does nothing.
            default: {
                ExtraOptions extraOptions = APPConfiguration.ProjectManagement.toolBoxExtraOptions;
                if (extraOptions != null) {
                    setActionInfo("执行" + name + "操作");
                    extraOptions.doOption(fragment.getActivity(), name, view);
                }
            }
        }
    }

    /**
     * Takes the first route that applies: start mode 1 opens the scheme dialog; otherwise the
     * application's data store is used if present, then the fragment's dataSource, and finally the
     * database helper's transfer.
     */
    final void startDownload() {
        setActionInfo("下载");
        if (APPConfiguration.MainPager.startMode == 1) {
            fragment.showDownloadSchemeDialog();
        } else if (MapzoneApplication.getInstance().getDataStore() != null) {
            MapzoneApplication.getInstance().getDataStore().onInit(fragment.getActivity());
        } else {
            if (fragment.dataSource != null) {
                fragment.dataSource.onPrepare(fragment.getActivity());
            } else {
                MapzoneApplication.getInstance().getDbHelper().startTransfer((Context) fragment.getActivity());
            }
        }
    }
}
