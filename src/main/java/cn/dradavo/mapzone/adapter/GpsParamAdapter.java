/*
 * Lists GPS coordinate parameter beans and lets the user mark one as the active parameter set,
 * storing its field name in MapSettings under its own settingKey. Tapping an item's action toggles
 * it. With nothing stored, it stores the item and registers a three-parameter ellipsoid transform
 * from the bean's source SRID to its target SRID using dx, dy and dz unchanged. Tapping the stored
 * item clears it and registers zero shifts, and tapping another item asks before switching.
 * newItemView ticks the row whose name matches the stored one, so each toggle ends with
 * notifyDataSetChanged. Row taps open an edit/delete popup backed by the owning
 * CoordinateParameterActivity.
 */
package cn.dradavo.mapzone.adapter;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.CoordinateParameterActivity;
import cn.dradavo.mapzone.bean.GPSCoordinateParameterBean;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.view.BasePopup;

import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.view.DialogUtils;
import com.calvira.dradavo.view.DialogUtils.ClickHandler;

import app.geo.projection.DatumTransform;
import app.geo.projection.SpatialReference;

import java.util.ArrayList;
import java.util.List;

public class GpsParamAdapter extends SelectableListAdapter<GPSCoordinateParameterBean> {

    /**
     * Settings key for the active item's field name, separate from the key GpsParam84Adapter uses;
     * an empty or missing value means no item is active.
     */
    private String settingKey = "80-2000参数";
    /**
     * Set by casting the context in the constructor, so only a CoordinateParameterActivity can
     * host this adapter.
     */
    private CoordinateParameterActivity activity;
    //配置项
    private final MapSettings settings;

    public GpsParamAdapter(Context context, List<GPSCoordinateParameterBean> mList) {
        super(context, mList);
        activity = (CoordinateParameterActivity) context;
        showExtraButton = true;
        settings = MapSettings.getInstanceNoContext();
    }

    @Override
    protected void onItemAction(View v, int position) {
        // There are three cases on the stored name. If it is empty, this item is activated. If it
        // equals this item, the item is deactivated with zero shifts. If it differs, the user
        // confirms a replacement first.
        GPSCoordinateParameterBean mBean = items.get(position);
        String name = mBean.getFieldName();
        String settingGPSKey = settings.getStoredString(settingKey);

        // The SRID strings must parse as integers; otherwise NumberFormatException is thrown
        // before anything is stored.
        int sourceSrid = Integer.parseInt(mBean.getSourceSrid());
        int targetSrid = Integer.parseInt(mBean.getTargetSrid());
        double dx = mBean.getDx();
        double dy = mBean.getDy();
        double dz = mBean.getDz();

        if (TextUtils.isEmpty(settingGPSKey)) {
            settings.saveString(settingKey, name);

            DatumTransform transform = null;
            SpatialReference site = SpatialReference.fromCode(sourceSrid);// 基准数据
            SpatialReference target = SpatialReference.fromCode(targetSrid);// 转换后的基准数据

            // The shifts keep the bean's signs and direction; for example, dx=2, dy=-3 and dz=0.5
            // are registered as {2, -3, 0.5}.
            double[] w = {dx, dy, dz};
            SpatialReference.registerTransform(site, target, transform.EllipsoidTrans3, w);

            notifyDataSetChanged();
        } else {
            if (name.equals(settingGPSKey)) {
                // Deactivation writes an empty string rather than removing the key, then registers
                // the same source-to-target pair with {0, 0, 0}.
                settings.saveString(settingKey, "");
                DatumTransform transform = null;
                SpatialReference site = SpatialReference.fromCode(sourceSrid);// 基准数据
                SpatialReference target = SpatialReference.fromCode(targetSrid);// 转换后的基准数据

                double[] w = {0, 0, 0};
                SpatialReference.registerTransform(site, target, transform.EllipsoidTrans3, w);
                notifyDataSetChanged();
            } else {
                // Both names need a comma, or index 1 throws. The prompt shows only the segment
                // after the first comma; for example, "a,Name,b" yields "Name".
                String nameOld = settingGPSKey.split(",")[1];
                String nameNew = name.split(",")[1];
                String m = "80-2000 转换参数已存在,是否将参数从 " + nameOld + " 替换为 " + nameNew + "?";
                DialogUtils.getInstance();
                // The values used in the handler were captured when the item was tapped. Cancel
                // leaves the old item active and its transform registered.
                DialogUtils.showMessageDialogOptional(context, MapSourceConfig.appName, m, false,
                        new ClickHandler() {
                            @Override
                            public void onClickListener_try(View v, Dialog dialog) {
                                dialog.dismiss();
                                if (v.getId() == R.id.dialog_cancel) {
                                    return;
                                }
                                settings.saveString(settingKey, name);

                                DatumTransform transform = null;
                                SpatialReference site = SpatialReference.fromCode(sourceSrid);// 基准数据
                                SpatialReference target = SpatialReference.fromCode(targetSrid);// 转换后的基准数据

                                double[] w = {dx, dy, dz};
                                SpatialReference.registerTransform(site, target, transform.EllipsoidTrans3, w);
                                notifyDataSetChanged();
                            }
                        }
                );
            }
        }
    }

