/*
 * Builds an AlertDialog each time show is called, holding a date picker, a time picker or both,
 * chosen by which of the words "date" and "time" the mode contains. Confirming formats the picker
 * values into one string and passes it, with the dialog, to the callback given to setCallback.
 * Cancelling just closes the dialog. The callback only has to be set before the user confirms.
 */
package com.draderio.celledit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Locale;

/**
 * 日期/时间选择对话框。mode 为 "date"、"time" 或 "datetime"，
 * 选定的值分别为 "2020年3月5日"、"10:20"、"2020年3月5日 10:20"。
 */
public class DateTimePickerDialog {

    public interface PickCallback {
        void onPicked(DialogInterface dialog, String value);
    }

    private final Context context;
    private final String title;
    private final String mode;
    private PickCallback callback;

    public DateTimePickerDialog(Context context, String title, String mode, TextView target) {
        this.context = context;
        this.title = title;
        this.mode = mode;
    }

    public void setCallback(PickCallback callback) {
        this.callback = callback;
    }

    public void show(View anchor) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Substring tests let "datetime" create both pickers; a mode with neither word gives an
        // empty dialog and an empty value string.
        final DatePicker datePicker = mode.contains("date") ? new DatePicker(context) : null;
        final TimePicker timePicker = mode.contains("time") ? new TimePicker(context) : null;
        if (datePicker != null) layout.addView(datePicker);
        if (timePicker != null) {
            timePicker.setIs24HourView(true);
            layout.addView(timePicker);
        }
        new AlertDialog.Builder(context).setTitle(title).setView(layout)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        StringBuilder value = new StringBuilder();
                        if (datePicker != null) {
                            // DatePicker months are zero-based, so March (getMonth() 2) becomes
                            // "3月"; month and day are not zero-padded, e.g. "2020年3月5日".
                            value.append(datePicker.getYear()).append("年").append(datePicker.getMonth() + 1)
                                    .append("月").append(datePicker.getDayOfMonth()).append("日");
                        }
                        if (timePicker != null) {
                            // The separating space appears only when a date part was written
                            // first.
                            if (value.length() > 0) value.append(" ");
                            // Hours and minutes are padded to two digits, so 9:05 gives "09:05".
                            value.append(String.format(Locale.getDefault(), "%02d:%02d",
                                    timePicker.getHour(), timePicker.getMinute()));
                        }
                        if (callback != null) {
                            callback.onPicked(dialog, value.toString());
                        }
                    }
                }).show();
    }
}
