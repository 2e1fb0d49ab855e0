/*
 * Holds one sort slot: a field key, its display title and a direction flag that starts ascending
 * and flips with toggleOrder.
 */
package com.draderio.mapzone.sort;

import java.io.Serializable;

/**
 * 表结构字段的排序定义
 */
public class SortField implements Serializable {
    //字段标识
    private String field;
    //字段中文
    private String title;
    //排序方向：0 ASC，1 DESC
    private int order = 0;//默认升序

    public SortField(String field, String title) {
        this.field = field;
        this.title = title;
    }

    /**
     * 更新字段和标题
     */
    public void update(String field,String title){
        this.field = field;
        this.title = title;
    }

    public String getField() {
        return field;
    }

    public boolean isAscending() {
        return order == 0;//升序
    }

    /**
     * 是否未指定字段
     */
    public boolean isEmpty(){
        // The "空" key is the no-sort placeholder that the activity puts first among the options,
        // so it counts as unset, just like null or blank.
        return this.field == null || field.length() < 1 ||"空".equals(field);
    }

    /**
     * 方向定义：0 ASC，1 DESC
     */
    public void toggleOrder() {
        //0 ASC，1 DESC
        order = order == 0 ? 1 : 0;
    }

    @Override
    public String toString() {
        // A blank title falls back to the key, as with the placeholder, whose title is empty.
        if (title == null || title.length() < 1) {
            return field;
        } else {
            return title;
        }
    }

    public String getTitle() {
        return title;
    }
}
