/*
 * Callbacks that a map render calls when it starts, when it ends and when it is cancelled.
 */
package app.map.geo.render;

/**
 * 地图渲染过程的监听
 */
public interface RenderListener {

    void onRenderStart();

    void onRenderEnd();

    void onRenderCancel();
}
