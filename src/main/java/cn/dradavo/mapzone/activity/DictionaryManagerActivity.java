/*
 * Lists the dictionary domains of the catalog held by DataManager and lets the user add a domain,
 * open one in DictionaryActivity, or delete domains one at a time or in bulk. A new name is
 * checked against FL_SYS_BACKUPDICTS before a DictDomain is added to the catalog; deleting removes
 * the domain's rows by its filter clause and then updates the list. The inner adapter takes its
 * items from the catalog's domain list, and onResume reloads them. initData must run before
 * setupDeleteBar, because the adapter created there reads the catalog, and the list view must be
 * found before the adapter is attached.
 */
package cn.dradavo.mapzone.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.DicTextAdapter;
import cn.dradavo.mapzone.adapter.SelectableListAdapter;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.view.BasePopup;
import cn.dradavo.mapzone.wiget.ButtonBar;

import com.draderio.dictcache.DictCache;
import com.draderio.dictcache.DictDomain;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRowSet;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;

import java.util.ArrayList;

public class DictionaryManagerActivity extends MzTitleBarActivity {

    /**
     * Catalog from DataManager; showMorePop and onResume check it for null before using it.
     */
    DictCache dictionaryManager;
    DicTextAdapter adapter;
    private ButtonBar deleteBar;
    private ListView listView;

    @Override
    protected boolean keycodeBack() {
        return false;
    }

    /**
     * True when at least one stored row carries this domain name; only the database is queried,
     * not the in-memory catalog.
     */
    private boolean domainExists(String domainName) {
        setActionInfo("字典管理是否存在字典域");
        MzLog.logDebug("");
        String sql = "SELECT *  FROM FL_SYS_BACKUPDICTS  WHERE C_DOMAINNAME='" + escapeSqlLiteral(domainName)
                + "' limit 1";
        DataRowSet queryTableInfo = DataManager.getInstance().getCurrentProvider().queryTableInfo(sql);
        return (queryTableInfo != null && queryTableInfo.getRowCount() > 0);
    }

    /**
     * 转义 SQL 字符串常量中的单引号
     */
    private static String escapeSqlLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    private void initData() {
        // Must run before setupDeleteBar, since the adapter's init reads this catalog.
        dictionaryManager = DataManager.getInstance().getCatalog();
    }

    private void setupListAdapter() {
        adapter = new DictionaryListAdapter(DictionaryManagerActivity.this);
        listView.setAdapter(adapter);
    }

