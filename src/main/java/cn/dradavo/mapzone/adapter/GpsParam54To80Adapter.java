/*
 * Shows a list of coordinate shift parameter sets, lets the user mark at most one as active, and
 * hands edits and deletions to the hosting CoordinateParameterActivity. The active entry is
 * remembered only as its field name under paramKey in MapSettings. onItemAction changes that
 * stored name and registers a three-value (dx, dy, dz) ellipsoid transform between the item's
 * source and target SRIDs, and newItemView ticks the row whose field name matches it. onItemClick
 * stores the row index in cursor before it opens the popup menu, and the menu and the delete
 * dialog read the item from cursor rather than from their own arguments.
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

import app.geo.projection.DatumTransform;
import app.geo.projection.SpatialReference;

import java.util.ArrayList;
import java.util.List;

public class GpsParam54To80Adapter extends SelectableListAdapter<GPSCoordinateParameterBean> {

    private CoordinateParameterActivity coordinateActivity;
    private final MapSettings settingStore;
    /**
     * Settings key for the active item's field name, where an empty string means none is active.
     * onItemAction writes it and newItemView reads it on every bind, so the checkmarks follow the
     * stored value after each notifyDataSetChanged.
     */
    private String paramKey = "54-80参数";

    public GpsParam54To80Adapter(Context context, List<GPSCoordinateParameterBean> items) {
        super(context, items);
        // The context must be a CoordinateParameterActivity, or this cast throws
        // ClassCastException. The edit and delete actions are sent to that activity.
        this.coordinateActivity = (CoordinateParameterActivity) context;
        this.showExtraButton = true;
        this.settingStore = MapSettings.getInstanceNoContext();

    }

    /**
     * Works as a three-way toggle. With nothing active, the item becomes active. Tapping the
     * active item deactivates it. Tapping any other item asks for confirmation before it replaces
     * the active one.
     */
    @Override
    protected void onItemAction(View v, final int position) {

        final GPSCoordinateParameterBean item = items.get(position);
        final String fieldName = item.getFieldName();

        String currentUsedName = settingStore.getStoredString(paramKey);
        // Both SRIDs are parsed before any setting changes, so a non-numeric code throws
        // NumberFormatException and leaves the stored selection and the registered transform
        // untouched.
        final int sourceSrid = Integer.parseInt(item.getSourceSrid());
        final int targetSrid = Integer.parseInt(item.getTargetSrid());
        final double dx = item.getDx();
        final double dy = item.getDy();
        final double dz = item.getDz();

        if (TextUtils.isEmpty(currentUsedName)) { // 设置当前参数

            // The name is stored first, and notifyDataSetChanged then re-runs newItemView so this
            // row shows as checked.
            settingStore.saveString(paramKey, fieldName);
            SpatialReference.registerTransform(SpatialReference.fromCode(sourceSrid), SpatialReference.fromCode(targetSrid),
                    DatumTransform.EllipsoidTrans3, new double[]{dx, dy, dz});

            notifyDataSetChanged();
        } else {

            if (fieldName.equals(currentUsedName)) { // 取消正在使用的参数
                settingStore.saveString(paramKey, "");
                // Deactivating registers the same SRID pair again with a zero shift {0, 0, 0}
                // instead of leaving the old values in place.
                SpatialReference.registerTransform(SpatialReference.fromCode(sourceSrid), SpatialReference.fromCode(targetSrid),
                        DatumTransform.EllipsoidTrans3, new double[]{0, 0, 0});

                notifyDataSetChanged();
                return;
            }

            // Both names must contain a comma, because the message shows only the text between the
            // first and second comma. For example, a field name "A,Grid B,x" is shown as "Grid B".
            String message = "54-80 转换参数已存在,是否将参数从 " + currentUsedName.split(",")[1] + " 替换为 " + fieldName.split(",")[1] + "?";
            DialogUtils.getInstance().showMessageDialogOptional(context, MapSourceConfig.appName, message, false,
                    new DialogUtils.ClickHandler() {
                        @Override
                        public void onClickListener_try(View v, Dialog dlg) {
                            dlg.dismiss();

                            // Cancel leaves the stored name and the transform as they were. Any
                            // other button stores the new name and registers its shift.
                            if (v.getId() == R.id.dialog_cancel) {
                                return;
                            }

                            settingStore.saveString(paramKey, fieldName);
                            SpatialReference.registerTransform(SpatialReference.fromCode(sourceSrid), SpatialReference.fromCode(targetSrid),
                                    DatumTransform.EllipsoidTrans3, new double[]{dx, dy, dz});

                            notifyDataSetChanged();
                        }
                    });
        }

    }

    /**
     * Replaces the backing list without notifying the list, so the caller must call
     * notifyDataSetChanged for the rows to redraw.
     */
    public void setBeans(ArrayList<GPSCoordinateParameterBean> beans) {
        this.items = beans;
    }

    @Override
    protected View newItemView(int position, View convertView, ViewGroup parent) {

        GpsParamViewHolder holder;

        // Child views are looked up once per inflated row and cached as the row's tag. Recycled
        // rows reuse that holder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.gps_param_mzlist_item, parent, false);

            holder = new GpsParamViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.item_mlist_gps_name);
            holder.typeView = (TextView) convertView.findViewById(R.id.item_mlist_gps_type);
            holder.paramView = (TextView) convertView.findViewById(R.id.item_mlist_gps_param);
            holder.showCheck = (CheckBox) convertView.findViewById(R.id.gps_mlist_setting_project_show);

            convertView.setTag(holder);

        } else {
            holder = (GpsParamViewHolder) convertView.getTag();
        }

        GPSCoordinateParameterBean item = items.get(position);

        fillItemText(holder, item);

        /*---------------- 标记当前正在使用的参数 --------------------*/
        String currentName = settingStore.getStoredString(paramKey);

        // Every branch sets the checkbox explicitly, because a recycled row would otherwise keep
        // the checked state of the row it last showed.
        if (!TextUtils.isEmpty(currentName)) {
            if (currentName.equals(item.getFieldName())) {
                holder.showCheck.setChecked(true);
            } else {
                holder.showCheck.setChecked(false);
            }
        } else {
            holder.showCheck.setChecked(false);
        }

        return convertView;
    }

    @Override
    protected void onItemClick(View v,int position) {
        // cursor must be set before showItemMenu, because the menu takes the selected bean and its
        // field name from items.get(cursor).
        this.cursor = position;
        GPSCoordinateParameterBean item = items.get(position);
        showItemMenu(v, item);
    }

    /**
     * Items whose isPublicable is false show only their name. Others also show the type and the
     * shift, formatted for example as "dx=1.5 dy= 2.0 dz= 3.0".
     */
    private void fillItemText(GpsParamViewHolder holder, GPSCoordinateParameterBean item) {
        String nameString = item.getGpsSettingName();
        holder.nameView.setText(nameString);

        if (item.isPublicable()) {
            holder.typeView.setText(item.getType());
            holder.typeView.setVisibility(View.VISIBLE);

            String paramString = "dx=" + item.getDx() + " dy= " + item.getDy() + " dz= " + item.getDz();

            holder.paramView.setText(paramString);
            holder.paramView.setVisibility(View.VISIBLE);
        } else {
            holder.paramView.setVisibility(View.GONE);
            holder.typeView.setVisibility(View.GONE);
        }

    }

    private void showItemMenu(View v, GPSCoordinateParameterBean item) {
        MapSettings settingStore = MapSettings.getInstanceNoContext();
        GPSCoordinateParameterBean selectdbean = items.get(cursor);
        final String fieldName = selectdbean.getFieldName();

        final String currentName = settingStore.getStoredString(paramKey);

        final ArrayList<Integer> icons = new ArrayList<>();
        final ArrayList<String> labels = new ArrayList<>();

        // The edit entry is offered only for isPublicable items, while delete is offered for every
        // item. Icons and labels are parallel lists, so one popup position indexes both.
        if (selectdbean.isPublicable()) {
            icons.add(R.drawable.ic_export_shape_normal);
            labels.add("修改");
        }

        icons.add(R.drawable.ic_sketch_delete_pressed);
        labels.add("删除");

        new BasePopup(context, v, icons, labels, true, new ItemClickListener() {

            @Override
            public void onItemClickTry(AdapterView<?> parent, View view, int position, long id) {
                String label = labels.get(position);

                // Dispatch is by label text, so these case strings must match the labels added
                // above exactly.
                switch (label) {
                    case "删除":
                        deleteParam(fieldName, currentName);
                        break;

                    case "修改":
                        coordinateActivity.setSkipDuplicateCheck(true);
                        // Only when the edited item is the active one is the activity also flagged
                        // with setConvertOnSave(true). An empty current name or field name never
                        // sets this flag.
                        if (!TextUtils.isEmpty(currentName)
                                && !TextUtils.isEmpty(fieldName)
                                && fieldName.equals(currentName)) { // 标记了正在使用的,需要修改参数后做替换
                            coordinateActivity.setConvertOnSave(true);
                        }

                        coordinateActivity.showInputDialog(items.get(cursor));
                        break;

                    default:
                        break;
                }
            }
        });
    }

    /**
     * Empty names are ignored and the active item cannot be deleted. Any other item is deleted
     * only after the confirmation dialog.
     */
    private void deleteParam(String fieldName, String currentName) {

        if (TextUtils.isEmpty(fieldName)) {
            return;
        }

        if (fieldName.equals(currentName)) {
            DialogUtils.getInstance().showMessageDialog(context, "不允许删除当前正在使用项!");

            return;
        }

        DialogUtils.getInstance().showMessageDialogOptional(context, "删除提示", "确定要删除吗？",
                false, new DialogUtils.ClickHandler() {
                    @Override
                    public void onClickListener_try(View v, Dialog dlg) {
                        dlg.dismiss();

                        if (v.getId() == R.id.dialog_cancel) {
                            return;
                        }

                        // The item to delete is taken from the cursor value current at the moment
                        // the dialog is confirmed.
                        coordinateActivity.deleteParameter(3, cursor);
                    }
                });


    }

    /**
     * Holds the cached child views of one row and is stored as that row view's tag.
     */
    class GpsParamViewHolder {
        TextView nameView;
        TextView typeView;
        TextView paramView;
        CheckBox showCheck;
    }
}
