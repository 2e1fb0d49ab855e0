/*
 * Hosts an error-list fragment for the table names passed in the intent under "check_tables". It
 * reloads that list on every resume, so the list shows changes made while the screen was in the
 * background. The fragment is created in onCreate_try, which runs before onResume_try uses it.
 */
package cn.dradavo.mapzone.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.fragment.UploadErrorFragment;

import com.calvira.dradavo.base.MzTitleBarActivity;

import java.util.ArrayList;

public class ShowUploadErrorDataActivity extends MzTitleBarActivity {

  /**
   * 错误信息所属表名
   */
  private ArrayList<String> tableNames;

  /**
   * 错误信息提示的错误面板
   */
  private UploadErrorFragment errorFragment;

  @Override
  protected void onCreate_try(Bundle savedInstanceState) {
    super.onCreate_try(savedInstanceState);
    // Null if the intent lacks the extra; the list is passed to the fragment as it is.
    tableNames = getIntent().getStringArrayListExtra("check_tables");
    setTitle("数据错误列表");
    setActionInfo("数据错误列表");
    setContentView(R.layout.activity_show_upload_error_data);
    errorFragment = new UploadErrorFragment();
    FragmentTransaction t = getSupportFragmentManager().beginTransaction();
    t.replace(R.id.fl_content_fragment_show_upload_error_activity, errorFragment);
    // Commits even after state has been saved, which avoids an exception at the cost of the
    // transaction possibly being lost.
    t.commitAllowingStateLoss();
  }

  private void refreshErrorList() {
    errorFragment.loadErrors(tableNames);
  }

  @Override
  protected void onResume_try() throws Exception {
    super.onResume_try();
    refreshErrorList();
  }

  @Override
  protected boolean keycodeBack() {
    return false;
  }

}
