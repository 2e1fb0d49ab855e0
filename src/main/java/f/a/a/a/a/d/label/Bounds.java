/*
 * Mutable rectangle given by its top-left corner and its size; the label code updates it in place
 * through setBounds, so the change shows wherever the same object is held.
 */
package f.a.a.a.a.d.label;

import android.graphics.PointF;

public class Bounds {
	public float left, top, width, height;

	public Bounds(float left, float top, float width, float height) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

	public void setBounds(float left, float top, float width, float height) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

	/**
	 * Midpoint of the box: left 10, top 20, width 40 and height 6 give (30, 23).
	 */
	public PointF center() {
		return new PointF(left + width / 2, top + height / 2);
	}
}
