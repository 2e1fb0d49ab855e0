/*
 * Shows a centred popup of sort and grouping choices as six rows with a checkbox each, and a row
 * click leaves exactly that row's box checked. Each show call inflates a fresh view and rebinds
 * the checkbox fields. A row click checks its box through updateChecked and passes the row's id to
 * the SortListener. The chosen id stays in selectedId, so the next popup opens with the same row
 * checked, and setHideCustomGroup only affects popups shown after it.
 */
package main.com.mapzone_utils_camera.photo.view;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.lorvetec_utils_camera.R;
import com.calvira.dradavo.listener.ViewClickListener;

public class SortPopup {

    public interface SortListener {
        void onSortSelected(int id);
    }

    /**
     * Click listeners go on the row layouts, so updateChecked compares ids against the row ids.
     */
    private View createView(final Activity activity) {
        View popupView = View.inflate(activity, R.layout.popup_layout_camera_sort, null);
        popupView.findViewById(R.id.ll_show_photo_group).setOnClickListener(clickListener);
        groupBox = (CheckBox)popupView.findViewById(R.id.cb_show_photo_group);
        LinearLayout layout = (LinearLayout)popupView.findViewById(R.id.ll_show_photo_group_custom);
        groupCustomBox = (CheckBox)popupView.findViewById(R.id.cb_show_photo_group_custom);
        layout.setOnClickListener(clickListener);
        if (hideCustomGroup) {
            layout.setVisibility(View.GONE);
        }
        layout = (LinearLayout)popupView.findViewById(R.id.above_for_time);
        aboveTimeBox = (CheckBox)popupView.findViewById(R.id.above_for_time_cb);
        layout.setOnClickListener(clickListener);
        layout = (LinearLayout)popupView.findViewById(R.id.behind_for_time);
        behindTimeBox = (CheckBox)popupView.findViewById(R.id.behind_for_time_cb);
        layout.setOnClickListener(clickListener);
        layout = (LinearLayout)popupView.findViewById(R.id.above_for_name);
        aboveNameBox = (CheckBox)popupView.findViewById(R.id.above_for_name_cb);
        layout.setOnClickListener(clickListener);
        layout = (LinearLayout)popupView.findViewById(R.id.behind_for_name);
        behindNameBox = (CheckBox)popupView.findViewById(R.id.behind_for_name_cb);
        layout.setOnClickListener(clickListener);
        // Reapplies the previous choice to the freshly inflated boxes; this must follow the
        // findViewById calls above.
        updateChecked(selectedId);
        return popupView;
    }

    /**
     * Unchecks all six boxes before checking the one for the id, so an unknown id such as the
     * initial View.NO_ID leaves every box unchecked.
     */
    private void updateChecked(int id) {
        selectedId = id;
        aboveTimeBox.setChecked(false);
        behindTimeBox.setChecked(false);
        aboveNameBox.setChecked(false);
        behindNameBox.setChecked(false);
        groupCustomBox.setChecked(false);
        groupBox.setChecked(false);

        if (id == R.id.above_for_time) {
            aboveTimeBox.setChecked(true);
        } else if (id == R.id.behind_for_time) {
            behindTimeBox.setChecked(true);
        } else if (id == R.id.above_for_name) {
            aboveNameBox.setChecked(true);
        } else if (id == R.id.behind_for_name) {
            behindNameBox.setChecked(true);
        } else if (id == R.id.ll_show_photo_group) {
            groupBox.setChecked(true);
        } else if (id == R.id.ll_show_photo_group_custom) {
            groupCustomBox.setChecked(true);
        }
    }

    public void show(final Activity activity) {
        View contentView = createView(activity);
        // 260 by 300 dp converted to pixels, e.g. 520 by 600 at density 2.
        int width = Math.round(260 * activity.getResources().getDisplayMetrics().density);
        int height = Math.round(300 * activity.getResources().getDisplayMetrics().density);
        final PopupWindow popupWindow = new PopupWindow(contentView, width, height);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // 使其聚集
        popupWindow.setFocusable(true);
        // 设置允许在外点击消失
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // 点击外面的控件也可以使得PopUpWindow dismiss
        popupWindow.setOutsideTouchable(true);
        //以屏幕中间为位置开始显示popupWindow
        popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    private CheckBox aboveTimeBox;

    private CheckBox behindTimeBox;

    private CheckBox aboveNameBox;

    private CheckBox behindNameBox;

    private CheckBox groupBox;

    private CheckBox groupCustomBox;

    private SortListener listener;

    /**
     * Updates the checkboxes before notifying, so the popup already shows the choice when the
     * listener runs.
     */
    private ViewClickListener clickListener = new ViewClickListener() {
        @Override
        public void onClick_try(View view) {
            int id = view.getId();
            updateChecked(id);
            if (listener != null) {
                listener.onSortSelected(id);
            }
        }
    };

    private boolean hideCustomGroup = false;

    private int selectedId = View.NO_ID;

    /**
     * A null listener is accepted; clicks then only update the checkboxes.
     */
    public SortPopup(SortListener listener) {
        this.listener = listener;
    }

    public void setHideCustomGroup(boolean hide) {
        this.hideCustomGroup = hide;
    }
}
