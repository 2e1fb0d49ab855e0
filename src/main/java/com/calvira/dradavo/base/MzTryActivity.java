/*
 * Activity base that wraps each lifecycle callback in try/catch and sends a caught exception to
 * CrashReporter along with an ErrorInfo. That ErrorInfo is created in onCreate and filled by the
 * setAction family of setters. Subclasses override the protected xxx_try hooks, since the
 * framework callbacks are final. When the Application implements ActivityListener, the activity
 * registers with it in onCreate, calls release on every resume, hands itself back through
 * applyPayload on destroy, and lets it handle back presses and supply the GPS listener. onCreate
 * also applies status bar styling for full-screen mode, orientation from MapSettings and screen
 * adaptation, and the class offers view lookup helpers that attach click listeners.
 */
package com.calvira.dradavo.base;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.calvira.R;
import com.calvira.dradavo.location.ActivityListener;
import com.calvira.dradavo.location.GpsListener;
import com.calvira.dradavo.error.CrashReporter;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.ScreenAdapter;

/**
 * 生命周期回调统一捕获异常并上报的Activity基类
 */
public abstract class MzTryActivity extends FragmentActivity
{

	/**
	 * key: intent.putExtra((String) key, (int) value) 的key
	 */
	public static final String KEY_DATA = "key_data";

	/**
	 * Set to this at the start of onCreate. The startActivity helpers build their Intents from it,
	 * so they need onCreate to have run first.
	 */
	protected Context context;
	/**
	 * Crash record created in onCreate, filled by the setAction family, handed to CrashReporter by
	 * every catch block and cleared at the end of onDestroy.
	 */
	private CrashReporter.ErrorInfo mActionInfo;

	/**
	 * Becomes true on the first exception caught in onCreate, onStart, onRestart or onResume.
	 * After that, those callbacks and onPause, onStop and onDestroy return without reporting, so a
	 * broken start yields a single report. onNewIntent and onActivityResult do not look at it.
	 */
	private boolean activityInitIsError = false;

	private void initData() {
		ActivityListener listener = getAppInterface();
		if (listener != null) {
			// Registers this activity with the application listener; onDestroy hands it back
			// through applyPayload.
			listener.setPayload(this);
		}
	}

	protected void closeActivity() {
		finish();
	}

	/**
	 * 拦截返回键，返回true表示已处理
	 */
	protected boolean keycodeBack() {
		return false;
	}

	@SuppressLint("RestrictedApi")
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the first down event of a back press is intercepted. Repeats and the up event go
		// straight to the framework.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			boolean isRet = false;

			// The activity's own keycodeBack override takes precedence over the application
			// listener.
			if (keycodeBack()) {
				return true;
			}

			ActivityListener listener = getAppInterface();
			if (listener != null) {
				isRet = listener.handleKeyEvent(this, event);
			}
			if (isRet) {
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	public void findViewAndSetListen(OnClickListener listen, int[] viewIDS) {
		// The listener is remembered so that later findViewAndSetListen(int) calls reuse it. Ids
		// with no matching view are skipped.
		findViewListen = listen;
		for (int id : viewIDS) {
			View temp = findViewById(id);
			if (temp != null) {
				temp.setOnClickListener(listen);
			}
		}
	}

	/**
	 * Returns the Application cast to ActivityListener, or null when it does not implement it.
	 * Every caller checks for null.
	 */
	protected ActivityListener getAppInterface() {
		Application app = getApplication();
		if (app instanceof ActivityListener) {
			return (ActivityListener) app;
		}
		return null;
	}

	public GpsListener getBoundService() {
		ActivityListener listener = getAppInterface();
		if (listener != null) {
			return listener.getGpsListener();
		}

		return null;
	}

	/** ★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★ **/
	// 适配状态栏标题视图修改开始

	public int getStatusBarColor() {
		// When isShowDarkStatusBar() is true this returns a fixed ARGB tint, otherwise full
		// transparency. onCreate applies the result on Lollipop and later, in full-screen mode
		// only.
		if (isShowDarkStatusBar()) {
			return 0x1E000000;
		}
		return Color.TRANSPARENT;
	}

	/**
	 * 返回真是占据区域
	 */
	public int getStatusBarHeight() {
		int statusBarHeight = 0;

		// Looks up the platform's status_bar_height dimension. When the id is not found, the
		// method returns 0.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			statusBarHeight = getResources().getDimensionPixelSize(resourceId);

			// Rescales the height from the original density to the current one. Example: 72 px
			// with an original density of 3.0 and a current density of 2.0 gives round(72 / 3.0 *
			// 2.0) = 48 px.
			if (ScreenAdapter.isAdapt()) {
				float density = ScreenAdapter.getOriginalDensity();
				statusBarHeight = Math.round(statusBarHeight / density * getResources().getDisplayMetrics().density);
			}
		}
		return statusBarHeight;
	}

