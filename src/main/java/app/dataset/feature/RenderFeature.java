/*
 * Feature that pairs its id with an EditResult used as its style; setStyle returns the feature for
 * chaining.
 */
package app.dataset.feature;

import app.edit.command.EditResult;

public class RenderFeature extends BaseFeature {
	private EditResult style;

	public RenderFeature(int fid) {
		this.id = fid;
	}

	public EditResult getStyle() {
		return this.style;
	}

	public RenderFeature setStyle(EditResult style) {
		this.style = style;
		return this;
	}

}
