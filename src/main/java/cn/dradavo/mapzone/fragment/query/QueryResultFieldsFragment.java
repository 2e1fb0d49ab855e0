/*
 * Lists every field of one table by alias, with a check mark, and stores which fields the query
 * results should show. The choice is kept in two places that the code keeps in step. One is the
 * table's TableInfo display list and comma-joined definition, rewritten to the advanced-settings
 * file after each change. The other is selectedFields, which the adapter reads to draw check
 * marks. The table name must be set through newInstance before the view is built, because
 * createView loads the table and its fields before making the adapter. Row taps toggle one field;
 * the buttons invert, select all, clear, or open the query content view.
 */
package cn.dradavo.mapzone.fragment.query;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.helper2.FileUtils;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;
import com.draderio.layer.config.TableInfo;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.view.DialogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressLint("ValidFragment")
public class QueryResultFieldsFragment extends BaseFragment {

    /**
     * Key for every DataManager lookup in this fragment; set before createView.
     */
    private String tableName;

    /**
     * Field definitions shown in the list, by position; stays null when no table has that name,
     * and the adapter then reports no rows.
     */
    private ArrayList<FieldDefinition> fieldList;

    // 选择了哪些字段
    private ArrayList<String> selectedFields = new ArrayList<>();

    private View rootView;

    /**
     * Layer looked up once in initData; the adapter reads its TableInfo.
     */
    private TableDefinition table;

    /**
     * Created only when a table name is set; the tap and button handlers redraw through it.
     */
    private FieldsAdapter adapter = null;

    public static QueryResultFieldsFragment newInstance(String tableName){
        QueryResultFieldsFragment fg = new QueryResultFieldsFragment();
        fg.setTableName(tableName);
        return fg;
    }

    /**
     * Holds a row's two views in the row's tag so a recycled row skips the view lookups.
     */
    class ViewHolder {
        private TextView nameView;
        private ImageView checkView;
    }

    /**
     * 初始化界面所需字段数据
     */
    private void initData() {
        // A null result leaves fieldList and table null, which the adapter turns into an empty
        // list.
        table = DataManager.getInstance().getLayerByName(tableName);
        if (table != null) {
            this.fieldList = table.getFields();
        }
    }

    /**
     * 初始化界面控件
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void initView() {
        ListView lv = (ListView) rootView.findViewById(R.id.query_qresult_show_fields_lv);
        TextView fanxuan = (TextView) rootView.findViewById(R.id.query_qresult_show_fields_fanxuan);
        TextView quanxuan = (TextView) rootView.findViewById(R.id.query_qresult_show_fields_quanxuan);
        TextView sure = (TextView) rootView.findViewById(R.id.query_qresult_show_fields_sure);
        TextView clear = (TextView) rootView.findViewById(R.id.query_qresult_show_fields_clear);

        fanxuan.setOnClickListener(clickListener);
        quanxuan.setOnClickListener(clickListener);
        sure.setOnClickListener(clickListener);
        clear.setOnClickListener(clickListener);

        // Without a table name no adapter is set, so the list stays empty.
        if (!TextUtils.isEmpty(tableName)) {
            adapter = new FieldsAdapter();
            lv.setAdapter(adapter);
        }

        // Toggles the tapped field. The limit is checked against the saved definition, not
        // selectedFields: with "A,B,C,D" saved, tapping E only shows the toast, while tapping B
        // removes it and saves "A,C,D".
        lv.setOnItemClickListener(new ItemClickListener() {

            @Override
            public void onItemClickTry(AdapterView<?> parent, View view, int position, long id) {

                String name = fieldList.get(position).fieldName;
                // The saved comma-joined definition decides the branch, and it is read fresh on
                // each tap rather than taken from the adapter.
                String key = DataManager.getInstance().getLayerByName(tableName).getTableInfo().getDisplayFieldDef();
                if (!TextUtils.isEmpty(key)) {// 存有字段
                    List<String> fields = Arrays.asList(key.split(","));
                    ArrayList<String> selects = new ArrayList<>(fields);

                    // 判断字段是否需要反选取消
                    if (selects.contains(name) || selects.contains(name.toUpperCase()) || selects.contains(name.toLowerCase())) {
                        // Removal tries the lower-case, then the upper-case, then the exact name,
                        // because selectedFields may hold a name as stored, as tapped, or
                        // upper-cased by refresh.
                        boolean selected = selectedFields.remove(name.toLowerCase());
                        if (!selected) {
                            selected = selectedFields.remove(name.toUpperCase());
                        }
                        if (!selected) {
                            selectedFields.remove(name);
                        }
                    } else {// 如果没有可以添加
                        // Four saved fields is the cap for taps; select-all and invert write their
                        // lists without this check.
                        if (selects.size() >= 4) {
                            DialogUtils.getInstance().showShortToast(getActivity(), "查询结果只能显示四项，如果要显示当前字段需要将已选择的一个字段取消勾选状态。");
                            return;
                        }
                        selectedFields.add(name);
                    }
                    // 点击item时将选择的结果拼接成字段串
                    String names = "";
                    // Joins in list order, e.g. [A, C] gives "A,C"; an empty list gives "", so the
                    // next tap takes the else branch below.
                    if (selectedFields.size() > 0) {
                        for (int i = 0, l = selectedFields.size(); i < l; i++) {
                            String keyName = selectedFields.get(i);
                            if (TextUtils.isEmpty(names)) {
                                names = keyName;
                            } else {
                                names = names + "," + keyName;
                            }
                        }
                    }
                    name = names;
                } else {
                    // Nothing is saved yet, so the tapped field becomes the only selection and its
                    // name alone is the new definition.
                    selectedFields = new ArrayList<>();
                    selectedFields.add(name);

                }
                // Both the list and the string are set, then the settings file is rewritten; the
                // adapter redraws from selectedFields, which was changed above.
                TableInfo info = DataManager.getInstance().getLayerByName(tableName).getTableInfo();
                info.setDisplayFieldList(selectedFields);
                info.setDisplayFieldDef(name);
                info.saveToPath(FileUtils.getAdvancedSettingsPath());

                adapter.notifyDataSetChanged();
            }
        });

    }

    public void setTableName(String tableName){
        this.tableName = tableName;
    }

    @Override
    public void onCreateTry(Bundle savedInstanceState) {
        super.onCreateTry(savedInstanceState);

    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initData must run before initView, since the adapter's constructor reads table to seed
        // selectedFields.
        rootView = inflater.inflate(R.layout.liebiao_query__qresultshowfields_fg, container, false);
        initData();
        initView();
        return rootView;
    }

    // 修改选中与不选中的对号显示状态
    private void updateCheckIcon(ImageView iv, boolean isSelected) {
        int normalId = R.drawable.btn_shortcut_item_normal;
        int selectedId = R.drawable.btn_shortcut_item_selected;
        iv.setImageResource(isSelected ? selectedId : normalId);
    }
    /**
     * Rows follow fieldList by position; check state comes from the fragment's selectedFields,
     * which the constructor and refresh replace.
     */
    class FieldsAdapter extends BaseAdapter {

