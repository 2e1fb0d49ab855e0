/*
 * Base for per-type handlers that keep a list of named actions and answer, per row, whether an
 * action applies. Every handler starts with the detail-view action. Setting the object type adds
 * or drops the map-locate action, depending on whether DataManager reports that layer as spatial.
 * dispatch maps an action name to a rule check in DataManager. Subclasses supply titles, display
 * names and row and field filters.
 */
package com.draderio.action;

import android.util.Log;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;

import java.util.ArrayList;

/**
 * 业务动作管理器
 */
public abstract class BusinessAction {
    public static String TYPE_BUSINESS_OBJECT = "COMMON_BUSINESS_OBJECT";
    public static boolean defaultResult;// 未提供字段名列表时hasField返回的默认结果
    protected ArrayList<Action> actions = new ArrayList<>();
    protected String objectType;

    public BusinessAction(String objectType) {
        addAction(new Action("Action_DetailView", "详情", this));
        setObjectType(objectType);
    }

    /**
     * Walks backwards so a removal does not shift entries still to be visited, and removes every
     * entry with that name.
     */
    private void removeAction(String name) {
        for (int i = actions.size() - 1; i >= 0; i--) {
            Action act = actions.get(i);
            if (name.equals(act.getName()))
                actions.remove(i);
        }
    }

    public abstract String getTitle();

    /**
     * Adds only when no entry has the same name, so repeated setObjectType calls keep a single
     * locate action and the first one added wins.
     */
    public void addAction(Action action) {
        String name = action.getName();
        boolean existed = false;
        for (Action act : actions) {
            if (name.equals(act.getName())) {
                existed = true;
            }
        }
        if (!existed) {
            actions.add(action);
        }
    }

    public void setObjectType(String type) {
        this.objectType = type;
        // For the generic type the action list is left as it was, so a locate action added for an
        // earlier type stays.
        if (TYPE_BUSINESS_OBJECT.equals(type)) {
            return;
        }
        TableDefinition layerDef = DataManager.getInstance().findLayer(type);
        // 当图层有空间数据时，启动定位功能，否则屏蔽定位功能
        if (layerDef != null && layerDef.isSpatial()) {
            addAction(new Action("Action_LocateOnMap", "定位", this));
        } else {
            removeAction("Action_LocateOnMap");
        }
    }

    public abstract String getDisplayName();

    public abstract boolean acceptsField(FieldDefinition field);

    public abstract boolean acceptsObject(DataRow object);

    /**
     * Unrecognised names return false, and a null name throws because switch on a String needs a
     * non-null value.
     */
    public boolean dispatch(String action, DataRow row) {
        Log.i("action", action);
        switch (action) {
            case "Action_LocateOnMap":
                return canLocate(row);
            case "Action_DetailView":
                return canShowDetail(row);
            default:
                break;
        }
        return false;
    }

    public boolean canLocate(DataRow row) {
        return DataManager.getInstance().isRuleValidForRecord(row);
    }

    public boolean canShowDetail(DataRow row) {
        return DataManager.getInstance().isRuleValid(row);
    }

    /**
     * Reapplies the current type so the locate action follows any change in the layer's spatial
     * flag.
     */
    public boolean refresh() {
        setObjectType(objectType);
        return true;
    }

    public String getLabelFor(DataRow row, FieldDefinition def) {
        return getFieldLabel(def);
    }

    public String getFieldLabel(FieldDefinition fld) {
        return "";
    }

    public ArrayList<String> getFieldNames() {
        return null;
    }

    /**
     * A null list means no field list is known, so the static defaultResult answers for every
     * name.
     */
    public boolean hasField(String fldName) {
        ArrayList<String> names = getFieldNames();
        if (names != null) {
            return names.contains(fldName);
        }
        return defaultResult;
    }

    public ArrayList<FieldDefinition> listFields(TableDefinition layer, FieldDefinition toBeReplacedField) {
        return null;
    }
}
