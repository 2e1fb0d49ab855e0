/*
 * Holds a vertical list of AdvancedConditionView rows for one table and builds a where filter from
 * them. setTableName starts a new DataRow, drops all rows, and adds either the preset condition
 * names once or a single blank row. Rows reach back through dataSource to get field lists,
 * distinct values and dictionary options, to record chosen values in tableInfo, and to add or
 * remove rows. getWhereFilter groups rows on the same field, joins each group with or inside
 * brackets, and joins the groups with and.
 */
package cn.dradavo.mapzone.query;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.draderio.action.BusinessAction;
import com.draderio.dictcache.DictNode;
import com.draderio.dictcache.DictTree;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.FieldDefinition;

import java.util.ArrayList;

/**
 * 字段值查询的视图
 */
public class QueryPagerView extends LinearLayout {

    private final Context context;
    /**
     * 预设的条件
     */
    private String[] conditionNames = null;

    /**
     * 表名 名称
     */
    private String tableName;

    /**
     * 表的数据行
     */
    private DataRow tableInfo;

    /**
     * Kept in display order and in step with the child views; the last entry is the newest row.
     */
    private ArrayList<AdvancedConditionView> conditionViews = new ArrayList<AdvancedConditionView>();

    public QueryPagerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QueryPagerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * 清除所有的视图
     */
    private void clearConditions() {
        conditionViews.clear();
        removeAllViews();
    }

    /**
     * 添加一个字段值的视图对象，增加一个默认的
     * @return
     */
    public boolean addNextCondition() {
        return addConditionView(tableName, null);
    }

    /**
     * Rejects a null or empty table name. The row that was last until now is switched to action
     * type 2 before the new row is appended behind it.
     */
    private boolean addConditionView(String tableName, String conditionName) {
        if (TextUtils.isEmpty(tableName)){
            return false;
        }
        AdvancedConditionView v = createConditionView(conditionName);
        addView(v);
        if (conditionViews.size()>0) {
            //将最后一个设置为跟随状态
            AdvancedConditionView lastView = conditionViews.get(conditionViews.size() - 1);
            lastView.setActionType(2);
        }
        conditionViews.add(v);

        return true;
    }

    /**
     * 创建一个条件视图
     *
     * @param conditionName
     * @return
     */
    protected AdvancedConditionView createConditionView(String conditionName) {
        // Each row gets this pager's dataSource and then applyCondition with the given name, which
        // is null for a blank row from addNextCondition.
        AdvancedConditionView view = new AdvancedConditionView(context, this, dataSource);
        view.applyCondition(conditionName);
        return view;
    }

    public void setConditions(String[] conditionNames) {
        this.conditionNames = conditionNames;
    }

    /**
     * 装载表所有的字段, 然后从这个表所有的值中加载数据
     * @param tableName
     */
    public void setTableName(String tableName) {
        this.tableName = tableName;
        // A new DataRow drops the values recorded for the previous table.
        tableInfo = new DataRow(tableName);
        clearConditions();
        if (conditionNames != null) {
            addConditions(conditionNames);
            conditionNames = null;
        } else {
            addNextCondition();
        }
        invalidate();
    }

