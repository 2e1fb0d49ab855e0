/*
 * Shows one record of a layer as a form, together with the name of the quality-check rule that
 * reported an error on it. onCreate_try sets the layout and then calls initFromIntent, which reads
 * the table name, primary key value and rule from the intent extras and uses the layer definition
 * for the title and the lock state. initFormView then builds a grid form whose column count
 * follows the screen width and whose rule fields come first. It loads the single row that matches
 * the key, highlights the rule's fields and applies read-only mode last.
 */
package cn.dradavo.mapzone.activity;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.TextView;

import cn.dradavo.mapzone.R;

import com.draderio.datacheck.CheckRule;
import com.draderio.grid.cell.CellTable;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;
import com.draderio.mapzone.mzform.view.ScrollFormView;
import com.draderio.mapzone.mzform.view.UniFormView;
import com.draderio.sheet.parse.GridLayoutBuilder;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.util.MzLog;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 显示某一条记录存在的错误
 */
public class CheckRuleShowErrorActivity extends MzTitleBarActivity {

    /**
     * 图层名称
     */
    public String tableName;
    /**
     * 图层主键
     */
    public String primaryKey;
    /**
     * 表单定义
     */
    public CellTable formDefinition;
    /**
     * 属性表是否只读模式
     */
    public boolean readOnly;
    /**
     * 表单状态
     */
    public DataRow formState = null;
    /**
     * 主键字段
     */
    public String primaryKeyColumn = "PK_UID"; // 定义默认值
    /**
     * 错误显示
     */
    private TextView ruleNameView;

    public CheckRule checkRule;
    private ArrayList<CheckRule> checkRuleList;
    /**
     * Appends the quality-check suffix to the layer text; only when locked does the whole string
     * go through Html.fromHtml, so the red lock note renders as styled text.
     */
    private CharSequence buildTitle(TableDefinition fd) {
        CharSequence str = fd.toString() + "（质检错误）";
        if (this.readOnly) {
            str = Html.fromHtml(str + "<font color='red'>(属性已锁定)</font>");
        }
        return str;
    }

    /**
     * Returns false when tableName or PRIMARY_KEY is empty; onCreate_try then closes the page.
     */
    private boolean initFromIntent() {
        MzLog.logDebug("");
        Bundle bundle = this.getIntent().getExtras();
        this.tableName = bundle.getString("tableName");
        this.primaryKey = bundle.getString("PRIMARY_KEY");
        Serializable serializable = bundle.getSerializable("checkRule");
        Serializable checkRuleList_ = bundle.getSerializable("checkRuleList");

        // 当前质检因子
        if (serializable != null && (serializable instanceof CheckRule)) {
            checkRule = (CheckRule) serializable;
            checkRule.getObjectId();
        }


        // 所有质检因子( 不一定所有)
        if (checkRuleList_ != null && checkRuleList_ instanceof ArrayList) {
            checkRuleList = (ArrayList<CheckRule>) checkRuleList_;
        }


        if (TextUtils.isEmpty(tableName) || TextUtils.isEmpty(primaryKey)) {
            return false;
        }
        // Replaces the default PK_UID column with the layer's UID field when the layer exists;
        // this must happen before getRealScreenHeight builds the row filter.
        setTableName(tableName);
        TableDefinition fd = DataManager.getInstance().findLayer(tableName);
        if (fd != null) {
            // An empty or non-numeric lock value leaves the form editable; only the value 1 locks the
            // form.
            try {
                this.readOnly = Integer.valueOf(fd.getTableInfo().getDataLock()) == 1 ;
            } catch (NumberFormatException e) {
                this.readOnly = false;
            }
            this.setTitle(buildTitle(fd));
        }

        // 质检错误提 质检报告的 质检因子名称
        ruleNameView = findViewById(R.id.tv_title_error_check_rule);
        // The rule name shown here comes from the same CheckRule whose metadata fields later order
        // and highlight the form.
        ruleNameView.setText(checkRule.getRuleName());

        if (checkRuleList != null) {
            checkRuleList.size();
        }

        return true;
    }


    /**
     * 设置当前的表格名称
     */
    public void setTableName(String tableName) {
        MzLog.logDebug("");
        this.tableName = tableName;
        TableDefinition fd = DataManager.getInstance().findLayer(tableName);
        if (fd != null) {
            String pkn = fd.getUidField();
            this.primaryKeyColumn = pkn;
        }
    }

