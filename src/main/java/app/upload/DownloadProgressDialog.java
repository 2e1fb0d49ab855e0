/*
 * Runs a single modal dialog that shows the progress and log of a data download. start binds the
 * activity and listener, shows the dialog, keeps the screen on and registers a local receiver.
 * onProgress then feeds percentages and text, which refreshView draws. Progress 100 is the success
 * state and 0 the error state; any other value means the download is still running. The exit
 * button hides the dialog and moves progress into a notification. The finish button reports the
 * result to the UploadListener, and dismiss resets all state and clears the singleton.
 */
package app.upload;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tornelor.R;
import com.tornelor.utils.FileUtils;
import com.tornelor.utils.NotificationBroadcastReceiver;
import com.tornelor.utils.NotificationHelper;

public class DownloadProgressDialog {
	private TextView exitButton, finishButton;
	private ProgressBar progressBar;
	private TextView progressText, messageView, statusView,scopeView, copyButton;
	/**
	 * Last reported percentage. refreshView and the finish button read 100 as success and 0 as
	 * failure.
	 */
	private int progress;
	/**
	 * Output appended by every non-path onProgress call, shown in the log view, and cleared by
	 * dismiss.
	 */
	private String logText = "";
	private ScrollView messageScroll;
	private AlertDialog dialog;
	private NotificationHelper notification;
	/**
	 * Set from the output line that contains "工程路径" and handed to the listener on success.
	 */
	private String dataPath = "";
	private Activity activity;
	private UploadListener callback;
	private NotificationBroadcastReceiver receiver;
	private IntentFilter filter;
	private boolean logExpanded = false;
	private static DownloadProgressDialog instance;
	private LinearLayout progressRow, stateLayout, progressLayout, doneLayout;
	private ImageView arrowIcon, stateIcon;

