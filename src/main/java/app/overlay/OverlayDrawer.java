package app.overlay;

import android.graphics.Canvas;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

/**
 * 负责绘制某一类地图元素的绘制对象。
 */
public interface OverlayDrawer {
	// 绘制函数。
	void draw(Canvas mapCanvas, MapViewport mapViewport);
}
