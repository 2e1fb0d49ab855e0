/*
 * Shows the records of one child table that are linked to a parent record. Launch extras are
 * copied into fields, and the table's definition is looked up to build the title. A
 * SidebarChildListFragment configured with those values is then placed in the layout's container.
 * The layout must be set before initView, because the fragment replace targets a view inside that
 * layout.
 */
package cn.dradavo.mapzone.common;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.fragment.sidebar.SidebarChildListFragment;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.TableDefinition;
import com.calvira.dradavo.base.MzTitleBarActivity;

public class ChildListActivity extends MzTitleBarActivity {
    /**
     * Key of the parent record, passed to the fragment as pkUid; only the "1" link-rule branch of
     * CommonFormActivity.openChildTable puts this extra, so it is null for other launches.
     */
    private String dataKey;
    /**
     * Parent table name, also set only by the "1" link-rule launch; otherwise null.
     */
    private String parentTableName;
    private String relationField;
    private String relationValue;
    private TableDefinition tableInfo;
    private String tableName;

    @Override
    protected void onCreate_try(Bundle bundle) {
        super.onCreate_try(bundle);
        setContentView(R.layout.activity_child_table_list_data);
        loadArguments(getIntent());
        initView();
    }


    /**
     * With a null intent every field stays null, so initView falls back to the plain "列表" title
     * and hands nulls to the fragment.
     */
    private void loadArguments(Intent intent) {
        if (intent == null) {
            return;
        }
        this.tableName = intent.getStringExtra("tableName");
        this.relationField = intent.getStringExtra("relationField");
        this.relationValue = intent.getStringExtra("relationValue");
        this.dataKey = intent.getStringExtra("dataKey");
        this.parentTableName = intent.getStringExtra("parentTableName");
        // The definition is found by title using the table name; a null result only changes the
        // title, not the list.
        this.tableInfo = DataManager.getInstance().findLayerByTitle(this.tableName);
    }

    private void initView() {
        if (this.tableInfo != null) {
            // Title is the table's display name followed by "列表".
            setTitle("" + this.tableInfo.getDisplayName() + "列表");
        } else {
            setTitle("列表");
        }
        SidebarChildListFragment sidebarChildListFragment = SidebarChildListFragment.newInstance(this.tableName, this.relationField, this.relationValue);
        // Parent key and table are set after newInstance because newInstance only takes the table
        // name, relation field and relation value.
        sidebarChildListFragment.setPkUid(this.dataKey);
        sidebarChildListFragment.setPkTableName(this.parentTableName);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Replaces whatever fragment the container holds, including one restored after recreation.
        fragmentTransaction.replace(R.id.fl_layout_child_table_activity, sidebarChildListFragment);
        fragmentTransaction.commit();
    }

    @Override
    protected boolean keycodeBack() {
        // Back closes the list directly, with no required-field check like the form screen has.
        finish();
        return false;
    }
}
