/*
 * Gives every RecyclerView item a gap of 16 dp on the left and 8 dp on top, converted to pixels
 * once in the constructor; the right and bottom sides get no offset.
 */
package com.lorvetec.common.dialog;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec.common.form2.AssetReader;

public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
    private int leftOffset;
    private int topOffset;

    public ItemSpacingDecoration(Context context) {
        leftOffset = AssetReader.dpToPx(context, 16);
        topOffset = AssetReader.dpToPx(context, 8);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(leftOffset, topOffset, 0, 0);
    }
}
