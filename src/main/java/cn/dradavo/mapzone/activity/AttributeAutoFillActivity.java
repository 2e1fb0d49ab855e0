/*
 * Lists the auto-fill field rules of one attribute table and lets the user add, edit or delete
 * them. onCreate_try sets the layout, then setupViews calls initData, which turns the layerName
 * extra into a table name; setupViews then sets the title and builds the list and its listeners.
 * onResume_try reloads the rules from the table's LayerConfig each time the screen resumes, so
 * edits made in AutoFillFieldValueActivity appear. Adding, editing or deleting sets the changed
 * flag, and when it is set the back key sends a local broadcast.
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

import app.layer.render.FeatureLayer;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.AttributeAutoFillAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.constants.MapSourceConfig;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.LayerConfig;
import com.draderio.layer.config.TableDefinition;
import com.draderio.layer.config.TableInfo;
import com.draderio.rules.model.ValueBinding;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 属性框自动填写
 */
public class AttributeAutoFillActivity extends MzTitleBarActivity {

    private String layerName; //数据源名称
    private Intent intent;
    private AttributeAutoFillAdapter adapter;
    private String tableName;
    /**
     * Set by any add, edit or delete, and checked on back to decide whether to broadcast.
     */
    private boolean changed = false;


    //数据源的名称转换为属性表名
    private String getTableName(String layerName) {
        // Resolves in two steps: the map layer whose label matches layerName gives its source
        // name; if none matches, the TableName extra is used instead. Returns an empty string when
        // layerName is empty or neither lookup finds a table definition. It reads the intent
        // field, so initData must set that field first.
        String tableName = "";
        MzLog.logDebug("");
        if (TextUtils.isEmpty(layerName)) {//传过来的layerName
            return tableName;
        }
        //从地图中获取指定数据源对象
        MapzoneApplication app = MapzoneApplication.getInstance();
        FeatureLayer fLayer = app.getGeoMap().findDataLayerByLabel(layerName);
        TableDefinition currentLayer = null;
        if (fLayer == null) {
            //无法通过数据源的名字找到数据源，改用传入的表名寻找
            String tName = intent.getStringExtra("TableName");
            currentLayer = DataManager.getInstance().getLayerByName(tName);
        } else {
            //通过图层数据源名称获取属性表定义对象
            currentLayer = DataManager.getInstance().getLayerByName(fLayer.getSource().getName());
        }

        if (currentLayer != null) {
            // 从属性表定义中获取，表名，不显示名称。返回对应属性表名称
            tableName = currentLayer.getName();
        }
        return tableName;
    }

    private String initData() {

        MzLog.logDebug("");
        intent = getIntent();
        layerName = intent.getStringExtra("layerName");
        // A missing layerName becomes an empty string, so the title shows empty brackets and
        // getTableName returns an empty name.
        if (TextUtils.isEmpty(layerName)) {//传参layerName
            layerName = "";
        }

        tableName = getTableName(layerName);
        return layerName;
    }

