/*
 * Shows a dialog-styled activity after a crash, where the user can read the saved crash log, type
 * a description and submit both, or leave. start packs the log directory, log file name, end type
 * and hint text into the intent. onCreate sizes the window, reads those extras and calls
 * initViews, which wires the buttons to the shared clickListener. The end type string decides how
 * leaving works: "ENDTYPEFINISH" only finishes this activity, while "ENDTYPEEXIT" or any other
 * value ends the process. The dialog field holds the current progress dialog so that later steps
 * can dismiss it.
 */
package com.calvira.dradavo.error;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;

import com.calvira.R;
import com.calvira.dradavo.error.report.CrashLogUploader;
import com.calvira.dradavo.location.ActivityListener;
import com.calvira.dradavo.util.AppInstaller;
import cn.dradavo.mapzone.helper2.FileUtils;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class CrashDialog extends Activity
{
	/**
	 * Default until onCreate copies the ENDTYPENAME extra over it; exitApp and sendFeedbackTask
	 * branch on this value.
	 */
	private String endType = "ENDTYPEEXIT";
	private String logPath;
	private String logFileName;
	/**
	 * Text from the HINT_MSG extra; when it is empty, contentView keeps the text from the layout.
	 */
	private String hintMsg;
	private EditText feedbackInput;
	/**
	 * Latest progress dialog, either "reading log" or "sending log"; the load and send steps
	 * dismiss whichever one is held here.
	 */
	private AlertDialog dialog;
	private NestedScrollView scrollView;
	private TextView errorView;
	/**
	 * True while the log area is shown; toggleErrorLog flips it before acting on it.
	 */
	private boolean logVisible;
	/**
	 * Cached log text; while it is empty, showing the log reads the file again.
	 */
	private String logContent = "";
	private TextView contentView, openLogView, exitView;
	private ImageView closeView;

	@Override
	public void onBackPressed() {
		// After the default back handling, exitApp applies the end type, so back acts like the
		// exit button.
		super.onBackPressed();
		exitApp();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		try
		{
			WindowManager.LayoutParams params = getWindow().getAttributes();
			DisplayMetrics dm = getResources().getDisplayMetrics();
			// The window takes 70% of the screen width, e.g. a 1080 px wide screen gives 756 px.
			params.width = (int) (dm.widthPixels * 0.7f);
			getWindow().setAttributes(params);
			setContentView(R.layout.activity_crash_upload_dialog);
			// Touching outside does not close the activity, so the user has to pick one of its
			// buttons.
			setFinishOnTouchOutside(false);

			Intent intent = getIntent();
			String _endType = intent.getStringExtra("ENDTYPENAME");
			endType = _endType;

			logPath = intent.getStringExtra("LOG_PATH");
			hintMsg = intent.getStringExtra("HINT_MSG");
			logFileName = intent.getStringExtra("LOG_FILE_NAME");

			initViews();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key-down event is consumed here and not passed on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return true;
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Ends the whole app. If the application implements ActivityListener, it receives this
	 * activity through attachContext. On API 16 and later, the activities in this task's affinity
	 * are finished. The process then exits with status 1, and killProcess runs only if System.exit
	 * returns.
	 */
	private void exitProcess()
	{
		final Context context = getApplicationContext();
		if (context instanceof Application)
		{
			Application application = (Application) context;
			if (application instanceof ActivityListener)
			{
				((ActivityListener) application).attachContext(this);//调用监听类的附加上下文
			}
		}
		//系统版本不低于 API 16 时，调用finishAffinity()结束activity
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			finishAffinity();
		}
		System.exit(1);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	private void initViews()
	{
		closeView = (ImageView) findViewById(R.id.iv_close);
		exitView = (TextView) findViewById(R.id.cash_exit);
		exitView.setOnClickListener(clickListener);
		closeView.setOnClickListener(clickListener);

		// The exit button label follows the end type; any other value keeps the label from the
		// layout.
		switch (endType)
		{
			case "ENDTYPEFINISH":
				exitView.setText("\u5173\u95ED"); //关闭
				break;
			case "ENDTYPEEXIT":
				exitView.setText("\u9000\u51fa\u5e94\u7528"); //退出应用
				break;
		}

		findViewById(R.id.cash_restart).setOnClickListener(clickListener);
		findViewById(R.id.linear_OpenLog).setOnClickListener(clickListener);

		feedbackInput = (EditText) findViewById(R.id.edt_input_record);
		contentView = (TextView) findViewById(R.id.txtContent);
		openLogView = (TextView) findViewById(R.id.txtOpenLog);
		LinearLayout openLogLayout = (LinearLayout) findViewById(R.id.linear_OpenLog);
		scrollView = (NestedScrollView) findViewById(R.id.scrollErrorContent);
		errorView = (TextView) findViewById(R.id.txtErrorContent);

		// Set to true so that the toggle below flips it to false, and the log starts hidden
		// without reading the file.
		logVisible = true;
		toggleErrorLog();

		TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtTitle.setText(AppInstaller.getAppName(this));

		if (!TextUtils.isEmpty(hintMsg))
		{
			contentView.setText(hintMsg);
		}
	}

	/**
	 * 显示或隐藏错误信息
	 */
	private void toggleErrorLog()
	{
		// Flip first, then show or hide. Showing reads the file only when logContent is empty, and
		// puts up a "reading log" dialog that loadLogContent dismisses once the text is in place.
		// Hiding only collapses the scroll view and keeps the cached text.
		logVisible = !logVisible;
		if (logVisible)
		{
			scrollView.setVisibility(View.VISIBLE);
			openLogView.setText("\u9690\u85cf\u9519\u8bef\u4fe1\u606f"); //隐藏错误信息
			if (!TextUtils.isEmpty(logContent))
			{
				return;
			}
			dialog = DialogUtils.showMessageDialogOptional(CrashDialog.this,
					AppInstaller.getAppName(CrashDialog.this),
					"\u6b63\u5728\u8bfb\u53d6\u65e5\u5fd7", //正在读取日志
					true, new DialogUtils.ClickHandler() {
						@Override
						public void onClickListener_try(View v,
								Dialog dialog) throws Exception {
							dialog.dismiss();
						}
					});
			loadLogContent();
		}
		else
		{
			scrollView.setVisibility(View.GONE);
			openLogView.setText("\u663e\u793a\u9519\u8bef\u4fe1\u606f"); //显示错误信息
		}
	}

	private void restartApp()
	{
		// Launch intent of this app's own package, started with NEW_TASK plus CLEAR_TOP so that
		// any activities above the launcher activity are removed.
		Intent i = getBaseContext().getPackageManager()
				.getLaunchIntentForPackage(getBaseContext().getPackageName());
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);

		// With ENDTYPEEXIT the process is ended right after startActivity; with ENDTYPEFINISH only
		// this activity closes.
		exitApp();
	}

	/**
	 * Shared by the four buttons and dispatched by view id. Exit follows the end type, and the
	 * close icon only finishes this activity. Restart shows a "sending log" dialog and starts
	 * sendFeedbackTask. The log link toggles the log view.
	 */
	View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			try
			{
				int id = v.getId();
				if (id == R.id.cash_exit)//	退出应用
				{
					exitApp();
				}
				else if (id == R.id.iv_close)
				{
					finish();
				}
				else if (id == R.id.cash_restart)
				{
					dialog = DialogUtils.showMessageDialogOptional(
							CrashDialog.this,
							AppInstaller.getAppName(CrashDialog.this),

							"\u6b63\u5728\u53d1\u9001\u65e5\u5fd7", //正在发送日志
							true, new DialogUtils.ClickHandler() {
								@Override
								public void onClickListener_try(View v,
										Dialog dialog) throws Exception {
									dialog.dismiss();
								}
							});

					// AsyncTask.execute runs the upload on a background thread, so the UI thread
					// is not held while the dialog shows.
					AsyncTask.execute(sendFeedbackTask);
				}
				else if (id == R.id.linear_OpenLog)
				{
					toggleErrorLog();
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	};

	Runnable sendFeedbackTask = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				// Runs off the UI thread. The typed description is trimmed and sent together with
				// the file at logPath + logFileName.
				String feeBackContent = feedbackInput.getText().toString()
						.trim();

				MzLog.logDebug("feeBackContent:" + feeBackContent);

				boolean success = new CrashLogUploader().upload(true,
						feeBackContent, logPath + logFileName, CrashDialog.this);

				// The result toast is posted to the UI thread and shown only while a progress
				// dialog is held.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (dialog != null)
						{
							dialog.dismiss();

							if (success)
							{
								Toast.makeText(CrashDialog.this,
										"\u63d0\u4ea4\u6210\u529f", //提交成功
										Toast.LENGTH_SHORT).show();
							}
							else
							{
								Toast.makeText(
										CrashDialog.this,
										"\u63d0\u4ea4\u5931\u8d25\uff0c\u8bf7\u8054\u7cfb\u6280\u672f\u652f\u6301\u4eba\u5458\u3002", //提交失败，请联系技术支持人员。
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
				// This runs whether or not the upload succeeded, and it does not wait for the
				// toast. The app is relaunched for ENDTYPEEXIT or an unknown type, and this
				// activity is finished for ENDTYPEFINISH.
				if ("ENDTYPEEXIT".equals(endType))
				{
					restartApp();
				}
				else if ("ENDTYPEFINISH".equals(endType))
				{
					finish();
				}
				else
				{
					restartApp();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};

	/**
	 * Reads the crash log into errorView. run() executes the callable on the calling thread, so
	 * get() returns at once with the file text, or "" when reading fails.
	 */
	private void loadLogContent() {
		Callable<String> call = new Callable<String>() {
			@Override
			public String call() throws Exception {
				String errorInfoFilePath = "";
				try {
					errorInfoFilePath = logFileName;
					// logFileName may already be a full path, and only a bare name is joined with
					// logPath, e.g. "/logs/" + "crash-a.mzlog" gives "/logs/crash-a.mzlog". No
					// separator is added between the two parts.
					if (!(logFileName.contains(logPath))) {
						errorInfoFilePath = logPath + logFileName;
					}
					File errorInfoFile = new File(errorInfoFilePath);
					String errorInfo = FileUtils.readFile(errorInfoFile);
					return errorInfo;
				} catch (Exception e) {
					e.printStackTrace();
				}
				return "";
			}
		};
		FutureTask<String> future = new FutureTask<>(call);
		future.run();
		try {
			final String logInfo = future.get();
			// When called from the UI thread, runOnUiThread runs this at once and closes the
			// "reading log" dialog.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (dialog != null) {
						dialog.dismiss();
					}
				}
			});
			// An empty result is cached as empty, so the next time the log is shown the file is
			// read again.
			logContent = logInfo;
			errorView.setText(logInfo);
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only ENDTYPEFINISH closes just this screen; ENDTYPEEXIT and any other value, including null,
	 * end the process.
	 */
	private void exitApp() {
		if ("ENDTYPEEXIT".equals(endType)) {
			exitProcess();
		} else if ("ENDTYPEFINISH".equals(endType)) {
			finish();
		} else {
			exitProcess();
		}
	}

	/**
	 * NEW_TASK lets callers that are not activities start this screen. LOG_PATH is the same log
	 * directory CrashReporter writes into, so logFileName can be a bare name.
	 */
	public static final void start(Context context, String logFileName, String endTypeName, String hintMsg) {
		Intent intent = new Intent(context, CrashDialog.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("ENDTYPENAME", endTypeName);
		intent.putExtra("LOG_FILE_NAME", logFileName);
		intent.putExtra("HINT_MSG", hintMsg);
		String logPath = MapSettings.getInstanceNoContext().getLogDir();
		intent.putExtra("LOG_PATH", logPath);
		context.startActivity(intent);
	}

}
