/*
 * Pairs an action name and display label with the BusinessAction handler that judges, per row,
 * whether the action applies.
 */
package com.draderio.action;

import com.draderio.layer.config.DataRow;

/**
 * 动作定义
 *
 */
public class Action {
    public String name;
    public String label;
    public BusinessAction handler;

    public Action(String name, String label, BusinessAction action) {
        this.name = name;
        this.label = label;
        this.handler = action;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    /**
     * The handler picks its check from this action's name, so the name must be one dispatch
     * recognises to get true.
     */
    public boolean invoke(DataRow row) {
        return handler.dispatch(name, row);
    }
}
