/*
 * Hosts two tabs for layer management, vector layers in LayerManagerFragment and tile imagery in
 * LayerListFragment, plus an overflow menu of imagery and layer tools. The "key_data" intent extra
 * picks the starting tab: 1 selects vector and any other value the tile tab. Fragments are created
 * on first selection and reused afterwards. Leaving through back or finish saves the current map
 * document, and the map is refreshed on destroy only if setEdited(true) was called. Creating a
 * layer uses request code 3, and a result flagged "isedited" makes the vector fragment reload.
 * Clearing the image cache asks for confirmation and then deletes the cache directory inside an
 * OperationTask.
 */
package cn.dradavo.mapzone.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.fragment.LayerListFragment;
import cn.dradavo.mapzone.fragment.LayerManagerFragment;
import cn.dradavo.mapzone.view.BasePopup;
import cn.dradavo.mapzone.wiget.offline.ui.OfflineMapActivity;

import app.mapzone.document.MapDocumentManager;
import app.layer.render.Selectable;
import app.map.tile.CachedTileLayer;
import app.map.tile.OnlineTileLayer;
import geo.sdk.mobile.engine.core.util.cache.CachePathUtils;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.task.OperationTask;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class LayerManagerActivity extends MzTitleBarActivity {
    private RadioGroup tabGroup;
    private LayerManagerFragment vectorFragment;
    private LayerListFragment tileFragment;
    private Fragment currentFragment;
    /**
     * Set through setEdited and read only in onDestroy.
     */
    private boolean isEdited = false;
    /**
     * -1 means no tab has been shown yet.
     */
    private int currentTabId = -1;
    private int tabType = 1;

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        setContentView(R.layout.activity_layermanager_new);
        setTitle("图层管理");
        setActionInfo("图层管理");
        MzLog.logDebug("LayerManagerActivity，图层管理");
        // The container id is registered before initView shows the first fragment.
        setContainerId(R.id.fragment_realtab_content);
        // 初始化视图
        initView();


    }


    @Override
    protected void onActivityResult_try(int requestCode, int resultCode, Intent data) throws Exception {
        super.onActivityResult_try(requestCode, resultCode, data);
        // 3 is the request code from openCreateLayer. The reload happens only when the vector tab
        // is current and the result carries isedited true; null data or a false flag does nothing.
        if (requestCode == 3) {
            if (currentFragment instanceof LayerManagerFragment) {
                if (data != null) {
                    boolean flag = data.getBooleanExtra("isedited", false);
                    if (flag) {
                        vectorFragment.loadLayers();
                    }
                }
            }
        }
    }


    @Override
    protected void onDestroy_try() throws Exception {
        super.onDestroy_try();
        // The map redraws its tiles only if a fragment reported edits through setEdited.
        if (isEdited) {
            MapzoneApplication.getInstance().getGeoMap().refresh(true);
        }
    }


    @Override
    public boolean beforeActivityFinish() {
        // Both exit paths, finish and the back key, save the map document from the shared map
        // control.
        MapDocumentManager.getInstance(this).saveCurrentMap(MapzoneApplication.getInstance().getMapControl());
        return super.beforeActivityFinish();
    }


    @Override
    protected boolean keycodeBack() {
        MapDocumentManager.getInstance(this).saveCurrentMap(MapzoneApplication.getInstance().getMapControl());
        return false;
    }

    /**
     * 切换Tab时，显示对应的fragment
     */
    RadioGroup.OnCheckedChangeListener tabChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {
            // Switches only when the checked id differs from the tab on screen, so checking the
            // same tab again does not re-show its fragment.
            if (currentTabId == -1 || currentTabId != i) {
                switchTab(i);
            }
        }
    };

    /**
     * 切换选中的Tab
     *
     * @param checkedId 选中的Tab的id
     */
    private void switchTab(int checkedId) {
        // An id matching neither tab leaves currentFragment as it was but still records the id and
        // shows that fragment again.
        if (checkedId == R.id.tv_vector_data) {
            if (vectorFragment == null) {
                vectorFragment = new LayerManagerFragment();
            }
            currentFragment = vectorFragment;
        } else if (checkedId == R.id.tv_tile_Imager) {
            if (tileFragment == null) {
                tileFragment = new LayerListFragment();
            }
            currentFragment = tileFragment;
        }
        currentTabId = checkedId;
        showFragment(currentFragment);

    }


    private void initView() {
        // Example: key_data 2 selects the tile tab, and a missing extra selects the vector tab.
        tabType = getTabType(1);
        tabGroup = (RadioGroup) findViewById(R.id.layermanage_tab);
        int checkId = tabType == 1 ? R.id.tv_vector_data : R.id.tv_tile_Imager;
        // The initial check happens before the listener is attached and does not go through it, so
        // the first fragment is shown by the direct switchTab call.
        tabGroup.check(checkId);
        switchTab(checkId);
        tabGroup.setOnCheckedChangeListener(tabChangeListener);

        addIconMenuItem(R.drawable.icon_more_bg, new ViewClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                showToolMenu(v);
            }
        });

    }

    /**
     * 读取传入的Tab类型
     *
     * @param defaultValue 没有传入时的默认值
     * @return Tab类型
     */
    public int getTabType(int defaultValue) {
        Intent intent = getIntent();
        // getIntExtra returns defaultValue when the extra is absent.
        return intent.getIntExtra("key_data", defaultValue);
    }

    public void setEdited(boolean isEdited) {
        this.isEdited = isEdited;
    }

    /**
     * 检查当前影像是否已在下载队列中，目前总是返回 false
     *
     * @return 是否已在下载队列中
     */
    private boolean getRealScreenHeight() {
        for (Selectable layer : MapzoneApplication.getInstance().getMapControl().getTileLayerManager().getAllLayers()) {
            if (layer.isEditable() && layer instanceof CachedTileLayer) {
                layer.getKey().toLowerCase();
            }
        }

        return false;
    }

    /**
     * 打开创建图层页面
     */
    private void openCreateLayer() {
        // The stored ZDBPATH setting and the code of the map view's spatial reference are passed
        // to the create screen.
        String zdbpath = MapSettings.getInstanceNoContext().getStoredString("ZDBPATH");
        Intent intent = new Intent(LayerManagerActivity.this, CreateLayerActivity.class);
        intent.putExtra("zdbpath", zdbpath);
        int wkt = MapzoneApplication.getInstance().getMapControl().getGeoMap().getViewSpatialRef().getCode();
        intent.putExtra("coorsric", wkt);
        // Request code 3 is matched in onActivityResult_try.
        startActivityForResult(intent, 3);
    }

    /**
     * 下载底图影像入口
     */
    private void startDownloadImage() {
        // 获取当前选中的瓦片图层
        Selectable layer = getCheckedTileLayer();
        // 如果当前没有选中的底图，提示用户选择底图后下载影像
        if (layer == null) {
            Toast.makeText(getBaseContext(), "当前没有选中的底图，请选择底图后下载影像！",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // 如果选中的图层不需要下载，提示用户选择一个在线影像
        if (layer instanceof OnlineTileLayer) {
            Toast.makeText(getBaseContext(), "请选择一个在线影像，本地影像不需要下载！",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // 如果底图影像已在下载队列中，提示用户等待下载
        if (getRealScreenHeight()) {
            Toast.makeText(getBaseContext(), "当前影像已在下载队列中，请稍后下载",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // 发送广播以开始下载影像
        Intent intent = new Intent(BaseMainActivity.broadcastAction);
        intent.putExtra("intentFlag", 108);
        sendBroadcast(intent);
        MapzoneApplication.getInstance().finishActivitiesExceptMain();
    }

    /**
     * 获取当前选中的切片图层
     *
     * @return 选中的切片图层，如果没有则返回null
     */
    public static Selectable getCheckedTileLayer() {
        // Returns the first tile layer whose isEditable is true, treating that flag as the checked
        // marker. An empty manager, or one with no editable layer, gives null.
        Iterator iterator = MapzoneApplication.getInstance().getMapControl().getTileLayerManager().getAllLayers().iterator();

        Selectable layer;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            layer = (Selectable) iterator.next();
        } while (!layer.isEditable());

        return layer;
    }

    private void showToolMenu(View view) {
        ArrayList<Integer> drawables = new ArrayList<>();
        drawables.add(R.drawable.ic_online_image_pressed);
        drawables.add(R.drawable.ic_select_clear);
        drawables.add(R.drawable.ic_shortcut_downloadmap_pressed);
        drawables.add(R.drawable.ic_shortcut_createlayer_pressed);
        ArrayList<String> names = new ArrayList<>();
        names.add("在线影像管理");
        names.add("清除影像缓存");
        names.add("下载影像");
        names.add("创建图层");


        // Positions follow the order of the names list.
        new BasePopup(this, view, drawables, names, false, new ItemClickListener() {
            @Override
            public void onItemClickTry(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        // 跳转到 OfflineMapActivity
                        setActionInfo("在线影像管理");
                        startActivity(new Intent(LayerManagerActivity.this, OfflineMapActivity.class));
                        break;
                    case 1:
                        // 清除影像缓存
                        setActionInfo("清除影像缓存");
                        clearImageCache();
                        break;
                    case 2:
                        // 下载影像
                        setActionInfo("下载影像");
                        startDownloadImage();
                        break;
                    case 3:
                        // 创建图层
                        setActionInfo("创建图层");
                        openCreateLayer();
                        break;
                }
            }
        });
    }


    /**
     * 清除影像缓存
     */
    private void clearImageCache() {
        // 显示确认对话框
        DialogUtils.getInstance().showMessageDialogOptional(LayerManagerActivity.this, MapSourceConfig.appName,
                "确定清除浏览影像时产生的缓存？", false, new DialogUtils.ClickHandler() {
                    @SuppressLint("StaticFieldLeak")
                    @Override
                    public void onClickListener_try(View v, Dialog d) {
                        // 如果点击的是取消按钮，则不执行任何操作
                        d.dismiss();
                        // The dialog is dismissed before the button check, so both buttons close
                        // it.
                        if (v.getId() == R.id.dialog_cancel) {
                            return;
                        }

                        // 创建一个异步任务来清除影像缓存
                        new OperationTask(LayerManagerActivity.this, "") {

                            /**
                             * 递归删除目录下的所有文件
                             *
                             * @param file 要删除的文件或文件夹
                             * @return true表示删除成功，false表示删除失败
                             */
                            private boolean deleteRecursive(File file) {
                                // 如果是目录则递归删除
                                if (file.isDirectory()) {
                                    File[] listFiles = file.listFiles();
                                    // Children are deleted depth-first so each directory is empty
                                    // when its own delete runs. Child results are ignored, and
                                    // only the top-level delete decides the return value.
                                    for (int d = 0; d < listFiles.length; d++) {
                                        deleteRecursive(listFiles[d]);
                                    }
                                }

                                return file.delete();
                            }

                            @Override
                            protected Object runOperation() throws Exception {
                                // 获取缓存目录并删除所有文件
                                File imageCacheDir = CachePathUtils.getImageCacheDir(LayerManagerActivity.this.getBaseContext());
                                // The Boolean from deleteRecursive becomes the task result;
                                // handleResult shows the same completion toast whatever that
                                // result is.
                                return deleteRecursive(imageCacheDir);
                            }

                            @Override
                            protected void prepare() throws Exception {
                                super.prepare();
                            }

                            @Override
                            protected boolean handleResult(Context cxt, Object result) throws Exception {
                                // 提示清除缓存已完成
                                Toast.makeText(LayerManagerActivity.this.getBaseContext(), "影像缓存清除完成", Toast.LENGTH_LONG).show();
                                return false;
                            }

                        }.execute();
                    }
                });
    }
}
