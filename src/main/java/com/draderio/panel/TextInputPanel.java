/*
 * A dialog that edits a free-text field value and keeps its PanelController informed as the user
 * types. Every text change passes through TextInputFilter, which sends the full new text to the
 * controller. Under the MapSettings isMapPaused flag, the filter also limits or blocks what
 * reaches the EditText. Submitting asks the controller through onValueSelected whether to dismiss,
 * and cancelling asks through onPanelValue. setTitle and setTarget must be called before the
 * dialog is created, because onCreate reads both fields; setValue only works after onCreate, once
 * hintView exists.
 */
package com.draderio.panel;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.draderio.R;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MapSettings;

public class TextInputPanel extends Dialog implements Panel {
    protected PanelController callback;
    protected String title;
    protected String content;
    private EditText contentEdit;
    private TextView hintView;
    private TextView titleView;

    /**
     * Cancel goes through close(). Submit dismisses only when isContentValid reports that the
     * controller did not handle the value.
     */
    private ViewClickListener clickListener = new ViewClickListener() {

        @Override
        public void onClick_try(View v) {
            int id = v.getId();
            if (id == R.id.tv_cancel_text_panel_layout) {
                close();
            } else if (id == R.id.tv_submit_text_panel_layout && isContentValid()) {
                dismissIfShowing();
            }
        }
    };

