/*
 * Builds one form-field row and binds it to a FormCell. The constructor inflates a layout, either
 * the given id or a horizontal or vertical default picked by style, and initViews looks up the
 * shared child views by id. setCell binds a cell, applies its state and then the record model's
 * fixed display settings, and registers this view back on the cell. Subclasses change behaviour
 * through hooks such as initViews, getLayoutId, getDefaultHintRes, showPicker, onForceEdit and
 * onClear. A long press on the content row shows either a forced-edit warning or a popup whose
 * clear entry, once confirmed, calls clearValue.
 */
package com.lorvetec.common.formview.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvetec.common.R;
import com.lorvetec.common.biz.UiTheme;
import com.lorvetec.common.binding.ViewStateSource;
import com.lorvetec.common.query.callback.Toggleable;
import com.lorvetec.common.model.CellStyle;
import com.lorvetec.common.model.FormCell;
import com.lorvetec.common.model.NamedValue;
import com.lorvetec.common.form2.AssetReader;
import com.lorvetec.common.view.LongClickPopup;
import com.calvira.dradavo.util.NumberFormatter;
import com.calvira.dradavo.util.NumberParser;
import com.calvira.dradavo.view.DialogUtils;

import java.util.List;

/** 属性Cell View */
public abstract class CellView extends FrameLayout
{
	/**
	 * Layout resource to inflate; 0 makes getLayoutId choose the horizontal or vertical default
	 * from style.
	 */
	private int layoutId;

	/** cell View的呈现方式 */
	protected int style;
	
	/** 标题 */
	protected TextView titleView;
	/** 必填标志 */
	private View mustFillView;
	/** 标题icon */
	protected ImageView titleIcon;
	/** 值icon */
	protected ImageView valueIcon;
	/** 值 */
	protected TextView valueView;
	/** 错误显示View */
	protected TextView errorView;
	/** 分割线 */
	protected View splitLine;
	
	/**
	 * Set by setCell. getTitle, getState, getDataKey, setDataKey and setHint dereference it
	 * without a check, so they need setCell to have run first.
	 */
	protected FormCell cell;

	/** form编辑状态 */
	private boolean readonly;
	/** 字段编辑状态管理者 */
	protected Toggleable presenter;
	
	/**
	 * Never null once setFormId has run, because null is stored as "".
	 */
	protected String formId;
	/** cell view变化监听 */
	protected FormViewListener cellViewListener;

	/** contentView */
	private View contentView;

	/**
	 * 构造器
	 * 
	 * @param context
	 * @param style
	 *            {@link #style}
	 * @param layoutId 布局id，为0时使用默认布局
	 */
	public CellView(Context context, int style, int layoutId) {
		super(context);
		setStyle(style);
		// Must be assigned before init, because init calls getLayoutId during inflation and
		// getLayoutId reads this field.
		this.layoutId = layoutId;
		init(context, null);// 初始化视图
	}

	/** 刷新此cell的信息 */
	public void refresh()
	{
	}

	/**
	 * 清空内值，界面显示清空，同时清空绑定的数据。
	 */
	public void clearValue()
	{
		// Empties the displayed text first, then runs the onClear hook so subclasses can also
		// reset their bound data.
		setText("");
		onClear();
	}

	public void onClear() {
	}

	private String getFieldName() {
		return cell.getTitle();
	}

	/** 字段名称前的标签html */
	private String getTitleHtml() {
		// Returns a font tag with the label's colour and text followed by a space, or "" when
		// there is no label or its text is empty.
		CellStyle lebel = cell.getLabel();
		if (lebel == null || TextUtils.isEmpty(lebel.getLabel())) {
			return "";
		}
		return "<font size=\"5\" color=\"" + lebel.getColor() + "\">" + lebel.getLabel() + "</font> ";
	}

