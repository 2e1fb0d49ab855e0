/*
 * Plain holder for a tool entry's image resource id, its action string and its display mode.
 */
package cn.dradavo.mapzone.wiget;

public class ToolItem {

	private int img;
	private String action;
	public static final int MODE_BUTTON = 0;
	public static final int MODE_TAB = 1;
	/*
	 * 按钮显示模式：1 直接设置在Tabwidget上，0 显示在隐藏的按钮组内
	 */
	protected int mode;

	public ToolItem() {

	}

	public int getImg() {
		return img;
	}

	/**
	 * The name accessors read and write the action field.
	 */
	public String getName() {
		return action;
	}

	public void setImg(int img) {
		this.img = img;
	}

	public void setName(String action) {
		this.action = action;
	}

	public ToolItem(int img, String action) {
		super();
		this.img = img;
		this.action = action;
	}
}
