/*
 * Base for extra tool-item sets: subclasses fill the ToolItem list in init() and act on a chosen
 * action in doOption.
 */
package cn.dradavo.mapzone.config;

import android.content.Context;
import android.view.View;

import cn.dradavo.mapzone.wiget.ToolItem;

import java.util.ArrayList;
import java.util.List;

public abstract class ExtraOptions {
    protected List<ToolItem> extraOptions = new ArrayList<>();

    public ExtraOptions() {
        // init() runs here, before any subclass field initializers have run.
        init();
    }

    public abstract void init();

    public void addExtraOption(ToolItem menusBean) {
        extraOptions.add(menusBean);
    }

    public void addExtraOptions(List<ToolItem> menusBean) {
        extraOptions.addAll(menusBean);
    }

    public List<ToolItem> getExtraOptions() {
        // Returns the list itself, so changes made by callers show up in this object.
        return extraOptions;
    }

    public abstract void doOption(Context context, String action, View view);

    public void removeExtraOption(ToolItem menusBean) {
        extraOptions.remove(menusBean);
    }
}