    /**
     * 返回查询表达式
     * 规则1  同一个字段的多个字段值用or连接
     * 规则2  不同字段用and连接
     */
    public String getWhereFilter() {
        // Works on a copy, so dropping the trailing blank condition does not remove it from
        // conditionViews.
        ArrayList<AdvancedConditionView> conditions = new ArrayList<AdvancedConditionView>();
        conditions.addAll(conditionViews);
        //去掉可能的空条件
        int size = conditions.size();
        // Only the last condition is dropped when its field is empty. An empty list gives an empty filter,
        // and empty fields earlier in the list stay in.
        if (size > 0 && (conditions.get(size - 1).getFieldName() == null || TextUtils.isEmpty(conditions.get(size - 1).getFieldName()))) {
            conditions.remove(size - 1);
        }
        //重新赋值
        size = conditions.size();
        //按字段名排列后的条件
        ArrayList<AdvancedConditionView> conditions1=new ArrayList<AdvancedConditionView>();
        //一到两个条件时保持原顺序
        if(size==1||size==2){
            conditions1.addAll(conditions);
        }
        //多个条件时把相同字段的条件排在一起
        if(size>2){
            //以配置的第一个条件为基准
            conditions1.add(conditions.get(0));
            // 相同字段的在一起
            for(int i=1;i<size;i++){
                AdvancedConditionView current = conditions.get(i);
                boolean theHave=false;
                String filedevanluse=current.getFieldName();
                int yuanzhua=0;
                //只有一个基准条件时直接追加
                if(conditions1.size()==1){
                    conditions1.add(current);
                    continue;
                }
                // Searches the conditions placed so far for the first one with the same field. A
                // match inserts the current condition right after it, so a group stays together
                // but later members land before earlier ones. For example, fields A, B, A, A come
                // out as A1, A3, A2, B.
                for(int n=0;n<conditions1.size();n++){
                    AdvancedConditionView each = conditions1.get(n);
                    String eveFie=each.getFieldName();
                    if(filedevanluse.equals(eveFie)) {
                        theHave = true;
                        yuanzhua = n;
                        break;
                    }
                }
                if(theHave){
                    //插在第一个相同字段的条件之后
                    conditions1.add((yuanzhua+1),current);
                }else{
                    //追加到末尾
                    conditions1.add(current);
                }
            }
        }

        // Each condition opens a bracket with or when the next has the same field, closes it when
        // the previous has the same field, and otherwise joins with and. For example, fields A, A,
        // B give " ( fA1 or fA2)  and  fB".
        String whereFilter = "";
        for(int i=0;i<size;i++){
            AdvancedConditionView conditionView = conditions1.get(i);

            //同一个字段的多个条件用or连接
            String filter = conditionView.getFilter();
            // The first incomplete condition, in grouped order, aborts with the marker
            // QueryFragment checks for.
            if ("填写不完整".equals(filter)) {
                return "填写不完整";
            }
            // A lone condition is used as is, without brackets.
            if(size>1){

                if(i==0){
                    //第一个
                    AdvancedConditionView nextConditionView = conditions1.get(1);
                    if (conditionView.getFieldName().equals(nextConditionView.getFieldName())) {
                        // Assignment rather than append, because whereFilter is still empty at the
                        // first condition.
                        whereFilter = " ( " + filter + " or ";
                    }else{
                        whereFilter = filter + " and ";
                    }

                }else if(i==size-1){
                    // 最后一个
                    AdvancedConditionView beforeConditionView = conditions1.get(i - 1);
                    String fronField1 = beforeConditionView.getFieldName();
                    String currentField2 = conditions1.get(i).getFieldName();
                    if (fronField1.equals(currentField2)) {
                        whereFilter += filter + ")";
                    }else{
                        whereFilter += " " +filter;
                    }
                }else{
                    AdvancedConditionView beforeConditionView = conditions1.get(i - 1);
                    String fronField1 = beforeConditionView.getFieldName();
                    String currentField2 = conditions1.get(i).getFieldName();
                    AdvancedConditionView nextConditionView = conditions1.get(i + 1);
                    String nextField3 = nextConditionView.getFieldName();

                    //上一个和本个        本个和下一个 的关系
                    if(fronField1.equals(currentField2)&&!currentField2.equals(nextField3)){
                        whereFilter += filter + ")  and ";
                    }else if(fronField1.equals(currentField2)&&currentField2.equals(nextField3)){
                        whereFilter += " " + filter + " or ";
                    }else if(!fronField1.equals(currentField2)&&currentField2.equals(nextField3)){
                        whereFilter += " ( " + filter + " or ";
                    }else if(!fronField1.equals(currentField2)&&!currentField2.equals(nextField3)){
                        whereFilter += filter + " and ";
                    }
                }

            }else{
                whereFilter+=filter;
            }
        }
        return whereFilter;
    }

    /**
     * Adds one row per name. While no table name is set, addConditionView returns false and the
     * names are skipped.
     */
    public void addConditions(String[] values) {
        if (values == null || values.length == 0) {
            return;
        }
        for (int i = 0; i < values.length; i++) {
            addConditionView(tableName, values[i]);
        }
    }