    private void setupDeleteBar() {
        listView = findViewById(R.id.aty_showlistd_main_lv);
        deleteBar = (ButtonBar) findViewById(R.id.list_delete_bar);
        ArrayList<ButtonBar.BarItem> listMenuItems = new ArrayList<>();
        // Button order fixes the positions handled below: 0 select all, 1 invert, 2 delete, 3
        // cancel; icon resource ids are passed as strings.
        listMenuItems.add(new ButtonBar.BarItem(1, "全选", R.drawable.ic_all_select_pressed + ""));
        listMenuItems.add(new ButtonBar.BarItem(1, "反选", R.drawable.ic_inverse_pressed + ""));
        listMenuItems.add(new ButtonBar.BarItem(1, "删除", R.drawable.ic_sketch_delete + ""));
        listMenuItems.add(new ButtonBar.BarItem(1, "取消", R.drawable.ic_sketch_giveup + ""));
        deleteBar.setContent(listMenuItems);
        deleteBar.setOnBarClickListener(new ButtonBar.OnBarClickListener() {

            @Override
            public void onItemClick(View v, int position) {
                switch (position) {
                    case 0: {// 全选
                        adapter.selectAll();
                    }
                        break;
                    case 1: {// 反选
                        adapter.toggleSelectAll();
                    }
                        break;
                    case 2: {// 删除
                        adapter.confirmDeleteSelected();
                    }
                        break;
                    case 3: {// 取消
                        // Cancel leaves multi-choice mode and hides the bar again.
                        adapter.setChoiceMode(SelectableListAdapter.CHOICE_MODE_NONE);
                        deleteBar.setVisibility(View.GONE);
                    }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onCloseClick() {

            }
        });
        // Must run after listView is found above, since setupListAdapter attaches the adapter to it.
        setupListAdapter();
    }

    private void showMorePop(final View view) {

        if (dictionaryManager == null) {
            DialogUtils.getInstance().showShortToast(DictionaryManagerActivity.this, "请打开数据后，在进行操作");
            return;
        }
        ArrayList<Integer> icDrawables = new ArrayList<>();
        icDrawables.add(R.drawable.ic_add_menu); // 添加字典
        icDrawables.add(R.drawable.ic_import_data_normal); // 导入数据
        ArrayList<String> itemNames = new ArrayList<>();
        itemNames.add("添加字典");
        itemNames.add("导入字典");
        new BasePopup(DictionaryManagerActivity.this, view, icDrawables, itemNames, false, new ItemClickListener() {

            @Override
            public void onItemClickTry(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        // Any bulk selection in progress is ended and the bar hidden before the
                        // add dialog opens.
                        adapter.setChoiceMode(SelectableListAdapter.CHOICE_MODE_NONE);
                        deleteBar.setVisibility(View.GONE);
                        showAddDictionaryDialog();
                        break;
                    case 1:
                        Intent intent = new Intent(DictionaryManagerActivity.this, OpenZdbActivity.class);
                        intent.putExtra("openWith", 2);
                        startActivity(intent);
                        break;

                    default:
                        break;
                }

            }
        });
    }

    /**
     * 显示添加字典的输入框
     */
    public void showAddDictionaryDialog() {
        MzLog.logDebug("");
        View inflate = LayoutInflater.from(this).inflate(R.layout.singleline_edittext_layout, null);
        ((TextView) inflate.findViewById(R.id.tv_name_lable)).setText("字典名称");
        final EditText editText = inflate.findViewById(R.id.singleline_edittext_et);
        editText.setHint("请输入字典名称");
        DialogUtils.getInstance().showViewDialog(DictionaryManagerActivity.this, inflate, MapSourceConfig.appName,
                new DialogUtils.ClickHandler() {

                    @Override
                    public void onClickListener_try(View v, Dialog dialog) {

                        // The name is not trimmed, so a whitespace-only name passes the empty
                        // check.
                        String string = editText.getText().toString();
                        if (TextUtils.isEmpty(string)) {
                            DialogUtils.getInstance().showShortToast(DictionaryManagerActivity.this, "填写名称不可以为空");
                            return;
                        }
                        // The duplicate check goes to the database through domainExists.
                        if (domainExists(string)) {
                            Toast.makeText(getBaseContext(), "字典名已存在，请重新填写", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // createDictionary only builds the object; the new domain is added to the
                        // catalog and the list, and no row is written here.
                        DictDomain createDictionary = createDictionary(string);
                        dictionaryManager.addDomain(createDictionary);
                        adapter.setItems(dictionaryManager.getDomains());
                        dialog.dismiss();

                    }
                });
    }

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        setContentView(R.layout.activity_templatedictionary_main);
        setActionInfo("字典管理");
        setTitle("字典管理");
        initData();
        addIconMenuItem(R.drawable.icon_more_bg, new ViewClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                showMorePop(v);
            }
        });

        setupDeleteBar();
    }

    @Override
    protected void onResume_try() throws Exception {
        super.onResume_try();
        // Reloads the adapter items from the catalog each time the screen resumes.
        if (dictionaryManager != null) {
            adapter.setItems(dictionaryManager.getDomains());
        }
    }

    private DictDomain createDictionary(String name) {

        MzLog.logDebug("");
        DictDomain dictDomain = new DictDomain(name);
        return dictDomain;
    }

    /**
     * Deletes every row matched by the domain's filter clause; callers remove the domain from the
     * in-memory list themselves.
     */
    private void deleteDictionary(final DictDomain dictDomain) {
        MzLog.logDebug("");
        DataManager.getInstance().getCurrentProvider()
                .dropTable("DELETE FROM FL_SYS_BACKUPDICTS where " + dictDomain.getFilterClause());
    }

    /**
     * List adapter over the catalog's domains: a tap opens a popup, the item action opens the
     * domain, and bulk deletion works on checked positions.
     */
    class DictionaryListAdapter extends DicTextAdapter {

        DictionaryListAdapter(Context p) {
            super(p);
        }

