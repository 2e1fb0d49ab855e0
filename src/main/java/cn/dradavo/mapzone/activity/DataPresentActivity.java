/*
 * Shows a screen titled "数据提交" without setting a layout of its own; its back-key hook returns
 * false.
 */
package cn.dradavo.mapzone.activity;

import android.os.Bundle;

import com.calvira.dradavo.base.MzTitleBarActivity;

public class DataPresentActivity extends MzTitleBarActivity {
	@Override
	protected void onCreate_try(Bundle savedInstanceState) {
		super.onCreate_try(savedInstanceState);
		setTitle("数据提交");
	}

	@Override
	protected boolean keycodeBack() {

		return false;
	}

}
