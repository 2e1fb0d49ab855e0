/*
 * Bottom-anchored dialog that lists three coordinate display formats and reports the chosen one.
 * The caller may set the preselected format id and a confirm listener before showing it.
 * onCreateView wires the Save and Cancel buttons to one click listener and fills the list. The
 * list's selection starts from selectedIndex, and onStart sizes the window. Save passes the
 * adapter's current selection to the listener and closes, and Cancel just closes.
 */
package cn.dradavo.mzldtmodule.fragment;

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

import cn.dradavo.mzldtmodule.R;
import cn.dradavo.mzldtmodule.adapter.TitleSelectAdapter;

import com.lorvetec.common.form2.AssetReader;
import com.calvira.dradavo.common.ViewCallback;

import java.util.ArrayList;
import java.util.List;

public class CoordinateFormatDialogFragment extends DialogFragment {

    private TitleSelectAdapter formatAdapter;

    /**
     * Holds a format item id (1 to 3 in createFormatItems), not a list position; the default 0
     * matches no item.
     */
    private int selectedIndex;
    /**
     * Optional; when null, Save still closes the dialog without reporting anything.
     */
    private ViewCallback<TitleSelectAdapter.ZoneItem> onConfirmListener;

    public CoordinateFormatDialogFragment() {
    }


    private void initView(View rootView) {
        View btn_save_button_select_location_format_dialog = rootView.findViewById(R.id.btn_save_button_select_location_format_dialog);
        View btn_cancel_button_select_location_format_dialog = rootView.findViewById(R.id.btn_cancel_button_select_location_format_dialog);
        RecyclerView rv_list_select_location_format_dialog = rootView.findViewById(R.id.rv_list_select_location_format_dialog);
        btn_save_button_select_location_format_dialog.setOnClickListener(itemClickListener);
        btn_cancel_button_select_location_format_dialog.setOnClickListener(itemClickListener);
        initRecycler(rv_list_select_location_format_dialog);
    }


    /**
     * A field initializer, so it is assigned during construction and is already set when initView
     * attaches it in onCreateView.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_save_button_select_location_format_dialog) {
                confirmSelection();
            } else if (id == R.id.btn_cancel_button_select_location_format_dialog) {
                dismissDialog();
            }
        }
    };
    private void dismissDialog() {
        dismiss();
    }

    /**
     * Ids 1, 2 and 3 stand for decimal degrees, degrees with decimal minutes, and
     * degrees-minutes-seconds; findFormat matches selectedIndex against these ids.
     */
    private List<TitleSelectAdapter.ZoneItem> createFormatItems() {
        List<TitleSelectAdapter.ZoneItem> dataList = new ArrayList<>();
        dataList.add(new TitleSelectAdapter.ZoneItem(1, "DD.DDDDDDD°"));
        dataList.add(new TitleSelectAdapter.ZoneItem(2, "DD°MM.MMMMM′"));
        dataList.add(new TitleSelectAdapter.ZoneItem(3, "DD°MM′SS.SSS″"));
        return dataList;
    }

    private void configureWindow() {
        Dialog dialog = getDialog();
        // Returns early when there is no dialog, such as when the fragment is used without being
        // shown as a dialog.
        if (dialog == null)
            return;
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        // Clearing the decor view padding together with MATCH_PARENT width lets the panel span the
        // full screen width.
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams windowAttributes = window.getAttributes();
        windowAttributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // Fixed height of 320 dp, converted to pixels for the current display.
        windowAttributes.height = AssetReader.dpToPx(getContext(), 320);
        window.setAttributes(windowAttributes);
    }

    private void confirmSelection() {
        if (onConfirmListener != null) {
            // The first two callback arguments are always null and 0; only the third, the
            // adapter's selected item, carries data.
            onConfirmListener.onEvent(null, 0, formatAdapter.getSelected());
        }
        // Runs whether or not a listener is set, so Save always closes the dialog.
        dismissDialog();
    }

    /**
     * Must be called before the view is created, because initRecycler reads it only once, while
     * onCreateView runs.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_select_location_format_type_layout, container, false);
        initView(rootView);
        return rootView;
    }


    @Override
    public void onStart() {
        super.onStart();
        configureWindow();
    }

    public void setOnConfirmListener(ViewCallback<TitleSelectAdapter.ZoneItem> onConfirmListener) {
        this.onConfirmListener = onConfirmListener;
    }

    private void initRecycler(RecyclerView recyclerView) {
        Context context = recyclerView.getContext();
        DividerItemDecoration itemDecoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(context.getResources().getDrawable(R.drawable.inset_recyclerview_divider));
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        List<TitleSelectAdapter.ZoneItem> items = createFormatItems();
        formatAdapter = new TitleSelectAdapter(context, items);
        // E.g. selectedIndex 2 picks "DD°MM.MMMMM′"; left at 0 it finds nothing and setSelected
        // receives null.
        TitleSelectAdapter.ZoneItem selectedType = findFormat(items, selectedIndex);
        formatAdapter.setSelected(selectedType);
        recyclerView.setAdapter(formatAdapter);
    }

    /**
     * Linear scan returning the first item whose id equals index, or null when none does.
     */
    private TitleSelectAdapter.ZoneItem findFormat(List<TitleSelectAdapter.ZoneItem> formatItems, int index) {
        TitleSelectAdapter.ZoneItem selectedType = null;
        for (TitleSelectAdapter.ZoneItem type : formatItems) {
            if (type.id == index) {
                selectedType = type;
                break;
            }
        }
        return selectedType;
    }
}
