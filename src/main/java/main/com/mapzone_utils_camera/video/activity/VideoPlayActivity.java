/*
 * Pages through a list of media records (images or videos) passed in the intent, with previous,
 * next, details and delete buttons along the bottom. onCreate_try makes the window fullscreen and
 * inflates the layout, then initData reads the list and the start index, builds the pager adapter
 * and wires the bottom bar. Each page change pauses the holder of the page left and plays the one
 * selected, with currentPosition tracking which is which. A delete passes a rule check on
 * CameraParams.extraString and a confirm dialog. It then removes the record from the list, deletes
 * its file and its search entry, and sends a "groupListen" broadcast.
 */
package main.com.mapzone_utils_camera.video.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.lorvetec_utils_camera.R;
import com.calvira.dradavo.error.SafeTask;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.view.DialogUtils;

import java.io.File;
import java.util.ArrayList;

import main.com.mapzone_utils_camera.adapter.PhotoPagerAdapter;
import main.com.mapzone_utils_camera.download.CameraParams;
import main.com.mapzone_utils_camera.model.MediaRecord;
import main.com.mapzone_utils_camera.photo.activity.CameraBaseActivity;
import main.com.mapzone_utils_camera.photo.activity.MPhotoShowActivity;
import main.com.mapzone_utils_camera.wiget.MediaHolder;
import main.com.mapzone_utils_camera.wiget.RotateButton;
import main.java.com.mz_map_adjunct.AdjunctManager;
import main.java.com.mz_map_adjunct.AdjunctQuery;

public class VideoPlayActivity extends CameraBaseActivity {

    private ViewPager viewPager;

    /**
     * Stays -1 until the first onPageSelected, and getCurrentIndex falls back to showIndex in the
     * meantime.
     */
    public int currentPosition = -1;

    /**
     * 标题
     */
    private TextView titleView;

    private int showIndex;

    /**
     * Set by blockNavigation and cleared after MPhotoShowActivity.clickDelay, so taps on previous
     * or next during that window are dropped.
     */
    private boolean navigationBlocked = false;

    private RotateButton lastButton, nextButton;

    /**
     * 附件集合
     */
    private ArrayList<MediaRecord> adjunctList;
    private PhotoPagerAdapter pagerAdapter;

    /**
     * 底部按钮点击事件
     */
    private ViewClickListener bottomBarClickListener = new ViewClickListener() {
        @Override
        public void onClick_try(View v) {
            // Dispatches on the id of the tapped bottom-bar button.
            int viewId = v.getId();
            if (viewId == R.id.last_adjunct_show_adjunct_activity) {
                if (!navigationBlocked) {
                    blockNavigation();
                    showPrevious();
                }
            } else if (viewId == R.id.next_adjunct_show_adjunct_activity) {
                if (!navigationBlocked) {
                    blockNavigation();
                    showNext();
                }
            } else if (viewId == R.id.adjunct_details_show_adjunct_activity) {
                showDetails();
            } else if (viewId == R.id.adjunct_delete_show_adjunct_activity) {
                // The delete rules depend on extraString. "2" forbids deletion. "1" needs a
                // logged-in user who matches the record's author, and a record with no author can
                // be deleted by anyone logged in. "0", any other value, or an empty string go
                // straight to the confirm dialog.
                int index = viewPager.getCurrentItem();
                final MediaRecord adjunct = adjunctList.get(index);
                if (!TextUtils.isEmpty(CameraParams.extraString)) {
                    //存在extraString标示
                    if (CameraParams.extraString.equalsIgnoreCase("2")) {
                        //不允许删除
                        DialogUtils.getInstance().showMessageDialog(VideoPlayActivity.this,
                                "该程序配置为不允许删除附件。");
                    } else if (CameraParams.extraString.equalsIgnoreCase("1")) {
                        //仅允许登录用户删除自己上传的附件
                        if (LoginSet.userLogin.isLogin()) {
                            String loginName = LoginSet.userLogin.getLoginInfo().getUserName();

                            // The author is taken from the record's getAddress value and compared
                            // exactly with the login user name.
                            String authorName = adjunct.getAddress();
                            if (!TextUtils.isEmpty(authorName)) {
                                if (loginName.equals(authorName)) {
                                    confirmDelete();
                                } else {
                                    DialogUtils.getInstance().showMessageDialog(VideoPlayActivity.this,
                                            "登录人员非附件作者，没有权限删除该附件。");
                                }
                            } else {
                                confirmDelete();
                            }
                        } else {
                            DialogUtils.getInstance().showMessageDialog(VideoPlayActivity.this,
                                    "需要登录后才可以执行删除操作，已经配置仅附件的作者才有权限删除附件。");
                        }
                    } else if (CameraParams.extraString.equalsIgnoreCase("0")) {
                        confirmDelete();
                    } else {
                        confirmDelete();
                    }
                } else {
                    //不存在extraString标志，直接确认删除
                    confirmDelete();
                }
            }
        }
    };

