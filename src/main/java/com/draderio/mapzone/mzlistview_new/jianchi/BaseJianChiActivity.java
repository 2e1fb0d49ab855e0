/*
 * Abstract tally screen. A subclass supplies the QueryConfig and a settings key, and this activity
 * builds one JianchiFragment page per dictionary entry of the query's second filter column. Each
 * page queries the same table, using that entry's code as its extra filter. onCreate_try runs
 * initData, which copies the query's columns and loads the saved JianchiSettings, and then
 * initView, which builds the tabs and pages. The menu items change the current page's mode or open
 * the settings dialog, which either pushes new settings into every page or deletes records.
 * onResume_try opens that dialog whenever no valid settings exist.
 */
package com.draderio.mapzone.mzlistview_new.jianchi;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.draderio.R;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRowSet;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;
import com.draderio.dictcache.DictNode;
import com.draderio.dictcache.DictTree;
import com.draderio.mapzone.data.provider.DataProvider;
import com.draderio.mapzone.mzlistview_new.jianchi.setting.SelectTreeDialog;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.listener.TabSelectedListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.view.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseJianChiActivity extends MzTitleBarActivity {

    /**
     * 表名
     */
    private String tableName;

    /**
     * Fixed filter shared by every page, by the range queries behind the settings and by the
     * delete statement.
     */
    private String filterColumn;
    private String filterValue;

    /**
     * Holds the query's key column. Its dictionary feeds the settings dialog, its unique values
     * fill the settings text, and deletes match on it.
     */
    private String valueColumn;

    /**
     * 用于生成分页标签的字段
     */
    private String labelColumn;

    /**
     * Current settings. loadSettings fills it at start and onSettingSaved replaces it.
     * onResume_try prompts while it is null or invalid.
     */
    private JianchiSettings settings;
    private QueryConfig query;

    private List<TabItem> tabItems;
    /**
     * Starts empty so that onSettingSaved can loop over it even when initView returns before
     * creating pages.
     */
    private ArrayList<JianchiFragment> pages = new ArrayList<>();

    private JianchiFragment currentPage;
    private SelectionCallback selectListener;

    private Vibrator vibrator;

    /**
     * One listener serves all four menu items. onButtonClick tells them apart by their visible
     * text.
     */
    private ViewClickListener clickListener = new ViewClickListener() {

        @Override
        public void onClick_try(View v) {
            onButtonClick((TextView) v);
        }
    };

    private void initData() {
        // Order matters: loadSettings reads tableName, valueColumn, the filter fields and query,
        // so it must run after all of them are assigned.
        query = createQuery();
        tableName = query.getTable();
        valueColumn = query.getKeyColumn();
        labelColumn = query.getFilter2Column();

        filterColumn = query.getFilterColumn();
        filterValue = query.getFilterValue();
        settings = loadSettings();
    }

    private void initView() {
        updateTitle();
        addMenuItems();
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // Runs before any page exists, so currentPage is still null and only the menu highlight on
        // 加株 is applied.
        setMode(0);
        final TabLayout tabLayout = findViewById(R.id.tl_content_bzdjc_activity);
        ViewPager viewPager = findViewById(R.id.vp_content_bzdjc_activity);
        tabItems = loadTabItems();
        // An empty dictionary leaves pages empty and currentPage null.
        if (tabItems.size() <= 0) {
            String userId = MapSettings.getInstanceNoContext().getUserId();
            DialogUtils.showSingleButtonDialog(this, userId, "调查类型 挂接的字典为空，无法进行检尺调查");
            return;
        }

        // The tab strip and its divider are made visible here only for two or more items.
        if (tabItems.size() > 1) {
            findViewById(R.id.tl_content_bzdjc_activity).setVisibility(View.VISIBLE);
            findViewById(R.id.split_line_content_bzdjc_activity).setVisibility(View.VISIBLE);
        }

        pages = createPages(tabItems);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public Fragment getItem(int position) {
                return pages.get(position);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return tabItems.get(position).toString();
            }
        });
        tabLayout.addOnTabSelectedListener(new TabSelectedListener() {
            @Override
            public void onTabSelectedTry(TabLayout.Tab tab) {
                switchPage(tab.getPosition());
            }

            @Override
            public void onTabUnselectedTry(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselectedTry(TabLayout.Tab tab) {

            }
        });
        tabLayout.setupWithViewPager(viewPager);
        // The pager's first selected page becomes currentPage. Later changes arrive through
        // switchPage.
        currentPage = pages.get(viewPager.getCurrentItem());
    }

    private JianchiSettings loadSettings() {
        // Rebuilds the saved start, end and step against the current data. The rebuilt copy is
        // kept unless it is invalid, in which case the settings are returned as loaded.
        JianchiSettings ret = JianchiSettings.load(getConfigKey());
        JianchiSettings normal = buildSettings(ret.getStart(), ret.getEnd(), ret.getStep());

        if (!normal.isInvalid()) {
            ret = normal;
        }

        return ret;
    }

    private void updateTitle() {
        DataManager dm = DataManager.getInstance();
        TableDefinition layer = dm.getLayerByName(tableName);
        if (layer != null) {
            String title = layer.toString();
            setTitle(title);
        }
    }

    protected void addMenuItems() {
        // These labels also serve as keys: onButtonClick, setMode and the tab-style helpers use
        // them to find the views, so a renamed label must change everywhere.
        addTextMenuItem("减株", clickListener);
        addTextMenuItem("加株", clickListener);
        addTextMenuItem("输入", clickListener);
        addTextMenuItem("检尺设置", clickListener);
    }

    protected List<TabItem> loadTabItems() {
        // Each dictionary node becomes one tab, keyed by its code and titled by its text. A
        // missing layer or dictionary gives no tabs.
        DictTree tree = queryRecords(tableName, labelColumn);

        ArrayList<TabItem> ret = new ArrayList<>();
        if (tree != null) {
            List<DictNode> list = tree.getAllNodes();

            for (int i = 0; i < list.size(); i++) {
                DictNode node = list.get(i);
                ret.add(new TabItem(node.code, node.toString()));
            }
        }

        return ret;
    }

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        setContentView(R.layout.activity_bzdjian_chi);
        initData();
        initView();
    }

    @Override
    protected void onResume_try() throws Exception {
        super.onResume_try();
        // Runs on every resume, so the dialog reappears until valid settings are saved.
        if (settings == null || settings.isInvalid()) {
            showRecordDialog();
        }
    }

    public void showRecordDialog() {
        DictTree tree = queryRecords(tableName, valueColumn);
        // The dialog offers the dictionary of valueColumn and starts from the current settings,
        // which may be null.
        SelectTreeDialog dialog = new SelectTreeDialog(this, tree, settings);
        dialog.setListener(new SelectTreeDialog.TreeSelectListener() {
            @Override
            public void onSettingSaved(JianchiSettings setting) {
                // New settings are persisted under getConfigKey so that loadSettings finds them
                // later. They are also stored in each page's arguments under jcSettings and
                // applied to each page. Only the current page is refreshed.
                setting.save(getConfigKey());
                settings = setting;
                for (JianchiFragment page : pages) {
                    Bundle args = page.getArguments();
                    args.putSerializable("jcSettings", setting);
                    page.setSettings(setting);
                }
                // currentPage stays null when there are no pages.
                if (currentPage != null) {
                    currentPage.setSettings(setting);
                    currentPage.refresh();
                }
            }

            @Override
            public void onTreesCleared(List<String> selected) {
                // Builds a quoted, comma-separated list of the selected codes and deletes the
                // matching rows under the fixed filter. Example: codes A and B give ,'A','B', and
                // substring(1) drops the leading comma to leave 'A','B'. A null or empty selection
                // deletes nothing.
                if (selected != null && selected.size() > 0) {
                    StringBuilder stringBuilder = new StringBuilder();
                    for (String code : selected) {
                        stringBuilder.append(",");
                        stringBuilder.append(quote(code));
                    }
                    String codes = stringBuilder.toString();
                    codes = codes.substring(1);
                    String sql = "DELETE FROM " + tableName + " WHERE " +
                            filterColumn + "=" + quote(filterValue) + " " + "AND " +
                            valueColumn + " in (" + codes + ")";

                    DataManager dm = DataManager.getInstance();
                    TableDefinition layer = dm.getLayerByName(tableName);
                    // Uses the table's own provider when the layer is known, and the metadata
                    // database otherwise.
                    DataProvider mdb = (layer != null ? layer.getProviderForTable() : dm.getMetaDb());
                    mdb.dropTable(sql);
                }
            }
        });
        dialog.show();
    }

    public abstract QueryConfig createQuery();

    private ArrayList<JianchiFragment> createPages(List<TabItem> items) {
        ArrayList<JianchiFragment> ret = new ArrayList<>();
        // Without a query, no pages are built.
        if (query == null) {
            return ret;
        }

        for (TabItem item : items) {
            // Each page gets its own clone whose second filter value is the tab's key. The
            // activity's query field is reassigned on every pass, so afterwards it refers to the
            // last clone.
            query = query.clone();
            query.setFilter2Value(item.getKey());
            JianchiFragment page = JianchiFragment.newInstance(query, settings);
            page.setListener(selectListener);
            ret.add(page);
        }

        return ret;
    }

    private void resetTabStyle(String title) {
        // Looks up the menu text view by its label and ignores a missing view. White at size 14 is
        // the normal style; green at size 16 below is the highlight.
        TextView child = (TextView) getMenuView(title);
        if (child != null) {
            child.setTextColor(Color.WHITE);
            child.setTextSize(14);
        }
    }

    private void highlightTab(String title) {
        TextView child = (TextView) getMenuView(title);
        if (child != null) {
            child.setTextColor(Color.GREEN);
            child.setTextSize(16);
        }
    }

    protected void onButtonClick(TextView b) {
        // Vibrates for 40 ms, then maps the label to an action code that differs from the mode
        // passed to setMode. Example: 输入 gives action 1, which calls setMode(2), and setMode(2)
        // highlights 输入, so each mode button ends up highlighting itself.
        vibrator.vibrate(40);
        String text = b.getText().toString();
        int mode = -1;
        switch (text) {
            case "检尺设置":
                mode = 0;
                break;
            case "输入":
                mode = 1;
                break;
            case "加株":
                mode = 2;
                break;
            case "减株":
                mode = 3;
                break;
            default:
                break;
        }

        switch (mode) {
            case 0:
                showRecordDialog();
                break;
            case 2:
                setMode(0);
                break;
            case 1:
                setMode(2);
                break;
            case 3:
                setMode(1);
                break;
            default:
                break;
        }
    }

    private void switchPage(int position) {
        // Every tab change resets the mode to 0. Settings are pushed and the page refreshed only
        // when some page was current before.
        JianchiFragment prev = currentPage;
        currentPage = pages.get(position);
        setMode(0);
        if (prev != null) {
            currentPage.setSettings(settings);
            currentPage.refresh();
        }
    }

    protected void setMode(int mode) {
        // The page mode changes only when a page exists. The menu highlight is always reset first,
        // so at most one of the three mode items is green.
        if (currentPage != null) {
            currentPage.setMode(mode);
        }

        resetTabStyle("输入");
        resetTabStyle("加株");
        resetTabStyle("减株");

        switch (mode) {
            case 0:
                highlightTab("加株");
                break;
            case 1:
                highlightTab("减株");
                break;
            case 2:
                highlightTab("输入");
            default:
                break;
        }
    }

    /**
     * Key shared by JianchiSettings.load and save for this screen.
     */
    protected abstract String getConfigKey();

    @Override
    protected boolean keycodeBack() {
        return false;
    }

    protected DictTree queryRecords(String tableName, String field) {
        // Returns the catalog dictionary of the given field, passing an empty second argument, or
        // null when the table is not a known layer.
        DataManager dm = DataManager.getInstance();
        DictTree ret = null;
        TableDefinition layer = dm.getLayerByName(tableName);
        if (layer != null) {
            FieldDefinition fd = layer.getField(field);
            ret = dm.getFieldCatalogEntry(fd, "");
        }

        return ret;
    }

    private JianchiSettings buildSettings(int minNew, int maxNew, int stepNew) {
        // Builds settings from the current data. The non-empty unique values of valueColumn under
        // the fixed filter are joined with commas into the text. The range is widened to cover the
        // stored MIN and MAX of the query's value column. When no non-empty values exist, it
        // returns new settings with nothing set.
        String table = tableName;
        String field = valueColumn;
        String alias = query.getValueColumn();

        int min = minNew;
        int max = maxNew;

        JianchiSettings ret = new JianchiSettings();
        DataManager dm = DataManager.getInstance();

        TableDefinition layer = dm.findLayer(table);
        String filter = filterColumn + "=" + quote(filterValue);
        ArrayList<String> list = layer.getUniqueValues(field, filter);
        StringBuilder buffer = new StringBuilder();
        boolean first = true;
        for (String s : list) {
            if (s.isEmpty()) {
                continue;
            }

            if (!first) {
                buffer.append(",");
            } else {
                first = false;
            }
            buffer.append(s);
        }

        String text = buffer.toString();
        if (text.isEmpty()) {
            return ret;
        }

        ret.setText(text);
        DataProvider mdb = layer.getProviderForTable();
        // A table name that already contains [ is used as it is; any other name is wrapped in
        // brackets.
        boolean hasName = (table.indexOf('[') >= 0);
        table = (hasName ? table : "[" + table + "]");
        String sql = "SELECT MAX(" + alias + ") AS MAX FROM " + table +
                " WHERE " + filterColumn + "=" + quote(filterValue);
        String sql2 = "SELECT MIN(" + alias + ") AS MIN FROM " +
                table + " WHERE " + filterColumn + "=" + quote(filterValue);

        DataRowSet res = mdb.queryTableInfo(sql);
        // A null or empty result counts as 0.
        int maxFromQuery = (res != null && res.getRowCount() > 0) ? res.getRow(0).getInt("MAX") : 0;

        res = mdb.queryTableInfo(sql2);
        int minFromQuery = (res != null && res.getRowCount() > 0) ? res.getRow(0).getInt("MIN") : 0;

        // The range only widens. Example: a saved start of 6 and end of 20, with data from 4 to
        // 18, give start 4 and end 20. If the queries return nothing, both fall back to 0, so a
        // positive start becomes 0.
        max = Math.max(maxFromQuery, max);
        min = Math.min(minFromQuery, min);
        ret.setEnd(max);
        ret.setStart(min);
        ret.setStep(stepNew);

        return ret;
    }

    private static String quote(String value) {
        // Wraps the value in single quotes and doubles any quote inside it, so O'K becomes 'O''K'.
        // A null value becomes the quoted text null.
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * The key is the dictionary code used as the page's second filter value; the title is the text
     * shown on the tab.
     */
    public static class TabItem {
        private String title;
        private String key;

        public TabItem(String value, String name) {
            key = value;
            title = name;
        }

        public String getKey() {
            return key;
        }

        @Override
        public String toString() {
            return title;
        }
    }
}
