/*
 * Drives vertex editing of one geometry. The PartsManager loads and holds the vertices, the map
 * view reports drags and taps through VertexEditTool.EditListener, and PartsListener callbacks
 * refresh the map and the selected point's coordinates. createView builds a toolbar of labelled
 * buttons whose clicks are dispatched by label. It then wires views that live in the hosting
 * activity, reads the saved units and measures the geometry. The length or area text is recomputed
 * on every vertex move or unit change. onDestroyTry clears those activity views, the map's edit
 * state and the page state, and the unit choices persist in MapSettings.
 */
package cn.dradavo.mapzone.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.container.MainPageStateBiz;
import cn.dradavo.mapzone.parts.PartsManager;
import cn.dradavo.mapzone.wiget.ImageTextView;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.listener.SafeCallback;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.NumberParser;
import com.calvira.dradavo.view.DialogUtils;
import app.map.overlay.VertexEditTool;
import app.dataset.geometry.SpatialGeometry;
import app.dataset.geometry.GeometryType;
import app.dataset.geometry.MultiLinePathGeometry;
import app.dataset.geometry.MultiPolygonGeometry;
import app.dataset.geometry.PathGeometry;
import app.dataset.geometry.PolygonGeometry;
import app.geo.projection.UtmZone;
import cn.dradavo.mapzone.parts.NodeItem;
import cn.dradavo.mapzone.parts.NodeSelection;
import app.overlay.OverlayLayer;
import app.map.geo.render.GeoMapView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Fragment for editing the vertices of one geometry through a PartsManager; it shows length or
 * area plus the selected vertex position in views owned by the hosting activity. The presenter
 * must be set via newInstance before the view is created; a fragment that the system recreates
 * has none and removes itself in createView.
 */
