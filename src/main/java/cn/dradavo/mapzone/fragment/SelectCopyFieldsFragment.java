/*
 * Shows a side panel that lists a layer's fields with check marks, used to choose which copied
 * attributes to paste. The factory methods store the chosen field names, a feature reference that
 * supplies the layer name and table, a paste callback and optionally a fixed field list.
 * createView then builds the list adapter, pre-checks the stored names and registers the fragment
 * with the application payload. The buttons close the panel, invert or check all entries, or hand
 * the checked keys to the paste callback, while show and close add or remove the fragment in the
 * sidebar container and toggle its visibility.
 */
package cn.dradavo.mapzone.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.SelectCopyFieldsAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.helper.CopyAttributesBiz;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MzLog;

import java.util.ArrayList;
import java.util.List;

public class SelectCopyFieldsFragment extends BaseFragment {
    /**
     * Set once onDestroyTry has run and cleared again in onResumeTry; read through isDestroyed.
     */
    private boolean destroyed = false;
    /**
     * The feature reference must be non-null before the view is created, because initView and
     * getItems call it.
     */
    public static SelectCopyFieldsFragment newInstance(List<String> fieldNames, CopyAttributesBiz.FeatureRef selectListener, CopyAttributesBiz.PasteFieldsCallback pasteListener) {
        SelectCopyFieldsFragment selectCopyFieldsFragment = new SelectCopyFieldsFragment();
        selectCopyFieldsFragment.setFieldNames(fieldNames);
        selectCopyFieldsFragment.setSelectListener(selectListener);
        selectCopyFieldsFragment.setPasteListener(pasteListener);
        return selectCopyFieldsFragment;
    }

    /**
     * Optional fixed field list; when it is non-empty it replaces the layer's visible fields.
     */
    private List<FieldDefinition> presetItems;

    private void setPresetItems(List<FieldDefinition> presetItems) {
        this.presetItems = presetItems;
    }

    /**
     * 选中的字段
     */
    private List<String> fieldNames;
    private CopyAttributesBiz.FeatureRef selectListener;
    private CopyAttributesBiz.PasteFieldsCallback pasteListener;
    private SelectCopyFieldsAdapter adapter;

    public void setFieldNames(List<String> fieldNames) {
        this.fieldNames = fieldNames;
    }

    public static SelectCopyFieldsFragment newInstanceWithItems(List<String> fieldNames, CopyAttributesBiz.FeatureRef selectListener, CopyAttributesBiz.PasteFieldsCallback pasteListener, List<FieldDefinition> items) {
        SelectCopyFieldsFragment selectCopyFieldsFragment = new SelectCopyFieldsFragment();
        selectCopyFieldsFragment.setFieldNames(fieldNames);
        selectCopyFieldsFragment.setSelectListener(selectListener);
        selectCopyFieldsFragment.setPasteListener(pasteListener);
        selectCopyFieldsFragment.setPresetItems(items);
        return selectCopyFieldsFragment;
    }

    public void setSelectListener(CopyAttributesBiz.FeatureRef listener) {
        this.selectListener = listener;
    }

    public void setPasteListener(CopyAttributesBiz.PasteFieldsCallback listener) {
        this.pasteListener = listener;
    }


    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout parameters from the XML are not applied
        // here.
        View view = inflater.inflate(R.layout.fragment_copy_fields_layout, null);
        setActionInfo2("选择字段属性粘贴");
        initView(view);