    /**
     * Keeps the record that was current when the dialog opened, so that record is the one deleted
     * even if the pager has moved since.
     */
    private class DeleteConfirmListener extends DialogUtils.ClickHandler {
        private MediaRecord adjunct;

        public DeleteConfirmListener(MediaRecord adjunct) {
            this.adjunct = adjunct;
        }

        @Override
        public void onClickListener_try(View view, Dialog dialog) {
            {
                int id = view.getId();
                if (id == R.id.dialog_sure) {
                    deleteAdjunct(adjunct);
                }
                // The dialog closes on any button, whether or not the delete ran.
                dialog.dismiss();
            }
        }
    }

    /**
     * 图片切换监听：暂停上一页的视频，更新标题，播放当前页
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            //暂停当前视频（如果存在的话）
            if (currentPosition != -1) {
                // Pausing the page being left keeps two videos from playing at once.
                pagerAdapter.getViewAt(currentPosition).pause();

            }

            // Updated before the lookup below, so the new page's holder is the one played.
            currentPosition = position;

            MediaRecord currentAdjunct = adjunctList.get(position);
            //更新标题
            String title = currentAdjunct.getName();
            titleView.setText(title);

            MediaHolder mediaHolder = pagerAdapter.getViewAt(currentPosition);
            if (mediaHolder != null) {
                //播放
                mediaHolder.play();
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    private void initData() {
        // Both extras must be present: a missing show_index makes the unboxing to int throw
        // NullPointerException.
        adjunctList = (ArrayList<MediaRecord>) getIntent().getSerializableExtra("adjunct_list");
        showIndex = (Integer) getIntent().getSerializableExtra("show_index");

        viewPager = (ViewPager) findViewById(R.id.vp_show_picture_and_video);

        titleView = (TextView) findViewById(R.id.tv_title_show_adjunct_activity);
        View backView = findViewById(R.id.camera_title_back);
        ViewGroup bottomBar = findViewById(R.id.bottom_bar_show_adjunct_activity);
        backView.setOnClickListener(new ViewClickListener() {
            @Override
            public void onClick_try(View v) {
                closeActivity2();
            }
        });
        // The change listener is attached only after setCurrentItem, so the first page never gets
        // onPageSelected; its title is set here, and currentPosition stays -1.
        String title = adjunctList.get(showIndex).getName();
        titleView.setText(title);

        pagerAdapter = new PhotoPagerAdapter(this, adjunctList);

        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(showIndex);

        viewPager.setOnPageChangeListener(pageChangeListener);

        this.initBottomBar(bottomBar);
    }

    private void closeActivity2() {
        finish();
    }

    /**
     * 确认是否删除当前的附件
     */
    private void confirmDelete() {
        // The current item is read again here because the delete button can be tapped on any page.
        int index = viewPager.getCurrentItem();
        final MediaRecord adjunct = adjunctList.get(index);
        int type = adjunct.getMediaType();
        // A media type of 1 is called an image in the prompt, and any other type a video.
        DialogUtils.showMessageDialogOptional(this, "删除",
                "是否删除当前浏览的" + (type == 1 ? "图片" : "视频") + "？",
                false,
                new DeleteConfirmListener(adjunct));
    }


