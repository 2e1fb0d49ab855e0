/*
 * Shows a numeric keypad that edits the text of a given TextView and writes every change back to
 * that view. The constructor captures the view's trimmed text as both originalValue and
 * currentValue. setContentView inflates the keypad, and removeExistingContainer binds the title,
 * the input field and every key to clickListener. Each click reads the field, applies that key's
 * rule, copies the field back to the shown TextView and calls notifyChanged, which reports whether
 * the value differs from the original and runs again from onDestroyTry.
 */
package com.draderio.strings;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draderio.R;
import com.calvira.dradavo.listener.ViewClickListener;

import java.math.BigDecimal;

/**
 * 数字输入键盘视图
 */
public class NumberInputPanel extends BasePanelFragment implements PanelMarker {
    /**
     * onOpen is raised from onResumeTry, and every notifyChanged call raises onValueChanged and
     * then onValueChangedDetailed with the confirmed flag; the two non-abstract methods do nothing
     * unless overridden.
     */
    public abstract static class NumberInputListener {
        public void onOpen(NumberInputPanel sender) {}

        /**
         * 键盘录入值改变
         *
         * @param value 改变后的值
         */
        public abstract void onValueChanged(NumberInputPanel sender, boolean isDirty, String value);

        public void onValueChangedDetailed(NumberInputPanel sender,
                                           boolean isDirty, String value, boolean confirmed) {}
    }

    private String title;

    /**
     * Checked before a key may add a character; the numeric path and the point key leave '.' and
     * '-' out of the count, while the non-numeric digit path counts the raw length.
     */
    private int maxLength = 32;

    /**
     * 设置是否是数字
     */
    private boolean numeric = false;

    /**
     * 设置小数点是否可用
     */
    private boolean pointEnabled = true;

    /**
     * When false, removeExistingContainer empties the field after filling it, so the keypad opens
     * blank.
     */
    private boolean clearOnEmpty = true;

    /**
     * While true and the field still equals originalValue, the first digit key replaces the
     * original text instead of appending: with original 45, pressing 7 gives 7. Once a digit path
     * runs it turns false, and later presses append even if the text again equals the original.
     */
    private boolean firstInput = true;

    private EditText inputField;

    private TextView displayView;

    private TextView titleText;

    private String originalValue;

    private String currentValue;

    private NumberInputListener listener;

    private Context context;

    /**
     * Set true only by the two commit branches, after addContainer, and reported by the
     * notifyChanged that ends that click and by any later call.
     */
    private boolean confirmed;

    public NumberInputPanel(Context context, String title, TextView dataSet, boolean pointEnabled) {
        super(context);
        this.context = context;
        this.title = title;
        this.displayView = dataSet;
        this.originalValue = dataSet.getText().toString().trim();
        this.currentValue = this.originalValue;
        this.pointEnabled = pointEnabled;
    }

    private void notifyChanged() {
        if(listener != null) {
            boolean isDirty;

            // Dirty means a non-empty value that differs from the original, or an empty value
            // where the original had text: with original 12, 13 or empty is dirty and 12 is not,
            // and empty against an empty original is not dirty.
            if ((!TextUtils.isEmpty(currentValue) && !currentValue.equals(originalValue)) || (TextUtils.isEmpty(currentValue) && !TextUtils.isEmpty(originalValue))) {
                isDirty = true;
            }else {
                isDirty = false;
            }
            listener.onValueChanged(this, isDirty, currentValue);
            listener.onValueChangedDetailed(this, isDirty, currentValue, confirmed);
        }
    }

    private int getMaxLength() {
        return maxLength;
    }

    private boolean isClearOnEmpty() {
        return clearOnEmpty;
    }

    private boolean isNumeric() {
        return numeric;
    }

    private boolean isPointEnabled() {
        return pointEnabled;
    }

