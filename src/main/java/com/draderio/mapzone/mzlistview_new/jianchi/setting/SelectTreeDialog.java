/*
 * Shows a centred dialog where the user enters start, end and step integers and picks tree codes,
 * then hands a new JianchiSettings to a TreeSelectListener. onCreate sizes the window and calls
 * initViews. initViews prefills the inputs from the current setting, loads that setting's
 * comma-separated codes into a SelectedTreeAdapter grid, and embeds a TreeDictionaryView. That
 * view's TextCallback echoes filter text and appends picked nodes to the grid. On save the input
 * is validated and the codes are joined; codes present in the old setting but missing from the new
 * one need a confirmation before the listener saves and clears them.
 */
package com.draderio.mapzone.mzlistview_new.jianchi.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.draderio.R;
import com.draderio.dictcache.DictNode;
import com.draderio.dictcache.DictTree;
import com.draderio.panel.TreeDictionaryView;
import com.draderio.mapzone.mzlistview_new.jianchi.JianchiSettings;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.view.DialogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectTreeDialog extends Dialog {

	private Context context;
	private GridView gridView;
	/**
	 * Dictionary used to resolve saved codes into nodes and names, and also the data source of the
	 * embedded panel.
	 */
	private DictTree source;
    private SelectedTreeAdapter adapter;
	/**
	 * Setting passed in by the caller; it supplies the prefill values and the old codes compared
	 * on save, and the dialog never replaces it.
	 */
	private JianchiSettings setting;
	private TextView filterText;

	/**
	 * onTreesCleared fires only from the confirmation path, and there it always follows
	 * onSettingSaved.
	 */
	public interface TreeSelectListener {
        void onSettingSaved(JianchiSettings setting);

        void onTreesCleared(List<String> codes);
    }

	private TreeSelectListener listener;

	public SelectTreeDialog(Context context, DictTree source, JianchiSettings setting) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.context = context;
        this.source = source;
		this.setting = setting;
	}

	@SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Window dialogWindow = getWindow();
            dialogWindow.setGravity(Gravity.CENTER);
            setContentView(R.layout.dialog_jianchi_setting_layout);
            // The context must be an Activity; otherwise this cast throws, the catch below prints
            // it, and initViews never runs, leaving the layout without prefill or button handlers.
            Activity activity = (Activity) this.context;
            // 获取屏幕
            Display display = activity.getWindowManager().getDefaultDisplay();
            // 获取密度因子
            float density = this.context.getResources().getDisplayMetrics().density;
            WindowManager.LayoutParams p = getWindow().getAttributes();
            // 宽度取460dp与屏幕宽度4/7中的较大值
            p.width = (int) Math.max(460 * density, display.getWidth() * 4 / 7);
            // 高度固定为475dp
            p.height = (int) (475 * density);
            getWindow().setAttributes(p);
            this.setCanceledOnTouchOutside(false);
            this.initViews();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void initViews() {
		// Inputs are prefilled only for a valid setting; otherwise they keep whatever the layout
		// defines.
		if (!this.setting.isInvalid()) {
			final EditText minInput = (EditText) this.findViewById(R.id.et_min_jj_jc_setting_dialog);
			final EditText maxInput = (EditText) this.findViewById(R.id.et_max_jj_jc_setting_dialog);
			final EditText offsetInput = (EditText) this.findViewById(R.id.et_offset_jj_jc_setting_dialog);

			minInput.setText(Integer.toString(this.setting.getStart()));
			maxInput.setText(Integer.toString(this.setting.getEnd()));
			offsetInput.setText(Integer.toString(this.setting.getStep()));

		}
		this.findViewById(R.id.btn_cancel_jj_jc_setting_dialog).setOnClickListener(new ViewClickListener() {
			@Override
			public void onClick_try(View v) {
				SelectTreeDialog.this.dismiss();
			}
		});
		this.findViewById(R.id.btn_save_jj_jc_setting_dialog).setOnClickListener(new ViewClickListener() {

			// Returns -1 for text that is not an int, including values beyond int range, and the
			// positive check below then rejects it.
			private int parseNumber(String number) {
				int result = -1;
				try {
					result = Integer.parseInt(number);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return result;
			}

			@Override
			public void onClick_try(View v) {
				EditText minInput = (EditText) SelectTreeDialog.this.findViewById(R.id.et_min_jj_jc_setting_dialog);
				EditText maxInput = (EditText) SelectTreeDialog.this.findViewById(R.id.et_max_jj_jc_setting_dialog);
				EditText offsetInput = (EditText) SelectTreeDialog.this.findViewById(R.id.et_offset_jj_jc_setting_dialog);

				String min = minInput.getText().toString();
				String max = maxInput.getText().toString();
				String offset = offsetInput.getText().toString();

				if (!TextUtils.isEmpty(min) && !TextUtils.isEmpty(max) && !TextUtils.isEmpty(offset)) {
					int start = parseNumber(min);
					int end = parseNumber(max);
					int step = parseNumber(offset);
					// Zero, negative and unparsable values all fail here; the order of start and
					// end and the size of step relative to them are not checked.
					if (end > 0 && start > 0 && step > 0) {
						String codes = SelectTreeDialog.this.collectCodes();
						// An empty grid yields an empty string, so at least one tree must be
						// selected before saving.
						if (TextUtils.isEmpty(codes)) {
							Toast.makeText(SelectTreeDialog.this.getContext(), "请选择检尺树种", Toast.LENGTH_LONG).show();
							return;
						}
						SelectTreeDialog.this.saveSetting(start, end, step, codes);
					} else {
						Toast.makeText(SelectTreeDialog.this.getContext(), "输入的值不正确", Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(SelectTreeDialog.this.getContext(), "不能有空值", Toast.LENGTH_LONG).show();
				}
			}
		});

		FrameLayout treePanelContainer = (FrameLayout) this.findViewById(R.id.tv_content_test_activity);
		this.gridView = (GridView) this.findViewById(R.id.gv_select_tree_codes_jc_setting_dialog);
		this.filterText = (TextView) findViewById(R.id.tv_filter_text_jianchi_dialog);

		ArrayList<DictNode> ts = this.loadTrees(this.source);
		this.adapter = new SelectedTreeAdapter(this.context, ts);
		this.gridView.setAdapter(adapter);

		// The panel reports through callback, which uses adapter, gridView and filterText, so it
		// must be created after those are assigned above.
		TreeDictionaryView panel = new TreeDictionaryView(this.context, this.source, this.callback, 1);
		panel.setShowNextButton(false);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		treePanelContainer.addView(panel, layoutParams);

	}

	/**
	 * Created with the dialog, but its methods touch views that exist only once initViews has run.
	 */
	private TextCallback callback = new TextCallback() {
		@Override
		public void showText(String text) {
			SelectTreeDialog.this.filterText.setText(text);
		}

		@Override
		public void addItem(DictNode item) {
			SelectTreeDialog.this.adapter.addItem(item);
			SelectTreeDialog.this.adapter.notifyDataSetChanged();
			// Scrolls the last item to the top; when addItem skips a duplicate code the count is
			// unchanged, so it scrolls to the existing last item.
			SelectTreeDialog.this.gridView.smoothScrollToPositionFromTop(SelectTreeDialog.this.adapter.getCount() - 1, 0);
		}
	};

	public void setListener(TreeSelectListener listener) {
		this.listener = listener;
	}

	/**
	 * Keeps, in saved order, only the codes the dictionary resolves to a node; unresolved codes
	 * are dropped.
	 */
	private ArrayList<DictNode> loadTrees(DictTree source) {
		ArrayList<DictNode> nodes = new ArrayList<>();
		String[] codes = this.setting.getText().split(",");

		if (codes.length > 0) {
			for (String code : codes) {
                DictNode node = source.getNodeByCode(code);
				if (node != null) {
					nodes.add(node);
				}
            }
		}
		return nodes;
	}

	/**
	 * Joins the grid's codes in display order, e.g. nodes A, B, D give "A,B,D"; no items give an
	 * empty string.
	 */
	private String collectCodes() {
        List<DictNode> items =this.adapter.getItems();
		boolean isFirst = true;
		StringBuilder builder = new StringBuilder();
		for (DictNode node : items) {
			if (!isFirst)
				builder.append(",");
			builder.append(node.code);
			isFirst = false;
		}
		return builder.toString();
	}

	/**
	 * With no listener nothing happens and the dialog stays open; newly added codes need no
	 * confirmation, only dropped ones.
	 */
	private void saveSetting(int start, int end, int step, String codes) {
		if (this.listener != null) {
			final JianchiSettings setting = new JianchiSettings(start, end, step, codes);
			List<String> toRemove = this.findRemovedCodes(this.setting.getText(), codes);
			if (toRemove.size() > 0) {
				this.confirmClear(toRemove, setting);
			} else {
				this.listener.onSettingSaved(setting);
				this.dismiss();
			}
		}
	}

	/**
	 * Only the sure button saves, reports the cleared codes and closes this dialog; every click
	 * closes the confirmation, so any other choice returns the user to the still-open editor.
	 */
	private void confirmClear(final List<String> toRemove, final JianchiSettings setting) {
		String message = this.buildWarningMessage(toRemove);
		String title = MapSettings.getInstanceNoContext().getUserId();

		DialogUtils.ClickHandler handler = new DialogUtils.ClickHandler() {
			@Override
			public void onClickListener_try(View v, Dialog dialog) {
				int id=v.getId();
				if(id==R.id.dialog_sure){
					SelectTreeDialog.this.listener.onSettingSaved(setting);
					SelectTreeDialog.this.listener.onTreesCleared(toRemove);
					SelectTreeDialog.this.dismiss();
				}
				dialog.dismiss();
			}
		};
		DialogUtils.showMessageDialogOptional(this.getContext(), title, message, false, handler);
	}

	/**
	 * Lists the dropped trees by dictionary name, each quoted and comma-separated between the
	 * fixed prefix and suffix text.
	 */
	private String buildWarningMessage(List<String> toRemove) {
		StringBuilder builder = new StringBuilder();

		builder.append("检尺树种发生变化，取消的树种（ ");
		boolean isFirst = true;

		for (String code : toRemove) {
            String name = source.getNameByCode(code);
			builder.append((isFirst ? "" : ",") + "\"" + name + "\"");
			isFirst = false;
		}
		builder.append("）每木检尺记录将会被清空，是否继续当前操作？");
		return builder.toString();
	}

	// 找出旧设置中有而新设置中没有的树种代码
	private List<String> findRemovedCodes(String oldCodes, String newCodes) {
		// Example: old "A,B,C" and new "B,D" give [A, C]; an empty old setting gives an empty
		// list, so nothing is confirmed.
		if (TextUtils.isEmpty(oldCodes))
			return new ArrayList<>();
		String[] codes = oldCodes.split(",");
		// Used for membership checks; a code repeated in the old string is reported once per
		// occurrence.
		HashMap<String, String> temp = this.splitToKeyMap(newCodes);
		ArrayList<String> result = new ArrayList<>();

		for (String code : codes) {
            if (!temp.containsKey(code)) {
				result.add(code);
            }
        }
		return result;
	}

	/**
	 * Only the keys are used; every value is null.
	 */
	private HashMap<String, String> splitToKeyMap(String codes) {
		HashMap<String, String> newMap = new HashMap<>();
		for (String code : codes.split(",")) {
			newMap.put(code, null);
		}
		return newMap;
	}
}
