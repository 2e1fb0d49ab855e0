/*
 * Shows a list of attachment records in a ViewPager, starting at an index, both passed in the
 * launching intent, with previous, next, detail and delete buttons. Page changes tell the
 * adapter's views which page is deselected and which is selected, and set the title to the record
 * name. Deletion depends on CameraParams.extraString. "2" forbids it, and "1" requires a logged-in
 * user who matches the record's author when an author is set. Any other value, or none, goes to a
 * confirm dialog that removes the file, the attachment record and the list entry, then broadcasts
 * the removal.
 */
package main.com.mapzone_utils_camera.video.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.lorvetec_utils_camera.R;
import com.calvira.dradavo.error.SafeTask;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.view.DialogUtils;

import java.io.File;
import java.util.ArrayList;

import main.com.mapzone_utils_camera.adapter.AdjunctPagerAdapter;
import main.com.mapzone_utils_camera.download.CameraParams;
import main.com.mapzone_utils_camera.photo.activity.CameraBaseActivity;
import main.com.mapzone_utils_camera.photo.activity.MPhotoShowActivity;
import main.com.mapzone_utils_camera.wiget.RotateButton;
import main.java.com.mz_map_adjunct.AdjunctManager;
import main.java.com.mz_map_adjunct.AdjunctQuery;
import main.java.com.mz_map_adjunct.AdjunctRecord;

/***
 * 视频回放
 */
public class VideoPlayPWActivity extends CameraBaseActivity {

