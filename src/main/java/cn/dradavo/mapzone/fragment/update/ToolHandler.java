/*
 * Operations for a tool picked by its id string, reached through ToolManager.getTool. They cover
 * access and availability checks, filling button views, showing a fragment or launching from an
 * activity, intercepting the back key, full-screen support and the closing of a form.
 */
package cn.dradavo.mapzone.fragment.update;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import java.util.List;

public interface ToolHandler {

	int indexOf(String id);

	boolean checkAccess(Context context, String id, String tab);

	void setButtons(String id, List<String> states, View[][] matrix);

	boolean showFragment(FragmentActivity activity, String id);

	void launch(Activity activity, String id);

	boolean attach(String id, View view);

	boolean isAvailable(String id);

	/**
	 * 表单返回键前调用，返回 true 时表单不关闭
	 */
	boolean interceptBack(FragmentActivity activity, String id);

	boolean isFullScreenEnabled(String id);

	void onFormClosed(Activity activity, String id);
}
