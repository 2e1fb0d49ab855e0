package app.map.geo.render;

/**
 * 渲染、查询任务的取消标记
 */
public interface Cancelable {

    /**
     * @return 任务已被新的请求取代时返回true
     */
    boolean isCanceled();
}
