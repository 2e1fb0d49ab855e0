/*
 * Hosts the ten-row species and share editor as a panel. populate inflates the layout and attaches
 * a TreeCategoryAdapter built from initialValue and the dictionary provider, the keypad feeds
 * amounts or clears into it, and saving validates the rows and publishes the result.
 * setDictionaryProvider has to be called before populate, because the adapter and formatSelection
 * both use the provider.
 */
package com.draderio.panel;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.draderio.R;
import com.draderio.dictcache.DictNode;
import com.draderio.dictcache.DictTree;
import com.calvira.dradavo.listener.ViewClickListener;

public class TreeCategoryFragment extends BasePanelFragment {

    /**
     * Digit keys 0 to 10 set the selected row's amount from the key's own text; clear_input
     * empties the selected row.
     */
    private ViewClickListener keypadClickListener = new ViewClickListener() {
        @Override
        public void onClick_try(View v) {
            int id = v.getId();
            if (id == R.id.num0 || id == R.id.num1 || id == R.id.num2 || id == R.id.num3
                    || id == R.id.num4 || id == R.id.num5 || id == R.id.num6 || id == R.id.num7
                    || id == R.id.num8 || id == R.id.num9 || id == R.id.num10) {
                TextView text = (TextView) v;
                int value = Integer.valueOf(text.getText().toString());
                treeAdapter.applyAmount(value);
            } else if (id == R.id.clear_input) {
                treeAdapter.removeSelected();
            }
        }
    };
    private TreeCategoryAdapter treeAdapter;
    private DictTree dictProvider;

    @Override
    protected void clearSelection() {
        if (treeAdapter != null) {
            treeAdapter.reset();
        }
        // Besides emptying every row, this stores an empty value for the field.
        trySetValue("");
    }

    @Override
    public void saveAndDismiss() {
        // A null result means validation failed and a toast was shown, so the panel stays open.
        String result = treeAdapter.buildResult();
        if (result == null) {
            return;
        }
        super.saveAndDismiss();
        // Publishes the raw amount_code string together with a readable form of it.
        notifyChange(result, formatSelection(result));
        PanelManager.closePanel();
    }

    /**
     * Turns 3_001,7_002 into each amount followed by its node's name, with no separator; empty
     * input gives an empty string.
     */
    private String formatSelection(String input) {
        if (TextUtils.isEmpty(input)) {
            return "";
        }
        String[] array = input.split(",");
        StringBuilder builder = new StringBuilder();
        for (String str : array) {
            String[] parts = str.split("_");
            DictNode node = dictProvider.getNodeByCode(parts[1]);
            builder = builder.append(parts[0]).append(node.name);
        }
        return builder.toString();
    }

    private void setupViews() {
        rootView.findViewById(R.id.btn_save_base_panel_fragment).setVisibility(View.VISIBLE);
        ListView listView = (ListView) rootView.findViewById(R.id.treecateg_lv);
        treeAdapter = new TreeCategoryAdapter(getActivity(), initialValue, dictProvider);
        listView.setAdapter(treeAdapter);
        int[] ids = new int[]{R.id.num0, R.id.num1, R.id.num2, R.id.num3,
                R.id.num4, R.id.num5, R.id.num6, R.id.num7, R.id.num8, R.id.num9, R.id.num10, R.id.backspace, R.id.clear_input};
        setClickListeners(rootView, ids, keypadClickListener);
    }

    public void onIndexChanged(int position) {

    }

    @Override
    public void populate(ViewGroup anchorView) {
        inflateLayout(R.layout.fragment_treecategorg_panel);
        setupViews();
        setClearVisibility(View.VISIBLE);
    }

    public void setDictionaryProvider(DictTree dictionaryProvider) {
        this.dictProvider = dictionaryProvider;
    }
}
