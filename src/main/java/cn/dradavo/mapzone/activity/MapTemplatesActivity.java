/*
 * Scans the "模板" folder under the base directory for .json files and parses each one with
 * TemplateParser, keeping only those that parse successfully. It then shows two equal-width lists
 * side by side: the templates on the left, and the layers of the selected template on the right,
 * which SelectListAdapter fills.
 */
package cn.dradavo.mapzone.activity;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.dradavo.mapzone.adapter.SelectListAdapter;
import cn.dradavo.mapzone.helper2.FileUtils;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.util.MapSettings;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.template.TemplateParser;

/**
 * 工程模板列表：基础目录"模板"文件夹中的 .json 模板，选中后在右侧列出它的图层
 */
public class MapTemplatesActivity extends MzTitleBarActivity {

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        setTitle("导入模板");
        List<TemplateParser> templates = new ArrayList<>();
        // listFiles returns null when the folder is missing or cannot be read; the template list
        // then stays empty.
        File[] files = new File(MapSettings.getInstanceNoContext().getBaseDir(), "模板").listFiles();
        if (files != null) {
            for (File file : files) {
                // Case-insensitive, so "a.JSON" is accepted and "a.json.bak" is not.
                if (!file.getName().toLowerCase().endsWith(".json")) continue;
                try {
                    TemplateParser parser = new TemplateParser();
                    if (parser.parseTemplate(new JSONObject(FileUtils.readFileToString(file)))) {
                        templates.add(parser);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        LinearLayout layout = new LinearLayout(this);
        ListView templateList = new ListView(this);
        ListView layerList = new ListView(this);
        // Width 0 with weight 1 for each list splits the row evenly between the two lists.
        layout.addView(templateList, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        layout.addView(layerList, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        SelectListAdapter adapter = new SelectListAdapter(this, templates);
        templateList.setAdapter(adapter);
        // The layer list is bound only when there is at least one template to select.
        if (!templates.isEmpty()) {
            adapter.bindListView(layerList);
        }
        contentView.addView(layout);
    }
}
