/*
 * A bottom panel for choosing one DictNode: the user taps a list row, types a numeric code prefix,
 * or types letters. On the number keyboard, digits build a code in inputView, and getCompletion
 * filters every node by code prefix and shows the rest of the first match's "code-name" in
 * hintView. On the letter keyboard, letters gather in hintView, and findMatch shows the first
 * letter match in inputView and narrows the list. selectedItem and exactMatch are shared state
 * between the click handlers and these helpers. Setup runs createView, then this class's
 * setContentView, then initAll, and choices reach the caller through PanelCallback.
 */
package com.draderio.strings;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.draderio.R;
import com.draderio.dictcache.DictNode;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;

import java.util.ArrayList;
import java.util.List;

public class DictionaryPanel extends BasePanelFragment implements PanelMarker {
	private Context context;
	private TextView titleView; //显示标题文字
	private EditText inputView; //显示输入值
	private TextView hintView; //显示提示
	private LayoutInflater inflater;
	private View numberKeyboard, letterKeyboard;
	private LinearLayout keyboardContainer;
	private DictionaryAdapter adapter;
	private List<DictNode> items;
	private DictNode selectedItem;
	private PanelCallback callback;
	private String title;
	private String initialValue;

	public DictionaryPanel(Context context, List<DictNode> items, TextView view, String strValue, String strTitle) {
		super(context);
		this.items = items;
		this.context = context;
		this.title = strTitle;
		this.initialValue = strValue;
		// Casting here makes a non-Activity context fail at construction with ClassCastException.
		Activity activity = (Activity) context;
	}

	/**
	 * Only onConfirm must be implemented. confirmFinished is false for list taps and for the clear
	 * button, and true only for the ll_btn_common2 branch.
	 */
	public abstract static class PanelCallback
	{
		// 面板准备好时调用该方法
		public void onReady(DictionaryPanel panel) { }
		// 如果面板操作取消，调用该方法
		public void onCancel() { }
		// 如果面板进行了确定调用该方法
		public abstract void onConfirm(
				DictionaryPanel panel,
				boolean confirmFinished,
				DictNode selectItem,
				String strValue);
	}

	/**
	 * Adds the keyboard container's declared layout height, not its measured height, to the base
	 * panel height: for example, 820 + 600 = 1420.
	 */
	private int getContentHeight() {
		int keyboardHeight = keyboardContainer.getLayoutParams().height;
		return getPanelHeight() + keyboardHeight;
	}

	private void bindViews()
	{
		//根据控件的ID获取具体的控件
		titleView = (TextView) contentView.findViewById(R.id.uni_common_title_tv);
		inputView = (EditText) contentView.findViewById(R.id.new_word_value);
		hintView = (TextView) contentView.findViewById(R.id.new_value_hint);

		titleView.setText(this.title);

		// initialValue must not be null; an empty value leaves the field as the layout set it.
		if(!this.initialValue.isEmpty()) {
			inputView.setText(this.initialValue);
		}

		//弹出键盘控件
		ImageView btnCommon = (ImageView) contentView.findViewById(R.id.btn_common);
		btnCommon.setImageResource(R.drawable.panelfilter);
		btnCommon.setVisibility(View.VISIBLE);
		// The click listener is on the wrapper layout, so keyListener compares against
		// ll_btn_common, not btn_common.
		contentView.findViewById(R.id.ll_btn_common).setOnClickListener(keyListener);

		//清除选择控件
		ImageView btnCommonSure = (ImageView) contentView.findViewById(R.id.btn_common_sure);
		btnCommonSure.setImageResource(R.drawable.ic_panel_clear);
		btnCommonSure.setOnClickListener(keyListener);

		ImageView btnCommonClear = (ImageView) contentView.findViewById(R.id.btn_common_clear);
		btnCommonClear.setImageResource(R.drawable.panelcancel);
		contentView.findViewById(R.id.ll_btn_common_clear).setOnClickListener(keyListener);

		contentView.findViewById(R.id.ll_btn_common2).setVisibility(View.GONE);
	}

