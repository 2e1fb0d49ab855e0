/*
 * Shows a modal progress-and-log dialog for uploading project data, and starts background
 * OperationTask jobs that drive one shared ProjectDataSync. Each job swaps that object's listener
 * so its events reach the right screen. The three upload methods inflate the layout, store the
 * view references and context in fields, and only then execute the task, so the listeners,
 * logHandler and the showUpload methods may touch views only after one of them has run. The three
 * download methods show nothing here; their events go through downloadListener to the
 * DownloadProgressDialog singleton. Each upload dialog's exit button cancels the uploader and uses
 * dataPercent and totalPercent to decide whether to report success to the caller's listener.
 */
package app.upload;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calvira.dradavo.task.OperationCallback;
import com.calvira.dradavo.task.OperationTask;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.view.DialogUtils;
import com.tornelor.UploadConfig;
import com.tornelor.R;
import com.tornelor.utils.DataConstants;
import com.tornelor.utils.FileUtils;

import app.upload.model.AttachmentPackage;
import app.upload.model.UploadFileList;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataUploadDialog {
  TextView message;
  ScrollView messageScroll;
  TextView exitButton;
  TextView copyButton;
  TextView feedbackButton;
  TextView photoProgressText;
  ProgressBar dataProgress;
  TextView dataProgressText;
  TextView totalProgressText;
  ProgressBar totalProgress;
  TextView scopeMessage;
  LinearLayout progressLayout;
  LinearLayout uploadStateLayout;
  ImageView uploadStateIcon;
  TextView uploadStatusText;
  LinearLayout photoResultLayout;
  TextView photoResultText;
  private LinearLayout dataProgressLayout;
  private LinearLayout expandLayout;
  private ImageView arrowIcon;
  ProgressBar adjunctProgress;
  AlertDialog dialog;
  /**
   * Takes the string stored under the key "message" in any what == 2 message, appends it to the
   * log, and then switches the dialog to its error state. It is bound to the Looper of the thread
   * that ran the constructor.
   */
  public Handler logHandler;
  /**
   * Created once per dialog from projectName. Every task calls setListener on it before starting
   * work, and every exit button sets its cancelled flag.
   */
  private ProjectDataSync uploader;
  UploadListener resultListener;
  Context context;
  private Class<? extends Activity> feedbackActivity;
  /**
   * Whether the log is shown in the two new-layout dialogs; bottomButtonListener toggles it.
   * adjunctExpanded plays the same part for the attachment-only dialog, so the two flags never
   * affect each other.
   */
  private boolean expanded = false;
  /**
   * Each upload method resets dataPercent and totalPercent to 0, so a 100 left over from an
   * earlier run cannot make the exit button report success.
   */
  int dataPercent;
  int adjunctPercent;
  int totalPercent;
  private boolean adjunctExpanded = false;
  /**
   * One click handler that dispatches on view id. The two new-layout upload methods attach it to
   * the copy button and the expand row.
   */
  private View.OnClickListener bottomButtonListener;
  private UploadListener logListener;
  private UploadListener uploadListener;
  private UploadListener downloadListener;

  /**
   * Builds only the listeners, the handler and the uploader; every view field stays null until an
   * upload method inflates a layout. The no-argument Handler constructor binds to the current
   * thread's Looper, so this must run on a thread that has one, normally the main thread.
   */
  public DataUploadDialog(UploadListener listener, String projectName)
  {
    // created but not kept
    new ReentrantLock();
    this.bottomButtonListener = new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // Reads the log text at click time, so it shares whatever has been appended so far.
        if (view.getId() == R.id.download_bottom_copy_btn) {
          FileUtils.shareErrorMessage(DataUploadDialog.this.context, DataUploadDialog.this.message.getText().toString());
        }
        else if (view.getId() == R.id.download_bottom_question_feedback_btn) {
          // The feedback activity class is looked up on each click, not cached at construction.
          DataUploadDialog.this.feedbackActivity = ActivityRegistry.getInstance().getActivityClass();
          Intent intent = new Intent(DataUploadDialog.this.context, DataUploadDialog.this.feedbackActivity);
          DataUploadDialog.this.context.startActivity(intent);
        }
        else {
          if (view.getId() == R.id.linear_up_progress) {
            // Each click flips the flag, so the log and the arrow icon alternate between shown and
            // hidden.
            DataUploadDialog.this.expanded = (!DataUploadDialog.this.expanded);
            if (DataUploadDialog.this.expanded) {
              DataUploadDialog.this.messageScroll.setVisibility(View.VISIBLE);
              DataUploadDialog.this.arrowIcon.setImageResource(R.drawable.ic_showlog_shousuo);
            }
            else {
              DataUploadDialog.this.messageScroll.setVisibility(View.GONE);
              DataUploadDialog.this.arrowIcon.setImageResource(R.drawable.ic_showlog_xianshi);
            }
          }
        }      }
      
    };
    // Both listeners receive this instance, so they can reach the views and percent fields that
    // the upload methods set.
    this.logListener = new AttachmentProgressListener(this);
    this.uploadListener = new DataProgressListener(this);
    // Used by the three download methods. It writes nothing to this dialog and forwards to the
    // DownloadProgressDialog singleton, which must already have been started.
    this.downloadListener = new UploadListener()
    {
      @Override
      public void onInfo(String info, Object data)
      {
      }

      @Override
      public void onProgress(int p, String message, Object scopeInfo)
      {
        // Scope info only updates the scope label; the message is still passed on below.
        if (scopeInfo != null) {
          DataUploadDialog.this.handleScopeMessage(scopeInfo);
        }
        // A newline is added to non-empty messages so successive lines stay separate. Messages
        // containing the project-path text are passed on unchanged.
        if ((!TextUtils.isEmpty(message)) && (!message.contains("工程路径"))) {
          message = message+ "\n";
        }
        DownloadProgressDialog.getInstance().onProgress(p, message);
      }

      @Override
      public void onError(String message, Object o)
      {
        if (!TextUtils.isEmpty(message)) {
          message = message+"\n";
        }
        // Errors are shown with progress 0, and the saved value under DELETE_PROJECT_PATH_KEY is
        // overwritten with an empty string.
        DownloadProgressDialog.getInstance().onProgress(0, message);
        MapSettings.getInstanceNoContext().saveString(DataConstants.DELETE_PROJECT_PATH_KEY, "");
      }
    };
    this.logHandler = new Handler()
    {
      @SuppressLint({"HandlerLeak"})
      @Override
      public void handleMessage(Message msg)
      {
        // Only what == 2 is acted on; any other message goes straight to the base class.
        if (msg.what == 2) {
          String line = msg.getData().getString("message");
          // The new line is always preceded by a newline, so a log that starts empty gets an empty
          // first line.
          DataUploadDialog.this.message.setText(DataUploadDialog.this.message.getText().toString() + "\n" + line);
          // Scrolling to the bottom so the newest line stays visible.
          DataUploadDialog.this.messageScroll.fullScroll(View.FOCUS_DOWN);
          // Every line delivered here switches the dialog to the error state, so sending any line
          // through this handler marks the upload as failed.
          DataUploadDialog.this.showUploadError();
        }
        super.handleMessage(msg);
      }
    };
    this.resultListener = listener;
    this.uploader = new ProjectDataSync(projectName);
  }

  /**
   * Hides the progress area and the log, shows the finished icon and text, relabels exit as close
   * and lets the screen sleep again. An upload method must have run first, because this uses the
   * inflated views and the Activity context.
   */
  final void showUploadSuccess()
  {
    this.progressLayout.setVisibility(View.GONE);
    this.uploadStateLayout.setVisibility(View.VISIBLE);
    this.uploadStateIcon.setImageResource(R.drawable.img_wancheng);
    this.uploadStatusText.setText("数据上传完成");
    this.messageScroll.setVisibility(View.GONE);
    this.exitButton.setText("关 闭");
    allowScreenSleep();
  }

  /**
   * Unlike the success state, keeps the log visible and shows the copy and exit buttons, so the
   * error text can be read and shared.
   */
  final void showUploadError()
  {
    this.progressLayout.setVisibility(View.GONE);
    this.copyButton.setVisibility(View.VISIBLE);
    this.exitButton.setVisibility(View.VISIBLE);
    this.uploadStateLayout.setVisibility(View.VISIBLE);
    this.uploadStateIcon.setImageResource(R.drawable.img_chucuo);
    this.uploadStatusText.setText("数据上传出错");
    this.messageScroll.setVisibility(View.VISIBLE);
    this.exitButton.setText("关 闭");
    allowScreenSleep();
  }

  /**
   * Returns the piece after the first dash when the scope marker text is present, else null.
   * Example: a marked string ending in ",-12-x" splits on every dash into three pieces and gives
   * "12". A marked string with no dash throws ArrayIndexOutOfBoundsException, and a null argument
   * throws NullPointerException.
   */
  final String extractScopeId(Object scopeInfo)
  {
    if (scopeInfo.toString().contains("上传数据弹框数据范围,")) {
      return scopeInfo.toString().split("-")[1];
    }
    return null;
  }

  /**
   * Runs uploader.requestProjectDataCreate in the background with a fresh random request id and
   * shows progress in the DownloadProgressDialog singleton. context is cast to Activity, so any
   * other Context throws ClassCastException. this.context is not set here.
   */
  public void downloadWithParams(final String projectId, final String codeWord, 
          final String projectName, final Map<String, Object> params, Context context)
  {
    OperationTask downloadTask = new OperationTask(context, "", false, new OperationCallback()
    {
      @Override
      public Object doingOperate()
              throws Exception
      {
        // The listener is set inside the background job, just before the call, so this job's
        // events go to downloadListener even if another job changed the listener earlier.
        DataUploadDialog.this.uploader.setListener(DataUploadDialog.this.downloadListener);
        // A new random id is made for each call.
        String requestId = UUID.randomUUID().toString();
        DataUploadDialog.this.uploader.requestProjectDataCreate(projectId, codeWord, projectName, requestId, params);
        return null;
      }

      @Override
      public void resultCancel( Context context)
              throws Exception
      {
      }

      @Override
      public boolean resultOperate(Context context, Object result)
              throws Exception
      {
        return false;
      }
    })
    {
      @Override
      public boolean isErrorHandled(Exception e)
              throws Exception
      {
        // Any exception from the job appears as an error line in the progress dialog, with the
        // exception's toString appended.
        DataUploadDialog.this.downloadListener.onError("下载数据时遇到未知错误，导致下载失败:"+e.toString(), null);
        return true;
      }
    };
    // Started before the task executes, so the dialog is in place before the background job can
    // send it events.
    DownloadProgressDialog.getInstance().start((Activity)context, this.resultListener);
    // The task's own progress display is turned off; DownloadProgressDialog shows progress
    // instead.
    downloadTask.setShowProgress(false);
    downloadTask.execute(new Void[0]);
  }

  /**
   * Clearing the flag undoes keepScreenOn. Casts context to Activity.
   */
  private void allowScreenSleep()
  {
    ((Activity)this.context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

/**
 * Uploads incremental project data under a titled dialog. The order of steps matters: the percents
 * are reset and the views bound before the task executes, because the listeners write to those
 * fields.
 */
public void uploadWithScopes(final String projectId, final String projectName, 
          final String userCode, Context context, final String userName, 
          final UploadConfig serverCode, final List<UploadFileList> uploadResults)
  {
    // Stored for keepScreenOn, allowScreenSleep and the click handlers, all of which need it to be
    // an Activity.
    this.context = context;
    this.dataPercent = 0;
    this.totalPercent = 0;
    OperationTask syncTask = new OperationTask(context, "", false, new OperationCallback()
    {
      @Override
      public Object doingOperate()
              throws Exception
      {
        DataUploadDialog.this.uploader.setListener(DataUploadDialog.this.uploadListener);

        String requestId = UUID.randomUUID().toString();

        // The seventh argument is null here; uploadWithScopesAndTag passes userCode in that slot.
        DataUploadDialog.this.uploader.uploadIncrementData(projectId, projectName, userCode, requestId, userName, serverCode, null, uploadResults);
        return null;
      }

      @Override
      public void resultCancel(Context context)
              throws Exception
      {
      }

      @Override
      public boolean resultOperate(Context context, Object result)
              throws Exception
      {
        return false;
      }
    }){
      @Override
      public boolean isErrorHandled(Exception e)
              throws Exception
      {
        DataUploadDialog.this.uploadListener.onError("数据上传时遇到未知错误，导致上传失败:"+e.toString(), null);
        return true;
      }
    };
    // Every lookup below must succeed in dialog_up_data_new, because the handler and the
    // showUpload methods dereference these fields without null checks.
    LayoutInflater inflater = LayoutInflater.from(context);
    View dialogView = inflater.inflate(R.layout.dialog_up_data_new, null);
    this.message = (TextView)dialogView.findViewById(R.id.up_message);
    TextView title = (TextView)dialogView.findViewById(R.id.dialog_adjunct_title);
    this.dataProgress = ((ProgressBar)dialogView.findViewById(R.id.dialog_data_progress));
    this.dataProgressText = ((TextView)dialogView.findViewById(R.id.upload_data_progress_tv));
    this.adjunctProgress = ((ProgressBar)dialogView.findViewById(R.id.dialog_adjunct_progress));
    this.photoProgressText = ((TextView)dialogView.findViewById(R.id.upload_photo_progress_tv));
    this.messageScroll = ((ScrollView)dialogView.findViewById(R.id.up_message_scrollView));

    this.totalProgressText = ((TextView)dialogView.findViewById(R.id.upload_total_progress_tv));
    this.totalProgress = ((ProgressBar)dialogView.findViewById(R.id.dialog_total_progress));

    this.arrowIcon = ((ImageView)dialogView.findViewById(R.id.iv_jiantou));
    this.scopeMessage = ((TextView)dialogView.findViewById(R.id.upload_scope_message));

    this.progressLayout = ((LinearLayout)dialogView.findViewById(R.id.ll_upload_progress));
    this.uploadStateLayout = ((LinearLayout)dialogView.findViewById(R.id.ll_upload_data_state));
    this.uploadStateIcon = ((ImageView)dialogView.findViewById(R.id.iv_up_state));
    this.uploadStatusText = ((TextView)dialogView.findViewById(R.id.upload_status_message));

    LinearLayout dataStateLayout = (LinearLayout)dialogView.findViewById(R.id.ll_upload_data_result);
    this.photoResultLayout = ((LinearLayout)dialogView.findViewById(R.id.ll_upload_photo_result));
    TextView dataResultText = (TextView)dialogView.findViewById(R.id.tv_upload_data_result);
    this.photoResultText = ((TextView)dialogView.findViewById(R.id.tv_upload_photo_result));

    this.exitButton = ((TextView)dialogView.findViewById(R.id.dialog_exit));
    this.copyButton = ((TextView)dialogView.findViewById(R.id.download_bottom_copy_btn));
    this.feedbackButton = ((TextView)dialogView.findViewById(R.id.download_bottom_question_feedback_btn));
    this.expandLayout = ((LinearLayout)dialogView.findViewById(R.id.linear_up_progress));

    // Copy and expand share bottomButtonListener, which tells them apart by view id.
    this.copyButton.setOnClickListener(this.bottomButtonListener);
    this.expandLayout.setOnClickListener(this.bottomButtonListener);

    this.exitButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // The upload is flagged as cancelled before the dialog closes, whatever its progress.
        DataUploadDialog.this.uploader.setCancelled(true);
        DataUploadDialog.this.dialog.dismiss();
        // Success is reported only when dataPercent and totalPercent have both reached 100.
        if ((DataUploadDialog.this.dataPercent == 100) && (DataUploadDialog.this.totalPercent == 100)) {
          String messageText = DataUploadDialog.this.message.getText().toString();
          // Skipped only when the log contains both the no-increment text and the zero-attachments
          // text; if either is missing, onInfo fires. Example: an empty increment with 3
          // attachments uploaded still reports success.
          if ((!messageText.contains("没有需要上传的数据增量")) || (!messageText.contains("共上传附件0个"))) {
            DataUploadDialog.this.resultListener.onInfo("上传成功", null);
          }
        }
      }
    });
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    // Not cancelable, and setCanceledOnTouchOutside(false) below blocks taps outside it, so only
    // the exit button closes the dialog.
    builder.setView(dialogView).setCancelable(false).setTitle("数据上传");
    this.dialog = builder.create();
    this.dialog.setCanceledOnTouchOutside(false);
    this.dialog.show();
    // The window background is set after show, so only the layout's own background is drawn.
    this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    // Called after context has been stored, which its Activity cast needs.
    keepScreenOn();
    // The width is four fifths of the screen, divided first in integer math: 1080 px gives 1080 /
    // 5 = 216, then 864; 1084 px also gives 864.
    int p = context.getResources().getDisplayMetrics().widthPixels / 5 * 4;
    this.dialog.getWindow().setLayout(p, ViewGroup.LayoutParams.WRAP_CONTENT);
    syncTask.setShowProgress(false);
    // Executed last, once every field the listeners use is bound.
    syncTask.execute(new Void[0]);
  }

  /**
   * Creates a project from a mission in the background through createProjectByMission and reports
   * through downloadListener to DownloadProgressDialog. context must be an Activity.
   */
  public void downloadData(String projectid, String userid, String projectname, Context context, AttachmentPackage attachmentPackage)
  {
    OperationTask downloadTask = new OperationTask(context, "", false, new OperationCallback()
    {
      @Override
      public Object doingOperate()
              throws Exception
      {
        DataUploadDialog.this.uploader.setListener(DataUploadDialog.this.downloadListener);
        DataUploadDialog.this.uploader.createProjectByMission(projectid, userid, attachmentPackage);
        return null;
      }

      @Override
      public void resultCancel(Context  context)
              throws Exception
      {
      }

      @Override
      public boolean resultOperate(Context context, Object result)
              throws Exception
      {
        return false;
      }
    }){
      @Override
      public boolean isErrorHandled(Exception e)
              throws Exception
      {
        DataUploadDialog.this.downloadListener.onError("下载数据时遇到未知错误，导致下载失败:"+e.toString(), null);
        return true;
      }
    };
    DownloadProgressDialog.getInstance().start((Activity)context, this.resultListener);
    downloadTask.setShowProgress(false);
    downloadTask.execute(new Void[0]);
  }

  /**
   * Same flow as downloadData, but calls createProjectByScheme. The call puts projectId before
   * userId, unlike this method's parameter order.
   */
  public void downloadWithFields(final String userId, Context context, final String projectName, final String schemeId, final String schemeName, final String scopeCode, final String projectId)
  {
    OperationTask downloadTask = new OperationTask(context, "", false, new OperationCallback()
    {
      @Override
      public Object doingOperate()
              throws Exception
      {
        DataUploadDialog.this.uploader.setListener(DataUploadDialog.this.downloadListener);
        DataUploadDialog.this.uploader.createProjectByScheme(projectId, userId, projectName, schemeId, schemeName, scopeCode);
        return null;
      }

      @Override
      public void resultCancel(Context context)
              throws Exception
      {
      }

      @Override
      public boolean resultOperate(Context context, Object result)
              throws Exception
      {
        return false;
      }
    })
    {
      @Override
      public boolean isErrorHandled(Exception e)
              throws Exception
      {
        DataUploadDialog.this.downloadListener.onError("下载数据时遇到未知错误，导致下载失败:"+e.toString(), null);
        return true;
      }
    };
    DownloadProgressDialog.getInstance().start((Activity)context, this.resultListener);
    downloadTask.setShowProgress(false);
    downloadTask.execute(new Void[0]);
  }

