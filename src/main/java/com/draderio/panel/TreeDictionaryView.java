/*
 * Shows a dictionary tree as a list above an on-screen number or letter keyboard, and lets the
 * user filter and pick nodes. A PanelSession holds the typed text and the chosen items. Each key
 * press reads the current input from the session, edits it and passes it to onInputChanged. That
 * method tells the session, then either restores the full tree or lists the nodes
 * StringTables.filter matches. Clicking a leaf adds it to the session, and switching keyboards
 * commits the session and clears the input.
 */
package com.draderio.panel;

import android.content.Context;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.draderio.R;
import com.draderio.dictcache.DictNode;
import com.draderio.dictcache.DictTree;
import com.draderio.strings.StringTables;
import com.calvira.dradavo.listener.ViewClickListener;

import java.util.ArrayList;
import java.util.List;

public class TreeDictionaryView extends FrameLayout implements ItemListView {

    // 1：数字键盘，2：字母键盘
    private int inputMode = 1;
    /**
     * Remembered so that the next button of whichever panel is shown next gets the same
     * visibility.
     */
    private boolean showNextButton = true;
    /**
     * True while the number keyboard was the last one fetched. Both panel getters set it.
     */
    public boolean numberPanelShown;
    private FrameLayout panelContainer;
    private View numberPanel;
    private View letterPanel;
    private DicTreeAdapter adapter;
    private DictTree dictionaryInfo;
    private PanelSession callback;
    private Vibrator vibrator;
    private View treeRootView;
    private int fieldShowType;
    /**
     * Points at the next button of the most recently fetched panel.
     */
    private View nextButton;

    public TreeDictionaryView(Context context, DictTree dictionaryInfo, PanelSession callback, int fieldShowType) {
        super(context);
        this.dictionaryInfo = dictionaryInfo;
        this.fieldShowType  = fieldShowType;
        setBackgroundColor(0xFFFFFFFF);
        this.callback = callback;
        this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // The list must be built first because it assigns panelContainer, which showDefaultPanel
        // adds the keyboard into.
        initTreeList();
        showDefaultPanel();
    }

    private void goToNextDictionary() {
        if(callback != null) {
            callback.next();
        }
    }

    private View getNumberPanel() {
        if(numberPanel == null) {
            numberPanel = LayoutInflater.from(getContext())
                    .inflate(R.layout.tree_dictionary_number_keyboard, panelContainer, false);
            // Inflated once and cached. The digit, double-zero, clear, backspace, switch and next
            // keys share numberKeyListener.
            bindClickListeners(numberPanel, new int[]{R.id.num0,R.id.num1,R.id.num2,R.id.num3,R.id.num4,R.id.num5,R.id.num6,R.id.num7,R.id.num8,R.id.num9,R.id.change_to_letter,R.id.backspace,R.id.btn_double_zero_dictionary_number_panel,R.id.btn_clear_dictionary_number_panel,R.id.btn_next_dictionary_number_panel}, numberKeyListener);
        }
        // Runs on every fetch, not just the first, so nextButton refers to this panel's button.
        setFinishButton(numberPanel, R.id.btn_next_dictionary_number_panel);
        numberPanelShown = true;
        return numberPanel;
    }

    @Override
    public void clear() {
        onInputChanged("");
    }

    public View getLetterPanel(){
        if(letterPanel == null) {
            letterPanel = LayoutInflater.from(getContext())
                    .inflate(R.layout.tree_dictionary_letter_keyboard, panelContainer, false);
            bindClickListeners(letterPanel, new int[]{R.id.letter_q, R.id.letter_w, R.id.letter_e, R.id.letter_r, R.id.letter_t, R.id.letter_y,
                    R.id.letter_u, R.id.letter_i, R.id.letter_o, R.id.letter_p, R.id.letter_a, R.id.letter_s,
                    R.id.letter_d, R.id.letter_f, R.id.letter_g, R.id.letter_h, R.id.letter_j, R.id.letter_k,
                    R.id.letter_l, R.id.letter_z, R.id.letter_x, R.id.letter_c, R.id.letter_v, R.id.letter_b,
                    R.id.letter_n, R.id.letter_m, R.id.change_to_num, R.id.backspace_letter,R.id.btn_next_dictionary_letter_panel}, letterKeyListener);
        }
        setFinishButton(letterPanel, R.id.btn_next_dictionary_letter_panel);
        numberPanelShown = false;
        return letterPanel;
    }

