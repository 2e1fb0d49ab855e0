/*
 * Shows the records of one table, named by the "tableName" intent extra, with a filter panel laid
 * over them. Two title-bar menu items either open the settings screen for the same table or reveal
 * the filter panel. applyFilter hides the panel and passes a where clause to the record fragment.
 * Back closes an open panel first.
 */
package cn.dradavo.mapzone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.fragment.AttributeFilterFragment;
import cn.dradavo.mapzone.fragment.QueryContentFragment;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.TableDefinition;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.listener.ViewClickListener;

public class AttributeRecordActivity extends MzTitleBarActivity {

	private TableDefinition table;

	private QueryContentFragment recordFragment;

	private AttributeFilterFragment filterFragment;

	private View filterLayout;

	@Override
	protected void onCreate_try(Bundle savedInstanceState) {
		super.onCreate_try(savedInstanceState);

		setContentView(R.layout.activity_attribute_record);

		String tableName = getIntent().getStringExtra("tableName");
		// The table must exist, because table is dereferenced below and in the settings handler
		// without a null check.
		table = DataManager.getInstance().findLayer(tableName);

		filterLayout = findViewById(R.id.attribute_record_filter_layout);

		addTextMenuItem("设置", new ViewClickListener() {

			@Override
			public void onClick_try(View v) throws Exception {
				Intent i = new Intent(AttributeRecordActivity.this, AttributeSettingActivity.class);
				i.putExtra("tableName", table.getName());
				startActivity(i);
			}
		});

		addTextMenuItem("过滤", new ViewClickListener() {

			@Override
			public void onClick_try(View v) throws Exception {
				filterLayout.setVisibility(View.VISIBLE);
			}
		});

		// Appending "" turns a null display name into the text "null" instead of throwing.
		setTitle(table.getDisplayName() + "");

		recordFragment = new QueryContentFragment(this, table.getName());
		filterFragment = new AttributeFilterFragment(table.getName());

		// Each container gets its own transaction; replace drops whatever fragment the container
		// held before.
		FragmentTransaction v4Transaction = getSupportFragmentManager().beginTransaction();
		v4Transaction.replace(R.id.attribute_record_show_layout, recordFragment);
		v4Transaction.commit();

		FragmentTransaction v4Transaction1 = getSupportFragmentManager().beginTransaction();
		v4Transaction1.replace(R.id.attribute_record_filter_layout, filterFragment);
		v4Transaction1.commit();
	}


	/**
	 * Hides the panel before filtering, so the refreshed records are visible.
	 */
	public void applyFilter(String whereClause) {
		filterLayout.setVisibility(View.INVISIBLE);
		recordFragment.filterRecords(whereClause);
	}

	@Override
	protected boolean keycodeBack() {
		// Returning true marks Back as handled when only the panel was closed; otherwise false is
		// returned.
		if (filterLayout.getVisibility() == View.VISIBLE) {
			filterLayout.setVisibility(View.INVISIBLE);
			return true;
		}
		return false;
	}
}