/**
 * A tagged variant of uploadWithScopes. The dialog has no title and the keep-screen-on flag is
 * never set here, though showUploadSuccess and showUploadError still clear it.
 */
public void uploadWithScopesAndTag(final String projectid, final String tag, 
          final String projectname, Context context, final String projectCode, 
          final UploadConfig serverUrl, final String userCode, final List<UploadFileList> uploadFileList)
  {
    this.context = context;
    this.dataPercent = 0;
    this.totalPercent = 0;
    OperationTask syncTask = new OperationTask(context, "", false, new OperationCallback()
    {
      @Override
      public Object doingOperate()
              throws Exception
      {
        DataUploadDialog.this.uploader.setListener(DataUploadDialog.this.uploadListener);
          String requestId = UUID.randomUUID().toString();
          // Positions differ from uploadWithScopes: tag, projectname and projectCode sit where
          // that method passes projectName, userCode and userName. userCode fills the seventh
          // slot, which that method leaves null.
          DataUploadDialog.this.uploader.uploadIncrementData(projectid, tag, projectname, requestId, projectCode, serverUrl, userCode, uploadFileList);

        return null;
      }

      @Override
      public void resultCancel(Context context)
              throws Exception
      {
      }

      @Override
      public boolean resultOperate(Context context, Object result)
              throws Exception
      {
        return false;
      }
    })
    {
      @Override
      public boolean isErrorHandled(Exception e)
          throws Exception
      {
        // Errors here are sent to uploadListener, so the text goes to this dialog's log.
        DataUploadDialog.this.uploadListener.onError("数据上传时遇到未知错误，导致上传失败:"+e.toString(), null);
        return true;
      }
    };
    LayoutInflater inflater = LayoutInflater.from(context);
    View dialogView = inflater.inflate(R.layout.dialog_up_data_new, null);
    this.message = ((TextView)dialogView.findViewById(R.id.up_message));
    TextView title = (TextView)dialogView.findViewById(R.id.dialog_adjunct_title);
    this.dataProgress = ((ProgressBar)dialogView.findViewById(R.id.dialog_data_progress));

    LinearLayout dataStateLayout = (LinearLayout)dialogView.findViewById(R.id.ll_upload_data_result);
    this.photoResultLayout = ((LinearLayout)dialogView.findViewById(R.id.ll_upload_photo_result));
    TextView dataResultText = (TextView)dialogView.findViewById(R.id.tv_upload_data_result);
    this.photoResultText = ((TextView)dialogView.findViewById(R.id.tv_upload_photo_result));

    this.dataProgressText = ((TextView)dialogView.findViewById(R.id.upload_data_progress_tv));
    this.adjunctProgress = ((ProgressBar)dialogView.findViewById(R.id.dialog_adjunct_progress));
    this.photoProgressText = ((TextView)dialogView.findViewById(R.id.upload_photo_progress_tv));
    this.messageScroll = ((ScrollView)dialogView.findViewById(R.id.up_message_scrollView));
    this.exitButton = ((TextView)dialogView.findViewById(R.id.dialog_exit));
    this.totalProgressText = ((TextView)dialogView.findViewById(R.id.upload_total_progress_tv));
    this.totalProgress = ((ProgressBar)dialogView.findViewById(R.id.dialog_total_progress));

    this.arrowIcon = ((ImageView)dialogView.findViewById(R.id.iv_jiantou));
    this.scopeMessage = ((TextView)dialogView.findViewById(R.id.upload_scope_message));

    this.progressLayout = ((LinearLayout)dialogView.findViewById(R.id.ll_upload_progress));
    this.uploadStateLayout = ((LinearLayout)dialogView.findViewById(R.id.ll_upload_data_state));
    this.uploadStateIcon = ((ImageView)dialogView.findViewById(R.id.iv_up_state));
    this.uploadStatusText = ((TextView)dialogView.findViewById(R.id.upload_status_message));

    this.copyButton = ((TextView)dialogView.findViewById(R.id.download_bottom_copy_btn));
    this.feedbackButton = ((TextView)dialogView.findViewById(R.id.download_bottom_question_feedback_btn));
    this.expandLayout = ((LinearLayout)dialogView.findViewById(R.id.linear_up_progress));

    this.copyButton.setOnClickListener(this.bottomButtonListener);
    this.expandLayout.setOnClickListener(this.bottomButtonListener);

    this.exitButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        DataUploadDialog.this.uploader.setCancelled(true);
        DataUploadDialog.this.dialog.dismiss();
        // Same success rule as uploadWithScopes: both percents at 100, and the log not holding
        // both no-work texts.
        if ((DataUploadDialog.this.dataPercent == 100) && (DataUploadDialog.this.totalPercent == 100)) {
          String messageText = DataUploadDialog.this.message.getText().toString();
          if ((!messageText.contains("没有需要上传的数据增量")) || (!messageText.contains("共上传附件0个"))) {
            DataUploadDialog.this.resultListener.onInfo("上传成功", null);
          }
        }
      }
    });
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setView(dialogView).setCancelable(false);
    this.dialog = builder.create();
    this.dialog.setCanceledOnTouchOutside(false);
    this.dialog.show();
    this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    // Four fifths of the screen width, computed as in uploadWithScopes.
    int i = context.getResources().getDisplayMetrics().widthPixels / 5 * 4;
    this.dialog.getWindow().setLayout(i, ViewGroup.LayoutParams.WRAP_CONTENT);
    syncTask.setShowProgress(false);
    syncTask.execute(new Void[0]);
  }

  /**
   * Attachment-only upload using the older dialog_up_data layout. The data progress row and its
   * label are hidden, events go through logListener, and the buttons get their own handlers
   * instead of bottomButtonListener. The window keeps its default size and background, and the
   * screen-on flag is not set.
   */
  public void uploadWithProgressPanel(Context context, String projectId, UploadConfig serverCode, String userCode)
  {
    this.context = context;
    this.dataPercent = 0;
    this.totalPercent = 0;
    OperationTask syncTask = new OperationTask(context, "", false, new OperationCallback()
    {
      @Override
      public Object doingOperate() throws Exception
      {
        // The attachment listener replaces whichever listener an earlier job left on the shared
        // uploader.
        DataUploadDialog.this.uploader.setListener(DataUploadDialog.this.logListener);
        UUID.randomUUID().toString();
        DataUploadDialog.this.uploader.uploadAttachments(projectId, serverCode, userCode);
        return null;
      }

      @Override
      public void resultCancel(Context context)
              throws Exception
      {
      }

      @Override
      public boolean resultOperate(Context context, Object result)
              throws Exception
      {
        return false;
      }
    })
    {
      @Override
      public boolean isErrorHandled(Exception e)
              throws Exception
      {
          DataUploadDialog.this.logListener.onError("数据上传时遇到未知错误，导致上传失败:"+e.toString(), null);
        return true;
      }
    };
    LayoutInflater inflater = LayoutInflater.from(context);
    View dialogView = inflater.inflate(R.layout.dialog_up_data, null);
    this.message = ((TextView)dialogView.findViewById(R.id.up_message));
    TextView title = (TextView)dialogView.findViewById(R.id.dialog_adjunct_title);
    this.dataProgressText = ((TextView)dialogView.findViewById(R.id.upload_data_progress_tv));
    this.dataProgress = ((ProgressBar)dialogView.findViewById(R.id.dialog_data_progress));

    LinearLayout dataStateLayout = (LinearLayout)dialogView.findViewById(R.id.ll_upload_data_result);
    this.photoResultLayout = ((LinearLayout)dialogView.findViewById(R.id.ll_upload_photo_result));
    TextView dataResultText = (TextView)dialogView.findViewById(R.id.tv_upload_data_result);
    this.photoResultText = ((TextView)dialogView.findViewById(R.id.tv_upload_photo_result));
    this.dataProgressLayout = ((LinearLayout)dialogView.findViewById(R.id.layout_upload_data_progress));
    // Hidden because this job uploads only attachments, so the data progress would never move.
    this.dataProgress.setVisibility(View.GONE);
    this.dataProgressLayout.setVisibility(View.GONE);
    this.photoProgressText = ((TextView)dialogView.findViewById(R.id.upload_photo_progress_tv));
    this.adjunctProgress = ((ProgressBar)dialogView.findViewById(R.id.dialog_adjunct_progress));
    this.messageScroll = ((ScrollView)dialogView.findViewById(R.id.up_message_scrollView));
    this.progressLayout = ((LinearLayout)dialogView.findViewById(R.id.ll_upload_progress));
    this.uploadStateLayout = ((LinearLayout)dialogView.findViewById(R.id.ll_upload_data_state));
    this.uploadStateIcon = ((ImageView)dialogView.findViewById(R.id.iv_up_state));
    this.uploadStatusText = ((TextView)dialogView.findViewById(R.id.upload_status_message));

    View dataLabel = dialogView.findViewById(R.id.shuju_text);
    dataLabel.setVisibility(View.GONE);

    this.exitButton = ((TextView)dialogView.findViewById(R.id.dialog_exit));

    this.copyButton = ((TextView)dialogView.findViewById(R.id.download_bottom_copy_btn));
    this.feedbackButton = ((TextView)dialogView.findViewById(R.id.download_bottom_question_feedback_btn));
    this.expandLayout = ((LinearLayout)dialogView.findViewById(R.id.linear_up_progress));
    // Final so the expand handler can relabel it.
    final TextView expandText = (TextView)dialogView.findViewById(R.id.tv_up_progress);

    this.copyButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // "clipboard" is the value of Context.CLIPBOARD_SERVICE. The whole log is copied as plain
        // text, then a confirmation dialog is shown.
        ClipboardManager clipboard = (ClipboardManager)context.getSystemService("clipboard");
        ClipData clipData = ClipData.newPlainText("Data", DataUploadDialog.this.message.getText().toString());
        clipboard.setPrimaryClip(clipData);
        DialogUtils.showMessageDialog(context, "已拷贝错误日志！");
      }
    });
    this.feedbackButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // Looked up on each click, as in bottomButtonListener.
        DataUploadDialog.this.feedbackActivity = ActivityRegistry.getInstance().getActivityClass();
        Intent intent = new Intent(context, DataUploadDialog.this.feedbackActivity);
        context.startActivity(intent);
      }
    });
    this.exitButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        DataUploadDialog.this.uploader.setCancelled(true);
        DataUploadDialog.this.dialog.dismiss();
        String logText = DataUploadDialog.this.message.getText().toString();
        // Success is reported only when the attachment upload reached 100; closing an unfinished
        // upload cancels it without a success notice.
        if (DataUploadDialog.this.totalPercent == 100) {
          DataUploadDialog.this.resultListener.onInfo("上传成功", null);
        }
      }
    });
    this.expandLayout.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // Uses adjunctExpanded, separate from expanded, and switches the row text instead of an
        // arrow icon.
        DataUploadDialog.this.adjunctExpanded = (!DataUploadDialog.this.adjunctExpanded);
        if (DataUploadDialog.this.adjunctExpanded) {
          DataUploadDialog.this.messageScroll.setVisibility(View.VISIBLE);
          expandText.setText("收起");
        }
        else {
          DataUploadDialog.this.messageScroll.setVisibility(View.GONE);
          expandText.setText("展开");
        }
      }
    });
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setView(dialogView).setCancelable(false);
    this.dialog = builder.create();
    this.dialog.setCanceledOnTouchOutside(false);
    this.dialog.show();
    syncTask.setShowProgress(false);
    // The task runs only after the dialog is shown and every field the listener uses is bound.
    syncTask.execute(new Void[0]);
  }

  /**
   * Reads the scope name for the download progress dialog from text shaped as the marker, an
   * equals sign, then a JSON array. Example: text ending in =[{"scopeName":"North"}] gives North.
   * Anything after a second equals sign is dropped by split. Any failure, such as no equals sign,
   * bad JSON or an empty array, is caught and printed, and the scope text stays unchanged.
   */
  private void handleScopeMessage(Object scopeInfo)
  {
    try {
      if (scopeInfo.toString().contains("下载数据弹框数据范围=")) {
        String scopesJson = scopeInfo.toString().split("=")[1];
        JSONArray scopes = new JSONArray(scopesJson);
        JSONObject firstScope = (JSONObject)scopes.get(0);
        String name = firstScope.getString("scopeName");
        DownloadProgressDialog.getInstance().setScopeText(name);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  /**
   * showUploadSuccess and showUploadError clear the flag. Casts context to Activity.
   */
  private void keepScreenOn() {
    ((Activity)this.context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }
}
