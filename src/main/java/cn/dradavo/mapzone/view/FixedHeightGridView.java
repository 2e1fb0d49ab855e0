/*
 * GridView that measures to the full height of all rows instead of scrolling.
 */
package cn.dradavo.mapzone.view;

import android.content.Context;
import android.view.View;
import android.widget.GridView;

/*
 * 作为GridView的一个子控件
 * 当GridView的父容器高度不确定时
 *  最佳方案就是让父容器高度等于显示所有内容所需的全部高度
 */
public class FixedHeightGridView extends GridView {


  public FixedHeightGridView(Context context) {
    super(context);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Size is shifted right 2 bits because MeasureSpec keeps its mode in the top two bits.
    int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
    super.onMeasure(widthMeasureSpec, expandSpec);
  }

}