public class NodeEditFragment extends BaseFragment implements PartsManager.PartsListener, VertexEditTool.EditListener, PopupMenu.OnMenuItemClickListener {
    private LinearLayout toolsBar;
    /**
     * Buttons keyed by their label; a second button with the same label replaces the first entry.
     */
    private HashMap<String, ImageTextView> buttonMap = new HashMap<>();
    /**
     * 单位
     */
    private int lengthUnit = 0;
    /**
     * areaUnit 0 shows 亩 and 1 shows m²; lengthUnit 0 shows m, and any other value shows km.
     */
    private int areaUnit = 0;
    /**
     * 0 点，1 线，2 面
     */
    private int geometryMode = 2;
    private PartsManager presenter;
    /**
     * Last computed length in metres or area in square metres, depending on geometryMode; it stays
     * unchanged for points.
     */
    private double measuredValue = 0;
    /**
     * These four views belong to the activity layout, not to this fragment's, so they outlive it
     * and are reset in onDestroyTry.
     */
    private View areaLayout;
    private TextView titleText;
    private TextView areaText;
    private TextView locationText;
    public ViewClickListener toolListener = new ViewClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            int id = v.getId();
            // The settings button is the only one with a real id. Toolbar buttons carry id -1, so
            // they are told apart by their label, which must match the strings used in
            // createButtons.
            if (id == R.id.btn_node_area_settings) {
                showUnitMenu(areaLayout);
                return;
            }
            String tag = ((ImageTextView) v).getText();
            switch (tag) {
                case "保存":
                    save();
                    break;
                case "导出":
                    presenter.showExportDialog((Context) getActivity());
                    break;
                case "放弃":
                    close();
                    break;
                case "删除":
                    deleteNode();
                    break;
                case "列表":
                    showNodeList();
                    break;
                default:
                    break;
            }
        }
    };
    private SafeCallback<List<NodeItem>> loadCallback = new SafeCallback<List<NodeItem>>() {
        @Override
        protected void handle(boolean result, List<NodeItem> obj) throws Exception {
            // Whatever the load result, the map is re-rendered so that the loaded vertices appear.
            MapzoneApplication.getInstance().getGeoMap().submitRender();
        }
    };

    private void close() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.remove(this);
            transaction.commit();
        }
    }

    private void loadSettings() {
        // Units are read before applyGeometry so that the first measurement text already uses the
        // saved units.
        lengthUnit = MapSettings.getInstanceNoContext().getIntSetting("node_edit_length_uint", 0);
        areaUnit = MapSettings.getInstanceNoContext().getIntSetting("node_edit_area_unit", 0);
        applyGeometry(presenter.getGeometry());
        // Registers this fragment so that vertex drags and taps on the map reach onVertexMoved and
        // onVertexSelected.
        presenter.getMapView().setEditListener(this);
        presenter.loadPartsAsync(getActivity(), loadCallback);
    }

    private void save() {
        // Listeners are notified before the fragment removes itself.
        presenter.notifyChanged();

        close();
    }

    private void showNodeList() {
        NodeListEditFragment fragment = NodeListEditFragment.newInstance(presenter);
        if (getActivity() != null) {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            // The list fragment shares the same presenter; commitAllowingStateLoss lets this run
            // even after the activity state has been saved.
            transaction.replace(R.id.fl_node_list, fragment);
            transaction.commitAllowingStateLoss();
        }
    }

    private void updateAreaText() {
        String text = "";
        // Example: 1234.6 m shows as 1235m in unit 0 or 1.23km otherwise, and 1333.334 m² shows as
        // 2.00亩 by default or 1333m² in unit 1. Points leave the text empty.
        if (geometryMode == 1) {
            //线
            switch (lengthUnit) {
                case 0:
                    text = NumberParser.intToString((int) Math.round(measuredValue)) + "m";
                    break;
                default:
                    text = NumberParser.formatDouble(measuredValue / 1000., 2) + "km";
                    break;
            }
        } else if (geometryMode == 2) {
            //面
            switch (areaUnit) {
                // The default branch covers unit 0 as well, so any unrecognised area unit falls
                // back to 亩.
                default:
                    text = NumberParser.formatDouble(measuredValue / 666.667, 2) + "亩";
                    break;
                case 1:
                    text = NumberParser.intToString((int) Math.round(measuredValue)) + "m²";
                    break;

            }
        }
        areaText.setText(text);
    }

    @Override
    public void onDestroyTry() throws Exception {
        if (presenter == null) {
            // A fragment that the system recreated without its presenter removed itself in
            // createView and has nothing to reset.
            super.onDestroyTry();
            return;
        }
        // These views belong to the activity, so they are hidden and cleared here rather than
        // going away with the fragment.
        areaLayout.setVisibility(View.GONE);
        locationText.setText("");
        presenter.removeListener(this);
        GeoMapView geoMap = presenter.getMapControl().getGeoMap();
        geoMap.clearEditState();
        MainPageStateBiz.getInstance().setTask((OverlayLayer) null);
        MainPageStateBiz.getInstance().setState(0);
        geoMap.submitRender();
        // Pairs with setPayload in createView.
        MapzoneApplication.getInstance().applyPayload(this);
        super.onDestroyTry();
    }

    protected void deleteNode() {
        int index = this.presenter.getSelectedSubIndex();
        // -1 means no vertex is selected.
        if (index == -1) {
            Toast.makeText(this.getActivity(), "请先选择需要删除的节点。", Toast.LENGTH_SHORT).show();
            return;
        }
        // The prompt numbers vertices from 1; for example, sub-index 2 is shown as node 3.
        DialogUtils.showCallbackDialog(this.getActivity(), "是否删除当前选中的" + java.lang.Integer.toString(index + 1) + "号节点？", new DialogUtils.ClickHandler() {
            @Override
            public void onClickListener_try(View v, Dialog dialog) throws Exception {
                // Only the confirm button calls presenter.reload; either button dismisses the
                // dialog.
                if (v.getId() == R.id.dialog_sure) {
                    presenter.reload(getActivity());
                }
                dialog.dismiss();
            }
        });
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.unit_m) {
            lengthUnit = 0;
        } else if (id == R.id.uni_km) {
            lengthUnit = 1;
        } else if (id == R.id.unit_mu) {
            areaUnit = 0;
        } else if (id == R.id.unit_m2) {
            areaUnit = 1;
        }
        // Both units are saved on every click, so the one that was not changed is simply
        // rewritten.
        MapSettings.getInstanceNoContext().saveInt("node_edit_length_uint", lengthUnit);
        MapSettings.getInstanceNoContext().saveInt("node_edit_area_unit", areaUnit);
        updateAreaText();
        return false;
    }

    /**
     * Buttons appear in the toolbar left to right in the order added, and each label doubles as
     * the key that toolListener switches on.
     */
    public List<ToolButton> createButtons() {
        List<ToolButton> buttons = new ArrayList<>();
        buttons.add(new ToolButton("导出", R.drawable.ic_export, this.toolListener));
        buttons.add(new ToolButton("删除", R.drawable.ic_sketch_delete, this.toolListener));
        buttons.add(new ToolButton("放弃", R.drawable.ic_sketch_giveup, this.toolListener));
        buttons.add(new ToolButton("保存", R.drawable.ic_sketch_finish, this.toolListener));
        buttons.add(new ToolButton("列表", R.drawable.ic_sketch_roolback, this.toolListener));
        return buttons;
    }

    public static NodeEditFragment newInstance(PartsManager presenter) {
        NodeEditFragment fragment = new NodeEditFragment();
        fragment.setPresenter(presenter);
        return fragment;
    }

    /**
     * Lengths are measured with UtmZone.ZoneType3; any non-line type gives 0.
     */
    private double getPolylineLength(SpatialGeometry geo) {
        GeometryType type = geo.getGeometryType();
        switch (type) {
            case GeometryTypePolyline: {
                PathGeometry pathGeometry = (PathGeometry) geo;
                return pathGeometry.measureLength(UtmZone.ZoneType3);
            }
            case GeometryTypeMultiPolyline: {
                MultiLinePathGeometry multiLineGeometry = (MultiLinePathGeometry) geo;
                return multiLineGeometry.measureLength(UtmZone.ZoneType3);
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Points hide the measurement row. An unlisted type keeps the previous geometryMode, which
     * starts as 2.
     */
    private void applyGeometry(SpatialGeometry geo) {
        GeometryType type = geo.getGeometryType();
        switch (type) {
            case GeometryTypePoint:
            case GeometryTypeMultiPoint:
                geometryMode = 0;
                areaLayout.setVisibility(View.GONE);
                break;
            case GeometryTypePolyline:
            case GeometryTypeMultiPolyline:
                geometryMode = 1;
                titleText.setText("长度：");
                break;
            case GeometryTypePolygon:
            case GeometryTypeMultiPolygon:
                geometryMode = 2;
                titleText.setText("面积：");
                break;
            default:
                break;
        }
        updateMeasure(geo);
    }

    private void updateMeasure(SpatialGeometry geo) {
        // Point geometry keeps the old measuredValue, but the text is rebuilt anyway.
        if (geometryMode == 1) {
            //线
            measuredValue = getPolylineLength(geo);
        } else if (geometryMode == 2) {
            //面
            measuredValue = getPolygonArea(geo);
        }
        updateAreaText();
    }

    public void setPresenter(PartsManager presenter) {
        this.presenter = presenter;
        // The listener added here is removed in onDestroyTry.
        this.presenter.addListener(this);
    }

    private void initViews(View fragmentView, List<ToolButton> buttons) {
        FragmentActivity activity = getActivity();
        // Needs the fragment to be attached, because these views are looked up in the activity.
        areaLayout = activity.findViewById(R.id.ll_gemotry_area);
        View settingButton = activity.findViewById(R.id.btn_node_area_settings);
        titleText = (TextView) activity.findViewById(R.id.tv_field_title);
        areaText = (TextView) activity.findViewById(R.id.tv_geometry_area);
        locationText = (TextView) activity.findViewById(R.id.tv_location);
        areaText.setText("");
        locationText.setText("");

        areaLayout.setVisibility(View.VISIBLE);
        addButtons(fragmentView, buttons);
        settingButton.setOnClickListener(this.toolListener);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An instance without a presenter removes itself, returns no view and skips all setup.
        if (presenter == null) {
            close();
            return null;
        }
        View rootView = inflater.inflate(R.layout.fragment_node_list_edit, container, false);
        List<ToolButton> buttons = createButtons();
        // initViews must run before loadSettings, because applyGeometry writes into titleText,
        // areaLayout and areaText.
        initViews(rootView, buttons);
        loadSettings();
        MapzoneApplication.getInstance().setPayload(this);
        return rootView;
    }

    private void addButtons(View fragmentView, List<ToolButton> buttons) {
        this.buttonMap.clear();
        this.toolsBar = (LinearLayout) fragmentView.findViewById(R.id.ll_select_tools_bar);
        // Zero width with weight 1 splits the bar evenly among the buttons.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.topMargin = 5;
        lp.weight = 1.0f;
        for (ToolButton button : buttons) {
            View tmpView = createButton(button);
            this.toolsBar.addView(tmpView, lp);
        }
    }

    /**
     * Areas are measured with UtmZone.ZoneType3; non-polygon types give 0.
     */
    private double getPolygonArea(SpatialGeometry geo) {
        GeometryType type = geo.getGeometryType();
        switch (type) {
            case GeometryTypePolygon: {
                PolygonGeometry polygon = (PolygonGeometry) geo;
                return polygon.getArea(UtmZone.ZoneType3);
            }
            case GeometryTypeMultiPolygon: {
                MultiPolygonGeometry multiPolygon = (MultiPolygonGeometry) geo;
                return multiPolygon.measureArea(UtmZone.ZoneType3);
            }
            default: {
                return 0;
            }
        }
    }

    private View createButton(ToolButton tool) {
        String toolName = tool.getText();
        ImageTextView textButton = new ImageTextView(getActivity(), null);
        textButton.setContent(toolName, tool.getIcon());
        textButton.setOnClickListener(tool.getListener());
        // Buttons built with the three-argument ToolButton constructor get id -1 here; the
        // ToolButton itself is kept as the view's tag.
        textButton.setId(tool.getId());
        textButton.setTag(tool);
        buttonMap.put(toolName, textButton);
        return textButton;
    }

    @Override
    public void onPartsLoaded(List<NodeItem> pts) {
    }

    @Override
    public void onChanged() {
        // Any change to the parts redraws the map through the presenter.
        presenter.refreshMap();
    }

    @Override
    public void onPointChanged(int geoIndex, int pointIndex, NodeSelection point) {
        updateLocationText(point.getX(), point.getY());
    }

    private void updateLocationText(double x, double y) {
        int n;
        // Coordinates beyond ±180 get 1 decimal and the rest get 7; for example, (116.39, 39.91)
        // uses 7 decimals and (500000, 4400000) uses 1.
        if (Math.abs(x) > 180 || Math.abs(y) > 180) {
            n = 1;
        } else {
            n = 7;
        }
        locationText.setText(NumberParser.formatDouble(x, n) + "," + NumberParser.formatDouble(y, n));
    }

    private void showUnitMenu(View anchor) {
        PopupMenu popupMenu = new PopupMenu(getContext(), anchor);
        // Lines get the length menu; polygons, and points whose measurement row is hidden, get the
        // area menu.
        popupMenu.inflate(geometryMode == 1 ? R.menu.menu_line_unit : R.menu.menu_area_unit);
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.show();
    }

    @Override
    public void onVertexMoved(int geoIndex, int pointIndex, double x, double y, SpatialGeometry geometry) {
        // A drag updates both the coordinates and the live length or area, using the geometry the
        // tool passes in.
        updateLocationText(x, y);
        updateMeasure(geometry);
    }

    @Override
    public void onVertexSelected(int geoIndex, int pointIndex) {
        // Tapping a vertex only records the selection in the presenter.
        presenter.selectPoint(geoIndex, pointIndex);
    }

    public static class ToolButton {
        private String text;
        private int icon;
        private View.OnClickListener listener;
        private int id;

        public ToolButton(String text, int icon, View.OnClickListener listener) {
            // Delegates with id -1, so buttons made this way have no distinguishing id.
            this(-1, text, icon, listener);
        }

        public int getId() {
            return id;
        }

        public int getIcon() {
            return icon;
        }

        public View.OnClickListener getListener() {
            return listener;
        }

        public String getText() {
            return text;
        }

        public ToolButton(int id, String text, int icon, View.OnClickListener listener) {
            this.text = text;
            this.id = id;
            this.icon = icon;
            this.listener = listener;
        }
    }
}
