/*
 * Bottom-anchored dialog that lets the user pick one of three fixed coordinate display formats and
 * reports the pick through a callback. The caller sets the current format id and the callback
 * before the view is created. onCreateView inflates the layout, wires the save and cancel buttons
 * and fills the list, preselecting the item whose id equals the stored format. onStart then places
 * the window at the bottom at full width. Save sends the adapter's selected item to the callback
 * and dismisses, while cancel only dismisses.
 */
package cn.dradavo.mapzone.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.SelectableTitleAdapter;

import com.lorvetec.common.form2.AssetReader;
import com.calvira.dradavo.common.ViewCallback;

import java.util.ArrayList;
import java.util.List;

public class LocationFormatFragment extends DialogFragment {
    private SelectableTitleAdapter adapter;
    private ViewCallback<SelectableTitleAdapter.ZoneTitleItem> callback;
    /**
     * Read once when the list is built; only ids 1, 2 and 3 match an item, so any other value,
     * including 0 when setFormatType is never called, passes null as the initial selection.
     */
    private int formatType;
    /**
     * Shared by both buttons and dispatched on the clicked view's id; any other id is ignored.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_save_button_select_location_format_dialog:
                    save();
                    break;
                case R.id.btn_cancel_button_select_location_format_dialog:
                    cancel();
                    break;

                default:
                    break;
            }
        }
    };

    private void cancel() {
        dismiss();
    }

    /**
     * The callback gets a null view and position 0, with the current selection as the item; with
     * no callback the dialog still dismisses.
     */
    private void save() {
        if (callback != null) {
            callback.onEvent(null, 0, adapter.getSelected());
        }
        dismiss();
    }

    private void initView(View rootView) {
        View mBtnSave = rootView.findViewById(R.id.btn_save_button_select_location_format_dialog);
        View mBtnCancel = rootView.findViewById(R.id.btn_cancel_button_select_location_format_dialog);
        RecyclerView mZoneListRv = rootView.findViewById(R.id.rv_list_select_location_format_dialog);

        mBtnSave.setOnClickListener(clickListener);
        mBtnCancel.setOnClickListener(clickListener);
        setupRecyclerView(mZoneListRv);
    }

    private void setupRecyclerView(RecyclerView rv) {
        Context mainContext = rv.getContext();
        DividerItemDecoration itemDecor = new DividerItemDecoration(mainContext, DividerItemDecoration.VERTICAL);
        itemDecor.setDrawable(mainContext.getResources().getDrawable(R.drawable.inset_recyclerview_divider));
        rv.addItemDecoration(itemDecor);

        rv.setLayoutManager(new LinearLayoutManager(mainContext));
        List<SelectableTitleAdapter.ZoneTitleItem> formatList = buildFormatList();

        adapter = new SelectableTitleAdapter(mainContext, formatList);
        // formatType must be set before the view is created, because it is read here and not
        // again.
        SelectableTitleAdapter.ZoneTitleItem defaultFormat = findSelectedFormat(formatList, formatType);
        adapter.setSelected(defaultFormat);
        rv.setAdapter(adapter);
    }

    /**
     * Linear search by id that returns the first match or null; for example, formatType 2 returns
     * the DD°MM.MMMMM′ item.
     */
    private SelectableTitleAdapter.ZoneTitleItem findSelectedFormat(List<SelectableTitleAdapter.ZoneTitleItem> formatList, int formatType) {
        for (SelectableTitleAdapter.ZoneTitleItem item : formatList) {
            if (item.id == formatType) {
                return item;
            }
        }
        return null;
    }

    /**
     * Ids 1 to 3 are the values matched against formatType and later handed back through the
     * callback.
     */
    private List<SelectableTitleAdapter.ZoneTitleItem> buildFormatList() {
        List<SelectableTitleAdapter.ZoneTitleItem> formatList = new ArrayList<>();
        formatList.add(new SelectableTitleAdapter.ZoneTitleItem(1, "DD.DDDDDDD°"));
        formatList.add(new SelectableTitleAdapter.ZoneTitleItem(2, "DD°MM.MMMMM′"));
        formatList.add(new SelectableTitleAdapter.ZoneTitleItem(3, "DD°MM′SS.SSS″"));
        return formatList;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the bottom placement and size are reapplied each time the dialog
        // becomes visible.
        setupWindow();
    }

    // Shows the dialog as a full-width, transparent panel at the bottom of the screen
    private void setupWindow() {
        Dialog dialog = getDialog();
        // getDialog returns null when the fragment is not shown as a dialog, and there is then no
        // window to adjust.
        if (null == dialog) {
            return;
        }

        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Full width but a fixed height, computed by AssetReader.dpToPx from 320 for the current
        // context.
        lp.height = AssetReader.dpToPx(getContext(), 320);
        window.setAttributes(lp);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_select_location_format_type_layout, container, false);
        initView(mainView);
        return mainView;
    }

    public void setCallback(ViewCallback<SelectableTitleAdapter.ZoneTitleItem> callback) {
        this.callback = callback;
    }

    public void setFormatType(int formatType) {
        this.formatType = formatType;
    }
}