	private void setupList()
	{
		LinearLayout layout = (LinearLayout) contentView.findViewById(R.id.dictionary_sv);

		ListView listView = (ListView) contentView.findViewById(R.id.listview_dic);

		adapter = new DictionaryAdapter(context, this.items);
		listView.setAdapter(adapter);

		// callback is dereferenced without a null check, so setCallback must be called before the
		// user can tap a row.
		listView.setOnItemClickListener(new ItemClickListener(){
			@Override
			public void onItemClickTry(AdapterView<?> parent, View view, int position, long id) {
				selectedItem = (DictNode) adapter.getItem(position);
				String name = selectedItem.name;
				String code = selectedItem.code;
				inputView.setText(code + "-" + name);
				if (!hintView.getText().equals("")){
					hintView.setText("");
				}
				callback.onConfirm(DictionaryPanel.this, false, selectedItem, inputView.getText().toString());
			}
		});
	}

	/**
	 * One listener serves both keyboards and the header buttons. The number and letter checks are
	 * separate if-chains, followed by a third chain for the header ids, and each id matches at
	 * most one branch.
	 */
	public ViewClickListener keyListener = new ViewClickListener(){
		@Override
		public void onClick_try(View v) throws Exception {
			int id = v.getId();
			String inputTxt = inputView.getText().toString();
			String hintTxt = hintView.getText().toString();

			// number keyboard
			if (id == R.id.num0 || id == R.id.num1
					|| id == R.id.num2 || id == R.id.num3
					|| id == R.id.num4 || id == R.id.num5
					|| id == R.id.num6 || id == R.id.num7
					|| id == R.id.num8 || id == R.id.num9){

				String letter = ((Button) v).getText().toString();
				// A shown match such as "12-Foo" is cut back to "12" before the digit is added,
				// which gives "123".
				if (inputTxt.contains("-"))
				{
					inputTxt = inputTxt.substring(0, inputTxt.indexOf("-"));
					inputView.setText(inputTxt);
				}
				// Input is capped at 10 digits; extra presses add nothing but still recompute the
				// completion.
				if (inputTxt.length() < 10){
					inputView.append(letter);
					inputTxt += letter;
				}

				String completion = getCompletion(inputTxt);
				hintView.setText(completion);

			}else if (id == R.id.backspace){
				deleteDigit(inputTxt);

			}else if (id == R.id.change_to_letter){
				switchKeyboard(letterKeyboard);
				inputView.setText("");
				if (!hintTxt.equals("")){
					hintView.setText("");
				}
				resetList();
			}
			// letter keyboard
			if (id == R.id.letter_a || id == R.id.letter_b
					|| id == R.id.letter_c || id == R.id.letter_d
					|| id == R.id.letter_e || id == R.id.letter_f
					|| id == R.id.letter_g || id == R.id.letter_h
					|| id == R.id.letter_i || id == R.id.letter_j
					|| id == R.id.letter_k || id == R.id.letter_l
					|| id == R.id.letter_m || id == R.id.letter_n
					|| id == R.id.letter_o || id == R.id.letter_p
					|| id == R.id.letter_q || id == R.id.letter_r
					|| id == R.id.letter_s || id == R.id.letter_t
					|| id == R.id.letter_u || id == R.id.letter_v
					|| id == R.id.letter_w || id == R.id.letter_x
					|| id == R.id.letter_y || id == R.id.letter_z){

				String letter = ((Button) v).getText().toString();
				hintView.append(letter);
				// hintTxt was read before the append, so conca equals the new hint text.
				String conca = hintTxt + letter;
				inputView.setText(findMatch(conca));

			}else if (id == R.id.backspace_letter){
				deleteLetter(hintTxt);

			}
			else if (id == R.id.change_to_num){
				switchKeyboard(numberKeyboard);
				inputView.setText("");
				if (!hintTxt.equals("")){
					hintView.setText("");
				}
				resetList();
			}

			if (id == R.id.ll_btn_common) {
				// Hiding the keyboard shrinks the container back to the base panel height. Showing
				// it starts on the number keyboard, and in portrait the panel grows to fit it. In
				// landscape this toggle is hidden by initKeyboards.
				if (keyboardContainer.getVisibility() == View.VISIBLE) {
					keyboardContainer.setVisibility(View.GONE);
					hintView.setVisibility(View.GONE);
					hideKeyboardPanel();
				} else {
					keyboardContainer.setVisibility(View.VISIBLE);
					hintView.setVisibility(View.VISIBLE);
					switchKeyboard(numberKeyboard);

					if (!isLandscape()) {
						adjustPanelSize();
					}
				}
			}

			else if(id == R.id.btn_common_sure)
			{
					// Clears the choice and reports a null item with an empty string to the
					// callback.
					inputView.setText("");
					selectedItem = null;
					callback.onConfirm(DictionaryPanel.this, false, selectedItem, inputView.getText().toString());
			}

			else if (id == R.id.ll_btn_common_clear) {
				cancel();
				return;
			}

			else if (id == R.id.ll_btn_common_sure) {
				// Clears a non-empty input without notifying the callback.
				if (!inputView.getText().toString().equals("")) {
					inputView.setText("");
					return;
				}
			}

			else if (id == R.id.ll_btn_common2) {
				if (inputView.getText().toString().equals("")) {
					inputView.setText("");
				}
				callback.onConfirm(DictionaryPanel.this, true, selectedItem, inputView.getText().toString());
			}
		}
	};

