/*
 * Imports selected dictionary domains from a dictionary database file into the current data
 * provider. On creation it reads the file path from the intent and lists, with multiple choice,
 * the distinct domain names found in that file. The import button runs an OperationTask whose
 * doingOperate attaches the file, copies the rows of each selected domain the catalog does not
 * already hold, then detaches it. resultOperate then reloads the catalog domains, reports the
 * result and removes the import cache folder, which the back key also removes.
 */
package cn.dradavo.mapzone.activity;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.DicTextAdapter;
import cn.dradavo.mapzone.adapter.SelectableListAdapter;
import cn.dradavo.mapzone.helper2.FileUtils;
import cn.dradavo.mapzone.wiget.ButtonBar;

import com.draderio.dictcache.DictDomain;
import com.draderio.layer.config.DataManager;
import com.draderio.mapzone.data.provider.DataProvider;
import com.calvira.dradavo.task.OperationCallback;
import com.calvira.dradavo.task.OperationTask;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;

import java.util.ArrayList;

/**
 * <p>标题：ImportDictionaryActivity</p>
 * <p>功能：选择导入的字典</p>
 *
 */

public class ImportDictionaryActivity extends MzTitleBarActivity {

  /**
   * 字典列表适配器
   */
  private DicTextAdapter adapter;

  /**
   * 字典文件地址
   */
  private String dictionaryPath;

  /**
   * 初始化数据
   */
  private void initData() {
    // Read as a Serializable and cast, so the extra must hold a String. initData runs before
    // initView because loadDomainNames opens this path.
    dictionaryPath = (String) (getIntent().getSerializableExtra("zdbPath"));
  }

  /**
   * 初始化视图
   */
  private void initView() {
    ListView domainInfoLv = (ListView) findViewById(R.id.lv_dictionary_list_import_activity);
    adapter = new DicTextAdapter(this);
    adapter.setChoiceMode(SelectableListAdapter.CHOICE_MODE_MULTIPLE);
    // 加载字典名称
    ArrayList<DictDomain> domainAlias = loadDomainNames(dictionaryPath);
    adapter.setItems(domainAlias);
    domainInfoLv.setAdapter(adapter);
    initButtonBar();
  }

  /**
   * 删除导入缓存目录
   */
  private void deleteCacheFolder() {
    FileUtils.deleteFolder(getCacheFolder());
  }

  /**
   * 确定导入
   */
  private void startImport() {

    // doingOperate's Boolean reaches resultOperate as taskData, where it picks the toast text and
    // whether the page closes.
    new OperationTask(context, R.string.load_data, false, new OperationCallback() {
      @Override
      public void resultCancel(Context context) {

      }

      @Override
      public boolean resultOperate(Context context, Object taskData) {
        // Domains are reloaded whether the import succeeded or not, so rows copied before a
        // failure also appear in the catalog.
        DataManager.getInstance().getCatalog().reloadDomains();
        boolean tag = (boolean) taskData;
        Toast.makeText(ImportDictionaryActivity.this.getBaseContext(), tag == true ? "字典导入成功" : "字典导入失败", Toast.LENGTH_LONG).show();
        deleteCacheFolder();
        // On failure the page stays open with its selection intact; the cache folder is deleted in
        // both cases.
        if (tag) {
          finish();
        }
        return false;
      }

      @Override
      public Boolean doingOperate() {
        setActionInfo("开始导入字典项");
        ArrayList<DictDomain> domainTncodeList = adapter.getSelectedItems();
        DataProvider provider = DataManager.getInstance().getCurrentProvider();
        try {
          // 单引号转义，避免拼接SQL出错
          provider.queryTableInfo("ATTACH DATABASE '" + dictionaryPath.replace("'", "''") + "' AS 'DIC'");
          for (DictDomain domain : domainTncodeList) {
            String domainName = domain.getDomainName();
            // 查看当前数据库中是否已存在该字典
            if (!containsDomain(domainName)) {
              // 字典导入
              String sql = "INSERT INTO FL_SYS_BACKUPDICTS SELECT * FROM DIC.FL_SYS_BACKUPDICTS WHERE C_DOMAINNAME='"
                  + domain.getDomainName().replace("'", "''") + "'";
              provider.dropTable(sql);
            }
          }
          provider.queryTableInfo("DETACH DATABASE 'DIC'");
          return true;
        } catch (Exception e) {
          e.printStackTrace();
          return false;
        }

      }
    }).execute();

  }

  /**
   * 初始化按钮栏
   */
  private void initButtonBar() {

    ButtonBar barLayout = (ButtonBar) findViewById(R.id.btn_line_import_activity);

    ArrayList<ButtonBar.BarItem> barList = new ArrayList<>();
    // Each icon is passed as the decimal text of a drawable resource id. The order of this list
    // fixes positions 0, 1 and 2 handled in onItemClick.
    barList.add(new ButtonBar.BarItem(1, "全选", new StringBuilder().append(R.drawable.ic_all_select_pressed).toString()));
    barList.add(new ButtonBar.BarItem(1, "反选", new StringBuilder().append(R.drawable.ic_inverse_pressed).toString()));
    barList.add(new ButtonBar.BarItem(1, "导入", new StringBuilder().append(R.drawable.ic_import_data_normal).toString()));
    barLayout.setContent(barList);
    barLayout.setOnBarClickListener(new ButtonBar.OnBarClickListener() {
      @Override
      public void onItemClick(View v, int position) {
        switch (position) {
          // 加载全选
          case 0:
            adapter.selectAll();
            break;
          // 加载反选
          case 1:
            adapter.toggleSelectAll();
            break;
          // 导入
          case 2:
            startImport();
            break;
          default:
            break;
        }

      }

      @Override
      public void onCloseClick() {

      }
    });
  }

  @Override
  protected boolean keycodeBack() {
    // Removes the cache folder on this exit path too, matching what resultOperate does after an
    // import.
    deleteCacheFolder();
    return false;
  }

  // 导入字典的缓存目录
  public String getCacheFolder() {
    // The path ends with a slash and sits under the base directory from MapSettings.
    String path = MapSettings.getInstanceNoContext().getBaseDir() + "/ImportDictionaryCache/";
    return path;
  }

  @Override
  protected void onCreate_try(Bundle savedInstanceState) {
    super.onCreate_try(savedInstanceState);
    setContentView(R.layout.activity_import_dictionary);
    setTitle("选择导入的字典");
    setActionInfo("选择导入的字典");
    MzLog.logDebug("ImportDictionaryActivity，选择导入的字典");
    initData();
    initView();
  }

  /**
   * 当前数据库中是否已存在字典
   *
   * @param domainName 字典名称
   * @return true 存在 false 不存在
   */
  private boolean containsDomain(String domainName) {
    for (DictDomain domain : DataManager.getInstance().getCatalog().getDomains()) {
      // Case-insensitive: a selected TREE matches an existing Tree.
      if (domain.getDomainName().equalsIgnoreCase(domainName)) {
        return true;
      }
    }

    return false;
  }

  /**
   * 加载字典名称
   */
  private ArrayList<DictDomain> loadDomainNames(String path) {
    SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
    // DISTINCT yields each domain name once, so the list shows no duplicate entries.
    Cursor c = db.rawQuery("SELECT DISTINCT C_DOMAINNAME FROM FL_SYS_BACKUPDICTS", null);
    ArrayList<DictDomain> domainAlias = new ArrayList<>();
    while (c.moveToNext()) {
      domainAlias.add(new DictDomain(c.getString(0)));
    }

    c.close();
    db.close();
    return domainAlias;
  }
}
