/*
 * A ToolItem that also carries a display mode, set once when it is built.
 */
package cn.dradavo.mapzone.bean;

import cn.dradavo.mapzone.wiget.ToolItem;

/**
 * 工具箱按钮：图标、名称和显示模式（见 ToolItem.MODE_BUTTON / MODE_TAB）
 */
public class ShortcutToolBoxBean extends ToolItem {

	public ShortcutToolBoxBean(int img, String name, int mode) {
		super(img, name);
		this.mode = mode;
	}

	public int getMode() {
		return mode;
	}
}
