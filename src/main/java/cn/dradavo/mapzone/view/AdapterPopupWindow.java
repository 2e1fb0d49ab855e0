/*
 * Shows a list of PopupItem rows in a PopupWindow, either as a full-screen translucent sheet at
 * the bottom or as a fixed-width dropdown under the title bar at the top right. The constructor
 * fixes the mode, then initPopupWindow sizes the window and createContentView inflates the
 * matching layout and binds the adapter. Every show dims the host activity window to alpha 0.3. A
 * tap on a selectable row goes to OnItemSelectListener, its return value is kept in backSourceSet,
 * and the popup is dismissed; the dismiss listener restores full alpha only when that flag is
 * true. The context must be an Activity.
 */
package cn.dradavo.mapzone.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.PopupListAdapter;

import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class AdapterPopupWindow extends PopupWindow {
	protected ArrayList<PopupItem> items;
	protected Context context;
	private View contentView;
	/**
	 * Read by dismissListener to decide whether to restore full brightness; setWindowAlpha sets it
	 * true on every dim, and a row tap overwrites it with the item listener's return value.
	 */
	private boolean backSourceSet = true;
	protected Boolean fullScreen;
	protected ListView listView;
	protected View anchor;

	/**
	 * The fields are assigned first because initPopupWindow builds the content from fullScreen,
	 * items and context. The backSourceSet argument only decides whether dismissListener is
	 * attached and leaves the field alone.
	 */
	public AdapterPopupWindow(View v, ArrayList<PopupItem> data,
			boolean fullScreen, boolean backSourceSet) {
		super();
		this.context = v.getContext();
		this.anchor = v;
		this.items = data;
		this.fullScreen = fullScreen;
		this.initPopupWindow(backSourceSet);
	}

	/**
	 * The activity's android.R.id.content view is the parent for showAtLocation; the cast throws
	 * ClassCastException when the context is not an Activity.
	 */
	private View getContentRoot() {
		return ((Activity) this.context).getWindow().findViewById(
				android.R.id.content);
	}

	public void showPopup() {
		this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		if (this.fullScreen) {
			Animation anim = AnimationUtils.loadAnimation(this.context,
					R.anim.pop_menu_land_in);
			this.listView.setAnimation(anim);
			this.setContentGravity(Gravity.BOTTOM);
			this.showAtLocation(this.getContentRoot(), Gravity.BOTTOM, 0, 0);
		} else {
			// The dropdown sits 8dp from the right and just under the title bar. With density 2, a
			// 50 px status bar and a 96 px title_height, x is 16 and y is 50 + 96 - 16 = 130;
			// without a status bar dimension the -1 returned is added instead.
			float scale = this.context.getResources().getDisplayMetrics().density;
			this.showAtLocation(this.getContentRoot(), Gravity.RIGHT | Gravity.TOP,
					(int) (8 * scale),
					(int) (this.getStatusBarHeight()
							+ context.getResources().getDimensionPixelSize(R.dimen.title_height) - 8
									* scale));
		}
	}

	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		this.setWindowAlpha(0.3f);
		super.showAtLocation(parent, gravity, x, y);
	}

	/**
	 * getIdentifier returns 0 when the system has no status_bar_height dimension, and -1 is
	 * returned then.
	 */
	public int getStatusBarHeight() {
		int result = -1;
		int resourceId = this.context.getResources().getIdentifier(
				"status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = this.context.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	private void setContentGravity(int gravity) {
		RelativeLayout contentLayout = (RelativeLayout) this.contentView.findViewById(R.id.ll_pop_content);
		contentLayout.setGravity(gravity);
	}

	/**
	 * Inflates the list and binds the items; in full-screen mode a tap on the
	 * content area dismisses the popup.
	 * @return contentView
	 */
	protected View createContentView() {
		View contentView = this.inflateContentView();
		this.listView = (ListView) contentView.findViewById(R.id.lv_listadapter_popup);
		// The adapter wraps the same items list, so positions given to listClickHandler index
		// straight into items.
		final PopupListAdapter adapter = new PopupListAdapter(this.context, this.items);
		this.listView.setAdapter(adapter);
		this.listView.setOnItemClickListener(this.listClickHandler);
		if (this.fullScreen) {
			adapter.setArrayMode(true);

			((RelativeLayout) contentView.findViewById(R.id.ll_pop_content))
					.setOnClickListener(new ViewClickListener() {

						@Override
						public void onClick_try(View v) throws Exception {
							AdapterPopupWindow.this.dismiss();
						}
					});
		}
		return contentView;
	}

	/**
	 * layout resource: R.layout.popup_list_adapter_layout <br>
	 * fullscreen = true <br>
	 * or <br>
	 * R.layout.popup_lvadapter_layout <br>
	 * fullscreen = false
	 */
	public View inflateContentView() {
		View contentView;
		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (this.fullScreen) {
			contentView = inflater.inflate(R.layout.popup_list_adapter_layout, null);
		} else {
			contentView = inflater.inflate(R.layout.popup_lvadapter_layout, null);
		}
		return contentView;
	}

	/**
	 * listClickHandler calls this directly, so it has to be set before a selectable row can be
	 * tapped.
	 */
	private OnItemSelectListener itemClickListener;

	public void setItemClickListener(OnItemSelectListener listener) {
		this.itemClickListener = listener;
	}

	/**
	 * Sets size and background by mode, then builds the content.
	 */
	private void initPopupWindow(boolean backSourceSet) {
		this.setFocusable(true);
		this.setOutsideTouchable(false);

		// Full-screen mode fills the parent over a 0x66000000 translucent black background. The
		// dropdown is pop_width wide, wraps its height and gets an empty ColorDrawable, which is
		// transparent.
		if (this.fullScreen) {
			this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
			this.setHeight(ViewGroup.LayoutParams.FILL_PARENT);
			this.setBackgroundDrawable(new ColorDrawable(0x66000000));
		} else {
			this.setWidth(this.context.getResources()
					.getDimensionPixelSize(R.dimen.pop_width));
			this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			this.setBackgroundDrawable(new ColorDrawable());
		}
		this.contentView = this.createContentView();
		this.setContentView(this.contentView);
		// Without this listener, nothing in this class sets the window alpha back to 1 after
		// dismissal.
		if (backSourceSet)
			this.setOnDismissListener(this.dismissListener);
	}

	/**
	 * The returned value becomes backSourceSet: true lets the dismissal restore full brightness,
	 * and false leaves the host window at alpha 0.3.
	 */
	public interface OnItemSelectListener {
		public boolean onItemClick(AdapterView<?> parent, View v, int position,
				long id);
	}

	public OnDismissListener dismissListener = new OnDismissListener() {
		@Override
		public void onDismiss() {
			if (AdapterPopupWindow.this.backSourceSet) {
				AdapterPopupWindow.this.setWindowAlpha(1f);
			}
		}
	};

	/**
	 * An alpha of exactly 1 clears FLAG_DIM_BEHIND. Any other value adds it and sets backSourceSet
	 * to true so the coming dismissal undoes it. setAttributes then applies the change to the
	 * anchor's activity window.
	 */
	private void setWindowAlpha(float alpha) {
		Window window = ((Activity) this.anchor.getContext()).getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.alpha = alpha;
		if (alpha == 1) {
			window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		} else { // 非透明，时设置背景,和alpha
			this.backSourceSet = true;
			window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}
		window.setAttributes(lp);
	}

	/**
	 * Rows whose selectable flag is false do nothing, and the popup stays open. For selectable
	 * rows the dim flag is cleared and the listener's result is stored; only then is the popup
	 * dismissed, so dismissListener sees that result.
	 */
	private ItemClickListener listClickHandler = new ItemClickListener() {
		@Override
		public void onItemClickTry(AdapterView<?> parent, View v, int position, long id) {
			if (AdapterPopupWindow.this.items.get(position).selectable) {
				Window win = ((Activity) parent.getContext()).getWindow();
				win.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

				AdapterPopupWindow.this.backSourceSet = AdapterPopupWindow.this.itemClickListener.onItemClick(parent, v, position, id);
				AdapterPopupWindow.this.dismiss();
			}
		}
	};

	/**
	 * A single list row; the two constructors without an explicit alias use the label as alias.
	 */
	public static class PopupItem {
		public int value;
		public String alias;
		public String label;
		public boolean selectable;

		public PopupItem(String lab, int val, boolean selectable) {
			this(-1, lab, val, selectable);
		}

		public PopupItem(int k, String lab, int val, boolean selectable) {
			this.value = val;
			this.label = lab;
			this.alias = lab;
			this.selectable = selectable;
		}

		public PopupItem(String al, String lab, int val, boolean selectable) {
			this.value = val;
			this.alias = al;
			this.label = lab;
			this.selectable = selectable;
		}
	}
}