	private void createLetterKeyboard()
	{
		// Inflated without attaching it, so switchKeyboard can add it later; inflater must already
		// be set, which initKeyboards does first.
		letterKeyboard = inflater.inflate(R.layout.panel_dic_letter_keyboard, keyboardContainer, false);
		((Button) letterKeyboard.findViewById(R.id.letter_q)).setOnClickListener(keyListener);
		((Button) letterKeyboard.findViewById(R.id.letter_w)).setOnClickListener(keyListener);
		((Button) letterKeyboard.findViewById(R.id.letter_e)).setOnClickListener(keyListener);
		((Button) letterKeyboard.findViewById(R.id.letter_r)).setOnClickListener(keyListener);
		((Button) letterKeyboard.findViewById(R.id.letter_t)).setOnClickListener(keyListener);
		((Button) letterKeyboard.findViewById(R.id.letter_y)).setOnClickListener(keyListener);
		((Button) letterKeyboard.findViewById(R.id.letter_u)).setOnClickListener(keyListener);
		((Button) letterKeyboard.findViewById(R.id.letter_i)).setOnClickListener(keyListener);
		((Button) letterKeyboard.findViewById(R.id.letter_o)).setOnClickListener(keyListener);
		((Button) letterKeyboard.findViewById(R.id.letter_p)).setOnClickListener(keyListener);
		((Button) letterKeyboard.findViewById(R.id.letter_a)).setOnClickListener(keyListener);
		((Button) letterKeyboard.findViewById(R.id.letter_s)).setOnClickListener(keyListener);
		((Button) letterKeyboard.findViewById(R.id.letter_d)).setOnClickListener(keyListener);
		((Button) letterKeyboard.findViewById(R.id.letter_f)).setOnClickListener(keyListener);
		((Button) letterKeyboard.findViewById(R.id.letter_g)).setOnClickListener(keyListener);
		((Button) letterKeyboard.findViewById(R.id.letter_h)).setOnClickListener(keyListener);
		((Button) letterKeyboard.findViewById(R.id.letter_j)).setOnClickListener(keyListener);
		((Button) letterKeyboard.findViewById(R.id.letter_k)).setOnClickListener(keyListener);
		((Button) letterKeyboard.findViewById(R.id.letter_l)).setOnClickListener(keyListener);
		((Button) letterKeyboard.findViewById(R.id.letter_z)).setOnClickListener(keyListener);
		((Button) letterKeyboard.findViewById(R.id.letter_x)).setOnClickListener(keyListener);
		((Button) letterKeyboard.findViewById(R.id.letter_c)).setOnClickListener(keyListener);
		((Button) letterKeyboard.findViewById(R.id.letter_v)).setOnClickListener(keyListener);
		((Button) letterKeyboard.findViewById(R.id.letter_b)).setOnClickListener(keyListener);
		((Button) letterKeyboard.findViewById(R.id.letter_n)).setOnClickListener(keyListener);
		((Button) letterKeyboard.findViewById(R.id.letter_m)).setOnClickListener(keyListener);
		((Button) letterKeyboard.findViewById(R.id.change_to_num)).setOnClickListener(keyListener);
		((ImageButton) letterKeyboard.findViewById(R.id.backspace_letter)).setOnClickListener(keyListener);
	}

