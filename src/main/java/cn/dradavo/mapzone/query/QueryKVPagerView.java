/*
 * Stacks one KeyValueConditionView per key/value pair of a FieldGroup and joins their filters into
 * a where clause. setData takes the table name from the group code and rebuilds the views. It then
 * runs an OperationTask that calls getFieldCatalog for each dictionary field and reloads every
 * view when the task finishes. The shared dataSource serves a single field: it reads fieldName and
 * fieldValue at call time. setData overwrites both for each pair, so calls made after setData see
 * the last pair. The data source never adds or removes views.
 */
package cn.dradavo.mapzone.query;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.draderio.R;
import com.draderio.dictcache.DictNode;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.rules.model.FieldGroup;
import com.draderio.rules.model.KeyValuePair;
import com.calvira.dradavo.task.OperationCallback;
import com.calvira.dradavo.task.OperationTask;

import java.util.ArrayList;
import java.util.List;

public class QueryKVPagerView extends LinearLayout {

    /**
     * Kept for creating condition views and the loading task.
     */
    private final Context context;
    private String tableName;
    /**
     * 字段名
     */
    public String fieldName;

    /**
     * 关键字值
     */
    public String fieldValue;

    /**
     * Mirrors the child views in the order they were added; clearViews empties both together.
     */
    private ArrayList<KeyValueConditionView> fieldViews = new ArrayList<KeyValueConditionView>();

    public QueryKVPagerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QueryKVPagerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * Runs once dictionary loading ends, so each view can reread its values.
     */
    private void refreshViews() {
        for (KeyValueConditionView f : fieldViews) {
            f.reloadValues();
        }
        invalidate();
    }

    /**
     * Resolves the layer by name through DataManager on every call; nothing is cached here.
     */
    public FieldDefinition findField(String tableName, String fieldName) {
        return DataManager.getInstance().getLayerByName(tableName).getField(fieldName);
    }



    /**
     * doingOperate only calls getFieldCatalog for dictionary fields and discards the results.
     * resultOperate then reloads every view through refreshViews.
     */
    private void loadFieldsAsync(final List<KeyValuePair> entries) {
        OperationTask task = new OperationTask(context, R.string.load_data, false, new OperationCallback() {
            @Override
            public Object doingOperate() {

                for(KeyValuePair value :entries){
                    //取得字段的定义
                    FieldDefinition field = findField(tableName, value.getKey());
                    //如果字段有字典, 就异步装载这个数据
                    if (field.isDictionary()) {
                        DataManager.getInstance().getFieldCatalog(field);
                    }
                }
                return true;
            }

            @Override
            public boolean resultOperate(Context context, Object obj) {
                refreshViews(); //重刷视图
                return false;
            }

            //取消任务时执行的操作
            @Override
            public void resultCancel(Context context) {
            }
        });
        task.execute();
    }