        private TableInfo bridge;
        private String tableKeyText;

        /**
         * Seeds selectedFields from the saved definition, keeping names in their stored case; a
         * missing table or an empty definition gives an empty list.
         */
        private FieldsAdapter() {
            bridge = table == null ? null : table.getTableInfo();
            tableKeyText = bridge == null ? null : bridge.getDisplayFieldDef();
            if (!TextUtils.isEmpty(tableKeyText)) {
                List<String> fields = Arrays.asList(tableKeyText.split(","));
                selectedFields = new ArrayList<>(fields);
            } else {
                selectedFields = new ArrayList<>();
            }
        }

        /**
         * Re-reads the definition after a button has saved it, upper-casing it first, so
         * selectedFields then holds upper-case names; getView and the tap handler also test the
         * upper-case form, so matches still hold. Unlike the constructor it expects table to be
         * set.
         */
        private void refresh() {
            bridge = table.getTableInfo();
            tableKeyText = bridge.getDisplayFieldDef();
            if (!TextUtils.isEmpty(tableKeyText)) {
                tableKeyText = tableKeyText.toUpperCase();
                List<String> fields = Arrays.asList(tableKeyText.split(","));
                selectedFields = new ArrayList<>(fields);
            } else {
                selectedFields = new ArrayList<>();
            }
        }

        @Override
        public int getCount() {
            // A null or empty field list gives no rows.
            if (fieldList == null || fieldList.size() == 0) {
                return 0;
            }
            return fieldList.size();
        }

        @Override
        public Object getItem(int position) {
            return fieldList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A new row is inflated only when none is recycled; otherwise its holder comes from
            // the tag.
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.query_setting_qform_lv_item, null);
                viewHolder = new ViewHolder();
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.query_setting_qform_lv_item_tv);
                viewHolder.checkView = (ImageView) convertView.findViewById(R.id.query_setting_qform_lv_item_iv);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            String name = fieldList.get(position).fieldName;
            // The alias is shown, but selection is matched on fieldName.
            viewHolder.nameView.setText(fieldList.get(position).aliasName);
            // Matches the exact name or its all-upper or all-lower form.
            if (selectedFields.contains(name) || selectedFields.contains(name.toUpperCase()) || selectedFields.contains(name.toLowerCase())) {
                updateCheckIcon(viewHolder.checkView, true);
            } else {
                updateCheckIcon(viewHolder.checkView, false);
            }