    private void initView() {
        ListView lsv = (ListView) findViewById(R.id.lv_attribute_auto_fill_activity);
        // The adapter is created with no items; onResume_try supplies them from the config.
        adapter = new AttributeAutoFillAdapter(this, tableName);
        lsv.setAdapter(adapter);///根据图层名称，显示已设置的属性填写列表项
        /**设置点击事件,点击进入编辑界面*/
        lsv.setOnItemClickListener(new ItemClickListener() {

			@Override
			public void onItemClickTry(AdapterView<?> parent,
					View convertView, int position, long id) {
                setActionInfo("点击属性自动填写项");
                // Clicking an existing rule opens the editor with its list position and the rule
                // object.
                ValueBinding fillBean = (ValueBinding) parent.getAdapter().getItem(position);
                changed = true;
                startEditActivity(position, fillBean);
			}
		});

        //新增按钮
        findViewById(R.id.fl_btn_add_attribute_auto_fill).setOnClickListener(new ViewClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                setActionInfo("新增属性自动填写项");
                addAutoFillItem();
            }
        });
    }

    //设置标题，同时进行数据初始化
    private void setupViews() {
        initData();
        setTitle("属性自动填写"+"（" + layerName + ")");

        MzLog.logDebug("");
        initView();
    }


    private List<ValueBinding> loadAutoFillList() { //刷新属性填写列表
        MzLog.logDebug("");
        List<ValueBinding> autoFillList = new ArrayList<ValueBinding>();
        LayerConfig layerConfig = getLayerInfo();///获取属性定义配置信息
        // With no table definition or config, an empty list is returned rather than null.
        if (layerConfig != null) {
            autoFillList = layerConfig.getAutoFillFields();
        }
        return autoFillList;
    }

    //通过数据源的名称，获取属性定义文件的配置内容
    private LayerConfig getLayerInfo() {
        MzLog.logDebug("");
        LayerConfig lc = null;
        TableDefinition currentLayer = DataManager.getInstance().findLayer(tableName);
        if (currentLayer != null) {
            lc = currentLayer.getTableInfo();
        }
        return lc;
    }

    /**返回键处理*/
    @Override
    protected boolean keycodeBack() {
        // 数据有修改，则发广播。
        if(changed){
            
            // The action string is the only link to receivers, so it must match the action they
            // register for.
            Intent intent = new Intent("属性自动填写");
            LocalBroadcastManager.getInstance(AttributeAutoFillActivity.this).sendBroadcast(intent);
        }
        return false;
    }

    /**新增属性自动填写项*/
    public void addAutoFillItem() {
        MzLog.logDebug("");
        LayerConfig lc = getLayerInfo();
        if (lc != null) {
            changed = true;
            // A new rule is opened with position count - 1 and a null rule; with three rules
            // listed, the position passed is 2. Nothing opens when the table has no config.
            startEditActivity(adapter.getCount() - 1, null);
        }
    }

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        setActionInfo("属性自动填写界面初始化");
        setContentView(R.layout.activity_attribute_auto_fill);
        setupViews();
    }

    //刷新属性填写列表
    @Override
    protected void onResume_try() throws Exception {
        super.onResume_try();
        List<ValueBinding> autoFillList = loadAutoFillList();
        adapter.setItems(autoFillList);
        adapter.notifyDataSetChanged();
    }

    //添加某个属性填写属性
    private void startEditActivity(int position, ValueBinding fillBean) {
        Intent intent = new Intent(getBaseContext(),
                AutoFillFieldValueActivity.class);
        // The editor receives the resolved table name under the layerName key, not the raw layer
        // label.
        intent.putExtra("layerName", tableName);
        intent.putExtra("position", position);
        intent.putExtra("fillBean", fillBean);
        startActivity(intent);
    }

    //删除某个属性填写信息
    public void deleteItem(final int position){
        ValueBinding fillBean = adapter.getItem(position);
        // The confirmation text names the field by its alias, looked up from the config cast to
        // TableInfo.
        String tipStr = "确定删除【" + AttributeAutoFillAdapter.getFieldAlias((TableInfo) getLayerInfo(), fillBean.getName()) + "】字段的自动填写信息？";
        DialogUtils.ClickHandler onClickListener =  new DialogUtils.ClickHandler( ) {
            @Override
            public void onClickListener_try(View view, Dialog dialog) {
                if(view.getId() == R.id.dialog_sure){
                    setActionInfo("确定删除自动填写信息");
                    changed = true;
                    LayerConfig lc = getLayerInfo();
                    // The rule is removed from the list the config returns, and that same list is
                    // handed back to the adapter.
                    List<ValueBinding> autoFillList = lc.getAutoFillFields();
                    autoFillList.remove(position);
                    adapter.setItems(autoFillList);
                    adapter.notifyDataSetChanged();
                }

                // The dialog closes whichever button was pressed; only the sure button deletes.
                dialog.dismiss();
            }
        };
        DialogUtils.getInstance().showMessageDialogOptional(AttributeAutoFillActivity.this,MapSourceConfig.appName,tipStr,false, onClickListener);
    }
}