	public void initHeadTitle() {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// The layout must contain tv_translucent_head_title. On releases before Lollipop the
			// view is left as it is.
			View view = findViewById(R.id.tv_translucent_head_title);
			view.setVisibility(View.VISIBLE);
		}
	}

	/** ★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★ **/
	// 适配状态栏标题视图修改结束

	/** ★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★ **/
	// 锁定屏幕旋转处理
	private boolean isScreenRotateOpen = true;

	public void lockInitScreenOrientation() {
		// 屏幕旋转中转按纽
		isScreenRotateOpen = MapSettings.getInstanceNoContext().getBooleanSettingOrDefault("screen_rotate_is_open",
				false);
		// An orientation setting of 2, which is also the default when the setting is absent, means
		// landscape, and any other value means portrait. The rotate flag chooses the sensor
		// variant of that orientation over the fixed one. Example: with nothing stored, the result
		// is 2 with rotation off, which gives SCREEN_ORIENTATION_LANDSCAPE.
		if (MapSettings.getInstanceNoContext().getIntSetting("AppScreenOrientation", 2) == 2) {
			if (isScreenRotateOpen) // 开启旋转,但受两个方向限制
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			else // 关闭旋转,固定为横屏
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			if (isScreenRotateOpen)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * 完成activity转向切换重置
	 */
	public void resetlockInitScreenOrientation() {
		boolean isScreenRotate = MapSettings.getInstanceNoContext().getBooleanSettingOrDefault("screen_rotate_is_open",
				false);
		// The orientation is re-applied only when the rotate setting differs from the value stored
		// by the last lockInitScreenOrientation. A change to AppScreenOrientation alone does not
		// pass this check.
		if (isScreenRotateOpen == isScreenRotate) {
			return;
		}
		lockInitScreenOrientation();
	}

	/** ★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★★ **/
	// 页面布局相关

	public View findViewAndSetListen(OnClickListener listen, int viewID) {
		findViewListen = listen;
		View temp = findViewById(viewID);
		if (temp != null) {
			temp.setOnClickListener(listen);
		}
		return temp;
	}

	public void findViewAndSetListen(View view, OnClickListener listen, int[] viewIDS) {
		for (int id : viewIDS) {
			// Looks the ids up under the given view rather than the activity, and does not store
			// the listener for later lookups.
			View temp = view.findViewById(id);
			if (temp != null) {
				temp.setOnClickListener(listen);
			}
		}
	}

	private OnClickListener findViewListen;
	private boolean isFullScreen = false;

	public void setFindViewListen(OnClickListener listen) {
		findViewListen = listen;
	}

	public View findViewAndSetListen(int viewID) {
		View view = findViewById(viewID);
		// When no listener has been stored yet through setFindViewListen or an earlier
		// findViewAndSetListen, no listener is attached, but the view is still returned.
		if (view != null && findViewListen != null) {
			view.setOnClickListener(findViewListen);
		}
		return view;
	}

	public void screenAdaptation() {
		ScreenAdapter.adapt(this);
	}

	/**
	 * 设置动作信息
	 */
	public void setAction(String action) {
		// This and the other setters below write into mActionInfo, which the next reportCrash
		// sends. They need onCreate to have created it and must not run after onDestroy cleared
		// it.
		mActionInfo.setHandleType(2);
		mActionInfo.setAction(action);
	}

	/**
	 * 设置错误处理方式及动作信息
	 */
	public void setAction(int handelType, String action) {
		mActionInfo.setHandleType(handelType);
		mActionInfo.setAction(action);
	}

	/**
	 * 设置动作信息
	 */
	public void setActionInfo(String action) {
		mActionInfo.setAction(action);
	}

	/**
	 * 设置错误处理方式
	 * 
	 * @param handelType 处理方式
	 */
	public void setErrorHandleType(int handelType) {
		mActionInfo.setHandleType(handelType);
	}

	/**
	 * 设置无动作信息
	 */
	public void setNoAction(String action) {
		mActionInfo.setHandleType(1);
		mActionInfo.setAction(action);
	}

	/**
	 * onCreate()之前调用
	 */
	@Deprecated
	public void initWindowParams() {
		// The flag is read only inside onCreate, right after super.onCreate, so setting it after
		// that point leaves the window unchanged.
		isFullScreen = true;
	}

	public boolean isFullScreen() {
		return isFullScreen;
	}

	public boolean isShowDarkStatusBar() {
		return false;
	}

	/**
	 * 页面跳转
	 * 
	 * @param clazz
	 */
	public void startActivity(Class<?> clazz) {
		Intent intent = new Intent(context, clazz);
		startActivity(intent);
	}

	/**
	 * 页面跳转
	 * 
	 * @param clazz
	 * @param userData
	 */
	public void startActivity(Class<?> clazz, int userData) {
		Intent intent = new Intent(context, clazz);
		intent.putExtra(KEY_DATA, userData);// 用来传值的
		startActivity(intent);
	}

	/**
	 * 页面跳转
	 * 
	 * @param clazz
	 */
	public void startActivityAndFinish(Class<?> clazz) {
		// The new activity is started before this one is finished.
		startActivity(new Intent(context, clazz));
		finish();
	}

	/**
	 * Activity结束前调用
	 * 
	 * @return 是否可以结束
	 */
	public boolean beforeActivityFinish() {
		return true;
	}

	@Override
	@Deprecated
	protected final void onCreate(Bundle savedInstanceState) {
		// context and mActionInfo are set before the try so that the catch block always has a
		// record to fill.
		context = this;
		mActionInfo = new CrashReporter.ErrorInfo();
		try {
			super.onCreate(savedInstanceState);

			if (isFullScreen()) {
				// Full-screen mode here draws content behind a visible status bar. The fullscreen
				// flag is cleared, the layout flags extend content under the bar, and on M and
				// later light status bar icons are requested when isShowDarkStatusBar() is true.
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					int flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
					if (isShowDarkStatusBar() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
						flag |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
					}
					getWindow().getDecorView().setSystemUiVisibility(flag);// 显示状态栏并且还占用了状态栏的位置
				}
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
					getWindow().setStatusBarColor(getStatusBarColor());
				}
			}

			// Orientation, screen adaptation and registration with the listener all finish before
			// onCreate_try, so the subclass hook runs after them.
			lockInitScreenOrientation();// 屏幕旋转中转按纽
			screenAdaptation();// 屏幕适配
			initData();// 初始化数据
			onCreate_try(savedInstanceState);
		} catch (Exception ex) {
			ex.printStackTrace();
			// Only the first failure during start-up is reported; later ones are printed and
			// dropped.
			if (activityInitIsError) {
				return;
			}
			activityInitIsError = true;
			mActionInfo.setException(ex);
			CrashReporter.reportCrash(mActionInfo, this);
		}
	}

	protected void onCreate_try(Bundle savedInstanceState) {

	}

	@Override
	@Deprecated
	protected final void onStart() {
		try {
			super.onStart();
			onStart_try();
		} catch (Exception ex) {
			ex.printStackTrace();
			if (activityInitIsError) {
				return;
			}
			activityInitIsError = true;
			mActionInfo.setException(ex);
			CrashReporter.reportCrash(mActionInfo, this);
		}
	}

	protected void onStart_try() throws Exception {
	}

	@Override
	@Deprecated
	protected final void onRestart() {
		try {
			super.onRestart();
			onRestart_try();
		} catch (Exception ex) {
			ex.printStackTrace();
			if (activityInitIsError) {
				return;
			}
			mActionInfo.setException(ex);
			activityInitIsError = true;
			CrashReporter.reportCrash(mActionInfo, this);
		}
	}

	protected void onRestart_try() throws Exception {
	}

	@Override
	@Deprecated
	protected final void onResume() {
		try {
			super.onResume();
			ActivityListener listener = getAppInterface();
			if (listener != null) {
				// release is called on every resume, before the subclass hook runs.
				listener.release();
			}
			onResume_try();
		} catch (Exception ex) {
			ex.printStackTrace();
			if (activityInitIsError) {
				return;
			}
			mActionInfo.setException(ex);
			activityInitIsError = true;
			CrashReporter.reportCrash(mActionInfo, this);
		}
	}

	protected void onResume_try() throws Exception {
	}

	@Override
	@Deprecated
	protected final void onPause() {
		try {
			super.onPause();
			onPause_try();
		} catch (Exception ex) {
			ex.printStackTrace();
			if (activityInitIsError) {
				return;
			}
			mActionInfo.setException(ex);
			CrashReporter.reportCrash(mActionInfo, this);
		}
	}

	protected void onPause_try() throws Exception {
	}

	@Override
	@Deprecated
	protected final void onStop() {
		try {
			super.onStop();
			onStop_try();
		} catch (Exception ex) {
			ex.printStackTrace();
			if (activityInitIsError) {
				return;
			}
			mActionInfo.setException(ex);
			CrashReporter.reportCrash(mActionInfo, this);
		}
	}

	protected void onStop_try() throws Exception {
	}

	@Override
	@Deprecated
	protected final void onDestroy() {
		try {
			// The inner try/finally makes super.onDestroy run even when applyPayload or
			// onDestroy_try throws; the framework throws if an activity skips it.
			try {
				ActivityListener listener = getAppInterface();
				if (listener != null) {
					listener.applyPayload(this);
				}
				onDestroy_try();
			} finally {
				super.onDestroy();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			if (activityInitIsError) {
				return;
			}
			mActionInfo.setException(ex);
			CrashReporter.reportCrash(mActionInfo, this);
		}
		// Drops the record at the end of destruction, so the setAction family must not be called
		// after this point.
		if (mActionInfo != null) {
			mActionInfo = null;
		}
	}

	protected void onDestroy_try() throws Exception {
	}

	@Override
	@Deprecated
	protected final void onNewIntent(Intent intent) {
		try {
			super.onNewIntent(intent);
			onNewIntent_try(intent);
		} catch (Exception ex) {
			ex.printStackTrace();
			// Reported whatever the value of activityInitIsError.
			mActionInfo.setException(ex);
			CrashReporter.reportCrash(mActionInfo, this);
		}
	}

	protected void onNewIntent_try(Intent intent) throws Exception {
	}

	@Override
	@Deprecated
	protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);
			onActivityResult_try(requestCode, resultCode, data);
		} catch (Exception ex) {
			ex.printStackTrace();
			mActionInfo.setException(ex);
			CrashReporter.reportCrash(mActionInfo, this);
		}
	}

	protected void onActivityResult_try(int requestCode, int resultCode, Intent data) throws Exception {
	}
}
