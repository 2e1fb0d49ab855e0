/*
 * Reads the layer name and table name from the intent, resolves the layer's TableInfo, titles the
 * screen with the layer name and shows AdvancedSettingFragment in its container.
 */
package cn.dradavo.mapzone.activity;

import android.os.Bundle;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.fragment.AdvancedSettingFragment;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.TableInfo;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.util.MzLog;

public class FeatureLayerAdvancedSetting_new extends MzTitleBarActivity {

    String layerName;//FeatureLayerName
    String tableName = "";

    TableInfo table;


    /**
     * Must run before the title is set, because the title uses layerName; the lookup uses the
     * TableName extra.
     */
    private void initData() {

        MzLog.logDebug("");
        layerName = getIntent().getStringExtra("FeatureLayerName");
        tableName = getIntent().getStringExtra("TableName");


        DataManager workspace = DataManager.getInstance();
        table = workspace.getLayerByName(tableName).getTableInfo();


    }

    /**
     * Despite its name, returns the layer name read in initData.
     */
    public String getRealScreenHeight() {
        return layerName;
    }

    /**
     * Returns the TableInfo resolved in initData; it is null until onCreate_try has run.
     */
    public TableInfo refreshMenu() {
        return table;
    }

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        setContentView(R.layout.activity_feature_layer_advanced_setting);
        initData();


        setTitle("\u9ad8\u7ea7\u8bbe\u7f6e" + " (" + layerName + ")");
        this.setActionInfo("\u9ad8\u7ea7\u8bbe\u7f6e" + " (" + layerName + ")");
        getFragmentManager().beginTransaction()
                .replace(R.id.activity_advanced_setting, new AdvancedSettingFragment())
                .commit();
    }

    public String getTableName() {
        return tableName;
    }


    /**
     * Returns false for the back key, unlike the item screen, which returns true after
     * confirmLeave.
     */
    @Override
    protected boolean keycodeBack() {

        return false;
    }

}
