/*
 * Lets the user pick fields of one layer table from a list, keeping a text form of the selection
 * in an edit box, then either broadcasts the choice locally on confirm or hands a value back as
 * the activity result on leaving. onCreate_try runs initView, initData and bindListeners in that
 * order, because initData fills the list view found by initView and the listeners need both views.
 * The fields value, originalValue and fieldAdapter are shared by the click listeners, the leave
 * logic and the broadcast. Leaving with edits asks first whether to discard them.
 */
package cn.dradavo.mapzone.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.AdvancedFieldAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.constants.AppConstants;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.helper2.AppStartup;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.mapzone.widget.query.QueryList;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;

import java.util.ArrayList;

public class FeatureLayerAdvancedSettingItem extends MzTitleBarActivity {

	private ListView listView;
	private EditText valueEditText;
	private Button cleanButton;
	String tableName;
	private AdvancedFieldAdapter fieldAdapter;
	String title;
	/**
	 * Set to 2 by the constructor and not reassigned here, so every leave path in confirmLeave
	 * passes 2 to setResult.
	 */
	private int resultCode;
	private String value;
	/**
	 * Holds the value read from the intent at startup; confirmLeave compares the edit box text
	 * with it to decide whether to ask about discarding changes.
	 */
	private String originalValue;
	/**
	 * Column count derived from the screen width in dp; confirming under the "查询显示字段" title warns
	 * when more fields than this are selected.
	 */
	private int maxFieldCount;

	public FeatureLayerAdvancedSettingItem() {
		resultCode = 2;
		originalValue = "";
	}

	private ViewClickListener clearClickListener = new ViewClickListener() {

		@Override
		public void onClick_try(View v) throws Exception {

			DialogUtils.closeCurrent();

			DialogUtils.showMessageDialogOptional(FeatureLayerAdvancedSettingItem.this, AppConstants.DIALOG_TITLE,
					"是否清除所有内容", false, new DialogUtils.ClickHandler() {

						@Override
						public void onClickListener_try(View v, Dialog dialog) {

							dialog.dismiss();

							if (v.getId() == R.id.dialog_cancel) {

								return;
							}

							fieldAdapter.clearSelection();

							// Clearing resets only the adapter selection, value and edit box; the
							// "SELECTFIELDS" setting written by item clicks is left as it was.
							value = "";

							valueEditText.setText(value);

						}
					});

		}
	};

	private ItemClickListener itemClickListener = new ItemClickListener() {

		@Override
		public void onItemClickTry(AdapterView<?> parent, View view, int position, long id) {
			fieldAdapter.toggleSelect(position);

			// After the toggle, value is rebuilt from the adapter's whole selection, so the edit
			// box shows the full current selection and not just the clicked item.
			value = fieldAdapter.getSelectedText();

			valueEditText.setText(value);

			MapSettings.getInstanceNoContext().saveString("SELECTFIELDS", value);
		}
	};

	private void initData() {
		MzLog.logDebug("");

		Intent intent = getIntent();
		tableName = intent.getStringExtra("TableName");

		title = intent.getStringExtra("INTENTLAYERADVANCESETITLE");

		value = intent.getStringExtra("INTENTLAYERADVANCESEVALUE");
		// A missing extra becomes an empty string, so originalValue and the later equals check
		// never see null.
		if (value == null) {
			value = "";
		}

		ArrayList<FieldDefinition> fields = DataManager.getInstance().getTable(tableName).getFields();

		// A null or empty field list becomes a new empty list, so the filter loop and the adapter
		// still get a list.
		if( fields == null || fields.size() == 0 ) {

			fields = new ArrayList<>();
		}

		// 去掉显示不需要的字段:
		ArrayList<FieldDefinition> fieldsFiltered = new ArrayList<>();
		for( int i = 0; i < fields.size(); i++ ) {

			String name = fields.get(i).fieldName;

			// Columns named EXTBLOB, PK_UID or MZGUID, matched ignoring case, are left out of the
			// list.
			if( name.equalsIgnoreCase("EXTBLOB")
					|| name.equalsIgnoreCase("PK_UID")
					|| name.equalsIgnoreCase("MZGUID") ) {

				continue;
			}

			fieldsFiltered.add( fields.get(i) );
		}

		fieldAdapter = new AdvancedFieldAdapter(fieldsFiltered, this, value);

		listView.setAdapter(fieldAdapter);

		valueEditText.setText(value);

		// Taken after the null check and after the edit box is seeded, so an unedited screen
		// compares equal in confirmLeave.
		originalValue = value;
	}

	private void initView() {

		listView = (ListView) findViewById(R.id.fieldlistview);

		valueEditText = (EditText) findViewById(R.id.valuetext);
		cleanButton = (Button) findViewById(R.id.cleanvalue);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels; // 屏幕总宽度
		float density = dm.density;
		// 屏幕宽度(dp)
		int i = (int) (screenWidth / density);

		maxFieldCount = QueryList.computeColumnCount(i);
	}

