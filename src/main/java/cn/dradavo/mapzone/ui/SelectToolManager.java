/*
 * Switches map feature selection between mode 1 and mode 2, each with an optional multi-select
 * flag. Every switch goes through setMode. setMode tells the main activity, detaches any rectangle
 * overlay from the window decor view, then sets the map lock and the draw tool's select mode and
 * listener. Mode 2 attaches a full-screen SelectionRectView and makes it the tool's listener. That
 * view's reset returns to mode 1 and unselects the "框选" entry of the button map, so setToolButtons
 * must have supplied that key first. clearSelection empties the selection on feature layers among
 * the map's hit results and redraws.
 */
package cn.dradavo.mapzone.ui;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.layer.render.FeatureLayer;
import app.layer.render.SelectMode;
import app.layer.render.Selectable;
import app.map.measure.MeasureTool;
import cn.dradavo.mapzone.activity.BaseMainActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.container.MainPageStateBiz;
import cn.dradavo.mapzone.wiget.ImageTextView;
import cn.dradavo.mapzone.wiget.SelectionRectView;
import app.layer.render.HitResult;

import java.util.ArrayList;
import java.util.HashMap;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class SelectToolManager {
    private final BaseMainActivity mainActivity;
    private SelectionRectView selectToolView;
    private final MapControl mapControl;
    private final MainPageStateBiz appController;
    private final MeasureTool mapSelector;
    /**
     * Overwritten at the end of every setMode call, after the view and tool changes have been
     * made.
     */
    private int currentMode = 1;
    private boolean multiSelect = false;
    private HashMap<String, ImageTextView> toolButtons;

    public SelectToolManager(BaseMainActivity context) {
        mainActivity = context;
        mapControl = MapzoneApplication.getInstance().getMapControl();
        appController = MainPageStateBiz.getInstance();
        mapSelector = appController.getDrawTool();
        // Runs the full switch once so the lock and tool start in mode 1. multiSelect is still
        // false here, so the tool gets SelectOne.
        setMode(1);
    }

    private void showSelectToolView() {
        // The rectangle view is built once and reused; later calls only re-add it to the decor
        // view.
        if (selectToolView == null) {
            selectToolView = new SelectionRectView(mainActivity) {
                @Override
                public void reset() {
                    super.reset();
                    SelectToolManager.this.setMode(1);
                    toolButtons.get("框选").setSelected(false);
                }
            };
            FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            selectToolView.setLayoutParams(layout);
            selectToolView.setSelectTool(mapSelector);
        }
        ViewGroup parent = (ViewGroup) mainActivity.getWindow().getDecorView();
        parent.addView(selectToolView);
    }

    public int getMode() {
        return currentMode;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public boolean isSingleSelect() {
        // Only mode 1 without multi counts as single. Mode 2 is never single, even when multi is
        // false.
        return (currentMode == 1 && !multiSelect);
    }

    public void setMode(int mode) {
        // Keeps the current multi flag, so changing the mode alone leaves single or multi
        // selection as it was.
        setMode(mode, multiSelect);
    }

    /**
     * 1：点选；2：框选。
     */
    public void setMode(int mode, boolean multi) {
        // The activity is told of the new mode and flag before any view or tool changes.
        multiSelect = multi;
        mainActivity.onSelectModeChanged(mode, multi);
        // Removing the overlay first means mode 1 leaves none behind, and mode 2 can add it again
        // without it already having a parent.
        if (selectToolView != null) {
            ViewGroup parent = (ViewGroup) mainActivity.getWindow().getDecorView();
            parent.removeView(selectToolView);
        }
        // Mode 1 unlocks the map and drops the tool listener; with multi it notifies code 11 and
        // uses SelectNew, otherwise it uses SelectOne. Mode 2 always notifies code 11, locks the
        // map, and uses SelectNew for multi or SelectXOR otherwise. Any other value changes
        // neither the lock nor the tool, but it is still stored.
        switch (mode) {
            case 1:
                mapControl.setMapLocked(false);
                mapSelector.setListener(null);
                if (multi) {
                    appController.notifyListeners(appController.getState(), 11);
                    mapSelector.setSelectMode(SelectMode.SelectNew);
                } else mapSelector.setSelectMode(SelectMode.SelectOne);
                break;
            case 2:
                appController.notifyListeners(appController.getState(), 11);
                mapControl.setMapLocked(true);
                showSelectToolView();
                // This comes after showSelectToolView, so selectToolView is non-null by the time
                // it is set as the listener.
                mapSelector.setListener(selectToolView);
                if (multi) mapSelector.setSelectMode(SelectMode.SelectNew);
                else mapSelector.setSelectMode(SelectMode.SelectXOR);
                break;
        }
        currentMode = mode;
    }

    public void clearSelection() {
        // Uses the hit results the map collects with argument 0. Each result whose layer is a
        // FeatureLayer has its selection cleared and forces mode 1. With no results, only the
        // refresh below runs.
        ArrayList<HitResult> selected = (ArrayList) mapControl.getGeoMap().collectHitResults(0);
        int count = selected == null ? 0 : selected.size();
        for (int i = 0; i < count; i++) {
            HitResult hr = selected.get(i);
            Selectable layer = hr.getLayer();
            if (layer instanceof FeatureLayer) {
                ((FeatureLayer) layer).clearSelection();
                setMode(1);
            }
        }
        // The selection update and the render request run even when nothing was cleared.
        mapControl.getGeoMap().updateSelection(true);
        mapControl.getGeoMap().submitRender();
    }

    public void setToolButtons(HashMap<String, ImageTextView> buttons) {
        toolButtons = buttons;
    }
}