    public TextInputPanel(Context context) {
        // requestWindowFeature has to come before onCreate calls setContentView. The dismiss
        // listener deregisters this dialog from PanelManager however the dialog closes.
        super(context);
        this.applyOrientation(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                PanelManager.clearPanel(TextInputPanel.this);
            }
        });
    }

    /**
     * Returns true only when this call actually dismissed the dialog.
     */
    private boolean dismissIfShowing() {
        if (this.isShowing()) {
            dismiss();
            return true;
        }
        return false;
    }

    private String getContentText() {
        return contentEdit.getText().toString();
    }

    /**
     * 调整对话框宽度
     */
    private void adjustWidth() {
        // The width is 3/5 of the screen, bounded between 300 and 500 dp. For a 1080 px screen at
        // density 3, 648 px is raised to 900 px, which stays under the 1500 px cap.
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int defaultWidth = 300;
        int maxWidth = 500;
        int width = (screenWidth * 3) / 5;
        width = (int) Math.max(width, defaultWidth * dm.density);
        width = (int) Math.min(width, maxWidth * dm.density);

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = width;
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        titleView = findViewById(R.id.tv_title_text_panel_layout);
        hintView = findViewById(R.id.tv_hint_text_panel_layout);
        contentEdit = findViewById(R.id.et_content_text_panel_layout);
        TextView cancelView = findViewById(R.id.tv_cancel_text_panel_layout);
        TextView submitView = findViewById(R.id.tv_submit_text_panel_layout);

        titleView.setText(title);
        contentEdit.setText(content);
        // content must be non-null here, or length() fails. It is normally set through setTarget
        // before show.
        contentEdit.setSelection(content.length());
        contentEdit.setFilters(new InputFilter[]{new TextInputFilter()});
        contentEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only IME_ACTION_NEXT reaches onImeDone. Returning false lets the editor's
                // default action handling go on.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    onImeDone();
                }
                return false;
            }
        });

        cancelView.setOnClickListener(clickListener);
        submitView.setOnClickListener(clickListener);
        // After a 200 ms delay the field takes focus and the soft keyboard is requested. The
        // initial content is then reported to the controller, once the dialog window is up.
        contentEdit.postDelayed(new Runnable() {

            @Override
            public void run() {
                contentEdit.requestFocus();
                // With a controller whose isEnabled is false, the keyboard shows the NEXT action;
                // otherwise it shows DONE.
                contentEdit.setImeOptions(shouldUseDoneAction() ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE);
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(contentEdit, 0);
                notifyCallback(content);
            }
        }, 200);
    }

    /**
     * true when there is no controller. Otherwise it is the opposite of onValueSelected, so a
     * controller that returns true keeps the dialog open.
     */
    private boolean isContentValid() {
        if (callback != null) {
            String value = getContentText();
            return !callback.onValueSelected(value, value);
        }
        return true;
    }

    @Override
    public boolean close() {
        String newValue = getContentText();
        return (callback == null || !callback.onPanelValue(TextInputPanel.this, newValue)) &&
                dismissIfShowing();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("TAG", "onCreate ()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.panel_layout_text_fragment);
        setCanceledOnTouchOutside(false);
        adjustWidth();
        initViews();
        Log.i("TAG", "onCreate_end ()");
    }

    @Override
    public void setValue(String value) {
        hintView.setText(value);
    }

    @Override
    public void setTarget(String value) {
        this.content = value;
    }

    @Override
    public void attachTo(FrameLayout content) {
    }

    @Override
    public void setMode(int mode) {
    }

    /**
     * Landscape only moves the window to the top of the screen, which keeps it clear of the soft
     * keyboard. Portrait keeps the default gravity.
     */
    private void applyOrientation(Context context) {
        Configuration config = context.getResources().getConfiguration();

        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Window window = getWindow();
            window.getAttributes().gravity = Gravity.TOP;
        }
    }

    public void onImeDone() {
        // do nothing
    }

    private void notifyCallback(String newValue) {
        if (callback != null) {
            callback.onPanelValueWithText(TextInputPanel.this, newValue, newValue);
        }
    }

    public boolean shouldUseDoneAction() {
        return callback != null ? !callback.isEnabled() : false;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void setController(PanelController callback) {
        this.callback = callback;
    }

    @Override
    public void show(FragmentActivity activity) {
        show();
    }

    /**
     * Hands the value on like the submit button and closes the panel when the controller takes
     * it; false when the panel was not showing.
     */
    @Override
    public boolean commitAndClose() {
        return isContentValid() && dismissIfShowing();
    }

    public class TextInputFilter implements InputFilter {
        /**
         * Inserts source at dstart without removing the dest range it replaces. For dest "abc",
         * dstart 3 and source "d", the result is "abcd".
         */
        private String buildNewText(CharSequence source, Spanned dest, int dstart) {
            String destString = dest.toString();
            String front = destString.substring(0, dstart);
            String rear = destString.substring(front.length(), destString.length());
            String inputTextValue = front + source.toString() + rear;
            Log.i("value--inputTextValue", inputTextValue + "(" + inputTextValue.length() + ") ");
            return inputTextValue;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            Log.i("value--inputContent", source.toString() + "(" + source.length() + ") " + "startIndex : " + start + " endIndex   " + end + "  beforeContent:  " + dest + "(" + dest.length() + ") " + "dstartIndex : " + dstart + " dendIndex : " + dend);
            // With no controller every edit passes through unchanged and nothing is reported.
            if (callback == null) {
                return source;
            } else {
                if (MapSettings.getInstanceNoContext().isMapPaused()) {
                    // The controller's index acts as a length limit. If dest already holds exactly
                    // that many chars, the would-be text is reported and "" is returned, so the
                    // field itself does not change. If dest is longer than the index, the edit
                    // passes through and nothing is reported.
                    int index = callback.getIndex();
                    if (index == dest.length()) {
                        String inputTextValue = buildNewText(source, dest, dstart);
                        notifyCallback(inputTextValue);
                        return "";
                    } else if (index > dest.length()) {
                        // Example: index 5 and dest "abc" leave room for 2 chars. Typing "xy"
                        // passes through unreported, while pasting "xyz" at the end reports
                        // "abcxyz" and inserts only "xy".
                        int rightPartLength = index - dest.length();
                        if (source.length() <= rightPartLength) {
                            // 当前内容没有超过右方内容，直接返回
                            return source;
                        } else if (source.length() > rightPartLength) {
                            // 当前内容超出右方内容部分，后面需要将多余部分截取掉，但是当前内容在前插入后确实发生了变化，所以必须通知
                            String inputTextValue = buildNewText(source, dest, dstart);
                            notifyCallback(inputTextValue);
                        }
                        return source.subSequence(0, rightPartLength);
                    }
                } else {
                    // Outside the paused state the edit always goes through, and the controller
                    // gets the text as it will read afterwards. Replacing "el" in "hello" (dstart
                    // 1, dend 3) with "X" reports "hXlo", and a deletion of the same range reports
                    // "hlo".
                    String inputTextValue = "";
                    if (source.length() == 0) {
                        // 删除操作
                        inputTextValue = removeRange(dest, dstart, dend);
                    } else {
                        // 其他正常操作
                        String remaining = removeRange(dest, dstart, dend);
                        inputTextValue = remaining.substring(0, dstart) + source.toString() + remaining.substring(dstart);
                    }
                    notifyCallback(inputTextValue);
                }
            }
            return source;
        }

        /**
         * Returns dest with the chars from dstart up to dend removed.
         */
        private String removeRange(Spanned dest, int dstart, int dend) {
            String destString = dest.toString();
            String front = destString.substring(0, dstart);
            String rear = destString.substring(dend, destString.length());
            String inputTextValue = front + rear;
            return inputTextValue;
        }
    }
}
