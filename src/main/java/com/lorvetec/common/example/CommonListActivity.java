/*
 * Sets up a demo list screen on top of BaseListActivity. onCreate_try chooses layout type 2, sets
 * the title and installs a WorkRecordAdapter with four menu entries. Row taps and menu taps both
 * go through the shared itemListener, which reports them as long toasts. The filter, dictionary,
 * add and reset callbacks that the base class requires are left empty, and queryDictionary returns
 * null.
 */
package com.lorvetec.common.example;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.lorvetec.common.activity.BaseListActivity;
import com.lorvetec.common.cache.CodeTree;
import com.lorvetec.common.form.MenuListAdapter;
import com.lorvetec.common.form.PageRequest;
import com.lorvetec.common.form.ReportRecord;
import com.lorvetec.common.view.FilterView;

import java.util.List;

/** 测试 {@link BaseListActivity} 的 Activity 类 */
public class CommonListActivity extends BaseListActivity {

  @Override
  protected void onCreate_try(Bundle savedInstanceState) {
    // The base class setup runs first, before the layout type, title and adapter below are
    // applied.
    super.onCreate_try(savedInstanceState);

    // 设置列表样式 ---------------------------------------------------------
    setLayoutType(2);

    // 设置标题 -------------------------------------------------------------
    setTitle("工作计划列表");

    // 设置适配器 -----------------------------------------------------------
    MenuListAdapter adapter = new WorkRecordAdapter(this);
    // Each menu entry carries a title, a text colour and a background colour. onMenuClick tells
    // the entries apart only by title, so the titles must stay distinct.
    adapter.setListener(itemListener);
    // 定义菜单操作
    // 仅自己可见
    adapter.addMenuItem(new PageRequest(Integer.MAX_VALUE, "仅自己可见", Color.BLACK, 0xFFEFEFEF));
    // 移入关注
    adapter.addMenuItem(new PageRequest(Integer.MAX_VALUE, "移入关注", Color.WHITE, 0xFFFDC400));
    // 定位
    adapter.addMenuItem(new PageRequest(Integer.MAX_VALUE, "定位", Color.WHITE, 0xFFFE682A));
    // 删除
    adapter.addMenuItem(new PageRequest(Integer.MAX_VALUE, "删除", Color.WHITE, 0xFFF60E01));
    setAdapter(adapter);
  }

  // 菜单和条目点击事件
  private MenuListAdapter.ItemClickListener itemListener =
      new MenuListAdapter.ItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
          // Positions are zero-based, so one is added for display. For example, the first row, at
          // position 0, is reported as 1.
          showToast("点击 position = " + (position + 1));
        }

        @Override
        public void onMenuClick(View view, PageRequest item, int position) {
          String title = item.getTitle();
          // The delete entry is matched by its exact title text, so this string and the label
          // passed to addMenuItem must stay identical. Every other title falls through to the
          // generic message.
          if (title.equals("删除")) {
            showToast("删除第" + (position + 1) + "条记录");
          } else {
            showToast(title + "第" + (position + 1) + "条记录");
          }
        }
      };

  // 显示提示
  private void showToast(String text) {
    // The toast is built on the application context rather than on the activity, and it stays on
    // screen for the long duration.
    Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
  }

  @Override
  public void onItemChanged(ReportRecord record, List<ReportRecord> formData) {
    // nop
  }

  @Override
  public void onItemClicked(FilterView filterView, ReportRecord record) {
    // nop
  }

  @Override
  public void onTextInput(List<ReportRecord> formData, String text) {
    // nop
  }

  /**
   * Returns null, so no dictionary is supplied for any field name.
   */
  @Override
  public CodeTree queryDictionary(List<ReportRecord> formData, String name) {
    // nop
    return null;
  }

  @Override
  protected void onAddClick(View view) {
    // nop
  }

  @Override
  public void onFilterOpened() {
    // nop
  }

  @Override
  public void onFilterCleared() {
    // nop
  }

  @Override
  public void onReset() {
    // nop
  }
}