	/** 读取settings中的控制信息 */
	private void setConfig(FormCell cell) {
		if (cell == null) {
			return;
		}
		ViewStateSource recordModel = cell.getRecordModel();
		// Nothing is applied unless the record model is fixed. Sizes count only when above 0, and
		// Integer.MIN_VALUE on a colour means "leave unchanged".
		if (!recordModel.isFixed()) {
			return;
		}
		if (!recordModel.isVisible()) {
			errorView.setVisibility(View.GONE);// 错误信息的显示状态
		}
		if (!recordModel.isEnabled()) {
			valueIcon.setVisibility(View.VISIBLE);
			valueIcon.setVisibility(View.GONE);// 值右侧按钮
		}
		// Title text size comes from getPaddingLeft and title colour from getMinWidth. Value size
		// comes from getPaddingTop, value colour from getMaxWidth and row height from
		// getMarginTop.
		int titleSize = recordModel.getPaddingLeft();
		if (titleSize > 0) {
			titleView.setTextSize(titleSize);
		}
		int titleColor = recordModel.getMinWidth();
		if (titleColor != Integer.MIN_VALUE) {
			titleView.setTextColor(titleColor);
		}
		int valueSize = recordModel.getPaddingTop();
		if (valueSize > 0) {
			valueView.setTextSize(valueSize);
		}
		int valueColor = recordModel.getMaxWidth();
		if (valueColor != Integer.MIN_VALUE) {
			valueView.setTextColor(valueColor);
		}
		int valueHeight = recordModel.getMarginTop();
		if (valueHeight > 0) {
			setTextHeight(valueHeight);// 设置字段视图高度
		}
	}

	/** 字段不可编辑时值右侧按钮的显示状态：配置关闭时为GONE，否则为INVISIBLE */
	protected int getValueIconUnShowState() {
		// GONE removes the icon's space when the record model turns the icon off, while INVISIBLE
		// keeps the row layout stable.
		FormCell formCell = cell;
		if (formCell != null) {
			ViewStateSource recordModel = formCell.getRecordModel();
			if (recordModel != null && !recordModel.isEnabled()) {
				return GONE;
			}
		}

		return INVISIBLE;
	}

	/** 值右侧按钮可见时状态：默认显示 */
	protected int getValueIconShowState() {
		return VISIBLE;
	}
	
	/**
	 * 字段是否不可编辑
	 * @return 是否不可编辑
	 */
	public boolean isDisabled() {
		FormCell cell = getCell();
		// Disabled when the whole form is read-only and this cell is not editable, or when the
		// cell is locked on its own.
		if (readonly && !cell.isEditable()) {
			return true;
		}
		return cell != null && cell.isLocked();
	}
	
	public FormCell getCell() {
		return cell;
	}

	public void setCell(FormCell cell) {
		// The cell must be stored before setState, because setState and everything it calls read
		// this.cell rather than the argument.
		this.cell = cell;
		setState(cell.getState());
		// Runs after setState so the configured colours, sizes and icon visibility override what
		// setState just applied.
		setConfig(cell);
		cell.setFormView(this);
	}
	
	/** 手动打开数据选取界面，可以被子类复写 */
	public boolean showPicker() {
		return true;
	}

	public void setCellViewListen(FormViewListener c) {
		cellViewListener = c;
	}

	/** 设置表单id */
	public void setFormId(String formId) {
		this.formId = formId != null ? formId : "";
	}

	/** 设置form是否只读 */
	public void setReadonly(boolean readonly) {
		this.readonly = readonly;
	}

	public void setStyle(int style) {
		this.style = style;
	}

