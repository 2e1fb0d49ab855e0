/*
 * Wraps one DataRow as a form record, reading values and display names straight from the row and
 * writing edits back to it. Edits are saved one field at a time. A row whose primary key is still
 * empty is saved only once every required field has a value. A row that already has a key is saved
 * on every change.
 */
package cn.dradavo.mapzone.common;

import android.content.Context;
import android.text.TextUtils;

import cn.dradavo.mapzone.common.adjunct.AdjunctManager;

import com.lorvetec.common.binding.FormHost;
import com.lorvetec.common.binding.FormRegistry;
import com.lorvetec.common.model.RecordModel;
import com.draderio.layer.config.DataRow;
import com.calvira.dradavo.base.model.AdjunctModel;
import com.calvira.dradavo.base.store.StoreJsonUtils;
import com.calvira.dradavo.error.ImmediateTask;

import org.json.JSONObject;

public class FormModel implements RecordModel {

    private AdjunctModel adjunctModel;
    private DataRow record;

    private String[] requiredFields;

    public FormModel(DataRow record, FormHost host) {
        this.record = record;
        adjunctModel = new AdjunctManager(host);
    }

    /**
     * A null requiredFields array counts as complete. Otherwise the first required field whose
     * value is null or empty returns false.
     */
    private boolean hasAllRequired() {
        if (requiredFields != null) {
            for (String field : requiredFields) {
                if (TextUtils.isEmpty(getValue(field))) {
                    return false;
                }
            }
        }
        return true;
    }


    public boolean isKeyEmpty() {
        return TextUtils.isEmpty(record.getPrimaryKeyValue());
    }

    public boolean canEdit() {
        return record.save();
    }

    @Override
    public AdjunctModel getAdjunctModel() {
        return adjunctModel;
    }

    @Override
    public String getId() {
        return record.getString("MZGUID");
    }

    @Override
    public String getTableId() {
        return record.getTableName();
    }

    @Override
    public String getValue(String code) {
        return record.getString(code);
    }

    @Override
    public String getValueName(String code) {
        return record.getFormattedValue(code);
    }

    @Override
    public boolean save() {
        // performTask applies the same key and required-field rule as setValue, but saves the
        // whole row instead of one field.
        new ImmediateTask(null) {
            @Override
            public void performTask(Context context) throws Exception {
                setActionInfo("保存数据");
                if (isKeyEmpty()) {
                    if (hasAllRequired()) {
                        record.save();
                    }
                } else {
                    record.save();
                }
            }
        };
        // The result is false whatever the task does, so it says nothing about whether the row was
        // written.
        return false;
    }

    @Override
    public boolean setValue(String code, String value) {
        boolean flag = record.setValue(code, value);
        FormHost host = FormRegistry.getInstance().getHost(record.getTableName());
        // With no host registered for the row's table the edit is saved. A registered host that
        // does not support the table leaves the change only in the row.
        if (host != null ? host.isSupported(record.getTableName()) : true) {
            if (isKeyEmpty()) { // 空的时候进行增量保存
                if (hasAllRequired()) {
                    record.saveField(code);
                }
            } else {
                record.saveField(code);
            }
        }
        // flag is the result of record.setValue, not of saveField.
        return flag;
    }

    public DataRow getRecord() {
        return record;
    }

    @Override
    public JSONObject toJson() {
        return StoreJsonUtils.toJson(this);
    }
}
