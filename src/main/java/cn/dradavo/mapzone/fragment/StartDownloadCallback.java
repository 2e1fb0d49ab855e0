/*
 * Links the download tip dialog to the toolbox listener: confirming starts the download through
 * that listener, and cancelling does nothing.
 */
package cn.dradavo.mapzone.fragment;

import cn.dradavo.mapzone.dialog.DownloadTipDialog;

class StartDownloadCallback implements DownloadTipDialog.DownloadTipCallback {
    final ToolBoxItemClickListener listener;

    StartDownloadCallback(ToolBoxItemClickListener lintener) {
        this.listener = lintener;
    }

    @Override
    public void onConfirm() {
        listener.startDownload();
    }

    @Override
    public void cancel() {
    }
}