	private void createNumberKeyboard()
	{
		numberKeyboard = inflater
				.inflate(R.layout.panel_dict_number_keyboard, keyboardContainer, false);

		((Button) numberKeyboard.findViewById(R.id.num0)).setOnClickListener(keyListener);
		((Button) numberKeyboard.findViewById(R.id.num1)).setOnClickListener(keyListener);
		((Button) numberKeyboard.findViewById(R.id.num2)).setOnClickListener(keyListener);
		((Button) numberKeyboard.findViewById(R.id.num3)).setOnClickListener(keyListener);
		((Button) numberKeyboard.findViewById(R.id.num4)).setOnClickListener(keyListener);
		((Button) numberKeyboard.findViewById(R.id.num5)).setOnClickListener(keyListener);
		((Button) numberKeyboard.findViewById(R.id.num6)).setOnClickListener(keyListener);
		((Button) numberKeyboard.findViewById(R.id.num7)).setOnClickListener(keyListener);
		((Button) numberKeyboard.findViewById(R.id.num8)).setOnClickListener(keyListener);
		((Button) numberKeyboard.findViewById(R.id.num9)).setOnClickListener(keyListener);
		((Button) numberKeyboard.findViewById(R.id.change_to_letter)).setOnClickListener(keyListener);
		((ImageButton) numberKeyboard.findViewById(R.id.backspace)).setOnClickListener(keyListener);
	}

	/**
	 * In landscape the keyboard is always shown and its toggle is removed.
	 */
	private void initKeyboards() {
		inflater = LayoutInflater.from(context);

		createNumberKeyboard();
		createLetterKeyboard();

		if (isLandscape()) {
			contentView.findViewById(R.id.btn_common).setClickable(false);
			contentView.findViewById(R.id.ll_btn_common).setVisibility(View.GONE);
			keyboardContainer.setVisibility(View.VISIBLE);
			switchKeyboard(numberKeyboard);
		}
	}

	private void initAll()
	{
		// bindViews comes first because keyListener and the list handler read inputView and
		// hintView, and setupList builds the adapter that the keyboard helpers use.
		bindViews();
		setupList();
		initKeyboards();

	}

	private void hideKeyboardPanel() {
		keyboardContainer.removeAllViews();
		// Resets only the height, to the base 41% panel height, leaving width and gravity as they
		// are.
		updateLayoutParam(2, getPanelHeight());
		container.invalidate();
	}

	private void adjustPanelSize()
	{
		// The width is the one stored by the last updateLayoutSize.
		int panelContentHeight = getContentHeight();
		int width = getLayoutWidth();

		updateLayoutParam(1, width);
		updateLayoutParam(2, panelContentHeight);
		updateLayoutParam(3, Gravity.BOTTOM);
	}

	@Override
	public void onStartTry() {
		if (callback != null) {
			callback.onReady(this);
		}
	}

	@Override
	protected void refreshLayout() {
		// keyboardContainer is set in setContentView, so this must not run before the view is
		// created. In portrait with the keyboard showing, the height includes the keyboard;
		// otherwise the base size is used.
		int keyboardContainerVisibility = keyboardContainer.getVisibility();
		if (View.VISIBLE == keyboardContainerVisibility) {
			if (container == null) {
				return;
			}
			
			if (isLandscape()) {
				super.refreshLayout();
			} else {
				adjustPanelSize();
			}
		} else {
			super.refreshLayout();
		}
	}

	public void cancel()
	{
		// close runs first, so onCancel sees the panel already removed.
		close();
		if(callback != null) {
			callback.onCancel();
		}
	}

	public void resetList()
	{
		adapter.resetItems();
	}

	public void show()
	{
		this.showPanel();
	}

	/**
	 * Keeps non-null nodes whose code starts with str. A node whose code equals str also fills
	 * inputView, becomes selectedItem and sets exactMatch. For example, str "12" with codes "12",
	 * "123" and "21" returns the first two nodes and sets exactMatch to true.
	 */
	private List<DictNode> filterItems(String str, List<DictNode> items) {
		List<DictNode> result = new ArrayList<DictNode>();

		for (DictNode item : items) {
			if (item == null){
				continue;
			}
			if(item.code.startsWith(str)){
				result.add(item);
			}
			//如果输入的跟CODE相同
			if(str.equals(item.code))
			{
				inputView.setText(item.code + "-" + item.name);
				//将这个填到返回值
				selectedItem = item;
				exactMatch = true;
			}
		}
		return result;
	}

