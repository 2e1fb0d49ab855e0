/*
 * Shows the photos of one record either as a grouped list or as a grid sorted by time or name,
 * switching fragments in a single container. onCreate_try sets up the base shell, then reads the
 * extras, setting the column count first since the grid and loader use it. It then registers a
 * broadcast receiver and shows the time-grouped list by default. The current fragment gets its
 * data from handlePhotoClick, which comes from a DataListener, the list passed in the intent, or
 * PhotoLoader. Broadcasts remove photos from both the fragment and the passed-in list, and a
 * static name resolver built from the table's multi-select fields lasts until onDestroy_try clears
 * it.
 */
package main.com.mapzone_utils_camera.photo.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.lorvetec_utils_camera.R;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.TableInfo;
import com.draderio.screen.OrientationHelper;
import com.calvira.dradavo.listener.ViewClickListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import main.com.mapzone_utils_camera.adapter.PhotoListAdapter;
import main.com.mapzone_utils_camera.core.EventDispatcher;
import main.com.mapzone_utils_camera.core.fragment.BasePhotoFragment;
import main.com.mapzone_utils_camera.core.fragment.PhotoGridFragment;
import main.com.mapzone_utils_camera.core.fragment.PhotoListFragment;
import main.com.mapzone_utils_camera.core.listener.DataListener;
import main.com.mapzone_utils_camera.image.GridCallback;
import main.com.mapzone_utils_camera.download.CameraParams;
import main.com.mapzone_utils_camera.download.DialogSizer;
import main.com.mapzone_utils_camera.model.MediaRecord;
import main.com.mapzone_utils_camera.photo.view.SortPopup;

import org.json.JSONArray;
import org.json.JSONException;

public class MPhotoGridActivity extends CameraBaseActivity {

    /**
     * Used as the default option in initView; applySortOption matches literal labels, so this must
     * equal one of them or the first view shows no fragment.
     */
    public static String SORT_BY_TIME_GROUP_LABEL = "按时间分组显示";

    /**
     * Static, so a change affects every instance whose initView runs afterwards.
     */
    public static boolean showSortButton = true;

    private GridCallback photoLoader;
    private BasePhotoFragment photoFragment;
    private int columnCount;

    private String featureClass;
    private String tableName;
    private String featureGuid;
    /**
     * Photos handed over in the intent; when this is null, handlePhotoClick loads them through
     * PhotoLoader instead.
     */
    private ArrayList<MediaRecord> photoList = null;
    /**
     * Passed to the sort popup's setHideCustomGroup each time the popup opens.
     */
    private boolean showGrouping = false;

    public interface NameResolver extends Serializable {
        /**
         * 根据照片推断名称
         * @param record 目标照片
         * @return 显示名称
         */
        public String resolveName(MediaRecord record);
    };
    /**
     * Shared statically; onCreate_try sets it only when the table defines multi-select fields, and
     * onDestroy_try clears it.
     */
    public static NameResolver nameResolver;

    private void initData() {
        configureColumns();
        Bundle b = getIntent().getExtras();
        featureClass = b.getString(CameraParams.parentPathKey, "");
        tableName = b.getString("tableName", "");
        featureGuid = b.getString("mzguid", "");
        showGrouping = b.getBoolean(CameraParams.localPhotoPathKey, false);
        photoList = (ArrayList<MediaRecord>) b.getSerializable("feature_photo_list");

        // Paired with the unregisterReceiver call in onDestroy_try.
        registerSyncReceiver();
    }

    /**
     * 设置控件
     */
    private void initView() {
        findViewById(R.id.photo_activity_back).setOnClickListener(clickListener);
        if (showSortButton) {
            View imOrderSort = findViewById(R.id.im_sort_camera_photo);
            imOrderSort.setVisibility(View.VISIBLE);
            imOrderSort.setOnClickListener(clickListener);
        }
        // Shows the starting view; with the default label this is the list grouped by time.
        applySortOption(SORT_BY_TIME_GROUP_LABEL);
    }

    /**
     * 设置显示的列
     */
    private void configureColumns() {
        if (OrientationHelper.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            columnCount = 6;
        } else {
            columnCount = 4;
        }
        // -1 marks an unset value, so only the first screen to reach this sets it to its column
        // count: 6 in landscape, 4 otherwise.
        if (DialogSizer.getDialogSize() == -1){
            DialogSizer.setDialogSize(columnCount);
        }
    }

