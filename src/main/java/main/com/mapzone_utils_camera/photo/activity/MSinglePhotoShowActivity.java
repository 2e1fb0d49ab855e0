/*
 * Shows one captured photo full screen and lets the user view its details or delete it.
 * onCreate_try sets the layout, wires the three header views to the shared click listener in
 * initView, then reads the CapturedPhoto from the launching intent and draws it. The details and
 * delete actions both rely on photoInfo being set by that load step. The back button, the system
 * back key and a successful delete all leave through finishWithResult, which tells the caller
 * under the "isdelete" extra whether the file was removed.
 */
package main.com.mapzone_utils_camera.photo.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvetec_utils_camera.R;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.view.DialogUtils;

import main.com.mapzone_utils_camera.CapturedPhoto;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 单张照片的展示界面
 */
public class MSinglePhotoShowActivity extends CameraBaseActivity {


    private ImageView photoView;

    private TextView titleView;
    private Context context;

    /**
     * Stays null until loadPhotoFromIntent succeeds, yet showDetails and deletePhoto read it
     * without a check.
     */
    private CapturedPhoto photoInfo;
    /**
     * Base name with no directory or extension, shown in the details dialog; empty when the path
     * has no dot.
     */
    private String fileName;

    /**
     * One listener serves the back, details and delete header views and dispatches on the clicked
     * view's id; any other id is ignored.
     */
    private ViewClickListener clickListener = new ViewClickListener() {
        @Override
        public void onClick_try(View v) {
            int vid = v.getId();
            if (vid == R.id.yhswphoto_activity_backs) {//返回按钮
                finishWithResult(false);
            } else if (vid == R.id.yhswheaddetails) {//详情
                showDetails();
            } else if (vid == R.id.yhswheaddelete) {//删除
                confirmDelete();//点击删除弹出提示框
            }
        }
    };

    private void initView() {
        photoView = (ImageView) this.findViewById(R.id.img);
        // The shared layout's previous and next controls are hidden because this screen shows a
        // single photo.
        findViewById(R.id.up).setVisibility(View.INVISIBLE);
        findViewById(R.id.down).setVisibility(View.INVISIBLE);
        View backView = this.findViewById(R.id.yhswphoto_activity_backs);
        backView.setOnClickListener(clickListener);

        titleView = (TextView) findViewById(R.id.yhswheadtitle);
        titleView.setText("照片浏览");

        View detailView = findViewById(R.id.yhswheaddetails);
        detailView.setOnClickListener(clickListener);

        View deleteView = findViewById(R.id.yhswheaddelete);
        deleteView.setOnClickListener(clickListener);
    }