    @Override
    public void setChoiceMode(int choiceMode) {
        // Only mode 1 enables multiple selection. Any other value turns selection off.
        boolean result = 1 == choiceMode;
        adapter.setSelectionMode(result ? DicTreeAdapter.SELECTION_MODE_MULTIPLE : DicTreeAdapter.SELECTION_MODE_NONE);

    }

    public void setFieldShowType(int fieldShowType) {
        this.fieldShowType = fieldShowType;
        if(adapter != null) {
            adapter.setLabelMode(fieldShowType);
            adapter.notifyDataSetChanged();
        }
    }

    public void setShowNextButton(boolean visible) {
        // Stored even when no button exists yet, and reapplied by showPanel after each keyboard
        // switch.
        this.showNextButton = visible;
        int value = visible ? View.VISIBLE : View.GONE;
        if(nextButton != null) {
            nextButton.setVisibility(value);
        }
    }

    private void showDefaultPanel() {
        // Shown at construction without clearing the input. inputMode starts at 1, so the number
        // keyboard shows first.
        if(1 == inputMode) {
            setPanel(getNumberPanel(), false);
        }else if(2 == inputMode){
            setPanel(getLetterPanel(), false);
        }
    }

    private void initTreeList() {

        treeRootView = LayoutInflater.from(getContext()).inflate(R.layout.layout_tree_dictionary, null);

        FrameLayout.LayoutParams layoutParams=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        addView(treeRootView, layoutParams);

        ListView listview = (ListView) treeRootView.findViewById(R.id.lv_dic_items_tree_dictionary);

        adapter = new DicTreeAdapter(getContext(), itemListener);
        adapter.setLabelMode(fieldShowType);
        // Starts with the dictionary's nodes as a tree. onInputChanged switches between this view
        // and a list of filtered matches.
        adapter.setTreeData(dictionaryInfo.getNodes(), true);
        listview.setAdapter(adapter);
        panelContainer = (FrameLayout) treeRootView.findViewById(R.id.fl_dic_items_tree_dictionary);
    }

    public void onInputChanged(String input) {

        PanelSession callback = this.callback;
        if (null != callback) {
            // The session hears every input change, including the empty one.
            callback.matches(input);
        }

        if (TextUtils.isEmpty(input)) {
            adapter.setTreeData(dictionaryInfo.getNodes(), true);
            return;
        }

        // Matches come from getAllNodes, while the empty case restores getNodes.
        List<DictNode> found = StringTables.filter(dictionaryInfo.getAllNodes(), input);
        DictNode treeNode = findSelectedItem(found);
        // The first matching leaf, or null when none matches, goes to removeItem. callback must be
        // non-null here for any non-empty input.
        callback.removeItem(treeNode);
        adapter.setItems(found);
        adapter.notifyDataSetChanged();
    }

    private DicTreeAdapter.ItemListener itemListener = new DicTreeAdapter.ItemListener() {

        @Override
        public boolean onItemClick(DictNode item) {
            // Only leaf clicks reach the session and report true. Other nodes return false.
            if(item.isLeaf()) {
                if (null != callback) {
                    callback.addItem(item);
                }
                return true;
            }else{
                return false;
            }
        }

        @Override
        public boolean onMenuClick(View v, DictNode item) {
            return false;
        }
    };

    private DictNode findSelectedItem(List<DictNode> list) {
        if(list == null) {
            return null;
        }
        for(DictNode item : list) {
            if(item.isLeaf()) {
                return item;
            }
        }

        return null;
    }

