/*
 * Hosts a drawer layout. doClick opens the drawer, and the back key closes it before the activity
 * handles back itself. The content view must be set in onCreate_try before drawerLayout is looked
 * up.
 */
package com.lorvetec.common.example;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.lorvetec.common.R;
import com.calvira.dradavo.base.MzTitleBarActivity;

/** 侧滑菜单 Activity 类 */
public class NavigationDrawerActivity extends MzTitleBarActivity {
  @Override
  protected void onCreate_try(Bundle savedInstanceState) {
    super.onCreate_try(savedInstanceState);
    setContentView(R.layout.activity_navigation_drawer);

    drawerLayout = findViewById(R.id.drawer_layout);
  }

  @Override
  public void onBackPressed() {
    DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
    // When the start-side drawer is open, back closes it instead of leaving the screen.
    if (drawerLayout.isDrawerOpen(Gravity.START)) {
      drawerLayout.closeDrawer(Gravity.START);
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected boolean keycodeBack() {
    return false;
  }

  private DrawerLayout drawerLayout;

  public void doClick(View v) {
    drawerLayout.openDrawer(Gravity.LEFT);
  }
}