	/**
	 * Private so that instances come only from getInstance.
	 */
	private DownloadProgressDialog() {
	}
	private void keepScreenOn(){
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	/**
	 * Created lazily. dismiss sets instance back to null, so the first call after a dismiss builds
	 * a fresh object with empty views and state.
	 */
	public static DownloadProgressDialog getInstance() {
		if (instance == null) {
			synchronized (DownloadProgressDialog.class) {
				if (instance == null) {
					instance = new DownloadProgressDialog();
				}
			}

		}
		return instance;
	}
	private void allowScreenOff(){
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	}
	public Activity getActivity() {
		return activity;
	}

	/**
	 * Reports only whether a dialog object exists. After the exit button hides the dialog, the
	 * field is still set, so this stays true until dismiss.
	 */
	public boolean isShowing() {
		return this.dialog != null ? true : false;
	}

	/**
	 * Requires showDialog to have run, because dialog is dereferenced at once. A visible dialog is
	 * redrawn; a hidden one sends its state to the notification or the receiver.
	 */
	public void refreshView() {
		if (this.dialog.isShowing()) {
			// Views are changed only on the UI thread, so onProgress can be called from a worker
			// thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					messageView.setText(logText);
					Handler handler = new Handler();
					// Posted so the scroll runs after the new text has been laid out; scrolling at
					// once would use the old content height.
					handler.post(new Runnable() {
						@Override
						public void run() {
							messageScroll.fullScroll(ScrollView.FOCUS_DOWN);
						}
					});

					progressBar.setProgress(progress);
					progressText.setText(progress + "%");
					// Both final states swap the exit button for the finish button and release the
					// keep-screen-on flag.
					if (progress == 100 || progress == 0) {
						exitButton.setVisibility(View.GONE);
						finishButton.setVisibility(View.VISIBLE);
						allowScreenOff();
					}

					// On success the progress bar and log are hidden, the done layout is shown,
					// and the finish button reads "打开数据".
					if (progress == 100) {
						statusView.setText("数据下载完成");
						stateLayout.setVisibility(View.VISIBLE);
						copyButton.setVisibility(View.GONE);
						stateIcon.setImageResource(R.drawable.img_wancheng);
						progressLayout.setVisibility(View.GONE);
						messageScroll.setVisibility(View.GONE);
						doneLayout.setVisibility(View.VISIBLE);
						finishButton.setText("打开数据");
						allowScreenOff();
					}
					// On error the log and copy button stay visible so the user can share the
					// failure text; the finish button becomes a close button.
					if (progress == 0) {
						statusView.setText("数据下载出错");
						stateLayout.setVisibility(View.VISIBLE);
						copyButton.setVisibility(View.VISIBLE);
						finishButton.setVisibility(View.VISIBLE);
						progressLayout.setVisibility(View.GONE);
						doneLayout.setVisibility(View.VISIBLE);
						messageScroll.setVisibility(View.VISIBLE);
						stateIcon.setImageResource(R.drawable.img_chucuo);
						finishButton.setText("关 闭");
						allowScreenOff();
					}

				}
			});
		} else {
			// Dialog hidden: either final state sends a broadcast with action "aaaaa" to
			// NotificationBroadcastReceiver. Any other value updates the notification bar; for
			// example, progress 42 gives updateProgress(100, 42).
			if (progress == 100) {
				Intent intent = new Intent(activity,
						NotificationBroadcastReceiver.class);
				intent.setAction("aaaaa");
				intent.putExtra("try", "");
				activity.sendBroadcast(intent);
			} else if (progress == 0) {
				Intent intent = new Intent(activity,
						NotificationBroadcastReceiver.class);
				intent.setAction("aaaaa");
				intent.putExtra("try", "");
				activity.sendBroadcast(intent);
			} else {
				// notification is set only by the exit button, which is the only path that hides
				// the dialog without dismiss.
				this.notification.updateProgress(100, progress);
			}

		}
	}

	public void showDialog() {
		// Removes any background-progress notification, so the dialog and the notification are not
		// both shown.
		if (notification != null) {
			notification.cancelNotification();
		}
		View contentView = LayoutInflater.from(activity).inflate(
				R.layout.dialog_down_data, null);
		exitButton = contentView
				.findViewById(R.id.dialog_exit);
		finishButton = contentView
				.findViewById(R.id.dialog_finish);
		progressBar = contentView.findViewById(R.id.down_data_progress);
		progressText = contentView
				.findViewById(R.id.download_progress_bar_bit_tv);
		statusView = contentView
				.findViewById(R.id.download_status_message);
		messageScroll = contentView
				.findViewById(R.id.dowm_message_scrollView);
		messageView = contentView.findViewById(R.id.down_message);
        TextView tvDownProgress = contentView
				.findViewById(R.id.tv_down_progress);
        progressRow=contentView.findViewById(R.id.linear_progress);
		scopeView=contentView.findViewById(R.id.download_scope_message);
        arrowIcon=contentView.findViewById(R.id.iv_jiantou);
        stateLayout=contentView.findViewById(R.id.linear_down_state);
        copyButton=contentView.findViewById(R.id.download_bottom_copy_btn);
        TextView tvDownProgressHint=contentView.findViewById(R.id.download_progress_title_tv);
		stateIcon = contentView.findViewById(R.id.iv_down_state);
		progressLayout = contentView.findViewById(R.id.ll_down_progress);
		doneLayout =contentView.findViewById(R.id.ll_down_state) ;

        ActivityRegistry.getInstance().getActivityClass();
		copyButton.setOnClickListener(this.clickListener);
		progressRow.setOnClickListener(this.clickListener);
		// Creates the persistent notification once (id 1023), with a content intent that
		// broadcasts to NotificationBroadcastReceiver. Later exits reuse it.
		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				if (notification == null) {
					notification = new NotificationHelper(activity,
							"进入后台下载", "下载数据", "下载数据", null);
					notification.setPersistent(true);
					notification.setAutoCancel(false);
					notification.clearDefaults();
					Intent push1 = new Intent(activity,
							NotificationBroadcastReceiver.class);
					push1.putExtra("try", "");
					PendingIntent pIntent2 = PendingIntent.getBroadcast(
							activity, 0, push1,
							PendingIntent.FLAG_UPDATE_CURRENT);
					notification.builder.setContentIntent(pIntent2);
					notification.showNotification(1023);
				}
				notification.updateProgress(100, 0);
				// The dialog is now hidden, so refreshView takes its notification branch. At 42%
				// the bar shows 42; at 0 or 100 the broadcast is sent.
				refreshView();
			}
		});

		finishButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// On success the listener receives "下载成功%%" followed by dataPath, e.g.
				// "下载成功%%/a/b".
				if (progress == 100) {
					callback.onInfo("下载成功%%" + dataPath, null);
				}
				if (progress == 0) {
					// A log that contains the login-failure text is reported with that text as the
					// second argument, so the listener can tell it apart from other errors.
					if(logText.contains("用户名或密码错误")) {
						callback.onError(logText, "用户名或密码错误");
					}
					else {
						callback.onError(logText, null);
					}
				}
				dismiss();
			}
		});
		AlertDialog.Builder adb = new AlertDialog.Builder(activity);
		// Not cancelable by back press or by touching outside, so the dialog closes only through
		// its buttons.
		adb.setView(contentView).setCancelable(false);
		dialog = adb.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		// Window changes are applied after show(). The width is integer-divided first: a 1080 px
		// screen gives 1080/5*4 = 864 px.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		int width=getActivity().getResources().getDisplayMetrics().widthPixels/5*4;
		dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * output must be non-null. A line that contains "工程路径" must also contain "%%": the part after
	 * the first "%%" becomes dataPath, and progress and log stay unchanged. For example,
	 * "工程路径%%/x/y" gives "/x/y".
	 */
	public void onProgress(int progress_, String output) {
		if (output.contains("工程路径")) {
			dataPath = output.split("%%")[1];
		} else {
			progress = progress_;
			// Appended with no separator, so the caller supplies any line breaks.
			logText += output;
			refreshView();
		}

	}

	/**
	 * The activity must be set before showDialog, which inflates views with it, and before
	 * keepScreenOn, which uses its window.
	 */
	public void start(Activity activity_, UploadListener callback) {
		this.callback = callback;
		this.activity = activity_;
		showDialog();
		keepScreenOn();
		this.receiver = new NotificationBroadcastReceiver();
		// 新建IntentFilter
		this.filter = new IntentFilter();
		// 添加接收的Action
		this.filter.addAction("aaaaa");
		// 注册接受广播
		LocalBroadcastManager.getInstance(activity.getApplicationContext())
				.registerReceiver(this.receiver, this.filter);
	}

	/**
	 * Shared by the copy button and the progress row, and dispatched on view id.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v.getId() == R.id.download_bottom_copy_btn) {
				FileUtils.shareErrorMessage(activity, messageView.getText()
                        .toString());
            }
			else if(v.getId()==R.id.linear_progress){
                // Each tap on the progress row flips the log between shown and hidden and swaps
                // the arrow icon to match.
                logExpanded=!logExpanded;
                if(logExpanded){
                    messageScroll.setVisibility(View.VISIBLE);
                    arrowIcon.setImageResource(R.drawable.ic_showlog_shousuo);
                }else{
                    messageScroll.setVisibility(View.GONE);
                    arrowIcon.setImageResource(R.drawable.ic_showlog_xianshi);
                }
            }
		}
	};

	/**
	 * Resets progress, log and path, and clears the singleton so the next getInstance starts
	 * fresh. The receiver is unregistered only if start registered it, and activity must still be
	 * set.
	 */
	public void dismiss() {

		if (this.dialog != null) {
			if (this.dialog.isShowing()) {
				this.dialog.dismiss();
			}
			this.dialog = null;
		}
		instance = null;
		this.progress = 0;
		this.logText = "";
		this.dataPath = "";
		if (this.filter != null && this.receiver != null) {
			LocalBroadcastManager.getInstance(activity.getApplicationContext())
					.unregisterReceiver(this.receiver);
			this.receiver = null;
			this.filter = null;
		}
	}

	/**
	 * Replaces the activity used for later UI work, broadcasts and receiver removal.
	 */
	public void setActivity(Activity activity_) {
		this.activity = activity_;
	}
	/**
	 * Posts to the view's queue so any thread can call it, but showDialog must already have
	 * created scopeView.
	 */
	public void setScopeText(String message) {
		scopeView.post(new Runnable() {
			@Override
			public void run() {
				scopeView.setText(message);
			}
		});

	}

}