	private void bindListeners() {
		cleanButton.setOnClickListener(clearClickListener);

		listView.setOnItemClickListener(itemClickListener);
	}

	@Override
	public boolean beforeActivityFinish() {

		// Returning false leaves finishing to confirmLeave, which may first ask whether to
		// discard changes.
		confirmLeave();

		return false;
	}

	@Override
	protected boolean keycodeBack() {

		// Returning true consumes the back key; the dialog or confirmLeave decides whether
		// the activity finishes.
		confirmLeave();

		return true;
	}

	public void confirmLeave() {
		Intent intent;
		// Compares the edit box text, not value, so typed edits also count as changes.
		if (!valueEditText.getText().toString().equals(originalValue)) {

			DialogUtils.closeCurrent();

			DialogUtils.showMessageDialogOptional(this, AppConstants.DIALOG_TITLE, "是否放弃修改", false, new DialogUtils.ClickHandler() {

				@Override
				public void onClickListener_try(View v, Dialog dialog) {

					dialog.dismiss();

					if (v.getId() == R.id.dialog_cancel) {

						return;
					}

					// When the user discards, the original value is returned with
					// resultCode 2, the same as the unchanged path.
					Intent intent = new Intent();

					intent.putExtra("INTENTLAYERADVANCESEVALUE", originalValue);

					MapzoneApplication.getInstance().setPageFlag(0);

					setResult(resultCode, intent);

					finish();

				}
			});

		} else {
			// Nothing changed, so the current value is returned at once without a dialog.
			intent = new Intent();
			intent.putExtra("INTENTLAYERADVANCESEVALUE", value);

			MapzoneApplication.getInstance().setPageFlag(0);

			setResult(resultCode, intent);

			finish();
		}
	}

	@Override
	protected void onCreate_try(Bundle savedInstanceState) {
		super.onCreate_try(savedInstanceState);

		setContentView(R.layout.advanced_setting_item1);

		initView();

		initData();

		bindListeners();

		// The title uses the layer caption when one exists, otherwise the table name; with no
		// caption and table "T1" it reads "查询字段定义 (T1)".
		String tableCaption = AppStartup.getLayerName(tableName);

		if (!TextUtils.isEmpty(tableCaption)) {

			setTitle(title + " (" + tableCaption + ")");

			this.setActionInfo(title + " (" + tableCaption + ")");
		} else {
			setTitle(title + " (" + tableName + ")");

			this.setActionInfo(title + " (" + tableName + ")");
		}

		addTextMenuItem("确定", new ViewClickListener() {

			@Override
			public void onClick_try(View v) throws Exception {

				// Only this title is size-checked; for example, with maxFieldCount 4, selecting 5
				// fields shows the warning, and confirming still broadcasts and finishes.
				if (title.equals("查询显示字段")
						&& fieldAdapter.getSelectedNames().size() > maxFieldCount) {

					int selectedCount = fieldAdapter.getSelectedNames().size();

					String msg = "建议设置不超过 " + maxFieldCount + "个字段，否则可能会导致设置的字段显示不全，确认是否使用设置的这" + selectedCount + "个字段？";

					DialogUtils.closeCurrent();

					DialogUtils.showMessageDialogOptional(FeatureLayerAdvancedSettingItem.this, AppConstants.DIALOG_TITLE, msg, false, new DialogUtils.ClickHandler() {
						@Override
						public void onClickListener_try(View v, Dialog dialog) {

							dialog.dismiss();

							if (v.getId() == R.id.dialog_cancel) {

								return;
							}

							MapzoneApplication.getInstance().setPageFlag(0);

							broadcastSetting(title);

							finish();
						}
					});
				} else {

					MapzoneApplication.getInstance().setPageFlag(0);

					broadcastSetting(title);

					finish();
				}
			}
		});
	}

	private void broadcastSetting(String title) {
		// Value is re-read from the edit box so typed changes are sent. The broadcast action
		// equals the title, and any other title sends nothing, though the caller still finishes
		// the page.
		value = valueEditText.getText().toString();
		if (title.equals("查询显示字段")) {
			Intent intent = new Intent("查询显示字段");
			intent.putExtra("INTENTLAYERADVANCESEVALUE", value);
			intent.putStringArrayListExtra("SHOWFIELDSFORQUERYRESULT", fieldAdapter.getSelectedNames());

			LocalBroadcastManager.getInstance(FeatureLayerAdvancedSettingItem.this).sendBroadcast(intent);
		} else if (title.equals("查询字段定义")) {
			Intent intent = new Intent("查询字段定义");
			intent.putExtra("INTENTLAYERADVANCESEVALUE", value);
			intent.putStringArrayListExtra("SHOWFIELDSFORQUERYRESULT", fieldAdapter.getSelectedNames());

			LocalBroadcastManager.getInstance(FeatureLayerAdvancedSettingItem.this).sendBroadcast(intent);
		}
	}
}
