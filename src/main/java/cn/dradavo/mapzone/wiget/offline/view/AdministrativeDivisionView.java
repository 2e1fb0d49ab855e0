package cn.dradavo.mapzone.wiget.offline.view;

import android.content.Context;

import app.dataset.geometry.SpatialGeometry;

import cn.dradavo.mapzone.wiget.offline.ui.administrativedivision.DivisionTreeNode;

import java.util.List;

/**
 * 行政区域选择视图接口
 */
public interface AdministrativeDivisionView {
    /**
     * 显示行政区域列表
     *
     * @param rootNodes 根节点列表
     */
    void showDivisions(List<DivisionTreeNode> rootNodes);
    
    /**
     * 显示加载进度
     */
    void showProgress();
    
    /**
     * 隐藏加载进度
     */
    void hideProgress();
    
    /**
     * 显示提示消息
     *
     * @param message 提示内容
     */
    void showMessage(String message);
    
    /**
     * 提交要执行的任务
     *
     * @param runnable 要执行的任务
     */
    void postTask(Runnable runnable);
    
    /**
     * 显示选中行政区域的详情
     *
     * @param polygon 行政区域的几何图形
     */
    void showDivisionDetail(SpatialGeometry polygon);
    
    /**
     * 获取上下文
     *
     * @return 上下文对象
     */
    Context getContext();
}
