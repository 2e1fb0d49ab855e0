/*
 * Shows a calendar date or range picker in the base panel and hands the chosen dates, tagged with
 * the panel key, to a DateSelectListener. The listener's boolean results decide whether the panel
 * stays open: a false return from onConfirmDate closes it, and true keeps it shown. The type value
 * is passed to the CalendarList and also picks what the clear button does.
 */
package com.lorvetec.common.dialog;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

import com.lorvetec.common.R;
import com.lorvetec.common.form.CalendarCell;
import com.lorvetec.common.view.CalendarList;
import com.lorvetec.common.view.ScheduleUtil;

import java.util.Date;

/**
 * 日期选择对话框
 */
public class DatePanel extends BasePanel {

    private String panelKey;
    private DateSelectListener listener;
    private CalendarList calendarList;

    public DatePanel(Context context, String key, int type, String title) {
        super(context);
        panelKey = key;
        setTitleText(title);
        findViewById(R.id.tv_cancel_button_base_panel).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_confirm_button_base_panel).setVisibility(View.VISIBLE);

        setCancelText("关闭");

        calendarList = findViewById(R.id.rv_calendar_list_date_select_panel);
        calendarList.setType(type);
        calendarList.setOnDateSelected(new CalendarList.OnDateSelectedListener() {
            @Override
            public void onDateSelected(Date date) {
                ScheduleUtil.setDate(this, date);
            }

            @Override
            public void onRangeSelected(Date startDate, Date endDate) {

            }
        });

        findViewById(R.id.date_btn_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With type 0, clearing goes to the listener, first onClearDate and then
                // onConfirmDate with null dates, and the panel is dismissed only if both return
                // false; with no listener nothing happens. Other types just clear the calendar
                // selection and keep the panel open.
                if (type == 0) {
                    // 确认清除
                    if (listener != null) {
                        if (listener.onClearDate(key, null, null)) {
                            return;
                        }
                        if (listener.onConfirmDate(key, null, null)) {
                            return;
                        }
                        dismiss();
                    }
                } else {
                    calendarList.clearSelection();
                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.panel_date_select_panel_layout;
    }

    @Override
    public boolean onConfirm() {
        if (listener != null) {
            CalendarCell start = calendarList.getStartDate();
            CalendarCell end = calendarList.getEndDate();
            // With no start selected, the panel closes without telling the listener.
            if (start == null) {
                this.dismiss();
                return true;
            }
            Date startDate = start.getDate();
            // A single picked date is reported with a null end.
            Date endDate = end != null ? end.getDate() : null;
            if (!listener.onConfirmDate(panelKey, startDate, endDate)) {
                this.dismiss();
                return true;
            }
        }
        // Reached when there is no listener or the listener returned true; the panel stays open.
        return false;
    }

    @Override
    public void onNext() {
        // onCompleted is called only when onConfirm closed the panel; this method expects a
        // listener to be set.
        listener.onNextRequest();
        if (onConfirm()) {
            listener.onCompleted();
        }
    }

    public void setListener(DateSelectListener listener) {
        this.listener = listener;
    }

    public void setSelectedDates(Date startDate, Date endDate) {
        calendarList.selectRange(startDate, endDate);
    }

    public interface DateSelectListener {
        boolean onClearDate(String key, Date start, Date end);

        boolean onConfirmDate(String key, Date start, Date end);

        void onNextRequest();

        boolean onCompleted();
    }

    @Override
    protected int getPanelHeight(DisplayMetrics metrics) {
        // Adds 56 dp to the base height, e.g. 168 px at density 3; it runs inside the base
        // constructor, before this class's fields are assigned.
        int eight = (int) (metrics.density * 56);
        return super.getPanelHeight(metrics) + eight;
    }
}