    /**
     * Replaces the list reference without copying or notifying; the caller must refresh the view.
     */
    public void setItems(ArrayList<GPSCoordinateParameterBean> mList) {
        this.items = mList;
    }

    @Override
    protected View newItemView(int position, View contentView, ViewGroup parent) {
        View view = null;
        // A newly inflated row stores its GPS80_2000ViewHoler in the view tag, and recycled rows
        // read it back from there.
        GPS80_2000ViewHoler h = null;
        if (contentView == null) {
            view = inflater.inflate(R.layout.gps_param_mzlist_item, parent, false);

            h = new GPS80_2000ViewHoler();
            h.nameView = view.findViewById(R.id.item_mlist_gps_name);
            h.typeView = view.findViewById(R.id.item_mlist_gps_type);
            h.paramView = view.findViewById(R.id.item_mlist_gps_param);
            h.checkBox = view.findViewById(R.id.gps_mlist_setting_project_show);
            view.setTag(h);

        } else {
            view = contentView;
            h = (GPS80_2000ViewHoler) view.getTag();
        }

        GPSCoordinateParameterBean item = items.get(position);
        bindView(h, item);

        // Each row is set explicitly to ticked or unticked, because recycled rows carry over their
        // old check state.
        String name = settings.getStoredString(settingKey);
        if (!TextUtils.isEmpty(name)) {
            if (name.equals(item.getFieldName())) {
                h.checkBox.setChecked(true);
            } else {
                h.checkBox.setChecked(false);
            }
        } else {
            h.checkBox.setChecked(false);
        }

        return view;
    }

    @Override
    protected void onItemClick(View v, int position) {
        // cursor is kept so that showItemMenu and the delete callback read the row from it later,
        // instead of from this argument.
        cursor = position;
        showItemMenu(v);
    }

    /**
     * Type and shift text appear only for publicable items; for dx=1.0, dy=2.0 and dz=3.0 the line
     * is "dx=1.0 dy= 2.0 dz= 3.0".
     */
    private void bindView(GPS80_2000ViewHoler h, GPSCoordinateParameterBean item) {
        String preffixName = item.getGpsSettingName();
        h.nameView.setText(preffixName);
        if (item.isPublicable()) {
            h.typeView.setText(item.getType());
            h.typeView.setVisibility(View.VISIBLE);

            String str = "dx=" + item.getDx() + " dy= " + item.getDy() + " dz= " + item.getDz();
            h.paramView.setText(str);
            h.paramView.setVisibility(View.VISIBLE);
        } else {
            h.paramView.setVisibility(View.GONE);
            h.typeView.setVisibility(View.GONE);
        }
    }

    private void showItemMenu(View v) {
        final MapSettings settings = MapSettings.getInstanceNoContext();
        // The name and stored name are captured when the popup opens, and the menu callbacks use
        // those captured values.
        GPSCoordinateParameterBean mBean = items.get(cursor);
        final String name = mBean.getFieldName();
        final String settingGPSKey = settings.getStoredString(settingKey);

        ArrayList<String> titles = new ArrayList<>();
        ArrayList<Integer> icons = new ArrayList<>();

        // Edit is listed only for publicable items and delete always, so the icon and title lists
        // stay the same length.
        if (mBean.isPublicable()) {
            icons.add(R.drawable.ic_export_shape_normal);
            titles.add("修改");
        }
        icons.add(R.drawable.ic_sketch_delete_pressed);
        titles.add("删除");

        new BasePopup(context, v, icons, titles, true, new ItemClickListener() {

            @Override
            public void onItemClickTry(AdapterView<?> parent, View view, int position, long id) {
                // Matching on the title text keeps delete working whether it sits at index 0 or 1.
                String type = titles.get(position);
                switch (type) {
                    case "删除":
                        confirmDelete(name, settingGPSKey);
                        break;
                    case "修改":
                        // Editing always sets the skip-duplicate flag. The convert-on-save flag is
                        // set only when the edited item is the currently active one.
                        activity.setSkipDuplicateCheck(true);
                        if (!TextUtils.isEmpty(settingGPSKey) && !TextUtils.isEmpty(name)
                                && name.equals(settingGPSKey)) {
                            activity.setConvertOnSave(true);
                        }
                        GPSCoordinateParameterBean mBean = items.get(cursor);
                        activity.showInputDialog(mBean);
                        break;
                }
            }
        });
    }

    /**
     * An empty name returns silently, and the active item is refused with a message. After
     * confirmation, the activity receives the constant 5 and the current cursor.
     */
    private void confirmDelete(final String name, final String settingGPSKey) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        if (name.equals(settingGPSKey)) {
            DialogUtils.getInstance();
            DialogUtils.showMessageDialog(context, "不允许删除当前正在使用项!");
            return;
        }
        DialogUtils.getInstance();
        DialogUtils.showMessageDialogOptional(context, "删除提示", "确定要删除吗？", false, new ClickHandler() {
            @Override
            public void onClickListener_try(View v, Dialog dialog) {
                dialog.dismiss();
                if (v.getId() == R.id.dialog_cancel) {
                    return;
                }
                activity.deleteParameter(5, cursor);
            }
        });
    }

    /**
     * Holds the row's views so that recycled rows skip findViewById.
     */
    class GPS80_2000ViewHoler {

        TextView nameView;
        TextView typeView;
        TextView paramView;
        CheckBox checkBox;
    }
}
