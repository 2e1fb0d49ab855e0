/*
 * Shows this fragment as a panel docked at the bottom of the host activity's window by adding a
 * FrameLayout with id widget_frame straight into the window's decor view. showPanel goes to
 * showFragment, then to addContainer, which hides the soft keyboard, drops earlier widget_frame
 * containers and sizes the new one to full display width and 41% of display height. A fragment
 * transaction then puts this fragment into that container. close removes the container and the
 * fragment, configuration changes resize the container through refreshLayout, and createView hands
 * the inflated base layout to setContentView, which subclasses override.
 */
package com.draderio.strings;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.draderio.R;
import com.calvira.dradavo.base.BaseFragment;

public class BasePanelFragment extends BaseFragment {
	public FrameLayout container;
	protected View contentView;
	private Activity activity;
	private Context context;
	private int width = 0;
	private int height = 0;
	private int gravity = 0;

	/**
	 * activity is set only when context is an Activity, and the show, close and sizing paths all
	 * dereference it, so this panel needs an Activity context.
	 */
	public BasePanelFragment(Context context) {
		this.context = context;
		if (context != null) {
			if (context instanceof Activity) {
				this.activity = (Activity) context;
			}
		}
	}

	private void addContainer() {
		hideKeyboard(activity);

		// 移除屏幕中已有的容器
		removeExistingContainer();

		// The decor view is cast to FrameLayout, so the container floats above the activity's own
		// content instead of joining its layout.
		FrameLayout rootFrameLayout = (FrameLayout) activity.getWindow().getDecorView();
		container = new FrameLayout((context));
		container.setId(android.R.id.widget_frame);

		//动态设置位置
		updateLayoutSize();

		FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(getLayoutWidth(), getLayoutHeight());
		frameLayoutParams.gravity = getGravity();

		// 适当的增加margin，以避免和虚拟按键重叠
		boolean lollipopLayout =  Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		if(lollipopLayout) {
			frameLayoutParams.setMargins(0, 0, 0,getNavBarHeight());
		}
		rootFrameLayout.addView(container, frameLayoutParams);
	}

	/**
	 * Finds panels left behind by an earlier show by their shared widget_frame id.
	 */
	private void removeExistingContainer()
    {
		FrameLayout decorRootFrameLayout = (FrameLayout) activity.getWindow().getDecorView();
		int decorCount = decorRootFrameLayout.getChildCount();
		for (int decorIndex = 0; decorIndex < decorCount; decorIndex++) {
			View decorRootChildView = decorRootFrameLayout.getChildAt(decorIndex);
			if (decorRootChildView instanceof FrameLayout) {
				if (decorRootChildView.getId() == android.R.id.widget_frame) {
					decorRootFrameLayout.removeViewAt(decorIndex);
				}
			}
		}
    }

	private void showFragment() {
		addContainer();

	    // Uses this fragment's own manager when it has one; otherwise it uses the activity's
	    // support manager, which requires the activity to be a FragmentActivity.
	    FragmentTransaction ft = getFragmentManager() != null
	            ? getFragmentManager().beginTransaction()
	            : ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction();

	    ft.replace(android.R.id.widget_frame, this);
	    // The state-loss variant keeps the commit from throwing when it runs after the activity
	    // has saved its state.
	    ft.commitAllowingStateLoss();
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.uni_base_fragment, container, false);

		EditText et = (EditText) contentView.findViewById(R.id.new_word_value);
		et.setEnabled(false);

		setContentView(contentView);

		return contentView;
	}

	// 由子类实现
	protected void setContentView(View view) {
		throw null;
	}

	/**
	 * Codes are 1 for width, 2 for height and 3 for gravity, and any other code is ignored; the
	 * container's existing LayoutParams object is edited in place, so container must not be null.
	 */
	protected void updateLayoutParam(int param, int value) {
		FrameLayout.LayoutParams contentLP = (FrameLayout.LayoutParams) container.getLayoutParams();
		if (param == 1) {
			contentLP.width = value;
		} else if(param == 2) {
			contentLP.height = value;
		}else if(param == 3) {
			contentLP.gravity = value;
		}
	}

	/**
	 * Returns false when nothing is shown. It also returns false when the activity is finishing,
	 * and in that case the view is already removed but the fragment transaction is skipped.
	 */
	public boolean close() {
		if (container == null) {
			return false;
		}

		if (container != null) {
			FrameLayout decorRootFrameLayout = (FrameLayout) activity.getWindow().getDecorView();
			decorRootFrameLayout.removeView(container);
			container = null;

			// Zeroing the fields makes getGravity fall back to BOTTOM on the next show.
			width = 0;
			height = 0;
			gravity = 0;
		}

		if (getFragmentManager() != null) {
			if (getActivity().isFinishing()) {
				return false;
			}
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.remove(this);
			ft.commitAllowingStateLoss();
		}

		return true;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	protected int getPanelHeight() {
		int displayHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
		// For example, a display height of 2000 px gives a panel of 820 px.
		int height = (int) ((double) displayHeight * 0.41);
		return height;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.i("Uni_BaseFragment", "newConfig : " + newConfig.orientation);
		refreshLayout();
	}

	public int getGravity() {
		// A gravity of 0 counts as unset; it is turned into BOTTOM and stored.
		if (gravity == 0) {
			gravity = Gravity.BOTTOM;
		}

		return gravity;
	}

	public int getLayoutHeight() {
		return height;
	}

	public int getLayoutWidth() {
		return width;
	}

	/**
	 * Takes the full screen height from getRealMetrics, called by reflection, and subtracts the
	 * usable display height, for example 2340 - 2220 = 120. If the call throws, the result stays
	 * 0.
	 */
	public int getNavBarHeight()
	{
		int result = 0;
		WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display d = w.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		try {
			Class.forName("android.view.Display")
					.getMethod("getRealMetrics", DisplayMetrics.class)
					.invoke(d, metrics);
			int realHeight = metrics.heightPixels;
			int displayHeight = w.getDefaultDisplay().getHeight();
			result = realHeight - displayHeight;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Sets width to the full display width, height from getPanelHeight and gravity to BOTTOM;
	 * addContainer and refreshLayout build or update the LayoutParams from these values.
	 */
	protected void updateLayoutSize() {
		int width = activity.getWindowManager().getDefaultDisplay().getWidth();
		int height = getPanelHeight();
		setWidth(width);
		setHeight(height);
		setGravity(Gravity.BOTTOM);
	}

	protected boolean isLandscape() {
		int orientation = activity.getResources().getConfiguration().orientation;
		boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
		return landscape;
	}

	/**
	 * Returns at once when the panel is closed or not yet shown.
	 */
	protected void refreshLayout() {
		if (container == null) {
			return;
		}
		
		updateLayoutSize();
		updateLayoutParam(1, getLayoutWidth());
		updateLayoutParam(2, getLayoutHeight());
		updateLayoutParam(3, getGravity());
	}

	protected void showPanel() {
		showFragment();
	}

	public void hideKeyboard(Activity activity) {
		if (activity == null) {
			return;
		}
		
		// peekDecorView does not create the decor, and a view with no window token isn't attached,
		// so in either case there is no keyboard to hide.
		View view = activity.getWindow().peekDecorView();
		if (view != null) {
			if (view.getWindowToken() == null) {
				return;
			}
			
			InputMethodManager inputmanger = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public void setGravity(int gravity) {
		this.gravity = gravity;
	}
}
