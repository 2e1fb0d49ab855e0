/*
 * Runs the photo wall, a dialog laid over the map that lists photo attachments in a horizontal
 * strip, previews one photo in a draggable panel, and can place a photo with a steep downward
 * pitch on the map as an image overlay. The map control pushes photo lists into onPhotosSelected,
 * which can add rows read from the FS_DOCUMENT table and then posts the list to messageHandler;
 * the handler rebuilds photoList, keeps the selection by mzguid and feeds PhotoWallAdapter. Taps
 * in the strip come back through onItemClicked, which switches displayMode among 0 (strip only), 1
 * (preview through showPhoto) and 2 (map overlay through locatePhotoOnMap). selectedIndex,
 * selectedGuid and currentItem together describe one selection and are changed together.
 */
package cn.dradavo.mapzone.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.MainActivity;
import cn.dradavo.mapzone.adapter.PhotoWallAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.container.MainPageStateBiz;
import cn.dradavo.mapzone.fragment.update.AdjunctListener;
import cn.dradavo.mapzone.fragment.update.FragmentListener;
import cn.dradavo.mapzone.fragment.update.ToolManager;
import cn.dradavo.mapzone.helper.FragmentRouter;
import cn.dradavo.mapzone.view.CircleProgressBar;
import cn.dradavo.mapzone.view.PhotoFullScreenFragment;
import cn.dradavo.mapzone.view.WaveView;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.lorvetec.common.form2.AssetReader;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowSet;
import com.draderio.layer.config.TableDefinition;
import com.draderio.mapzone.data.provider.DataProvider;
import com.velreria.NetworkUtils;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.view.DialogUtils;

import app.image.ImageUtils;
import gesture.listener.MapControlListener;
import gesture.listener.PhotoSelectListener;
import app.dataset.geometry.Envelope;
import app.dataset.geometry.PointGeometry;
import app.geo.projection.GeometryReprojector;
import app.geo.projection.SpatialReference;
import app.map.overlay.PhotoWallOverlay.PhotoItem;
import app.dialog.PhotoDialog;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;
import main.com.mapzone_utils_camera.download.AttachmentDownloader;
import main.com.mapzone_utils_camera.download.CameraParams;
import main.com.mapzone_utils_camera.photo.activity.MPhotoShowActivity;
import main.java.com.mz_map_adjunct.AdjunctManager;
import main.java.com.mz_map_adjunct.AdjunctQuery;
import main.java.com.mz_map_adjunct.AdjunctRecord;
import main.java.com.mz_map_adjunct.util.MetaParser;
import main.java.com.mz_map_adjunct.util.Range;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PhotoSelectListener so the map control can hand it photo lists, OnTouchListener so
 * the preview panel can be dragged, and the adapter's click listener for strip cells; the
 * constructor registers it with the map control and releaseMapState clears that registration.
 */
public class PhotoWallDialog extends Dialog implements PhotoSelectListener, View.OnTouchListener, PhotoWallAdapter.OnItemClickListener {
    private ImageView putAwayView, putAwayOpenView;
    private LinearLayout topLayout, bottomLayout;
    private MapControl mapControl;
    private MainActivity mainActivity;
    private FrameLayout topFrameLayout;
    /**
     * Whether the preview panel may draw a photo; showPhoto returns at once while it is false, so
     * callers set it to true before calling showPhoto.
     */
    private boolean panelVisible = false;
    private ImageView closeTopView, scaleBigView, pwCloseView, photoImage;
    private DialogInterface.OnDismissListener dismissListener;
    /**
     * Starts true; locatePhotoOnMap clears it after loading a photo into the image overlay and
     * sets it again when called with no selection while an overlay exists; applyPhotoSelection
     * forces the panel open only while it is true.
     */
    private boolean fitOnShow = true;
    /**
     * Reused output of projectBounds: the screen-pixel box covered by the photo's footprint,
     * checked against the 10 px and 5000 px limits in locatePhotoOnMap.
     */
    private Range mapScaleInfo;
    /**
     * Position of currentItem in photoList, or -1 with no selection; it has to be looked up again
     * by mzguid whenever photoList is replaced or loses an item.
     */
    private int selectedIndex = -1;
    private List<PhotoItem> photoList = new ArrayList<PhotoItem>();
    /**
     * Copy of the list last handed to the adapter; the handler compares mzguids position by
     * position against it to skip setPhotos when the new list has the same members in the same
     * order.
     */
    private List<PhotoItem> lastPhotoList = new ArrayList<PhotoItem>();
    /**
     * Parses the fourteen-digit ADJUNCT_TIME value (year first, down to seconds) in showPhoto; the
     * display format turns the result into a year-month-day label under the preview.
     */
    private SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    private SimpleDateFormat displayDateFormat = new SimpleDateFormat("yyyy年MM月dd日");
    private RecyclerView photoRecycler;
    private PhotoWallAdapter photoAdapter;