	/** 关键方法：实现此类来处理设置状态（此类对状态有特殊的处理）。 */
	public void setState(int state) {
		// Reads the state from the bound cell through isDisabled and isReadOnlyState. The row, the
		// content view, the value and the icon are all switched together.
		if (isDisabled()) {
			setEnabled(false);
			if (contentView != null)
				contentView.setEnabled(false);
			if (valueView != null)
				valueView.setEnabled(false);
			if (valueIcon != null) {
				valueIcon.setEnabled(false);
				valueIcon.setVisibility(getValueIconUnShowState());
			}
		} else {
			setEnabled(true);
			if (contentView != null)
				contentView.setEnabled(true);
			if (valueView != null)
				valueView.setEnabled(true);
			if (valueIcon != null) {
				valueIcon.setEnabled(true);
				valueIcon.setVisibility(getValueIconShowState());
			}
		}
		if (mustFillView != null) {
			if (cell.isStateOne()) {
				mustFillView.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE, so titles stay aligned whether or not the required
				// marker shows.
				mustFillView.setVisibility(View.INVISIBLE);
			}
		}
		// 以上是基类中做的控制
		setTitle(cell.getTitle());
		// Must follow the enable changes, since updateHint also checks isDisabled.
		updateHint(cell);//更新
		if (contentView != null) {
			// States 2 and 3 get the grey background and muted text; every other state gets white
			// with normal text colours.
			if (isReadOnlyState()) {
				// readonly
				contentView.setBackgroundColor(UiTheme.colorBackground);
				titleView.setTextColor(UiTheme.colorGray);
				valueView.setTextColor(UiTheme.colorHint);
			} else {
				contentView.setBackgroundColor(UiTheme.colorWhite);
				titleView.setTextColor(UiTheme.colorDarkGray);
				valueView.setTextColor(UiTheme.colorText);
			}
		}
	}

	public boolean isReadOnlyState() {
		FormCell cell2 = cell;
		if (cell2 != null) {
			int state = cell2.getState();
			return state == 3
					|| state == 2;
		}
		return false;
	}

	/**
	 * 强制修改只读字段回调
	 */
	protected void onForceEdit() {
	}

	protected void showForceEditDialog(Context context) {
		// The positive button runs forceEditListener, which calls the onForceEdit hook; the
		// negative button only closes the dialog.
		new AlertDialog.Builder(context)
				.setTitle("警告")
				.setMessage("[" + getFieldName()
						+ "] 字段已禁止修改，是否强制修改？请根据填实际情况，谨慎修改。")
				.setPositiveButton("强制修改", forceEditListener)
				.setNegativeButton("关闭", null).show();
	}

	public void setText(String text) {
		valueView.setText(text);
	}

	/**
	 * 更新占位符
	 * 
	 * @param c
	 */
	private void updateHint(FormCell c) {
		if (valueView == null) {
			return;
		}
		// Precedence: a disabled cell shows no hint, then the cell's own hint, then the fixed
		// texts for states 3 and 2, and finally the subclass default.
		if (isDisabled()) {
			valueView.setHint("");
			return;
		}
		if (TextUtils.isEmpty(c.getHint())) {
			if (c.getState() == 3) {
				valueView.setHint(R.string.cell_hint_not_edit);
			} else if (c.getState() == 2) {
				valueView.setHint(R.string.cell_hint_read_only);
			} else {
				int defaultHintRes = getDefaultHintRes(c);
				valueView.setHint(defaultHintRes);
			}
		} else {
			valueView.setHint(c.getHint());
		}
	}

	protected int getDefaultHintRes(FormCell cell) {
		return R.string.cell_hint_default;
	}

	public void setTextHeight(int height) {
		// Heights are in pixels and are applied to both title and value, so the two stay the same
		// height. This relies on the inflated views already having layout params.
		ViewGroup.LayoutParams params = titleView.getLayoutParams();
		params.height = height;
		titleView.setLayoutParams(params);
		params = valueView.getLayoutParams();
		params.height = height;
		valueView.setLayoutParams(params);
	}
	
	/** 此cell的值： 可以被子类改写 */
	public String getText(){
		if(valueView==null){
			return "";
		}else{			
			return valueView.getText().toString();
		}
	}
	public void setValue(String value) {
		setText(value);
	}
	public String getTitle() {
		return cell.getTitle();
	}
	public final void setTitle(String title)
	{
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}
	/** 字段类型 */
	public int getType() {
		return getCell().getType();
	}
	public int getState() {
		return cell.getState();
	}
	
