/*
 * A plain mutable holder for one layer name and its X and Y offsets. Fields stay null or 0.0 until
 * their setters are called.
 */
package cn.dradavo.mapzone.bean;

/**
 * 影像图层的偏移量（读自工程目录下的 .offset 文件）
 */
public class TileOffsetBean {

	private String layerName;
	private double offsetX;
	private double offsetY;

	public String getLayerName() {
		return layerName;
	}

	public void setLayerName(String layerName) {
		this.layerName = layerName;
	}

	public double getOffsetX() {
		return offsetX;
	}

	public void setOffsetX(double offsetX) {
		this.offsetX = offsetX;
	}

	public double getOffsetY() {
		return offsetY;
	}

	public void setOffsetY(double offsetY) {
		this.offsetY = offsetY;
	}
}
