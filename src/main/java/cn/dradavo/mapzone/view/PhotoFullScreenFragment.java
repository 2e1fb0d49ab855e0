/*
 * Shows the photos of a photo list one at a time in a full-screen, transparent dialog, with
 * previous and next buttons, a details panel and 90-degree rotation. setData must be called before
 * the view is created, because initView ends by showing the item at currentIndex. showPhoto
 * decodes the file from the folder chosen by resolvePhotoPath if it exists, and otherwise starts a
 * download. downloadProgressListener and downloadCallback report back on the UI thread, swap the
 * downloaded item into photoList and pass the index to the OnPageChangeListener. While a download
 * is pending, photoReady is false and every click is ignored.
 */
package cn.dradavo.mapzone.view;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import cn.dradavo.mapzone.R;

import com.draderio.screen.DisplayUtil;
import com.calvira.dradavo.util.ListUtils;
import com.calvira.dradavo.util.MapSettings;

import app.dialog.PhotoDialog;
import app.map.overlay.PhotoWallOverlay.PhotoItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import main.com.mapzone_utils_camera.download.AttachmentDownloader;
import main.com.mapzone_utils_camera.download.AttachmentDownloader.MapAdjunctCallback;
import main.com.mapzone_utils_camera.download.AttachmentDownloader.ProgressListener;
import main.com.mapzone_utils_camera.photo.activity.MPhotoShowActivity;
import main.com.mapzone_utils_camera.wiget.RotateButton;
import main.java.com.mz_map_adjunct.AdjunctRecord;

public class PhotoFullScreenFragment extends DialogFragment implements View.OnClickListener {

    private MyDetailsImgView photoView;
    private TextView titleText;
    private ScrollView photoScrollView;
    private RotateButton rotateButton;
    private CircleProgressBar progressBar;
    private OnPageChangeListener pageChangeListener;
    /**
     * Cleared when showPhoto starts a download and set again on success or error; while false,
     * onClick returns at once for every button.
     */
    private boolean photoReady = true;
    /**
     * Index into photoList of the shown item; stays -1 until setData supplies a position.
     */
    private int currentIndex = -1;

