/*
 * Shows a modal dialog with a scope message and, after updateState, a button that opens the folder
 * of downloaded data. setActivity and setScopeInfo must be called before showSyncDialog, which
 * inflates the views and creates the dialog. updateState uses those views, so it works only after
 * showSyncDialog.
 */
package cn.dradavo.mapzone.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.helper2.ProjectSwitcher;

import java.io.File;

public class SyncUploadDialog {
    private Activity activity;
    private AlertDialog dialog;
    private TextView exitButton;
    private TextView openDataButton;
    private TextView syncDesc;
    private TextView scopeMessage;
    private TextView descTitle;
    private TextView titleView;
    private String scopeText;
    private String dataPath;

    @SuppressLint("MissingInflatedId")
    public void showSyncDialog() {
        LayoutInflater factory = LayoutInflater.from(this.activity);
        View view = factory.inflate(R.layout.dialog_sync_to_upload_data, null);
        titleView= view.findViewById(R.id.tv_title);
        exitButton = view.findViewById(R.id.dialog_exit);
        openDataButton = view.findViewById(R.id.dialog_open_data);
        syncDesc = view.findViewById(R.id.tv_sync_desc);
        scopeMessage = view.findViewById(R.id.download_scope_message);
        descTitle = view.findViewById(R.id.tv_desc_title);
        scopeMessage.setText(scopeText);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        openDataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The project is opened from the parent folder of dataPath through the current
                // activity; a path without a parent does nothing.
                Activity currentActivity = MapzoneApplication.getInstance().getCurrentActivity();
               File file = new File(dataPath);
               File parentFile = file.getParentFile();
               if(parentFile!=null){
                   String absolutePath = parentFile.getAbsolutePath();
                   ProjectSwitcher.verifyProject(currentActivity, absolutePath);
               }

            }
        });


        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        // Neither the back key nor a touch outside closes the dialog; only the exit button does.
        builder.setView(view).setCancelable(false);
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // Background and size are set after show. The integer division comes first, so a
        // 1080-pixel screen gives 216 * 4 = 864 pixels.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        int width = (activity.getResources().getDisplayMetrics().widthPixels / 5) * 4; // 屏幕宽度的80%
        int height = ViewGroup.LayoutParams.WRAP_CONTENT; // 高度自适应
        dialog.getWindow().setLayout(width, height);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setScopeInfo(String scopeInfo,String path) {
        this.scopeText = scopeInfo;
        this.dataPath = path;
    }

    public void updateState(String state) {
        // The "showOpenDataBtn" state reveals the open button, hides the sync description and
        // retitles the dialog for a finished download; any other state only hides the button.
        if (state.equals("showOpenDataBtn")) {
            openDataButton.setVisibility(View.VISIBLE);
            syncDesc.setVisibility(View.GONE);
            descTitle.setText("数据已经存在!");
            titleView.setText("数据下载");
        } else {
            openDataButton.setVisibility(View.GONE);
        }
    }
}
