/*
 * List popup of navigation choices, sized at 50 dp per item with a width taken from a dimension,
 * built from the base default content and shown centered in the anchor's window with the
 * nav_pop_show animation.
 */
package cn.dradavo.mapzone.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;

import cn.dradavo.mapzone.R;

import java.util.ArrayList;

// 导航窗口
public class NavPopup extends BasePopup {

    /**
     * Used as a row height in dp, not a count: 4 items at density 2 give 4 × 50 × 2 = 400 px.
     */
    private int maxItems = 50; // 固定大小

    public NavPopup(Context context, final View anchorView, ArrayList<String> items1, ArrayList<Integer> items2, final AdapterView.OnItemClickListener onItemClickListener) {

        super(context, anchorView, onItemClickListener);
        this.itemIds = items2;
        this.items = items1;
        this.width = (int) context.getResources().getDimension(R.dimen.nva_endselect_width);
        this.height = (int) (items1.size() * maxItems * this.density);


        setWidth(this.width); // 设置PopupWindow的外部宽
        setHeight(this.height); // 该设置用于指定显示的实际高度


        View contentView = createDefaultContent();
        setContentView(contentView);
    }

    @Override
    public void showAtTopRight() {
        // 设置弹出窗口显示视角动画
        this.setAnimationStyle(R.style.nav_pop_show);
        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The y offset equals the anchor's height, moving the centered popup down by that many
        // pixels.
        View view = this.anchorView;
        // 第一个参数为依附的父布局，第二个参数为显示的位置，分别为x,y坐标偏移量
        this.showAtLocation(view, Gravity.CENTER, 0, view.getHeight());
    }
}
