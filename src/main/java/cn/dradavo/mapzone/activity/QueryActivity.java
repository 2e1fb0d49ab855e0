/*
 * Hosts the condition-query screen: on create it sets up query history for the current database,
 * adds a QueryFragment to the advanced panel and shows that panel. A title-bar menu offers two
 * actions: clearing history, and choosing which layers can be queried. The layer dialog edits the
 * project's query-table set, which the dialog's click handler and FeatureAdapter share. Each
 * toggle reloads the fragment's tables, and the whole set is written to the advanced settings file
 * when the dialog closes. The back key and the back layout both return to the main activity.
 */
package cn.dradavo.mapzone.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.helper2.FileUtils;
import cn.dradavo.mapzone.query.QueryFragment;
import cn.dradavo.mapzone.query.QueryHistory;
import cn.dradavo.mapzone.query.QueryListener;
import cn.dradavo.mapzone.view.BasePopup;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.ProjectProperties;
import com.draderio.layer.config.TableDefinition;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;

import java.util.ArrayList;

public class QueryActivity extends MzTitleBarActivity {
    private QueryFragment queryFragment;
    private FrameLayout advancedQueryPanel, fuzzyQueryPanel;
    private View advancedQueryTab;
    /**
     * Assigned in showLayerSelectDialog and read by both the dialog's item handler and
     * FeatureAdapter.getView, so the adapter relies on the dialog having set it first.
     */
    private ProjectProperties layerChecker;
    /**
     * Row positions in the layer list view index this list directly, because the adapter is built
     * from the same list.
     */
    private ArrayList<TableDefinition> layers;

    private void initView() {

        FragmentManager fm = this.getSupportFragmentManager();
        queryFragment = new QueryFragment();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // The fragment lives inside the advanced panel container, so hiding that panel also hides
        // the fragment.
        fragmentTransaction.add(R.id.fragment_content_advanced_query_selectactivity, queryFragment);
        fragmentTransaction.commit();

        advancedQueryPanel = findViewById(R.id.fragment_content_advanced_query_selectactivity);
        fuzzyQueryPanel = findViewById(R.id.fragment_content_fuzzy_query_selectactivity);
        advancedQueryTab = findViewAndSetListen(R.id.tv_advanced_query_act_select);
        View backLayout = findViewAndSetListen(R.id.ll_back_act_select);


        // Clicking the tab runs the shared click listener so the screen opens on the advanced
        // panel.
        advancedQueryTab.performClick();
    }

    private QueryListener queryListener = new QueryListener() {
    };

    /**
     * Closes every activity except the main one and always returns true, so keycodeBack always
     * reports the back key as handled.
     */
    private boolean finishToMain() {
        MapzoneApplication.getInstance().finishActivitiesExceptMain();
        return true;
    }

    private void initQueryHistory() {

        String dbName = DataManager.getInstance().getDbName();
        // History is initialised with the current database name; onCreate calls this before
        // initView creates the fragment.
        QueryHistory.getInstance(getBaseContext()).init(dbName);
    }

