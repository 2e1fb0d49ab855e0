/*
 * Shows a hint dialog asking the user to pick a feature and, once the popup is dismissed, clears
 * the selection on the hit result's layer and requests a fresh map render.
 */
package cn.dradavo.mapzone.view;

import android.content.Context;
import android.widget.PopupWindow;

import app.layer.render.FeatureLayer;
import app.layer.render.HitResult;
import cn.dradavo.mapzone.application.MapzoneApplication;
import com.calvira.dradavo.view.DialogUtils;

public class MainPropertyPopup extends PopupWindow implements PopupWindow.OnDismissListener {
  private Context context;
  private HitResult layer;

  public MainPropertyPopup(Context context, HitResult layer) {
    this.context = context;
    this.layer = layer;
    setOnDismissListener(this);
  }

  public void showHint() {
    DialogUtils.closeCurrent();
    DialogUtils.showMessageDialog(this.context, "请选择保留主属性的要素");
  }

  @Override
  public void onDismiss() {
    releaseLayer();
  }

  private void releaseLayer() {
    // A null hit result skips both the selection clearing and the re-render.
    if (layer != null)
    {
      FeatureLayer geoLayer = (FeatureLayer)layer.getLayer();
      geoLayer.clearSelection();

      // Rendering is resubmitted so the map redraws without the cleared highlight.
      MapzoneApplication.getInstance().getMapControl().getGeoMap().submitRender();
    }
  }
}