    /**
     * Reports the value once more as the panel is destroyed, with whatever confirmed holds by
     * then.
     */
    @Override
    public void onDestroyTry() {
        notifyChanged();
    }

    @Override
    public void onResumeTry() {
        if(listener != null) {
            listener.onOpen(this);
        }
    }

    public void addContainer() {
        close();

    }

    public void removeExistingContainer() {
        // Uses contentView, so setContentView must store the frame first; it calls this method
        // right after adding the keypad layout.
        titleText = contentView.findViewById(R.id.uni_common_title_tv);

        inputField = contentView.findViewById(R.id.new_word_value);
        inputField.setMaxLines(2);
        titleText.setText(title);

        if (!originalValue.isEmpty()) {
            inputField.setText(originalValue);
        }

        // With the sure row hidden, a value is committed through the container around the
        // cancel-icon button, whose click branch normalises, writes back and closes.
        contentView.findViewById(R.id.ll_btn_common_sure).setVisibility(View.GONE);
        ((ImageView) contentView.findViewById(R.id.btn_common_clear)).setImageResource(R.drawable.panelcancel);
        contentView.findViewById(R.id.ll_btn_common_clear).setOnClickListener(clickListener);
        ((Button) contentView.findViewById(R.id.num0)).setOnClickListener(clickListener);
        ((Button) contentView.findViewById(R.id.num1)).setOnClickListener(clickListener);
        ((Button) contentView.findViewById(R.id.num2)).setOnClickListener(clickListener);
        ((Button) contentView.findViewById(R.id.num3)).setOnClickListener(clickListener);
        ((Button) contentView.findViewById(R.id.num4)).setOnClickListener(clickListener);
        ((Button) contentView.findViewById(R.id.num5)).setOnClickListener(clickListener);
        ((Button) contentView.findViewById(R.id.num6)).setOnClickListener(clickListener);
        ((Button) contentView.findViewById(R.id.num7)).setOnClickListener(clickListener);
        ((Button) contentView.findViewById(R.id.num8)).setOnClickListener(clickListener);
        ((Button) contentView.findViewById(R.id.num9)).setOnClickListener(clickListener);

        ((Button) contentView.findViewById(R.id.double_zero)).setOnClickListener(clickListener);


        Button pointButton = (Button) contentView.findViewById(R.id.point);
        pointButton.setOnClickListener(clickListener);

        ((Button) contentView.findViewById(R.id.backspace)).setOnClickListener(clickListener);

        Button clearEditButton = (Button) contentView.findViewById(R.id.clear_edit);
        clearEditButton.setOnClickListener(clickListener);
        clearEditButton.setText("清除");

        ((Button) contentView.findViewById(R.id.posi_nega)).setOnClickListener(clickListener);


        // Without a decimal point the point key is disabled and blanked, so the keys can type
        // whole numbers only.
        if(!isPointEnabled()) {
            pointButton.setEnabled(false);
            pointButton.setText("");
        } else {
            pointButton.setEnabled(true);
            pointButton.setText(".");
        }

        if(!isClearOnEmpty()) {
            inputField.setText("");
        }
    }

    public void showFragment() {
        showPanel();
    }

    /**
     * Stores the frame as contentView, inflates number_panel_layout into the common content area
     * and only then binds it through removeExistingContainer, which needs both in place.
     */
    @Override
    protected void setContentView(View paramFrameContent) {

        if (paramFrameContent == null) {
            throw new IllegalStateException("setContentView was not called with a view to display.");
        }
        contentView=paramFrameContent;

        LinearLayout Layout = (LinearLayout) paramFrameContent.findViewById(R.id.uni_panel_common_content);
    	Layout.addView(LayoutInflater.from(context).inflate(R.layout.number_panel_layout, Layout, false));

        removeExistingContainer();
    }

    public ViewClickListener clickListener = new ViewClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            Button value;
            String letter;