    @Override
    protected boolean keycodeBack() {
        if (finishToMain()) {
            return true;
        }

        return false;
    }

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);

        setTitle("条件查询");
        setActionInfo("执行条件查询");
        setContentView(R.layout.activity_select);
        // Order matters here: query history is set up before initView attaches the QueryFragment.
        initQueryHistory();
        initView();

        addIconMenuItem(R.drawable.icon_more_bg, new ViewClickListener() {

            @Override
            public void onClick_try(View v) throws Exception {
                showMoreMenu(v);
            }
        });


        MzLog.logDebug("QueryActivity，执行条件查询");

    }


    @Override
    protected void onDestroy_try() throws Exception {

        super.onDestroy_try();
    }


    @Override
    protected void onResume_try() throws Exception {

        super.onResume_try();

        // Resets the shared "query status" setting to 0; QueryResultActivity sets the same key to
        // 1 when it resumes with goBackFlag 0.
        MapSettings.getInstanceNoContext().saveInt("query status", 0);
    }

    // OnClickListener 通用 view点击
    private ViewClickListener viewClickListener = new ViewClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            // Each tab case makes exactly one of the two panels VISIBLE and sets the other to
            // GONE; other ids fall through to default and do nothing.
            switch (v.getId()) {
                case R.id.ll_back_act_select:
                    finishToMain();
                    break;

                case R.id.tv_fuzzy_query_act_select:
                    fuzzyQueryPanel.setVisibility(View.VISIBLE);
                    advancedQueryPanel.setVisibility(View.GONE);
                    break;

                case R.id.tv_advanced_query_act_select:
                    fuzzyQueryPanel.setVisibility(View.GONE);
                    advancedQueryPanel.setVisibility(View.VISIBLE);

                    break;
                default:
                    break;
            }
        }
    };

    // 弹出更多选项
    private void showMoreMenu(View view) {
        // Icons and titles are parallel lists: index 0 is clear history and index 1 is queryable
        // layers, matching the positions handled in actionListener.
        ArrayList<Integer> listIcon = new ArrayList<Integer>();
        listIcon.add(R.drawable.ic_mlist_popup_delete);
        listIcon.add(R.drawable.ic_layer_property_pressed);

        ArrayList<String> listTitle = new ArrayList<String>();

        listTitle.add("清除历史");
        listTitle.add("可查询图层");

        BasePopup basePopup = new BasePopup(this, view, listIcon, listTitle, actionListener);
        basePopup.showAtTopRight();
    }


    private ItemClickListener actionListener = new ItemClickListener() {

        @Override
        public void onItemClickTry(AdapterView<?> parent, View view, int position, long id) {
            switch (position) {
                case 0:
                    // 清除历史记录
                    setActionInfo("清除历史");
                    queryFragment.clearHistory();
                    break;
                case 1:
                    setActionInfo("可查询图层");
                    showLayerSelectDialog();
                    break;
                default:
                    break;
            }
        }
    };

    private void showLayerSelectDialog() {

        // The configuration and layer list are fetched fresh each time the dialog opens, so the
        // checkboxes show the current query-table set.
        layerChecker = DataManager.getInstance().getTableConfig();

        layers = DataManager.getInstance().getAvailableLayers(
                false);

        LinearLayout ll_feature_layout = (LinearLayout) View.inflate(
                QueryActivity.this.context,
                R.layout.feature_select, null);
        ListView feature_select_lv = (ListView) ll_feature_layout
                .findViewById(R.id.feature_select_lv);
        featureAdapter = new FeatureAdapter(layers);
        feature_select_lv.setAdapter(featureAdapter);

        feature_select_lv.setOnItemClickListener(new ItemClickListener() {

            @Override
            public void onItemClickTry(AdapterView<?> parent, View view, int position, long id) {

                // Toggles membership: a layer already in the query set is removed by name,
                // otherwise it is added. The list then redraws its checkboxes and the fragment
                // reloads its tables.
                TableDefinition table = layers
                        .get(position);
                if (layerChecker
                        .containsQueryTableEntry(table)) {
                    layerChecker.removeQueryTable(table.getName());
                } else {
                    layerChecker.addQueryTable(table.getName());
                }
                featureAdapter.notifyDataSetChanged();
                queryFragment.reloadTables();
            }
        });


        Dialog dialog = DialogUtils.getInstance().showViewDialogWithTitle(QueryActivity.this.context,
                MapSourceConfig.appName, ll_feature_layout);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // The whole configuration is saved to the advanced settings path once the dialog
                // closes, covering every toggle made while it was open.
                layerChecker.saveToFile(FileUtils.getAdvancedSettingsPath());
            }
        });

    }

    private FeatureAdapter featureAdapter;

    /**
     * Supplies the layer list rows: one per TableDefinition, each showing its display name and a
     * checkbox that is checked when layerChecker lists the table as a query table.
     */
    private class FeatureAdapter extends BaseAdapter {
        private ArrayList<TableDefinition> currentlayers;

        public FeatureAdapter(ArrayList<TableDefinition> currentlayers) {
            this.currentlayers = currentlayers;
        }

        @Override
        public int getCount() {
            return currentlayers.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a new row and reads its checked state from layerChecker, so
            // notifyDataSetChanged after a toggle refreshes every checkbox.
            View layout = View.inflate(QueryActivity.this.context,
                    R.layout.feature_select_item, null);
            TextView name = (TextView) layout.findViewById(R.id.name);
            CheckBox isquery = (CheckBox) layout.findViewById(R.id.isquery);

            TableDefinition currentLayer = currentlayers.get(position);
            name.setText(currentLayer.getDisplayName());
            if (layerChecker
                    .containsQueryTableEntry(currentLayer)) {
                isquery.setChecked(true);
            } else {
                isquery.setChecked(false);
            }

            return layout;
        }

    }
}