    /**
     * 注册拍照通知广播
     */
    private void registerSyncReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("groupListen");
        // From API 33 (TIRAMISU) a runtime receiver must declare whether it is exported; not
        // exported means only this app's broadcasts reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(photoReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(photoReceiver, filter);
        }
    }

    /**
     * 回退及排序按钮的点击事件
     */
    private ViewClickListener clickListener = new ViewClickListener() {

        @Override
        public void onClick_try(View v) {
            if (v.getId() == R.id.photo_activity_back) {
                finish();// 返回按钮
            } else if(v.getId() == R.id.im_sort_camera_photo){
                showSortDialog();
            }
        }
    };

    private SortPopup sortPopup;

    /**
     * 显示排序菜单
     */
    private void showSortDialog() {
        SortPopup.SortListener listener = new SortPopup.SortListener() {
            @Override
            public void onSortSelected(int id) {
                if (id == R.id.ll_show_photo_group) {
                    applySortOption("按时间分组显示");
                } else if (id == R.id.ll_show_photo_group_custom) {
                    applySortOption("自定义分组显示");
                } else if (id == R.id.above_for_time) {
                    applySortOption("按时间升序");
                } else if (id == R.id.behind_for_time) {
                    applySortOption("按时间降序");
                } else if (id == R.id.above_for_name) {
                    applySortOption("按名称升序");
                } else if (id == R.id.behind_for_name) {
                    applySortOption("按名称降序");
                }
            }
        };
        // The popup is built once with the first listener and later listeners are dropped; this
        // works because each listener does the same thing on this activity.
        if (sortPopup == null) {
            sortPopup = new SortPopup(listener);
        }
        sortPopup.setHideCustomGroup(showGrouping);
        sortPopup.show(this);
    }

    /**
     * 接收拍照广播
     */
    private BroadcastReceiver photoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing action code reads as -1, which matches neither branch.
            int actionCode = intent.getIntExtra(CameraParams.actionCodeKey, -1);
            if (CameraParams.photoRequestCode == actionCode) {
                //处理照片
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // Here the list holds integer offsets, not records; the local name hides the
                    // field, hence the qualified access below.
                    List<Integer> photoList = (ArrayList<Integer>) bundle.getSerializable("feature_photo_list");
                    if(photoList == null || photoList.isEmpty()) return;
                    List<PhotoListAdapter.SortEntry> sortEntryList = new ArrayList<>();
                    for (int i: photoList) {
                        PhotoListAdapter.SortEntry entry = new PhotoListAdapter.SortEntry();
                        entry.offset = i;
                        sortEntryList.add(entry);
                    }

                    //更新删除队列
                    ArrayList<Integer> deleteMedia = (ArrayList)bundle.getSerializable("delete_adjunct_list");
                    // Deleted ids are removed from the fragment before the offset entries are
                    // passed to onPhotosLoaded.
                    photoFragment.removeByIds(deleteMedia);

                    photoFragment.onPhotosLoaded(sortEntryList);

                    if(MPhotoGridActivity.this.photoList != null) {
                        // Each removal shifts later items left, so the number of earlier removals
                        // is subtracted, and offsets must be ascending. E.g. [2, 5] removes index
                        // 2, then index 4, which is the item first at 5.
                        int offset = 0;
                        for (PhotoListAdapter.SortEntry entry: sortEntryList) {
                            MPhotoGridActivity.this.photoList.remove(entry.offset - offset);
                            offset++;
                        }
                    }
                }
            } else if (CameraParams.videoRequestCode == actionCode) {
                // For this code a single record id is removed, and -1 means no id was sent.
                int index = intent.getIntExtra(CameraParams.removeAdjunctIdKey, -1);
                if(index != -1){
                    photoFragment.removeById(index);
                    if(MPhotoGridActivity.this.photoList != null) {
                        // Scans from the end and stops at the first match, so only one record with
                        // that id is removed.
                        for (int i = MPhotoGridActivity.this.photoList.size() - 1; i >= 0; i--) {
                            MediaRecord record = MPhotoGridActivity.this.photoList.get(i);
                            if (record.getRecordId() == index) {
                                MPhotoGridActivity.this.photoList.remove(i);
                                break;
                            }
                        }
                    }
                    return;
                }
            }
        }
    };

    public GridCallback getPhotoLoader() {
        if (photoLoader == null) {
            // Created once with the column count known at that moment; later changes to
            // columnCount do not reach it.
            photoLoader = PhotoLoader.createGridAdapter(this, columnCount);
        }
        return photoLoader;
    }

    public void handlePhotoClick(PhotoLoader.LoadCallback loadCallback) {

        boolean skip = false;
        DataListener dataListener = EventDispatcher.getInstance().getDataListener();
        if (dataListener != null) {
            // A listener that returns true takes over loading, and the callback is left to it.
            skip = dataListener.interceptLoad(context, tableName, featureGuid, loadCallback);
        }
        if (!skip) {
            // Photos passed in the intent are handed back directly, without a query.
            if (photoList == null) {
                PhotoLoader.loadPhotos(context, featureClass, tableName, featureGuid, loadCallback);
            } else {
                loadCallback.onLoaded(photoList);
            }
        }
    }

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);

        // The base onCreate_try must run first, since the overridden setContentView adds into the
        // container it sets.
        initHeadTitle();

        setContentView(R.layout.activity_photo_list);

        initData();
        initView();

        if(!TextUtils.isEmpty(tableName)) {
            // Reads the table's multi-select field list, a JSON array of names, and its
            // isUseDbPhoto flag, which here decides whether names are replaced by alias names.
            final TableInfo tableInfo = DataManager.getInstance().getLayerByName(tableName).getTableInfo();
            final String multiSelectJson = tableInfo.getMultiSelectFields();
            final boolean multiSelect = tableInfo.isUseDbPhoto();
            if(!TextUtils.isEmpty(multiSelectJson)) {
                nameResolver = new NameResolver() {
                    @Override
                    public String resolveName(MediaRecord record) {
                        try {
                            String recordName = record.getName();
                            // The JSON is parsed on every call; a parse error is printed and the
                            // method returns null.
                            JSONArray jsonArray = new JSONArray(multiSelectJson);

                            String result = "";
                            // Entries are tried in JSON order and the first one found wins,
                            // wherever it sits in the record name. E.g. with entries A then B, the
                            // name x_B_A resolves to A.
                            for(int i = 0; i < jsonArray.length(); i++) {
                                boolean found = false;
                                String name = (String)jsonArray.get(i);
                                if(multiSelect && tableInfo.applyMultiSelect(name) != null) {
                                    name = tableInfo.applyMultiSelect(name).aliasName;
                                }

                                //优先精确匹配，否则包含匹配
                                if(recordName.contains("_")) {
                                    String[] nameParts = recordName.split("_");
                                    for(String namePart : nameParts) {
                                        if(namePart.equals(name)) {
                                            found = true;
                                            result = name;
                                            break;
                                        }
                                    }
                                    if(!found && recordName.contains(name)) {
                                        found = true;
                                        result = name;
                                    }
                                } else if(recordName.contains(name)) {
                                    found = true;
                                    result = name;
                                }
                                if(found) {
                                    break;
                                }
                            }

                            // If nothing matched, result is still empty and null is returned.
                            if(!TextUtils.isEmpty(result)) {
                                return result;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }


                };
            }
        }
    }

    @Override
    protected void onDestroy_try() {
        // The loader exists only if getPhotoLoader was called.
        if(photoLoader != null) {
            photoLoader.destroy();
        }
        unregisterReceiver(photoReceiver);

        // Clears the static resolver so it no longer holds this screen's table info and JSON.
        nameResolver = null;
    }

    private void applySortOption(String title) {
        // Unknown labels leave index at -1 and change nothing.
        int index = -1;
        switch (title) {
            case "按时间分组显示":
                index = 0;
                break;
            case "按时间升序":
                index = 1;
                break;
            case "按时间降序":
                index = 2;
                break;
            case "按名称升序":
                index = 3;
                break;
            case "按名称降序":
                index = 4;
                break;
            case "自定义分组显示":
                index = 5;
                break;
        }
        switch (index) {
            case 0:
                // Index 0 and index 5 both show the list fragment, the first without setShowAll
                // and the second with it.
                PhotoListFragment listFragment = new PhotoListFragment();
                listFragment.setShowAll(false);
                showFragment(listFragment);
                break;
            case 1:
                // Time ascending, time descending, name ascending and name descending map to grid
                // sort modes 0 to 3.
                setSortOrder(0);
                break;
            case 2:
                setSortOrder(1);
                break;
            case 3:
                setSortOrder(2);
                break;
            case 4:
                setSortOrder(3);
                break;
            case 5:
                PhotoListFragment photoListFragment2 = new PhotoListFragment();
                photoListFragment2.setShowAll(true);
                showFragment(photoListFragment2);
                break;
        }
    }

    private void setSortOrder(int index) {
        BasePhotoFragment fragment = photoFragment;
        // An existing grid only changes its sort mode; when the list is showing, a new grid is
        // built with the current column count.
        if (fragment != null && fragment instanceof PhotoGridFragment) {
            ((PhotoGridFragment) fragment).setSortMode(index);
        } else {
            PhotoGridFragment gridFragment = new PhotoGridFragment();
            gridFragment.setSortMode(index);
            gridFragment.setColumnCount(columnCount);
            showFragment(gridFragment);
        }
    }

    private void showFragment(BasePhotoFragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fl_content_photo_grid_activity, fragment);
        // The commit runs asynchronously and tolerates saved state, while photoFragment is updated
        // at once, before the fragment is attached.
        transaction.commitAllowingStateLoss();
        photoFragment = fragment;
    }
}
