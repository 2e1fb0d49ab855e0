/*
 * Describes one details-screen menu entry by id, name and image resource id. Constructors without
 * an id use 1, and a null name becomes an empty string.
 */
package cn.dradavo.mapzone.bean;

import android.text.TextUtils;

/**
 * 详情界面菜单
 */
public class DetailsMenusBean {

    private int id;
    private String menuName;
    private int menuImgResourceId;

    public DetailsMenusBean() {
        this(1, "", 0);
    }

    public DetailsMenusBean(String menuName, int menuImgResourceId) {
        this(1, menuName, menuImgResourceId);
    }

    public DetailsMenusBean(int id, String menuName, int menuImgResourceId) {
        this.id = id;
        this.menuName = menuName == null ? "" : menuName;
        this.menuImgResourceId = menuImgResourceId;
    }


    public int getId() {
        return id;
    }

    public int getMenuImgResourceId() {
        return menuImgResourceId;
    }

    public String getMenuName() {
        return menuName;
    }

    /**
     * Empty only when the name is null or empty and the resource id is zero or negative; for
     * example, the no-arg constructor yields an empty entry.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(menuName) && menuImgResourceId <= 0;
    }

    public void setMenuImgResourceId(int menuImgResourceId) {
        this.menuImgResourceId = menuImgResourceId;
    }

    public void setMenuName(String menuName) {
        this.menuName = menuName;
    }


}
