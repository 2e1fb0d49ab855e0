/*
 * Base for builders that create a view from a context and carry a title.
 */
package cn.dradavo.mapzone.wiget;

import android.content.Context;
import android.view.View;

/**
 * 提供显示的View
 */
public abstract class ViewFactory {

	protected String title;

	public abstract View createView(Context context);
}