    /**
     * Bound to one field at a time. removeConditionView and addNextCondition always return false,
     * so views cannot change this pager's layout.
     */
    private QueryDataSource dataSource = new QueryDataSource() {

        @Override
        public boolean removeConditionView(AdvancedConditionView v) {
            return false;
        }

        @Override
        public ArrayList<FieldDefinition> getFields() {
            // Without a table or field name, a one-item placeholder list is returned. Otherwise
            // each call replaces cachedFields with a fresh single-item list.
            if (tableName == null || TextUtils.isEmpty(fieldName)) {
                return placeholderOptions();
            }
            FieldDefinition field = findField(tableName, fieldName);
            if (null == field) {
                return placeholderOptions();
            }
            cachedFields = new ArrayList<FieldDefinition>();
            cachedFields.add(field);
            return cachedFields;
        }

        private ArrayList<FieldDefinition> placeholderOptions() {
            ArrayList<FieldDefinition> options = new ArrayList<FieldDefinition>();

            FieldDefinition none = new FieldDefinition();
            none.fieldName = "--字段名--";
            none.aliasName = "--字段名--";
            options.add(0, none);
            return options;
        }

        @Override
        public ArrayList<String> getValueNames(FieldDefinition field) {
            // Distinct values of the field across the whole layer, with an empty filter.
            return DataManager.getInstance().getLayerByName(tableName).queryUniqueValues(field.fieldName, "", false);
        }

        @Override
        public ArrayList<DictNode> getOptions(FieldDefinition field) {
            ArrayList<String> values = getValueNames(field);

            ArrayList<DictNode> all = DataManager.getInstance().getFieldCatalog(field).getAllNodes();  //这个是某个字典的额具体值了

            ArrayList<DictNode> result = new ArrayList<DictNode>();
            // A preset value short-circuits to the single node looked up by that key, so only that
            // value is offered.
            if (!TextUtils.isEmpty(fieldValue)) {
                result.add(
                        DataManager.getInstance()
                                .getFieldCatalog(field)
                                .getNodeByKey(fieldValue)
                );
                return  result;
            }

            // Otherwise each distinct value keeps the catalog nodes with an equal code, in value
            // order. For example, values 01 and 02 against nodes coded 01 and 03 give just the 01
            // node.
            for (String value : values) {
                for (DictNode node : all) {
                    if (value.equals(node.code)) {
                        result.add(node);
                    }
                }
            }
            return result;
        }

        @Override
        public ArrayList<DictNode> filterOptions(FieldDefinition field,
                                                 String filterText) {
            ArrayList<String> values = getValueNames(field);

            ArrayList<DictNode> all = DataManager.getInstance().getFieldCatalog(field).getAllNodes();  //这个是某个字典的额具体值了

            ArrayList<DictNode> result = new ArrayList<DictNode>();
            // Matching is exact equality of code, not a substring test. Empty filter text falls
            // through to the same listing as getOptions.
            if (!TextUtils.isEmpty(filterText)) {
                for (DictNode node : all) {
                    if (filterText.equals(node.code)) {
                        result.add(node);
                    }
                }
                return result;
            }

            for (String value : values) {
                for (DictNode node : all) {
                    if (value.equals(node.code)) {
                        result.add(node);
                    }
                }
            }
            return result;
        }



        @Override
        public void setFieldValue(FieldDefinition field, String value) {
        }

        public ArrayList<FieldDefinition> cachedFields;

        @Override
        public boolean addNextCondition() {
            return false;
        }
    };

    private void clearViews() {
        fieldViews.clear();
        removeAllViews();
    }

    /**
     * 返回查询表达式
     */
    public String getWhereFilter() {
        // 合并查询表达式
        String whereFilter = "";
        // Joins the non-empty filters with " and ". An incomplete view cuts the whole result short
        // to the "填写不完整" marker. " and " is only added once something has already been joined,
        // e.g. "" then "a=1" gives "a=1".
        int size = fieldViews.size();

        for (int i = 0; i < size; i++) {
            KeyValueConditionView conditionView = fieldViews.get(i);
            // 如果某条规则不完整,则返回"填写不完整"
            String filter = conditionView.getFilter();
            if ("填写不完整".equals(filter)) {
                return "填写不完整";
            }
            // 如果表达式不为空, 加上and
            if (!whereFilter.isEmpty() && !filter.isEmpty()) {
                whereFilter += " and ";
            }
            whereFilter += filter;
        }

        return whereFilter;
    }

    /**
     * 装载业务类型, 然后从这个业务类型中加载数据
     *
     * @param nextAction
     */
    public void setData(FieldGroup nextAction) {
        // The group code serves as the table name for every lookup in this view.
        tableName = nextAction.getCode();

        clearViews();
        List<KeyValuePair> entries = nextAction.getEntries();
        // A null entry list counts as empty: no views are added and no loading task starts.
        int size = null==entries ? 0 : entries.size();
        if(size>0){
            for (int i = 0; i < size; i++) {
                KeyValuePair item = entries.get(i);
                this.fieldName = item.getKey();//字段名
                this.fieldValue = item.getValue();//关键字值

                KeyValueConditionView condition = new KeyValueConditionView(context, this, dataSource);
                // bindValue runs while fieldName and fieldValue still hold this pair.
                condition.bindValue(this.fieldName,this.fieldValue);
                addView(condition);
                fieldViews.add(condition);
            }

           // Started only after every view is added, so refreshViews reaches all of them.
           loadFieldsAsync(entries);
        }
        invalidate();
    }
}
