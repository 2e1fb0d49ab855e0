/*
 * Defines the hooks an interceptor implements to allow, veto or adjust feature edits on a layer,
 * with the edit kinds listed in InterceptorKind. InterceptorManager keeps one list of interceptors
 * per kind and calls canDelete on each to decide whether it takes part. applyInterceptors then
 * calls onDelete or onAdd. isAllowed calls onAddFeatures and rejects the edit if the feature list
 * changes size. isAllowedMove rejects when canDelete and canAdd both return true. The manager
 * passes null as extras to every canDelete and canAdd call.
 */
package app.sketch.interceptor;

import com.draderio.layer.config.TableDefinition;

import java.util.List;

import listener.CompositeListener;

/**
 * Holds no kind of its own: the kind an interceptor serves depends only on which manager list
 * holds it.
 */
public abstract class Interceptor {

    /**
     * Interceptor的类别
     */
    public enum InterceptorKind {
        /**
         * 新增类型的拦截器
         */
        InterceptorAdd,
        /**
         * 删除类型的拦截器
         */
        InterceptorDelete,
        /**
         * 修改要素属性类型的拦截器
         */
        InterceptorModify,
        /**
         * 合并要素类型的拦截器
         */
        InterceptorMerge,

        /**
         * 分割要素类型的拦截器
         */
        InterceptorSplit,
        /**
         * 其他的类型的拦截器
         */
        InterceptorOther,
    }

    /**
     * 在新增或者删除要素是否允许新增或者删除
     *
     * @param table         当前图层
     * @param selectedFeats 【只针对删除和修改要素】选中的要素，删除的要素也是选中的要素
     * @param addedFeats    【只针对新增要素】新增的要素数据
     * @param extras        扩展
     */
    public abstract boolean canAdd(TableDefinition table,
                                   List<com.draderio.layer.config.DataRow> selectedFeats,
                                   List<com.draderio.layer.config.DataRow> addedFeats,
                                   List<Object> extras);

    /**
     * 不允许新增要素，清空选中的要素即可
     *
     * @param table         当前图层
     * @param selectedFeats 【只针对删除和修改要素】选中的要素，删除的要素也是选中的要素
     * @param addedFeats    【只针对新增要素】新增的要素数据
     */
    public abstract void onAdd(TableDefinition table,
                               List<com.draderio.layer.config.DataRow> selectedFeats,
                               List<com.draderio.layer.config.DataRow> addedFeats,
                               CompositeListener listener,
                               List<Object> extras);

    /**
     * 是否允许删除
     *
     * @param table         当前图层
     * @param selectedFeats 【只针对删除和修改要素】选中的要素，删除的要素也是选中的要素
     */
    public abstract boolean canDelete(TableDefinition table,
                                      List<com.draderio.layer.config.DataRow> selectedFeats,
                                      List<Object> extras);

    /**
     * 不允许删除要素，清空选中的要素即可
     *
     * @param table         当前图层
     * @param selectedFeats 【只针对删除和修改要素】选中的要素，删除的要素也是选中的要素
     * @param addedFeats    【只针对新增要素】新增的要素数据
     */
    public abstract void onDelete(TableDefinition table,
                                  List<com.draderio.layer.config.DataRow> selectedFeats,
                                  List<com.draderio.layer.config.DataRow> addedFeats,
                                  CompositeListener listener,
                                  List<Object> extras);

    /**
     * 在新增要素之前需要对要素进行预处理
     */
    public abstract void onAddFeatures(TableDefinition table,
                                       List<com.draderio.layer.config.DataRow> addedFeats,
                                       List<Object> extras);

}
