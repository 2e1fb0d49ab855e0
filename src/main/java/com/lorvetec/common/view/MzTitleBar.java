/*
 * A title bar that inflates its own layout into this FrameLayout and exposes the back button and
 * title text view found there. Every constructor ends in initViews, so the views are looked up
 * once. setTitle, setBackButtonVisibility and setonBackListen do nothing when the layout lacks the
 * matching view.
 */
package com.lorvetec.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvetec.common.R;
import com.lorvetec.common.form.Option;
import com.calvira.dradavo.listener.ViewClickListener;

import java.util.ArrayList;
import java.util.List;

public class MzTitleBar extends FrameLayout {

	private View backButton;

	private TextView titleView;

	public MzTitleBar(Context context) {
		this(context, null, 0);
	}

	public MzTitleBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void initViews() {
		LayoutInflater inflater = LayoutInflater.from(getContext());

		// attachToRoot is true, so the inflated children are added directly to this bar, which
		// lets findViewById locate them.
		inflater.inflate(R.layout.view_title_bar_layout, this, true);

		backButton = findViewById(R.id.btn_back_title_bar);
		titleView = (TextView) findViewById(R.id.tv_title_name_title_bar);
		LinearLayout menuLayout = (LinearLayout) findViewById(R.id.ll_menu_layout_title_bar);
	}

	private List<Option> menuItems = new ArrayList<Option>();

	public MzTitleBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	/** 设置返回键的可视性。 */
	public void setBackButtonVisibility(int visibility) {
		if (backButton != null) {
			backButton.setVisibility(visibility);
		}
	}

	public void setMenuListen(ViewClickListener menuListen) {
	}

	public void setMenus(List<Option> items) {
	}

	/** 设置要显示的标题。 */
	public void setTitle(CharSequence title) {
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/** 设置用户单击返回的监听器。 */
	public void setonBackListen(ViewClickListener listener) {
		// The listener goes straight onto the back view and replaces any earlier click listener on
		// it.
		if (backButton != null) {
			backButton.setOnClickListener(listener);
		}
	}

}
