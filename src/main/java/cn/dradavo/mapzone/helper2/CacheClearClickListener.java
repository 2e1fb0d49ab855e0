/*
 * Handles a button click from a dialog. The dialog is always dismissed, and a click on the cancel
 * button stops there. Any other button starts a background thread that recursively deletes the map
 * cache directory and then shows a completion toast on the UI thread.
 */
package cn.dradavo.mapzone.helper2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import cn.dradavo.mapzone.R;
import com.calvira.dradavo.error.ImmediateTask;
import com.calvira.dradavo.error.SafeTask;
import com.calvira.dradavo.view.DialogUtils;

import geo.sdk.mobile.engine.core.util.cache.CachePathUtils;

import java.io.File;

class CacheClearClickListener extends DialogUtils.ClickHandler {
    final Context context;

    CacheClearClickListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClickListener_try(View view, Dialog dialog) {
        // Dismissed before the id check so every button, cancel included, closes the dialog.
        dialog.dismiss();
        switch (view.getId()) {
            case R.id.dialog_cancel:
                return;
            default:
                new Thread() {
                    @Override
                    public void run() {
                        // 任务在构造时执行
                        new ImmediateTask(context) {
                            @Override
                            public void performTask(Context ctx) throws Exception {
                                setActionInfo("清除浏览地图缓存");
                                // The ctx received here is cast to Activity for the UI-thread
                                // toast below, so it must be an Activity or a ClassCastException
                                // follows.
                                deleteFile(CachePathUtils.getMapCacheDir(ctx));
                                ((Activity) ctx).runOnUiThread(new SafeTask(ctx) {
                                    @Override
                                    public void performTask(Context uiContext) throws Exception {
                                        Toast.makeText(uiContext, "缓存清除完成", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        };
                        super.run();
                    }

                    // Children are deleted before the directory itself because File.delete fails
                    // on a non-empty directory. Child results are ignored, so any child left
                    // behind makes the final delete return false.
                    final boolean deleteFile(File file) {
                        if (file.isDirectory()) {
                            for (File f : file.listFiles()) {
                                deleteFile(f);
                            }
                        }
                        return file.delete();
                    }
                }.start();
                return;
        }
    }
}
