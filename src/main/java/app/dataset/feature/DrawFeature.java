/*
 * Feature carrying a DrawInfo payload, a SketchResultCode symbol, a visibility flag and a free tag
 * object; setVisible and setSymbol return the feature so calls can be chained.
 */
package app.dataset.feature;

import app.sketch.edit.SketchResultCode;

public class DrawFeature extends BaseFeature {
	private DrawInfo info;
	/**
	 * Starts false by Java default, so a new feature is hidden until setVisible(true) is called.
	 */
	private boolean visible;

	public static class DrawInfo {
		private Object value;

		public void setValue(Object value) {
			this.value = value;
		}

		public Object getValue() {
			return value;
		}

		public Object extra;
	}

	private SketchResultCode symbol;
	public Object tag;

	public DrawFeature(int fid) {
		this.id = fid;
	}

	public DrawFeature setVisible(boolean visible) {
		this.visible = visible;
		return this;
	}

	public DrawInfo getInfo() {
		return info;
	}

	public boolean isVisible() {
		return this.visible;
	}

	public SketchResultCode getSymbol() {
		return this.symbol;
	}

	public DrawFeature setSymbol(SketchResultCode symbol1) {
		this.symbol = symbol1;
		return this;
	}

	public void setInfo(DrawInfo info) {
		this.info = info;

	}
}
