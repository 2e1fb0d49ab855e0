/*
 * Presents a DataRow as a form record. Fields found in the row when it is wrapped are read and
 * written directly on the row. Any other field lives in a JSON object under "data" inside the
 * row's c_data string. The constructor removes the "geometry" key from the row's values, records
 * the upper-cased field names, and parses or creates c_data. Each setValue writes through, stamps
 * the update user and time unless it is a first data-class assignment, and saves the row.
 */
package cn.dradavo.mapzone.bean;

import android.text.TextUtils;

import cn.dradavo.mapzoneloginmodule.LoginInfo;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.lorvetec.common.biz.DynamicFormController;
import com.lorvetec.common.model.RecordModel;
import com.draderio.layer.config.DataRow;
import com.calvira.dradavo.base.model.AdjunctModel;
import com.calvira.dradavo.base.store.StoreJsonUtils;
import com.calvira.dradavo.util.DateUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DynamicFormDataBean implements RecordModel {

    private List<String> baseFields;
    private JSONObject extendData;

    private DataRow dataRow;

    public DynamicFormDataBean(DataRow dataRow) {
        this.dataRow = dataRow;
        dataRow.getValues().remove("geometry");
        initData(dataRow);
    }

    /**
     * 取出所有的字段
     *
     * @param dataRow 数据行
     */
    private List<String> getBaseFields(DataRow dataRow) {
        List<String> fields = new ArrayList<>();
        Iterator<String> iterator = dataRow.getValues().keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // Names are trimmed and upper-cased, so getValue and setValue upper-case the requested
            // name before matching; for example, a column " Area " is stored as AREA.
            key = key.trim().toUpperCase();
            fields.add(key);
        }
        return fields;
    }

    private void initData(DataRow dataRow) {
        baseFields = getBaseFields(dataRow);

        String cData = dataRow.getString("c_data");

        // A missing or empty c_data is replaced with {"data":{}} and written back, so getValue and
        // setValue find the data container.
        if (TextUtils.isEmpty(cData)) {
            extendData = new JSONObject();
            try {
                extendData.put("data", new JSONObject());
                dataRow.setValue("c_data", extendData.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }
        try {
            extendData = new JSONObject(cData);
        } catch (JSONException e) {
            e.printStackTrace();
            extendData = new JSONObject();
            try {
                extendData.put("data", new JSONObject());
                dataRow.setValue("c_data", extendData.toString());
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    private boolean modifyUpdateInfo(String fieldName) {
        // Returns false only for a first data-class assignment: the field is the data class key,
        // and both that value and update_date are still empty.
        boolean flag = fieldName.equals(DynamicFormController.dataClassIdKey)
                && TextUtils.isEmpty(dataRow.getString(DynamicFormController.dataClassIdKey))
                && TextUtils.isEmpty(dataRow.getString("update_date"));
        return !flag;
    }


    public DataRow getDataRow() {
        return dataRow;
    }

    @Override
    public String getId() {
        return null;
    }

    @Override
    public String getTableId() {
        return null;
    }

    @Override
    public String getValue(String fieldName) {

        if (TextUtils.isEmpty(fieldName)) {
            return "";
        }
        String fieldValue = "";
        // Base fields come straight from the row. Any other name is looked up case-sensitively in
        // c_data's data object, and a missing key or a JSON error yields an empty string.
        if (baseFields.contains(fieldName.toUpperCase())) {
            fieldValue = dataRow.getString(fieldName);
        } else {
            try {
                if (extendData.has("data")) {
                    JSONObject jsonObject
                            = extendData.getJSONObject("data");

                    if (jsonObject.has(fieldName)) {
                        fieldValue = jsonObject.getString(fieldName);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return fieldValue;
    }

    @Override
    public String getValueName(String fieldName) {
        return null;
    }

    @Override
    public boolean setValue(String fieldName, String value) {
        if (TextUtils.isEmpty(fieldName)) {
            return false;
        }
        boolean flag = false;
        // flag reflects only the DataRow write; extension fields always report false, even when
        // they are stored.
        if (baseFields.contains(fieldName.toUpperCase())) {
            flag = dataRow.setValue(fieldName, value);
        } else {
            try {
                JSONObject jsonObject;
                if (extendData.has("data")) {
                    jsonObject = extendData.getJSONObject("data");
                } else {
                    jsonObject = new JSONObject();
                }
                // The whole extension object is re-serialized into c_data on every change.
                jsonObject.put(fieldName, value);
                extendData.put("data", jsonObject);
                dataRow.setValue("c_data", extendData.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //不是首次设置数据分类时,赋予更新时间 和更新人
        if (modifyUpdateInfo(fieldName)) {
            // Without login info, only update_date is stamped.
            LoginInfo loginInfo = LoginSet.userLogin.getLoginInfo();
            if (loginInfo != null) {
                dataRow.setValue("update_userid", loginInfo.getUserID());
                dataRow.setValue("c_update_username", loginInfo.getUserName());
            }
            dataRow.setValue("update_date", DateUtil.currentTime());
        }

        // The row is saved after each setValue, whether or not flag is true.
        dataRow.save();

        return flag;
    }

    @Override
    public AdjunctModel getAdjunctModel() {
        return null;
    }

    @Override
    public JSONObject toJson() {
        return StoreJsonUtils.toJson(this);
    }

    @Override
    public boolean save() {
        return false;
    }
}
