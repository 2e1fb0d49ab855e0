/*
 * Shows the leaf entries of a DictTree in a grid and narrows them with an on-screen number or
 * letter keyboard. On each key press the handler reads the current text from the PanelSession and
 * edits it. applyInput then reports the text through matches, filters the leaves with
 * StringTables.filter, hands the first match to removeItem and refreshes the grid. Tapping a grid
 * cell passes that node to addItem. The two key panels are inflated once, cached and swapped
 * inside filterContainer. The constructor opens the number panel only when the tree has more than
 * 16 leaves.
 */
package com.draderio.panel;

import android.content.Context;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.draderio.R;
import com.draderio.dictcache.DictNode;
import com.draderio.dictcache.DictTree;
import com.draderio.strings.StringTables;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;

import java.util.ArrayList;
import java.util.List;

public class DictionaryKeyboard extends FrameLayout implements ItemListView{

	/**
	 * Filtering always starts from the full leaf list in items, not from the previous result, so
	 * deleting a character widens the match again. Empty text goes through the same path, which is
	 * how clear and panel swaps reset the grid. The result is checked for null and emptiness
	 * first, so removeItem is only called when at least one node matched.
	 */
	public void applyInput(String text) {
		callback.matches(text);
		List<DictNode> temp = StringTables.filter(items, text);
		if(temp != null && temp.size() > 0) {
			callback.removeItem(temp.get(0));
		}
		gridAdapter.setItems(temp);
		gridAdapter.notifyDataSetChanged();
	}

	/**
	 * Every press vibrates first, even when callback is null and nothing else happens. The
	 * mode-switch and next keys never touch the text. The other keys rebuild it from
	 * callback.getValue() on each press rather than from a local copy.
	 */
	private ViewClickListener numberKeyListener = new ViewClickListener() {
        @Override
        public void onClick_try(View v) {
        	vibrate();
            if (callback == null) {
                return;
            }
            String text = callback.getValue();
            int viewId = v.getId();

			if (viewId == R.id.change_to_letter) {
				showPanel(getLetterPanel());
            } else if (viewId == R.id.btn_next_dictionary_number_panel) {
                callNext();
            } else {
                // On empty text, backspace and clear both return before applyInput, so matches is
                // not called again.
                if (viewId == R.id.backspace) {
                    if (TextUtils.isEmpty(text)) {
                        return;
                    }
                    // Drops the last character, for example "123" becomes "12".
                    text = text.substring(0, text.length() - 1);
                } else if (viewId == R.id.btn_clear_dictionary_number_panel) {
                    if (TextUtils.isEmpty(text)) {
                        return;
                    }
                    text = "";
                } else {
                    // Any id not matched above, such as the digits and the double-zero key,
                    // appends the button's own label. With value "12", a key labelled "00" gives
                    // "1200". The cast relies on every such bound view being a TextView.
                    String input = ((TextView) v).getText().toString();
                    text = text +input;
                }
				applyInput(text);
            }
        }
    };

    // 字母模式键盘
    private ViewClickListener letterKeyListener = new ViewClickListener() {
        @Override
        public void onClick_try(View v) {
        	vibrate();
            if (callback == null) {
                return;
            }
            String text = callback.getValue();
			int viewId = v.getId();

			if (viewId == R.id.btn_next_dictionary_letter_panel) {
				callNext();
			} else {
				if (viewId == R.id.change_to_num) {
					showPanel(getNumberPanel());
				} else {
					if (viewId == R.id.backspace_letter) {
						if (TextUtils.isEmpty(text)) {
                            return;
                        }

                        text = text.substring(0, text.length() - 1);
                    } else {
                        String input = ((TextView) v).getText().toString();
                        text = text + input;
                    }
					applyInput(text);
                }
            }
        }
    };

    /**
     * Session that owns the typed text and receives matches, picks and navigation requests; the
     * key handlers return early when it is null.
     */
    private PanelSession callback;
    /**
     * All leaf nodes of the tree, taken once in the constructor; every filter pass starts from
     * this list.
     */
    private ArrayList<DictNode> items;
    /**
     * Copy of items handed to the grid adapter at start-up, before any input has been typed.
     */
    private ArrayList<DictNode> dictionaryItems = new ArrayList<>();
    private DictionaryAdapter gridAdapter;
    private View numberPanel;
    private View letterPanel;
    private int fieldShowType; // 显示类型
    private View rootView;
    private ViewGroup filterContainer;
    private View nextButton;
    private Vibrator vibrator;

    /**
     * The fields are assigned before init because setupGrid reads items and fieldShowType, and
     * showNumberPanelIfNeeded reads items.
     */
    public DictionaryKeyboard(Context context, DictTree tree, PanelSession keyboard, int showType) {
        super(context);
        this.fieldShowType = showType;
        this.items = tree.getLeafNodes();
        this.callback = keyboard;
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		init();
    }
    /**
     * With 16 leaves or fewer nothing changes here: the filter area keeps its layout visibility
     * and the next button stays shown.
     */
    private void showNumberPanelIfNeeded() {
		if (items.size() > 16) {
			showFilterPanel(getNumberPanel());
		}
	}

	private void init() {
		rootView = LayoutInflater.from(getContext()).inflate(R.layout.layout_grid_dictionary, null);
		
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(rootView, lp);

		// rootView, filterContainer and nextButton are looked up before showNumberPanelIfNeeded
		// runs, because showFilterPanel hides nextButton and fills filterContainer.
		filterContainer = (ViewGroup) rootView.findViewById(R.id.fl_dictionary_filter_keyboard);
		nextButton = rootView.findViewById(R.id.btn_next_dictionary_panel);
		nextButton.setOnClickListener(new ViewClickListener() {
			
			@Override
			public void onClick_try(View view) {
				if (callback != null) {
					callback.next();
                }
            }
        });

        setupGrid();
        showNumberPanelIfNeeded();

    }

