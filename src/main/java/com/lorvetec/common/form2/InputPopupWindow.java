/*
 * Shows a full-screen popup for editing one form value, with a title, a text field, a length
 * counter and an error line. bindConfig must supply the FormCell and the callback before the
 * buttons are used, because the close, confirm and next handlers read both. The cell's error
 * handling chooses the save path: "intercept" refuses values that fail the length check, and any
 * other value offers to save them anyway. Prompts are built with ContainerDialogBuilder. A
 * successful save closes the popup and passes the text and the current error line to
 * InputCallback.onSave.
 */
package com.lorvetec.common.form2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorvetec.common.R;
import com.lorvetec.common.model.FormCell;

public class InputPopupWindow extends PopupWindow implements View.OnClickListener {


    protected InputCallback callback;
    private final TextView titleView;
    private final TextView errorView;
    private final TextView countView;
    private final EditText inputView;
    protected FormCell config;
    /**
     * The constructor's limit drives only the counter and the input filter. The length check reads
     * the cell's own maxLen instead, so the two limits can differ.
     */
    private final int maxLength;

    public InputPopupWindow(Context context, int viewType, String textContent, String titleText, int maxLength) {
        this(context, textContent, titleText, maxLength, getLayoutRes(viewType));
    }

    public InputPopupWindow(Context context, String textContent, String titleText, int maxLength, int layoutRes) {
        super(context);

        this.maxLength = maxLength;
        View root = LayoutInflater.from(context).inflate(layoutRes, null);

        // 初始化控件
        titleView = root.findViewById(R.id.txt_input_title);
        inputView = root.findViewById(R.id.edt_input_content);
        countView = root.findViewById(R.id.tv_count_content);
        errorView = root.findViewById(R.id.txt_error_hint);
        View nextBtn = root.findViewById(R.id.btn_next);
        TextView sureBtn = root.findViewById(R.id.txt_sure_btn);
        View clearBtn = root.findViewById(R.id.txt_input_btn_clear);
        View closeBtn = root.findViewById(R.id.view_close);

        // 绑定事件
        clearBtn.setOnClickListener(clickListener);
        nextBtn.setOnClickListener(clickListener);
        closeBtn.setOnClickListener(clickListener);
        sureBtn.setOnClickListener(this);
        inputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Rechecks on every edit so the error line follows the current length. Before
                // bindConfig runs, config is null and the check simply passes.
                checkLength(s.length());
                if (maxLength > 0) {
                    // For example, with maxLength 50 and 12 characters typed, the counter reads
                    // "(12/50)".
                    countView.setText("(" + s.length() + "/" + maxLength + ")");
                }
            }
        });

        // 设置默认文本
        inputView.setText(textContent);
        setTitle(titleText);

        // 设置样式
        setContentView(root);
        setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
        setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        setOutsideTouchable(true);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        // Each setSoftInputMode call replaces the previous mode, so adjust-resize is the mode in
        // effect.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

    }

    /**
     * Asked when the close view is tapped in "intercept" mode. "不保存" closes the popup without
     * saving, and "保存" runs the same strict save as the confirm button.
     */
    private void showSaveConfirm() {
        String message = "是否保存 " + titleView.getText().toString() + " 中输入的内容？";
        // The string from CsvDataSource.getDialogTitle becomes the prompt's title.
        String fontColor = CsvDataSource.getDialogTitle(getContentView().getContext());

        ContainerDialogBuilder builder = new ContainerDialogBuilder(getContentView().getContext(), fontColor, 0);
        builder.setMessageText(message);
        builder.setNegativeButtonText("不保存", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The builder's cancel handler also dismisses the prompt after this listener
                // returns; dismiss() here closes the popup as well.
                dialog.dismiss();
                dismiss();
            }
        });
        builder.setPositiveButtonText("保存", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirm listeners must close the prompt themselves, because the builder only
                // auto-dismisses when the confirm listener is null.
                dialog.dismiss();
                if ("intercept".equals(config.getErrorHandling())) {
                    trySave();
                } else {
                    confirmForceSave(false);
                }
            }
        });

        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Strict save: only a value within the cell's maxLen is saved. Otherwise a single-button
     * notice shows the error and the popup stays open. Returns true only when onSave was called.
     */
    private boolean trySave() {
        if (checkLength(getInputText().length())) {
            dismiss();
            // The error text passed here is empty, because checkLength has just cleared it.
            callback.onSave(getInputText(), getErrorText());
            return true;
        } else {
            String fontColor = CsvDataSource.getDialogTitle(getContentView().getContext());
            String message = getErrorText() + "\n 不可保存当前值，请重新输入！";
            ContainerDialogBuilder builder = new ContainerDialogBuilder(getContentView().getContext(), fontColor, 1);
            builder.setMessageText(message);
            builder.setConfirmButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setCancelable(false);
            AlertDialog alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        }
        return false;
    }

    private void showKeyboardDelayed() {
        // Deferred 100 ms through the input view's message queue, so focus and the soft keyboard
        // are requested after showAtLocation has run.
        inputView.postDelayed(new Runnable() {
            @Override
            public void run() {
                inputView.setFocusable(true);
                inputView.setFocusableInTouchMode(true);
                inputView.requestFocus();

                InputMethodManager imm = (InputMethodManager) getContentView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(inputView, 0);
                }

                // Puts the cursor after the existing text and refreshes the error line for that
                // length.
                int length = inputView.getText().length();
                checkLength(length);
                inputView.setSelection(length);
            }
        }, 100);
    }

    /**
     * Shared by the clear, close and next views, and dispatched by view id; the confirm text view
     * uses the popup's own onClick instead.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.txt_input_btn_clear) {
                inputView.setText("");
            } else if (v.getId() == R.id.view_close) {
                onCloseClicked();
            } else if (v.getId() == R.id.btn_next) {
                onNextClicked();
            }
        }
    };

    @Override
    public void onClick(View v) {
        handleConfirm();
    }

    /**
     * Closing never discards input silently. "intercept" asks whether to save; other modes go to
     * the force-save path with dismiss true, so cancelling that prompt also closes the popup.
     */
    private void onCloseClicked() {
        if ("intercept".equals(config.getErrorHandling())) {
            showSaveConfirm();
        } else {
            confirmForceSave(true);
        }
    }

    /**
     * Returns true only when the value was saved at once; it returns false when a prompt was shown
     * instead or no callback is bound.
     */
    private boolean handleConfirm() {
        if (callback != null) {
            if ("intercept".equals(config.getErrorHandling())) {
                return trySave();
            } else {
                return confirmForceSave(false);
            }
        }
        return false;
    }

    /**
     * onDismiss is notified before the save attempt, even if the save is then refused. isValid is
     * called only after an immediate save, and its result is ignored.
     */
    private void onNextClicked() {
        if (callback != null) callback.onDismiss();
        if (handleConfirm()) {
            if (callback != null) callback.isValid();
        }
    }

    public String getInputText() {
        return inputView.getText().toString();
    }


    /**
     * Every viewType maps to the same layout.
     */
    private static int getLayoutRes(int viewType) {
        return R.layout.dialog_input_content;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Uses the bound cell's limit, and a limit of 0 or less means no limit. Example: maxLen 10,
     * label "Name" and 12 characters set the error "Name最多允许输入10个字符" and return false.
     */
    private boolean checkLength(int length) {
        if (config == null) return true;
        int maxLength = config.getMaxLen();
        if (maxLength > 0 && length > maxLength) {
            String hint = config.getLabel() + "最多允许输入" + maxLength + "个字符";
            errorView.setText(hint);
            return false;
        } else {
            errorView.setText("");
            return true;
        }
    }

    /**
     * Must run before the buttons are used. Type 1 makes a multi-line field aligned top-left; any
     * other type makes a single-line field with the counter hidden. A null config leaves the
     * layout as inflated.
     */
    public void bindConfig(FormCell config, InputCallback callback) {
        this.config = config;
        this.callback = callback;

        if (this.config != null) {
            if (this.config.getType() == 1) {
                // Converts 120 dp to pixels, for example 240 px at density 2.0.
                int minHeight = (int) (120 * getContentView().getResources().getDisplayMetrics().density);
                inputView.setMinHeight(minHeight);
                inputView.setGravity(Gravity.TOP | Gravity.LEFT);

                if (maxLength > 0) {
                    countView.setVisibility(View.VISIBLE);
                    String content = inputView.getText().toString();
                    int countLength = TextUtils.isEmpty(content) ? 0 : content.length();
                    countView.setText("(" + countLength + "/" + maxLength + ")");
                    // The filter cuts input at the constructor's maxLength, so the counter cannot
                    // go past it.
                    inputView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
                }
            } else {
                inputView.setMaxLines(1);
                inputView.setSingleLine(true);
                countView.setVisibility(View.GONE);
            }
        }
    }

    public String getErrorText() {
        return errorView.getText().toString();
    }

    /**
     * Lenient save: a value within the limit is saved at once. Otherwise a prompt offers "确定",
     * which force-saves and passes the error text to onSave, or "取消"; dismiss decides whether
     * cancelling also closes the popup.
     */
    private boolean confirmForceSave(boolean dismiss) {
        if (checkLength(getInputText().length())) {
            dismiss();
            callback.onSave(getInputText(), getErrorText());
            return true;
        } else {
            String message = getErrorText() + "\n 是否需要强制保存当前值？";
            String fontColor = CsvDataSource.getDialogTitle(getContentView().getContext());
            ContainerDialogBuilder builder = new ContainerDialogBuilder(getContentView().getContext(), fontColor, 0);
            builder.setMessageText(message);
            builder.setNegativeButtonText("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // When dismiss is false, cancelling closes only the prompt (the builder does
                    // that after this listener returns) and leaves the popup open for editing.
                    if (dismiss) {
                        dialog.dismiss();
                        dismiss();
                    }
                }
            });
            builder.setPositiveButtonText("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    dismiss();
                    callback.onSave(getInputText(), getErrorText());
                }
            });
            builder.setCancelable(false);
            AlertDialog alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
            return false;
        }
    }

    /**
     * Shows the popup first, then replaces the text when content is non-null, which fires the
     * watcher and counter, then focuses the field and opens the keyboard.
     */
    public void showInput(View parent, int gravity, int x, int y, String content) {
        super.showAtLocation(parent, gravity, x, y);
        if (content != null) {
            inputView.setText(content);
        }
        showKeyboardDelayed();
    }

    /**
     * onSave receives the text and the error line shown at that moment; the error line is empty
     * when the value passed the length check.
     */
    public interface InputCallback {
        void onSave(String input, String error);

        boolean isValid();

        void onDismiss();
    }
}