	/** just for override */
	public void setOptions(List<NamedValue> list, OnClickListener listener) {
		
	}
	
	public void setDataKey(String dataKey) {
		cell.setDataKey(dataKey);
	}
	
	protected String getDataKey() {
		return cell.getDataKey();
	}
	
	/** 设置占位符 */
	public void setHint(String hint) {
		// The hint is stored on the cell as well, so a later setState, through updateHint, shows
		// the same hint again.
		cell.setHint(hint);
		if (valueView != null) {
			valueView.setHint(hint);
		}
	}
	
	public void setSplitLineVisiblity(int visibility) {
		if (splitLine != null) {
			splitLine.setVisibility(visibility);//分割线的显示状态
		}
	}

	/** 显示标题对应的icon */
	public void setTitleIcon(int resId) {
		if (titleIcon != null) {
			titleIcon.setVisibility(VISIBLE);//是否显示
			titleIcon.setImageResource(resId);//图标
		}
	}

	/** 设置值右侧按钮图标 */
	public void setValueIcon(int resId) {
		if (valueIcon != null) {
			valueIcon.setImageResource(resId);//图标
		}
	}

	/** 设置值右侧按钮状态 */
	public void setValueIconVisible(int visibility) {
		FormCell formCell = cell;
		// When the record model turns the icon off, callers cannot show it again here.
		if (formCell != null && !formCell.getRecordModel().isEnabled()) {
			return;// 配置可以关闭，默认开启
		}
		if (valueIcon != null) {
			valueIcon.setVisibility(visibility);//控制按钮显示
		}
	}

	/** 设置错误显示状态 */
	public void setErrorViewVisiblity(int visibility) {
		FormCell formCell = cell;
		if (formCell != null) {
			ViewStateSource recordModel = formCell.getRecordModel();
			// Only changes the error view when the record model allows errors to be shown.
			if (errorView != null && recordModel.isVisible()) {
				errorView.setVisibility(visibility);
			}
		}
	}

	/** 隐藏error信息。返回true：隐藏成功，返回false：隐藏失败 */
	public boolean hideError() {
		setErrorViewVisiblity(GONE);
		return true;
	}

	/**
	 * 设置是否错误
	 */
	public void setIsErrorField(boolean b) {
		// Colours the root of the inflated layout: 0x33FF0000 is a translucent red for an error,
		// 0xFFFFFFFF is opaque white otherwise.
		getChildAt(0).setBackgroundColor(b ? 0x33FF0000 : 0xFFFFFFFF);
	}
	public View.OnLongClickListener longClickListener = new View.OnLongClickListener()
	{
		@Override
		public boolean onLongClick(View v)
		{
			// Always returns true, so the long press is consumed even when no cell is bound.
			if (cell == null) {
				return true;	
			}
			if (cell.isStateThree()) {
				showForceEditDialog(getContext());
			}else {			
				showPopupMenu(v); 
			}
			return true;
		}
	};


