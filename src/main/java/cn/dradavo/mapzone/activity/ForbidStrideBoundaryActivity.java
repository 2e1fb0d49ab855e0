/*
 * Lets the user pick at most one polygon-layer table, other than the layer being configured, and
 * reports that choice through a local broadcast. onCreate_try reads the layer name, title and
 * current value from the intent. loadTableNames then builds the rows and sets both indices, after
 * which initView and bindListItemClick wire up the adapter. selectedIndex tracks the live choice,
 * while tempSelectedIndex keeps the starting one. Every exit path compares the two to decide
 * whether to broadcast or to ask before discarding.
 */
package cn.dradavo.mapzone.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.TableCheckAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.TableNameBean;
import cn.dradavo.mapzone.constants.MapSourceConfig;

import com.draderio.layer.config.TableDefinition;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;
import app.layer.render.FeatureLayer;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>标题： ForbidStrideBoundaryActivity</p>
 * <p>功能： 禁止超边界图层界面</p>
 *
 */
public class ForbidStrideBoundaryActivity extends MzTitleBarActivity {

  /**
   * Rows for the adapter; a position in this list is what selectedIndex stores.
   */
  private ArrayList<TableNameBean> tableNames;
  private TableCheckAdapter adapter;
  private ListView listView;
  private String featureLayerName;// 所设置属性图层的名称


  /**
   * 选中位置
   */
  private int selectedIndex = -1;

  /**
   * Set only in loadTableNames, so any difference from selectedIndex means the user changed the
   * choice.
   */
  private int tempSelectedIndex = -1;// 初始选中位置


  private void initView() {
    listView = findViewById(R.id.lv_forbid_stride_boundary);
    adapter = new TableCheckAdapter(this, tableNames, selectedIndex);
    listView.setAdapter(adapter);
    addTextMenuItem("确定", new ViewClickListener() {
      @Override
      public void onClick_try(View v) throws Exception {
        setActionInfo("确认禁止超边界图层");
        // Nothing is sent when the choice is unchanged. A cleared choice (-1) is sent as an empty
        // string, and index 2, for example, sends row 2's table name, together with the layer name
        // read at creation.
        if (tempSelectedIndex != selectedIndex) {
          Intent intent = new Intent("FORBIDSTRIDEBOUNDARY");
          intent.putExtra("INTENTLAYERADVANCESEVALUE",
              selectedIndex == -1 ? "" : adapter.getItem(selectedIndex).getTableName());
          intent.putExtra("FeatureLayerName", featureLayerName);
          LocalBroadcastManager.getInstance(ForbidStrideBoundaryActivity.this).sendBroadcast(intent);
        }
        finish();
      }
    });
  }

  private void bindListItemClick() {
    listView.setOnItemClickListener(new ItemClickListener() {

      @Override
      public void onItemClickTry(AdapterView<?> parent, View view, int position, long id) {
        // Tapping a new row selects it, and tapping the selected row again clears the choice to
        // -1. The adapter then gets the index and is redrawn, so the check mark follows.
        if (selectedIndex != position) {
          selectedIndex = position;
        } else {
          selectedIndex = -1;
        }
        adapter.setSelectedIndex(selectedIndex);
        adapter.notifyDataSetChanged();
      }
    });
  }

  /**
   * @Title: confirmDiscardChanges
   * @Description: 提示是否放弃修改
   */
  private void confirmDiscardChanges() {
    DialogUtils.getInstance().showMessageDialogOptional(ForbidStrideBoundaryActivity.this, MapSourceConfig.appName,
        "是否放弃修改", false, new DialogUtils.ClickHandler() {

          @Override
          public void onClickListener_try(View view, Dialog dialog) {
            dialog.dismiss();
            // Cancel only closes the dialog and keeps the page open; any other button discards the
            // change and finishes.
            if (view.getId() == R.id.dialog_cancel) {
              return;
            }
            finish();
          }
        });
  }

  @Override
  public boolean beforeActivityFinish() {
    // Finishes directly when nothing changed, otherwise defers to the discard prompt.
    if (tempSelectedIndex != selectedIndex) {
      confirmDiscardChanges();
    } else {

      finish();
    }
    return false;
  }

  /**
   * 返回键：选择有改动时提示是否放弃修改
   */
  @Override
  protected boolean keycodeBack() {

    // Returns true only when the discard prompt is shown.
    if (tempSelectedIndex != selectedIndex) {
      confirmDiscardChanges();
      return true;
    }
    return false;
  }

  @Override
  protected void onCreate_try(Bundle savedInstanceState) {
    super.onCreate_try(savedInstanceState);
    setActionInfo("禁止超边界");
    setContentView(R.layout.activity_forbid_stride_boundary);
    featureLayerName = getIntent().getStringExtra("FeatureLayerName");
    String sign = getIntent().getStringExtra("INTENTLAYERADVANCESETITLE");
    String value = getIntent().getStringExtra("INTENTLAYERADVANCESEVALUE");
    if (!TextUtils.isEmpty(sign)) {
      setTitle(sign + " (" + featureLayerName + ")");
    }
    // Must run before initView, since it fills tableNames and sets the selectedIndex that the
    // adapter is built with.
    tableNames = loadTableNames(value);
    initView();
    bindListItemClick();
  }

  /**
   * 加载除当前图层外的面图层表名
   */
  private ArrayList<TableNameBean> loadTableNames(String value) {
    MzLog.logDebug("");
    ArrayList<TableNameBean> skudInfoList = new ArrayList<TableNameBean>();
    List<FeatureLayer> layers = MapzoneApplication.getInstance().getGeoMap().getDataFeatureLayers();
    if (layers == null || layers.size() < 1) {
      return null;
    }
    // i counts only rows actually added, so it matches the adapter position even when layers are
    // skipped. With layers A polygon, B line, and C polygon whose table equals value, C gets index
    // 1.
    int i = 0;
    for (FeatureLayer layer : layers) {
      // The configured layer is matched by label, so it is not offered as its own boundary.
      if(layer.getLabel().equals(featureLayerName)) continue;
      String info = getGeometryLabel(layer);
      // Point and line layers are skipped; polygon layers and unknown geometry types are kept.
      if (info.equals("点") || info.equals("线")) {
        continue;
      }
      TableNameBean bean = new TableNameBean();
      TableDefinition dt = layer.getDataset();
      String tableName = dt.source.tableName;
      bean.setTableName(tableName);
      bean.setTableAliasName(dt.source.tableAlias);
      skudInfoList.add(bean);
      // A null or unmatched value leaves both indices at -1, meaning nothing is preselected.
      if (tableName.equals(value)) {
        selectedIndex = i;
        tempSelectedIndex = i;

      }
      i++;
    }
    return skudInfoList;
  }


  /**
   * 获取当前要素类型标签
   */
  private String getGeometryLabel(FeatureLayer featureLayer) {
    String geometryName = "";
    switch (featureLayer.getGeometryType()) {
      case GeometryTypePoint:
      case GeometryTypeMultiPoint:
        geometryName = "点";
        break;
      case GeometryTypePolyline:
      case GeometryTypeMultiPolyline:
        geometryName = "线";
        break;
      case GeometryTypePolygon:
      case GeometryTypeMultiPolygon:
        geometryName = "面";
        break;
      default:
        geometryName = "未知类型";
        break;
    }
    return geometryName;
  }


}
