/*
 * Describes one list entry: either a title or an id together with a click listener, or a wrapped
 * View. hasId picks out items built through the id constructor, since the other constructors leave
 * the id at -1.
 */
package com.calvira.dradavo.common;

import android.view.View;

import com.calvira.dradavo.listener.ViewClickListener;

public class ViewItem {
    /**
     * -1 marks no id. The initializer also covers the View-only constructor, which never assigns
     * the id.
     */
    private int id = -1;

    private int type;
    //delegate
    private ViewClickListener delegate;
    //标题
    private String title;
    //View类视图
    private View view;

    /**
     * type stays 0 here.
     */
    public ViewItem(int id, ViewClickListener delegate) {
        this.title = "";
        this.id = id;
        this.delegate = delegate;
    }
    public ViewItem( String title, ViewClickListener delegate) {
        // The -1 passed here reaches the type parameter and becomes the item's type.
        this(-1,title,delegate);
    }
    /**
     * The type argument is stored and returned by getType.
     */
    public ViewItem(int type, String title, ViewClickListener delegate) {
        this.type = type;
        this.title = title;
        this.id = -1;
        this.delegate = delegate;
    }

    /**
     * Only view is set, so title stays null and toString returns null.
     */
    public ViewItem(View view) {
        this.view = view;
    };
    public int getId() {
        return id;
    }
    public ViewClickListener getDelegate() {
        return delegate;
    }
    public String getTitle() {
        return title;
    }

    public View getView() {
        return view;
    }
    public int getType() {
        return type;
    }

    public boolean hasId(){
        return id!=-1;
    }
    @Override
    public String toString() {
        return title;
    }
}
