/*
 * Shows a full-screen grouping statistics table for a saved analysis template. initData reads the
 * template name from the ANALYZE_FILTER extra and loads the target table, group conditions, summed
 * fields, total flag and analysis name from TemplateHistory. It then fills a GroupingSqlBuilder
 * with them. initView titles the screen from the target table's display name and hands the builder
 * to a GroupingStatisticsView. initData must run before initView, which reads the fields initData
 * sets.
 */
package cn.dradavo.mapzone.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.TemplateAnalyzeBean;
import cn.dradavo.mapzone.groupingstatistics.GroupingSqlBuilder;
import cn.dradavo.mapzone.groupingstatistics.GroupingStatisticsView;
import cn.dradavo.mapzone.helper2.TemplateHistory;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.TableDefinition;
import com.calvira.dradavo.base.MzTryActivity;

import java.util.ArrayList;
import java.util.List;

//列表 统计分析
@SuppressLint("ValidFragment")
public class AnalyzeFullScreenActivity extends MzTryActivity
        implements View.OnClickListener {

    private List<String> fields; // 进行数据分析的字段
    private List<String> conditions; // 分析的分组条件
    private String filterName; // 模板的名字
    private String targetTable; // 目标表
    private String showTotal; // 是否显示合计
    private GroupingSqlBuilder analyzeParams;
    private String title;
    private String analyzeName;
    /**
     * When the extra is empty no template is parsed, so targetTable, the group list and the sum
     * list stay null and the builder receives null for both lists.
     */
    private void initData() {
        Intent intent = getIntent();
        //获取模板名称
        filterName = intent.getStringExtra("ANALYZE_FILTER");

        //模板名称不为null重新加载进行分组统计的字段
        if (!TextUtils.isEmpty(filterName)) {
            TemplateAnalyzeBean templateAnalyzeBean = TemplateHistory.getInstance().parseTemplate(filterName);
            targetTable = templateAnalyzeBean.getTargetTable();
            conditions = templateAnalyzeBean.getAnalyzeConditions();
            fields = templateAnalyzeBean.getAnalyzeFields();
            showTotal = templateAnalyzeBean.getIsShowTotal();
            analyzeName = templateAnalyzeBean.getAnalyzeName();
        }
        // 拼接执行语句，并执行语句显示界面
        analyzeParams = new GroupingSqlBuilder();
        // The builder's table is the template's analysis name, not targetTable, and an empty where
        // clause applies no filter.
        analyzeParams.setTableName(analyzeName);
        analyzeParams.setWhereClause("");
        analyzeParams.setGroupFields((ArrayList<String>) conditions);
        analyzeParams.setSumFields((ArrayList<String>) fields);
        //设置是否显示合计
        if (!TextUtils.isEmpty(showTotal) && showTotal.equals("是")) {
            // Only the exact value 是 turns on the union used for the total; a null, empty or any
            // other value leaves it off.
            analyzeParams.setUseUnion(true);
        } else {
            analyzeParams.setUseUnion(false);
        }

    }

    private void initView() {
        // When no table definition matches targetTable, the title is not set here.
        TableDefinition tableDefinition = DataManager.getInstance().getLayerByName(targetTable);
        if(tableDefinition != null){
            title = tableDefinition.getDisplayName()+"叠加分析";
        }
        TextView analyze_full_screen_title = (TextView) findViewById(R.id.analyze_full_screen_title);
        analyze_full_screen_title.setText(title);
        findViewById(R.id.analyze_full_screen_back).setOnClickListener(this);
        ViewGroup analyze_full_screen_content = (ViewGroup) findViewById(R.id.analyze_full_screen_content);
        // The statistics view is built on the content container and loads its rows using the
        // builder's settings.
        new GroupingStatisticsView(analyze_full_screen_content).loadData(analyzeParams);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.analyze_full_screen_back:
                this.finish();
                break;
        }
    }

    @Override
    public void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        MapzoneApplication.getInstance().setPayload(this);
        setContentView(R.layout.liebiao_analyze_content_full_screen_fg);
        initData();
        initView();
    }
}
