/*
 * Gives a BasePopup a height and width, then shows it centered on the activity's decor view. Both
 * methods cast the content view's context to Activity, so the content must already be set and
 * created from an Activity context. A zero height or width selects a computed default.
 */
package com.draderio.popup;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Gravity;

/**
 * <p>
 * 设置弹出窗口尺寸并显示的工具类
 * </p>
 **/
public class PopupSizer {

	/**
	 * <p>
	 * 设置默认大小(保证高度和宽度不超过限制值)并居中显示
	 * </p>
	 * <b>参数：</b>popup 弹出窗口
	 * <br />
	 * <b>参数：</b>h 高度，为0时使用默认值
	 * <br />
	 * <b>参数：</b>w 宽度，为0时使用默认值
	 **/
	public static void setDefaultSize(final BasePopup popup, int h, int w) {
		Activity activity = (Activity) popup.getContentView().getContext();
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

		if (h == 0) {
			int defaultHeight = activity.getResources()
					.getDimensionPixelSize(
							ResourceUtils.getDimenId(activity,
									"panel_popupwindow_default_height"));
			// The resource default is capped by the screen; a 600 px default on a 480 px-tall
			// screen gives 480.
			h = Math.min(dm.heightPixels, defaultHeight);
		}
		popup.setPopupHeight(h);

		if (w == 0) {
			int defaultWidth = activity.getResources()
					.getDimensionPixelSize(
							ResourceUtils.getDimenId(activity,
									"panel_popupwindow_default_width"));
			w = Math.min(dm.widthPixels, defaultWidth);
		}
		popup.setPopupWidth(w);

		// Sizes are applied before showing, since showAt displays the window at whatever size is
		// set at that moment.
		popup.showAt(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	}

	/**
	 * <p>
	 * 设置大小为屏幕的比例并居中显示
	 * </p>
	 * <b>参数：</b>popup 弹出窗口
	 * <br />
	 * <b>参数：</b>h 高度，为0时按屏幕比例计算
	 * <br />
	 * <b>参数：</b>w 宽度，为0时按屏幕比例计算
	 **/
	public static void setScreenRelativeSize(final BasePopup popup, int h,
			int w) {
		Activity activity = (Activity) popup.getContentView().getContext();
		int height = activity.getWindowManager().getDefaultDisplay().getHeight();
		int width = activity.getWindowManager().getDefaultDisplay().getWidth();
		if (h == 0) {
			// Both branches give height as 4/5 of the shorter side; on 1920x1080 either way round,
			// h = 864.
			if (width > height) {
				h = height * 4 / 5;
				popup.setPopupHeight(h);
			} else {
				h = width * 4 / 5;
				popup.setPopupHeight(h);
			}
		} else {
			popup.setPopupHeight(h);
		}
		if (w == 0) {
			// Width is 2/3 of the longer side; on 1920x1080 either way round, w = 1280.
			if (width > height) {
				w = width * 2 / 3;
				popup.setPopupWidth(w);
			} else {
				w = height * 2 / 3;
				popup.setPopupWidth(w);
			}
		} else {
			popup.setPopupWidth(w);
		}
		popup.showAt(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	}
}
