/*
 * Holds one calendar cell's display data: a name, a path, a date, a selection flag, and integer
 * state and type codes.
 */
package com.lorvetec.common.form;

import java.util.Date;

public class CalendarCell {


    /**
     * These codes are mutable statics, and setState and setType accept any int, so nothing checks
     * a cell's value against them.
     */
    public static int STATUS_NONE = 0x04;


    public static int STATUS_PENDING = 0x01;
    public static int STATUS_DONE = 0x02;

    public static int TYPE_LOCAL = 0x01;
    public static int TYPE_REMOTE = 0x02;
    public static int TYPE_CACHED = 0x03;


    int type = TYPE_LOCAL;
    String path;
    String name;
    Date date;


    public int state;
    boolean selected = false;

    /**
     * A new cell starts as STATUS_NONE (4) rather than 0, with type TYPE_LOCAL, and is not
     * selected.
     */
    public CalendarCell() {
        state = STATUS_NONE;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getState() {
        return state;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getDate() {
        return date;
    }

    public String getPath() {
        return path;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
