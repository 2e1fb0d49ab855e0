/*
 * Keeps overlay-analysis history for each project in one settings string. saveTemplate moves a
 * template to the end of the '#'-joined list. reloadHistory splits that list and parses each entry
 * into a TemplateAnalyzeBean. findByTable scans the parsed list from newest to oldest. The key
 * includes the current project name, so each project keeps separate history.
 */
package cn.dradavo.mapzone.helper2;

import android.text.TextUtils;

import cn.dradavo.mapzone.bean.TemplateAnalyzeBean;

import com.calvira.dradavo.util.MapSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 叠加分析的历史条件：每条为 "目标表*条件1,条件2;字段1,字段2;是否汇总;分析表"，多条以 '#' 连接，按工程保存在设置中
 */
public class TemplateHistory {
    private static TemplateHistory instance = new TemplateHistory();

    private TemplateHistory() {
    }

    public static TemplateHistory getInstance() {
        return instance;
    }

    /**
     * The key is read again on every call, so history follows whichever project is current at that
     * moment.
     */
    public String historyKey() {
        return "ANALYZE_HISTORY_" + MapSettings.getInstanceNoContext().getProject();
    }

    public TemplateAnalyzeBean parseTemplate(String template) {
        TemplateAnalyzeBean bean = new TemplateAnalyzeBean();
        // Without a '*', star is -1, so the target is empty and the whole string is parsed from
        // index 0. For example, "t*a,b;f1;1;x" gives target t, conditions [a, b], fields [f1],
        // total "1" and name x.
        int star = template.indexOf('*');
        bean.setTargetTable(star < 0 ? "" : template.substring(0, star));
        // The limit of -1 keeps trailing empty parts, so "t*a;;" still yields three parts and an
        // empty field list.
        String[] parts = template.substring(star + 1).split(";", -1);
        bean.setAnalyzeConditions(splitList(parts[0]));
        if (parts.length > 1) bean.setAnalyzeFields(splitList(parts[1]));
        if (parts.length > 2) bean.setIsShowTotal(parts[2]);
        if (parts.length > 3) bean.setAnalyzeName(parts[3]);
        return bean;
    }

    private List<String> splitList(String text) {
        if (TextUtils.isEmpty(text)) {
            return new ArrayList<>();
        }
        // The result is copied into an ArrayList so that callers get a resizable list.
        return new ArrayList<>(Arrays.asList(text.split(",")));
    }

    /**
     * 保存到历史末尾，相同的旧记录移除
     */
    public void saveTemplate(String template) {
        List<String> items = new ArrayList<>();
        String stored = MapSettings.getInstanceNoContext().getStringOrDefault(historyKey(), "");
        if (!TextUtils.isEmpty(stored)) {
            items.addAll(Arrays.asList(stored.split("#")));
        }
        // Removing before appending moves a repeated template to the end instead of storing it
        // twice.
        items.remove(template);
        items.add(template);
        MapSettings.getInstanceNoContext().saveString(historyKey(), TextUtils.join("#", items));
    }

    public List<TemplateAnalyzeBean> reloadHistory() {
        List<TemplateAnalyzeBean> beans = new ArrayList<>();
        String stored = MapSettings.getInstanceNoContext().getStringOrDefault(historyKey(), "");
        if (!TextUtils.isEmpty(stored)) {
            // Each '#'-separated entry becomes one bean, in stored order, oldest first.
            for (String item : stored.split("#")) {
                beans.add(parseTemplate(item));
            }
        }
        return beans;
    }

    /**
     * 该目标表最近一次的分析条件，没有时返回 null
     */
    public TemplateAnalyzeBean findByTable(String targetTable) {
        List<TemplateAnalyzeBean> beans = reloadHistory();
        // Walks backwards because saves append, so the last match is the most recent; the table
        // comparison ignores case.
        for (int i = beans.size() - 1; i >= 0; i--) {
            if (beans.get(i).getTargetTable().equalsIgnoreCase(targetTable)) {
                return beans.get(i);
            }
        }
        return null;
    }
}