            currentValue= inputField.getText().toString();
            int viewId = v.getId();
            // Plus and minus work on whole numbers only: 9 becomes 10, while minus on 0 is refused
            // because -1 is below zero. Text that does not parse as an int returns at once, so for
            // that click the display is not updated and no change is reported.
            if(viewId == R.id.numjia) {
                try {
                    int currValue = Integer.parseInt(currentValue);
                    inputField.setText((currValue + 1) + "");
                } catch (Exception e) {
                    return;
                }
            } else if(viewId == R.id.numjian) {
                try {
                    int currValue = Integer.parseInt(currentValue) - 1;
                    if (currValue >= 0) {
                        inputField.setText(currValue + "");
                    }
                } catch (Exception e) {
                    return;
                }
            }else if(viewId == R.id.num0
                    || viewId == R.id.num1
                    || viewId == R.id.num2
                    || viewId == R.id.num3
                    || viewId == R.id.num4
                    || viewId == R.id.num5
                    || viewId == R.id.num6
                    || viewId == R.id.num7
                    || viewId == R.id.num8
                    || viewId == R.id.num9
                    || viewId == R.id.double_zero) {
                if (currentValue.equals(originalValue) && firstInput) {
                    inputField.setText("");
                    currentValue="";
                }

                value = (Button) v;
                letter = value.getText().toString();

                // A lone 0 is replaced by the key, with 00 becoming 0; otherwise the key is
                // appended only while the length without '.' and '-' is below maxLength, so -1.5
                // counts as 2.
                if (isNumeric()) {
                    if (currentValue.equals("0")) {// 清除开头的0
                        if (letter.equals("00")) {// 第一次按00
                            letter = "0";
                        }
                        inputField.setText(letter);
                    } else {
                        int iniLen = currentValue.length();
                        if (currentValue.contains(".")) {
                            iniLen -= 1;
                        }
                        if (currentValue.contains("-")) {
                            iniLen -= 1;
                        }
                        if (iniLen < getMaxLength()) {// 超过最大长度时不响应
                            inputField.append(letter);
                            firstInput = false;
                        }
                    }
                } else if(currentValue.length()<getMaxLength()){// 超过最大长度时不响应
                    // A lone 0 is replaced, and an empty field starts with the key, 00 becoming 0
                    // in both cases. Text without a point grows only when it parses above zero, so
                    // -5 followed by 3 stays -5; text with a point always grows, so -0. followed
                    // by 5 gives -0.5.
                    currentValue = inputField.getText().toString();
                    if (currentValue.equals("0")) {// 清除开头的0
                        if (letter.equals("00")) {// 第一次按00
                            letter = "0";
                        }
                        inputField.setText(letter);
                    } else if (TextUtils.isEmpty(currentValue) ) {
                        if(letter.equals("00")) {
                            letter="0";
                        }
                        inputField.append(letter);
                    } else if (!currentValue.contains(".")) {
                        // 判断之前是否为正数
                        double ini = 0;
                        try {
                            ini = Double.parseDouble(currentValue);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (ini > 0) {
                            inputField.append(letter);
                        }
                    } else {
                        inputField.append(letter);
                    }
                    // Set even when nothing was appended above, which ends the replace-original
                    // behaviour for this panel.
                    firstInput = false;
                }
                currentValue= inputField.getText().toString().trim();
            } else if(viewId == R.id.point){
                // Empty text becomes 0.; otherwise a point is added once, only when none is
                // present and the length without '-' is below maxLength.
                if (currentValue.equals("")) {// 小数点开头自动添0
                    currentValue = "0.";
                    inputField.setText(currentValue);
                } else if (!currentValue.contains(".")) {// 非小数时才能输入小数
                    int iniLen = currentValue.length();
                    if (currentValue.contains("-")) {// 有负号时长度减一
                        iniLen -= 1;
                    }
                    if (iniLen < getMaxLength()) {// 超过最大长度时不响应
                        currentValue += ".";
                        inputField.append(".");

                    }
                }
            } else if(viewId == R.id.backspace) {
                // One character or none clears the field; -0. becomes 0; a minus sign with one
                // digit, as in -7, clears the field; anything else loses its last character, so
                // 3.25 becomes 3.2.
                if (currentValue.length() <= 1) {// 只有一个数时清除即可
                    inputField.setText("");
                } else if (!currentValue.equals("")) {
                    if (currentValue.equals("-0.")) {
                        currentValue = "0";
                        inputField.setText("0");
                    } else if (currentValue.contains("-") && currentValue.length() == 2) {
                        inputField.setText("");
                    } else {
                        currentValue = currentValue.substring(0, currentValue.length() - 1);
                        inputField.setText(currentValue);
                    }
                } else {
                    inputField.setText("");
                }
            } else if(viewId == R.id.clear_edit) {
                inputField.setText("");
            } else if(viewId == R.id.ll_btn_common_sure) {
                // Numeric text is normalised: 1.500 becomes 1.5, and any value equal to zero
                // becomes 0 in both field and value. Text that cannot be parsed leaves s at 0, so
                // it also becomes 0.
                if (isNumeric() && !currentValue.equals("") && !currentValue.equals(".")) {
                    double s = 0;
                    try {
                        currentValue = new BigDecimal(currentValue).stripTrailingZeros().toPlainString();
                        s = Double.valueOf(currentValue);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (s == 0) {// 如果小数为0，显示0
                        inputField.setText("0");
                        currentValue = "0";
                    }
                }
                if (currentValue.endsWith(".")) {
                    currentValue = currentValue.substring(0, currentValue.length() - 1);
                }
                addContainer();
                confirmed = true;
            }else if(viewId == R.id.posi_nega) {
                // A trailing point gets a 0 for parsing only, so 5. becomes -5.; text with a minus
                // that does not parse above zero loses its first character, so -0. becomes 0.;
                // zero or unparsable text without a minus is written back unchanged.
                if (!currentValue.equals("")) {
                    String s = currentValue;
                    if(s.endsWith(".")) {
                        s = s + "0";
                    }
                    double s2 = 0;
                    try {
                        s2 = Double.valueOf(s);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (s2 > 0) {
                        inputField.setText("-" + currentValue);
                    } else if (currentValue.contains("-")) {
                        currentValue = currentValue.substring(1);
                        inputField.setText(currentValue);
                    } else {
                        inputField.setText(currentValue);
                    }
                }
            }else if(viewId == R.id.ll_btn_common_clear) {
                // Same normalisation as the sure branch, but the result is written to the field
                // before closing, so the dropped trailing point survives the re-read below: typing
                // 12 and a point, then pressing this button, shows and reports 12. Non-numeric
                // text only loses a trailing point, so 1.50 stays 1.50.
                if (isNumeric() && !currentValue.equals("") && !currentValue.equals(".")) {
                    double s = 0;
                    try {
                        currentValue = new BigDecimal(currentValue).stripTrailingZeros().toPlainString();
                        s = Double.valueOf(currentValue);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (s == 0) {// 如果小数为0，显示0
                        inputField.setText("0");
                        currentValue = "0";
                    }
                }
                if (currentValue.endsWith(".")) {
                    currentValue = currentValue.substring(0, currentValue.length() - 1);
                }
                inputField.setText(currentValue);
                addContainer();
                confirmed = true;
            }
            // The value is re-read from the field, so the sure branch's edits to currentValue
            // that were not written back to the field, such as dropping a trailing point, are lost
            // here. For that branch the field, not the normalised value, is shown and reported.
            currentValue= inputField.getText().toString();
            displayView.setText(currentValue);
            notifyChanged();
        }
    };

    /**
     * Replaces any earlier listener; with none set, notifyChanged and onResumeTry report nothing.
     */
    public void setListener(NumberInputListener listener){
        this.listener = listener;
    }
}
