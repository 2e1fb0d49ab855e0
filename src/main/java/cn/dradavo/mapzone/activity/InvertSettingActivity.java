/*
 * Titled screen that shows the inverse-display settings by placing an InvertFragment in its
 * container.
 */
package cn.dradavo.mapzone.activity;

import android.os.Bundle;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.fragment.InvertFragment;

import com.calvira.dradavo.base.MzTitleBarActivity;

public class InvertSettingActivity extends MzTitleBarActivity {
	
	@Override
	protected void onCreate_try(Bundle savedInstanceState) {
		super.onCreate_try(savedInstanceState);
		setContentView(R.layout.activity_invert_setting);
		setTitle("反显设置");
		setActionInfo("反显设置");
		//加载反显设置的fragment
		getFragmentManager().beginTransaction().replace(R.id.fragment_view_invert_setting, new InvertFragment()).commit();
	}
	
	@Override
	protected boolean keycodeBack() {
		// False means the back press is not handled here.
		return false;
	}
	
	@Override
	protected void onStop_try() throws Exception {
		super.onStop_try();
	}
	

}
