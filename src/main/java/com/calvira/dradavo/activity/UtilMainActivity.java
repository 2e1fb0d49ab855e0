/*
 * Sample screen built on the title-bar base that sets its title and inflates its layout into the
 * shared content area.
 */
package com.calvira.dradavo.activity;

import android.os.Bundle;

import com.calvira.R;
import com.calvira.dradavo.base.MzTitleBarActivity;

/**
 * 工具包示例 Activity
 * 
 */
public class UtilMainActivity extends MzTitleBarActivity {

	@Override
	protected void onCreate_try(Bundle savedInstanceState) {
		super.onCreate_try(savedInstanceState);
		
		setTitle("示例");
		setContentView(R.layout.activity_util_main);
	}

	@Override
	protected boolean keycodeBack() {
		// Returning false lets the title bar's back click go on to closing the activity.
		return false;
	}

}