    /**
     * Callback from the full-screen pager: moves the strip highlight to the page now shown and
     * redraws the preview panel for that photo.
     */
    private PhotoFullScreenFragment.OnPageChangeListener positionListener = new PhotoFullScreenFragment.OnPageChangeListener() {
        @Override
        public void onPageChanged(int position) {
            selectPosition(position);
            resetAndShow();
        }
    };
    /**
     * One click handler shared by the panel buttons and the strip's collapse and reopen buttons,
     * dispatched on the clicked view's id.
     */
    private ViewClickListener clickHandler = new ViewClickListener() {
        @Override
        @SuppressLint("WrongConstant")
        public void onClick_try(View v) throws Exception {
            // Closing the preview drops the bitmap, hides the panel, returns to mode 0 and
            // refreshes only the current item's cell so its mode icon matches the adapter's new
            // mode.
            if (v.getId() == R.id.close_pw_topview) {
                photoImage.setImageBitmap((Bitmap) null);
                topLayout.setVisibility(View.GONE);
                panelVisible = false;
                displayMode = 0;
                photoAdapter.setDisplayMode(displayMode);
                int size = photoList.size();
                for (int i = 0; i < size; i++) {
                    if (photoList.get(i).photoRecord.getMzguid().equals(currentItem.photoRecord.getMzguid())) {
                        photoAdapter.refreshItem(i);
                        break;
                    }
                }
            } else if (v.getId() == R.id.scale_big) {
                // Full screen needs a selection; the pager starts at selectedIndex over the same
                // photoList and reports page changes through positionListener.
                if (selectedIndex < 0) {
                    return;
                }
                PhotoFullScreenFragment fr = new PhotoFullScreenFragment();
                fr.setData(positionListener, photoList, selectedIndex);
                fr.show(mainActivity.getSupportFragmentManager(), "PhotoWallFullScreenPopWindow");
            } else if (v.getId() == R.id.pw_close) {
                // Stores the PHOTOWALLISOPEN flag as false before closeWall turns the photo layer
                // off and dismisses the dialog.
                MapSettings.getInstanceNoContext().saveBoolean("PHOTOWALLISOPEN", false);
                closeWall();
            } else if (v.getId() == R.id.photo_wall_detail) {
                if (selectedIndex < 0) {
                    return;
                }
                // Toggles the detail panel. When opening, the extra_direction container is emptied
                // before fillFileDetailView fills the panel for the selected record and folder.
                if (detailScroll.getVisibility() == View.GONE) {
                    LinearLayout extraParent = detailScroll.findViewById(R.id.extra_direction);
                    extraParent.removeAllViews();
                    MPhotoShowActivity.fillFileDetailView(mainActivity, photoList.get(selectedIndex).photoRecord, getPhotoPath(photoList.get(selectedIndex).photoRecord), detailScroll);
                    detailScroll.setVisibility(View.VISIBLE);
                    // Sizing is posted so it runs after the filled rows are attached; measure(0,
                    // 0) asks for the unconstrained size, which serves as the height while
                    // getHeight still returns 0 before the first layout pass.
                    detailScroll.post(new Runnable() {
                        @Override
                        public void run() {
                            LinearLayout extraParent = detailScroll.findViewById(R.id.extra_direction);
                            extraParent.invalidate();

                            LinearLayout linearLayout = (LinearLayout) detailScroll.getChildAt(0);
                            linearLayout.measure(0, 0);
                            int linearH = linearLayout.getHeight();
                            if (linearH == 0) {
                                linearH = linearLayout.getMeasuredHeight();
                            }

                            int photoH = photoImage.getHeight();
                            int w = AssetReader.dpToPx(mainActivity, 300);
                            FrameLayout.LayoutParams detailParams;
                            // The panel takes its content height plus 60 px when that content is
                            // shorter than the photo view less 80 dp, otherwise the photo height
                            // less 80 px. Example: with 80 dp at 240 px, a 1000 px photo and 500
                            // px of content, 500 is under 760, so the panel is 560 px tall and 300
                            // dp wide.
                            if (linearH < (photoH - AssetReader.dpToPx(mainActivity, 80))) {
                                detailParams = new FrameLayout.LayoutParams(w, linearH + 60);
                            } else {
                                detailParams = new FrameLayout.LayoutParams(w, photoH - 80);
                            }
                            detailParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                            detailParams.topMargin = 10;
                            detailParams.bottomMargin = 10;
                            detailScroll.setLayoutParams(detailParams);
                            detailScroll.invalidate();
                        }
                    });
                } else {
                    detailScroll.setVisibility(View.GONE);
                }
            } else if (v.getId() == R.id.photo_rotate_left) {
                // Each press turns the preview a further 90 degrees in the cycle 0, 90, 180, 270,
                // 0 and resizes the view so the turned picture fits the panel; width and height
                // here are the view's current size, which showPhoto set to the picture's aspect
                // ratio.
                float photoImageWidth = photoImage.getWidth();
                float photoImageHeight = photoImage.getHeight();
                int dp350 = (int) (350 * displayMetrics.density);
                // At 90 and 270 degrees the view's width runs along the panel's height. A
                // landscape view gets the panel height less 35 dp as its width with a height in
                // proportion; a portrait view gets the panel width less 10 dp as its height, its
                // width scaled by the aspect ratio.
                if (rotationDegrees == 0) {
                    rotationDegrees = 90;
                    photoImage.setRotation(rotationDegrees);
                    if (photoImageWidth > photoImageHeight) {
                        int viewW = topLayout.getHeight() - AssetReader.dpToPx(mainActivity, 30) - AssetReader.dpToPx(mainActivity, 5);
                        int viewH = (int) (viewW * (photoImageHeight / photoImageWidth));
                        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(viewW, viewH);
                        photoImage.setLayoutParams(imageParams);
                    } else {
                        float viewW = topLayout.getWidth() - AssetReader.dpToPx(mainActivity, 10);
                        float viewH = viewW;
                        viewW = photoImageWidth * viewW / photoImageHeight;
                        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams((int) viewW, (int) viewH);
                        photoImage.setLayoutParams(imageParams);
                    }
                } else if (rotationDegrees == 90) {
                    rotationDegrees = 180;
                    photoImage.setRotation(rotationDegrees);
                    if (photoImageWidth > photoImageHeight) {
                        float viewW = dp350 * (photoImageWidth / photoImageHeight);
                        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams((int) viewW, dp350);
                        photoImage.setLayoutParams(imageParams);
                    } else {
                        float viewW = topLayout.getHeight() - AssetReader.dpToPx(mainActivity, 30) - AssetReader.dpToPx(mainActivity, 5);
                        float viewH = viewW;
                        viewW = photoImageWidth * viewW / photoImageHeight;
                        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams((int) viewW, (int) viewH);
                        photoImage.setLayoutParams(imageParams);
                    }
                } else if (rotationDegrees == 180) {
                    rotationDegrees = 270;
                    photoImage.setRotation(rotationDegrees);
                    if (photoImageWidth > photoImageHeight) {
                        int viewW = topLayout.getHeight() - AssetReader.dpToPx(mainActivity, 30) - AssetReader.dpToPx(mainActivity, 5);
                        int viewH = (int) (viewW * (photoImageHeight / photoImageWidth));
                        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(viewW, viewH);
                        photoImage.setLayoutParams(imageParams);
                    } else {
                        float viewW = topLayout.getWidth() - AssetReader.dpToPx(mainActivity, 10);
                        float viewH = viewW;
                        viewW = photoImageWidth * viewW / photoImageHeight;
                        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams((int) viewW, (int) viewH);
                        photoImage.setLayoutParams(imageParams);
                    }
                } else if (rotationDegrees == 270) {
                    rotationDegrees = 0;
                    photoImage.setRotation(rotationDegrees);
                    if (photoImageWidth > photoImageHeight) {
                        float viewW = dp350 * (photoImageWidth / photoImageHeight);
                        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams((int) viewW, dp350);
                        photoImage.setLayoutParams(imageParams);
                    } else {
                        float viewW = topLayout.getHeight() - AssetReader.dpToPx(mainActivity, 30) - AssetReader.dpToPx(mainActivity, 5);
                        float viewH = viewW;
                        viewW = photoImageWidth * viewW / photoImageHeight;
                        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams((int) viewW, (int) viewH);
                        photoImage.setLayoutParams(imageParams);
                    }
                }
                // The frame around the image is refitted to the panel less 35 dp in height and 10
                // dp in width and anchored bottom-centre, so the turned view stays inside the
                // panel.
                photoImage.invalidate();
                float loH = topLayout.getHeight() - AssetReader.dpToPx(mainActivity, 30) - AssetReader.dpToPx(mainActivity, 5);
                float loW = topLayout.getWidth() - AssetReader.dpToPx(mainActivity, 10);
                LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams((int) loW, (int) loH);
                llParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                topFrameLayout.setLayoutParams(llParams);
                topFrameLayout.invalidate();
                topLayout.invalidate();
            } else if (v.getId() == R.id.photo_wall_put_it_away) {
                // Collapsing the strip hides the whole bottom bar and shows the reopen button in
                // its place; the next branch undoes both.
                bottomLayout.setVisibility(View.GONE);
                putAwayOpenView.setVisibility(View.VISIBLE);
            } else if (v.getId() == R.id.photo_wall_open) {
                bottomLayout.setVisibility(View.VISIBLE);
                putAwayOpenView.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Current preview rotation, one of 0, 90, 180 or 270; showPhoto resets it to 0 each time it
     * draws a photo.
     */
    private int rotationDegrees = 0;
    /**
     * Target file of the running download, made from getPhotoPath plus the record's file name.
     */
    private String downloadPath;
    private PhotoItem currentItem;
    /**
     * mzguid of the selected record, empty when nothing is selected; onItemClicked compares it
     * with the tapped cell's tag to choose between select, deselect and switch.
     */
    private String selectedGuid = "";
    private DisplayMetrics displayMetrics;
    /**
     * Panel bounds captured before any drag; onTouch clamps the panel's translation against this
     * rectangle.
     */
    private Rect topViewHitRect;

    /**
     * 0 for strip only, 1 for the preview panel, 2 for the photo placed on the map; every change
     * is passed to the adapter with setDisplayMode.
     */
    private int displayMode = 0;
    /**
     * Listener fetched from ToolManager in the constructor and told about selection changes; every
     * call on it checks it for null first.
     */
    private final AdjunctListener photoListener;
    /**
     * False while a download runs; onItemClicked ignores every tap in the strip until the success
     * or error callback sets it back to true.
     */
    private boolean canDownload = true;
    @SuppressLint("HandlerLeak")
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (msg.what == 111) {
                    List<PhotoItem> plist;
                    int len;
                    if (msg.arg1 == -1) {
                        int itemPos;
                        photoList.clear();
                        plist = (List<PhotoItem>) msg.obj;
                        photoList.addAll(plist);
                        // An empty list clears the selection and the snapshot, hides the panel,
                        // hands the empty list to the adapter and resizes the bar before
                        // returning.
                        if (photoList.size() == 0) {
                            lastPhotoList.clear();
                            currentItem = null;
                            selectedIndex = -1;
                            if (topLayout != null) {
                                photoImage.setImageBitmap((Bitmap) null);
                                topLayout.setVisibility(View.GONE);
                                panelVisible = false;
                            }
                            if (photoAdapter != null) {
                                photoAdapter.setPhotos(photoList);
                            }
                            updateBottomLayout();
                            return;
                        }

                        // An existing selection is found again by mzguid, since the same record
                        // may sit at another index in the new list; if it is gone the panel
                        // closes, mode 1 falls back to 0 and the adapter loses its highlight.
                        if (currentItem != null) {
                            itemPos = photoList.size();
                            boolean found = false;
                            for (int i = 0; i < itemPos; i++) {
                                String itemId = photoList.get(i).photoRecord.getMzguid();
                                if (currentItem.photoRecord.getMzguid().equals(itemId)) {
                                    selectedIndex = i;
                                    found = true;
                                    break;
                                }
                            }

                            if (!found) {
                                selectedIndex = -1;
                                currentItem = null;
                                photoImage.setImageBitmap(null);
                                topLayout.setVisibility(View.GONE);
                                if (displayMode == 1) {
                                    displayMode = 0;
                                    if (photoAdapter != null) {
                                        photoAdapter.setDisplayMode(displayMode);
                                    }
                                }
                                if (photoAdapter != null) {
                                    photoAdapter.setSelectedItem(null);
                                }
                                panelVisible = false;
                            }
                        } else if (!TextUtils.isEmpty(selectedGuid)) {
                            int len2 = photoList.size();
                            for (int i = 0; i < len2; i++) {
                                String itemId = photoList.get(i).photoRecord.getMzguid();
                                if (selectedGuid.equals(itemId)) {
                                    selectedIndex = i;
                                    currentItem = photoList.get(selectedIndex);
                                    if (photoAdapter != null) {
                                        photoAdapter.setSelectedItem(currentItem);
                                    }
                                    break;
                                }
                            }
                        }

                        // The adapter is created on the first list that is not empty; after that
                        // setPhotos runs only when the size or the mzguid order differs from
                        // lastPhotoList, so a repeat of the same photos does not rebind the strip.
                        if (photoAdapter == null) {
                            photoAdapter = new PhotoWallAdapter(mainActivity, photoList);
                            photoAdapter.setMapControl(mapControl);
                            photoRecycler.setAdapter(photoAdapter);
                            photoAdapter.setItemClickListener(PhotoWallDialog.this);
                            lastPhotoList.clear();
                            lastPhotoList.addAll(photoList);
                        } else {
                            // Example: last list a, b, c and new list a, c, b have equal sizes but
                            // differ at the second position, so setPhotos runs; a new a, b, c
                            // leaves the adapter untouched.
                            if (lastPhotoList.size() == 0 || (lastPhotoList.size() > 0 && lastPhotoList.size() != photoList.size())) {
                                photoAdapter.setPhotos(photoList);
                                lastPhotoList.clear();
                                lastPhotoList.addAll(photoList);
                            } else if (lastPhotoList.size() == photoList.size()) {
                                boolean isChanged = false;
                                for (int i = 0; i < lastPhotoList.size(); i++) {
                                    if (!lastPhotoList.get(i).photoRecord.getMzguid().equals(photoList.get(i).photoRecord.getMzguid())) {
                                        isChanged = true;
                                        break;
                                    }
                                }
                                if (isChanged) {
                                    lastPhotoList.clear();
                                    lastPhotoList.addAll(photoList);
                                    photoAdapter.setPhotos(photoList);
                                }
                            } else {
                                lastPhotoList.clear();
                                lastPhotoList.addAll(photoList);
                                photoAdapter.setPhotos(photoList);
                            }
                        }

                        // Scrolls the strip so the selected cell stays visible after the refresh.
                        if (selectedIndex != -1) {
                            photoRecycler.scrollToPosition(selectedIndex);
                        }

                        updateBottomLayout();
                    } else if (msg.arg1 == 101) {
                        plist = (List<PhotoItem>) msg.obj;
                        currentItem = plist.get(0);
                        if (photoListener != null) {
                            photoListener.onRemoved(currentItem.photoRecord);
                        }
                        len = photoList.size();

                        for (int i = 0; i < len; i++) {
                            String itemId = photoList.get(i).photoRecord.getMzguid();
                            if (currentItem.photoRecord.getMzguid().equals(itemId)) {
                                selectedIndex = i;
                            }

                            // The cell that still holds the old selectedGuid is unmarked and
                            // refreshed before selectedGuid is overwritten below.
                            if (selectedGuid.equals(itemId) && photoAdapter != null) {
                                photoAdapter.setSelectedItem(null);
                                photoAdapter.refreshItem(i);
                            }
                        }
                        photoRecycler.scrollToPosition(selectedIndex);
                        if (photoAdapter != null) {
                            photoAdapter.setSelectedItem(currentItem);
                            photoAdapter.refreshItem(selectedIndex);
                        }
                        selectedGuid = currentItem.photoRecord.getMzguid();
                        if (currentItem != null) {
                            if (displayMode == 1) {
                                showPhoto(currentItem);
                            } else if (displayMode == 2) {
                                try {
                                    locatePhotoOnMap();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else if (msg.arg1 == -2) {
                        photoList.clear();
                        plist = (List<PhotoItem>) msg.obj;
                        photoList.addAll(plist);
                        if (photoList.size() == 0) {
                            lastPhotoList.clear();
                            currentItem = null;
                            selectedIndex = -1;
                            if (topLayout != null) {
                                photoImage.setImageBitmap((Bitmap) null);
                                topLayout.setVisibility(View.GONE);
                                panelVisible = false;
                            }
                            if (photoAdapter != null) {
                                photoAdapter.setPhotos(photoList);
                            }
                            updateBottomLayout();
                            return;
                        }

                        currentItem = getSelectedItem();

                        if (currentItem != null) {
                            selectedGuid = currentItem.photoRecord.getMzguid();
                            int len2 = photoList.size();
                            boolean found = false;
                            for (int i = 0; i < len2; i++) {
                                String itemId = photoList.get(i).photoRecord.getMzguid();
                                if (currentItem.photoRecord.getMzguid().equals(itemId)) {
                                    selectedIndex = i;
                                    found = true;
                                    break;
                                }
                            }

                            if (!found) {
                                selectedIndex = -1;
                                currentItem = null;
                                photoImage.setImageBitmap((Bitmap) null);
                                topLayout.setVisibility(View.GONE);
                                if (displayMode == 1) {
                                    displayMode = 0;
                                    if (photoAdapter != null) {
                                        photoAdapter.setDisplayMode(displayMode);
                                    }
                                }
                                if (photoAdapter != null) {
                                    photoAdapter.setSelectedItem(null);
                                }
                                panelVisible = false;
                            }
                        } else {
                            selectedGuid = "";
                            photoImage.setImageBitmap((Bitmap) null);
                            topLayout.setVisibility(View.GONE);
                            selectedIndex = -1;
                            if (photoAdapter != null) {
                                photoAdapter.setSelectedItem(null);
                            }
                            // panelVisible is left true while an image overlay is on the map, so
                            // mode 2 state is kept.
                            if (mapControl.getGeoMap().getImageOverlay() == null) {
                                panelVisible = false;
                            }
                            mapControl.getGeoMap().getPhotoWall().setSelectedItem(null);
                            mapControl.getGeoMap().postInvalidate();
                            mapControl.scheduleDraw();
                        }

                        if (photoAdapter == null) {
                            photoAdapter = new PhotoWallAdapter(mainActivity, photoList);
                            photoAdapter.setMapControl(mapControl);
                            photoRecycler.setAdapter(photoAdapter);
                            photoAdapter.setItemClickListener(PhotoWallDialog.this);
                            lastPhotoList.clear();
                            lastPhotoList.addAll(photoList);
                        } else {
                            if (lastPhotoList.size() == 0 || (lastPhotoList.size() > 0 && lastPhotoList.size() != photoList.size())) {
                                photoAdapter.setPhotos(photoList);
                                lastPhotoList.clear();
                                lastPhotoList.addAll(photoList);
                            } else if (lastPhotoList.size() == photoList.size()) {
                                boolean isChanged = false;
                                for (int i = 0; i < lastPhotoList.size(); i++) {
                                    if (!lastPhotoList.get(i).photoRecord.getMzguid().equals(photoList.get(i).photoRecord.getMzguid())) {
                                        isChanged = true;
                                        break;
                                    }
                                }
                                if (isChanged) {
                                    lastPhotoList.clear();
                                    lastPhotoList.addAll(photoList);
                                    photoAdapter.setPhotos(photoList);
                                }
                            } else {
                                lastPhotoList.clear();
                                lastPhotoList.addAll(photoList);
                                photoAdapter.setPhotos(photoList);
                            }
                        }
                        // refreshAll redraws every cell here because the selection came from the
                        // map overlay and no single cell was refreshed for it.
                        if (currentItem != null) {
                            photoAdapter.setSelectedItem(currentItem);
                        }
                        photoAdapter.refreshAll();

                        updateBottomLayout();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.handleMessage(msg);
        }
    };
    private LinearLayout progressLayout;
    private CircleProgressBar progressCircle;
    private ScrollView detailScroll;
    private TextView createDateText;
    private ImageView rotateLeftView;
    private int lastListSize = -1;
    private CircleProgressBar downloadProgress;
    /**
     * Receives download progress and posts each update to the UI thread. In mode 1 the panel's
     * ring shows the percentage, in mode 0 the ring inside the tapped cell does; for example total
     * 2000 and current 500 give 25. When current reaches total the ring is reset and hidden.
     */
    private AttachmentDownloader.ProgressListener downloadProgressListener = new AttachmentDownloader.ProgressListener() {
        @Override
        public void onProgress(final float total, final float current) {
            Log.e("refreshProgress", "" + total + "   " + current);
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (total > 0 && current > 0) {
                        if (displayMode == 1) {
                            if (progressLayout.getVisibility() == View.GONE) {
                                progressLayout.setVisibility(View.VISIBLE);
                            }
                            int currentProgress = (int) ((current / total) * 100);
                            progressCircle.setmProgress(currentProgress);
                            progressCircle.setmText("" + currentProgress);
                            if (current == total) {
                                progressCircle.setmProgress(0);
                                progressLayout.setVisibility(View.GONE);
                            }
                        } else if (displayMode == 0) {
                            if (currentItemView != null) {
                                // The cell's ring is looked up once per download and kept in
                                // downloadProgress, then cleared at completion so the next
                                // download looks up the ring of its own cell.
                                if (downloadProgress == null) {
                                    downloadProgress = currentItemView.findViewById(R.id.photo_wall_progress_pro_item);
                                    downloadProgress.setVisibility(View.VISIBLE);
                                }
                                int currentProgress = (int) ((current / total) * 100);
                                downloadProgress.setmProgress(currentProgress);
                                downloadProgress.setmText("" + currentProgress);
                                if (current == total) {
                                    downloadProgress.setmProgress(0);
                                    downloadProgress.setVisibility(View.GONE);
                                    downloadProgress = null;
                                }
                            }
                        }
                    }
                }
            });
        }

        // Sets canDownload back to true and picks a message by text found in the error: a missing
        // service address, an HTTP 404, one of the 5xx codes, or else the raw message.
        @Override
        public void onError(final String message) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    canDownload = true;
                    if (message.contains("No address")) {
                        Toast.makeText(mainActivity, "下载失败：没有配置服务地址或服务地址配置错误，请检查。", Toast.LENGTH_LONG).show();
                    } else if (message.contains("404")) {
                        Toast.makeText(mainActivity, "下载失败：服务器请求失败", Toast.LENGTH_LONG).show();
                    } else if (message.contains("500") || message.contains("501")
                            || message.contains("502") || message.contains("503")
                            || message.contains("504") || message.contains("504")) {
                        Toast.makeText(mainActivity, "下载失败：服务器存在问题，请求失败。", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(mainActivity, "下载失败：" + message, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    };
    /**
     * On success the downloaded record is wrapped in a new PhotoItem that replaces the entry at
     * selectedIndex, becomes currentItem and is shown again in the current mode; canDownload is
     * set back to true.
     */
    private AttachmentDownloader.MapAdjunctCallback downloadFinishListener = new AttachmentDownloader.MapAdjunctCallback() {
        @Override
        public void onSuccess(final AdjunctRecord record) {
            mainActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Log.e("onDownloadFinish", "下载完成");
                    PhotoItem item = new PhotoItem(record);
                    // With no selection the list is left as it is and only currentItem changes to
                    // the downloaded item.
                    if (selectedIndex >= 0) {
                        photoList.remove(selectedIndex);
                        photoList.add(selectedIndex, item);
                    }
                    currentItem = item;
                    canDownload = true;
                    if (photoAdapter != null && currentItem != null) {
                        if (displayMode == 1) {
                            showPhoto(currentItem);
                        } else if (displayMode == 2) {
                            try {
                                locatePhotoOnMap();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        selectedGuid = currentItem.photoRecord.getMzguid();
                        photoAdapter.setSelectedItem(currentItem);
                        photoAdapter.refreshItem(selectedIndex);
                    }
                }
            });
        }
    };

    // Map projection
    private SpatialReference mapProjection = SpatialReference.wgs84();
    /**
     * Strip cell last tapped; the download progress ring in mode 0 is looked up inside it.
     */
    private View currentItemView;

    /**
     * Running drag translation of the preview panel in pixels, kept between moves and clamped in
     * onTouch.
     */
    private float dragOffsetX = 0;
    private float dragOffsetY = 0;
    /**
     * Finger position at ACTION_DOWN, in topLayout's own coordinates.
     */
    private float touchDownX = 0;
    private float touchDownY = 0;

    /**
     * Builds the window with a transparent status bar, takes the shared map control from the
     * application and registers this dialog with it for photo lists, fixes photoListener from
     * ToolManager, then inflates the layout and binds all views.
     */
    public PhotoWallDialog(MainActivity mainActivity) {
        super(mainActivity, R.style.PhotoDialogTheme);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        this.mainActivity = mainActivity;
        mapControl = MapzoneApplication.getInstance().getMapControl();
        mapControl.setPhotoWallSelected(this);
        DisplayMetrics adm = mainActivity.getResources().getDisplayMetrics();
        displayMetrics = adm;
        mapScaleInfo = new Range();
        photoListener = ToolManager.getInstance().getAdjunctListener();
        setContentView(R.layout.fragment_photo_wall2);
        bindViews(findViewById(R.id.photo_wall_frameLayout));
        // The system dismiss listener is installed here once. The public setOnDismissListener
        // below only stores the caller's listener, which is called last; the caller
        // (MainActivity.showPhotoWall) sets it before showing the wall.
        super.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clears the sidebar and map control registrations before closeWall turns the
                // photo layer off, and only then runs the caller's listener.
                releaseMapState();
                PhotoWallDialog.this.dismissWall();
                dismissListener.onDismiss(dialog);
            }
        });
    }


    /**
     * Tells the sidebar state that the wall is shown and turns the map's photo layer on.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentListener listener = FragmentRouter.getInstance().getSidebarState();
        if (listener != null) {
            listener.onFragmentShown(PhotoWallDialog.this);
        }
        enablePhotoLayer();
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Drags the preview panel. Each move adds the offset from the down point to the running
     * translation; because the panel moves with its translation, later local coordinates stay
     * close to the down point. The translation is clamped so at least touchGap (60 px) of the
     * panel stays on screen, and true is returned so topLayout consumes the whole gesture.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.equals(topLayout)) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_MOVE) {
                final float moveX = event.getX();
                final float moveY = event.getY();
                //计算手指移动了多少
                dragOffsetX = dragOffsetX + moveX - touchDownX;
                dragOffsetY = dragOffsetY + moveY - touchDownY;

                if (topViewHitRect == null) {
                    topViewHitRect = new Rect();
                }
                // The rectangle is filled only while it is still empty, so it keeps the panel's
                // untranslated position and the clamps stay relative to where the panel was laid
                // out.
                if (topViewHitRect.left == 0 && topViewHitRect.right == 0 && topViewHitRect.top == 0 && topViewHitRect.bottom == 0) {
                    topLayout.getHitRect(topViewHitRect);
                }

                Log.e("onTouch", dragOffsetX + "    " + dragOffsetY);
                Log.e("onTouch", topViewHitRect.left + "    " + topViewHitRect.right + "   " + topViewHitRect.top + "   " + topViewHitRect.bottom);

                int touchGap = 60;

                float topViewW = topViewHitRect.right;
                topViewW -= topViewHitRect.left;
                float topViewH = topViewHitRect.bottom;
                topViewH -= topViewHitRect.top;

                // Example: left 100 and right 700 give a width of 600; the left clamp applies once
                // 100 + dx is at or below -540 and fixes dx at -640, leaving the panel's right 60
                // px on screen. The right clamp in the same way keeps the panel's left 60 px
                // visible.
                if ((topViewHitRect.left + dragOffsetX) <= (0 - topViewW + touchGap)) {
                    topLayout.setTranslationX(0 - topViewHitRect.left - topViewW + touchGap);
                    dragOffsetX = 0 - topViewHitRect.left - topViewW + touchGap;
                } else if (displayMetrics.widthPixels <= (topViewHitRect.right + dragOffsetX - topViewW + touchGap)) {
                    topLayout.setTranslationX(displayMetrics.widthPixels - topViewHitRect.right + topViewW - touchGap);
                    dragOffsetX = displayMetrics.widthPixels - topViewHitRect.right + topViewW - touchGap;
                } else {
                    topLayout.setTranslationX(dragOffsetX);
                }
                // Vertically the lower limit is the screen height less 10 dp and the status bar
                // height, with the same 60 px left showing.
                if ((topViewHitRect.top + dragOffsetY) <= (0 - topViewH + touchGap)) {
                    topLayout.setTranslationY(0 - topViewHitRect.top - topViewH + touchGap);
                    dragOffsetY = 0 - topViewHitRect.top - topViewH + touchGap;
                } else if ((topViewHitRect.bottom + dragOffsetY) >= ((displayMetrics.heightPixels - AssetReader.dpToPx(mainActivity, 10) - getStatusBarHeight()) + topViewH - touchGap)) {
                    topLayout.setTranslationY(displayMetrics.heightPixels - topViewHitRect.bottom - AssetReader.dpToPx(mainActivity, 10) - getStatusBarHeight() + topViewH - touchGap);
                    dragOffsetY = displayMetrics.heightPixels - topViewHitRect.bottom - AssetReader.dpToPx(mainActivity, 10) - getStatusBarHeight() + topViewH - touchGap;
                } else {
                    topLayout.setTranslationY(dragOffsetY);
                }
            } else if (action == MotionEvent.ACTION_DOWN) {
                touchDownX = event.getX();
                touchDownY = event.getY();
            }
        }
        return (true);
    }

    /**
     * Touches the dialog does not handle are passed to mainActivity.dispatchTouch and its result
     * returned.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        return handled || mainActivity.dispatchTouch(event);
    }

    @Override
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * Sizes the panel and image for the item and decodes the bitmap off the UI thread. It does
     * nothing unless panelVisible is true and item is not null. Without a local file it hides the
     * rotate and enlarge buttons and shows a placeholder drawable.
     */
    private void showPhoto(final PhotoItem item) {
        rotationDegrees = 0;
        Log.e("refreshPWShow", displayMetrics.widthPixels + "");
        if (!panelVisible) {
            return;
        }
        if (item == null) {
            return;
        }
        // Local file location: the record's folder from getPhotoPath followed by its file name.
        final String path = getPhotoPath(item.photoRecord) + File.separator + item.photoRecord.getName();
        photoImage.setBackgroundColor(Color.WHITE);
        if (new File(path).exists()) {
            if (rotateLeftView.getVisibility() != View.VISIBLE) {
                rotateLeftView.setVisibility(View.VISIBLE);
            }
            if (scaleBigView.getVisibility() != View.VISIBLE) {
                scaleBigView.setVisibility(View.VISIBLE);
            }
            FrameLayout.LayoutParams topParams;
            LinearLayout.LayoutParams imageParams;
            LinearLayout.LayoutParams bottomParams;
            float bottomW;
            float bottomH;

            int pictureHeight;
            try {
                // A time that fails to parse jumps to the catch below and skips all sizing and
                // decoding, leaving the panel as it was.
                if (item.photoRecord.getTime() != null && !TextUtils.isEmpty(item.photoRecord.getTime())) {
                    Date date = fileDateFormat.parse(item.photoRecord.getTime());
                    createDateText.setText(displayDateFormat.format(date));
                }
                // The first decode reads only the image dimensions; the same Options object is
                // reused with the sample size for the real decode below.
                BitmapFactory.Options op = new BitmapFactory.Options();
                op.inJustDecodeBounds = true;

                BitmapFactory.decodeFile(path, op);
                float dataH = op.outHeight;
                float dataW = op.outWidth;
                // The default picture height is 350 dp with the width following the aspect ratio;
                // for example density 2 and a 4000 by 3000 photo give 700 by 933 px.
                pictureHeight = (int) (displayMetrics.density * 350);
                float maxHeight = displayMetrics.density * 350.0F;
                float ratio = dataW / dataH;
                int pictureWidth = (int) (maxHeight * ratio);

                // With the AppScreenOrientation setting at 2, a picture that is too large (wider
                // than two thirds of the screen, or taller than the screen less 20 dp) is fitted
                // to the screen height less 91 dp; a landscape picture keeps its ratio, a portrait
                // one gets two thirds of the screen width.
                if (MapSettings.getInstanceNoContext().getIntSetting("AppScreenOrientation", 1) == 2) {
                    if ((displayMetrics.widthPixels < pictureWidth && displayMetrics.heightPixels < pictureHeight)
                            || pictureWidth > displayMetrics.widthPixels / 3 * 2
                            || pictureHeight > displayMetrics.heightPixels - AssetReader.dpToPx(mainActivity, 20)) {
                        pictureHeight = displayMetrics.heightPixels - AssetReader.dpToPx(mainActivity, 91);
                        if (dataH < dataW) {
                            pictureWidth = (int) (pictureHeight * ratio);
                        } else {
                            pictureWidth = displayMetrics.widthPixels / 3 * 2;
                        }
                        // The panel adds 10 dp of width and 41 dp of height around the picture;
                        // the inner frame adds 10 dp and 5 dp.
                        topParams = new FrameLayout.LayoutParams(AssetReader.dpToPx(mainActivity, 10) + pictureWidth, AssetReader.dpToPx(mainActivity, 41) + pictureHeight);
                        bottomH = AssetReader.dpToPx(mainActivity, 5) + pictureHeight;
                        bottomW = AssetReader.dpToPx(mainActivity, 10) + pictureWidth;
                        topParams.gravity = Gravity.CENTER;
                    } else {
                        pictureHeight = (int) Math.min(displayMetrics.heightPixels - AssetReader.dpToPx(mainActivity, 91), displayMetrics.density * 350.0F);
                        int viewW = (int) (displayMetrics.density * 500.0F);
                        // Otherwise the height is the smaller of 350 dp and the screen height less
                        // 91 dp; a portrait picture gets a 500 dp panel, cut to the screen width
                        // less 10 dp when wider than the screen, and a landscape one uses the
                        // picture width.
                        if (dataW < dataH) {
                            if (viewW > displayMetrics.widthPixels) {
                                viewW = displayMetrics.widthPixels - AssetReader.dpToPx(mainActivity, 10);
                            }
                        } else {
                            viewW = pictureWidth;
                        }
                        topParams = new FrameLayout.LayoutParams(AssetReader.dpToPx(mainActivity, 10) + viewW, AssetReader.dpToPx(mainActivity, 41) + pictureHeight);
                        bottomH = AssetReader.dpToPx(mainActivity, 5) + pictureHeight;
                        bottomW = viewW + AssetReader.dpToPx(mainActivity, 10);
                        topParams.gravity = Gravity.CENTER;
                    }
                } else if (pictureHeight > pictureWidth) {
                    int viewW = (int) (displayMetrics.density * 500.0F);
                    if (viewW > displayMetrics.widthPixels) {
                        viewW = displayMetrics.widthPixels - AssetReader.dpToPx(mainActivity, 10);
                    }
                    topParams = new FrameLayout.LayoutParams(AssetReader.dpToPx(mainActivity, 10) + viewW, AssetReader.dpToPx(mainActivity, 41) + pictureHeight);
                    bottomH = AssetReader.dpToPx(mainActivity, 5) + pictureHeight;
                    bottomW = viewW + AssetReader.dpToPx(mainActivity, 10);
                    topParams.gravity = Gravity.CENTER;
                } else {
                    if (pictureWidth > displayMetrics.widthPixels) {
                        pictureWidth = displayMetrics.widthPixels - AssetReader.dpToPx(mainActivity, 10);
                    }
                    topParams = new FrameLayout.LayoutParams(AssetReader.dpToPx(mainActivity, 10) + pictureWidth, AssetReader.dpToPx(mainActivity, 41) + pictureHeight);
                    bottomH = AssetReader.dpToPx(mainActivity, 5) + pictureHeight;
                    bottomW = AssetReader.dpToPx(mainActivity, 10) + pictureWidth;
                    topParams.gravity = Gravity.CENTER;
                }

                topLayout.setVisibility(View.VISIBLE);
                topLayout.setLayoutParams(topParams);
                topLayout.invalidate();
                //创建一个新的LayoutParams对象，这里面指出就是要带上刚刚设置的宽和高度
                bottomParams = new LinearLayout.LayoutParams((int) bottomW, (int) bottomH);
                bottomParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                topFrameLayout.setLayoutParams(bottomParams);
                topFrameLayout.invalidate();
                // Captured only at the first show, so later drags clamp against this first layout.
                if (topViewHitRect == null) {
                    topViewHitRect = new Rect();
                    topLayout.getHitRect(topViewHitRect);
                }

                // The sample size is the long side divided by its target size, at least 1.
                // Example: 4000 by 3000 into a 933 px width gives 4, and the decoded bitmap is
                // 1000 by 750.
                int sampleSize = dataW > dataH ? (int) (dataW / pictureWidth) : (int) (dataH / pictureHeight);
                int inSampleSize = sampleSize < 1 ? 1 : sampleSize;
                op.inJustDecodeBounds = false;
                op.inPurgeable = true;
                op.inSampleSize = inSampleSize;
                final BitmapFactory.Options finalOp = op;
                // Decoding runs on AsyncTask's thread pool and the bitmap is set on the UI thread;
                // the image layout params are applied at once, so the panel is sized before the
                // picture arrives.
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        final Bitmap photo = BitmapFactory.decodeFile(path, finalOp);
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                photoImage.setImageBitmap(photo);
                            }
                        });
                    }
                });
                imageParams = new LinearLayout.LayoutParams(pictureWidth, pictureHeight);
                photoImage.setLayoutParams(imageParams);
            } catch (final ParseException e) {
                e.printStackTrace();
            }
        } else {
            // Without the file only a placeholder is shown, and the rotate and enlarge buttons go
            // INVISIBLE so they keep their space in the panel.
            if (rotateLeftView.getVisibility() != View.INVISIBLE) {
                rotateLeftView.setVisibility(View.INVISIBLE);
            }
            if (scaleBigView.getVisibility() != View.INVISIBLE) {
                scaleBigView.setVisibility(View.INVISIBLE);
            }
            photoImage.setImageResource(R.drawable.photo_by_network2);
        }

    }

    /**
     * Reads the custom photo folder from the MAPZONE_3_SETTING preferences under
     * PhotoDialog.photoPathKey; an empty result makes getPhotoPath use its other two layouts.
     */
    private String getSavedPath() {
        SharedPreferences sp = getMainActivity().getSharedPreferences("MAPZONE_3_SETTING", Context.MODE_PRIVATE);
        if (sp != null) {
            return sp.getString(PhotoDialog.photoPathKey, "");
        }
        return "";
    }

    private Resources getAppResources() {
        return mainActivity.getResources();
    }

    /**
     * Selection held by the map's photo wall overlay; message case -2 reads it.
     */
    private PhotoItem getSelectedItem() {
        return mapControl.getGeoMap().getPhotoWall().getSelectedItem();
    }

    public boolean isPhotoWallShowing() {
        return isShowing();
    }

    /**
     * Counterpart of onCreate and the constructor: tells the sidebar the wall is hidden and clears
     * the map control's reference to this dialog.
     */
    public void releaseMapState() {
        FragmentListener listener = FragmentRouter.getInstance().getSidebarState();
        if (listener != null) {
            listener.onFragmentHidden(PhotoWallDialog.this);
        }
        mapControl.setPhotoWallSelected(null);
    }

    /**
     * Same as closeWall; the constructor's dismiss listener calls it.
     */
    public void dismissWall() {
        closeWall();
    }


    /**
     * Stores the photo layer as open and enables it on the map only when it is not already shown.
     */
    public void enablePhotoLayer() {
        MapSettings.getInstanceNoContext().saveBoolean("photolayer_is_open", true);
        if (!mapControl.getIsShowPhotoLayer()) {
            mapControl.setShowPhotoLayer(true);// true为打开
            mapControl.getGeoMap().enableOverlay();
        }
    }

    /**
     * Clears any offset and rotation on the preview image and redraws it for selectedIndex,
     * bringing currentItem and selectedGuid in line with that index; with selectedIndex at -1 it
     * redraws whatever currentItem holds.
     */
    public void resetAndShow() {
        photoImage.setTranslationX(0);
        photoImage.setTranslationY(0);
        photoImage.setRotation(0);
        if (selectedIndex >= 0) {
            currentItem = photoList.get(selectedIndex);
            selectedGuid = currentItem.photoRecord.getMzguid();
        }
        showPhoto(currentItem);
    }

    /**
     * Sizes the bottom strip. In ONLY mode it spans the screen less a right margin of a third of
     * its width. Otherwise it works out how many cells fit between two 60 dp margins and a 40 dp
     * allowance, and sizes the bar by the photo count. Failures are caught and printed.
     */
    public void updateBottomLayout() {
        try {
            if (MapSettings.getInstanceNoContext().getStringOrDefault("PHOTOWALLTYPE", "").equalsIgnoreCase("ONLY")) {
                int rightMargin = (getAppResources().getDisplayMetrics().widthPixels) / 3;
                FrameLayout.LayoutParams paramsBottom = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) getAppResources().getDimension(R.dimen.photo_bottom_view_h));
                paramsBottom.gravity = Gravity.BOTTOM;
                paramsBottom.rightMargin = rightMargin;
                bottomLayout.setLayoutParams(paramsBottom);
            } else {
                // lastListSize holds the count last laid out; -1 forces the first layout, and an
                // unchanged count skips the work.
                if (lastListSize != -1 && photoList.size() == lastListSize) {
                    return;
                }
                lastListSize = photoList.size();

                int scrW = displayMetrics.widthPixels;
                int bvVw = scrW - AssetReader.dpToPx(mainActivity, 60) * 2;
                bvVw -= AssetReader.dpToPx(mainActivity, 40);

                float photoIvW = mainActivity.getResources().getDimension(R.dimen.photo_wall_iv_w);
                // Example: if the margins and allowance come to 480 px on a 1080 px screen, 600 px
                // remain, and with a 150 px cell width four cells fit.
                int ivNum = (int) (bvVw / photoIvW);
                FrameLayout.LayoutParams paramsBottom = null;
                // When three cells or fewer fit, the bar fills the width between the 60 dp margins
                // whatever the photo count.
                if (3 >= ivNum) {
                    paramsBottom = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) getAppResources().getDimension(R.dimen.photo_bottom_view_h));
                    paramsBottom.gravity = Gravity.BOTTOM;
                    paramsBottom.rightMargin = AssetReader.dpToPx(mainActivity, 60);
                    paramsBottom.leftMargin = AssetReader.dpToPx(mainActivity, 60);
                    paramsBottom.bottomMargin = AssetReader.dpToPx(mainActivity, 15);
                } else {
                    // From four photos up to ivNum the bar shrinks to 40 dp plus one cell per
                    // photo and is centred; more than ivNum fills the width between the margins;
                    // three or fewer get three cells' width, centred.
                    if (photoList.size() <= ivNum && photoList.size() > 3) {
                        paramsBottom = new FrameLayout.LayoutParams((int) (AssetReader.dpToPx(mainActivity, 40) + photoIvW * photoList.size()), (int) getAppResources().getDimension(R.dimen.photo_bottom_view_h));
                        paramsBottom.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                        paramsBottom.bottomMargin = AssetReader.dpToPx(mainActivity, 15);
                        bottomLayout.setLayoutParams(paramsBottom);
                    } else if (photoList.size() > ivNum) {
                        paramsBottom = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) getAppResources().getDimension(R.dimen.photo_bottom_view_h));
                        paramsBottom.gravity = Gravity.BOTTOM;
                        paramsBottom.rightMargin = AssetReader.dpToPx(mainActivity, 60);
                        paramsBottom.leftMargin = AssetReader.dpToPx(mainActivity, 60);
                        paramsBottom.bottomMargin = AssetReader.dpToPx(mainActivity, 15);
                        bottomLayout.setLayoutParams(paramsBottom);
                    } else if (photoList.size() <= 3) {
                        paramsBottom = new FrameLayout.LayoutParams((int) (AssetReader.dpToPx(mainActivity, 40) + photoIvW * 3), (int) getAppResources().getDimension(R.dimen.photo_bottom_view_h));
                        paramsBottom.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                        paramsBottom.bottomMargin = AssetReader.dpToPx(mainActivity, 15);
                        bottomLayout.setLayoutParams(paramsBottom);
                    }
                }
                if (paramsBottom != null) bottomLayout.setLayoutParams(paramsBottom);
            }
            // The invalidate is posted to the UI thread.
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bottomLayout.invalidate();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    /**
     * Removes an item from the strip. If it is the selected one, all selection and preview state
     * is cleared as well. Otherwise selectedIndex is recomputed, since removing an earlier item
     * shifts positions.
     */
    private void removeItem(PhotoItem item) {
        try {
            // The selection is matched by mzguid, while List.remove below relies on PhotoItem
            // equality to find the entry.
            if (currentItem != null && item.photoRecord.getMzguid().equals(currentItem.photoRecord.getMzguid())) {
                selectedGuid = "";
                selectedIndex = -1;
                topLayout.setVisibility(View.INVISIBLE);
                panelVisible = false;
                photoList.remove(currentItem);
                currentItem = null;
                photoAdapter.setSelectedItem(null);
                mapControl.getGeoMap().getPhotoWall().setSelectedItem(null);
            } else if (photoAdapter != null) {
                photoList.remove(item);
                int len = photoList.size();
                for (int i = 0; i < len; i++) {
                    if (currentItem != null && photoList.get(i).photoRecord.getMzguid().equals(currentItem.photoRecord.getMzguid())) {
                        selectedIndex = i;
                        break;
                    }
                }
            }

            photoAdapter.setPhotos(photoList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the photo layer off: stores it as closed, detaches the photo wall overlay from map
     * gestures, hides the layer and redraws the map, then dismisses the dialog and sets the main
     * page state to 0.
     */
    public void closeWall() {
        mainActivity.updateSnapType();
        MapSettings.getInstanceNoContext().saveBoolean("photolayer_is_open", false);
        if (mapControl.getGeoMap().getPhotoWall() != null)
            mapControl.removeGestureListener((MapControlListener) mapControl.getGeoMap().getPhotoWall());
        mapControl.setShowPhotoLayer(false);
        mapControl.getGeoMap().postInvalidate();
        mapControl.scheduleDraw();
        if (getMainActivity() != null) {
            dismiss();
            MainPageStateBiz.getInstance().setState(0);
        }
    }

    /**
     * Places the current photo on the map as an image overlay. The pitch comes from the record's
     * info JSON key PitchDegree, else from the file's telemetry, and must be below -70 degrees.
     * The photo's geographic range is projected to screen pixels and refused when either side is
     * under 10 px or over 5000 px. With no current item it only redraws an existing overlay and
     * sets fitOnShow, or asks the user to pick a photo.
     */
    public void locatePhotoOnMap() throws JSONException {
        if (currentItem != null) {
            String info = currentItem.photoRecord.getInfo();
            // An empty or non-JSON info leaves object null, so the file metadata is read instead.
            JSONObject object = null;
            if (!TextUtils.isEmpty(info)) {
                try {
                    object = new JSONObject(info);
                } catch (JSONException e) {
                    object = null;
                }
            }
            if (object != null && object.has("PitchDegree")) {

                double pitch = object.getDouble("PitchDegree");
                if (pitch < -70) {
                    String loc = getPhotoPath(currentItem.photoRecord) + "/" + currentItem.photoRecord.getName();
                    ImageUtils.ImageInfo imageInfo = ImageUtils.readImageInfo(loc);
                    // readImageInfo supplies the footprint range and projectBounds writes its
                    // screen box into mapScaleInfo; a box 8 px wide is rejected as too small at
                    // this zoom, one 6000 px wide as too large.
                    projectBounds(mapControl.getMapTransform(), imageInfo.getRange(), mapScaleInfo);
                    if (mapScaleInfo.getWidth() < 10.0 || mapScaleInfo.getHeight() < 10.0) {
                        Toast.makeText(getContext(), "地图比例尺太小，图片无法添加到地图上。", Toast.LENGTH_LONG).show();
                        return;
                    } else if (mapScaleInfo.getWidth() > 5000.0 || mapScaleInfo.getHeight() > 5000.0) {
                        Toast.makeText(getContext(), "地图比例尺太大，图片无法添加到地图上。", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The overlay's selection is set before the picture is loaded; clearing
                    // fitOnShow afterwards stops applyPhotoSelection from forcing the preview open
                    // for later selections.
                    mapControl.getGeoMap().getPhotoWall().selectItem(currentItem);
                    mapControl.getGeoMap().ensureImageOverlay(mapControl).loadImage(loc);
                    fitOnShow = false;
                } else {
                    // Pitch at or above -70: the user is told and any existing overlay is redrawn.
                    DialogUtils.showMessageDialog(mainActivity, "根据照片的俯仰角信息判断不属于正射影像，无法添加到地图上");
                    if (this.mapControl.getGeoMap().getImageOverlay() != null) {
                        this.mapControl.getGeoMap().postInvalidate();
                        this.mapControl.scheduleDraw();
                    }
                }
            } else {
                String loc = getPhotoPath(currentItem.photoRecord) + "/" + currentItem.photoRecord.getName();
                try {
                    // Telemetry read failures are caught and printed without a message to the
                    // user.
                    MetaParser.Telemetry imageInfo = MetaParser.readTelemetry(loc);
                    if (imageInfo != null) {
                        if (imageInfo.getPitch() < -70) {
                            ImageUtils.ImageInfo imageInfo1 = ImageUtils.readImageInfo(loc);
                            projectBounds(mapControl.getMapTransform(), imageInfo1.getRange(), mapScaleInfo);
                            if (mapScaleInfo.getWidth() < 10.0 || mapScaleInfo.getHeight() < 10.0) {
                                Toast.makeText(getContext(), "地图比例尺太小，图片无法添加到地图上。", Toast.LENGTH_LONG).show();
                                return;
                            } else if (mapScaleInfo.getWidth() > 5000.0 || mapScaleInfo.getHeight() > 5000.0) {
                                Toast.makeText(getContext(), "地图比例尺太大，图片无法添加到地图上。", Toast.LENGTH_LONG).show();
                                return;
                            }
                            mapControl.getGeoMap().getPhotoWall().selectItem(currentItem);
                            mapControl.getGeoMap().ensureImageOverlay(mapControl).loadImage(loc);
                            fitOnShow = false;
                        } else {
                            DialogUtils.showMessageDialog(mainActivity, "根据照片的俯仰角信息判断不属于正射影像，无法添加到地图上");
                            if (this.mapControl.getGeoMap().getImageOverlay() != null) {
                                this.mapControl.getGeoMap().postInvalidate();
                                this.mapControl.scheduleDraw();
                            }
                        }

                    } else {
                        DialogUtils.showMessageDialog(mainActivity, "照片中没有俯仰角信息，无法添加到地图上");
                        if (this.mapControl.getGeoMap().getImageOverlay() != null) {
                            this.mapControl.getGeoMap().postInvalidate();
                            this.mapControl.scheduleDraw();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (mapControl.getGeoMap().getImageOverlay() != null) {
            this.mapControl.getGeoMap().postInvalidate();
            this.mapControl.scheduleDraw();
            fitOnShow = true;
        } else {
            Toast.makeText(mainActivity, "请先选择照片。", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks for confirmation, naming a picture for record type 1 and a video otherwise. On confirm
     * it deletes the local file, the adjunct records matching type and name, and the FS_DOCUMENT
     * row for the mzguid, then removes the item from the strip, redraws any overlay and calls
     * photoListener.onSelected with the deleted record.
     */
    public void confirmDelete(final PhotoItem item) {
        int type = item.photoRecord.getType();
        String deltip = "是否删除当前浏览的" + ((type == 1) ? "图片" : "视频") + "？";
        DialogUtils.ClickHandler sureHandler = new DialogUtils.ClickHandler() {
            @Override
            public void onClickListener_try(View v, Dialog dialog) throws Exception {
                // Any button other than dialog_sure only closes the dialog.
                if (v.getId() == R.id.dialog_sure) {
                    dialog.dismiss();
                } else {
                    dialog.dismiss();
                    return;
                }
                try {
                    String path = getPhotoPath(item.photoRecord) + File.separator + item.photoRecord.getName();
                    File delfile = new File(path);
                    if (delfile.exists()) {
                        delfile.delete();
                    }

                    AdjunctQuery.AdjunctQueryBuilder allPictureBuilder = new AdjunctQuery.AdjunctQueryBuilder();
                    allPictureBuilder.withType(item.photoRecord.getType());
                    allPictureBuilder.withName(item.photoRecord.getName());
                    AdjunctQuery query = allPictureBuilder.build();
                    AdjunctManager adm = AdjunctManager.getInstance();
                    adm.deleteAdjuncts(query);

                    if (DataManager.getInstance().hasDbPath()) {
                        TableDefinition fsdoc = DataManager.getInstance().getLayerByName("FS_DOCUMENT");
                        if (fsdoc != null) {
                            // The mzguid goes through escapeSql because the statement is built by
                            // string concatenation.
                            fsdoc.getProviderForTable().dropTable("delete  FROM FS_DOCUMENT where mzguid = '" + escapeSql(item.photoRecord.getMzguid()) + "'");
                        }
                    }
                    removeItem(item);
                    if (mapControl.getGeoMap().getImageOverlay() != null) {
                        mapControl.getGeoMap().postInvalidate();
                        mapControl.scheduleDraw();
                    }
                    if (photoListener != null) {
                        photoListener.onSelected(item.photoRecord);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        DialogUtils.showMessageDialogOptional(mainActivity,
                mainActivity.getResources().getString(R.string.app_name), deltip, false, sureHandler);
    }

    /**
     * Sends the click straight to deletePhoto when index lies within photoList.
     */
    @Override
    public void onPhotoClick(View childrenView, int index, View tagetView) {
        if (photoList.size() > index) {
            deletePhoto(photoList.get(index));
        }
    }

    /**
     * Applies the delete setting in CameraParams.extraString: 2 forbids deletion, 1 needs a login
     * and lets only the record's author delete (a record with no author can be deleted by any
     * logged-in user), and any other value, or an empty one, allows it; allowed cases go to
     * confirmDelete.
     */
    public void deletePhoto(final PhotoItem item) {
        if (!TextUtils.isEmpty(CameraParams.extraString)) {
            if (CameraParams.extraString.equalsIgnoreCase("2")) {
                DialogUtils.getInstance();
                DialogUtils.showMessageDialog(mainActivity, "该程序配置为不允许删除附件。");
            } else if (CameraParams.extraString.equalsIgnoreCase("1")) {
                if (LoginSet.userLogin.isLogin()) {
                    String userName = LoginSet.userLogin.getLoginInfo().getUserName();
                    String author = item.photoRecord.getAuth();
                    if (!TextUtils.isEmpty(author)) {
                        if (userName.equals(author)) {
                            confirmDelete(item);
                        } else {
                            DialogUtils.getInstance();
                            DialogUtils.showMessageDialog(mainActivity, "登录人员非附件作者，没有权限删除该附件。");
                        }
                    } else {
                        confirmDelete(item);
                    }
                } else {
                    DialogUtils.getInstance();
                    DialogUtils.showMessageDialog(mainActivity, "需要登录后才可以执行删除操作，已经配置仅附件的作者才有权限删除附件。");
                }
            } else if (CameraParams.extraString.equalsIgnoreCase("0")) {
                confirmDelete(item);
            } else {
                confirmDelete(item);
            }
        } else {
            confirmDelete(item);
        }
    }

    /**
     * 初始化界面组件
     */
    @SuppressLint("NewApi")
    private void bindViews(View rootView) {

        topLayout = (LinearLayout) rootView.findViewById(R.id.photo_wall_topview);
        topFrameLayout = (FrameLayout) rootView.findViewById(R.id.photo_wall_topview_fl);
        bottomLayout = (LinearLayout) rootView.findViewById(R.id.photo_wall_bottomview);
        // ONLY mode shapes the bottom bar here as well as in updateBottomLayout, so it has that
        // shape before the first list arrives.
        if (MapSettings.getInstanceNoContext().getStringOrDefault("PHOTOWALLTYPE", "").equalsIgnoreCase("ONLY")) {
            int rightMargin = (getAppResources().getDisplayMetrics().widthPixels) / 3;
            FrameLayout.LayoutParams paramsBottom = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) getAppResources().getDimension(R.dimen.photo_bottom_view_h));
            paramsBottom.gravity = Gravity.BOTTOM;
            paramsBottom.rightMargin = rightMargin;
            bottomLayout.setLayoutParams(paramsBottom);
        }
        closeTopView = (ImageView) rootView.findViewById(R.id.close_pw_topview);
        scaleBigView = (ImageView) rootView.findViewById(R.id.scale_big);
        pwCloseView = (ImageView) rootView.findViewById(R.id.pw_close);
        photoImage = (ImageView) rootView.findViewById(R.id.topview_datu_iv);
        rotateLeftView = (ImageView) rootView.findViewById(R.id.photo_rotate_left);
        ImageView detailView = (ImageView) rootView.findViewById(R.id.photo_wall_detail);
        progressLayout = (LinearLayout) rootView.findViewById(R.id.photo_wall_progress_ll);
        progressCircle = (CircleProgressBar) rootView.findViewById(R.id.photo_wall_progress_ll_pro);
        progressCircle.setmProgress(0);

        createDateText = (TextView) rootView.findViewById(R.id.photo_create_date);
        detailScroll = (ScrollView) rootView.findViewById(R.id.sv_photo_wall_detail);
        // mutate keeps the alpha change (160 of 255) on this view's background, since drawables
        // loaded from the same resource can share state.
        detailScroll.getBackground().mutate().setAlpha(160);

        WaveView wvProgress = (WaveView) rootView.findViewById(R.id.photo_wall_progress_wv);
        closeTopView.setOnClickListener(clickHandler);
        scaleBigView.setOnClickListener(clickHandler);
        rotateLeftView.setOnClickListener(clickHandler);
        detailView.setOnClickListener(clickHandler);
        pwCloseView.setOnClickListener(clickHandler);
        topLayout.setOnTouchListener(this);
        putAwayView = (ImageView) rootView.findViewById(R.id.photo_wall_put_it_away);
        putAwayView.setOnClickListener(clickHandler);
        putAwayOpenView = (ImageView) rootView.findViewById(R.id.photo_wall_open);
        putAwayOpenView.setOnClickListener(clickHandler);
        // Change animations are switched off below so refreshItem on a cell redraws it in place
        // without a cross-fade.
        photoRecycler = rootView.findViewById(R.id.id_horizontalScrollView);
        ((SimpleItemAnimator) photoRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mainActivity);
        //设置为横向排列
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        photoRecycler.setLayoutManager(layoutManager);

    }

    /**
     * Looks up the platform status_bar_height dimension; returns -1 when that resource is not
     * found.
     */
    public int getStatusBarHeight() {
        int result = -1;
        int resourceId = getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getContext().getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Handles taps inside a strip cell, dispatched on the id of the tapped child: delete, place on
     * map (toggles mode 2), preview (toggles mode 1), download, or the cell itself for selection.
     * Every tap is ignored while a download runs.
     */
    @Override
    public void onItemClicked(View childrenView, final int index, final View tagetView) {
        if (!canDownload) {
            return;
        }
        currentItemView = tagetView;
        try {
            if (childrenView.getId() == R.id.pw_iv_delete) {
                if (photoList.size() > index) {
                    deletePhoto(photoList.get(index));
                }
            } else if (childrenView.getId() == R.id.pw_iv_tianjia) {
                // Entering mode 2 from mode 1 closes the preview first; pressing again in mode 2
                // returns to mode 0 and redraws the map.
                if (displayMode != 2) {
                    if (displayMode == 1) {
                        panelVisible = false;
                        photoImage.setImageBitmap((Bitmap) null);
                        topLayout.setVisibility(View.GONE);
                    }
                    displayMode = 2;
                    locatePhotoOnMap();

                } else {
                    displayMode = 0;
                    if (mapControl.getGeoMap().getImageOverlay() != null) {
                        this.mapControl.getGeoMap().postInvalidate();
                        this.mapControl.scheduleDraw();
                    }
                }
                // Only the current item's cell is refreshed to show the new mode.
                photoAdapter.setDisplayMode(displayMode);
                int size = photoList.size();
                for (int i = 0; i < size; i++) {
                    if (photoList.get(i).photoRecord.getMzguid().equals(currentItem.photoRecord.getMzguid())) {
                        photoAdapter.refreshItem(i);
                        break;
                    }
                }
            } else if (childrenView.getId() == R.id.pw_iv_chakan) {
                if (displayMode != 1) {
                    if (displayMode == 2) {
                        if (mapControl.getGeoMap().getImageOverlay() != null) {
                            this.mapControl.getGeoMap().postInvalidate();
                            this.mapControl.scheduleDraw();
                        }
                    }
                    panelVisible = true;
                    displayMode = 1;
                    topLayout.setVisibility(View.VISIBLE);
                    resetAndShow();
                } else {
                    photoImage.setImageBitmap((Bitmap) null);
                    topLayout.setVisibility(View.GONE);
                    panelVisible = false;
                    displayMode = 0;
                }
                photoAdapter.setDisplayMode(displayMode);
                int size = photoList.size();
                for (int i = 0; i < size; i++) {
                    if (photoList.get(i).photoRecord.getMzguid().equals(currentItem.photoRecord.getMzguid())) {
                        photoAdapter.refreshItem(i);
                        break;
                    }
                }
            } else if (childrenView.getId() == R.id.pw_iv_download) {
                // A download needs a network and starts only when the file is not already on disk;
                // canDownload stays false until a callback resets it.
                if (!NetworkUtils.isNetworkAvailable(mainActivity)) {
                    DialogUtils.showMessageDialog(mainActivity, "没有网络，无法下载。");
                    return;
                }
                downloadPath = getPhotoPath(currentItem.photoRecord) + "/" + currentItem.photoRecord.getName();
                if (canDownload) {
                    if (!new File(downloadPath).exists()) {
                        canDownload = false;
                        AttachmentDownloader.downloadMapAdjunctToFile(mainActivity, currentItem.photoRecord, downloadPath, downloadFinishListener, downloadProgressListener);
                    }
                } else {
                    DialogUtils.showMessageDialog(mainActivity, "请等待图片下载完成，不支持多张同时下载。");
                }
            } else {

                Log.e("onItemClick", "" + System.currentTimeMillis());

                if (detailScroll != null && detailScroll.getVisibility() == View.VISIBLE) {
                    detailScroll.setVisibility(View.GONE);
                }

                // Three cases from the tapped cell's tag against selectedGuid: nothing selected
                // yet, the selected cell tapped again to deselect, or another cell to switch to.
                if (TextUtils.isEmpty(selectedGuid)) {
                    currentItem = photoList.get(index);
                    if (photoListener != null) {
                        photoListener.onRemoved(currentItem.photoRecord);
                    }
                    selectedIndex = index;
                    // The tapped cell's tag becomes selectedGuid and is matched against each
                    // record's mzguid to mark that cell.
                    selectedGuid = (String) childrenView.getTag();
                    int len = photoList.size();
                    for (int i = 0; i < len; i++) {
                        String id = photoList.get(i).photoRecord.getMzguid();
                        if (id.equals(selectedGuid)) {
                            photoAdapter.setSelectedItem(photoList.get(i));
                            photoAdapter.refreshItem(i);
                            break;
                        }
                    }

                    // The map's photo wall overlay gets the same selection, keeping strip and map
                    // together.
                    mapControl.getGeoMap().getPhotoWall().selectItem(currentItem);

                    // Mode 1 shows the photo in the panel; mode 2 also sets the overlay selection
                    // and places the photo on the map.
                    if (displayMode == 1) {
                        applyPhotoSelection(childrenView, index);
                    } else if (displayMode == 2) {
                        mapControl.getGeoMap().getPhotoWall().setSelectedItem(currentItem);
                        if (displayMode == 1) {
                            applyPhotoSelection(childrenView, index);
                        } else if (displayMode == 2) {
                            locatePhotoOnMap();
                        }
                    }

                } else if (selectedGuid.equals((String) childrenView.getTag())) {

                    // Tapping the selected cell again clears the selection in the adapter, the
                    // strip and the map overlay and hides the panel; panelVisible stays true while
                    // an image overlay is on the map.
                    if (photoListener != null) {
                        photoListener.onAdded(currentItem.photoRecord);
                    }
                    photoAdapter.setSelectedItem(null);
                    photoAdapter.refreshItem(selectedIndex);
                    View view = photoRecycler.getLayoutManager().findViewByPosition(index);
                    view.setBackgroundColor(Color.WHITE);
                    selectedGuid = "";
                    currentItem = null;
                    selectedIndex = -1;

                    topLayout.setVisibility(View.INVISIBLE);
                    if (mapControl.getGeoMap().getImageOverlay() == null) {
                        panelVisible = false;
                    }
                    mapControl.getGeoMap().getPhotoWall().setSelectedItem(null);
                    mapControl.getGeoMap().postInvalidate();
                    mapControl.scheduleDraw();

                } else {

                    Log.e("onItemClick", "" + System.currentTimeMillis());
                    // The previous record is kept so photoListener.onReplaced receives both the
                    // new and the old one.
                    AdjunctRecord oldItem = null;
                    if (currentItem != null) {
                        oldItem = currentItem.photoRecord;
                    }
                    selectedIndex = index;
                    currentItem = photoList.get(index);

                    // The old cell is found in the adapter's own list by the previous selectedGuid
                    // and unmarked before selectedGuid changes.
                    List<PhotoItem> items = photoAdapter.getItems();
                    int len = items.size();
                    for (int i = 0; i < len; i++) {

                        String guid = items.get(i).photoRecord.getMzguid();
                        if (guid.equals(selectedGuid)) {
                            photoAdapter.setSelectedItem(null);
                            photoAdapter.refreshItem(i);
                            break;
                        }
                    }

                    Log.e("onItemClick", "" + System.currentTimeMillis());

                    selectedGuid = (String) childrenView.getTag();
                    int len2 = photoList.size();
                    for (int i = 0; i < len2; i++) {
                        String id = photoList.get(i).photoRecord.getMzguid();
                        if (id.equals(selectedGuid)) {
                            photoAdapter.setSelectedItem(photoList.get(i));
                            photoAdapter.refreshItem(i);
                            break;
                        }
                    }

                    Log.e("onItemClick", "" + System.currentTimeMillis());

                    mapControl.getGeoMap().getPhotoWall().selectItem(currentItem);

                    Log.e("onItemClick", "" + System.currentTimeMillis());

                    if (displayMode == 1) {
                        applyPhotoSelection(childrenView, index);
                    } else if (displayMode == 2) {
                        mapControl.getGeoMap().getPhotoWall().setSelectedItem(currentItem);
                        if (displayMode == 1) {
                            applyPhotoSelection(childrenView, index);
                        } else if (displayMode == 2) {
                            locatePhotoOnMap();
                        }
                    }

                    if (photoListener != null) {
                        photoListener.onReplaced(currentItem.photoRecord, oldItem);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the preview's offset and rotation, then shows currentItem: with fitOnShow set it
     * forces the panel open and draws; otherwise it redraws an already visible panel, or, with no
     * image overlay on the map, makes the panel visible without drawing a photo.
     */
    private void applyPhotoSelection(View childrenView, int index) {
        photoImage.setTranslationX(0);
        photoImage.setTranslationY(0);
        photoImage.setRotation(0);
        getPhotoPath(currentItem.photoRecord);
        if (fitOnShow) {
            panelVisible = true;
            showPhoto(currentItem);
        } else if (panelVisible) {
            showPhoto(currentItem);
        } else if (mapControl.getGeoMap().getImageOverlay() == null) {
            topLayout.setVisibility(View.VISIBLE);
            panelVisible = true;
        }
    }

    /**
     * Moves the adapter's highlight from selectedIndex to position and makes that item current; a
     * negative position leaves nothing selected. The pager callback calls it before resetAndShow.
     */
    public void selectPosition(int position) {
        if (photoAdapter != null) {
            photoAdapter.setSelectedItem(null);
            photoAdapter.refreshItem(selectedIndex);
        }

        selectedIndex = position;
        if (selectedIndex >= 0) {
            currentItem = photoList.get(selectedIndex);
            photoAdapter.setSelectedItem(currentItem);
            photoAdapter.refreshItem(selectedIndex);
        }
    }

    /**
     * Receives the photos the map already holds. When a database path is set and type is -1, it
     * adds FS_DOCUMENT rows whose mzguid is not yet present, then posts the list with type as arg1
     * to messageHandler. loadedItems itself is changed and sent as the message object.
     */
    @Override
    public void onPhotosSelected(List<PhotoItem> loadedItems, int type) {
        boolean exists;
        Log.e("setSeleteWM", "setSeleteWM: ");
        Message msg = Message.obtain();
        if (DataManager.getInstance().hasDbPath() && type == -1) {
            DataProvider dp = DataManager.getInstance().getMetaProvider();
            if (dp != null) {
                DataRowSet drs = null;
                String showWall = MapSettings.getInstanceNoContext().getStringOrDefault("PHOTOWALLTYPE", "ALL");
                // ALL mode queries by the current map extent converted to WGS84; any other mode
                // queries records whose main body guid starts with the stored
                // mzguid_by_show_photowall value.
                if (showWall.equals("ALL")) {
                    Envelope env = mapControl.getMapTransform().getMapBounds();
                    env = adjustEnvelope(env);
                    AdjunctQuery.AdjunctQueryBuilder build = new AdjunctQuery.AdjunctQueryBuilder();
                    double xMin = env.getXMin();
                    double yMin = env.getYMin();
                    double xMax = env.getXMax();
                    double yMax = env.getYMax();
                    build.withBounds(xMin, yMin, xMax, yMax);
                    AdjunctQuery query = build.build();
                    drs = dp.queryTableInfo("SELECT PK_UID,ADJUNCT_TYPE,MZGUID,PROJECT_ID,PROJECT_NAME,MAIN_BODY_TABLE_ID,MAIN_BODY_GUID,ADJUNCT_PATH,ADJUNCT_NAME_FORMAT,ADJUNCT_NAME,ADJUNCT_LON,ADJUNCT_LAT,ADJUNCT_TIME,ADJUNCT_UPLOAD_TIME,ADJUNCT_ORDER,ADJUNCT_INFO,ADJUNCT_AUTH FROM FS_DOCUMENT where " + query.getWhereClause().toString());
                } else {
                    String guid = MapSettings.getInstanceNoContext().getStoredString("mzguid_by_show_photowall");
                    MapSettings.getInstanceNoContext().getStoredString("tablename_by_show_photowall");
                    if (!TextUtils.isEmpty(guid)) {
                        drs = dp.queryTableInfo("SELECT PK_UID,ADJUNCT_TYPE,MZGUID,PROJECT_ID,PROJECT_NAME,MAIN_BODY_TABLE_ID,MAIN_BODY_GUID,ADJUNCT_PATH,ADJUNCT_NAME_FORMAT,ADJUNCT_NAME,ADJUNCT_LON,ADJUNCT_LAT,ADJUNCT_TIME,ADJUNCT_UPLOAD_TIME,ADJUNCT_ORDER,ADJUNCT_INFO,ADJUNCT_AUTH FROM FS_DOCUMENT where main_body_guid  like  '" + escapeSql(guid) + "%'");
                    } else {
                        // An empty stored guid shows an error and posts loadedItems unchanged.
                        DialogUtils.showMessageDialog(mainActivity, "获取照片失败！（mzguid为空）");
                    }
                }
                // parsePhotoRecords returns null on any bad row, and then no rows are added.
                if (drs != null && drs.getRowCount() > 0) {
                    List<PhotoItem> tempList = parsePhotoRecords(drs);
                    int len = tempList == null ? 0 : tempList.size();
                    int len2 = loadedItems.size();
                    // Merges by mzguid; for example loadedItems a, b and rows b, c end as a, b, c.
                    for (int i = 0; i < len; i++) {
                        exists = false;
                        PhotoItem item = tempList.get(i);
                        String mzguid = item.photoRecord.getMzguid();
                        for (int j = 0; j < len2; j++) {
                            if (mzguid.equals(loadedItems.get(j).photoRecord.getMzguid())) {
                                exists = true;
                                break;
                            }
                        }
                        if (!exists) {
                            loadedItems.add(item);
                        }
                    }
                }
            }
        }

        msg.what = 111;
        msg.obj = loadedItems;
        msg.arg1 = type;
        // Posting hands the UI work to messageHandler's looper instead of running it in this call.
        messageHandler.sendMessageDelayed(msg, 0);
    }

    // Doubles single quotes so the value stays inside an SQL string literal
    private static String escapeSql(String value) {
        // Example: a'b becomes a''b; null stays null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Returns env in WGS84: unchanged when the codes match, otherwise its min and max corners are
     * transformed in place and its spatial reference relabelled, so the caller's envelope object
     * is modified.
     */
    private Envelope adjustEnvelope(Envelope env) {
        SpatialReference curSpatialRef = env.getSpatialReference();

        if (curSpatialRef.getCode() == mapProjection.getCode()) {
            return env;
        }

        // Transform using the map projection
        GeometryReprojector transform = SpatialReference.getTransform(curSpatialRef, mapProjection);
        // A two-element array holds x then y for transformCoordinates.
        double[] pts = new double[2];
        pts[0] = env.getXMin();
        pts[1] = env.getYMin();
        transform.transformCoordinates(pts);

        env.setXMin(pts[0]);
        env.setYMin(pts[1]);

        pts[0] = env.getXMax();
        pts[1] = env.getYMax();
        transform.transformCoordinates(pts);

        env.setXMax(pts[0]);
        env.setYMax(pts[1]);

        env.setSpatialReference(mapProjection);

        return env;
    }

    /**
     * Copies each FS_DOCUMENT row into an AdjunctRecord wrapped in a PhotoItem. Any failing row,
     * such as a non-numeric ADJUNCT_TYPE or PK_UID, drops the whole set and returns null; a null
     * drs also gives null.
     */
    private List<PhotoItem> parsePhotoRecords(DataRowSet drs) {
        List<PhotoItem> photoItems = null;
        if (drs != null) {
            photoItems = new ArrayList<PhotoItem>();
            try {
                for (int i = 0; i < drs.getRowCount(); i++) {
                    DataRow row = drs.getRow(i);
                    AdjunctRecord photoRecord = new AdjunctRecord();
                    photoRecord.setType(Integer.parseInt(row.getString("ADJUNCT_TYPE")));
                    photoRecord.setAuth(row.getString("ADJUNCT_AUTH"));
                    photoRecord.setInfo(row.getString("ADJUNCT_INFO"));
                    photoRecord.setInfo(row.getString("ADJUNCT_INFO"));
                    photoRecord.setLat(row.getDouble("ADJUNCT_LAT"));
                    photoRecord.setLon(row.getDouble("ADJUNCT_LON"));
                    photoRecord.setName(row.getString("ADJUNCT_NAME"));
                    photoRecord.setNameFormat(row.getString("ADJUNCT_NAME_FORMAT"));
                    photoRecord.setPath(row.getString("ADJUNCT_PATH"));
                    photoRecord.setTime(row.getString("ADJUNCT_TIME"));
                    photoRecord.setBodyGuid(row.getString("MAIN_BODY_GUID"));
                    photoRecord.setTableId(row.getString("MAIN_BODY_TABLE_ID"));
                    photoRecord.setMzguid(row.getString("MZGUID"));
                    photoRecord.setPkUid(Integer.parseInt(row.getString("PK_UID")));
                    photoRecord.setProjectId(row.getString("PROJECT_ID"));
                    photoRecord.setProjectName(row.getString("PROJECT_NAME"));

                    photoItems.add(new PhotoItem(photoRecord));
                }
            } catch (Exception e) {
                photoItems = null;
                Log.e("analysisRecordSet", "Exception:" + e.getMessage());
            }
        }
        return photoItems;
    }

    /**
     * Folder that holds the record's file: with a saved photo path, the project folder, that path
     * and the record's path; with no project, the attachment folder's 照片 folder for every record;
     * otherwise the project folder, 附件 and the record's path. Callers add the file name.
     */
    public String getPhotoPath(AdjunctRecord photoRecord) {
        MapSettings settings = MapSettings.getInstanceNoContext();
        String savedPath = getSavedPath();
        if (!TextUtils.isEmpty(savedPath)) {
            return settings.getProjectDir() + File.separator + savedPath + File.separator + photoRecord.getPath();
        } else {
            if (TextUtils.isEmpty(settings.getProject())) {
                return settings.getAttachmentDir() + "/照片/";
            } else {
                return settings.getProjectDir() + File.separator + "附件" + File.separator + photoRecord.getPath();
            }
        }
    }

    /**
     * Projects two corners of a geographic Range to screen pixels, taking start and min as x and y
     * of one corner and end and max as x and y of the other, both in WGS84, then normalizes and
     * returns projected.
     */
    private Range projectBounds(MapViewport viewport, Range mapRange, Range projected) {
        PointGeometry waypoint = new PointGeometry(SpatialReference.wgs84(), mapRange.getStart(), mapRange.getMin());
        PointF device = viewport.pointToScreen(waypoint);
        projected.setStart(device.x);
        projected.setMin(device.y);

        waypoint.setXY(mapRange.getEnd(), mapRange.getMax());
        device = viewport.pointToScreen(waypoint);
        projected.setEnd(device.x);
        projected.setMax(device.y);

        projected.normalize();
        return projected;
    }

}