    /**
     * 拼接起来一个字符串
     */
    @Override
    public String toString(){
        String resultValue="";
        int size = conditionViews.size();
        for (int i = 0; i < size; i++) {
            AdvancedConditionView conditionView = conditionViews.get(i);
            // 如果某条规则不完整,则跳过
            String filter = conditionView.toString();
            if ("填写不完整".equals(filter)) {
                continue;
            }
            // 如果表达式不为空, 加上逗号
            if (i != 0 && !filter.isEmpty()) {
                resultValue += " , ";
            }
            resultValue += filter;
        }
        return resultValue;
    }

    /**
     *请求数据的源
     */
    private QueryDataSource dataSource = new QueryDataSource() {

        // Removes the row from both the list and the layout. For a view this pager does not own,
        // nothing changes and false is returned.
        @Override
        public boolean removeConditionView(AdvancedConditionView v) {
            if (conditionViews.contains(v)) {
                conditionViews.remove(v);
                QueryPagerView.this.removeView(v);
                return true;
            }
            return false;
        }

        @Override
        public ArrayList<FieldDefinition> getFields() {
            ArrayList<FieldDefinition> list = new ArrayList<FieldDefinition>();
            // Without a table, only the placeholder entry is offered.
            if(null==tableName){
                FieldDefinition none = new FieldDefinition();
                none.fieldName = "--字段名--";
                none.aliasName = "--字段名--";
                list.add(0, none);
                return list;
            }

            // The field list is rebuilt when none is cached or when tableName is not the same
            // reference as cachedTable.
            if (cachedFields == null || cachedTable != tableName){
                cachedFields = buildFields(tableName);
                 cachedTable = tableName;
            }

            return cachedFields;
        }

        public ArrayList<FieldDefinition> cachedFields;

        public String cachedTable = "";

        // Keeps the layer's visible fields that the table's BusinessAction accepts, then puts the
        // placeholder at index 0, so index 0 is never a real field.
        private ArrayList<FieldDefinition> buildFields(String tableName) {
            ArrayList<FieldDefinition> fields = new ArrayList<>();
            ArrayList<FieldDefinition> allFields = DataManager.getInstance().getLayerByName(tableName).getVisibleFields();
            BusinessAction actionType = DataManager.getInstance().getStyle(tableName);//返回的是业务类型的定义了

            //根据业务处理的类型来确定字段
            for (FieldDefinition field : allFields) {
                if(actionType.acceptsField(field)){
                    fields.add(field);
                }
            }
            ArrayList<FieldDefinition> fields_list_1 = new ArrayList<FieldDefinition>(fields);
            FieldDefinition none = new FieldDefinition();
            none.fieldName = "--字段名--";
            none.aliasName = "--字段名--";
            fields_list_1.add(0, none);
            return fields_list_1;
        }

        @Override
        public ArrayList<String> getValueNames(FieldDefinition field) {
            // The filter is empty when there is no tableInfo; otherwise tableInfo supplies the
            // clause for this field.
            String filter = "";
            if (tableInfo != null){
                filter = tableInfo.getFilterClause(field);
            }
            return DataManager.getInstance().getLayerByName(tableName).queryUniqueValues(field.fieldName, filter, false);
        }

        @Override
        public ArrayList<DictNode> getOptions(FieldDefinition field) {
            //获取字典的查询结果
            ArrayList<String> values = getValueNames(field);
            // Each distinct value maps to the dictionary node with that code. A value missing from
            // the dictionary becomes a node built from the value alone, so the result has exactly
            // one node per value. For example, values A and Z with only A in the dictionary give
            // A's node and a node of Z, Z, Z.
            DictTree catalog = tableInfo.getLookupResult(field);

            ArrayList<DictNode> result = new ArrayList<DictNode>();
            for (String value : values) {
                DictNode node = catalog.getNodeByCode(value);
                if(null!=node){
                    result.add(node);
                }else{
                    result.add(new DictNode(value, value, value));
                }

            }

            return result;
        }

        @Override
        public ArrayList<DictNode> filterOptions(FieldDefinition field, String filterText) {
            return null;
        }
        @Override
        public void setFieldValue(FieldDefinition field, String value) {
            // Values are recorded only once setTableName has created tableInfo.
            if (tableInfo != null){
                tableInfo.setValue(field.fieldName, value);
            }
        }

        @Override
        public boolean addNextCondition() {
            // Lets a row ask for a new blank row on the current table.
            return QueryPagerView.this.addNextCondition();
        }
    };

}
