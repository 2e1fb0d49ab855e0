/*
 * Toggles an item on click and tells the listener; when clickable is false, a click on the already
 * selected item is ignored, so that choice cannot be cleared by clicking it.
 */
package com.lorvetec.common.adapter;

import android.content.Context;

public class SingleChoiceAdapter extends BaseSingleChoiceAdapter {

    public SingleChoiceAdapter(Context context) {
        super(context, false);
    }

    @Override
    protected void onItemClick(int position) {
        boolean selected = isSelected(position);
        //处于必选状态，并且本次选项已经选择，不响应本次点击
        if (selected && !clickable) return;
        boolean checked = !selected;
        selectItem(position, checked);
        notifyDataSetChanged();
        if (listener != null) {
            listener.onItemSelected(items.get(position), checked);
        }
    }

}