    private ViewClickListener numberKeyListener = new ViewClickListener() {

        @Override
        public void onClick_try(View v) {
            vibrate();
            if(callback == null) {
                return;
            }
            // The session owns the typed text. Keys edit a copy of it and pass the result to
            // onInputChanged.
            String input = callback.getValue();
            int id = v.getId();
            if(id == R.id.change_to_letter) {
                showPanel(getLetterPanel());
            }else if(id == R.id.btn_next_dictionary_number_panel) {
                goToNextDictionary();
            }else{
                if(id == R.id.backspace) {
                    // Backspace and clear do nothing on empty input, so no needless refresh
                    // happens.
                    if(TextUtils.isEmpty(input)) {
                        return;
                    }
                    input = input.substring(0, input.length() - 1);
                }else if(id == R.id.btn_clear_dictionary_number_panel){
                    if(TextUtils.isEmpty(input)) {
                        return;
                    }
                    input = "";
                } else {
                    TextView tv = (TextView) v;
                    // Digit and double-zero keys append their own label text, so the layout text
                    // decides what gets typed. A null input starts from empty.
                    input = (input == null ? "" : input) + tv.getText().toString();
                }
                onInputChanged(input);
            }
        }
    };

    private void showPanel(View panel) {

        // setPanel also commits the session and clears the input. The getter just called has
        // already moved nextButton to this panel, so the stored visibility is reapplied to it.
        setPanel(panel, true);
        setShowNextButton(showNextButton);
    }

    private void setPanel(View panel, boolean clearInput) {
        android.widget.FrameLayout.LayoutParams lp = new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT);
        panelContainer.removeAllViews();
        panelContainer.addView(panel, lp);
        if(callback != null) {
            // Every panel change commits the session, including the initial one at construction.
            callback.commit();
        }
        if(clearInput) {
            onInputChanged("");
        }
    }

    private void setFinishButton(View panel, int resId) {
        TextView tv = (TextView) panel.findViewById(resId);
        this.nextButton = tv;
        // When the session has a next dictionary, the button is relabelled and its click closes
        // the session. This replaces the listener bound by bindClickListeners. Otherwise the
        // listener is left as it was.
        if(callback != null && callback.hasNext()) {
            tv.setText("完成");
            tv.setOnClickListener(new ViewClickListener() {

                @Override
                public void onClick_try(View v) {
                    vibrate();
                    callback.close();
                }
            });
        }
    }

    private ViewClickListener letterKeyListener = new ViewClickListener() {

        @Override
        public void onClick_try(View v) {
            vibrate();
            if(callback == null) {
                return;
            }
            String input = callback.getValue();
            // 字母面板
            int id = v.getId();
            if(id == R.id.btn_next_dictionary_letter_panel) {
                goToNextDictionary();
            }else if(id == R.id.change_to_num) {
                showPanel(getNumberPanel());
            }else{
                if(id == R.id.backspace_letter) {
                    if(TextUtils.isEmpty(input)) {
                        return;
                    }
                    input = input.substring(0, input.length() - 1);
                }else{
                    // Letter keys append their label text. This panel has no clear key.
                    input = input + ((TextView) v).getText().toString();
                }
                onInputChanged(input);
            }
        }
    };

    public void bindClickListeners(View panel, int[] ids, ViewClickListener listener) {

        // Ids not found in the panel are skipped, so one id list can cover layouts that lack some
        // keys.
        for (int id : ids) {
            View view = panel.findViewById(id);
            if (view != null) {
                view.setOnClickListener(listener);
            }
        }
    }

    public void vibrate() {
        vibrator.vibrate(40);
    }

    @Override
    public void setItems(ArrayList<DictNode> list) {
        // Marks the given nodes as checked in the list.
        adapter.setCheckedItems(list);
    }

    public int getKeyboardHeight() {
        return 0;
    }
}
