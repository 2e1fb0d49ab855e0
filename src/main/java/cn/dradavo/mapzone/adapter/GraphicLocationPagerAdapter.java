/*
 * Pages through the rows of a query result in a ViewPager, one page per row. Each page shows a
 * summary text built from the table configuration, plus the length and area of the row's geometry
 * in the units chosen in MapSettings. Pages are built once per position and kept in viewCache, so
 * destroyItem only detaches them and a later instantiateItem binds the same View again. currentRow
 * is shared state: instantiateItem and refreshSelectedItem set it from queryData, updateItemView
 * reloads it by PK_UID, and the click handler reads it when opening the summary-definition screen.
 * locateOnMap works only on the row it is given.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.FeatureLayerAdvancedSettingItem_new;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.QueryData;
import cn.dradavo.mapzone.helper2.FileUtils;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.LayerConfig;
import com.draderio.layer.config.TableDefinition;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MapSettings;

import app.dataset.geometry.SpatialGeometry;
import app.dataset.geometry.MultiLinePathGeometry;
import app.dataset.geometry.MultiPolygonGeometry;
import app.dataset.geometry.PathGeometry;
import app.dataset.geometry.PolygonGeometry;
import app.geo.projection.UtmZone;
import app.layer.render.FeatureLayer;

import java.text.NumberFormat;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class GraphicLocationPagerAdapter extends PagerAdapter {

    private Context context;
    private ViewClickListener clickListener;
    /**
     * Pages keyed by position; entries are never removed, so each page View lives as long as the
     * adapter.
     */
    private SparseArray<View> viewCache = new SparseArray<View>();
    /**
     * Read once from queryBean.reserved in the constructor, so later changes to queryData do not
     * change the page count.
     */
    private int rowCount;
    private QueryData queryData;
    private int selectedPosition;
    private DataRow currentRow;

    public GraphicLocationPagerAdapter(Context context, QueryData _queryData) {
        this.context = context;

        // The top and bottom custom views of every page share this listener, and it works on
        // currentRow, which is the row most recently loaded by instantiateItem or
        // refreshSelectedItem.
        clickListener = new ViewClickListener() {

            @Override
            public void onClick_try(View v) throws Exception {
                int id = v.getId();
                switch (id) {
                    case R.id.tv_custom_top:
                    case R.id.tv_custom_bottom:
                        String layerName = queryData.queryBean.tableName;
                        TableDefinition layerDef = DataManager.getInstance().getLayerByName(layerName);
                        LayerConfig tableInfo = layerDef.getTableInfo();

                        // Reloads all columns for the same PK_UID and keeps the fresh copy in
                        // currentRow.
                        String pk = currentRow.getString("PK_UID");

                        currentRow = layerDef.queryWhere("*", "PK_UID ='"
                                + pk + "'").getRow(0);

                        FeatureLayer layer = MapzoneApplication.getInstance().getGeoMap().findFeatureLayer(layerName);

                        // The settings screen opens only when the layer has table configuration;
                        // it receives the layer label, table name, an edit flag, a title and the
                        // current summary template to edit.
                        if (tableInfo != null) {
                            Intent intent = new Intent();

                            intent.putExtra("FeatureLayerName", layer.getLabel());
                            intent.putExtra("INTENTLAYERADVANCESEISEDIT", true);
                            intent.putExtra("TableName", layerName);
                            intent.putExtra("INTENTLAYERADVANCESETITLE", "简要信息定义");
                            String mzTemplate = tableInfo.getTableSummary();
                            intent.putExtra("INTENTLAYERADVANCESEVALUE", mzTemplate);
                            intent.setClass(context, FeatureLayerAdvancedSettingItem_new.class);
                            context.startActivity(intent);
                        }
                        break;
                }

            }
        };

        this.queryData = _queryData;
        rowCount = queryData.queryBean.reserved;
    }

    private View createItemView(int position) {
        // Inflated without a parent; instantiateItem adds it to the pager container.
        View item = LayoutInflater.from(context).inflate(R.layout.view_textview_location_data, null);

        View tv = item.findViewById(R.id.tv_custom_top);
        tv.setOnClickListener(clickListener);

        tv = item.findViewById(R.id.tv_custom_bottom);
        tv.setOnClickListener(clickListener);

        return item;
    }

    /**
     * Returns the cached page for this position, building and caching it on first use.
     */
    private View getItemView(int position) {
        View item = viewCache.get(position);
        if (item != null) {
            return item;
        }

        item = createItemView(position);
        viewCache.put(position, item);
        return item;
    }

    /**
     * Only stored here; refreshSelectedItem reads it.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    private void updateItemView(View view) {

        TextView tv = (TextView) view.findViewById(R.id.tv_location_data_query_item_fragment);

        View tv_custom_top = view.findViewById(R.id.tv_custom_top);
        View tv_custom_bottom = view.findViewById(R.id.tv_custom_bottom);

        // Nothing changes when the layout lacks the text view or no row is loaded.
        if (tv != null && currentRow != null) {
            String layerName = queryData.queryBean.tableName;

            TableDefinition layerDef = DataManager.getInstance().getLayerByName(layerName);
            LayerConfig tableInfo = layerDef.getTableInfo();

            String pk = currentRow.getString("PK_UID");
            // Reloads every column ("*") of the same PK_UID and replaces currentRow before the
            // summary is built.
            currentRow = layerDef.queryWhere("*", "PK_UID ='"
                    + pk + "'").getRow(0);

            String attachName = tableInfo.buildAttachName(currentRow);

            // An empty summary hides the top custom view and shows the bottom one, a non-empty one
            // does the reverse, so one of the two is visible and clickable.
            if (TextUtils.isEmpty(attachName)) {
                tv_custom_top.setVisibility(View.GONE);
                tv_custom_bottom.setVisibility(View.VISIBLE);
            } else {
                tv_custom_top.setVisibility(View.VISIBLE);
                tv_custom_bottom.setVisibility(View.GONE);
            }

            tv.setText(attachName);
        }
    }

    @Override
    public int getCount() {
        return rowCount;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // Set first because updateItemView and the geometry binding below both read currentRow.
        currentRow = queryData.getDataRow(position);

        View v = getItemView(position);

        updateItemView(v);
        // When queryData has no row for this position, the page is neither bound nor added and
        // null is returned.
        if (currentRow != null) {
            SpatialGeometry geo = (SpatialGeometry) currentRow.getValueObject();
            bindGraphicInfo(v, geo);

            // addView throws if the view still has a parent; destroyItem's removeView detaches the
            // cached view so the same instance can be added again.
            container.addView(v);
            return v;
        }
        return null;
    }

    /**
     * Rebuilds the text for selectedPosition from that position's own row.
     */
    public void refreshSelectedItem() {
        // Only the summary text is rebuilt; the length and area texts set earlier by
        // bindGraphicInfo stay unchanged.
        currentRow = queryData.getDataRow(selectedPosition);
        updateItemView(getItemView(selectedPosition));
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the cached view rather than the passed object; they are the same instance
        // because instantiateItem returns the cached view.
        container.removeView(getItemView(position));
    }

    /**
     * Selects the row's feature on the map before looking up the layer, so the selection happens
     * even when the layer is missing; it then adjusts the scale, marks the row in the layer and
     * re-renders. Both return paths give false.
     */
    public boolean locateOnMap(DataRow row) {

        String table = row.getTableName();
        String pk = row.getPrimaryKeyValue();

        MapControl mapcontrol = MapzoneApplication.getInstance().getMapControl();
        mapcontrol.getGeoMap().selectFeatureRow(table, pk);

        FeatureLayer layer = mapcontrol.getGeoMap().findFeatureLayer(table);

        if (layer == null) {
            Toast.makeText(context, "定位失败！", Toast.LENGTH_LONG).show();
            return false;
        }

        // Only warns; the method goes on with the layer.
        if (!layer.isEditable()) {
            Toast.makeText(context, "该图层为不可见状态，请更改设置。",
                    Toast.LENGTH_LONG).show();
        }

        double curLevel = mapcontrol.getMapScale();
        double minLevel = layer.getMaxRange();
        // The scale is raised to the layer's getMaxRange value when that is larger, e.g. current
        // 500 with range 2000 becomes 2000; otherwise it is kept.
        if (minLevel > curLevel) {
            mapcontrol.getGeoMap().setMapScale(minLevel);
        }

        // Clears earlier items so only this primary key stays marked in the layer.
        layer.clearItems();
        layer.addItem(pk);
        mapcontrol.getGeoMap().submitRender();
        return false;
    }

    private void bindGraphicInfo(View view, SpatialGeometry geo) {

        TextView tv_area = (TextView) view.findViewById(R.id.tv_area_graphics_location_data);
        TextView tv_length = (TextView) view.findViewById(R.id.tv_length_graphics_location_data);

        // Polygons show both texts, lines only the length, and any other geometry (including null)
        // neither; both texts are still filled below.
        if (geo instanceof MultiPolygonGeometry || geo instanceof PolygonGeometry) {
            tv_area.setVisibility(View.VISIBLE);
            tv_length.setVisibility(View.VISIBLE);
        } else if (geo instanceof PathGeometry || geo instanceof MultiLinePathGeometry) {
            tv_area.setVisibility(View.GONE);
            tv_length.setVisibility(View.VISIBLE);
        } else {
            tv_area.setVisibility(View.GONE);
            tv_length.setVisibility(View.GONE);
        }

        // sl[0] feeds the length text and sl[1] the area text.
        double[] sl = measureGraphic(geo);

        tv_area.setText(formatArea(sl[1]));
        tv_length.setText(formatLength(sl[0]));
    }

    private double[] measureGraphic(SpatialGeometry geo) {

        // Both slots start at 0, so lines leave slot 1 at 0 and unmatched geometries return {0,
        // 0}.
        double[] sl = new double[2];

        if (geo instanceof PathGeometry) {
            PathGeometry ppath = (PathGeometry) geo;
            sl[0] = ppath.measureLength(UtmZone.ZoneType3);
        } else if (geo instanceof MultiLinePathGeometry) {
            MultiLinePathGeometry multppath = (MultiLinePathGeometry) geo;
            sl[0] = multppath.measureLength(UtmZone.ZoneType3);
        } else if (geo instanceof MultiPolygonGeometry) {
            MultiPolygonGeometry m = (MultiPolygonGeometry) geo;
            sl[0] = m.measureLength(UtmZone.ZoneType3);
            sl[1] = m.measureArea(UtmZone.ZoneType3);
        } else if (geo instanceof PolygonGeometry) {
            PolygonGeometry polygon = (PolygonGeometry) geo;
            // For a single polygon slot 0 comes from distanceTo and slot 1 from nearestDistance,
            // both in the ZoneType3 zone.
            sl[0] = polygon.distanceTo(UtmZone.ZoneType3);
            sl[1] = polygon.nearestDistance(UtmZone.ZoneType3);
        }
        return sl;
    }

    private String formatArea(double area) {
        MapSettings setInstanceNoContext = MapSettings.getInstanceNoContext();
        // Setting "areauint": 0 square metres with two decimals via FileUtils.formatNumber, 1 mu,
        // 2 hectares; any other value leaves the text empty.
        int i = setInstanceNoContext.getIntSetting("areauint", 0);

        // Current-locale NumberFormat with grouping off, so large values print without thousands
        // separators.
        NumberFormat format = NumberFormat.getInstance();
        format.setGroupingUsed(false);
        String text = "";
        switch (i) {
            case 0:
                text = String.format("%s 平方米", FileUtils.formatNumber(area, 2, true));
                break;
            case 1: // 亩
                // e.g. 2000 square metres × 0.0015 gives 3 mu.
                text = String.format("%s 亩", format.format(area * 0.0015));
                break;
            case 2: // 公顷
                // e.g. 25000 square metres / 10000 gives 2.5 hectares.
                text = String.format("%s 公顷", format.format(area / 10000));
                break;
        }
        return text;
    }

    private String formatLength(double length) {
        MapSettings setInstanceNoContext = MapSettings.getInstanceNoContext();
        // Setting "lengthuint": 0 metres with two decimals, 1 kilometres; any other value returns
        // null, which bindGraphicInfo passes straight to setText.
        int i = setInstanceNoContext.getIntSetting("lengthuint", 0);

        String text = null;
        switch (i) {
            case 0:
                text = String.format("%s 米", FileUtils.formatNumber(length, 2, true));
                break;
            case 1:
                NumberFormat format = NumberFormat.getInstance();
                format.setGroupingUsed(false);
                // e.g. 1500 metres / 1000 gives 1.5 km.
                text = String.format("%s 公里", format.format(length / 1000));
                break;
        }
        return text;
    }
}
