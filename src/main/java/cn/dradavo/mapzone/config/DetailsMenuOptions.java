/*
 * Base for details-panel menu sets: subclasses fill the DetailsMenusBean list in init() and handle
 * a chosen action, with the layer id, in doMenusOption.
 */
package cn.dradavo.mapzone.config;

import android.content.Context;
import android.view.View;

import cn.dradavo.mapzone.bean.DetailsMenusBean;

import java.util.ArrayList;
import java.util.List;

public abstract class DetailsMenuOptions {
    protected List<DetailsMenusBean> detailsMenusBeanList = new ArrayList<>();
    public DetailsMenuOptions() {
        // init() runs inside this constructor, after the list exists but before any subclass field
        // initializers have run.
        init();
    }

    public abstract void init();

    public void addDetailsMenuOption(DetailsMenusBean menusBean) {
        detailsMenusBeanList.add(menusBean);
    }

    public List<DetailsMenusBean> getDetailsMenusBeanList() {
        return detailsMenusBeanList;
    }

    public abstract void doMenusOption(Context context, String action, View view, int layerId);

    public void removeDetailsMenuOption(DetailsMenusBean menusBean) {
        detailsMenusBeanList.remove(menusBean);
    }

    public void addDetailsMenuOption(List<DetailsMenusBean> list) {
        detailsMenusBeanList.addAll(list);
    }


}
