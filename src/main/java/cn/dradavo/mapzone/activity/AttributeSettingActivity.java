/*
 * Hosts the settings fragment for the table named by the "tableName" extra. initData must run
 * before the title and fragment are set, since it loads the table, its TableInfo and display name
 * that the getters return.
 */
package cn.dradavo.mapzone.activity;

import android.os.Bundle;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.fragment.AttributeSettingFragment;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.TableDefinition;
import com.draderio.layer.config.TableInfo;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.util.MzLog;

public class AttributeSettingActivity extends MzTitleBarActivity {

	private TableDefinition table;

	private TableInfo layerConfig;

	private String tableTitle;

	private void initData() {
		MzLog.logDebug("");
		String tableName = getIntent().getStringExtra("tableName");
		// A table that is not found makes the next line throw.
		table = DataManager.getInstance().getLayerByName(tableName);
		layerConfig = table.getTableInfo();
		tableTitle = table.getDisplayName();
	}

	public String getTableTitle(){
		return tableTitle;
	}

	public TableInfo getLayerConfig() {
		return layerConfig;
	}

	@Override
	protected void onCreate_try(Bundle savedInstanceState) {
		super.onCreate_try(savedInstanceState);

		setContentView(R.layout.activity_feature_layer_advanced_setting);
		initData();

		setTitle("设置"+" (" + table.getDisplayName() + ")");
		// Uses the platform fragment manager, not the support one used by the record screen.
		getFragmentManager().beginTransaction().replace(R.id.activity_advanced_setting, new AttributeSettingFragment()).commit();
	}

	@Override
	protected boolean keycodeBack() {
		return false;
	}

	/**
	 * Valid only after onCreate_try has run initData.
	 */
	public String getTableName() {
		return table.getName();
	}
}
