/*
 * A form cell for free text that is edited either in place or through a popup, chosen by style and
 * theme. In the in-place mode, a focus listener and a text watcher mark the text dirty after each
 * change, and onClear commits it. The commit checks the listener for an error, reports the
 * content, stores it in input history for hidden cells and refreshes the right-hand icon. That
 * icon shows when stored history or the cell's common values exist, and it opens a history panel
 * whose choice is written back with setText. Option buttons from setOptions fill a menu row and
 * hide the icon while they are shown.
 */
package com.lorvetec.common.formview.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvetec.common.R;
import com.lorvetec.common.biz.UiTheme;
import com.lorvetec.common.dialog.HistoryInputPanel;
import com.lorvetec.common.dialog.InputHistory;
import com.lorvetec.common.form2.InputPopupWindow;
import com.lorvetec.common.model.FormCell;
import com.lorvetec.common.model.NamedValue;
import com.lorvetec.common.view.CommonButton;
import com.calvira.dradavo.error.SafeTask;
import com.calvira.dradavo.listener.ViewClickListener;

import java.util.List;

/**
 * 文本输入单元格 =》带有选择列表
 *
 */
public class EditTextCellView extends CellView {

	/**
	 * Click handler for the content row, attached only in direct-edit mode; a cell in state three
	 * goes to the force-edit dialog, and any other cell opens the input popup through showPicker.
	 */
	private ViewClickListener contentClickListener = new ViewClickListener() {

		@Override
		public void onClick_try(View view) {
			if (cell.isStateThree()) {
				showForceEditDialog(view.getContext());
			} else {
				showPicker();
			}
		}

	};

	/**
	 * Set after every text change, by clearValue and by popup saves; onClear works only while this
	 * is true and resets it once the content passes the error check, so a change refused by
	 * hasError stays pending.
	 */
	private boolean textDirty;

	/**
	 * 弹窗默认不显示
	 */
	private boolean menuShown = false;

	/**
	 * Row of option buttons filled by setOptions; menuShown records whether it is showing, and the
	 * value icon is hidden while it is.
	 */
	private LinearLayout menuLayout;
	/**
	 * Fixed suggestions that hasHistory and the history panel merge with the stored input history
	 * under getHistoryKey.
	 */
	private List<String> commonValues;


	/**
	 * 原始文本
	 */
	private String rawText;

	private ViewClickListener iconClickListener = new ViewClickListener() {

		@Override
		public void onClick_try(View v) throws Exception {
			showHistoryDialog(v.getContext());
		}

	};

