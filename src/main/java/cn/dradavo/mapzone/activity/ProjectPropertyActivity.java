/*
 * Shows the current project's properties by putting a CurrentProjectFragment into the activity's
 * content frame. The fragment is built from the app's GeoMapView and the XML path in MapSettings;
 * if there is no map, the frame stays empty. The title comes from a stored string, falling back to
 * the main menu configuration.
 */
package cn.dradavo.mapzone.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.config.ConfigMenu;
import cn.dradavo.mapzone.fragment.CurrentProjectFragment;

import app.map.geo.render.GeoMapView;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;

import java.util.List;

public class ProjectPropertyActivity extends MzTitleBarActivity {

  private void replaceContent(Fragment fragment) {
    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    // replace swaps out whatever fragment the frame already holds.
    ft.replace(R.id.fl_main_content_project_manager_activity, fragment);
    ft.commit();
  }

  private Fragment createFragment(String language) {
    GeoMapView map = MapzoneApplication.getInstance().getGeoMap();
    // With no map available no fragment is made, and initView then leaves the frame empty.
    if (map == null) {
      return null;
    }
    CurrentProjectFragment fragment = CurrentProjectFragment.newInstance(language, map);
    return fragment;
  }

  @SuppressLint("ClickableViewAccessibility")
  public void initView() {
    // The XML path from MapSettings is what fills the fragment's language argument.
    Fragment fragment = createFragment(MapSettings.getInstanceNoContext().getXmlPath());
    if (fragment != null) {
      replaceContent(fragment);
    }
  }

  @Override
  protected boolean keycodeBack() {
    // Returning false leaves the back press unconsumed here.
    return false;
  }

  private String getMenuTitle() {
    String reStr = "工程属性";
    List<ConfigMenu> menuList = APPConfiguration.MainMenu.list;
    if (menuList != null) {
      // Every entry is checked, so if several menu items have this action, the last one's title
      // wins; the literal default stays when the list is null or has no match.
      for (ConfigMenu mConfigMenu : menuList) {
        if (mConfigMenu.action.equals("工程属性")) {
          reStr = mConfigMenu.title;
        }
      }
    }
    return reStr;
  }

  @Override
  protected void onCreate_try(Bundle savedInstanceState) {
    super.onCreate_try(savedInstanceState);

    MzLog.logDebug("ProjectPropertyActivity，执行工程属性");

    setActionInfo("执行工程属性");
    setContentView(R.layout.activity_map_property);
    String funTitle =
        MapSettings.getInstanceNoContext().getStoredString("图层属性TITLE");
    if (TextUtils.isEmpty(funTitle)) {
      funTitle = getMenuTitle();
    }
    setTitle(funTitle);

    initView();
  }
}
