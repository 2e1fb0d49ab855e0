/*
 * Describes one toolbar entry, built from an image id, a text label or a custom view, plus a click
 * listener. isImageMenu separates image entries from the rest by the -1 marker in imageId. The
 * view constructor sets neither text nor listener.
 */
package cn.dradavo.mapzone.bean;

import android.view.View;
import android.view.View.OnClickListener;

public class ToolBarMenu {
	/**
	 * -1 means no image, and the text and view constructors keep it. Calling setImageId(-1) turns
	 * an image entry back into a non-image one.
	 */
	private int imageId = -1;
	private OnClickListener listen;
	private String text;
	private View view;

	public ToolBarMenu(int imageId, OnClickListener listen) {
		this.text = "";
		this.imageId = imageId;
		this.listen = listen;
	}

	public ToolBarMenu(String text, OnClickListener listen) {
		this.text = text;
		this.listen = listen;
	}

	public ToolBarMenu(View view) {
		this.view = view;
	}

	public int getImageId() {
		return imageId;
	}

	public OnClickListener getListen() {
		return listen;
	}

	public String getText() {
		return text;
	}

	public View getView() {
		return view;
	}

	public boolean isImageMenu() {
		return imageId != -1;
	}

	public void setImageId(int imageId) {
		this.imageId = imageId;
	}

	public void setListen(OnClickListener listen) {
		this.listen = listen;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setView(View view) {
		this.view = view;
	}

	@Override
	public String toString() {
		// Entries built from a View return null here, and image entries return "".
		return this.text;
	}

}
