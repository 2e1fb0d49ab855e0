/*
 * Plain holder for a button's label text and image resource id, with icon recoloring switched on
 * by its constructor.
 */
package cn.dradavo.mapzone.bean;

/**
 * 包含文字和图标的button的bean
 */
public class TextIconButtonBean {

	/** 是否改变图标颜色 */
	public boolean isChangeIconColor;
	/** 图片ID */
	public int imageId;
	/** 文字 */
	public String text;

	public TextIconButtonBean(String text, int imageId) {
		super();
		this.imageId = imageId;
		this.text = text;
		this.isChangeIconColor = true;

	}

}
