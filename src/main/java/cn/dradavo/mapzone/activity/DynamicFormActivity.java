/*
 * Shows and edits one table record in a form fragment, chosen by the table name, primary key and
 * read-only flag carried in the launching intent. On creation the intent is read, the title and
 * the photo and camera buttons are set from the table's definition, and the fragment is then
 * placed into the layout. Leaving through the back key first checks the required fields of the
 * form's first section, and then, unless the fragment reports the record saved, asks whether to
 * delete the record and leave. Deleting runs a SQL DELETE on the table keyed by pk_uid and then
 * redraws the map.
 */
package cn.dradavo.mapzone.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.DynamicFormDataBean;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.helper2.MapToolHelper;

import com.lorvetec.common.biz.DynamicFormController;
import com.lorvetec.common.data.FormConfigManager;
import com.lorvetec.common.model.FormCell;
import com.lorvetec.common.model.FormModel;
import com.lorvetec.common.model.FormPage;
import com.lorvetec.common.model.RecordModel;
import com.lorvetec.common.formfragment.DynamicFormFragment;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.TableDefinition;
import com.draderio.mapzone.data.provider.DataProvider;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.base.store.KeyValueStore;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.ListUtils;
import com.calvira.dradavo.view.DialogUtils;

import java.util.ArrayList;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class DynamicFormActivity extends MzTitleBarActivity {

	/**
	 * Text and colour added to the title by updateTitle while the form is read-only.
	 */
	public static String readOnlyHint = "无编辑权限";
	public static String hintColor = "#FF0000";

	protected String tableName;
	protected String primaryKey;
	/**
	 * Starts true and is also true when the intent lacks "read_only", so the form is treated as
	 * read-only unless the caller passes false.
	 */
	private boolean readOnly = true;
	private DynamicFormFragment formFragment;

	/**
	 * Dispatches on the same Chinese titles that addActionButtons puts on the menu items, so the
	 * two lists of strings must stay in step.
	 */
	private void handleAction(String menuItemTitle) {
		if (menuItemTitle .equals( "拍照")) {
			takePhoto();
		} else if (menuItemTitle.equals("浏览照片")) {
			openPhotos();
		}
	}
	private void updateTitle(String title) {
		// In read-only mode the title is built as HTML so that the hint, in full-width
		// parentheses, shows in hintColor after the title.
		if (readOnly) {
			String hintText = "（" + readOnlyHint + "）";
			setTitle(Html.fromHtml(title + "<font color=\"" + hintColor
					+ "\">" + hintText + "</font>"));
		} else {
			setTitle(title);
		}
	}
	
    private DataRow getCurrentDataRow() {
        if (formFragment == null) return null;
        RecordModel formData = formFragment.getForm();
        // Only a DynamicFormDataBean carries a DataRow, so any other record type, or no fragment,
        // yields null and the photo actions do nothing.
        if (formData instanceof DynamicFormDataBean) {
            DynamicFormDataBean dynamicFormData = (DynamicFormDataBean) formData;
            return dynamicFormData.getDataRow();
        }
        return null;
    }
    private void readIntentParams() {
        Intent intent = getIntent();
        if (intent == null)
            return;
        tableName = intent.getStringExtra("tableName");
        primaryKey =  intent.getStringExtra("PRIMARY_KEY");
        // Runs before setContentView, so the title and menu items are set before the layout
        // exists.
        readOnly = intent.getBooleanExtra("read_only", true);

        DataManager manager = DataManager.getInstance();
        TableDefinition tableDef = manager.findLayerByTitle(tableName);
        if (tableDef == null)
            return;
        String formTitle = tableDef.getDisplayName();
        // A configured form page's id takes the place of the table's display name as the title.
        FormPage formPage = FormConfigManager.getInstance().findForm(tableName);
        if (formPage != null) {
            formTitle = formPage.getFormId();
        }
        updateTitle(formTitle);

        addActionButtons(tableDef);
    }

    private void showFormFragment() {
        // With no table name or no primary key no fragment is created, and formFragment stays
        // null.
        if (TextUtils.isEmpty(tableName) || TextUtils.isEmpty(primaryKey))
            return;

        formFragment = createFormFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fl_fragment_dynamic_form_activity, formFragment);
        transaction.commitAllowingStateLoss();
    }

	@Override
	protected boolean keycodeBack() {
		// Its result goes back to the base class's back-key handling; confirmExit may already have
		// shown a dialog that finishes the activity later.
		return confirmExit(DynamicFormActivity.this);
	}

	public void openPhotos() {
        DataRow dataRow = getCurrentDataRow();
        if (dataRow == null) return;
        // Photos are linked to a record through its MZGUID value.
        String mzGUID = dataRow.getString("MZGUID");
        if (TextUtils.isEmpty(mzGUID)) {
            // The message tells a table without an MZGUID field apart from a record whose MZGUID
            // is empty; when no table definition is found, the empty-value message is shown.
            TableDefinition td = DataManager.getInstance().getLayerByName(tableName);
            if (td != null && td.getField("MZGUID") == null) {
                DialogUtils.getInstance().showMessageDialog(this, "当前表没有MZGUID 字段");
            } else {
                DialogUtils.getInstance().showMessageDialog(this, "当前记录 MZGUID 的值为空");
            }
            return;
        }

        MapToolHelper.openPhotoGridForTable(this, tableName, mzGUID);
	}

	protected DynamicFormFragment createFormFragment() {
		// The final false asks for an editable form no matter what readOnly holds.
		return DynamicFormFragment.newInstance(  //
        		"", tableName, primaryKey, false);
	}

	@Override
	protected void onActivityResult_try(int requestCode, int resultCode,
			Intent data) throws Exception {
		super.onActivityResult_try(requestCode, resultCode, data);

		// On return from the request with this code the fragment is attached to this activity
		// again.
		if (requestCode == 1123) {
			formFragment.attachActivity(DynamicFormActivity.this);
		}
	}
	
	@Override
	protected void onCreate_try(Bundle savedInstanceState) {
		super.onCreate_try(savedInstanceState);
        readIntentParams();
		setContentView(R.layout.activity_dynamic_form);
        showFormFragment();
	}
    @Override
    protected void onStart_try() throws Exception {
        super.onStart_try();

        // The form may carry an alias under the controller's data class name key; when it is set,
        // it replaces the title chosen in readIntentParams.
        KeyValueStore form = formFragment.getForm();
        if (form == null) return;

        String tableAlias = form.getValue(DynamicFormController.dataClassNameKey);
        if (TextUtils.isEmpty(tableAlias) == false)
            updateTitle(tableAlias);
    }

	@Override
	public void screenAdaptation() {
	}

    public void deleteCurrentRecord() {
        String pk_uid = formFragment.getDataId();
        String tableName = this.tableName;
        // The name and id are quoted rather than pasted in, so with table a"b and id 1'2 the
        // statement reads DELETE FROM "a""b" where pk_uid='1''2'.
        String sqlString = "DELETE FROM " + quoteIdentifier(tableName) + " where pk_uid="
                + quoteLiteral(pk_uid);
        DataProvider dataSrc = DataManager.getInstance().getMetaProvider();
        if (dataSrc != null) {
            // The DELETE text goes through the meta provider's dropTable call; with no provider
            // nothing is deleted, but the map is still refreshed.
            dataSrc.dropTable(sqlString);
        }

        MapControl map = MapzoneApplication.getInstance().getMapControl();
        if (map != null) {
            map.getGeoMap().refresh(true);
        }
    }

    private static String quoteIdentifier(String name) {
        // Doubles each double quote and wraps the name in double quotes; a null name becomes the
        // identifier "null" through String.valueOf.
        return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
    }

    private static String quoteLiteral(String value) {
        // Doubles each single quote and wraps the value in single quotes; a null value becomes the
        // literal 'null'.
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    public void takePhoto() {
        DataRow dataRow = getCurrentDataRow();
        if (dataRow == null) return;
        String mzGUID = dataRow.getString("MZGUID");
        if (TextUtils.isEmpty(mzGUID)) {
            TableDefinition td = DataManager.getInstance().getLayerByName(tableName);
            if (td != null && td.getField("MZGUID") == null) {
                DialogUtils.getInstance().showMessageDialog(this, "当前表没有MZGUID 字段");
            } else {
                DialogUtils.getInstance().showMessageDialog(this, "当前记录 MZGUID 的值为空");
            }
            return;
        }
        // The request carries the MZGUID, table name and row, so the photo can be tied to this
        // record.
        MapToolHelper.startCameraPhotoWithRequest(this, mzGUID, tableName, dataRow);
    }

    public boolean confirmExit(final Activity activity) {

        // When required fields are empty, checkRequiredFields has already shown its own exit
        // dialog, so this one is not shown.
        boolean ignore = checkRequiredFields(formFragment.getTemplate(), formFragment.getForm());
        if (ignore) {
            return true;
        }


        // Returning false only when the record is saved lets the base class go on with its default
        // back handling.
        if (formFragment.isSaved()) {
            return false;
        }

    	
        new AlertDialog.Builder(activity).setTitle("提示")//设置对话框标题  

        .setIcon(com.lorvetec.common.R.drawable.ic_launcher)
        .setMessage( "【数据分类】为必填字段，不填写【数据分类】该记录将会被“删除”，是否删除并离开当前页面？")
        .setPositiveButton("继续填写", null)
        .setNegativeButton("删除记录并退出", new DialogInterface.OnClickListener() {
        
        @Override
        public void onClick(DialogInterface dialog, int which) {
        	deleteCurrentRecord();
            activity.finish();

        }
        })// 设置取消按钮  
        .show();//显示对话框
        return true;
    }


    public boolean checkRequiredFields(FormPage form, RecordModel record) {
        // Only the first section is checked, and a missing first section counts as nothing missed.
        FormModel formModel = form.getSection(0);
        if (formModel == null) return false;
        boolean missedField = false;
        StringBuilder builder = new StringBuilder();
        int count = 0;
        for ( FormCell cell : formModel.getFields()) {
            // Only cells for which isStateOne() is true are treated as required.
            if (cell.isStateOne() == false)
                continue;
            // cells of type 7 and 15 are not checked
            switch (cell.getType()) {
                case 7:
                case 15:
                    continue;
            }
            String value = record.getValue(cell.getDataKey());
            if (TextUtils.isEmpty(value) == false)
                continue;
            missedField = true;
            if (count != 0) {
                builder.append(",");
            }
            // Each missing title is wrapped in 【】 and separated by commas, so missing A and B give
            // 【A】,【B】 in the message.
            builder.append('【').append(cell.getTitle()).append('】');
            ++count;
        }

        if (missedField) {
            StringBuilder sb = new StringBuilder();
            sb.append("表单中的必填字段");
            sb.append(builder.toString());
            sb.append("没有填写，是否继续退出？");
            new AlertDialog.Builder(this).setTitle("必填提示").setMessage(sb.toString())
                    .setPositiveButton("继续填写", null).setNegativeButton("退出", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            }).show();
        }
        // True means the prompt was shown; its "退出" button finishes without deleting the record.
        return  missedField;
    }

    public void addActionButtons(TableDefinition tableDef) {
        // A toolbox list in the table's info takes precedence, and the app-wide settings supply
        // "浏览照片" and then "拍照" only when that list is empty.
        List<String> actions = tableDef.getTableInfo().getToolboxConfig();
        if (ListUtils.isEmpty(actions)) {
            actions = new ArrayList<String>();
            if (APPConfiguration.DetailSettings.isShowPhotos) {
                actions.add("浏览照片");
            }
            if (APPConfiguration.DetailSettings.isShowCamera) {
                actions.add("拍照");
            }
        }
        for (String title: actions) {
            // Titles other than the two known ones are skipped, and the camera button is left out
            // in read-only mode.
            if (title.equals("拍照")) {
                // 该表为只读时 隐藏拍照操作.
                if (readOnly)
                    continue;
                addTextMenuItem(title, new ViewClickListener() {
                    @Override
                    public void onClick_try(View v) throws Exception {
                        handleAction("拍照");
                    }
                });
            } else if (title.equals("浏览照片")) {
                addTextMenuItem(title, new ViewClickListener() {
                    @Override
                    public void onClick_try(View v) throws Exception {
                        handleAction("浏览照片");
                    }
                });
            }
        }
    }
}
