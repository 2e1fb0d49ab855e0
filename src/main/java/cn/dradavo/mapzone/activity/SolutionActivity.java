/*
 * Shows a fixed solution layout and uses the problem name passed in the "PROBLEMNAME" intent extra
 * as the title.
 */
package cn.dradavo.mapzone.activity;

import android.content.Intent;
import android.os.Bundle;

import cn.dradavo.mapzone.R;

import com.calvira.dradavo.base.MzTitleBarActivity;

public class SolutionActivity extends MzTitleBarActivity {

  @Override
  protected void onCreate_try(Bundle savedInstanceState) {
    super.onCreate_try(savedInstanceState);
    setContentView(R.layout.activity_solution);
    Intent intent = getIntent();
    // getStringExtra returns null when the extra is absent.
    String problemName = intent.getStringExtra("PROBLEMNAME");
    setTitle(problemName);
  }

  @Override
  protected boolean keycodeBack() {
    return false;
  }

}
