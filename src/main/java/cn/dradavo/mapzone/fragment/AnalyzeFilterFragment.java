/*
 * Lets the user choose fields of the template's target table, either as analysis conditions
 * (filterType 1: every non-excluded field, at most 6) or as analysis values (filterType 2: only
 * double or integer fields, at most 3). createView runs loadData, which fills the exclusion list,
 * then the candidate list, then takes the bean's current selection. initViews then binds a list of
 * candidates and a grid of chosen fields. Both adapters and both click handlers share
 * selectedConditions, which holds upper-cased field names. The confirm button stores that list
 * back in the bean and swaps AnalyzeContentFragment into the content area.
 */
package cn.dradavo.mapzone.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.TemplateAnalyzeBean;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRowTypes.FieldType;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.view.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public class AnalyzeFilterFragment extends BaseFragment {
    private View rootView;
    private GridView gridView;
    private ListView listView; // 分析字段list
    private TextView sureButton;


    /**
     * Upper-cased field names of the current choice; after loadData it refers to the list the
     * bean's getter returned, so taps edit that list and the confirm button sets it back on the
     * bean.
     */
    private List<String> selectedConditions = new ArrayList<String>();
    /**
     * Candidate fields in table order; the field list's rows match these positions one to one.
     */
    private ArrayList<FieldDefinition> allFields = new ArrayList<FieldDefinition>();
    /**
     * Held in upper case because loadFieldList compares upper-cased field names against it.
     */
    public ArrayList<String> excludedFields = new ArrayList<String>(); // 排除字段
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // 功能选择
            if (v.getId() == R.id.analyze_filter_fragment_sure) {
                // 选好字段后，跳到AnalyzeContentFragment
                if (templateBean != null) {
                    // Type 1 stores into the conditions and any other type stores into the
                    // analysis fields. If templateBean is null nothing is stored, but the content
                    // fragment is still shown with a null bean.
                    if (filterType == 1) {
                        // 已选择的分析条件传
                        templateBean.setAnalyzeConditions(selectedConditions);
                    } else {
                        // 已选择分析字段传
                        templateBean.setAnalyzeFields(selectedConditions);
                    }
                }
                // Replacing the content container takes this fragment out of the analysis panel;
                // commit schedules the swap rather than running it at once.
                FragmentManager fragManager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = fragManager.beginTransaction();
                AnalyzeContentFragment contentFragment = new AnalyzeContentFragment(activity, templateBean);
                transaction.replace(R.id.analyze_fragment_content_fl, contentFragment);
                transaction.commit();
            }

        }
    };
    private Activity activity;
    private int filterType;// 过滤类型（条件或数据）
    private TemplateAnalyzeBean templateBean;

    /**
     * Takes its inputs as constructor arguments and registers itself with the application payload,
     * which onDestroyTry later applies.
     */
    public AnalyzeFilterFragment(Activity activity, int filterType, TemplateAnalyzeBean templateBean) {
        this.activity = activity;
        this.filterType = filterType;
        this.templateBean = templateBean;
        MapzoneApplication.getInstance().setPayload(this);
    }

    /**
     * Shows the count against the limit on the confirm button, for example "确定(2/6)" when two
     * conditions are chosen.
     */
    private void updateSureText(String conditionText) {
        sureButton.setText("确定(" + conditionText + ")");
    }

    private void loadData() {
        // All three lists are cleared so a repeated createView does not stack duplicates; the
        // exclusions must be filled before loadFieldList, which filters against them.
        selectedConditions.clear();
        excludedFields.clear();
        allFields.clear();
        addExcludedFields();
        loadFieldList();
        // The selection is taken from the bean after the candidates are built, and the getter must
        // return a non-null list because initViews reads its size. For a type other than 1 or 2
        // the cleared list stays in use and no title is set.
        if (filterType == 1) {
            selectedConditions = templateBean.getAnalyzeConditions();
            AnalyzeFragment.titleUpdater.onStatusMessage(3, "分析条件");
        } else if (filterType == 2) {
            selectedConditions = templateBean.getAnalyzeFields();
            AnalyzeFragment.titleUpdater.onStatusMessage(4, "分析内容");
        }

    }

    /**
     * @Title: addExcludedFields
     * @Description: 添加排除的字段
     */
    private void addExcludedFields() {
        // Names are written in upper case because loadFieldList compares each field name,
        // upper-cased, against this list.
        excludedFields.add("PK_UID");
        excludedFields.add("MZLENGTH");
        excludedFields.add("MZAREA");
        excludedFields.add("GEOMETRY");
        excludedFields.add("MZGUID");
        excludedFields.add("EXTBLOB");
        excludedFields.add("OBJECTID");
        excludedFields.add("SHAPE_LENGHT");
        excludedFields.add("SHAPE_AREA");
    }

    /**
     * @Title: loadFieldList
     * @Description: 属性字段集合加载属性字段
     */
    private void loadFieldList() {
        // When the target table is not found, allFields stays empty and the list shows no rows.
        TableDefinition def = DataManager.getInstance().findLayer(templateBean.getTargetTable());
        if (def != null) {
            ArrayList<FieldDefinition> fieldDefinitions = def.getFields();
            // 比对 是否在排除字段中
            int fieldCount = fieldDefinitions.size();
            for (int i = 0; i < fieldCount; i++) {
                FieldDefinition fieldDefinition = fieldDefinitions.get(i);
                String fieldName = fieldDefinition.fieldName;
                // Case is ignored only on the field side: a field named "pk_uid" becomes "PK_UID"
                // and is skipped.
                if (excludedFields.contains(fieldName.toUpperCase())) {
                    continue;
                }
                // Type 1 keeps every remaining field, type 2 keeps only double and integer fields,
                // and any other type keeps none.
                if (filterType == 1) {
                    allFields.add(fieldDefinition);
                } else if (filterType == 2) {
                    // 数据过滤，只过滤数字类型
                    if (fieldDefinition.fieldType == FieldType.FIELD_TYPE_DOUBLE
                            || fieldDefinition.fieldType == FieldType.FIELD_TYPE_INTEGER) {
                        allFields.add(fieldDefinition);
                    }
                }

            }
        }

    }

    private void initViews() {
        gridView = (GridView) rootView.findViewById(R.id.analyze_filter_fragment_gv);
        listView = (ListView) rootView.findViewById(R.id.analyze_filter_fragment_lv);
        View warnTextView = rootView.findViewById(R.id.analyze_filter_fragment_warn_tv);
        // The warning text is shown only when choosing numeric analysis values.
        warnTextView.setVisibility(filterType == 2 ? View.VISIBLE : View.GONE);
        sureButton = (TextView) rootView.findViewById(R.id.analyze_filter_fragment_sure);
        sureButton.setOnClickListener(clickListener);

        //已选择的字段的adapter
        final SelectedGridAdapter selectedAdapter = new SelectedGridAdapter();
        gridView.setAdapter(selectedAdapter);
        final FieldListAdapter fieldlistAdapter = new FieldListAdapter();
        listView.setAdapter(fieldlistAdapter);

        // Sets the starting count, e.g. "0/3" for type 2 with nothing chosen yet.
        int initCount = selectedConditions.size();
        if (filterType == 1) {
            updateSureText(initCount + "/6");
        } else {
            updateSureText(initCount + "/3");
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The row position indexes allFields directly because FieldListAdapter builds its
                // rows from that list in the same order.
                FieldDefinition item = allFields.get(position);
                String alias = item.fieldName;
                // Upper-casing here keeps stored names in the same form the adapters compare
                // against.
                alias = alias.toUpperCase();
                // 存在就删除
                if (selectedConditions.contains(alias)) {
                    // Tapping an already chosen field removes it by value.
                    selectedConditions.remove(alias);
                    String conditionText = "";
                    if (filterType == 1) {
                        conditionText = selectedConditions.size() + "/6";
                    } else {
                        conditionText = selectedConditions.size() + "/3";
                    }
                    updateSureText(conditionText);
                } else {
                    // 不存在就加入
                    if (filterType == 1) {
                        // 最多能选择6个分析条件
                        if (selectedConditions.size() == 6) {
                            DialogUtils.getInstance();
                            DialogUtils.showMessageDialog(activity, "分析条件最多允许选择6个");
                            return;
                        }
                    } else {
                        // 最多能选择3个分析对象
                        if (selectedConditions.size() == 3) {
                            DialogUtils.getInstance();
                            DialogUtils.showMessageDialog(activity, "分析值最多允许选择3个");
                            return;
                        }
                    }
                    selectedConditions.add(alias);
                    String conditionText = "";
                    if (filterType == 1) {
                        conditionText = selectedConditions.size() + "/6";
                    } else {
                        conditionText = selectedConditions.size() + "/3";
                    }
                    updateSureText(conditionText);
                }

                // Both views refresh: the grid shows the chosen names and the list updates each
                // row's selected icon.
                selectedAdapter.notifyDataSetChanged();
                fieldlistAdapter.notifyDataSetChanged();
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Removes by index; grid positions follow selectedConditions order because
                // SelectedGridAdapter reads that list position for position.
                selectedConditions.remove(position);
                String conditionText = "";
                if (filterType == 1) {
                    conditionText = selectedConditions.size() + "/6";
                } else {
                    conditionText = selectedConditions.size() + "/3";
                }
                updateSureText(conditionText);
                selectedAdapter.notifyDataSetChanged();
                fieldlistAdapter.notifyDataSetChanged();
            }
        });

    }

    @Override
    public void onDestroyTry() {
        // Hands this fragment back to the application payload it registered with in the
        // constructor.
        MapzoneApplication.getInstance().applyPayload(this);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.liebiao_analyze_filter_content_fg, container, false);
        // loadData must run before initViews, which reads selectedConditions for the starting
        // count and binds adapters over allFields.
        loadData();
        initViews();
        return rootView;
    }

    /**
     * Picks the selected or normal drawable for a field row's marker.
     */
    private void setItemIcon(ImageView imgview, boolean selected) {
        if (selected) {
            imgview.setImageResource(R.drawable.btn_shortcut_item_selected);
        } else {
            imgview.setImageResource(R.drawable.btn_shortcut_item_normal);
        }
    }

    /**
     * Caches a list row's label and icon in the row's tag so recycled rows skip findViewById.
     */
    class ItemViewHolder {
        private TextView label;
        private ImageView icon;
    }

    class FieldListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Returns zero when the list is null or empty, otherwise its size.
            return (allFields == null || allFields.size() == 0) ? 0 : allFields.size();
        }

        @Override
        public Object getItem(int position) {
            return allFields.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder item;
            if (convertView == null) {
                // A new row is inflated only when there is no recycled view to reuse.
                convertView = View.inflate(activity, R.layout.query_setting_qf_filter_lv_item, null);
                item = new ItemViewHolder();
                item.label = (TextView) convertView.findViewById(R.id.query_setting_qform_lv_item_tv);
                item.icon = (ImageView) convertView.findViewById(R.id.query_setting_qform_lv_item_iv);
                convertView.setTag(item);
            } else {
                item = (ItemViewHolder) convertView.getTag();
            }
            // The label shows the alias name, but selection is checked against the upper-cased
            // field name, the form stored in selectedConditions.
            String alias = allFields.get(position).fieldName;
            item.label.setText(allFields.get(position).aliasName);
            if (selectedConditions.contains(alias.toUpperCase())) {
                // 选择了内容
                setItemIcon(item.icon, true);
            } else {
                setItemIcon(item.icon, false);
            }
            return convertView;
        }
    }

    class SelectedGridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return selectedConditions.size();
        }

        @Override
        public Object getItem(int position) {
            return selectedConditions.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh TextView is built on every call; convertView is not reused.
            TextView textView = new TextView(getContext());
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(activity.getResources().getColor(R.color.default_text_color));
            textView.setPadding(8, 10, 8, 10);
            textView.setBackgroundResource(R.drawable.statistics_filter_show_gv_item_bg);
            textView.setSingleLine(true);
            String alias = selectedConditions.get(position);
            int allFieldsSize = allFields.size();
            // Looks up the alias name for the stored upper-cased field name; if no candidate
            // matches, the cell stays blank.
            for (int i = 0; i < allFieldsSize; i++) {
                if (alias.equals((allFields.get(i).fieldName).toUpperCase())) {
                    textView.setText(allFields.get(i).aliasName);
                    break;
                }
            }
            return textView;
        }

    }
}
