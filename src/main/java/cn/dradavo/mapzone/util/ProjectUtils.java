/*
 * Reads a project's scheme id from the config in its parent path through SelectPlanListFragment,
 * and returns an empty string when no config is read.
 */
package cn.dradavo.mapzone.util;

import cn.dradavo.mapzone.bean.MapProjectBean;
import cn.dradavo.mapzone.bean.ProjectConfig;
import cn.dradavo.mapzone.fragment.SelectPlanListFragment;

/**
 * 工程目录的辅助方法
 */
public class ProjectUtils {

    /**
     * 工程所属方案的编号，取自工程目录下的 project.config；没有配置文件时为空串
     */
    public static String readSchemeId(MapProjectBean bean) {
        ProjectConfig config = SelectPlanListFragment.readProjectConfig(bean.getParentPath());
        return config == null ? "" : config.getScheme_id();
    }
}