	private DialogInterface.OnClickListener forceEditListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface arg0, int arg1) {
			onForceEdit();
		}
	};

	/**
	 * 展示弹出菜单
	 * @param anchor
	 */
	public void showPopupMenu(View anchor){
		LongClickPopup popup = new LongClickPopup(anchor.getContext());		
		popup.showAt(anchor.getContext(), anchor);	
		// The listener is attached after showAt, so a cell click is only handled once it is set.
		popup.setCellClickListener(new LongClickPopup.OnCellClickListener() {
			@Override
			public boolean onCellClick(View v) {
				popup.dismiss();
				int id = v.getId();
				if (id == R.id.tv_clear_base_cell_pop) {
					DialogUtils.showMessageDialogOptional(v.getContext(), "", "确定要清除【"+getTitle()+"】吗？\n当前值："+getText(),
							false, new DialogUtils.ClickHandler() {
								@Override
								public void onClickListener_try(View v, Dialog dialog) throws Exception {
									dialog.dismiss();
									// The dialog is dismissed whichever button was pressed; only a
									// button other than cancel clears the value.
									if (v.getId() == com.calvira.R.id.dialog_cancel) {
										return;//取消
									}
									clearValue();
								}
							});
					return true;
				} 
				return false;
			}
		});
	}

	public void getInputFocus() {
	}

	public Toggleable getPresenter() {
		return presenter;
	}
	/** cell view设置编辑状态管理者 */
	public void setPresenter(Toggleable presenter) {
		this.presenter = presenter;
	}

	protected String getShowTitleContent() {
		// Example: label "A" with colour c, title "Name", and isStateOne true gives a red "*", two
		// spaces, then a font tag with "A" in colour c, a space and "Name".
		String titleHtml = getTitleHtml() + cell.getTitle();//html标题
		if (cell.isStateOne()) {
			titleHtml = "<font size=\"5\" color=\"red\">*</font>  " + titleHtml;//红色*
		}
		return titleHtml;
	}

	public void onDestroyCell() {//子类重写
	}
	private void init(Context context, AttributeSet attrs) {
		if (attrs != null) {
			// The only constructor passes null attrs, so this placeholder cell is created only
			// when init receives attributes.
			cell = new FormCell(getType(), 1, "", "", 0, "");
		}

		//加载布局xml
		LayoutInflater.from(getContext()).inflate(getLayoutId(), this, true);
		initViews(context);

	}

	/** 获取layout布局 */
	protected int getLayoutId() {
		//子类声明布局
		if(layoutId!=0){
			return layoutId;
		}
		int layout = R.layout.view_base_cell_view_layout_h;//横版

		// Style 2 selects the vertical layout; any other style gets the horizontal one.
		if (style == 2) {
			layout = R.layout.view_base_cell_view_layout_v;//竖版
		}
		return layout;
	}

	/** 初始化操作：为其它一些子类预留初始化的操作空间 */
	public void initViews(Context context) {//子类重写
		mustFillView = findViewById(R.id.tv_must_fill);

		splitLine = findViewById(R.id.v_split_line_cell_view);//分割线
		titleIcon = (ImageView) findViewById(R.id.im_title_icon_cell_view);//图标
		valueIcon = (ImageView) findViewById(R.id.im_value_icon_cell_view);//值右侧按钮

		titleView = (TextView) findViewById(R.id.tv_title_cell_view);//标题view
		valueView = (TextView) findViewById(R.id.tv_value_cell_view);//值view
		errorView = (TextView) findViewById(R.id.v_show_error_cell_view);//错误显示view
		
		contentView = findViewById(R.id.ll_content_cell_view_layout);
		// Subclasses that override initViews without calling super leave contentView null, which
		// is why setState checks it.
		contentView.setOnLongClickListener(longClickListener);
	}

	public void showError(String errorText) {
		FormCell formCell = cell;
		if (formCell != null) {
			ViewStateSource recordModel = formCell.getRecordModel();
			if (errorView != null && recordModel.isVisible()) {//是否错误显示
				errorView.setVisibility(VISIBLE);//错误信息显示状态
				errorView.setText(errorText);//text
			}
		}
	}
	
	/** 在UI线程运行，context不是Activity时什么都不做
	 * @param runnable */
	public final void runOnUi(Runnable runnable)
	{
		Context context = getContext();
		// When the context is not an Activity, the runnable is dropped rather than run directly.
		if(context!=null&&context instanceof Activity)
		((Activity)context).runOnUiThread(runnable);
	}
	
	public static String formatText(String s, int precision){
		if(TextUtils.isEmpty(s)){
			return "";
		}
		// Normalizes the text, parses it as a double and formats it to the given number of
		// decimals; null or empty input gives "".
		s = AssetReader.normalizeNumber(s);
		return NumberFormatter.formatDecimal(NumberParser.parseDouble(s),precision);
	}
}