    /**
     * When the file is already missing nothing happens: no message, and the activity stays open.
     * Only a successful delete closes the screen, reporting true.
     */
    private void deletePhoto() {
        File file = new File(photoInfo.getPath());
        if (file.exists()) {
            if (file.delete()) {// 删除照片
                finishWithResult(true);//返回删除结果
            } else
                Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void loadPhotoFromIntent() {
        // 根据传递过来的照片信息加载照片
        try {
            // An absent extra yields null, so the next line throws a NullPointerException that the
            // catch below turns into the failure toast.
            photoInfo = (CapturedPhoto) getIntent().getSerializableExtra("lastphoto");
            String pathString = photoInfo.getPath();
            // Keeps the text between the last '/' and the last '.', e.g. "/dcim/a/IMG_1.jpg" gives
            // "IMG_1".
            fileName = (pathString != null && pathString.contains(".")) ? pathString.substring(pathString.lastIndexOf("/") + 1, pathString.lastIndexOf(".")) : "";
            // Drawable.createFromPath returns null for an unreadable file, which leaves the view
            // empty without the toast.
            photoView.setImageDrawable(Drawable.createFromPath(photoInfo.getPath()));
        } catch (RuntimeException e) { // 加载失败时提示
            Toast.makeText(this, "抱歉，加载照片失败，请重试！", Toast.LENGTH_LONG).show();
        }
    }

    // 照片详情
    private void showDetails() {
        View detailsLayout = LayoutInflater.from(this).inflate(R.layout.takephoto_detail_layout, null);
        setDetailRow(detailsLayout, R.id.takephoto_detail_name, "文件名", fileName);
        setDetailRow(detailsLayout, R.id.takephoto_detail_path, "路径", photoInfo.getPath());
        setDetailRow(detailsLayout, R.id.takephoto_detail_coorx, "X坐标", photoInfo.getCoordinates()[0] + "");
        setDetailRow(detailsLayout, R.id.takephoto_detail_coory, "Y坐标", photoInfo.getCoordinates()[1] + "");
        // 文件修改时间
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        try {
            // The photo name is expected in yyyyMMddHHmmss form and is shown reformatted with the
            // same formatter; any other name fails to parse and is shown as is by the catch.
            Date date = simpleDateFormat.parse(photoInfo.getName());
            simpleDateFormat.applyPattern("yyyy-MM-dd HH:mm:ss");
            setDetailRow(detailsLayout, R.id.takephoto_detail_datetime, "文件修改时间", simpleDateFormat.format(date));
        } catch (Exception e) {
            setDetailRow(detailsLayout, R.id.takephoto_detail_datetime, "文件修改时间", photoInfo.getName());
        }
        // Only the bounds are decoded, so no pixel memory is used; if decoding fails, Android
        // reports -1 for both sizes and the row reads "-1x-1".
        BitmapFactory.Options options = readImageBounds(photoInfo.getPath());
        setDetailRow(detailsLayout, R.id.takephoto_detail_resolution, "分辨率", options.outWidth + "x" + options.outHeight);

        LinearLayout extraLayout = (LinearLayout) detailsLayout.findViewById(R.id.extra_direction);
        extraLayout.setVisibility(View.VISIBLE);
        TextView exText1 = new TextView(context);
        exText1.setText("111111111111");
        extraLayout.addView(exText1);
        TextView exText2 = new TextView(context);
        exText2.setText("222222222222222");
        extraLayout.addView(exText2);

        DialogUtils.showViewDialogWithTitle(this, "详情", detailsLayout);
    }

    // 点击删除弹出提示框
    private void confirmDelete() {
        DialogUtils.showMessageDialogOptional(this, "删除", "是否删除照片？", false, new DialogUtils.ClickHandler() {
            @Override
            public void onClickListener_try(View v, Dialog dialog) throws Exception {
                // Every button closes the dialog, but only the confirm button deletes; after a
                // successful delete the activity is already finishing when the dismiss runs.
                if (v.getId() == R.id.dialog_sure)
                    deletePhoto();
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onBackPressed() {
        finishWithResult(false);
        super.onBackPressed();

    }

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        setContentView(R.layout.activity_picshow);

        initView();
        context = this;
        // initView must come first because loading writes into photoView, and context must be set
        // before any click can reach deletePhoto or showDetails.
        loadPhotoFromIntent();// 加载照片
    }

    // 读取图片尺寸
    public static BitmapFactory.Options readImageBounds(String path) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With this flag decodeFile returns no bitmap and only fills outWidth and outHeight on the
        // options.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }


    /**
     * Each detail row must be a ViewGroup whose first child is the label TextView and whose second
     * is the value TextView.
     */
    private void setDetailRow(View view, int resID, String key, String value) {
        ViewGroup layout = (ViewGroup) view.findViewById(resID);
        TextView text = (TextView) layout.getChildAt(0);// 左边文本
        text.setText(key);
        text = (TextView) layout.getChildAt(1);// 右边文本
        text.setText(value);
    }

    private void finishWithResult(boolean isDelete) {
        Intent intent = new Intent();
        intent.putExtra("isdelete", isDelete);
        // The same result code is used whether or not the photo was deleted, so the caller has to
        // read the boolean "isdelete" extra.
        setResult(273, intent);
        finish();
    }

}
