/*
 * Numeric keypad dialog that edits a number either in its own text view or in an EditText handed
 * in by the caller. Each key's label arrives as the view tag, and keyListener routes it to a
 * helper that rewrites the text through setInput. setInput also reruns the validators and updates
 * the error hint. The first editing key after opening replaces the prefilled value instead of
 * appending to it. The "完成" and "下一步" keys call submit, which picks the most severe failing
 * validator and then saves through the panel's handler, asks before a forced save, or refuses the
 * value.
 */
package com.lorvetec.common.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec.common.R;
import com.lorvetec.common.adapter.NumberPanelAdapter;
import com.lorvetec.common.form2.ContainerDialogBuilder;
import com.lorvetec.common.form2.CsvDataSource;
import com.lorvetec.common.validator.DecimalPlacesValidator;
import com.lorvetec.common.validator.MaxLengthValidator;
import com.lorvetec.common.validator.Validator;
import com.calvira.dradavo.listener.ViewClickListener;

import java.util.ArrayList;
import java.util.List;

public class EditDialog extends BasePanel {
    /**
     * 这是小数表示法。
     */
    private boolean allowDecimal;
    /**
     * 键盘模式，为3时允许输入小数点。
     */
    private int scale;
    /**
     * 需要校验的项目列表。
     */
    private List<Validator> items;
    /**
     * Either the dialog's own view or the caller's EditText; every read and write of the value
     * goes through it.
     */
    private TextView inputView;
    /**
     * Only looked up when the dialog's own view is used. It stays null for an external EditText,
     * and setErrorHint then does nothing.
     */
    private TextView errorHint;
    /**
     * 新输入的数值时，与原值相关的运算将不再生效。
     */
    private boolean freshInput;
    private RecyclerView recyclerView;
    private NumberPanelAdapter adapter;
    /**
     * Only the value "intercept" changes behaviour: in submit it turns level-1 validation failures
     * into blocking ones.
     */
    private String errorHandling;
    /**
     * 关闭按钮的触发事件回调。
     */
    private final ViewClickListener closeListener = new ViewClickListener() {
        // Closes without going through submit, so no validator or handler runs for the typed
        // value.
        @Override
        public void onClick_try(View v) {
            // 关闭数字面板
            EditDialog.this.dismiss();
        }
    };
    /**
     * 点击数字按钮时候触发
     */
    private View.OnClickListener keyListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is one of the labels that setupRecycler builds from keysString.
            String key = (String) view.getTag();
            String inputText = getInputText();
            // The two submit keys are checked before the freshInput reset, so pressing one right
            // after opening submits the prefilled value unchanged.
            if (key.equals("完成")) {
                submit();
                return;
            }
            if (key.equals("下一步")) {
                onNext();
                return;
            }

            // 用户触发了新的输入方式，清空历史输入。
            if (freshInput) {
                clearInput();
                inputText = "";
            }