    private void callNext() {
        if (callback != null)
            callback.next();
    }

    @Override
	public void clear() {
		applyInput("");
		gridAdapter.notifyDataSetChanged();
	}

	/**
	 * Returns 150 dp converted to pixels while the filter area is visible, for example 300 px at
	 * density 2.0, and 0 otherwise.
	 */
	public int getKeyboardHeight() {
        boolean visible = isPanelVisible();
        if (!visible)
            return 0;
        return (int) (getContext().getResources().getDisplayMetrics().density * 150);
    }

    /**
     * Inflated against filterContainer for layout params but not attached; swapPanel or
     * showFilterPanel attaches it. Created once, so its listeners are bound once.
     */
    public View getLetterPanel() {
        if (letterPanel == null) {
            letterPanel = LayoutInflater.from(getContext()).inflate(
                    R.layout.panel_dictionary_letter_keyboard, filterContainer,
                    false);
            int[] ids = new int[]{R.id.letter_q, R.id.letter_w, R.id.letter_e, R.id.letter_r
                    , R.id.letter_t, R.id.letter_y, R.id.letter_u, R.id.letter_i,
                    R.id.letter_o, R.id.letter_p, R.id.letter_a, R.id.letter_s,
                    R.id.letter_d, R.id.letter_f, R.id.letter_g, R.id.letter_h,
                    R.id.letter_j, R.id.letter_k, R.id.letter_l, R.id.letter_z,
                    R.id.letter_x, R.id.letter_c, R.id.letter_v, R.id.letter_b,
                    R.id.letter_n, R.id.letter_m, R.id.change_to_num,
                    R.id.backspace_letter,
                    R.id.btn_next_dictionary_letter_panel
            };
            bindKeys(letterPanel, ids, letterKeyListener);
        }
        return letterPanel;
    }

    public View getNumberPanel() {
        if (numberPanel == null) {
            numberPanel = LayoutInflater.from(getContext()).inflate(
                    R.layout.panel_dictionary_number_keyboard, filterContainer, false);
            // Unlike the letter panel, this one also has the double-zero and clear keys.
            int[] ids = new int[]{R.id.num0, R.id.num1, R.id.num2, R.id.num3, R.id.num4, R.id.num5
                    , R.id.num6, R.id.num7, R.id.num8, R.id.num9, R.id.change_to_letter,
                    R.id.backspace, R.id.btn_double_zero_dictionary_number_panel,
                    R.id.btn_clear_dictionary_number_panel,
                    R.id.btn_next_dictionary_number_panel
            };
            bindKeys(numberPanel, ids, numberKeyListener);
        }
        return numberPanel;
    }

    @Override
    public void setChoiceMode(int choiceMode) {
        gridAdapter.setChoiceMode(choiceMode);
    }
    public void setFieldShowType(int type) {
        this.fieldShowType = type;
    }

    //滤波字典面板展示
    private void showPanel(View panel) {
        // Always passes reset as true, so switching panels empties the typed text.
        swapPanel(panel, true);
    }

	private void setupGrid() {
        GridView gv_dic = (GridView) rootView.findViewById(R.id.gv_dic);
        // The adapter receives the display type only here, at construction time.
        gridAdapter = new DictionaryAdapter(getContext(), items);
        gridAdapter.setDisplayType(fieldShowType);
        dictionaryItems.addAll(items);
        gridAdapter.setItems(dictionaryItems);
		gv_dic.setAdapter(gridAdapter);

		gv_dic.setOnItemClickListener(new ItemClickListener() {

			@Override
			public void onItemClickTry(AdapterView<?> parent, View view, int position, long id) {
				vibrate();
				DictNode node = gridAdapter.getItem(position);
				callback.addItem(node);
			}
		});
	}

	/**
	 * Unlike showFilterPanel, this leaves the container's visibility and the next button as they
	 * are, and calls commit rather than reset. With reset set, applyInput("") also calls matches
	 * with empty text.
	 */
	private void swapPanel(View panel, boolean reset) {
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		filterContainer.removeAllViews();
		filterContainer.addView(panel, lp);

		if (callback != null) {
			callback.commit();
        }

        if (reset) {
            applyInput("");
        }

    }

	public void vibrate(){
		// Vibrates for 40 ms.
		vibrator.vibrate(40);
	}

	//显示过滤面板，参数为改 过滤面板 view
    private void showFilterPanel(View panel) {
        // Hides the separate next button while a filter panel is shown; each key panel has its own
        // next key instead.
        nextButton.setVisibility(View.GONE);
        filterContainer.setVisibility(View.VISIBLE);
        filterContainer.removeAllViews();
        filterContainer.addView(panel);

        if (callback != null) {
            callback.reset();
        }

    }

	public void bindKeys(View rootView, int[] ids, ViewClickListener listener) {
		for (int id : ids) {
			// Ids absent from the inflated layout are skipped, so one id list can serve layouts
			// that lack some keys.
			View textView = rootView.findViewById(id);
			if (textView != null) {
				textView.setOnClickListener(listener);
            }
        }
    }
    @Override
    public void setItems(ArrayList<DictNode> items) {
        gridAdapter.setItems(items);
    }

    public boolean isPanelVisible() {
        return filterContainer.getVisibility() == View.VISIBLE;
    }

}