       // Registers this fragment with the application on creation; onDestroyTry passes it to
       // applyPayload before the base teardown.
       MapzoneApplication.getInstance().setPayload(this);
        MzLog.logDebug("SelectCopyFieldsFragment，选择字段属性粘贴");
        return view;
    }

    @Override
    public void onDestroyTry() throws Exception {
       MapzoneApplication.getInstance().applyPayload(this);
        super.onDestroyTry();
        // Set after super.onDestroyTry, so isDestroyed still returns false while the base teardown
        // runs.
        destroyed = true;
    }

    @Override
    public void onResumeTry() throws Exception {
        super.onResumeTry();
        destroyed = false;
    }


    public boolean isDestroyed(){
        return destroyed;
    }



    /**
     * 初始化控件
     *
     * @param v
     */
    private void initView(View v) {
        int[] btnIds = new int[]{
                R.id.btn_back_select_copy_fields_fragment,
                R.id.btn_invert_select_copy_fields_fragment,
                R.id.btn_check_all_select_copy_fields_fragment,
                R.id.btn_paste_select_copy_fields_fragment};

        // Each of these ids must exist in the layout, since the findViewById result is used
        // without a null check.
        for (int btnId : btnIds) {
            View btn = v.findViewById(btnId);
            btn.setOnClickListener(clickListener);
        }

        ListView lv = (ListView) v.findViewById(R.id.lv_list_select_copy_fields_fragment);//控件

        List<FieldDefinition> items = getItems();
        // The table from the feature reference goes to the adapter together with the items chosen
        // by getItems.
        adapter = new SelectCopyFieldsAdapter(getContext(), items, selectListener.getTable());
        // Fields whose keys appear in fieldNames start checked.
        adapter.checkKeys(fieldNames);
        lv.setAdapter(adapter);
    }


    /**
     * 关闭右侧面板
     */
    private void closeFragment() {
        close();
    }

    /**
     * 全选
     */
    private void checkAll() {
        adapter.checkAll();
    }

    /**
     * Returns presetItems when it holds at least one entry. Otherwise it looks up the layer by
     * name in DataManager and returns its visible fields, or a new empty list when the layer is
     * unknown. An empty preset list therefore falls through to the layer lookup.
     */
    private List<FieldDefinition> getItems() {
        if (presetItems != null && presetItems.size() > 0) {
            return presetItems;
        }

        String layerName = selectListener.getLayerName();
        DataManager datamanager = DataManager.getInstance();
        TableDefinition layerDefine = datamanager.findLayer(layerName);
        if (layerDefine != null) {
            return layerDefine.getVisibleFields();
        } else {
            return new ArrayList<FieldDefinition>();
        }
    }

    private ViewClickListener clickListener = new ViewClickListener() {
        @Override
        public void onClick_try(View view) throws Exception {
            int id = view.getId();
            switch (id) {
                case R.id.btn_back_select_copy_fields_fragment:
                    closeFragment();
                    break;
                case R.id.btn_invert_select_copy_fields_fragment:
                    invertSelection();
                    break;
                case R.id.btn_check_all_select_copy_fields_fragment:
                    checkAll();
                    break;
                case R.id.btn_paste_select_copy_fields_fragment:
                    pasteSelection();
                    break;
            }
        }
    };


    /**
     * 反选
     */
    private void invertSelection() {
        adapter.toggleAll();
    }


    /**
     * Passes the adapter's checked keys to the paste callback and does nothing when no callback
     * was set; the panel stays open either way.
     */
    private void pasteSelection() {
        if (pasteListener != null) {
            pasteListener.onFieldsSelected(adapter.getCheckedKeys());
        }
    }


    /**
     * close this fragment.
     */
    public void close() {
        // When the fragment is detached there is no activity, so close does nothing; otherwise the
        // fragment is removed and the sidebar container hidden.
        FragmentActivity act = getActivity();
        if (act != null) {
            FragmentManager fragmentManager = act.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(this);
            fragmentTransaction.commit();
            act.findViewById(R.id.fl_layout_sidebar_form).setVisibility(View.GONE);
        }
    }


    /**
     * 数据源渲染到主界面
     * 父布局地址为：R.id.fl_layout_sidebar_form
     *
     * @param fa   FragmentActivity
     */
    public void show(FragmentActivity fa) {
        FragmentManager fragmentManager = fa.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The fragment is placed into R.id.fl_layout_sidebar_form, replacing whatever that
        // container holds, and the container is shown; close hides it again.
        fragmentTransaction.replace(R.id.fl_layout_sidebar_form, this);
        fragmentTransaction.commit();
        // The container is made visible right after commit, which only schedules the transaction.
        fa.findViewById(R.id.fl_layout_sidebar_form).setVisibility(View.VISIBLE);
    }
}
