/*
 * Dialog preference for choosing one of six hatch styles. The preference row shows the style's
 * label as its summary, next to a 32dp InvertStyleView preview, and the dialog shows a grid of the
 * styles. The persisted int is the grid position, and styleValues maps that position to the
 * pattern code the preview draws. onSetInitialValue restores the position, onBindView builds the
 * preview and onBindDialogView builds the grid and its click listener. onDialogClosed then copies
 * the tapped position back through updateSelection, which needs both the preview and the listener
 * to exist.
 */
package cn.dradavo.mapzone.view;

import android.content.Context;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.InvertStyleAdapter;

public class InvertStylePreference extends DialogPreference {
    private int selectedIndex = 0;

    private int color = Color.BLACK;

    /**
     * labels and styleValues are parallel by grid position: position 1 is drawn with code 2 and
     * position 3 with code 1.
     */
    private String[] labels = new String[] { "横线", "正斜线", "网格", "竖线", "反斜线", "斜网格" };
    private int[] styleValues = new int[] { 0, 2, 4, 1, 3, 5 };

    private InvertStyleView styleView;
    private GridView gridView;

    private StyleItemClickListener itemListener;

    public InvertStylePreference(Context context) {
        this(context, null, 0);
    }

    public InvertStylePreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Remembers and highlights the last tapped grid position; it starts at the current selection,
     * so OK without a tap keeps that style.
     */
    private class StyleItemClickListener implements AdapterView.OnItemClickListener {
        public int position;

        public int getPosition() {
            return position;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            view.setSelected(true);
            this.position = position;
            ((InvertStyleAdapter) parent.getAdapter()).setSelectedIndex(position);
        }

    }

    public InvertStylePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setDialogTitle("");
    }

    /**
     * Marks the position as checked in single-choice mode and scrolls the grid to it.
     */
    private void selectItem(GridView gridView, int selectedIndex) {
        gridView.setItemChecked(selectedIndex, true);
        gridView.setSelected(true);
        gridView.setSelection(selectedIndex);
    }

    /**
     * Out-of-range positions are ignored. Otherwise the position is stored, persisted and shown as
     * the summary, and the preview is recoloured and switched to the mapped pattern code.
     * styleView must already exist, so this must run after onBindView has created it.
     */
    private void updateSelection(int itemIndex) {
        if (itemIndex < 0 || itemIndex >= labels.length) {
            return;
        }

        selectedIndex = itemIndex;

        persistInt(selectedIndex);
        setSummary(labels[selectedIndex]);

        styleView.setColor(color);
        styleView.setValue(styleValues[selectedIndex]);
    }

    /**
     * The stored color is used by the next grid adapter; a preview that already exists is
     * recoloured at once.
     */
    public void setColor(int color) {
        this.color = color;

        if (styleView != null) {
            styleView.setColor(color);
        }
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        gridView = (GridView) view.findViewById(R.id.gv_invert_style);
        InvertStyleAdapter adapter = new InvertStyleAdapter(getContext(), labels, styleValues, color);
        adapter.setSelectedIndex(selectedIndex);
        gridView.setAdapter(adapter);

        itemListener = new StyleItemClickListener();
        itemListener.position = selectedIndex;
        gridView.setOnItemClickListener(itemListener);

        gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        selectItem(gridView, selectedIndex);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        LinearLayout layout = (LinearLayout) view.findViewById(android.R.id.widget_frame);
        layout.setVisibility(View.VISIBLE);

        // A new preview is added on every bind; any earlier preview in the frame is removed first.
        layout.removeAllViews();
        styleView = new InvertStyleView(getContext());
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        int size = (int) (32 * metrics.density);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        layout.addView(styleView, params);

        updateSelection(selectedIndex);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (!positiveResult) {
            return;
        }

        // The tapped position goes to the change listener first; if the listener refuses it, the
        // field still holds the new position, but nothing is persisted or shown.
        selectedIndex = itemListener.getPosition();
        if (callChangeListener(selectedIndex)) {
            updateSelection(selectedIndex);
        }
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // Only the persisted position is read, with 0 as the fallback; defaultValue is not used.
        selectedIndex = getPersistedInt(0);
        setSummary(labels[selectedIndex]);
    }

}
