/*
 * Lists GPS coordinate parameter beans and lets the user mark one of them as the active parameter
 * set, storing that item's field name in MapSettings under settingKey. Tapping an item's action
 * toggles it. With nothing stored, it stores the item and registers a three-parameter ellipsoid
 * transform from the bean's target SRID to its source SRID. Tapping the stored item clears it and
 * registers zero shifts, and tapping another item asks before switching. newItemView reads the
 * same stored name to tick the matching row, which is why each change calls notifyDataSetChanged.
 * Tapping a row opens an edit/delete popup that hands the work to the owning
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

public class GpsParam84Adapter extends SelectableListAdapter<GPSCoordinateParameterBean> {

    /**
     * Settings key that holds the active item's field name; an empty or missing value means no
     * item is active. GpsParamAdapter uses a different key, so the two lists keep separate
     * selections.
     */
    private String settingKey = "80参数";
    /**
     * Set by casting the constructor's context, so this adapter can only be built with a
     * CoordinateParameterActivity as context, or the constructor throws ClassCastException.
     */
    private CoordinateParameterActivity activity;
    //配置项
    private final MapSettings settings;

    public GpsParam84Adapter(Context context, List<GPSCoordinateParameterBean> mList) {
        super(context, mList);
        activity = (CoordinateParameterActivity) context;
        showExtraButton = true;
        settings = MapSettings.getInstanceNoContext();
    }

    @Override
    protected void onItemAction(View v, int position) {
        // The outcome depends on the stored name. If it is empty, this item becomes active. If it
        // equals this item, the item is deactivated. If it differs, the user is asked whether to
        // replace the old item.
        GPSCoordinateParameterBean mBean = items.get(position);
        String name = mBean.getFieldName();
        String settingGPSKey = settings.getStoredString(settingKey);

        // Both SRID strings must be plain integers; otherwise parseInt throws
        // NumberFormatException before any setting is written.
        int sourceSrid = Integer.parseInt(mBean.getSourceSrid());
        int targetSrid = Integer.parseInt(mBean.getTargetSrid());
        double dx = mBean.getDx();
        double dy = mBean.getDy();
        double dz = mBean.getDz();
        // 反向转换：源与目标互换，参数取反
        if (TextUtils.isEmpty(settingGPSKey)) {
            // The name is saved before the transform is registered, so the next newItemView pass
            // ticks this row.
            settings.saveString(settingKey, name);

            DatumTransform transform = null;
            SpatialReference site = SpatialReference.fromCode(targetSrid);
            SpatialReference target = SpatialReference.fromCode(sourceSrid);

            // Worked example: with dx=2, dy=-3 and dz=0.5, this array becomes {-2, 3, -0.5}.
            double[] w = {-dx, -dy, -dz};
            SpatialReference.registerTransform(site, target, transform.EllipsoidTrans3, w);
            notifyDataSetChanged();
        } else {
            // Tapping the active item deactivates it. The key is set to an empty string rather
            // than removed, and the same reversed SRID pair is registered again with {0, 0, 0}.
            if (name.equals(settingGPSKey)) {
                settings.saveString(settingKey, "");
                DatumTransform transform = null;
                SpatialReference site = SpatialReference.fromCode(targetSrid);
                SpatialReference target = SpatialReference.fromCode(sourceSrid);

                double[] w = {0, 0, 0};
                SpatialReference.registerTransform(site, target, transform.EllipsoidTrans3, w);
                notifyDataSetChanged();
            } else {
                // Both names must contain a comma, or index 1 throws
                // ArrayIndexOutOfBoundsException. Only the text between the first and second comma
                // appears in the prompt; for example, "a,Name,b" yields "Name".
                String nameOld = settingGPSKey.split(",")[1];
                String nameNew = name.split(",")[1];

                String m = "84-80 转换参数已存在,是否将参数从 " + nameOld + " 替换为 " + nameNew + "?";

                DialogUtils.getInstance();
                // The switch waits for the user. The name, SRIDs and shifts used inside the
                // handler were captured when the item was tapped, not when the user confirms.
                DialogUtils.showMessageDialogOptional(context, MapSourceConfig.appName, m, false,
                        new ClickHandler() {
                            @Override
                            public void onClickListener_try(View v, Dialog dialog) {
                                dialog.dismiss();
                                // Cancel leaves both the stored name and the registered transform
                                // unchanged; any other button goes on to replace them.
                                if (v.getId() == R.id.dialog_cancel) {
                                    return;
                                }
                                settings.saveString(settingKey, name);

                                DatumTransform transform = null;
                                SpatialReference site = SpatialReference.fromCode(targetSrid);
                                SpatialReference target = SpatialReference.fromCode(sourceSrid);

                                double[] w = {-dx, -dy, -dz};
                                SpatialReference.registerTransform(site, target, transform.EllipsoidTrans3, w);
                                notifyDataSetChanged();
                            }
                        }
                );
            }
        }
    }

    /**
     * Swaps the list reference without copying it and without notifying, so the caller must call
     * notifyDataSetChanged to redraw.
     */
    public void setItems(ArrayList<GPSCoordinateParameterBean> mList) {
        this.items = mList;
    }

    @Override
    protected View newItemView(int position, View contentView, ViewGroup parent) {
        // A fresh row gets a GPS84ViewHoler stored in its tag, and a recycled row gets its holder
        // back from that tag, so every view in this list must come from the inflation branch
        // below.
        View view = null;
        GPS84ViewHoler h = null;
        if (contentView == null) {
            view = inflater.inflate(R.layout.gps_param_mzlist_item, parent, false);

            h = new GPS84ViewHoler();
            h.nameView = view.findViewById(R.id.item_mlist_gps_name);
            h.typeView = view.findViewById(R.id.item_mlist_gps_type);
            h.paramView = view.findViewById(R.id.item_mlist_gps_param);
            h.checkBox = view.findViewById(R.id.gps_mlist_setting_project_show);
            view.setTag(h);

        } else {
            view = contentView;
            h = (GPS84ViewHoler) view.getTag();
        }

        GPSCoordinateParameterBean item = items.get(position);
        bindView(h, item);

        // The stored name is read again for every row. Each row is set explicitly to ticked or
        // unticked because a recycled row would otherwise keep its previous check state.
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
        // cursor is recorded because showItemMenu and the delete confirmation read
        // items.get(cursor) when their callbacks run, rather than reading this position argument.
        cursor = position;
        showItemMenu(v, items.get(position));
    }

    /**
     * Every row shows the name. Type and shift text appear only for publicable items, and both
     * views are hidden otherwise; for dx=1.0, dy=2.0 and dz=3.0 the text reads "dx=1.0 dy= 2.0 dz=
     * 3.0".
     */
    private void bindView(GPS84ViewHoler h, GPSCoordinateParameterBean item) {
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

    private void showItemMenu(View v, GPSCoordinateParameterBean mBean84) {
        final MapSettings settings = MapSettings.getInstanceNoContext();
        // The bean comes from cursor, not from the mBean84 argument. Its name and the stored name
        // are captured now, so the menu acts on the state at the moment the popup opened.
        GPSCoordinateParameterBean mBean = items.get(cursor);
        final String name = mBean.getFieldName();
        final String settingGPSKey = settings.getStoredString(settingKey);

        ArrayList<String> titles = new ArrayList<>();
        ArrayList<Integer> icons = new ArrayList<>();

        // Icons and titles are parallel lists. Edit is offered only for publicable items, and
        // delete is always offered.
        if (mBean.isPublicable()) {
            icons.add(R.drawable.ic_export_shape_normal);
            titles.add("修改");
        }
        icons.add(R.drawable.ic_sketch_delete_pressed);
        titles.add("删除");

        new BasePopup(context, v, icons, titles, true, new ItemClickListener() {

            @Override
            public void onItemClickTry(AdapterView<?> parent, View view, int position, long id) {
                // Dispatch uses the title text instead of the index, because delete sits at index
                // 0 or 1 depending on whether edit was added.
                String type = titles.get(position);
                switch (type) {
                    case "删除":
                        confirmDelete(name, settingGPSKey);
                        break;
                    case "修改":
                        // Editing always sets the skip-duplicate flag. The convert-on-save flag is
                        // set only when the edited item is the active one, and then the input
                        // dialog opens for items.get(cursor).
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
     * An empty name returns silently, and the active item cannot be deleted. Otherwise, on
     * confirmation the activity is asked to delete with the constant 2 and the current cursor.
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

                activity.deleteParameter(2, cursor);
            }
        });
    }

    /**
     * Caches the four row views so a recycled row is not searched with findViewById again.
     */
    class GPS84ViewHoler {

        TextView nameView;
        TextView typeView;
        TextView paramView;
        CheckBox checkBox;
    }
}
