/*
 * Popup of two radio groups for choosing length and area units. The constructor receives the
 * current units as codes, checks the matching buttons, and only then attaches change listeners.
 * Picking a different button reports the new code and a unit-type flag to the optional listener,
 * then closes the popup. It is shown with its right edge aligned to the anchor's.
 */
package cn.dradavo.mapzone.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RadioGroup;

import cn.dradavo.mapzone.R;

public class MeasureSettingPopup extends PopupWindow {
    private Context context;
    private View anchorView;
    private float density;
    private int popupWidth;
    private int popupHeight;
    private int areaUnit;
    private int lengthUnit;
    private OnSettingChangedListener listener;


    public interface OnSettingChangedListener {
        //0=长度单位改变
        //1=面积单位改变
        void onSettingChanged(int unitType, int value);
    }

    public MeasureSettingPopup(Context context, View anchorview, int areaUnit, int lengthUnit) {
        this.context = context;
        this.anchorView = anchorview;
        density = context.getResources().getDisplayMetrics().density;

        // The dimension value is already in pixels, so it is used without further scaling.
        popupWidth = context.getResources().getDimensionPixelSize(R.dimen.measure_setting_container_width);
        // Fixed 200 dp height, e.g. 600 px at density 3.
        popupHeight = (int) (200 * density);

        this.areaUnit = areaUnit;
        this.lengthUnit = lengthUnit;

        setWidth(popupWidth); // 设置PopupWindow的外部宽
        setHeight(popupHeight); // 该设置用于指定显示的实际高度
        setFocusable(true); // 得到焦点
        setOutsideTouchable(false); // 外部是否触摸
        setBackgroundDrawable(new BitmapDrawable());
        View contentView = createContentView();
        setContentView(contentView);
    }

    private int checkedLength;
    private int checkedArea;


    /**
     * Maps area codes 0, 1, 2 and length codes 0, 1 to button ids; any other code leaves the field
     * at its default 0.
     */
    private void bindRadioGroups(View view) {
        switch (this.areaUnit) {
            case 0:
                checkedArea = R.id.measure_setting_mm;
                break;
            case 1:
                checkedArea = R.id.measure_setting_mu;
                break;
            case 2:
                checkedArea = R.id.measure_setting_g;
                break;
        }
        switch (this.lengthUnit) {
            case 0:
                checkedLength = R.id.measure_setting_m;
                break;
            case 1:
                checkedLength = R.id.measure_setting_k;
                break;
        }
        RadioGroup measure_setting_length = (RadioGroup) view.findViewById(R.id.measure_setting_length);
        // check runs before the listener is attached, so the initial selection fires no callback
        // and does not close the popup.
        measure_setting_length.check(checkedLength);
        measure_setting_length.setOnCheckedChangeListener(lengthChangeListener);

        RadioGroup measure_setting_area = (RadioGroup) view.findViewById(R.id.measure_setting_area);
        measure_setting_area.check(checkedArea);
        measure_setting_area.setOnCheckedChangeListener(areaChangeListener);

    }

    private RadioGroup.OnCheckedChangeListener lengthChangeListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Nothing is reported when the id is already the recorded choice.
            if (checkedId == checkedLength) return;
            int value = 0;
            // Length code is 1 for measure_setting_k and 0 for any other id.
            if (checkedId == R.id.measure_setting_k) value = 1;
            checkedLength = checkedId;
            // Reports unit type 0 with the new code, then closes; checkedLength is updated first
            // so a later repeat of this id is ignored.
            if (listener != null) listener.onSettingChanged(0, value);
            dismiss();
        }
    };

    private RadioGroup.OnCheckedChangeListener areaChangeListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId == checkedArea) return;
            int value = 0;
            // Area codes: measure_setting_mu gives 1, measure_setting_g gives 2, anything else 0,
            // mirroring bindRadioGroups.
            if (checkedId == R.id.measure_setting_mu) value = 1;
            else if (checkedId == R.id.measure_setting_g) value = 2;
            checkedArea = checkedId;
            if (listener != null) listener.onSettingChanged(1, value);
            dismiss();
        }
    };


    private View createContentView() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.measure_setting, null);

        bindRadioGroups(view);


        return view;
    }

    public void showAtAnchor() {
        // x offset = anchor width − popupWidth lines up the right edges, e.g. 200 − 500 = −300 px;
        // y adds the uintsetting_pop_space gap below the anchor.
        showAsDropDown(anchorView, anchorView.getWidth() - popupWidth, context.getResources().getDimensionPixelSize(R.dimen.uintsetting_pop_space));
    }

    /**
     * May be null; both change listeners check for null before calling.
     */
    public void setListener(OnSettingChangedListener listener) {
        this.listener = listener;
    }
}