            switch (key) {
                case "回退":
                    deleteLastChar(inputText);
                    break;
                case "清除":
                    clearInput();
                    break;
                case "+/-":
                    toggleSign(inputText);
                    break;
                case ".":
                    appendDecimalPoint(inputText);
                    break;
                case "0":
                    appendZero(inputText);
                    break;
                case "00":
                    appendDoubleZero(inputText);
                    break;
                default:
                    appendInput(inputText, key);
                    break;
            }
            // From here on, keys edit the existing text instead of replacing it.
            freshInput = false;
        }
    };

    public EditDialog(Context context, String title, String value, EditText input) {
        // Decimal input is allowed by default.
        this(context, title, value, input, true);
    }

    public EditDialog(Context context, String title, String value, EditText input, boolean allowDecimal) {
        super(context);
        this.allowDecimal = allowDecimal;
        // A null value is treated as an empty one.
        if(value == null) {
            value = "";
        }

        setTitleText(title);

        // 默认为小数输入模式。
        this.scale = 3;
        items = new ArrayList<>();

        findViewById(R.id.im_close_number_panel)
                .setOnClickListener(closeListener);

        // Must run after items is created, because filling the dialog's own view goes through
        // setInput, which validates against items.
        bindInputView(input,value);

        setupRecycler(context);

        // Set after bindInputView has called setInput, so the prefilled value is marked for
        // replacement by the first editing key.
        freshInput = true;

        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The adapter is attached only once the dialog is shown; it is built earlier, in
                // setupRecycler.
                recyclerView.setAdapter(adapter);
            }
        });
    }

    /**
     * 绑定输入视图
     */
    private void bindInputView(EditText input,String value) {
        // With no external EditText, the dialog shows its own view and fills it with value.
        // Otherwise value is not used and the EditText keeps its current text.
        if (input == null) {
            inputView = findViewById(R.id.tv_input_view_number_panel);
            errorHint = findViewById(R.id.txt_input_error_hint);
            inputView.setVisibility(View.VISIBLE);
            // 注：只有在使用自带的输入框才自己管理历史数值。
            setInput(value);
        }
        else {
            inputView = input;
        }
    }

    /**
     * 初始化数字面板。
     */
    private void setupRecycler(Context context) {
        recyclerView = findViewById(R.id.rv_recycler_view_number_panel);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context,4);
        recyclerView.setLayoutManager(gridLayoutManager);
        // Sixteen labels laid out four per row, giving four rows in this order; keyListener
        // compares against these same strings.
        String keysString = "1,2,3,回退,4,5,6,清除,7,8,9,完成,.,0,+/-,下一步";
        String[] keys = keysString.split(",");
        adapter = new NumberPanelAdapter(context,allowDecimal);
        adapter.setClickListener(keyListener);
        adapter.setLabels(keys);
        // The keypad mode is also passed to the adapter, and setScale repeats this when the mode
        // changes.
        adapter.setColumns(scale);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.panel_number_panel_layout;
    }

    @Override
    public void setContentView(int layout) {
        // 什么也不做
    }

    /**
     * 删除最后一个字符，直到删完为止。
     * @param inputText 当前文本框的内容。
     */
    private void deleteLastChar(String inputText) {
        // Empty text is left alone; otherwise one character is removed, for example "-5" becomes
        // "-".
        if (TextUtils.isEmpty(inputText)) return;
        String updatedText = inputText.substring(0, inputText.length() - 1);
        setInput(updatedText);
    }

    /**
     * 设置键盘模式。
     */
    public void setScale(int scale) {
        this.scale = scale;
        if(adapter != null) {
            adapter.setColumns(scale);
        }
    }

    /**
     * 追加按下的字符，当前为"0"时直接替换。
     */
    private void appendInput(String inputText, String key) {
        // A lone "0" is replaced rather than extended: "0" plus 7 gives "7", while "1" plus 7
        // gives "17".
        if (inputText.equals("0")) {
            setInput(key);
        }
        else {
            setInput(inputText + key);
        }
    }

    private String getInputText() {
        return inputView.getText().toString();
    }

    /**
     * 判断当前是否为小数输入模式
     */
    private boolean isDecimalMode() {
        // Mode 3 is the default set in the constructor; with any other mode set through setScale,
        // the decimal point key only shows an error hint.
        return scale == 3;
    }

    public void onTextSet(String txt) {}

    /**
     * 小数点的处理方式，按输入方式处理
     */
    private void appendDecimalPoint(String inputText) {
        // In decimal mode, "" gives "0.", "-" gives "-0.", "3" gives "3.", and text that already
        // has a point stays unchanged. Outside decimal mode the text stays as it is and only the
        // hint is shown.
        if (isDecimalMode()) {
            if (TextUtils.isEmpty(inputText)) {
                setInput("0.");
            }
            else if (inputText.contains(".")) {
                return;
            }
            else if (inputText.equals("-")) {
                setInput("-0.");
            }
            else {
                setInput(inputText + ".");
            }
        } else {
            setErrorHint("整数不能输入小数点。");
        }
    }

    /**
     * "0"按钮的处理方式
     */
    private void appendZero(String inputText) {
        // Prevents a second leading zero: "" gives "0", "0" and "-0" stay as they are, "-" gives
        // "-0", and "5" gives "50".
        if (TextUtils.isEmpty(inputText)) {
            setInput("0");
        }
        else if (inputText.equals("0") || inputText.equals("-0")) {
            return;
        }
        else {
            setInput(inputText + "0");
        }
    }

    /**
     * "00"按钮的处理方式
     */
    private void appendDoubleZero(String inputText) {
        // Works like the single zero key but appends two zeros: "5" gives "500", while "" gives
        // "0" and "-" gives "-0", so no "00" prefix can appear.
        if (TextUtils.isEmpty(inputText)) {
            setInput("0");
        }
        else if (inputText.equals("0") || inputText.equals("-0")) {
            return;
        }
        else if(inputText.equals("-")) {
            setInput("-0");
        }
        else {
            setInput(inputText + "00");
        }
    }

    /**
     * 正负数切换按钮处理方式
     */
    private void toggleSign(String inputText) {
        String newText;
        // Adds or removes a leading minus sign: "12" gives "-12", "-12" gives "12", and "" gives
        // "-".
        if(inputText.startsWith("-")) {
            newText = inputText.substring(1);
        }
        else {
            newText = "-" + inputText;
        }
        setInput(newText);
    }

    /**
     * 设置当前的输入数值。
     */
    private boolean setInput(String value) {
        // isEmptyInput returns false, so each call writes the text and revalidates it, and this
        // method then returns false.
        if(isEmptyInput(value)) {
            return true;
        }
        setInputText(value);
        validateInput(value);
        return false;
    }

    /**
     * 清空按钮处理方式
     */
    private void clearInput() {
        setInput("");
    }

    /**
     * 给框内赋值
     */
    private void setInputText(String value) {
        inputView.setText(value);
    }

    /**
     * 输入框为空时的处理。
     * @return true: 这种形况下已经处理完并验证。
     */
    private boolean isEmptyInput(String value) {
        return false;
    }

    /**
     * 设置最大长度校验的限制值。
     */
    public void setIntegerValue(int value) {
        // Reuses the first MaxLengthValidator in the list, so repeated calls change its limit
        // instead of stacking validators. The current text is not revalidated here; the hint
        // updates on the next key.
        MaxLengthValidator lengthValidator = null;

        // 找出以前设置的最大长度限制，以便更新最大值。
        for (Validator item : items) {
            if(item instanceof MaxLengthValidator) {
                lengthValidator = (MaxLengthValidator)item;
                break;
            }
        }

        // 创建新的最大长度限制并增加到系统中。
        if (lengthValidator == null) {
            lengthValidator = new MaxLengthValidator(value);
            items.add(lengthValidator);
        }

        // 更新这个验证器的数值。
        lengthValidator.setLimit(value);
    }

    /**
     * 关键操作可能需要做以下限制。
     */
    public void setAllowSpecial(boolean value) {
        // 允许或者防止用户点击继续操作。
        if (adapter != null) {
            adapter.setEnabled(value);
        }
    }

    /**
     * 设置小数位数校验的限制值。
     */
    public void setDecimalValue(int value) {
        // Follows the same reuse rule as setIntegerValue, applied to the first
        // DecimalPlacesValidator in the list.
        DecimalPlacesValidator decimalHelper = null;

        // 找出以前设置的小数位数限制，以便更新限制值。
        for (Validator item : items) {
            if(item instanceof DecimalPlacesValidator) {
                decimalHelper = (DecimalPlacesValidator)item;
                break;
            }
        }

        // 创建新的小数位数限制并增加到系统中。
        if (decimalHelper == null) {
            decimalHelper = new DecimalPlacesValidator(value);
            items.add(decimalHelper);
        }

        // 更新这个验证器的数值。
        decimalHelper.setLimit(value);
    }

    /**
     * 校验未通过时的处理方式，"intercept" 表示不允许保存。
     */
    public void setErrorHandling(String errorHandling) {
        this.errorHandling = errorHandling;
    }

    /**
     * 追加一个验证器。
     */
    public void addItem(Validator validator) {
        // Null is ignored. Duplicates are kept, and list order decides ties in findMatchingItem.
        if (validator == null) {
            return;
        }
        items.add(validator);
    }

    @Override
    public boolean onConfirm() {
        // Saving goes through the keypad's submit keys and submit(), not through this method.
        return false;
    }

    /**
     * 下一步按钮的处理方式。
     * 完成输入的执行校验。
     */
    @Override
    public void onNext() {
        // onDismissed is reported only when submit returns true, meaning the value was saved and
        // the panel dismissed. A pending message dialog or an alternate action that took over
        // returns false.
        handler.canDismiss();
        if(submit()) {
            handler.onDismissed();
        }
    }

    /**
     * 提交当前的输入值。
     * @return true 应该关闭本软件磐。
     */
    private boolean submit() {
        String inputText = getInputText();
        // Only the most severe failing validator decides the outcome; see findMatchingItem.
        Validator item = findMatchingItem(inputText);

        // 如果未找到合适的条目直接保存数值。
        if (item == null) {
            // No validator fails, so the value is saved directly.
            return saveValue(inputText);
        }

        // Level 0 still saves, level 1 asks before a forced save, and level 2 blocks saving. Any
        // other level keeps the panel open. Both dialogs return false, so a confirmed force save
        // dismisses later from its button.
        // 字段设置为拦截（intercept）时，可强制保存的提示也不允许保存。
        int level = "intercept".equals(errorHandling) && item.getLevel() == 1 ? 2 : item.getLevel();
        switch (level) {
            case 0: {
                return saveValue(inputText);
            }
            case 1: {
                // 弹窗提示用户是否需要强制保存。
                // 用户点击强制保存后，保存当前值并关闭面板。
                return confirmForceSave(item.getMessage());
            }
            case 2: {
                return showCannotSaveDialog(item.getMessage());
            }
            default: {
                break;
            }
        }
        return false;
    }

    @Override
    protected int getPanelHeight(DisplayMetrics metrics) {
        return -1;
    }

    /**
     * 直接保存当前数值。
     */
    private boolean saveValue(String value) {
        // 用户点击确认按钮时真正执行保存操作。。
        if(value.equals("-")) {
            value = "";
        }
        if(value.equals("-0")||value.equals("-0.")||value.equals("0.")) {
            value = "0";
        }
        if (value.endsWith(".")) {
            value = value.substring(0, value.length() - 1);
        }
        // Without a handler nothing is reported, but the panel still dismisses and returns true.
        if(handler != null)
        {
            // If the alternate action handles the value, the main action is skipped and the panel
            // stays open; returning false tells onNext not to report a dismissal.
            if(handler.performAltActionSafely(message,value)) {
                return false;
            }
            // 调用处理函数。
            handler.performActionSafely(message, value);
        }
        dismiss();
        return true;
    }

    /**
     * 当符合验证规则时会在msg中设置一些文本。
     * 此时应该弹窗提示用户是否需要强制保存。
     */
    private boolean confirmForceSave(String message) {
        // Returns false at once, because the choice is made later in the message dialog.
        // Confirming reads the input again and saves it through saveValue; cancelling leaves the
        // keypad open for editing.
        String realMsg = message + "\n 是否需要强制保存当前值？";
        String title = CsvDataSource.getDialogTitle(getContext());
        ContainerDialogBuilder builder = new ContainerDialogBuilder(getContext(),title, 0);
        builder.setMessage(realMsg);
        builder.setNegativeButton("取消", null);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 关闭提示框。
                dialog.dismiss();
                // 保存当前值。
                saveValue(getInputText());
            }
        });
        // The message dialog cannot be cancelled with back or an outside touch, so one of its two
        // buttons must be pressed.
        builder.setCancelable(false);
        AlertDialog dlg = builder.create();
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
        return false;
    }

    /**
     * 提示用户当前的数值无法保存。
     */
    private boolean showCannotSaveDialog(String message) {
        // Offers only an acknowledge button. The keypad stays open and nothing is saved, so the
        // value has to be changed before it can be saved.
        String realMsg = message + "\n 不可保存当前值，请重新输入！";
        String title = CsvDataSource.getDialogTitle(getContext());
        ContainerDialogBuilder builder = new ContainerDialogBuilder(getContext(),title, 1);
        builder.setMessage(realMsg);
        builder.setConfirmButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 关闭提示框。
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        AlertDialog dlg = builder.create();
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
        return false;
    }

    /**
     * 校验当前数值的合法性。
     */
    private boolean validateInput(String value) {
        // Shows the message of the most severe failing validator, or clears the hint when all
        // validators pass; returns true only when all pass.
        Validator item = findMatchingItem(value);
        if (item == null) {
            setErrorHint("");
            return true;
        }
        setErrorHint(item.getMessage());
        return false;
    }

    /**
     * 提示用户当前输入的数据存在问题。
     */
    private void setErrorHint(String message) {
        // 使用外部输入框时没有提示控件。
        if (errorHint == null) {
            return;
        }
        errorHint.setText(message);
    }

    /**
     * 检索匹配条件的项目。相同等级是优先返回在前面的项目。
     * @return null: 无匹配项目。
     */
    private Validator findMatchingItem(String value) {
        // validate returning false counts as a failure. The strict greater-than keeps the earliest
        // validator among equal levels: failures at levels 1, 2 and 2 return the first level-2
        // validator. Because maxLevel starts at -1, a failing validator with a negative level is
        // never returned.
        Validator match = null;
        int maxLevel = -1;
        // 找出优先级最高的条目，如果优先级相同，则优先靠前的被返回。
        for (Validator item : items) {
            if(!item.validate(null,value)) {
                if(item.getLevel() > maxLevel) {
                    match = item;
                    maxLevel = item.getLevel();
                }
            }
        }
        return match;
    }
}