    /**
     * Builds the filter for the single row: with primaryKeyColumn PK_UID and primaryKey 42 it
     * returns PK_UID='42', which bindFormView passes to loadData.
     */
    public String getRealScreenHeight() {
        return String.format("%s='%s'", this.primaryKeyColumn, this.primaryKey);
    }

    public int refreshMenu() {
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        float density = dm.density; // 密度因子

        // Example: a 2560 px wide screen at density 2.0 gives 2560 / 600 = 4 columns, and a 1080
        // px screen at density 3.0 gives 1080 / 900 = 1; Math.max keeps at least one column on
        // narrower screens.
        int count = Math.max(1, dm.widthPixels / (int) (density * 300.0F)); // 300dp per column.
        return count;
    }

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        // ADJUST_PAN pans the window so that the focused field stays visible above the keyboard,
        // instead of resizing the form.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        this.setToolbarVisible(true);
        this.setActionInfo("质检错误提示界面初始化");
        // The layout must be set before initFromIntent, because that method looks up the rule-name
        // TextView.
        this.setContentView(R.layout.activity_show_error_check_rule);
        if (!this.initFromIntent()) {
            this.finish();
            return;
        }
        this.initFormView();
    }

    @Override
    protected boolean keycodeBack() {
        // 拦截返回代码 不走父类退出
        return false;
    }

    protected CellTable createFormHandler() {
        MzLog.logDebug("");
        GridLayoutBuilder sb = new GridLayoutBuilder();
        sb.setColumnCount(this.refreshMenu());

        // 质检因子涉及的字段排在前面
        sb.setItemSource(new PriorityNameFilter(checkRule.getMetadataFields()));
        // The parsed definition is kept in formDefinition and also returned; bindFormView stops if
        // it is null.
        this.formDefinition = sb.parse(this.tableName);
        return this.formDefinition;
    }

    public void initFormView() {
        ScrollFormView frameLayout = (ScrollFormView) this.findViewById(R.id.auto_from_view);
        UniFormView autoFormView = frameLayout.getFormView();
        bindFormView(autoFormView);
    }

    private void bindFormView(UniFormView autoFormView) {
        MzLog.logDebug("");
        autoFormView.setContentFitToView(true);

        this.formDefinition = this.createFormHandler();
        if (this.formDefinition == null) {
            return;
        }

        autoFormView.setForm(this.formDefinition);
        // The form reads the row of tableName that matches the key filter.
        autoFormView.loadData(this.tableName, this.getRealScreenHeight());
        if (this.checkRule != null) {
            String fieldsStr = checkRule.getMetadataFields();//可获得质检因子定义
            if (!TextUtils.isEmpty(fieldsStr)) {
                // The comma-separated rule fields are split and passed to applyQueryColumns, which
                // marks them in the loaded form.
                String[] readOnlyField = fieldsStr.split(",");//获得字段数组，是选中高亮字段
                autoFormView.applyQueryColumns(this.tableName, readOnlyField);
            }
        }

        // formState is null on the first bind, so the editor is reset only when the form is bound
        // again.
        if (this.formState != null) {
            autoFormView.resetEditor();
        }

        // 刷新状态了
        this.formState = this.formDefinition.getCell(tableName, 0);
        // Read-only is applied after the data and highlights are loaded, so a locked layer shows
        // its values but cannot be edited.
        autoFormView.setReadOnly(this.readOnly);
    }


    /**
     * Reorders the table's fields so that those named in a comma-separated key list come before
     * all the others.
     */
    private class PriorityNameFilter extends GridLayoutBuilder.DefaultItemSource {
        private final String wrappedKeys;

        public PriorityNameFilter(String keys) {
            // Lowercases the keys and wraps them in commas, so "Area,Code" becomes ",area,code,";
            // a whole-name lookup such as ",area," then cannot match part of a longer name like
            // "subarea".
            this.wrappedKeys = "," + keys.toLowerCase() + ",";
        }

        @Override
        public ArrayList<FieldDefinition> fetchItems(String tableName) {
            ArrayList<FieldDefinition> fds = super.fetchItems(tableName);
            ArrayList<FieldDefinition> tmp = new ArrayList<>();
            for (FieldDefinition fd : fds) {
                if (this.wrappedKeys.contains("," + fd.fieldName.toLowerCase() + ",")) {
                    // Each match is inserted at the front, so matched fields end up in reverse
                    // source order; fields X, A, Y, B with keys "a,b" become B, A, X, Y.
                    tmp.add(0, fd);
                } else {
                    tmp.add(fd);
                }

            }

            return tmp;
        }
    }
}