    /**
     * Receives the total and downloaded sizes and posts all view changes through runOnUiThread.
     */
    private ProgressListener downloadProgressListener = new ProgressListener() {
        @Override
        public void onProgress(float maxSize, float downloadSize) {
            Log.e("refreshProgress", maxSize + "   " + downloadSize);
            final Activity activity = getActivity();
            // A fragment that is no longer attached has no activity, so the report is dropped.
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Reports with no known size or no bytes yet are ignored, so the ring only
                    // appears once data arrives.
                    if (maxSize > 0 && downloadSize > 0) {
                        if (progressBar.getVisibility() != View.VISIBLE) {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                        // For example, 1.5 MB of 3 MB gives 50; the cast truncates, so 2.99 of 3
                        // gives 99.
                        int percent = (int) (downloadSize / maxSize * 100);
                        progressBar.setmProgress(percent);
                        // A truncated 99 is shown as 100, so the label reads 100 just before
                        // completion.
                        int result = percent == 99 ? 100 : percent;
                        progressBar.setmText(result + "");
                        // Once the downloaded size reaches the total, the ring is reset to 0 and
                        // hidden.
                        if (downloadSize >= maxSize) {
                            //下载完成
                            progressBar.setmProgress(0);
                            progressBar.setVisibility(View.GONE);

                        }
                    }
                }
            });

        }

        @Override
        public void onError(String err) {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Re-enables the buttons so the user can leave a photo whose download failed.
                    photoReady = true;
                    Toast.makeText(activity, "下载失败：" + err, Toast.LENGTH_LONG).show();
                }
            });
        }
    };


    private MapAdjunctCallback downloadCallback = new MapAdjunctCallback() {
        @Override
        public void onSuccess(final AdjunctRecord adRecord) {
            // The item at currentIndex is replaced with one built from the returned record before
            // the activity check, so the list is updated even if the fragment has been detached.
            final PhotoItem item = new PhotoItem(adRecord);
            photoList.remove(currentIndex);
            photoList.add(currentIndex, item);
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    photoReady = true;
                    // The listener gets the index of the replaced item before it is shown.
                    if (pageChangeListener != null) {
                        pageChangeListener.onPageChanged(currentIndex);
                    }
                    showPhoto(item);
                }
            });
        }
    };

    /**
     * Decodes only the image bounds (inJustDecodeBounds) and returns a sample factor that brings
     * the longer side near 3000 px. For example, 6000x4000 gives round(6000/3000) = 2, 4500 gives
     * round(1.5) = 2, and 3200 gives round(1.07) = 1, so it is not reduced.
     */
    private int computeSampleSize(String photoPath) {
        //如果太大先压缩
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPath, o);
        int height = o.outHeight;
        int width = o.outWidth;
        int inSampleSize = 1;

        if (height > 3000 || width > 3000) {
            int half = Math.max(height, width);
            inSampleSize = (int) Math.round((double) half / (double) 3000);
        }
        return inSampleSize;
    }


    /**
     * setData replaces this with the caller's list rather than a copy, so the swap in
     * downloadCallback also changes the caller's list.
     */
    private List<PhotoItem> photoList = new ArrayList<>();

    /***
     * 初始化控件
     */
    private void initView(View view) {
        View up = view.findViewById(R.id.full_screen_back);
        View down = view.findViewById(R.id.full_screen_next);
        View details = view.findViewById(R.id.adjunct_details_show_adjunct);
        photoView = (MyDetailsImgView) view.findViewById(R.id.full_screen_pho);
        titleText = (TextView) view.findViewById(R.id.tv_title_show_adjunct);
        photoScrollView = (ScrollView) view.findViewById(R.id.sv_photo_wall_detail);
        rotateButton = (RotateButton) view.findViewById(R.id.adjunct_rotate_show_adjunct);
        progressBar = (CircleProgressBar) view.findViewById(R.id.photo_wall_progress_pro_item);
        View back = view.findViewById(R.id.full_screen_up);
        details.setOnClickListener(this);
        up.setOnClickListener(this);
        down.setOnClickListener(this);
        back.setOnClickListener(this);
        rotateButton.setOnClickListener(this);
        // Runs while onCreateView is still building the view, using the index given to setData.
        showCurrentPhoto();
    }


    public void showCurrentPhoto() {
        // Skips an empty list or an index past its end.
        if (!ListUtils.isEmpty(photoList) && currentIndex < photoList.size()) {
            showPhoto(photoList.get(currentIndex));
        }
    }

    @Override
    public void onClick(View v) {
        if (!photoReady) {
            return;
        }
        final int id = v.getId();
        if (id == R.id.full_screen_back) {
            dismiss();
        } else if (id == R.id.full_screen_up) {
            // Stepping back from the first photo clamps to 0, shows a toast and redisplays the
            // first photo. The details panel is hidden so it never describes a different photo.
            currentIndex--;
            if (currentIndex < 0) {
                currentIndex = 0;
                Toast.makeText(getActivity(), "已经是第一张", Toast.LENGTH_LONG).show();
            }
            showPhoto(photoList.get(currentIndex));
            photoScrollView.setVisibility(View.GONE);
        } else if (id == R.id.full_screen_next) {
            // Stepping past the last photo clamps to size - 1 in the same way.
            currentIndex++;
            if (currentIndex >= photoList.size()) {
                currentIndex = photoList.size() - 1;
                Toast.makeText(getActivity(), "已经是最后一张", Toast.LENGTH_LONG).show();
            }
            showPhoto(photoList.get(currentIndex));
            photoScrollView.setVisibility(View.GONE);

        } else if (id == R.id.adjunct_details_show_adjunct) {

            if (photoScrollView.getVisibility() == View.VISIBLE) {
                photoScrollView.setVisibility(View.GONE);
            } else {
                // Clears the earlier direction rows before refilling, so opening the panel again
                // does not stack entries.
                LinearLayout curView = photoScrollView.findViewById(R.id.extra_direction);
                curView.removeAllViews();
                MPhotoShowActivity.fillFileDetailView(getActivity(), photoList.get(currentIndex).photoRecord,
                        resolvePhotoPath(photoList.get(currentIndex).photoRecord), photoScrollView);
                photoScrollView.setVisibility(View.VISIBLE);
                // Posted so that sizing runs after the new content has been laid out.
                photoScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        LinearLayout content = (LinearLayout) photoScrollView.getChildAt(0);
                        // measure(0, 0) asks for an unspecified size on both axes, which gives the
                        // natural height used when getHeight is still 0.
                        content.measure(0, 0);
                        int height = content.getHeight();
                        if (height == 0) {
                            height = content.getMeasuredHeight();
                        }
                        int width = DisplayUtil.dp2px(getActivity(), 300);
                        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                        int measureHeadHeight = DisplayUtil.dp2px(getActivity(), 60);
                        //  如果内容高度大于屏幕可视范围
                        if (height > displayMetrics.heightPixels - measureHeadHeight - 60) {
                            height = displayMetrics.heightPixels - measureHeadHeight - 120;
                        }
                        FrameLayout.LayoutParams newLp = new FrameLayout.LayoutParams(width, height + 60);
                        newLp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                        newLp.topMargin = 10;
                        newLp.bottomMargin = 10;
                        photoScrollView.setLayoutParams(newLp);

                    }
                });
            }
        } else if (id == R.id.adjunct_rotate_show_adjunct) {
            // Starts from the current matrix, so each click adds another 90 degrees about the view
            // centre; only the display matrix changes, not the bitmap.
            Matrix matrix = new Matrix(photoView.getImageMatrix());
            matrix.postRotate(90, photoView.getWidth() / 2, photoView.getHeight() / 2);
            photoView.setImageMatrix(matrix);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.photo_wall_full_screen2, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onDestroy() {
        // Reports the last shown index when the dialog is destroyed, so the caller can follow
        // where the user stopped.
        if (pageChangeListener != null) {
            pageChangeListener.onPageChanged(currentIndex);
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog's window exists by onStart, so it is styled here.
        setupWindow();
    }

    /**
     * Must be called before the view is created; the list is stored by reference.
     */
    public void setData(OnPageChangeListener changeListener, List<PhotoItem> photoList, int currentPosition) {
        this.pageChangeListener = changeListener;
        this.photoList = photoList;
        this.currentIndex = currentPosition;
    }

    /**
     * 显示图片
     */
    public void showPhoto(final PhotoItem adRecord) {
        // The title is only set once the view exists.
        if (titleText != null) {
            titleText.setText(adRecord.photoRecord.getName());
        }
        // Folder from resolvePhotoPath plus the record name; this is the same file the download
        // below writes to.
        String photoPath = resolvePhotoPath(adRecord.photoRecord) + File.separator;
        photoPath += adRecord.photoRecord.getName();
        File file = new File(photoPath);
        if (file.exists()) {
            // A large photo is decoded at the reduced size from computeSampleSize.
            int compress = computeSampleSize(photoPath);
            //如果太大先压缩
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inSampleSize = compress;
            Bitmap bitMap = BitmapFactory.decodeFile(photoPath, option);
            photoView.setImageBitmap(bitMap);
        } else {
            // Blocks all buttons until downloadCallback or the error handler sets this again.
            photoReady = false;
            //下载文件
            String savePathFile = resolvePhotoPath(adRecord.photoRecord) + "/" + adRecord.photoRecord.getName();
            AttachmentDownloader.downloadMapAdjunctToFile(getActivity(), adRecord.photoRecord, savePathFile, downloadCallback, downloadProgressListener);

        }

    }

    /**
     * Makes the dialog fill the screen with a transparent background and no dim.
     * FLAG_NOT_TOUCH_MODAL passes touches outside the window to the windows behind it, and
     * clearing the focus flags lets it take focus and input-method input.
     */
    private void setupWindow() {
        Window window = getDialog().getWindow();
        window.setGravity(Gravity.TOP | Gravity.LEFT);
        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
        window.setBackgroundDrawable(dw);
        window.setDimAmount(0f);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        window.setAttributes(lp);
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

    }

    public interface OnPageChangeListener {
        void onPageChanged(int currentPosition);
    }


    /**
     * 文件保存路径
     */
    public String resolvePhotoPath(AdjunctRecord adRecord) {
        String newPath;
        MapSettings settings = MapSettings.getInstanceNoContext();
        String currentDirName = getSavedDirectory();
        if (!TextUtils.isEmpty(currentDirName)) {
            newPath = settings.getProjectDir() + File.separator + currentDirName + File.separator + adRecord.getPath();
        } else if (TextUtils.isEmpty(settings.getProject())) {// 没有工程时保存在照片目录
            newPath = settings.getAttachmentDir() + "/照片/";
        } else {
            newPath = settings.getProjectDir() + File.separator + "附件" + File.separator + adRecord.getPath();
        }
        return newPath;


    }

    /**
     * Needs an attached activity; returns an empty string when nothing is saved.
     */
    private String getSavedDirectory() {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("MAPZONE_3_SETTING", getActivity().MODE_PRIVATE);
        String currentDirName = "";
        if (sharedPreferences != null) {
            currentDirName = sharedPreferences.getString(PhotoDialog.photoPathKey, "");

        }
        return currentDirName;
    }
}
