/*
 * Numeric keypad panel that edits a value shown in an EditText with the soft keyboard suppressed.
 * Each key press goes through keyListener, which builds the next string, normalizes its sign and
 * leading zeros, and passes it to trySetValue; the base class decides whether to accept it, and
 * only then is the field updated. inputMode 1 enables the decimal point key, while 2 leaves it
 * inert. validate drops a trailing point before the base check, and both saveAndNext and
 * commitAndClose run it.
 */
package com.draderio.panel;

import android.content.Context;
import android.os.Build;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.draderio.R;

import java.lang.reflect.Method;

public class NumberPanel extends BasePanelFragment {
    /**
     * True until the first digit or point key, which replaces the initial value instead of
     * appending to it.
     */
    private boolean firstInput = true;
    // 2 为整数，1 为小数（可输入小数点）
    private int inputMode = 2;
    private EditText inputField;

    /**
     * Strips a leading minus, puts 0 before a leading point, drops extra leading zeros, then
     * restores the sign. For example, "007" becomes "7", "-.5" becomes "-0.5", "00.5" becomes
     * "0.5", and "0" stays "0".
     */
    private String normalizeNumber(String raw) {
        String value = raw;
        boolean negative = value.startsWith("-");
        if (negative) {
            value = value.substring(1);
        }
        if (value.startsWith(".")) {
            value = "0" + value;
        }
        // Stops at a single character or at "0.", so a decimal keeps its leading zero.
        while (value.startsWith("0") && value.length() > 1 && !value.startsWith("0.")) {
            value = value.substring(1);
        }
        return negative ? "-" + value : value;
    }

    private void toggleSign(String value) {
        // Flips the sign by adding or removing a leading minus; an empty value becomes "-".
        trySetValue(value.startsWith("-") ? value.substring(1) : "-" + value);
    }

    private boolean isSignedMode() {
        // Decimal mode is the only mode in which the point key gets a click listener.
        return inputMode == 1;
    }

    private View.OnClickListener keyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            vibrate();
            String current = getValue();
            int id = v.getId();
            if (id == R.id.edit_sure) {
                saveAndDismiss();
            } else if (id == R.id.btn_number_next) {
                saveAndNext();
            } else if (id == R.id.posi_nega) {
                toggleSign(current);
            } else if (id == R.id.backspace) {
                // Backspace on an empty value does nothing.
                if (!current.isEmpty()) {
                    trySetValue(current.substring(0, current.length() - 1));
                }
            } else {
                String key = ((Button) v).getText().toString();
                // A second point is rejected by checking the shown value, before the first-input
                // reset below.
                if (key.equals(".") && current.contains(key)) {
                    return;
                }
                // Only digit, double-zero and point keys clear this flag; sign and backspace edit
                // the initial value in place.
                if (firstInput) {
                    firstInput = false;
                    current = "";
                }
                // The double-zero key appends "00", so "0" plus "00" normalizes back to "0".
                String next = normalizeNumber(current + key);
                trySetValue(next);
            }
        }
    };

    private void updateNextButton() {
        // With an enabled controller, the next button is disabled and cannot take focus.
        if (controller != null && controller.isEnabled()) {
            TextView btnNext = (TextView) rootView.findViewById(R.id.btn_number_next);
            btnNext.setFocusable(false);
            btnNext.setEnabled(false);
        }
    }

    private void initInputField() {
        // inputField is assigned before trySetValue because the override writes to it.
        inputField = (EditText) rootView.findViewById(R.id.tv_input_view_number_panel);
        hideSoftKeyboard(getContext(), inputField);
        setSaveVisibility(View.VISIBLE);
        trySetValue(value);
        // Also written directly, so the initial value appears even if the base class rejects it in
        // trySetValue.
        inputField.setText(value);
        inputField.setSelection(value.length());
        setupKeys();
        inputField.requestFocus();
    }

    @Override
    public boolean trySetValue(String val) {
        boolean success = super.trySetValue(val);
        // A rejected value leaves the field unchanged.
        if (!success) return false;
        inputField.setText(val);
        // Keeps the cursor after the last character.
        inputField.setSelection(val.length());
        return true;
    }




    @Override
    protected void clearSelection() {
        trySetValue("");
    }


    @Override
    public void saveAndNext() {
        // Once locked is set, the call goes straight to the base class without validating.
        if (locked) {
            super.saveAndNext();
            return;
        }
        // If validation fails, locked stays set, so the next call skips validation.
        locked = true;
        if (validate()) {
            locked = false;
            super.saveAndNext();
        }
    }

    @Override
    public boolean validate() {
        String val = getValue();
        // A trailing point is dropped before checking, so "12." becomes "12" and is written back
        // to the field.
        if (val.endsWith(".")) {
            val = val.substring(0, val.length() - 1);
            trySetValue(val);
        }
        return super.validate();
    }


    public void setupKeys() {
        int[] ids = {
                R.id.num0, R.id.num1, R.id.num2, R.id.num3, R.id.num4,
                R.id.num5, R.id.num6, R.id.num7, R.id.num8, R.id.num9,
                R.id.double_zero, R.id.backspace, R.id.edit_sure,
                R.id.btn_number_next, R.id.posi_nega
        };
        // Digits, double zero, backspace, confirm, next and sign keys all share keyListener.
        setClickListeners(rootView, ids, keyListener);
        updateNextButton();

        TextView point = (TextView) rootView.findViewById(R.id.point);
        if (isSignedMode()) {
            point.setOnClickListener(keyListener);
        } else {
            // In integer mode the point key gets only a background and no listener, so pressing it
            // does nothing.
            point.setBackgroundResource(R.drawable.shape_panel_button_selector);
        }

        // Clear is shown and save is hidden; this replaces the visible save state set in
        // initInputField.
        setClearVisibility(View.VISIBLE);
        setSaveVisibility(View.GONE);
    }

    @Override
    public void populate(ViewGroup container) {
        inflateLayout(R.layout.panel_layout_number_fragment);
        initInputField();
    }



    public void setInputMode(int mode) {
        inputMode = mode;
    }

    /*隐藏软键盘*/
    public static void hideSoftKeyboard(Context context, EditText editText) {
        // On Android 3.0 and later, setShowSoftInputOnFocus(false) is invoked by reflection so the
        // field opens no keyboard on focus, and any failure is printed and ignored. Older versions
        // set the input type to none instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                Class<EditText> cls = EditText.class;
                Method setShowSoftInputOnFocus;
                setShowSoftInputOnFocus = cls.getMethod("setShowSoftInputOnFocus",
                        boolean.class);
                setShowSoftInputOnFocus.setAccessible(true);
                setShowSoftInputOnFocus.invoke(editText, false);
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            editText.setInputType(InputType.TYPE_NULL);
        }

        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Also hides any keyboard already open for the field's window.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }
    @Override
    public boolean commitAndClose() {
        // The validation result is ignored: a trailing point is trimmed and the panel closes
        // either way.
        validate();
        return super.close();
    }

}
