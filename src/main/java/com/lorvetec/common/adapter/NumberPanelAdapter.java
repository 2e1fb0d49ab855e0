/*
 * Builds the keys of a number pad from a label array, creating each key as a plain TextView in
 * code and sending every click to one listener set from outside. Each setter stores its value and
 * rebinds all keys at once, so a change of labels, mode or lock shows immediately. Whether a key
 * is clickable is decided per label during binding.
 */
package com.lorvetec.common.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 数字键盘：每个键的 tag 为其文字，点击交给外部处理。
 * 整数模式（scale 为 2）或不允许小数时 "." 键不可用；setEnabled(false) 时所有键不可用（字段已锁定）。
 */
public class NumberPanelAdapter extends RecyclerView.Adapter<NumberPanelAdapter.KeyViewHolder> {

    private final Context context;
    private final boolean allowDecimal;
    private String[] labels = new String[0];
    private View.OnClickListener clickListener;
    /**
     * Defaults to 3, so the decimal key is available until setColumns switches to another value.
     */
    private int scale = 3;
    private boolean enabled = true;

    public NumberPanelAdapter(Context context, boolean allowDecimal) {
        this.context = context;
        this.allowDecimal = allowDecimal;
    }

    public void setClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    public void setLabels(String[] labels) {
        this.labels = labels;
        notifyDataSetChanged();
    }

    /**
     * 键盘模式：3 小数，2 整数
     */
    public void setColumns(int scale) {
        this.scale = scale;
        notifyDataSetChanged();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        notifyDataSetChanged();
    }

    private boolean isKeyEnabled(String label) {
        if (!enabled) {
            return false;
        }
        // Only the "." key depends on the mode: with allowDecimal true and setColumns(2), it is
        // disabled and greyed while the digit keys stay active.
        if (".".equals(label)) {
            return allowDecimal && scale == 3;
        }
        return true;
    }

    @Override
    public KeyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView key = new TextView(context);
        // Key height is 52dp converted to pixels, for example 104 px at density 2.0; setTextSize
        // is in sp.
        int height = (int) (52 * context.getResources().getDisplayMetrics().density);
        key.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        key.setGravity(Gravity.CENTER);
        key.setTextSize(20);
        key.setBackgroundColor(Color.WHITE);
        return new KeyViewHolder(key);
    }

    @Override
    public void onBindViewHolder(KeyViewHolder holder, int position) {
        String label = labels[position];
        TextView key = (TextView) holder.itemView;
        key.setText(label);
        key.setTag(label);
        boolean keyEnabled = isKeyEnabled(label);
        key.setEnabled(keyEnabled);
        key.setTextColor(keyEnabled ? Color.BLACK : Color.LTGRAY);
        // Disabled keys get no listener; the tag holding the label lets the shared listener tell
        // keys apart.
        key.setOnClickListener(keyEnabled ? clickListener : null);
    }

    @Override
    public int getItemCount() {
        return labels.length;
    }

    static class KeyViewHolder extends RecyclerView.ViewHolder {
        KeyViewHolder(View itemView) {
            super(itemView);
        }
    }
}
