/*
 * Base class for a map layer that owns an ordered list of drawers. addDrawer appends one, and
 * drawAll calls each drawer in insertion order with the same canvas and viewport, so later drawers
 * paint over earlier ones. Subclasses supply isReady, and shouldDraw returns true unless
 * overridden.
 */
package app.overlay;

import android.graphics.Canvas;

import java.util.ArrayList;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

/**
 * 每个图层对应一个图层类，扩展该类并实现isReady就可以开发自己的绘制图层。
 *
 */
public abstract class OverlayLayer {
	// 图层中的绘制对象
	public ArrayList<OverlayDrawer> drawers;

	public OverlayLayer() {
		drawers = new ArrayList<OverlayDrawer>();
	}

	public void addDrawer(OverlayDrawer d) {
		drawers.add(d);
	}

	public void drawAll(Canvas mapCanvas, MapViewport mapViewport) {
		for (OverlayDrawer d : drawers)
			// 图层中的每个绘制对象，逐个绘制出来。
			d.draw(mapCanvas, mapViewport);
	}

	public abstract boolean isReady();// 显示图层是否准备好绘制。

	// 是否绘制图层
	public boolean shouldDraw(MapControl mapControl) {
		return true;// 是否要将图层绘制在地图上。
	}
}
