/*
 * Scrollable month-by-month date picker: a RecyclerView on a 7-column grid holds one flat list of
 * cells built by buildDays. In that list, each month is a full-width title row followed by blank
 * placeholders and day cells that fill whole weeks. Taps flow from the adapter's holders to
 * onDayClicked. It keeps startDate and endDate pointing at cells in that list and marks cell
 * states (TYPE_LOCAL start, TYPE_REMOTE end, TYPE_CACHED in between), then notifies the listener
 * and redraws. selectRange marks the same states from Date values, and clearSelection throws every
 * cell away and rebuilds the list.
 */
package com.lorvetec.common.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec.common.R;
import com.lorvetec.common.form.CalendarCell;
import com.calvira.dradavo.listener.ViewClickListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class CalendarList extends FrameLayout {

    RecyclerView recyclerView;

    CalendarAdapter adapter;

    /**
     * Both fields refer to cells inside adapter.days, so they must be dropped whenever that list
     * is rebuilt.
     */
    private CalendarCell startDate;
    private CalendarCell endDate;

    //0表示只能选择单一日期,其他值表示可以选择时间范围
    private int selectionType = 0;

    OnDateSelectedListener listener;
    /**
     * Index just after the current month's title row; buildDays fills it in and the first scroll
     * uses it.
     */
    private int todayPosition = 0;

    /**
     * Marks every day cell strictly between the start and end cells as TYPE_CACHED, skipping
     * placeholders because their path is empty. It does not notify the adapter, so callers redraw
     * afterwards. If the end sits before the start in the list, nothing is marked.
     */
    private void highlightRange() {
        if (endDate != null && startDate != null) {
            int startIndex = adapter.days.indexOf(startDate);
            int curPosition = startIndex + 1;
            int endIndex = adapter.days.indexOf(endDate);
            while (curPosition < endIndex) {
                CalendarCell dayCell = adapter.days.get(curPosition);
                if (!TextUtils.isEmpty(dayCell.getPath())){
                    dayCell.setState(CalendarCell.TYPE_CACHED);
                }
                curPosition++;
            }
        }
    }

    /**
     * Resets every cell strictly between start and end, placeholders included, to STATUS_NONE and
     * redraws. The start and end cells keep their own states.
     */
    public void clearRange() {
        if (endDate != null && startDate != null) {
            int startIndex = adapter.days.indexOf(startDate);
            int curPosition = startIndex + 1;
            int endIndex = adapter.days.indexOf(endDate);
            while (curPosition < endIndex) {
                CalendarCell dayCell = adapter.days.get(curPosition);
                dayCell.setState(CalendarCell.STATUS_NONE);
                curPosition++;
            }
            adapter.notifyDataSetChanged();
        }
    }

    public CalendarCell getEndDate() {
        return endDate;
    }

    public CalendarCell getStartDate() {
        return startDate;
    }

    public void setOnDateSelected(OnDateSelectedListener listener) {
        this.listener = listener;
    }

    public void setType(int type) {
        this.selectionType = type;
    }

    public CalendarList(Context context) {
        this(context, null, 0);
    }

    public CalendarList(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CalendarList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        View root = LayoutInflater.from(context).inflate(R.layout.item_calendar, this, false);
        addView(root);

        recyclerView = findViewById(R.id.recyclerView);
        adapter = new CalendarAdapter();
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 7);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Month title cells take all 7 columns, so each month begins on a new row.
                if (CalendarCell.STATUS_DONE == adapter.days.get(position).getType()) {
                    return 7;
                }
                return 1;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(adapter);

        // buildDays also sets todayPosition, so it has to run before the scroll below.
        adapter.days.addAll(buildDays("", ""));

        // todayPosition - 1 is the current month's title row.
        recyclerView.scrollToPosition(todayPosition - 1);
        StickyHeaderDecoration decor = new StickyHeaderDecoration();
        recyclerView.addItemDecoration(decor);

        adapter.setOnItemClickListener(new CalendarAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                onDayClicked(adapter.days.get(position));
            }
        });
    }

    /**
     * Adds the default zone's offset at that instant to the UTC millis and divides by one day,
     * giving a count of local days since the epoch. Using floor rather than truncation keeps
     * instants before the epoch on the right day.
     */
    private static long localDayIndex(Date date) {
        long millis = date.getTime();
        return (long) (Math.floor((millis + TimeZone.getDefault().getOffset(millis)) / (24 * 3600 * 1000.0)));
    }

    /**
     * Walks the list in order. The first dated cell on the start day becomes startDate
     * (TYPE_LOCAL), and with no end given the walk stops there. Otherwise later dated cells become
     * TYPE_CACHED until one on the end day becomes endDate (TYPE_REMOTE) and turns the labels on.
     * Earlier selection states are not cleared here, and the adapter is not notified.
     */
    public void selectRange(Date startDateTime, Date endDateTime) {
        if (startDateTime != null) {
            // Converts to whole local days, e.g. 86,400,000 ms per day, so matching ignores the time
            // of day in the local zone.
            long filter = localDayIndex(startDateTime);
            boolean stop = false;
            //true表示已找到开始日期,正在查找结束日期
            for (CalendarCell cell : adapter.days) {
                // Placeholders carry no date and are skipped.
                if (cell.getDate() == null) {
                    continue;
                }
                long value = localDayIndex(cell.getDate());
                if (value == filter) {
                    if (stop) {
                        cell.setState(CalendarCell.TYPE_REMOTE);
                        endDate = cell;
                        adapter.setShowCheckInLabels(endDate != null);
                        return;
                    } else {
                        cell.setState(CalendarCell.TYPE_LOCAL);
                        startDate = cell;
                    }
                    if (endDateTime == null) {
                        return;
                    }
                    stop = true;
                    filter = localDayIndex(endDateTime);
                } else {
                    if (stop) {
                        cell.setState(CalendarCell.TYPE_CACHED);
                    }
                }
            }
        }
    }

    private void onDayClicked(CalendarCell date) {
        // Tapping a month title row or a placeholder (empty path) does nothing.
        if (date.getType() == CalendarCell.STATUS_DONE || TextUtils.isEmpty(date.getPath())) {
            return;
        }

        //如果只能选择单一的一个日期
        if (selectionType == 0) {

            // Clears any range left over, then swaps in the single selected cell.
            clearRange();

            if (startDate != null) {
                startDate.setState(CalendarCell.STATUS_NONE);
            }

            startDate = date;
            startDate.setState(CalendarCell.TYPE_LOCAL);

            if(listener !=null) {
                // Single mode reports through onRangeSelected with a null end.
                listener.onRangeSelected(startDate.getDate(), null);
            }
        } else {
            // In range mode taps cycle: the first tap sets the start, and the second sets the end
            // or moves an earlier start. A third tap starts over with the tapped cell as the new
            // start.
            if (startDate == null) {
                startDate = date;
                if (listener != null) {
                    listener.onDateSelected(startDate.getDate());
                }
                date.setState(CalendarCell.TYPE_LOCAL);
            } else if (endDate == null) {
                // Tapping the start cell again does nothing.
                if (startDate != date) {
                    // A tap before the start moves the start and reports nothing. A later tap
                    // closes the range, highlights the days between and reports both dates.
                    if (date.getDate().getTime() < startDate.getDate().getTime()) {
                        startDate.setState(CalendarCell.STATUS_NONE);
                        startDate = date;
                        startDate.setState(CalendarCell.TYPE_LOCAL);
                    } else {
                        endDate = date;
                        endDate.setState(CalendarCell.TYPE_REMOTE);
                        highlightRange();

                        if (listener != null) {
                            listener.onRangeSelected(startDate.getDate(), endDate.getDate());
                        }
                    }
                }
            } else {
                if (startDate == null || endDate == null) {
                    return;
                }
                // With a full range already chosen, the tap clears it and becomes the new start,
                // without calling the listener.
                clearRange();

                startDate.setState(CalendarCell.STATUS_NONE);
                startDate = date;
                startDate.setState(CalendarCell.TYPE_LOCAL);

                endDate.setState(CalendarCell.STATUS_NONE);
                endDate = null;
            }
        }

        // Start and end labels show only while a complete range exists.
        adapter.setShowCheckInLabels(endDate != null);
        adapter.notifyDataSetChanged();
    }

    public void clearSelection() {
        endDate = null;
        startDate = null;

        // Rebuilding makes fresh cells, so every state is reset. todayPosition is recomputed, but
        // the list is not scrolled.
        adapter.days.clear();
        adapter.days.addAll(buildDays("", ""));
        adapter.notifyDataSetChanged();
    }

    /**
     * Adapter over the shared days list, which CalendarList fills and changes directly; each
     * cell's getType supplies its view type.
     */
    public static class CalendarAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private OnItemClickListener listener;

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }


        public interface OnItemClickListener {
            void onItemClick(View view, int position);
        }

        ArrayList<CalendarCell> days = new ArrayList<>();

        private boolean showCheckInLabels;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == CalendarCell.STATUS_PENDING) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_day, parent, false);
                final DayViewHolder holder = new DayViewHolder(view);
                holder.itemView.setOnClickListener(new ViewClickListener() {
                    @Override
                    public void onClick_try(View v) {
                        if (listener != null) {
                            // The position is looked up at click time through getAdapterPosition,
                            // so the index reported matches the current list.
                            listener.onItemClick(v, holder.getAdapterPosition());
                        }
                    }
                });
                return holder;
            }

            if (viewType == CalendarCell.STATUS_DONE) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_month, parent, false);
                final MonthViewHolder holder = new MonthViewHolder(view);
                holder.itemView.setOnClickListener(new ViewClickListener() {
                    @Override
                    public void onClick_try(View v) {
                        if (listener != null) {
                            listener.onItemClick(v, holder.getAdapterPosition());
                        }
                    }
                });
                return holder;
            }
            return null;
        }

        @Override
        public int getItemCount() {
            return days.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Holders are recycled, so every branch below sets the background and text color
            // again, and the label is hidden first.
            if (holder instanceof MonthViewHolder) {
                MonthViewHolder monthHolder = (MonthViewHolder) holder;
                monthHolder.monthText.setText(days.get(position).getName());
            } else {
                DayViewHolder dayViewHolder = (DayViewHolder) holder;
                dayViewHolder.dayText.setText(days.get(position).getPath());
                dayViewHolder.checkLabel.setVisibility(View.GONE);
                CalendarCell dateTime = days.get(position);
                if (dateTime.getState() == CalendarCell.TYPE_LOCAL || dateTime.getState() == CalendarCell.TYPE_REMOTE) {
                    dayViewHolder.itemView.setBackgroundColor(Color.parseColor("#ff6600"));
                    dayViewHolder.dayText.setTextColor(Color.WHITE);

                    // The start and end cells keep their fill but get no label until a full range
                    // exists.
                    if (!showCheckInLabels) {
                        return;
                    }

                    dayViewHolder.checkLabel.setVisibility(View.VISIBLE);
                    if (dateTime.getState() == CalendarCell.TYPE_REMOTE) {
                        dayViewHolder.checkLabel.setText("结束");
                    } else {
                        dayViewHolder.checkLabel.setText("开始");
                    }
                } else if (dateTime.getState() == CalendarCell.TYPE_CACHED) {
                    dayViewHolder.itemView.setBackgroundColor(Color.parseColor("#ffa500"));
                    dayViewHolder.dayText.setTextColor(Color.WHITE);
                } else {
                    // Here isSelected means buildDays found this cell to be today; it is not a
                    // user selection.
                    if (dateTime.isSelected()) {
                        dayViewHolder.itemView.setBackgroundColor(Color.WHITE);
                        dayViewHolder.dayText.setTextColor(Color.parseColor("#ff6600"));
                        dayViewHolder.checkLabel.setVisibility(View.VISIBLE);
                        dayViewHolder.checkLabel.setTextColor(Color.parseColor("#ff6600"));
                        dayViewHolder.checkLabel.setText("今天");
                    } else {
                        dayViewHolder.itemView.setBackgroundColor(Color.WHITE);
                        dayViewHolder.dayText.setTextColor(Color.BLACK);
                    }
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // buildDays never calls setType on day or placeholder cells, so their view type is
            // whatever CalendarCell starts with.
            return days.get(position).getType();
        }

        public class MonthViewHolder extends RecyclerView.ViewHolder {
            public TextView monthText;

            public MonthViewHolder(View view) {
                super(view);
                monthText = view.findViewById(R.id.tv_month);
            }
        }

        public class DayViewHolder extends RecyclerView.ViewHolder {
            public TextView dayText;
            public TextView checkLabel;

            public DayViewHolder(View view) {
                super(view);
                dayText = view.findViewById(R.id.tv_day);
                checkLabel = view.findViewById(R.id.tv_check_in_check_out);
            }
        }

        /**
         * 是否展示开始结束标签
         *
         * @param showCheckInLabels
         */
        public void setShowCheckInLabels(boolean showCheckInLabels) {
            this.showCheckInLabels = showCheckInLabels;
        }
    }

    /**
     * Builds 25 month blocks, from the first of the month 12 months back through the month 12
     * months ahead. For example, if today is the 15th, the last block is the month holding the
     * 15th a year from now. Each block is a title cell named yyyy-MM, then leading placeholders,
     * one cell per day and trailing placeholders. Any exception stops the build, and the cells
     * added so far are returned.
     */
    private List<CalendarCell> buildDays(String startDate, String endDate) {
        List<CalendarCell> result = new ArrayList<>();
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy-MM");
        try {
            //最大日期为当前时间累加1年
            Calendar cl = Calendar.getInstance();
            Date time = new Date();
            cl.setTime(time);
            cl.add(Calendar.MONTH, 12);
            //dayFormat.parse格式化是为了去掉时分秒
            Date end = dayFormat.parse(dayFormat.format(new Date(cl.getTimeInMillis())));

            //最小日期为当前时间累减1年
            Calendar begin = Calendar.getInstance();
            begin.setTime(dayFormat.parse(dayFormat.format(time)));
            // Setting day 1 before stepping back keeps begin on a month's first day at midnight,
            // which the loop condition and the month step rely on.
            begin.set(Calendar.DAY_OF_MONTH, 1);
            begin.add(Calendar.MONTH, -12);

            Calendar calendar = Calendar.getInstance();

            String mTodayMonth = monthFormat.format(new Date());
            String mTodayDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + "";
                long currentMillis = System.currentTimeMillis();
                while (begin.getTimeInMillis() <= end.getTime()) {
                    CalendarCell cell = new CalendarCell();
                    cell.setDate(begin.getTime());
                    cell.setName(monthFormat.format(cell.getDate()));
                    cell.setType(CalendarCell.STATUS_DONE);
                    result.add(cell);

                    // Finds the month's last day as the first of the next month minus one day,
                    // then returns calendar to day 1 for the daily walk.
                    calendar.setTime(begin.getTime());
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    calendar.add(Calendar.MONTH, 1);
                    calendar.add(Calendar.DAY_OF_MONTH, -1);
                    Date lastDay = calendar.getTime();

                    calendar.set(Calendar.DAY_OF_MONTH, 1);

                    // This holds for every month up to the current one, so the value left at the
                    // end is the index after the current month's title.
                    if (calendar.getTimeInMillis() < currentMillis) {
                        todayPosition = result.size();
                    }

                //逐日添加本月的日期
                while (calendar.getTimeInMillis() <= lastDay.getTime()) {
                    // DAY_OF_WEEK counts from Sunday as 1, so weeks start on Sunday: a month
                    // opening on Wednesday (4) gets 3 leading placeholders.
                    if (calendar.get(Calendar.DAY_OF_MONTH) == 1) {
                        //添加需要位移的天数
                        int emptyCount = calendar.get(Calendar.DAY_OF_WEEK) - 1;
                        addPlaceholders(result, emptyCount, cell.getName());
                    }

                    CalendarCell dayCell = new CalendarCell();
                    dayCell.setDate(calendar.getTime());
                    String dayStr = calendar.get(Calendar.DAY_OF_MONTH) + "";
                    final String mMonth = cell.getName();
                    final String mDay = dayStr;
                    // Today's cell is found by matching the yyyy-MM name and the day number with
                    // today's.
                    if (mMonth.equalsIgnoreCase(mTodayMonth) && mDay.equalsIgnoreCase(mTodayDay)) {
                        dayCell.setSelected(true);
                    }
                    // Having the day number as its path is what marks a real day. Placeholders
                    // leave it empty, so taps and highlighting ignore them.
                    dayCell.setPath(dayStr);
                    dayCell.setName(cell.getName());
                    result.add(dayCell);

                    if (calendar.getTimeInMillis() == lastDay.getTime()) {
                        // Pads the last week to 7 cells: a month ending on Thursday (5) gets 2
                        // placeholders.
                        addPlaceholders(result, 7 - calendar.get(Calendar.DAY_OF_WEEK), cell.getName());
                    }

                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }
                begin.add(Calendar.MONTH, 1);
            }
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Placeholders carry only the month name, with no date or path.
     */
    private void addPlaceholders(List<CalendarCell> result, int emptyCount, String name) {
        for (int i = 0; i < emptyCount; i++) {
            CalendarCell placeholder = new CalendarCell();
            placeholder.setName(name);
            result.add(placeholder);
        }
    }

    public interface OnDateSelectedListener {
        void onDateSelected(Date date);

        void onRangeSelected(Date startDate, Date endDate);
    }

}