    /**
     * 显示上一张图片或者视频
     */
    private void showPrevious() {
        int index = viewPager.getCurrentItem();
        // At index 0 there is no earlier page, so only a toast is shown.
        if (index > 0) {
            viewPager.setCurrentItem(index - 1, true);
        } else {
            Toast.makeText(getBaseContext(), "当前已经是第一张。", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 显示下一张图片或者视频
     */
    private void showNext() {
        int index = viewPager.getCurrentItem();
        // With 5 items the last index is 4, so from 4 the toast is shown instead of moving.
        if (index < viewPager.getAdapter().getCount() - 1) {
            viewPager.setCurrentItem(index + 1, true);
        } else {
            Toast.makeText(getBaseContext(), "当前已经是最后一张。", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 显示当前图片的详细信息
     */
    private void showDetails() {
        int index = viewPager.getCurrentItem();
        MediaRecord adjunct = adjunctList.get(index);

        DialogUtils.showViewDialogWithTitle(this, "详情", MPhotoShowActivity.createDetailView(this, adjunct));
    }

    private void blockNavigation() {
        navigationBlocked = true;
        // The reset is posted on lastButton's handler, and SafeTask is given this activity.
        lastButton.postDelayed(new SafeTask(this) {
            @Override
            public void runTask() {
                navigationBlocked = false;
            }
        }, MPhotoShowActivity.clickDelay);
    }

    /**
     * Returns the start index until the user has changed page.
     */
    public int getCurrentIndex() {
        return currentPosition == -1 ? showIndex : currentPosition;
    }

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        // requestWindowFeature must come before setContentView, or Android throws an exception;
        // the fullscreen flag is also set before the layout is inflated.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate_try(savedInstanceState);
        setContentView(R.layout.activity_layout_show_adjunct);
        initData();
    }

    /**
     * 删除附件
     *
     * @param adjunct 将要删除的附件
     */
    private void deleteAdjunct(MediaRecord adjunct) {
        // The record leaves the list before the adapter is notified, so the pager's count drops by
        // one.
        adjunctList.remove(adjunct);

        // 删除文件
        File adjunctFile = new File(adjunct.getTitle());
        // The record's title holds the path of the file on disk.
        if (adjunctFile.exists()) adjunctFile.delete();
        // 删除用于搜索的附件信息
        AdjunctQuery.AdjunctQueryBuilder adjunctsQueryBuilder = new AdjunctQuery.AdjunctQueryBuilder();
        // The search entry is matched by media type plus the bare file name.
        adjunctsQueryBuilder.withType(adjunct.getMediaType()); // 设置搜索条件
        adjunctsQueryBuilder.withName(adjunctFile.getName());
        AdjunctQuery adjunctsQuery = adjunctsQueryBuilder.build();

        AdjunctManager adjunctsHelper = AdjunctManager.getInstance();
        adjunctsHelper.deleteAdjuncts(adjunctsQuery);

        // 更新viewPager
        pagerAdapter.notifyDataSetChanged();

        //通知记录界面
        Intent intent = new Intent("groupListen");
        // The receiver gets the action code, the record id and the record path, so it can drop the
        // record from its own list.
        intent.putExtra(CameraParams.actionCodeKey, CameraParams.videoRequestCode);
        intent.putExtra(CameraParams.removeAdjunctIdKey, adjunct.getRecordId());
        intent.putExtra(CameraParams.removeAdjunctNameKey, adjunct.getPath());
        sendBroadcast(intent);

        // 切换viewPager
        if (adjunctList.size() == 0) {
            // Deleting the last record closes the viewer.
            Toast.makeText(getBaseContext(), "无图片预览", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            int index = viewPager.getCurrentItem();
            // After the last page is removed, the current item can equal the new size, for example
            // 2 when 3 items shrink to 2, so the title update is skipped.
            if (index < adjunctList.size()) {
                String title = adjunctList.get(index).getName();
                titleView.setText(title);
            }
        }
    }


    /**
     * 初始化底部的button
     */
    private void initBottomBar(ViewGroup bottomBar) {
        lastButton = bottomBar.findViewById(R.id.last_adjunct_show_adjunct_activity);
        nextButton = bottomBar.findViewById(R.id.next_adjunct_show_adjunct_activity);

        RotateButton detailsButton = bottomBar.findViewById(R.id.adjunct_details_show_adjunct_activity);
        RotateButton deleteButton = bottomBar.findViewById(R.id.adjunct_delete_show_adjunct_activity);

        lastButton.setOnClickListener(bottomBarClickListener);
        nextButton.setOnClickListener(bottomBarClickListener);
        detailsButton.setOnClickListener(bottomBarClickListener);
        deleteButton.setOnClickListener(bottomBarClickListener);

        // A value of "-1" hides the delete button entirely; every other value shows it.
        if (!TextUtils.isEmpty(CameraParams.extraString) && CameraParams.extraString.equalsIgnoreCase("-1")) {
            deleteButton.setVisibility(View.GONE);
        } else {
            deleteButton.setVisibility(View.VISIBLE);
        }
    }
}