	/**
	 * Posted after each focused edit and removed on detach, so the onClear commit runs later on
	 * the UI thread and not after the view has left its window.
	 */
	private Runnable historyRunnable = new SafeTask(null) {

		@Override
		public void runTask() {
			setContext(EditTextCellView.this.getContext());
			onClear();
		}

	};

	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s,
				int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s,
				int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable editable) {

			// Only edits made while the field has focus count as typing: they update rawText, are
			// length-checked and reported, while programmatic changes only mark the text dirty.
			if (valueView.hasFocus()) {
				rawText = editable.toString();
			}
			if (cellViewListener != null && valueView.hasFocus()) {
				String text = editable.toString();
				validateLength(text);

				// The listener gets the current text under this cell's data key, and then the
				// history runnable is posted to commit it; textDirty is set afterwards in every
				// case, so a later onClear processes the change.
				cellViewListener.setError(getDataKey(), text);

				// 尝试激活
				post(historyRunnable);
			}

			// 这行极其重要
			textDirty = true;
		}

	};

	public EditTextCellView(Context context, int cell_style, int form_id) {
		super(context, cell_style, form_id);
		initViews();
	}

	/**
	 * 获取输入历史对鞥的key
	 */
	private String getHistoryKey() {
		// Joins form id and data key, for example form 5 and key name give 5-name, so equal keys
		// in different forms keep separate histories; cell must already be set.
		return formId + "-" + cell.getDataKey();
	}

	private void initViews() {
		if (valueIcon != null) {
			valueIcon.setOnClickListener(iconClickListener);
		}

		menuLayout = (LinearLayout) findViewById(R.id.ll_cell_menu_layout_cell_view);

		// Direct-edit cells open a popup on tap; the others edit in place with a focus listener,
		// the text watcher and an Enter-key handler.
		if (isDirectEdit()) {
			// 点击直接可以修改
			View layout = findViewById(R.id.ll_content_cell_view_layout);
			layout.setOnClickListener(contentClickListener);
			layout.setBackgroundResource(R.drawable.abc_item_background_holo_dark);
		} else {
			valueView.setOnFocusChangeListener(new OnFocusChangeListener() {

				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					onFocusChanged(hasFocus);
				}
			});

			valueView.addTextChangedListener(textWatcher);

			getTitleHtml();
		}
	}

	private boolean hasHistory() {
		// No cell means no history; a hidden cell always counts as having history without reading
		// the store; otherwise the merged list must be non-empty.
		if (cell == null) {
			return false;
		} else if (cell.isHidden()) {
			return true;
		} else {
			List<String> history = HistoryInputPanel.mergeHistory(
					commonValues, getHistoryKey());
			return history != null && !history.isEmpty();
		}
	}

	private void refreshValueIcon() {
		// Disabled record: the icon is gone. Disabled cell: the icon is invisible, so its space
		// stays. Otherwise visibility depends on history and on menuShown.
		if (cell == null || cell.getRecordModel().isEnabled()) {
			if (cell == null || !isDisabled()) {
				if (!hasHistory()) {
					// 有选择菜单时隐藏图标
					valueIcon.setVisibility(menuShown ? View.GONE
							: getValueIconUnShowState());
				} else {
					// 有历史记录，则显示右边的图标
					AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {

						@Override
						public void run() {
							// The history lookup runs on the AsyncTask thread pool and the result
							// is posted back, since visibility must be changed on the UI thread;
							// with history the icon is visible, otherwise the same menuShown rule
							// as above applies.
							final int state = menuShown ? View.GONE
									: getValueIconUnShowState();
							final boolean hasHistory = hasHistory();
							post(new Runnable() {

								@Override
								public void run() {
									valueIcon.setVisibility(hasHistory ? View.VISIBLE
											: state);
								}

							});
						}

					});
				}
			} else {
				// 如果是无法编辑状态，则显示空白区域
				valueIcon.setVisibility(View.INVISIBLE);

			}
		} else {
			valueIcon.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDestroyCell() {
		// Only style 3 removes the watcher, matching refresh, which adds it again for style 3.
		if (style == 3) {
			valueView.removeTextChangedListener(textWatcher);
		}
	}


	@Override
	protected void onForceEdit() {
		onClear();
	}
	@Override
	public void getInputFocus() {
		// Direct-edit cells have no in-place editor, so nothing is focused; otherwise the field is
		// focused, the cursor moved to the end and the soft keyboard requested, and an Activity
		// window is also set to keep the keyboard visible.
		if (!isDirectEdit()) {
			valueView.setFocusable(true);
			valueView.setFocusableInTouchMode(true);
			valueView.requestFocus();
			if (valueView instanceof android.widget.EditText) {
				android.widget.EditText editText = (android.widget.EditText) valueView;
				editText.setSelection(valueView.length());
				// 显示输入法
				InputMethodManager inputManager = (InputMethodManager) getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
				Context context = getContext();
				if (context instanceof Activity) {
					((Activity) context)
							.getWindow()
							.setSoftInputMode(
									WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				}
			}
		}
	}

	@Override
	protected int getLayoutId() {
		
		int layoutId = R.layout.view_edit_cell_view_layout_h_text_view;
		
		// 根据主题调整样式
		if(UiTheme.colorTransparent == 0) {
			// The theme chooses between text-view styles 1 and 2 and edit-text styles 3 and 4:
			// with colorTransparent 0, style 4 becomes 2, otherwise style 1 becomes 3. The style
			// field itself changes, and isDirectEdit, refresh, onDestroyCell and the popup read
			// the new value.
			if(style == 3 || style == 4) {
				style -= 2;
			}
		}else {
			if(style == 1 || style == 2) {
				style += 2;
			}
		}
		
		// Style 2 gives the vertical layout and 3 and 4 the edit-text variants; 1 and any other
		// value keep the horizontal text-view layout.
		if (style == 2) {
			layoutId = R.layout.view_edit_cell_view_layout_v;
		} else if (style == 3) {
			layoutId = R.layout.view_edit_cell_view_layout_h_edit_text;
		}else if (style == 4) {
			layoutId = R.layout.view_edit_cell_view_layout_v_edit_text;
		}
		
		return layoutId;
	}

	@Override
	public String getText() {
		String text = super.getText();
		// Required cells display their text through Html.fromHtml, so the shown text can differ
		// from the source; the stored rawText is returned instead.
		if (cell != null && cell.isRequired()) {
			text = rawText;
		}
		return text;
	}

	@Override
	public void refresh() {
		if (style == 3) {
			valueView.addTextChangedListener(textWatcher);
		}
	}

	@Override
	public void onClear() {
		super.onClear();
		// super.onClear runs on every call; the commit below needs both dirty text and a listener.
		if (textDirty && cellViewListener != null) {
			String content = getText();
			// When the listener reports an error for the content, the method stops with textDirty
			// still set, so a later call tries again.
			if (cellViewListener.hasError(getDataKey(), content)) {
				// 已经有错误了
				return;
			}

			cellViewListener.isErrorHidden(getDataKey(), content);
			textDirty = false;

			// Only hidden cells store their content in input history, matching hasHistory, which
			// counts hidden cells as having history.
			if (cell != null && cell.isHidden()) {
				// 存入历史库
				InputHistory.getInstance().addEntry(getHistoryKey(), content);
			}
			refreshValueIcon();
		}
	}

	@Override
	public boolean showPicker() {
		// When the listener's isCellValid returns true, no popup opens and false is returned;
		// otherwise true is returned after showing it.
		if (this.cellViewListener != null
				&& this.cellViewListener.isCellValid(this)) {
			return false;
		}
		InputPopupWindow popup = new InputPopupWindow(getContext(), style,
				getText(), getTitle(), cell.getMaxLen());
		// Saving writes the value, marks it dirty and commits it at once; dismissing re-enables
		// the presenter, and the popup's isValid reports the presenter's enabled state.
		popup.bindConfig(cell, new InputPopupWindow.InputCallback() {

			@Override
			public void onSave(String text, String extra) {
				setValue(text);
				textDirty = true;
				onClear();
			}

			@Override
			public void onDismiss() {
				presenter.setEnabled(true);
			}

			@Override
			public boolean isValid() {
				return presenter.isEnabled();
			}

		});
		popup.setTitle(getTitle());
		popup.showInput(this.valueView, Gravity.BOTTOM, 0, 0, getText());
		return true;
	}

	protected void getTitleHtml() {
		// Consumes Enter key events so they do nothing further; editor actions that arrive without
		// a KeyEvent get false and keep default handling.
		valueView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (event == null) {
					return false;
				}

				// 判断是否是“回车键”
				return event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
			}

		});
	}

	protected boolean isDirectEdit() {
		// colorTransparent 1 always means in-place editing; otherwise only styles 3 and 4 edit in
		// place, so style 1, for example, is direct edit.
		return UiTheme.colorTransparent == 1 ? false :  (style != 3 && style != 4);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Drops a pending history commit before the view detaches.
		removeCallbacks(historyRunnable);
		super.onDetachedFromWindow();
	}

	@Override
	public void setCell(FormCell cell) {
		super.setCell(cell);
		int height = cell.getHeight();
		// A positive height is in dp and is converted to pixels, for example 40 at density 2.0
		// gives 80; WRAP_CONTENT wraps with a 48 dp minimum; any other value leaves the layout
		// height unchanged. The cell must be non-null.
		if (height > 0) {
			valueView.getLayoutParams().height = (int) (height * getResources()
					.getDisplayMetrics().density);
		} else if (height == LayoutParams.WRAP_CONTENT) {
			valueView.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
			valueView.setMinHeight((int) (48 * getResources()
					.getDisplayMetrics().density));
		}
		refreshValueIcon();
	}

	public void setCommonValues(List<String> commonValues) {
		this.commonValues = commonValues;
		refreshValueIcon();
	}

	@Override
	public void setText(String text) {
		// Required cells render the text as HTML and keep the source in rawText; other cells show
		// plain text and clear rawText, which getText reads only for required cells.
		if (cell != null && cell.isRequired()) {
			valueView.setText(Html.fromHtml(text));
			rawText = text;
		} else {
			rawText = "";
			valueView.setText(text);
		}
	}

	@Override
	public void setValue(String value) {
		super.setValue(value);
		// A value longer than the cell's limit shows the length error after it is set.
		validateLength(value);
	}

	private boolean validateLength(String text) {
		// A limit of 0 or below means no limit, and null counts as length 0. With limit 10 and 12
		// characters, the message is shown and the error view made visible; the method returns
		// true only when the text is too long.
		int maxLength = cell.getMaxLen();
		int len = TextUtils.isEmpty(text) ? 0 : text.length();
		boolean lenOk = true;
		if (maxLength > 0 && len > maxLength) {
			lenOk = false;
			showError(cell.getTitle() + "最多允许输入" + maxLength + "个字符");
		}

		setErrorViewVisiblity(lenOk ? GONE : VISIBLE);

		return !lenOk;
	}

	private void showHistoryDialog(Context context) {
		// Blocked in the same way as showPicker when isCellValid returns true.
		if (cellViewListener != null
				&& cellViewListener.isCellValid(EditTextCellView.this)) {
			return;
		}

		boolean wrap = cell.isWrapped();

		HistoryInputPanel panel = new HistoryInputPanel(context, getDataKey(),
				getTitle(), wrap);
		panel.setHistory(commonValues, getHistoryKey());
		panel.setListener(new HistoryInputPanel.HistoryInputListener() {

			@Override
			public boolean onConfirm(String key, String value) {
				// A null choice clears the field. The listener then gets this key with the new
				// value and every owner cell up the chain with an empty value; false is returned
				// in all cases.
				if (value == null) {
					setText("");
				} else {
					setText(value);
				}

				if (cellViewListener != null) {
					cellViewListener.isErrorHidden(key,
							value == null ? "" : value);
					FormCell co = cell.getOwner();
					while (co != null) {
						cellViewListener.isErrorHidden(co.getDataKey(), "");
						co = co.getOwner();
					}
				}
				return false;
			}

			@Override
			public boolean onDelete(String key, String value) {
				if (cellViewListener != null) {
					// The listener's hasError decides the delete result; without a listener the
					// result is false.
					return cellViewListener.hasError(key,
							value == null ? "" : value);
				}
				return false;
			}

			@Override
			public void onHistoryCleared() {
				// 刷新右边的图标
				refreshValueIcon();
			}

		});
		panel.show();

		// Attached after show; on dismiss the listener's isReadOnly is called and its result is
		// not used.
		panel.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (cellViewListener != null) {
					cellViewListener.isReadOnly();
				}
			}

		});
	}

	@Override
	public boolean hideError() {
		// Pending text is committed before focus is cleared, and then the base class hides the
		// error.
		onClear();
		valueView.clearFocus();
		return super.hideError();
	}

	@Override
	public void setOptions(List<NamedValue> options,
			OnClickListener clickListener) {
		// A null or empty list hides the menu and restores the icon; when the menu layout is
		// missing, a non-empty list is ignored.
		if (options == null || options.isEmpty()) {
			if (menuLayout != null) {
				menuLayout.setVisibility(View.GONE);
			}
			menuShown = false;
			refreshValueIcon();
			return;
		}
		if (menuLayout == null) {
			return;
		}

		menuShown = true;
		refreshValueIcon();

		menuLayout.setVisibility(View.VISIBLE);
		menuLayout.setClickable(true);
		// 转换为实际高度
		float density = getResources().getDisplayMetrics().density;
		// Buttons are 32 dp high with 6 dp side margins, for example 64 and 12 pixels at density
		// 2.0; earlier buttons are removed first.
		int height = (int) (32 * density);
		int margin = (int) (6 * density);
		menuLayout.removeAllViewsInLayout();
		for (NamedValue option : options) {
			View button = createMenuButton(option);
			button.setOnClickListener(clickListener);
			// Each button carries its option as its tag, so the shared click listener can tell
			// which option was chosen.
			button.setTag(option);
			// 处理Layout
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, height);
			params.setMargins(margin, 0, margin, 0);
			menuLayout.addView(button, params);
		}
	}

	@Override
	public void clearValue() {
		// Clearing does not pass the text watcher's focus check, so it marks the text dirty itself
		// and commits at once.
		setValue("");
		textDirty = true;
		onClear();
	}

	@Override
	public int getType() {
		return 0;
	}

	private View createMenuButton(NamedValue option) {
		String text = option.getLabel();
		// The button is built with the label, and its text is then set to the option code.
		CommonButton button = new CommonButton(getContext(), text);
		button.setText(option.getCode());
		return button;
	}

	protected void onFocusChanged(boolean hasFocus) {
		// Losing focus commits the text through onClear; gaining focus leads to no further action
		// in either branch.
		if (hasFocus) {
			if (cellViewListener != null && cellViewListener.isCellValid(this)) {
				return;
			}
		} else {
			onClear();
		}
	}
}
