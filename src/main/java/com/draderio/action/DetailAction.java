/*
 * Fallback handler that can be pointed at any table by name and accepts every field and row.
 * switchObjectType updates both the inherited action list and the table definition that getTitle
 * and getDisplayName read, so those two throw until a type has been set. The title is the table's
 * configured display field with its brackets removed. Otherwise it is the comma-joined auto-fill
 * fields whose names match an alias or keyword, or "*" when none match.
 */
package com.draderio.action;

import android.text.TextUtils;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;
import com.draderio.layer.config.TableInfo;

import java.util.ArrayList;

public class DetailAction extends BusinessAction {
    public TableDefinition layerInfo;
    /**
     * Each entry is a comma-separated set of spellings for one field, and matching is a substring
     * search over the whole entry, so "xian" or even "xia" matches the county entry.
     */
    public String[] fieldAliases = new String[]{"sheng,province,",
            "省,sheng,province,", "市,shi,city,", "县,xian,c_xian,",
            "林业局,linyeju,", "乡,xiang,c_xiang,", "林场,linchang,", "村,cun,c_cun,",
            "林班,linban,c_linban,", "小班,xiaoban,xiao_ban,c_xiaoban", "细班,xiban,xi_ban,c_xiban",
            "地类,dilei,", "面积,mianji,mian_ji,"};
    /**
     * Empty by default, so only the aliases match until a caller fills this.
     */
    public String[] keywords = new String[]{};

    public DetailAction() {
        super(BusinessAction.TYPE_BUSINESS_OBJECT);
    }

    private boolean matchesKeyword(String keyword) {
        if (matchesAlias(keyword)) {
            return true;
        }
        String key = keyword.toLowerCase();
        for (int i = 0; i < keywords.length; i++) {
            if (keywords[i].contains(key)) {
                return true;
            }
        }
        return false;
    }

    private boolean matchesAlias(String keyword) {
        String key = keyword.toLowerCase();
        for (int i = 0; i < fieldAliases.length; i++) {
            if (fieldAliases[i].contains(key)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean refresh() {
        // Unlike the base refresh, this also re-reads the table definition and reports false.
        switchObjectType(objectType);
        return false;
    }

    @Override
    public String getTitle() {
        TableInfo def = layerInfo.getTableInfo();
        String summary = def.getDisplayFieldDef();
        if (!TextUtils.isEmpty(summary)) {
            return summary.replace("[", "").replace("]", "");
        }
        // Example: auto-fill fields CUN and AREA give ",CUN", because "cun" occurs in the village
        // entry and "area" occurs in none; substring(1) then drops the leading comma to return
        // "CUN".
        StringBuilder fieldNames = new StringBuilder();
        ArrayList<FieldDefinition> fields = def.buildAutoFillArray();
        for (int i = 0; i < fields.size(); i++) {
            if (matchesKeyword(fields.get(i).fieldName)) {
                fieldNames.append(",");
                fieldNames.append(fields.get(i).fieldName);
            }
        }
        if (!fieldNames.toString().isEmpty()) {
            return fieldNames.substring(1);
        }
        return "*";
    }

    public void switchObjectType(String type) {
        setObjectType(type);
        layerInfo = DataManager.getInstance().getLayerByName(type);
    }

    @Override
    public String getDisplayName() {
        return layerInfo.getUidField();
    }

    @Override
    public boolean acceptsField(FieldDefinition fld) {
        return true;
    }

    @Override
    public boolean acceptsObject(DataRow row) {
        return true;
    }
}
