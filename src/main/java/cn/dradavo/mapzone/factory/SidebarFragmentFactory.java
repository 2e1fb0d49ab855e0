/*
 * Singleton that creates the two sidebar child-table pages, a record list and a record form, by
 * forwarding its arguments to each page's newInstance.
 */
package cn.dradavo.mapzone.factory;

import cn.dradavo.mapzone.fragment.DetailsSidebarFormFragment;
import cn.dradavo.mapzone.fragment.SidebarChildListFragment;

/**
 * 详情页侧栏子表页面的创建：子表记录列表和子表记录表单。
 */
public class SidebarFragmentFactory {

    /**
     * Built eagerly and holds no state, so every caller shares one instance.
     */
    private static final SidebarFragmentFactory INSTANCE = new SidebarFragmentFactory();

    public static SidebarFragmentFactory getInstance() {
        return INSTANCE;
    }

    /**
     * @param rightField 子表中关联父表的字段
     * @param leftValue  父表记录的关联值
     * @param layoutId   放置页面的容器
     */
    public SidebarChildListFragment createSidebarChildListFragment(String parentTableName, String childTableName,
                                                                   String rightField, String leftValue, int layoutId) {
        return SidebarChildListFragment.newInstance(parentTableName, childTableName, rightField, leftValue, layoutId);
    }

    /**
     * The parent value comes before the child's link field here, the reverse of the list method,
     * so callers must keep that argument order.
     */
    public DetailsSidebarFormFragment createDetailsSidebarFormFragment(String parentTableName, String childTableName,
                                                                       String leftValue, String rightField, int layoutId) {
        return DetailsSidebarFormFragment.newInstance(parentTableName, childTableName, leftValue, rightField, layoutId);
    }
}