	public void setCallback(PanelCallback callback) {
		this.callback = callback;
	}
	
	/**
	 * Reset at the start of each getCompletion call, and set only inside filterItems.
	 */
	private boolean exactMatch = false;
	/**
	 * For example, with str "12" and a first match with code "123" and name "Foo", the result is
	 * "123-Foo".substring(2) = "3-Foo". On an exact match, or when nothing matches, it returns "",
	 * and in every case the list shows the filtered nodes.
	 */
	private String getCompletion(String str)
	{
		String result = "";
		exactMatch = false;

		List<DictNode> items = new ArrayList<DictNode>();
		items = filterItems(str, adapter.getAllItems());
		if (items.size() != 0 && !exactMatch)
		{
			DictNode item = items.get(0);

			//提示的补全文字
			String stext = item.code + "-" + item.name;
			result = stext.substring(str.length());
		}

		adapter.setItems(items);//显示匹配的项
		return result;
	}

	// 删除数字键
	private void deleteDigit(String temp1)
	{
		if (temp1.contains("-"))
		{
			temp1 = temp1.substring(0, temp1.indexOf("-"));

		}
		if (!temp1.equals(""))
		{
			temp1 = temp1.substring(0,temp1.length() - 1);
			inputView.setText(temp1);
			//删完为空
			if(temp1.equals(""))
			{
				inputView.setText("");
				hintView.setText("");
				resetList();
			}
			else {
				String completion = getCompletion(temp1);
				hintView.setText(completion);
			}
		}
	}

	// 删除字母键
	private void deleteLetter(String str)
	{
		// Removes the last letter first; if nothing is left, including when str was already empty,
		// both fields are cleared and the list is reset.
		if (!str.equals(""))
		{
			str = str.substring(0,str.length() - 1);
			hintView.setText(str);
		}
		if(str.equals(""))
		{
			inputView.setText("");
			hintView.setText("");
			resetList();
			return;
		}
		else {
			String code = findMatch(str);
			inputView.setText(code);
		}

	}

	// 根据字母匹配字典项
	public String findMatch(String str){
		String result = "";
		if (items == null){
			return null;
		}
		ArrayList<DictNode> dicItems = (ArrayList<DictNode>) items;
		ArrayList<DictNode> dicItemsMatch = StringTables.filterByLetters(dicItems, str);

		if (dicItemsMatch.size() != 0){
			DictNode item = dicItemsMatch.get(0);
			result = item.code + "-" + item.name;
			selectedItem = item;
		}
		else{
			result = "";
		}

		adapter.setItems(dicItemsMatch);
		return result;
	}

	private void switchKeyboard(View v){
		// The view is removed before it is added, because a view can have only one parent, so
		// switching to the keyboard already shown works too.
		keyboardContainer.removeAllViews();
		keyboardContainer.addView(v);
		container.invalidate();
	}

	@Override
	public void setContentView(View innerView) {
		if (innerView == null) {
			throw new IllegalStateException(
					"setContentView was not called with a view to display.");
		}

		contentView = innerView;

		EditText et = (EditText) innerView.findViewById(R.id.new_word_value);
		// The field can neither take focus nor receive taps, so its text changes only through the
		// panel's own handlers.
		et.setFocusable(false);
		et.setClickable(false);

		LayoutInflater li = LayoutInflater.from(context);
		// The local contentView hides the field of the same name; the field keeps the outer view,
		// which contains this inner layout once it is added below.
		View contentView = li.inflate(R.layout.uni_panel_dictionary_fragment_sv, (ViewGroup) innerView, false);
		LinearLayout subContextLayout = (LinearLayout) innerView.findViewById(R.id.uni_panel_common_content);
		subContextLayout.addView(contentView);

		// keyboardContainer must be set before initAll, because initKeyboards and refreshLayout
		// use it.
		keyboardContainer = (LinearLayout)contentView.findViewById(R.id.ll_dictionary_filter_keyboard);

		initAll();
	}
}
