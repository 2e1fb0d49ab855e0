/*
 * Shows a date field row holding a start date and an optional end date. Dates are displayed with a
 * display format, by default year, month and day in Chinese. String values are read and written
 * with a save format, by default "yyyy-MM-dd HH:mm:ss". Tapping the row opens a DatePanel, or the
 * forced-edit warning when the cell isStateThree. The panel's callbacks update the dates, refresh
 * the display and report the saved-format strings to cellViewListener. setCell replaces both
 * formats with the cell's own show and save formats when they are set.
 */
package com.lorvetec.common.formview.view;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import com.lorvetec.common.R;
import com.lorvetec.common.dialog.DatePanel;
import com.lorvetec.common.model.FormCell;
import com.calvira.dradavo.listener.ViewClickListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期 View
 * 
 */
public class DateCellView extends CellView {

	private String valueText;
	private SimpleDateFormat dateFormat;
	private SimpleDateFormat dateTimeFormat;
	private Date startDate;
	private Date endDate;

	public DateCellView(Context context, int style, int layoutId) {
		super(context, style, layoutId);
		initDateViews();
	}

	private void initDateViews() {

		setValueIcon(R.drawable.ic_calendar_blue);

		findViewById(R.id.ll_content_cell_view_layout).setOnClickListener(clickListener);
		// Cutting text at the start keeps the end of a long range visible.
		valueView.setEllipsize(TextUtils.TruncateAt.START);
		dateFormat = new SimpleDateFormat("yyyy年M月d日");
		dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * 刷新显示
	 */
	private void refreshDisplay() {
		// Example: with both dates set, the text is the formatted start, "~", then the formatted
		// end. With no start date the text is empty, even if an end date is set.
		String date;
		if (startDate != null) {
			String start = dateFormat.format(startDate);
			date = start;
			if (endDate != null) {
				date += "~" + dateFormat.format(endDate);
			}
		} else {
			valueText = "";
			date = valueText;
			if (TextUtils.isEmpty(date)) {
				date = "";
			}
		}
		setText(date);
	}

	/** 设置格式模板 */
	public void setDateFormat(String format) {
		// Re-renders immediately, but a later setCell replaces this format with the cell's own
		// one.
		dateFormat = new SimpleDateFormat(format);
		refreshDisplay();
	}

	@Override
	public void setValue(String value) {
		setValueText(value, null);
	}

	public void setValue(Date value) {
		setDates(value, null);
	}

	@Override
	protected int getDefaultHintRes(FormCell cell) {
		return R.string.cell_hint_date;
	}
	
	/**
	 * 设置日期:startString_endString 或者单个
	 * 
	 * @param startString 开始日期
	 * @param endString 结束日期
	 */
	public void setValueText(String startString, String endString) {
		this.valueText = startString;
		Date startDate = null, endDate = null;
		// A string that fails to parse is logged and treated as null. If the start parses and the
		// end fails, the start is kept.
		try {
			if (!TextUtils.isEmpty(startString)) {
				startDate = dateTimeFormat.parse(startString);//开始时间
			}
			if (!TextUtils.isEmpty(endString)) {
				endDate = dateTimeFormat.parse(endString);//结束时间
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

		setDates(startDate, endDate);
	}

	/**
	 * 设置日期
	 * @param startDate 开始日期
	 * @param endDate 结束日期
	 */
	public void setDates(Date startDate, Date endDate) {
		this.startDate = startDate;
		this.endDate = endDate;
		refreshDisplay();
	}

	/**
	 * 设置日期显示默认模式
	 * @param dateType 0:年月日
	 */
	public void setDateType(int dateType) {
	}

	@Override
	public void clearValue() {
		// Clearing goes through the confirm callback with null dates, so the display empties and
		// the listener is told "" for the primary key.
		pickerListener.onConfirmDate(getDataKey(), null, null);
	}
	
	private DatePanel.DateSelectListener pickerListener = new DatePanel.DateSelectListener() {
		@Override
		public boolean onCompleted() {
			// Requires setPresenter to have been called, since presenter is used without a null
			// check.
			return presenter.isEnabled();
		}

		@Override
		public void onNextRequest() {
			presenter.setEnabled(true);
		}

		@Override
		public boolean onConfirmDate(String dataKey, Date date1, Date date2) {
			startDate = date1;
			endDate = date2;
			refreshDisplay();
			if (cellViewListener != null) {
				String date1Str = "";
				String date2Str = "";
				if (date1 != null) {
					date1Str = dateTimeFormat.format(date1);
				}
				if (date2 != null) {
					date2Str = dateTimeFormat.format(date2);
				}
				// The start string is reported under the cell's primary key, and the end string
				// under getDataKey2 only when an end date exists.
				cellViewListener.isErrorHidden(dataKey, date1Str);
				if (date2 != null) {
					cellViewListener.isErrorHidden(cell.getDataKey2(), date2Str);
				}
			}
			return false;// 不禁止关闭
		}

		@Override
		public boolean onClearDate(String dataKey,
								   Date startTime, Date endTime) {
			if (cellViewListener != null) {
				String date1Str = "";
				String date2Str = "";
				if (startTime != null) {
					date1Str = dateTimeFormat.format(startTime);
				}
				if (endTime != null) {
					date2Str = dateTimeFormat.format(endTime);
				}
				// Returning true keeps the panel open when the listener reports an error for
				// either date.
				if (cellViewListener.hasError(dataKey, date1Str)||
						(endTime != null && cellViewListener.hasError(cell.getDataKey2(), date2Str))) {
					return true;
				}
			}
			return false;// 不禁止关闭
		}
	};

	@Override
	protected void onForceEdit() {
		showPicker();
	}

	/**
	 * 手动打开日期选择界面
	 */
	@Override
	public boolean showPicker() {
		// When the listener's isCellValid returns true, no panel opens and the method returns
		// false.
		if (cellViewListener != null && cellViewListener.isCellValid(this)) {
			return false;
		}
		// Type 11 selects panel mode 1; every other type uses mode 0.
		int dateType = getType() == 11 ? 1 : 0;
		DatePanel panel = new DatePanel(getContext(), getDataKey(), dateType, getTitle());
		
		// For type 8 with no start date, the panel opens on today at 00:00:00, and that value is
		// also stored in startDate.
		if (getType() == 8 && startDate == null) {
			Calendar cl = Calendar.getInstance();
			cl.setTime(new Date(System.currentTimeMillis()));// 初始化为当前日期零点
			cl.set(Calendar.HOUR_OF_DAY, 0);
			cl.set(Calendar.MINUTE, 0);
			cl.set(Calendar.SECOND, 0);
			startDate = cl.getTime();

			panel.setSelectedDates(startDate, null);
		} else {
			panel.setSelectedDates(startDate, endDate);
		}
		panel.setListener(pickerListener);//注册监听
		panel.show();//显示
		// When the panel closes, whether confirmed or not, the listener's isReadOnly is called.
		panel.setOnDismissListener(new DialogInterface.OnDismissListener() {//关闭事件
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (cellViewListener != null) {
					cellViewListener.isReadOnly();
				}
			}
		});
		return true;
	}

	/** 日期点击事件监听 */
	private ViewClickListener clickListener = new ViewClickListener() {
		@Override
		public void onClick_try(View v) {
			// Cells in state three first show the forced-edit warning; its confirm runs
			// onForceEdit, which opens the picker.
			if (cell.isStateThree()) {
				showForceEditDialog(getContext());
			} else {
				showPicker();
			}
		}
	};

	@Override
	public void setCell(FormCell cell) {
		// Runs the base binding first, then replaces both formats. The display is not refreshed
		// here, so the new show format applies from the next setValue, setDates or picker result.
		super.setCell(cell);
		String dateFmt = cell.getShowFormat();//获取Settings属性中的日期显示格式
		if (!TextUtils.isEmpty(dateFmt)) {
			dateFormat = new SimpleDateFormat(dateFmt);
		} else {//没有属性设置时使用中文
			dateFormat = new SimpleDateFormat("yyyy年M月d日");
		}

		dateFmt = cell.getSaveFormat();//获取settings中保存格式(存取)
		if (!TextUtils.isEmpty(dateFmt)) {
			dateTimeFormat = new SimpleDateFormat(dateFmt);
		} else {
			dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		}
	}
}
