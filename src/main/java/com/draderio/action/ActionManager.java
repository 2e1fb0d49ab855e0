/*
 * Finds the BusinessAction registered for a table name, given directly or taken from a table
 * definition or a row. When none is registered, it falls back to one shared DetailAction
 * retargeted to that name. startAll refreshes each registered handler.
 */
package com.draderio.action;

import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.TableDefinition;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ActionManager {
    /**
     * 根据一个对象的类型查找执行者
     */
    Map<String, BusinessAction> actions = new HashMap<>();
    private DetailAction detailAction = new DetailAction();

    public BusinessAction forLayer(TableDefinition layer) {
        return get(layer.getName());
    }

    public void startAll() {
        Iterator<BusinessAction> iter = actions.values().iterator();
        while (iter.hasNext()) {
            BusinessAction action = iter.next();
            action.refresh();
        }
    }

    public BusinessAction forObject(DataRow object) {
        return get(object.getTableName());
    }

    /**
     * The fallback is a single instance, so every miss retargets it, and a fallback handed out
     * earlier for another type now points at the new one.
     */
    public BusinessAction get(String objectType) {
        BusinessAction handler = actions.get(objectType);
        if (handler == null) {
            handler = detailAction;
            detailAction.switchObjectType(objectType);
        }
        return handler;
    }

    public void clear() {
        if (actions != null)
            actions.clear();
    }
}