    private ViewPager viewPager;
    private TextView titleView;
    private RotateButton lastButton, nextButton;
    private ArrayList<AdjunctRecord> adjuncts;
    // 显示第几个视频文件。
    private int showIndex;
    // 当前显示第几个视频文件。
    public int currentPosition = -1;
    private AdjunctPagerAdapter pagerAdapter;
    /**
     * Set for a short delay after a previous or next tap, so rapid taps cannot queue several page
     * moves.
     */
    private boolean navigationSuspended = false;
    private ViewClickListener clickListener = new ViewClickListener() {
        @Override
        public void onClick_try(View v) {
            int id = v.getId();
            if (id == R.id.last_adjunct_show_adjunct_activity) {
                if (!navigationSuspended) {
                    suspendNavigation();
                    showPrevious();
                }
            } else if (id == R.id.next_adjunct_show_adjunct_activity) {
                if (!navigationSuspended) {
                    suspendNavigation();
                    showNext();
                }
            } else if (id == R.id.adjunct_details_show_adjunct_activity) {
                showDetails();
            } else if (id == R.id.adjunct_delete_show_adjunct_activity) {
                // The record under the current page is the one whose author is checked.
                int currentItem = viewPager.getCurrentItem();
                AdjunctRecord adjunct = adjuncts.get(currentItem);
                if (!TextUtils.isEmpty(CameraParams.extraString)) {
                    if (CameraParams.extraString.equalsIgnoreCase("2")) {
                        DialogUtils.getInstance();
                        DialogUtils.showMessageDialog(VideoPlayPWActivity.this, "该程序配置为不允许删除附件。");
                    } else if (CameraParams.extraString.equalsIgnoreCase("1")) {
                        if (LoginSet.userLogin.isLogin()) {
                            String account = LoginSet.userLogin.getLoginInfo().getUserName();
                            String authorID = adjunct.getAuth();
                            if (!TextUtils.isEmpty(authorID)) {
                                // The stored author must equal the login user name exactly; a
                                // record with no author can be deleted by any logged-in user.
                                if (account.equals(authorID)) {
                                    confirmDelete();
                                } else {
                                    DialogUtils.getInstance();
                                    DialogUtils.showMessageDialog(VideoPlayPWActivity.this, "登录人员非附件作者，没有权限删除该附件。");
                                }
                            } else {
                                confirmDelete();
                            }
                        } else {
                            DialogUtils.getInstance();
                            DialogUtils.showMessageDialog(VideoPlayPWActivity.this, "需要登录后才可以执行删除操作，已经配置仅附件的作者才有权限删除附件。");
                        }
                    } else if (CameraParams.extraString.equalsIgnoreCase("0")) {
                        confirmDelete();
                    } else {
                        confirmDelete();
                    }
                }else{
                    confirmDelete();
                }

            }
        }
    };
    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // -1 means no page has been reported yet, so there is nothing to deselect. The initial
            // setCurrentItem in initData runs before this listener is added, so the first page is
            // not reported here.
            if (currentPosition != -1) {
                pagerAdapter.getViewAt(currentPosition).onDeselected();
            }
            currentPosition = position;
            String videoName = adjuncts.get(position).getName();
            titleView.setText(videoName);
            pagerAdapter.getViewAt(currentPosition).onSelected();
        }
    };

    private void initData() {
        adjuncts = (ArrayList<AdjunctRecord>) getIntent().getSerializableExtra("adjunct_list");// 附件信息数组
        // show_index must be a valid index into the list; it picks the first page and its title.
        showIndex = (Integer) getIntent().getSerializableExtra("show_index");// 当前点击查看的文件
        viewPager = (ViewPager) findViewById(R.id.vp_show_picture_and_video);
        titleView = (TextView) findViewById(R.id.tv_title_show_adjunct_activity);
        View backBtn = findViewById(R.id.camera_title_back);
        ViewGroup bottomBar = (ViewGroup) findViewById(R.id.bottom_bar_show_adjunct_activity);
        backBtn.setOnClickListener(new ViewClickListener() {
            @Override
            public void onClick_try(View v) {
                closeActivity3();
            }
        });
        String videoName = adjuncts.get(showIndex).getName();
        titleView.setText(videoName);

        // ViewPager适配器
        pagerAdapter = new AdjunctPagerAdapter(VideoPlayPWActivity.this, adjuncts);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(showIndex);
        // The listener is added after the initial page is set.
        viewPager.addOnPageChangeListener(pageListener);
        bindBottomButtons(bottomBar);
    }

    private void closeActivity3() {
        finish();
    }

    /**
     * Holds the record chosen when the dialog opened, so confirming deletes that record even if
     * the page changes meanwhile.
     */
    private class ConfirmDeleteListener extends DialogUtils.ClickHandler {

        private AdjunctRecord adjunct;

        public ConfirmDeleteListener(AdjunctRecord adjunct) {
            this.adjunct = adjunct;
        }

        @Override
        public void onClickListener_try(View v, Dialog dialog) {
            if (v.getId() == R.id.dialog_sure) {
                deleteAdjunct(this.adjunct);
            }
            dialog.dismiss();
        }
    }

    private void confirmDelete() {
        int currentItem = viewPager.getCurrentItem();
        AdjunctRecord adjunct = adjuncts.get(currentItem);
        int adjunctType = adjunct.getType();
        // Type 1 is named a picture in the prompt; any other type is named a video.
        String msg = "是否删除当前浏览的" + (adjunctType == 1 ? "图片" : "视频") + "？";

        DialogUtils.showMessageDialogOptional(this, "删除", msg, false,
                new ConfirmDeleteListener(adjunct)
        );
    }

    /**
     * Returns the custom folder stored under CUSTOMPHOTOPATH in the settings preferences, or an
     * empty string when it is unset.
     */
    private String getCustomPhotoPath() {
        SharedPreferences sharedPreferences = getSharedPreferences(
                "MAPZONE_3_SETTING", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            return sharedPreferences.getString("CUSTOMPHOTOPATH", "");
        }
        return "";
    }

    private void showPrevious() {
        int currentItem = viewPager.getCurrentItem();
        // 判断是否左滑到了尽头
        if (currentItem > 0) {
            viewPager.setCurrentItem(currentItem - 1, true);
        } else {
            Toast.makeText(getBaseContext(), "当前已经是第一张。", Toast.LENGTH_LONG).show();
        }
    }

    private void showNext() {
        int currentItem = viewPager.getCurrentItem();
        // 判断是否右滑到了尽头
        if (currentItem < viewPager.getAdapter().getCount() - 1) {
            viewPager.setCurrentItem(currentItem + 1, true);
        } else {
            Toast.makeText(getBaseContext(), "当前已经是最后一张。", Toast.LENGTH_LONG).show();
        }
    }

    private void showDetails() {
        int currentItem = viewPager.getCurrentItem();
        AdjunctRecord adjunct = adjuncts.get(currentItem);
        // The folder is resolved the same way as for deletion, so the detail view points at the
        // same location.
        String adjunctPath = getAdjunctPath(adjunct);
        String title = "详情";
        DialogUtils.showScrollableViewDialog(this, title, MPhotoShowActivity.createFileDetailView(this, adjunct, adjunctPath), true);
    }

    private void suspendNavigation() {
        navigationSuspended = true;
        // Navigation is allowed again after MPhotoShowActivity.clickDelay milliseconds, using a
        // task posted to the button's view queue.
        lastButton.postDelayed(new SafeTask(this) {
            @Override
            public void runTask() {
                navigationSuspended = false;
            }
        }, MPhotoShowActivity.clickDelay);
    }

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        setContentView(R.layout.activity_layout_show_adjunct);
        initData();
    }

    private void deleteAdjunct(AdjunctRecord adjunct) {
        // The list entry is removed first; the adapter is notified only after the file and the
        // stored record are gone.
        adjuncts.remove(adjunct);
        // The full path is the resolved folder plus the name. For example, the folder
        // /sd/proj/att/clips and the name a.mp4 give /sd/proj/att/clips/a.mp4.
        String filepath = getAdjunctPath(adjunct) + "/" + adjunct.getName();
        File f = new File(filepath);
        if (f.exists()) {
            f.delete();
        }
        AdjunctManager manager = AdjunctManager.getInstance();

        AdjunctQuery.AdjunctQueryBuilder builder = new AdjunctQuery.AdjunctQueryBuilder();
        // Deletion in the store matches the record's own type and file name.
        builder.withType(adjunct.getType());
        builder.withName(f.getName());
        AdjunctQuery query = builder.build();
        manager.deleteAdjuncts(query);
        pagerAdapter.notifyDataSetChanged();
        Intent intent = new Intent("groupListen");
        intent.putExtra(CameraParams.actionCodeKey, CameraParams.videoRequestCode);
        // The broadcast carries the record's id and path so that listeners can drop that exact
        // attachment.
        intent.putExtra(CameraParams.removeAdjunctIdKey, adjunct.getMzguid());
        intent.putExtra(CameraParams.removeAdjunctNameKey, adjunct.getPath());
        sendBroadcast(intent);
        // When nothing is left to show, the screen closes.
        if (adjuncts.size() == 0) {
            Toast.makeText(getBaseContext(), "无附件预览", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * A custom folder takes priority and gives projectDir/custom/path. Without one, a missing
     * project name gives the attachment dir plus a fixed photo folder and ignores the record's
     * path. Otherwise the result is projectDir, a fixed attachment folder, then path; for example,
     * /sd/proj with path clips gives /sd/proj/<folder>/clips.
     */
    public String getAdjunctPath(AdjunctRecord adjunct) {
        MapSettings pView = MapSettings.getInstanceNoContext();
        String cusPath = getCustomPhotoPath();
        if (!TextUtils.isEmpty(cusPath))
            return pView.getProjectDir() + File.separator + cusPath + File.separator + adjunct.getPath();
        else {
            if (TextUtils.isEmpty(pView.getProject())) {
                return pView.getAttachmentDir() + "/照片/";
            } else {
                String catepath = "";
                catepath = "附件";
                return pView.getProjectDir() + File.separator + catepath + File.separator + adjunct.getPath();
            }
        }
    }

    private void bindBottomButtons(ViewGroup bottomBar) {
        lastButton = (RotateButton) bottomBar.findViewById(R.id.last_adjunct_show_adjunct_activity);
        nextButton = (RotateButton) bottomBar.findViewById(R.id.next_adjunct_show_adjunct_activity);
        // All four buttons are cast to RotateButton, so the layout must use that type for each of
        // them.
        Button detailsButton = (RotateButton) bottomBar.findViewById(R.id.adjunct_details_show_adjunct_activity);
        Button deleteButton = (RotateButton) bottomBar.findViewById(R.id.adjunct_delete_show_adjunct_activity);

        lastButton.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);
        detailsButton.setOnClickListener(clickListener);
        deleteButton.setOnClickListener(clickListener);
    }
}
