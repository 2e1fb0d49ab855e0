/*
 * A date and time picker panel that keeps one Calendar as its working value. Picker changes write
 * into that Calendar and refreshValue formats it into the panel value. setTarget parses an
 * incoming string back into the Calendar, using the same pickerMode. All panels share the static
 * formatter, so applyConfig on any panel changes the patterns every panel uses. setPickerMode and
 * setTarget must run before populate, because initPanel reads both the mode and the Calendar when
 * it builds the pickers.
 */
package com.draderio.panel;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.draderio.R;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.rules.model.DateFormatField;
import com.calvira.dradavo.error.ImmediateTask;
import com.calvira.dradavo.listener.ViewClickListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DateTimePanel extends BasePanelFragment {
    /**
     * Static and shared by every instance; it starts as a DefaultDateTimeFormatter with fixed
     * patterns until applyConfig replaces them.
     */
    public static DateTimeFormatter formatter;
    private DatePicker datePicker;
    private TimePicker timePicker;
    private Calendar calendar;
    /**
     * One of the DateTimeFormatter constants; it picks which pickers are visible and which pattern
     * formats and parses the value.
     */
    private int pickerMode = DateTimeFormatter.DATE;
    private float density;
    private View dateLayout;
    private View timeLayout;

    /**
     * Each date change copies year, month and day into the calendar and leaves the hour and minute
     * untouched, then pushes the newly formatted value to the panel.
     */
    private DatePicker.OnDateChangedListener dateListener = new DatePicker.OnDateChangedListener() {
        @Override
        public void onDateChanged(DatePicker view, final int year,
                                  final int monthOfYear, final int dayOfMonth) {
            new ImmediateTask(getContext()) {

                @Override
                public void performTask(Context context) throws Exception {
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, monthOfYear);
                    calendar.set(Calendar.DATE, dayOfMonth);
                    refreshValue();
                }
            };
        }
    };
    /**
     * Sets only hour-of-day and minute; seconds and the date part stay as they were in the
     * calendar.
     */
    private TimePicker.OnTimeChangedListener timeListener = new TimePicker.OnTimeChangedListener() {

        @Override
        public void onTimeChanged(TimePicker view, final int hourOfDay, final int minute) {
            new ImmediateTask(getContext()) {

                @Override
                public void performTask(Context context) throws Exception {
                    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    calendar.set(Calendar.MINUTE, minute);

                    refreshValue();

                }
            };

        }
    };

    static {
        formatter = new DefaultDateTimeFormatter();
    }

    {
        // The instance initializer seeds the calendar with the current time, so a panel with no
        // target shows and writes "now".
        calendar = Calendar.getInstance();
    }

    /**
     * Called from populate after the layout is inflated, because every findViewById here needs the
     * inflated views.
     */
    private void initPanel() {
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        density = dm.density;
        setupNextButton();

        setMode(0);

        datePicker = (DatePicker) findViewById(R.id.date_Picker_time_panel);
        timePicker = (TimePicker) findViewById(R.id.time_Picker_time_panel);
        dateLayout = findViewById(R.id.fl_date_Picker_time_panel);
        timeLayout = findViewById(R.id.fl_time_Picker_time_panel);

        // Blocking descendant focus keeps the inner NumberPickers from taking focus and raising
        // their own text input.
        datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);

        switch (pickerMode) {
            case DateTimeFormatter.DATE:
                dateLayout.setVisibility(View.VISIBLE);
                timeLayout.setVisibility(View.GONE);
                break;

            // Only TIME and DATE_TIME load the calendar into the time picker. In DATE mode the
            // time picker stays hidden and unsynced.
            case DateTimeFormatter.TIME:
                dateLayout.setVisibility(View.GONE);
                timeLayout.setVisibility(View.VISIBLE);
                syncTimePicker();
                break;

            case DateTimeFormatter.DATE_TIME:
                dateLayout.setVisibility(View.VISIBLE);
                timeLayout.setVisibility(View.VISIBLE);
                // adjustPickerWidth syncs the time picker itself before it may shrink both pickers
                // to fit side by side.
                adjustPickerWidth();
                break;
        }

        // Passing the listener through init means the initial year, month and day are set before
        // dateListener is attached.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DATE), dateListener);
        // Attached after syncTimePicker, so the setCurrentHour and setCurrentMinute calls made
        // during setup cannot reach timeListener.
        timePicker.setOnTimeChangedListener(timeListener);

        // A field with no value gets the calendar's formatted value at once. An existing value is
        // left unchanged until the user moves a picker.
        if (TextUtils.isEmpty(getValue())) {
            refreshValue();
        }
    }

    /**
     * The same string goes in as both arguments of notifyChange.
     */
    private void applyValue(String value) {
        trySetValue(value);
        notifyChange(value, value);
    }

    private void refreshValue() {
        Date dateTime = calendar.getTime();
        applyValue(formatter.format(dateTime, pickerMode));
    }

    /**
     * Shrinks the pickers only on narrow screens. With density 2 the limit is 420 × 2 = 840 px: a
     * 1080 px wide display returns early, while a 720 px one sets each date column to 108 px wide
     * with 6 px side margins.
     */
    private void adjustPickerWidth() {
        syncTimePicker();

        WindowManager manager = (WindowManager) getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        manager.getDefaultDisplay().getSize(size);

        int minWidth = 420;
        int pickerWidth = 54;
        int pickerMargin = 3;
        int timePickerWidth = 48;
        int timePickerMargin = 3;
        if (size.x > density * minWidth) {
            return;
        }

        setPickerWidths(datePicker, pickerWidth, pickerMargin);
        setPickerWidths(timePicker, timePickerWidth, timePickerMargin);
    }

    private void setupNextButton() {
        TextView nextButton = (TextView) findViewById(R.id.btn_next_time_panel);
        // When the GpsSettings flag is on, the button gets a fixed label and only closes the
        // panel. Otherwise it saves and moves on through saveAndNext.
        if (GpsSettings.getInstance().isEnabled()) {
            nextButton.setText("完成");
            nextButton.setOnClickListener(new ViewClickListener() {

                @Override
                public void onClick_try(View v) {
                    vibrate();
                    dismiss();
                }
            });
        } else {
            nextButton.setOnClickListener(new ViewClickListener() {

                @Override
                public void onClick_try(View v) {
                    vibrate();
                    saveAndNext();
                }
            });
        }
    }

    /**
     * In 12-hour view Calendar.HOUR gives 0–11. The default formatter always reports 24-hour, so
     * HOUR_OF_DAY (0–23) is what is used here.
     */
    private void syncTimePicker() {
        final boolean is24Hour = formatter.is24Hour();
        timePicker.setIs24HourView(is24Hour);
        int hourField = is24Hour ? Calendar.HOUR_OF_DAY : Calendar.HOUR;
        int hour = calendar.get(hourField);
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
    }

    /**
     * An empty or null value leaves the calendar as it is. The parse uses the current pickerMode,
     * so setPickerMode must come first for the right pattern to apply.
     */
    @Override
    public void setTarget(String value) {
        super.setTarget(value);
        if (!TextUtils.isEmpty(value)) {
            Date dateTime = formatter.parse(value, pickerMode);
            if (dateTime != null) {
                calendar.setTime(dateTime);
            }

        }
    }

    public void setPickerMode(int mode) {
        this.pickerMode = mode;
    }

    /**
     * Clears only the stored value. The calendar keeps its last date, so the pickers still show
     * it.
     */
    @Override
    protected void clearSelection() {
        applyValue("");
    }

    /**
     * Walks the view tree depth-first and collects NumberPickers in child order. It does not look
     * inside a NumberPicker, and a null container gives an empty list.
     */
    private List<NumberPicker> findNumberPickers(ViewGroup viewContainer) {

        List<NumberPicker> npList = new ArrayList<NumberPicker>();

        if (viewContainer == null) {
            return npList;
        }

        for (int i = 0; i < viewContainer.getChildCount(); i++) {
            View child = viewContainer.getChildAt(i);
            if (child instanceof NumberPicker) {
                npList.add((NumberPicker) child);
            } else if (child instanceof ViewGroup) {
                List<NumberPicker> result = findNumberPickers((ViewGroup) child);
                if (result.size() > 0) {
                    npList.addAll(result);
                }
            }
        }
        return npList;
    }

    @Override
    void populate(ViewGroup content) {
        inflateLayout(R.layout.panel_layout_time_fragment_layout);
        initPanel();
    }

    public void applyConfig(FieldDefinition fieldDefine) {
        formatter.setConfig(fieldDefine);
    }

    /**
     * Used for both the date picker and the time picker. Every NumberPicker found below the
     * container gets the same width and margin.
     */
    private void setPickerWidths(FrameLayout timePicker, int pickerWidth, int pickerMargin) {
        for (NumberPicker picker : findNumberPickers(timePicker)) {
            setPickerWidth(picker, pickerWidth, pickerMargin);
        }
    }

    /**
     * Converts dp to pixels by truncation: 54 dp at density 2.75 is 148.5, which becomes 148 px.
     * Padding is zeroed so the narrower width is not taken up by inner spacing.
     */
    private void setPickerWidth(NumberPicker picker, int width, int margin) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                (int) (width * density), LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins((int) (margin * density), 0, (int) (margin * density), 0);
        picker.setPadding(0, 0, 0, 0);
        picker.setLayoutParams(layoutParams);
    }

    /**
     * The mode constants are TIME = 1, DATE = 2 and DATE_TIME = 3. They also serve as the panel's
     * pickerMode values.
     */
    public interface DateTimeFormatter {
        int TIME = 1;
        int DATE = 2;
        int DATE_TIME = 3;

        void setConfig(FieldDefinition fieldDefine);

        String format(Date time, int mode);

        Date parse(String date, int mode);

        boolean is24Hour();
    }

    public static class DefaultDateTimeFormatter implements DateTimeFormatter {
        private String dateTimePattern = "yyyy-MM-dd HH:mm";
        private String datePattern = "yyyy-MM-dd";
        private String timePattern = "HH:mm";
        private SimpleDateFormat dateTimeFormat;
        private SimpleDateFormat dateFormat;
        private SimpleDateFormat timeFormat;

        {
            dateTimeFormat = new SimpleDateFormat(dateTimePattern);
            dateFormat = new SimpleDateFormat(datePattern);
            timeFormat = new SimpleDateFormat(timePattern);
        }

        @Override
        public void setConfig(FieldDefinition fieldDefine) {
            dateTimePattern = "yyyy-MM-dd HH:mm";
            datePattern = "yyyy-MM-dd";
            timePattern = "HH:mm";
            dateTimeFormat = new SimpleDateFormat(dateTimePattern);
            dateFormat = new SimpleDateFormat(datePattern);
            timeFormat = new SimpleDateFormat(timePattern);

            if (fieldDefine != null) {
                // Looks up the layer named by the field's table and scans its date-format entries,
                // matching field names case-insensitively. A later match for the same type
                // overrides an earlier one, and types other than date, time and datetime are
                // ignored.
                List<DateFormatField> list = DataManager.getInstance().getLayerByName(fieldDefine.tableName)
                        .getTableInfo()
                        .getDateFormatFields();

                for (DateFormatField format : list) {
                    if (fieldDefine.fieldName.toLowerCase().equals(format.getFieldName().toLowerCase())) {
                        String type = format.getFieldType().toLowerCase();
                        switch (type) {
                            case "date":
                                datePattern = format.getFormatRule();
                                dateFormat = new SimpleDateFormat(datePattern);
                                break;

                            case "time":
                                timePattern = format.getFormatRule();
                                timeFormat = new SimpleDateFormat(timePattern);
                                break;


                            case "datetime":
                                dateTimePattern = format.getFormatRule();
                                dateTimeFormat = new SimpleDateFormat(dateTimePattern);
                                break;

                        }
                    }
                }

            }

        }

        @Override
        public String format(Date time, int mode) {
            return formatFor(mode).format(time);
        }

        @Override
        public Date parse(String date, int mode) {
            Date time = new Date();
            try {
                time = formatFor(mode).parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return time;
        }

        /**
         * Any mode outside DATE and TIME, including 0, falls back to the date-time format.
         */
        private SimpleDateFormat formatFor(int mode) {
            SimpleDateFormat dateFormatter = dateTimeFormat;
            switch (mode) {
                case DateTimeFormatter.DATE:
                    dateFormatter = dateFormat;
                    break;

                case DateTimeFormatter.TIME:
                    dateFormatter = timeFormat;
                    break;

                case DateTimeFormatter.DATE_TIME:
                    break;
            }
            return dateFormatter;
        }

        @Override
        public boolean is24Hour() {
            return true;
        }


    }
}