            return convertView;
        }
    }

    /**
     * One listener serves all four buttons, told apart by view id. Every button except confirm
     * saves the settings file, then calls refresh before notifyDataSetChanged so the check marks
     * follow the saved definition.
     */
    ViewClickListener clickListener = new ViewClickListener() {

        @Override
        public void onClick_try(View view) throws Exception {
            if (view.getId() == R.id.query_qresult_show_fields_fanxuan) {// 反选
                TableInfo info = DataManager.getInstance().getLayerByName(tableName).getTableInfo();
                String fieldNames = info.getDisplayFieldDef();
                // Inverse selection: the new set is every field not in the stored list, compared
                // by exact name or its upper-case form.
                if (!TextUtils.isEmpty(fieldNames)) {// 设置过或者点过一次其他的设置
                    // Example: saved "A,B" with auto-fill fields A, B and C gives "C"; the names
                    // come from buildAutoFillArray, not from the displayed fieldList.
                    List<String> list = Arrays.asList(fieldNames.split(","));
                    ArrayList<String> resList = new ArrayList<>(list);

                    // This local list shadows the fragment's fieldList and holds names only.
                    ArrayList<String> fieldList = new ArrayList<>();
                    String fieldStr = "";
                    ArrayList<FieldDefinition> fieldNameList = info.buildAutoFillArray();
                    for (int i = 0, l = fieldNameList.size(); i < l; i++) {
                        String fieldNameItem = fieldNameList.get(i).fieldName;
                        if (!resList.contains(fieldNameItem) && !resList.contains(fieldNameItem.toUpperCase())) {
                            fieldList.add(fieldNameItem);

                            if (TextUtils.isEmpty(fieldStr)) {
                                fieldStr = fieldNameItem;
                            } else {
                                fieldStr = fieldStr + "," + fieldNameItem;
                            }
                        }
                    }
                    info.setDisplayFieldList(fieldList);
                    info.setDisplayFieldDef(fieldStr);
                    info.saveToPath(FileUtils.getAdvancedSettingsPath());

                    adapter.refresh();
                    adapter.notifyDataSetChanged();
                } else {// 没有设置过
                    ArrayList<String> fieldList = new ArrayList<>();
                    String fieldStr = "";
                    ArrayList<FieldDefinition> fieldNameList = info.buildAutoFillArray();
                    for (int i = 0, l = fieldNameList.size(); i < l; i++) {
                        String fieldNameItem = fieldNameList.get(i).fieldName;
                        fieldList.add(fieldNameItem);

                        if (TextUtils.isEmpty(fieldStr)) {
                            fieldStr = fieldNameItem;
                        } else {
                            fieldStr = fieldStr + "," + fieldNameItem;
                        }
                    }
                    info.setDisplayFieldList(fieldList);
                    info.setDisplayFieldDef(fieldStr);
                    info.saveToPath(FileUtils.getAdvancedSettingsPath());

                    adapter.refresh();
                    adapter.notifyDataSetChanged();
                }
            } else if (view.getId() == R.id.query_qresult_show_fields_quanxuan) {// 全选
                TableInfo info = DataManager.getInstance().getLayerByName(tableName).getTableInfo();
                // Stores every auto-fill field, with no four-field cap.
                ArrayList<String> fieldList = new ArrayList<>();
                String fieldStr = "";
                ArrayList<FieldDefinition> fieldNameList = info.buildAutoFillArray();
                for (int i = 0, l = fieldNameList.size(); i < l; i++) {
                    String fieldNameItem = fieldNameList.get(i).fieldName;
                    fieldList.add(fieldNameItem);

                    if (TextUtils.isEmpty(fieldStr)) {
                        fieldStr = fieldNameItem;
                    } else {
                        fieldStr = fieldStr + "," + fieldNameItem;
                    }
                }
                info.setDisplayFieldList(fieldList);
                info.setDisplayFieldDef(fieldStr);
                info.saveToPath(FileUtils.getAdvancedSettingsPath());

                adapter.refresh();
                adapter.notifyDataSetChanged();
            } else if (view.getId() == R.id.query_qresult_show_fields_sure) {// 确定
                // Swaps the query content view in for this one, then sets QueryFragment's static
                // mode to 4 and reports that mode with the table name to its listener.
                QueryContentFragment fg = QueryContentFragment.newInstance(tableName);
                FragmentTransaction trans = QueryFragment.getSupportFragmentManagerOf(getActivity()).beginTransaction();
                trans.replace(R.id.query_fragment_content_fl, fg);
                trans.commit();
                QueryFragment.mode = 4;
                QueryFragment.modeChangeListener.onStatusUpdate(4, tableName);
            } else if (view.getId() == R.id.query_qresult_show_fields_clear) {// 清空
                TableInfo info = DataManager.getInstance().getLayerByName(tableName).getTableInfo();
                // An empty definition makes the next row tap start a fresh one-field selection.
                info.setDisplayFieldList(new ArrayList<String>());
                info.setDisplayFieldDef("");
                info.saveToPath(FileUtils.getAdvancedSettingsPath());
                adapter.refresh();
                adapter.notifyDataSetChanged();
            }
        }
    };

}
