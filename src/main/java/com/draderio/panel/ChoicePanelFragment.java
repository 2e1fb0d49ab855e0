/*
 * Panel that picks dictionary entries through either a tree view or a keyboard-style view. The
 * list view reports picks through panelSession: in single mode a pick replaces the selection and
 * sets the value, and in multi mode it toggles the entry and reports the joined codes. setTarget
 * and setDictionary both rebuild the selection from the initial codes, so they can be called in
 * either order. populate then creates the list view and syncs it with that selection.
 */
package com.draderio.panel;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.draderio.dictcache.DictNode;
import com.draderio.dictcache.DictTree;

import java.util.ArrayList;

public class ChoicePanelFragment extends BasePanelFragment {

    public static int DEFAULT_VIEW_TYPE = 2;
    public static int DEFAULT_CHOICE_MODE = 0;
    private DictTree dictionarySource;
    private int viewType = DEFAULT_VIEW_TYPE;
    /**
     * 0 replaces the selection on each pick and 1 toggles picks in and out; with any other value,
     * picks are ignored.
     */
    private int choiceMode = DEFAULT_CHOICE_MODE;
    /**
     * Changed in place and, in multi mode, handed to the list view through setItems after each
     * change.
     */
    private ArrayList<DictNode> selectedItems = new ArrayList<>();
    private ItemListView listView;
    private PanelSession panelSession = new PanelSession() {

        private String currentText = "";

        // Records the typed text for getValue and shows it as a grey hint; the method always
        // returns false.
        @Override
        public boolean matches(String text) {

            currentText = text;

            setHintNeutral(text);

            return false;
        }

        @Override
        public void close() {
            dismiss();
        }

        @Override
        public String getValue() {
            return currentText;
        }

        @Override
        public void next() {
            // Moves on only when the outer panel's close reports a dismissal.
            if (ChoicePanelFragment.this.close() && controller != null) {
                controller.next();
            }
        }

        @Override
        public boolean hasNext() {
            // Without a controller, a next step is always reported as available.
            if (controller == null) {
                return true;
            }
            return controller.isEnabled();
        }

        @Override
        public void addItem(DictNode node) {
            // E.g. picking code 03 named x sets the value to 03 and reports the display text 03-x.
            if (choiceMode == 0) {
                selectedItems.clear();
                selectedItems.add(node);
                trySetValue(node.code);
                notifyChange(node.code, node.code + "-" + node.name);
            } else if (1 == choiceMode) {
                if (selectedItems.contains(node)) {
                    selectedItems.remove(node);
                } else {
                    selectedItems.add(node);
                }
                saveSelection();
            }
        }

        @Override
        public void removeItem(DictNode node) {

        }

        @Override
        public void commit() {

        }

        @Override
        public void reset() {

        }
    };
    private int itemLayout;

    private View createListView() {
        ItemListView v;
        // View type 2 selects TreeDictionaryView; any other value selects DictionaryKeyboard.
        if (2 == viewType) {
            TreeDictionaryView e = new TreeDictionaryView(getContext(), dictionarySource, panelSession, itemLayout);
            v = e;
            listView = e;
        } else {
            DictionaryKeyboard e = new DictionaryKeyboard(getContext(), dictionarySource, panelSession, itemLayout);
            v = e;
            listView = e;
        }
        return (View) v;
    }

    /**
     * Runs after createListView, so listView is set; multi mode shows the preloaded selection, and
     * the clear button is made visible.
     */
    private void setupView() {
        listView.setChoiceMode(choiceMode);
        if (1 == choiceMode) {
            listView.setItems(selectedItems);
        }
        setClearVisibility(View.VISIBLE);
    }

    /**
     * E.g. nodes 01/x and 02/y give codes 01,02 and display 01-x,02-y; an empty selection reports
     * two empty strings.
     */
    private void saveSelection() {
        listView.setItems(selectedItems);
        StringBuffer codeBuff = new StringBuffer();
        StringBuffer nameBuff = new StringBuffer();
        int size = selectedItems.size();
        for (int i = 0; i < size; i++) {
            DictNode n = selectedItems.get(i);
            codeBuff.append(n.code);
            nameBuff.append(n.code);
            nameBuff.append("-");
            nameBuff.append(n.name);
            if (i != size - 1) {
                codeBuff.append(",");
                nameBuff.append(",");
            }
        }
        notifyChange(codeBuff.toString(), nameBuff.toString());
    }

    public void setChoiceMode(int choiceMode) {
        this.choiceMode = choiceMode;
    }

    public void setItemLayout(int layout) {
        this.itemLayout = layout;
    }

    /**
     * Resets selection, value, hint and list view, then pushes the now empty list again in multi
     * mode.
     */
    @Override
    protected void clearSelection() {
        selectedItems.clear();
        trySetValue("");
        notifyChange("", "");
        if (panelSession != null) {
            panelSession.matches("");
        }
        if (listView != null) {
            listView.clear();
        }
        if (1 == choiceMode) {
            listView.setItems(selectedItems);
        }
    }

    @Override
    public void populate(ViewGroup rootView) {
        View view = createListView();
        addPanelView(view);
        setupView();
    }

    @Override
    public void setValue(String title) {
        if (!TextUtils.isEmpty(title)) {
            hintView.setTextColor(0xFFFF4081);
        }
        this.hintView.setText(title);
    }

    @Override
    public void setTarget(String target) {
        // Loads nothing while the dictionary is unset; setDictionary repeats the load with
        // initialValue.
        super.setTarget(target);
        loadSelection(dictionarySource, target);
    }

    /**
     * Grey version of setValue; empty text keeps the previous colour.
     */
    public void setHintNeutral(String title) {
        if (!TextUtils.isEmpty(title)) {
            hintView.setTextColor(0xFFAAAAAA);
        }
        this.hintView.setText(title);
    }

    public void setDictionary(DictTree dictionary) {
        // initialValue comes from setTarget, so calling this second still restores the selection.
        this.dictionarySource = dictionary;
        loadSelection(dictionary, initialValue);
    }

    // Codes are comma separated; each entry may carry "code-name"
    private void loadSelection(DictTree dictionary, String code) {

        // A null dictionary or an empty code leaves the previous selection intact; e.g. 01-x,02
        // looks up keys 01 and 02, and any key getNodeByKey does not find is skipped.
        if (dictionary != null && !TextUtils.isEmpty(code)) {
            selectedItems.clear();
            if (!TextUtils.isEmpty(code)) {
                String[] codes = code.split(",");
                for (String s : codes) {
                    String key = s.split("-")[0];
                    DictNode n = dictionary.getNodeByKey(key);
                    if (n != null) {
                        selectedItems.add(n);
                    }
                }
            }
        }
        // The list view exists only after populate; a selection loaded earlier is shown later by
        // setupView.
        if (1 == choiceMode && listView != null) {
            listView.setItems(selectedItems);
        }
    }

}
