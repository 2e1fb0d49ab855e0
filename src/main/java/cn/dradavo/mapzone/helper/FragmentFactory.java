/*
 * Declares five builders for sidebar form and list fragments, keyed by table, key fields or
 * values, an optional title and a layout id. `FragmentRouter` calls the matching method on an
 * installed implementation and uses each fragment's own `newInstance` when the result is null.
 */
package cn.dradavo.mapzone.helper;

import cn.dradavo.mapzone.fragment.DetailsSidebarFormFragment;
import cn.dradavo.mapzone.fragment.SidebarChildListFragment;
import cn.dradavo.mapzone.fragment.SidebarFormChildListFragment;
import cn.dradavo.mapzone.fragment.SidebarFormFragment;

public interface FragmentFactory {

    SidebarFormFragment createSidebarFragmentWithTitle(String tableName,
                                                       String primaryKeyName, String title, int resId);

    /**
     * If this returns null, the router's fallback ignores `resId` and uses its fixed sidebar
     * container id.
     */
    SidebarFormFragment createSidebarFragment(String tableName, String primaryKeyName,
                                              int resId);

    SidebarFormChildListFragment createFeatureFragment(String tableName,
                                                    String foreignKeyField, String primaryKeyValue, int resId);

    DetailsSidebarFormFragment createFeatureFragmentWithTitle(String tableName,
                                                              String foreignKeyField, String primaryKeyValue, String title, int resId);

    SidebarChildListFragment createSurveyFragment(String relateTable,
                                                  String idField, String idValue, String title, int layoutId);

}
