/*
 * Builds the help page: initView looks up the problem list view, then initData fills it through a
 * ProblemAdapter with six strings, "0" through "5".
 */
package cn.dradavo.mapzone.activity;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.ProblemAdapter;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.util.MzLog;

import java.util.ArrayList;

/**
 * <p>标题：HelpActivity</p>
 * <p>功能：帮助</p>
 *
 */
public class HelpActivity extends MzTitleBarActivity {

  /**
   * 问题列表
   */
  private ListView problemListView;

  /**
   * 初始化数据
   */
  private void initData() {
    ArrayList<String> arrayList = new ArrayList<>();
    for (int i = 0; i < 6; i++) {
      arrayList.add(i + "");
    }
    ProblemAdapter problemAdapter = new ProblemAdapter(this, arrayList);
    // Uses problemListView, so this only works after initView has assigned it.
    problemListView.setAdapter(problemAdapter);
  }

  /**
   * 初始化视图
   */
  private void initView() {
    // 查询输入窗口
    EditText find_tv = (EditText) findViewById(R.id.help_enter_et);
    // 问题查询
    TextView find_problem = (TextView) findViewById(R.id.help_find_tv);
    // 问题列表
    problemListView = (ListView) findViewById(R.id.help_problem_lv);
  }

  @Override
  protected void onCreate_try(Bundle savedInstanceState) {
    super.onCreate_try(savedInstanceState);
    setContentView(R.layout.activity_help);
    setTitle("帮助");
    setActionInfo("帮助");
    MzLog.logDebug("HelpActivity，帮助");
    // Order matters: reversed, initData would set the adapter on a still-null problemListView.
    initView();
    initData();
  }

  @Override
  protected boolean keycodeBack() {

    return false;
  }
}
