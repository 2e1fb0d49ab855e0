/*
 * Property table screen built on DataListActivity. loadQueryData only stores the table name and
 * filter in MapSettings. The back target comes from the back_activity intent extra, or from the
 * saved value when the extra is missing.
 */
package cn.dradavo.mapzone.activity;

import android.os.Bundle;

import cn.dradavo.mapzone.application.MapzoneApplication;

import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;

/**
 * 打开属性表
 */
public class PropertyTableActivity extends DataListActivity {

  /**
   * 1 means go back by opening LayerManagerActivity; any other value closes all activities except
   * the main one. onCreate_try replaces the initial value.
   */
  private int backActivity = 1;

  @Override
  public void loadQueryData(String tableName, String filter) {
    MapSettings applicationOperation = MapSettings.getInstanceNoContext();
    // These fixed keys are overwritten on each call, so only the latest table and filter are kept.
    applicationOperation.saveString("property_tableName", tableName);
    applicationOperation.saveString("property_filter", filter);
  }

  @Override
  protected void goBack() {
    if (backActivity == 1) {
      startActivity(LayerManagerActivity.class);
    } else {
      MapzoneApplication.getInstance().finishActivitiesExceptMain();
    }
    // The base goBack runs after the chosen navigation in both branches.
    super.goBack();
  }

  @Override
  protected void onCreate_try(Bundle savedInstanceState) {
    super.onCreate_try(savedInstanceState);
    setTitle("属性表");
    setActionInfo("属性表");

    MzLog.logDebug("PropertyTableActivity，执行属性表");

    // 0 means the extra was missing.
    backActivity = getIntent().getIntExtra("back_activity", 0);

    // A missing extra falls back to the saved value, with 0 as its default; a non-zero extra is
    // saved, so opening once with 2 and then without the extra gives 2 both times.
    if (backActivity == 0) {
      backActivity =
          MapSettings.getInstanceNoContext().getIntSetting("back_activity", backActivity);
    } else {
      MapSettings.getInstanceNoContext().saveInt("back_activity", backActivity);
    }
  }
}
