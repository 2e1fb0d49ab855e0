/*
 * Panel fragment that edits the text of a target TextView. setContentView inflates its layout,
 * shows the title and initial text, mirrors every edit straight back to the target view, and
 * builds a history list from the shared InputHistoryManager under historyKey, with today's date as
 * the first row. Buttons clear the text, cancel and close, clear history after confirmation, or
 * fill the input from date/time picks or from GPS values shown in views. When the view is
 * destroyed, the panel reports to its Listener whether the text changed and stores changed values
 * in history. setHistoryKey must come before setContentView, and setListener before resume.
 */
package com.draderio.strings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.draderio.R;
import com.draderio.celledit.HistoryAdapter;
import com.draderio.popup.InputHistoryManager;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.TimeUtils;
import com.calvira.dradavo.view.DialogUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TextInputPanel extends BasePanelFragment implements PanelMarker,
		TextWatcher {

	/**
	 * Singleton store shared by all panels; the constructor raises its limits.
	 */
	private InputHistoryManager store = InputHistoryManager.getInstance();
	private TextView targetView;
	private TextView titleView;
	private EditText inputView;
	private TextView latitudeView;
	private TextView altitudeView;
	private TextView longitudeCopyView;
	private TextView latitudeCopyView;
	private TextView altitudeCopyView;
	private TextView accuracyView;
	private TextView gpsTimeView;

	private String title;
	private String initialValue; // 仅初始化输入框时一致,之后inputView.getText与该值多可能值不同。
	private String historyKey;
	private ListView historyList;
	private HistoryAdapter historyAdapter;
	private Context context;
	private Listener listener; // 全局定义listener变量
	private String pickedDate;
	private String pickedTime;
	private int pickedHour;
	private int pickedMinute;
	private int pickedYear;
	private int pickedMonth;
	private int pickedDay;
	/**
	 * Set only by the cancel button and passed as the flag in onResultWithFlag.
	 */
	private boolean cleared;
	/**
	 * Given to HistoryAdapter; copies a tapped row's text into the input, and onTextChanged then
	 * copies it on to the target view.
	 */
	private ViewClickListener clickListener = new ViewClickListener() {

		@Override
		public void onClick_try(View v) {
			if (v instanceof TextView) { // 使用历史记录
				TextView cell = (TextView) v;
				inputView.setText(cell.getText().toString());
			}
		}
	};
	private TextView longitudeView;

	/**
	 * 初始化输入框panel
	 * 
	 * @param context
	 * @param title
	 *            title 标题
	 * @param attr
	 *            该输入panel对应的目标text
	 */
	public TextInputPanel(Context context, String title, TextView attr) {
		super(context);

		this.context = context;
		this.title = title;

		// Captured trimmed once at construction; later change detection compares the trimmed
		// current text against it.
		this.initialValue = attr.getText().toString().trim();
		this.targetView = attr;
		// Raises the shared display count to at least 20 and the maximum size to at least 30, and
		// never lowers values that are already higher.
		if (store.getDisplayCount() < 20) {
			store.setDisplayCount(20);
		}

		if (store.getMaxSize() < 30) {
			store.setMaxSize(30);
		}

	}

	// 定义 HH:mm:ss 的时间格式
	private String currentTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
		String dateStr = sdf.format(new Date(System.currentTimeMillis()));
		return dateStr;
	}

	/**
	 * 绑定界面
	 */
	private void bindViews() {
		// 初始化组件
		// Title
		titleView = (TextView) contentView.findViewById(R.id.uni_common_title_tv);
		inputView = (EditText) contentView.findViewById(R.id.new_word_value);
		// 设置输入可编辑
		inputView.setEnabled(true);
		inputView.setHint("此处输入文字");
		inputView.setMaxLines(2);
		// The panel is its own watcher, so each edit reaches onTextChanged and the target view.
		inputView.addTextChangedListener(this);

		// 标题
		titleView.setText(title);
		// 输入框编辑初始状态
		if (!initialValue.isEmpty()) {
			inputView.setText(initialValue);
		}

		//////////////////////// title section //////////////////
		// 清空按钮
		ImageView clear = (ImageView) contentView.findViewById(R.id.btn_common);
		clear.setImageResource(R.drawable.panelclear);
		clear.setVisibility(View.VISIBLE);

		contentView.findViewById(R.id.ll_btn_common).setOnClickListener(buttonListener);

		// 隐藏确定
		contentView.findViewById(R.id.ll_btn_common_sure).setVisibility(View.GONE);
		// 取消按钮
		((ImageView) contentView.findViewById(R.id.btn_common_clear)).setImageResource(R.drawable.panelcancel);
		contentView.findViewById(R.id.ll_btn_common_clear).setOnClickListener(buttonListener);
	}

	private void initHistoryList() {
		// 清除历史，点击后弹出对话框
		contentView.findViewById(R.id.rl_panel_clear_hist).setOnClickListener(buttonListener);

		historyList = (ListView) contentView.findViewById(R.id.hist_rec_list);

		// Without a history key no adapter is created and no history rows are shown.
		if (!TextUtils.isEmpty(this.historyKey)) {
			List<String> histories = store.getHistory(historyKey);
			// 首项为当前日期
			histories.add(0, showFragment());
			historyAdapter = new HistoryAdapter(context, histories, 0, clickListener);
			historyAdapter.setTimeText(currentTime());
			historyList.setAdapter(historyAdapter);
		}

		historyList.setOnItemClickListener(new ItemClickListener() {

			@Override
			public void onItemClickTry(AdapterView<?> parent, View v, int position, long id) {
				// 处理点击历史记录项。此处应该选中文本
				String value = historyAdapter.getItem(position);
				inputView.setText(value);
			}
		});
	}

	private void inflateContent() {
		View childLayout;
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		// 加载布局
		childLayout = layoutInflater.inflate(R.layout.uni_panel_text_fragment, (ViewGroup) this.contentView, false);

		// 添加布局
		((LinearLayout) this.contentView.findViewById(R.id.uni_panel_common_content)).addView(childLayout);
		bindViews();
		initHistoryList();
	}

	private String showFragment() {
		// 年月日
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());
		String dateStr = sdf.format(new Date(System.currentTimeMillis()));
		return dateStr;
	}

	public ViewClickListener buttonListener = new ViewClickListener() {
		@Override
		public void onClick_try(View view) throws Exception {
			int id = view.getId();
			// 历史记录表示图标点击
			if (id == R.id.rl_panel_clear_hist) {
				// With no adapter or no rows, a toast is shown and no dialog opens.
				if (historyAdapter == null || historyAdapter.getCount() <= 0) {
					Toast.makeText(view.getContext(), "没有历史记录", Toast.LENGTH_LONG).show();
					return;
				}
				DialogUtils.showTwoButtonDialog(context, "清除历史记录",
						"历史记录清除后不可恢复，确认要清除历史记录吗？", "取消", "确定",
						new DialogUtils.ClickHandler() {
							@Override
							public void onClickListener_try(View view, Dialog dialog) throws Exception {
								// Only the positive button clears: the store entries go first,
								// then the adapter keeps just its first row, the date.
								if (view.getId() == DialogUtils.ClickHandler.BUTTON_POSITIVE) {
									if (!TextUtils.isEmpty(historyKey)) {
										store.clearHistory(historyKey);
										historyAdapter.keepOnlyFirst();
									} else {
										Toast.makeText(getActivity().getBaseContext(), "清除历史失败",
												Toast.LENGTH_LONG).show();
									}
								}
							}
						});
			}
			// 清空文字
			else if (id == R.id.ll_btn_common) {
				// Empties both the input and the target view, and does nothing when the input is
				// already empty.
				if (!inputView.getText().toString().equals("")) {
					inputView.setText("");
					targetView.setText("");
				}
			}
			// 确定回填
			else if (id == R.id.ll_btn_common_sure) {
				String newValue = inputView.getText().toString();
				// An unchanged value is reported with changed false; a changed one is reported
				// true, saved to history, and the keyboard is hidden.
				if (initialValue.equals(newValue)) {
					listener.onResult(TextInputPanel.this, false, newValue);
				} else {
					listener.onResult(TextInputPanel.this, true, newValue);
					store.addHistory(historyKey, newValue);
					// 回填之后收起键盘
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
				}
			}
			// 取消
			else if (id == R.id.ll_btn_common_clear) {
				// Closes the panel and marks cleared, then hides the keyboard using the activity's
				// decor view token.
				addContainer();
				cleared = true;
				// 关闭panel并收起键盘
				View view2 = ((Activity) context).getWindow().peekDecorView();
				InputMethodManager imm2 = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm2.hideSoftInputFromWindow(view2.getWindowToken(), 0);
			}
			// 当前海拔（平均海平面高度）
			else if (id == R.id.gps_panel_btn_haiba) {
				String gpsHaiba = altitudeView.getText().toString();
				// Ignored while the altitude view still shows the 获取中 text; empty text is never
				// copied.
				if (gpsHaiba.contains("获取中")) {
					return;
				}

				if (!TextUtils.isEmpty(gpsHaiba)) {
					inputView.setText(gpsHaiba);
				}
			}
			// 当前GPS时间
			else if (id == R.id.gps_panel_btn_gps_time) {
				String gpsTime = gpsTimeView.getText().toString();
				// Skipped when the time text contains 1970.
				if (gpsTime.contains("1970")) {
					return;
				}

				if (!TextUtils.isEmpty(gpsTime)) {
					inputView.setText(gpsTime);
				}
			}
			// 当前位置(经纬度)
			else if (id == R.id.gps_panel_btn_location) {
				String longStr = longitudeView.getText().toString();
				String latStr = latitudeView.getText().toString();
				if (longStr.contains("获取中") || latStr.contains("获取中")) {
					return;
				}

				if (!TextUtils.isEmpty(longStr) && !TextUtils.isEmpty(latStr)) {
					// Combined as "long:<longitude>;lat:<latitude>", and only when both values are
					// non-empty.
					String longiLatiStr = "long:" + longStr + ";lat:" + latStr;
					inputView.setText(longiLatiStr);
				}
			}
			// 时间日期选择填报
			else if (id == R.id.uni_panel_text_date_picker_sure_btn) {
				// Adds one to pickedMonth; month and day are not zero-padded.
				pickedDate = pickedYear + "-" + (pickedMonth + 1) + "-" + pickedDay;
				// 输入到输入框
				inputView.setText(pickedDate);
			}
			// 赋值到输入框里
			else if (id == R.id.uni_panel_text_time_picker_sure_btn) {
				// Only the minute is padded, so hour 9 and minute 5 give "9 : 05".
				String minuteStr = "";
				if (pickedMinute < 10) {
					minuteStr = "0" + pickedMinute;
				} else {
					minuteStr = "" + pickedMinute;
				}
				pickedTime = pickedHour + " : " + minuteStr;

				// 输入到输入框
				inputView.setText(pickedTime);
			}

		}
	};

	public void addContainer() {
		close();
	}

	public void removeExistingContainer() {
		showPanel();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (initialValue.equals(s)) {
			return;
		}
		// Each change is copied to the target view at once, so the target shows the edit before
		// the panel closes.
		targetView.setText(s);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	/**
	 * key,键值，用于加载历史记录
	 * 
	 * @param key
	 */
	public void setHistoryKey(String key) {
		this.historyKey = key;
	}

	@Override
	public void onDestroyViewTry() {
		if (listener != null) {
			// 获得当前值
			String newValue = this.inputView.getText().toString().trim();
			// Changed means a non-empty value that differs from the initial one, or an empty value
			// where the initial one was not empty. For example, an initial "abc" with a new "abc "
			// counts as unchanged after trimming, while "abc" with an empty value counts as
			// changed.
			boolean changed = (!TextUtils.isEmpty(newValue) && !newValue.equals(initialValue))
					|| (TextUtils.isEmpty(newValue) && !TextUtils.isEmpty(initialValue));
			if (changed) {
				store.addHistory(historyKey, newValue);
			}
			// Both callbacks fire, onResult first, with the same changed flag and value.
			listener.onResult(this, changed, newValue);

			listener.onResultWithFlag(this, changed, newValue, cleared);
		}
	}

	@Override
	public void onResumeTry() {
		// The listener is called without a null check, so it must be set before the panel resumes.
		listener.onOpen(this);
	}

	// 以下是属于GPS信息

	// 最多保留7位小数
	DecimalFormat decimalFormat = new DecimalFormat("#.#######");

	/**
	 * A null fix is ignored. Coordinates and altitude keep at most seven decimals and drop
	 * trailing zeros, so 116.4000000 shows "116.4". The same values go to the primary and the copy
	 * views. The time is passed through TimeUtils.alignToToday and formatted with a 12-hour hh.
	 */
	private void updateLocation(Location location) {
		if (location == null) {
			return;
		}
		longitudeView.setText(decimalFormat.format(location.getLongitude()));// 经度
		latitudeView.setText(decimalFormat.format(location.getLatitude()));// 纬度
		altitudeView.setText(decimalFormat.format(location.getAltitude()));// 海拔

		accuracyView.setText(location.getAccuracy() + "");// 精准度

		longitudeCopyView.setText(decimalFormat.format(location.getLongitude()));// 经度
		latitudeCopyView.setText(decimalFormat.format(location.getLatitude()));// 纬度
		altitudeCopyView.setText(decimalFormat.format(location.getAltitude()));// 海拔

		// 参考时间
		long time = location.getTime();
		// "yyyy-MM-dd hh:mm:ss"
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
		String stime = sdf1.format(new Date(TimeUtils.alignToToday(time)));
		gpsTimeView.setText(stime + "");

	}

	LocationListener locationListener = new LocationListener() {
		// Provider的状态在可用、暂时不可用和无服务三个状态直接切换时触发此函数
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		// Provider被enable时触发此函数，比如GPS被打开
		@Override
		public void onProviderEnabled(String provider) {

		}

		// Provider被disable时触发此函数，比如GPS被关闭
		@Override
		public void onProviderDisabled(String provider) {

		}

		// 当坐标改变时触发此函数，如果Provider传进相同的坐标，它就不会被触发
		@Override
		public void onLocationChanged(Location location) {
			// Every reported fix is forwarded to updateLocation.
			updateLocation(location);
		}

	};

	/**
	 * Create this container.
	 * 
	 * @param contentView
	 *            the content view
	 */
	@Override
	public void setContentView(View contentView) {
		// A null view throws; otherwise the layout is built at once, so the history key must
		// already be set.
		if (contentView == null) {
			throw new IllegalStateException("setContentView was not called with a view to display.");
		}
		this.contentView = contentView;

		inflateContent();
	}

	/**
	 * 设置监听
	 * 
	 * @param listener
	 */
	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Only onResult must be implemented; onOpen and onResultWithFlag do nothing by default.
	 */
	public static abstract class Listener {
		public abstract void onResult(TextInputPanel container, boolean changed, String newValue);

		public void onOpen(TextInputPanel container) {

		}

		public void onResultWithFlag(TextInputPanel container, boolean changed, String newValue, boolean flag) {

		}
	}
}
