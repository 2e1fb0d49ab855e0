/*
 * Lists the tables that can be browsed by attributes. initView must run before initData, which
 * filters the DataManager layer list and hands the result to the adapter. On restart, only the
 * adapter is redrawn and the list is not rebuilt.
 */
package cn.dradavo.mapzone.activity;

import android.os.Bundle;
import android.widget.ListView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.AttributeTableAdapter;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.TableDefinition;
import com.calvira.dradavo.base.MzTitleBarActivity;

import java.util.ArrayList;

public class AttributeTableActivity extends MzTitleBarActivity {
	private ListView tableListView;
	private AttributeTableAdapter adapter;

	/**
	 * 加载数据
	 */
	private void initData() {

		// Keeps a table only if its name lacks the FL_ and FS_ prefixes, it is not spatial, and no
		// layer is registered for its table name.
		ArrayList<TableDefinition> list = new ArrayList<TableDefinition>();
		for (TableDefinition layer : DataManager.getInstance().getLayerList()) {

			if (layer.getName().startsWith("FL_")) {
				continue;
			}

			if (layer.getName().startsWith("FS_")) {
				continue;
			}

			if (layer.isSpatial()) {
				continue;
			}

			ArrayList<TableDefinition> lst = DataManager.getInstance().getLayersForTable(layer.getTableName());
			// A null or empty result means no layer uses this table, so it stays listed.
			if (lst != null && lst.size() != 0) {
				continue;
			}

			list.add(layer);
		}

		adapter = new AttributeTableAdapter(this);
		adapter.setTables(list);
		tableListView.setAdapter(adapter);
	}

	/**
	 * 绑定组件
	 */
	private void initView(){
		tableListView =(ListView)findViewById(R.id.shuxing_tables_listview);
	}
	@Override
	protected void onCreate_try(Bundle savedInstanceState) {
		super.onCreate_try(savedInstanceState);

		setContentView(R.layout.activity_attribute_table);

		setTitle("属性表浏览");

		// The list view must be bound before initData sets its adapter.
		initView();

		initData();
	}

	@Override
	protected boolean keycodeBack() {
		return false;
	}

	@Override
	protected void onRestart_try() throws Exception {
		super.onRestart_try();

		// Redraws the existing tables; tables added since creation do not appear.
		adapter.notifyDataSetChanged();
	}
}