        /**
         * The position becomes "dicPosition", which DictionaryActivity uses as an index into
         * getDomains(), so list order must match catalog order.
         */
        void openDictionary(int i) {
            Intent intent = new Intent(context, DictionaryActivity.class);
            intent.putExtra("dicPosition", i);
            DictionaryManagerActivity.this.startActivity(intent);
        }

        @Override
        public void init() {
            // Items come straight from the catalog's domain list.
            items = DictionaryManagerActivity.this.dictionaryManager.getDomains();
            showExtraButton = true;
        }

        @Override
        protected void onItemClick(final View clickView, final int position) {
            super.onItemClick(clickView, position);
            ArrayList<Integer> icDrawables = new ArrayList<>();
            icDrawables.add(R.drawable.ic_add_menu);// 编辑
            icDrawables.add(R.drawable.ic_sketch_delete_pressed); // 删除
            ArrayList<String> itemNames = new ArrayList<>();
            itemNames.add("编辑字典");
            itemNames.add("删 除");

            // Popup position 0 opens the domain for editing, 1 asks to delete it; ItemMenuListener
            // keeps the list position.
            new BasePopup(clickView.getContext(), clickView, icDrawables, itemNames, true,
                    new ItemMenuListener(position));
        }

        @Override
        protected void onItemAction(View clickView, int position) {
            openDictionary(position);
        }

        public void showDeleteDialog(View attachedView, DictDomain dicDomain) {
            String messageString = "确定删除" + dicDomain.toString() + "字典？";
            DialogUtils.getInstance().showMessageDialogOptional(attachedView.getContext(), MapSourceConfig.appName,
                    messageString, false, new DeleteConfirmListener(dicDomain)).show();
        }

        @Override public void removeSelectedItems() {
            // Copies items into a SparseArray keyed by original position so checked positions stay
            // valid while entries are removed; e.g. items [A,B,C] with position 1 checked deletes
            // B's rows and leaves [A,C].
            SparseArray<DictDomain> temp = new SparseArray<DictDomain>();
            for (int i = 0; i < items.size(); i++) {
                temp.put(i, items.get(i));

            }
            items.clear();

            for (int i = 0; i < checkedItems.size(); i++) {
                // Keys of checkedItems are item positions, matching the keys of temp.
                int count = checkedItems.keyAt(i);
                DictDomain dd = temp.get(count);
                DictionaryManagerActivity.this.deleteDictionary(dd);
                temp.delete(count);
            }
            // SparseArray keeps keys in ascending order, so survivors are added back in their
            // original order.
            for (int i = 0; i < temp.size(); i++) {
                items.add(temp.valueAt(i));
            }
            // Cleared so no old positions carry over to the shortened list.
            checkedItems.clear();
        }

        class ItemMenuListener extends ItemClickListener {
            final int position;

            ItemMenuListener(int i) {
                position = i;
            }

            @Override
            public void onItemClickTry(AdapterView<?> parent, View view, int p, long id) {
                DictDomain dictDomain;

                switch (p) {
                    case 0:
                        openDictionary(position);
                        break;
                    case 1:
                        // The domain is fetched by position from the catalog when the menu item is
                        // chosen.
                        dictDomain = DictionaryManagerActivity.this.dictionaryManager.getDomains()
                                .get(position);
                        showDeleteDialog(view, dictDomain);
                        break;
                    default:
                        break;
                }
            }
        }

        class DeleteConfirmListener extends DialogUtils.ClickHandler {
            final DictDomain domain;

            DeleteConfirmListener(DictDomain dictDomain) {
                domain = dictDomain;
            }

            @Override
            public void onClickListener_try(View v, Dialog dialog) {
                // Only the confirm button deletes; any other button just closes the dialog.
                if (v.getId() == R.id.dialog_sure) {
                    // Rows are deleted first, then the domain leaves the catalog list and the
                    // adapter is refreshed from it.
                    DictionaryManagerActivity.this.deleteDictionary(domain);
                    DictionaryManagerActivity.this.dictionaryManager.getDomains().remove(domain);
                    DictionaryManagerActivity.this.adapter
                            .setItems(DictionaryManagerActivity.this.dictionaryManager.getDomains());
                }
                dialog.dismiss();
            }
        }
    }
}
