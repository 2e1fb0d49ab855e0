/*
 * Adds checkboxes to the attachment grid for multi-selection backed by an AdjunctSelector. While
 * getAllSelected() is true, a click toggles the item's selection and redraws the grid, long clicks
 * are ignored, and each bound cell shows a checkbox that mirrors the selector. Otherwise, clicks
 * and long clicks go to the grid's normal handlers. Checkbox changes write straight back to the
 * selector through the item stored in the checkbox tag.
 */
package com.lorvetec.common.adapter;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.lorvetec.common.R;
import com.lorvetec.common.selection.AdjunctSelector;
import com.calvira.dradavo.base.model.AdjunctFileInfo;

/**
 * 附件管理器使用的 Adapter
 */
@SuppressWarnings("unused")
public class AdjunctManagerAdapter extends AdjunctGridAdapter implements CompoundButton.OnCheckedChangeListener {

    private AdjunctSelector selectionManager;

    public AdjunctManagerAdapter(Context context, int maxCount, AdjunctSelector selectionManager,
                                 boolean manageMode, boolean canSelect) {
        super(context, maxCount, manageMode, canSelect);
        this.selectionManager = selectionManager;
    }

    @Override
    protected GridViewHolder createViewHolder(View view) {
        CheckBoxViewHolder checkBoxViewHolder = new CheckBoxViewHolder(view);
        // Every holder made here is a CheckBoxViewHolder, which the cast in loadThumbnail relies
        // on, and the adapter itself listens to each checkbox.
        checkBoxViewHolder.checkbox.setOnCheckedChangeListener(this);
        return checkBoxViewHolder;
    }

    @Override
    public void onItemClick(int position) {
        boolean isSelectMode = selectionManager.getAllSelected();
        if (isSelectMode) {
            //多选模式下切换选中状态并刷新列表
            AdjunctFileInfo item = displayItems.get(position);
            boolean isSelected = selectionManager.isItemSelected(item);
            selectionManager.setItemSelected(item, !isSelected);
            // Rebinds all cells so that every checkbox shows the new selection.
            notifyDataSetChanged();
        } else {
            super.onItemClick(position);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.item_show_adjunct_manager_layout;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        AdjunctFileInfo item = (AdjunctFileInfo) compoundButton.getTag();
        selectionManager.setItemSelected(item, isChecked);
    }

    @Override
    public void onItemLongClick(int position) {
        //多选模式下不触发长按事件
        boolean isSelectMode = selectionManager.getAllSelected();
        if (isSelectMode) return;
        super.onItemLongClick(position);
    }

    @Override
    public void loadThumbnail(GridViewHolder holder, AdjunctFileInfo ad) {
        super.loadThumbnail(holder, ad);
        CheckBoxViewHolder model = (CheckBoxViewHolder) holder;
        // The tag must be set before setChecked, because setChecked fires onCheckedChanged, which
        // reads the item from the tag.
        model.checkbox.setTag(ad);
        boolean isSelectMode = selectionManager.getAllSelected();
        model.checkbox.setVisibility(isSelectMode ? View.VISIBLE : View.GONE);
        if (isSelectMode) {
            model.checkbox.setChecked(selectionManager.isItemSelected(ad));
        }
    }

    public class CheckBoxViewHolder extends GridViewHolder {

        private CheckBox checkbox;

        public CheckBoxViewHolder(View view) {
            super(view);
            checkbox = (CheckBox) view.findViewById(R.id.checkbox);
        }
    }
}
