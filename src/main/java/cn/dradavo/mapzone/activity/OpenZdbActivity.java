/*
 * Lets the user browse external storage and pick a .zdb file (or, when openMode is 2, a
 * dradavo.zmd file), then sends the pick down one of two import paths. loadDirectory rebuilds
 * fileItems, the list adapter and the header for one folder, and the item listener either opens a
 * subfolder or acts on the file according to openMode. Mode 1 confirms and copies the file into a
 * project folder under the data folder, then passes that folder to ProjectSwitcher. Any other mode
 * goes to the dictionary import screen, first repairing a cached copy when DictionaryRepairer
 * reports the backup dictionary absent. fileItems, parentPath and the return label's text are
 * shared state that back navigation and clicks both read.
 */
package cn.dradavo.mapzone.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.FileListAdapter;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.helper2.FileUtils;
import cn.dradavo.mapzone.helper2.ProjectSwitcher;

import com.draderio.layer.config.DictionaryRepairer;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.task.OperationCallback;
import com.calvira.dradavo.task.OperationTask;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * 选择合适的zdb文件
 */
public class OpenZdbActivity extends MzTitleBarActivity {
  private TextView pathText;
  private View pathLine;
  private TextView returnText;
  /**
   * List positions index straight into fileItems, so it must be the same list the current adapter
   * was given.
   */
  private ListView fileList;
  /**
   * Parent of the folder on screen, set only when a non-root folder is loaded, so it stays null
   * until the user leaves the root.
   */
  private String parentPath = null;

  private FileListAdapter adapter;
  /**
   * One map per row with the keys icon, name and path, rebuilt on every loadDirectory call.
   */
  private ArrayList<Map<String, Object>> fileItems = null;
  /**
   * Taken from the openWith extra with default 1: value 1 confirms and copies into the data
   * folder, any other value goes to dictionary import, and value 2 also lists dradavo.zmd files.
   */
  private int openMode = 1;

  @Override
  protected boolean keycodeBack() {
    if (returnText.getText().toString().equals("返回上一级")) {
      loadDirectory(parentPath);
      return true;
    } else {
      return false;
    }
  }

  public String getImportCachePath() {
    // Ends with a slash because copyToCache appends file names straight onto this path.
    return MapSettings.getInstanceNoContext().getBaseDir() + "/ImportDictionaryCache/";
  }

  @Override
  protected void onCreate_try(Bundle savedInstanceState) {
    super.onCreate_try(savedInstanceState);
    setContentView(R.layout.openzdb_list);

    MzLog.logDebug("OpenZdbActivity，执行导入字典");

    openMode = getIntent().getIntExtra("openWith", 1);

    setActionInfo("执行导入字典");
    // getScreenTitle reads openMode, so the title must be set after the extra is read.
    setTitle(getScreenTitle());
    initView();
  }

  /**
   * Returns an empty string when the file does not exist; the result goes to isBackupDictAbsent in
   * importZdbFile.
   */
  private String getParentPath(String currentZdbFile) {
    File file = new File(currentZdbFile);
    if (file.exists()) {
      return file.getParentFile().getAbsolutePath();
    } else {
      return "";
    }
  }

  /**
   * 把zdb所在目录下的.zdb文件和forestar.zmd复制到缓存目录
   *
   * @param currentZdbFile 当前zdb文件
   * @return cachePath 缓存路径下的.zdb文件，绝对路径
   */
  private String copyToCache(String currentZdbFile) {
    // Every .zdb and dradavo.zmd beside the chosen file goes into one shared cache folder, and
    // files already there with the same name are overwritten by the copy.
    String cachePath = getImportCachePath();
    File file = new File(cachePath);
    if (!file.exists()) {
      // mkdirs also creates any missing parent folders of the cache path.
      file.mkdirs();
    }
    // 拷贝到缓存
    File fileCurrent = new File(currentZdbFile);
    // The whole folder of the chosen file is scanned, not just the file, so sibling databases and
    // the dictionary file travel with it.
    File pa = fileCurrent.getParentFile();
    File[] children =
        pa.listFiles(
            new FileFilter() {
              @Override
              public boolean accept(File pathname) {
                if (!pathname.isDirectory()) {
                  String path = pathname.getName();
                  // Names are trimmed and lower-cased first, so "Plot.ZDB" matches by its
                  // extension and "DRADAVO.zmd" matches the exact name.
                  if (path.trim().toLowerCase().endsWith(".zdb")
                      || path.trim().toLowerCase().equals("dradavo.zmd")) {
                    return true;
                  }
                  return false;
                }
                return false;
              }
            });
    // If several .zdb files are copied, the chosen one is returned when it is a .zdb, otherwise
    // the last one listed; it stays empty when none matched, which doOperate reports as -1.
    String cacheZdbPath = "";
    // Worked case: a folder holding a.zdb, b.zdb and dradavo.zmd with b.zdb chosen copies all
    // three into the cache and returns the cache path plus "b.zdb".
    for (File child : children) {
      String name = child.getName();
      String file1 = cachePath + child.getName();
      if (name.trim().toLowerCase().endsWith(".zdb")) {
        cacheZdbPath = file1;
      }
      FileUtils.copyFile(child.getAbsolutePath(), file1);
    }
    if (fileCurrent.getName().trim().toLowerCase().endsWith(".zdb")) {
      cacheZdbPath = cachePath + fileCurrent.getName();
    }
    return cacheZdbPath;
  }

  /**
   * Each call lists one folder, keeps only subfolders and matching files, sorts them by name and
   * installs a fresh adapter.
   */
  private void loadDirectory(String filePath) {
    File f = new File(filePath);
    File[] files = f.listFiles();
    fileItems = new ArrayList<>();
    Map<String, Object> item = new HashMap<>();

    // The root is found by an exact string match with the external storage path; there the return
    // row and its divider are hidden and the label is cleared, which disables going up.
    if (filePath.equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
      Drawable drawable = this.getResources().getDrawable(R.drawable.icon_dir);
      drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
      pathText.setCompoundDrawablePadding(10);
      pathText.setCompoundDrawables(drawable, null, null, null);
      pathText.setText("根目录列表");
      returnText.setText("");
      returnText.setVisibility(View.GONE);
      pathLine.setVisibility(View.GONE);
    } else {
      Drawable drawable = this.getResources().getDrawable(R.drawable.icon_dir);
      drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
      returnText.setCompoundDrawables(drawable, null, null, null);

      returnText.setText("返回上一级");
      // Going up from a folder directly under the root gives exactly the root path string, so the
      // root branch above is taken again.
      parentPath = f.getParent();
      pathText.setVisibility(View.VISIBLE);
      returnText.setVisibility(View.VISIBLE);
      pathLine.setVisibility(View.VISIBLE);
      pathText.setText(f.getPath());
    }
    // If listFiles returns null, as for a folder that cannot be read, files.length throws inside
    // this try, the exception is caught and an empty list is shown.
    try {
      for (int i = 0; i < files.length; i++) {
        Map<String, Object> zdbItem = new HashMap<>();
        File currentFile = files[i];
        if (currentFile.isDirectory()) {
          // 文件图标
          zdbItem.put("icon", R.drawable.icon_dir);
          // 获取文件路径名
          zdbItem.put("name", currentFile.getName());
          // 获取文件路径
          zdbItem.put("path", currentFile.getAbsolutePath());
          fileItems.add(zdbItem);
        } else {
          // Compared case-insensitively against ".zdb" including the dot, so "data.ZDB" is listed
          // and other files are dropped.
          if (FileUtils.getFileExtension(currentFile.getName())
              .toLowerCase()
              .equals(".zdb")) { // 文件名以.zdb结尾的zdb可以
            // 文件图标
            zdbItem.put("icon", R.drawable.icon_xml_map);
            // 获取文件路径名
            zdbItem.put("name", currentFile.getName());
            // 获取文件路径
            zdbItem.put("path", currentFile.getAbsolutePath());
            fileItems.add(zdbItem);
          } else if (openMode == 2
              && currentFile.getName().toLowerCase().equals("dradavo.zmd")) { // dradavo.zmd
            zdbItem.put("icon", R.drawable.icon_xml_map);
            zdbItem.put("name", currentFile.getName());
            zdbItem.put("path", currentFile.getAbsolutePath());
            fileItems.add(zdbItem);
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    Comparator<Map<String, Object>> comparator =
        new Comparator<Map<String, Object>>() {

          @Override
          public boolean equals(Object obj) {
            return false;
          }

          @Override
          public int compare(Map<String, Object> arg0, Map<String, Object> arg1) {
            String s1 = (String) arg0.get("name");
            String s2 = (String) arg1.get("name");
            return s1.toLowerCase().compareTo(s2.toLowerCase());
          }
        };
    Collections.sort(fileItems, comparator);
    // A new adapter is made on each load, so the list always shows the fileItems built just above.
    adapter = new FileListAdapter(this);
    adapter.setData(fileItems);
    fileList.setAdapter(adapter);
  }

  private void initView() {
    pathText = findViewById(R.id.file_path);
    pathLine = findViewById(R.id.file_path_line);
    returnText = findViewById(R.id.file_return);
    fileList = findViewById(R.id.file_list);
    fileList.setOnItemClickListener(itemClickListener);
    returnText.setOnClickListener(
        new ViewClickListener() {
          @Override
          public void onClick_try(View v) throws Exception {
            if (returnText.getText().toString().equals("返回上一级")) {
              loadDirectory(parentPath);
            }
          }
        });
    // Browsing starts at the external storage root, which shows the root header.
    loadDirectory(Environment.getExternalStorageDirectory().getAbsolutePath());
  }

  private ItemClickListener itemClickListener =
      new ItemClickListener() {
        @Override
        public void onItemClickTry(
            AdapterView<?> parent, View view, final int position, long id) {

          // The path is read from fileItems at the clicked position, so it reflects the folder
          // currently loaded.
          File file = new File((String) fileItems.get(position).get("path"));
          if (file.isDirectory()) {
            String subPath = (String) fileItems.get(position).get("path");
            loadDirectory(subPath);
          } else {
            // Only mode 1 asks for confirmation; every other mode goes straight to dictionary
            // import.
            if (openMode == 1) {
              confirmImport(position);
            } else {
              importZdbFile(file.getAbsolutePath());
            }
          }
        }
      };

  /**
   * Asks to import the row at position; on confirm it derives a project folder name, checks space,
   * and copies the .zdb plus one .zmd from its folder into the data folder, asking first before
   * overwriting a folder that already exists.
   */
  private void confirmImport(final int position) {
    String message = "是否把" + (String) fileItems.get(position).get("name") + "导入到当前数据目录下";

    DialogUtils.getInstance()
        .showMessageDialogOptional(
            OpenZdbActivity.this,
            MapSourceConfig.appName,
            message,
            false,
            new DialogUtils.ClickHandler() {
              @Override
              public void onClickListener_try(View v, Dialog dialog) {

                if (v.getId() == R.id.dialog_cancel) {
                  dialog.dismiss();
                } else {
                  dialog.dismiss();
                  String oldName = (String) fileItems.get(position).get("name");
                  int index = oldName.lastIndexOf(".");
                  // The folder name is the file name without its last extension; for example
                  // "survey.v2.zdb" gives "survey.v2". In mode 1 only .zdb files reach this
                  // dialog, so a dot is always found.
                  String newFoldName = oldName.substring(0, index);
                  boolean isEnough = FileUtils.isSpaceEnough(
                          (String) fileItems.get(position).get("path"));

                  if (isEnough) {
                    final File projectDir =
                        new File(
                            MapSettings.getInstanceNoContext().getDataFolderPath()
                                + "/"
                                + newFoldName);

                    // A new folder is filled at once; an existing folder with that name leads to
                    // the overwrite question below.
                    if (!projectDir.exists()) {

                      // The folder is created before the task runs, so a second import of the same
                      // name during or after the copy takes the overwrite branch.
                      projectDir.mkdirs();

                      // The copy runs inside an OperationTask that shows R.string.loading;
                      // resultOperate then receives the return value of doingOperate.
                      new OperationTask(
                          OpenZdbActivity.this,
                          R.string.loading,
                          false,
                          new OperationCallback() {
                            @Override
                            public Object doingOperate() {
                              // zdb
                              FileUtils.copyFile(
                                  (String) fileItems.get(position).get("path"),
                                  projectDir.getAbsolutePath()
                                      + "/"
                                      + (String) fileItems.get(position).get("name"));

                              File fileCurrent =
                                  new File((String) fileItems.get(position).get("path"));
                              File pa = fileCurrent.getParentFile();
                              // Any file with a .zmd extension matches, not only dradavo.zmd;
                              // listFiles has no guaranteed order, so with several matches the
                              // file copied is not fixed.
                              File[] children =
                                  pa.listFiles(
                                      new FilenameFilter() {
                                        @Override
                                        public boolean accept(File dir, String name) {
                                          if (FileUtils.getFileExtension(name)
                                              .toLowerCase()
                                              .equals(".zmd")) {
                                            return true;
                                          } else {
                                            return false;
                                          }
                                        }
                                      });
                              // 只复制找到的第一个zmd文件
                              if (children != null && children.length > 0) {
                                FileUtils.copyFile(
                                    children[0].getAbsolutePath(),
                                    projectDir.getAbsolutePath() + "/" + children[0].getName());
                              }
                              return null;
                            }

                            @Override
                            public boolean resultOperate(Context context, Object object) {
                              String projectDirStr = projectDir.getAbsolutePath();
                              MzLog.logDebug("OpenZdbActivity ：projectDir = " + projectDirStr);
                              // The new project folder is passed to ProjectSwitcher.verifyProject
                              // along with the callback's context.
                              ProjectSwitcher.verifyProject(context, projectDirStr);
                              return false;
                            }

                            @Override
                            public void resultCancel(Context context) {}
                          })
                          .execute();
                    } else {
                      String message =
                          (String) fileItems.get(position).get("name") + "在数据目录已存在，是否覆盖";
                      DialogUtils.getInstance()
                          .showMessageDialogOptional(
                              OpenZdbActivity.this,
                              MapSourceConfig.appName,
                              message,
                              false,
                              new DialogUtils.ClickHandler() {
                                @Override
                                public void onClickListener_try(View v, Dialog dialog) {

                                  // The dialog is dismissed before the button is checked, so
                                  // cancel only closes it and leaves the existing folder alone.
                                  dialog.dismiss();
                                  if (v.getId() == R.id.dialog_cancel) {

                                  } else {
                                    new OperationTask(
                                            OpenZdbActivity.this,
                                            R.string.loading,
                                            false,
                                            new OperationCallback() {

                                              @Override
                                              public Object doingOperate() {
                                                // Overwriting removes the whole existing project
                                                // folder, including files that did not come from
                                                // this import, then recreates it empty before
                                                // copying.
                                                FileUtils.deleteFolder(
                                                    projectDir.getAbsolutePath());
                                                projectDir.mkdirs();
                                                FileUtils.copyFile(
                                                    (String) fileItems.get(position).get("path"),
                                                    projectDir.getAbsolutePath()
                                                        + "/"
                                                        + (String)
                                                            fileItems.get(position).get("name"));

                                                File fileCurrent =
                                                    new File(
                                                        (String) fileItems.get(position).get("path"));
                                                File pa = fileCurrent.getParentFile();
                                                File[] children =
                                                    pa.listFiles(
                                                        new FilenameFilter() {
                                                          @Override
                                                          public boolean accept(File dir, String name) {
                                                            if (FileUtils.getFileExtension(name)
                                                                .toLowerCase()
                                                                .equals(".zmd")) {
                                                              return true;
                                                            } else {
                                                              return false;
                                                            }
                                                          }
                                                        });
                                                if (children != null && children.length > 0) {
                                                  FileUtils.copyFile(
                                                      children[0].getAbsolutePath(),
                                                      projectDir.getAbsolutePath()
                                                          + "/"
                                                          + children[0].getName());
                                                }
                                                return null;
                                              }

                                              @Override
                                              public boolean resultOperate(Context context, Object object) {
                                                String projectDirStr = projectDir.getAbsolutePath();
                                                MzLog.logDebug(
                                                    "OpenZdbActivity 覆盖 ：projectDir = "
                                                        + projectDirStr);
                                                ProjectSwitcher.verifyProject(context, projectDirStr);
                                                return false;
                                              }

                                              @Override
                                              public void resultCancel(Context context) {}
                                            })
                                        .execute();
                                  }
                                }
                              });
                    }
                  } else {
                    // With too little space nothing is created or copied; the user sees a long
                    // toast.
                    MzLog.logDebug("存储空间不足");
                    Toast.makeText(OpenZdbActivity.this, "存储空间不足", Toast.LENGTH_LONG).show();
                  }
                }
              }
            });
  }

  /**
   * Opens a dictionary file directly, or repairs a cached copy first when the backup dictionary is
   * reported absent for the file's folder.
   */
  private void importZdbFile(String zdbFile) {

    MzLog.logDebug("zdbFile = " + zdbFile);

    // A nonexistent file gives an empty folder path here; that is what isBackupDictAbsent is then
    // asked about.
    if (!DictionaryRepairer.getInstance().isBackupDictAbsent(getParentPath(zdbFile))) {
      openImportDictionary(zdbFile);
    } else {
      // repair the dictionary
      final String cachePath = copyToCache(zdbFile);
      new OperationTask(
              context,
              R.string.load_data,
              false,
              new OperationCallback() {
                @Override
                public Object doingOperate() {
                  // An empty cache path, when no .zdb was copied, is reported as code -1 instead
                  // of calling the repairer.
                  if (TextUtils.isEmpty(cachePath)) {
                    return -1;
                  } else {
                    return DictionaryRepairer.getInstance().repairDictionary(cachePath);
                  }
                }

                @Override
                public boolean resultOperate(Context context, Object object) {
                  String errmsg = "";
                  // Only Integer results are handled; any other result opens nothing and shows
                  // nothing.
                  if (object instanceof Integer) {
                    switch ((Integer) object) {
                      case -3:
                        errmsg = DictionaryRepairer.getErrorMessage();
                        break;
                      case -2:
                        errmsg = "当前打开的工程目录内包含两个zdb文件，请处理后再打开";
                        break;
                      case -1:
                        errmsg = "没有找到可用的数据库文件。";
                        break;
                      case -12:
                        errmsg = "整理表 FL_SYS_TABLEMETADATA 时出错，请检查数据后再打开";
                        break;
                      case -11:
                        errmsg = "整理表 FL_SYS_TABLE 时出错，请检查数据后再打开";
                        break;
                      case -10:
                        errmsg = "整理表 FS_DATA_DATAREG 时出错，请检查数据后再打开";
                        break;
                      // Codes not listed, success included, count as failures only when the
                      // repairer recorded error traces; for example 0 with no traces leaves errmsg
                      // empty, and the cached copy is opened.
                      default:
                        if (DictionaryRepairer.getInstance().getErrorTraces().size() > 0) {
                          errmsg = "整理数据出现异常，无法导入字典";
                        }
                        break;
                    }

                    // Any error code ends in a dialog that only dismisses itself, so the screen
                    // stays open on the file list.
                    if (!TextUtils.isEmpty(errmsg)) {
                      DialogUtils.getInstance()
                          .showMessageDialogOptional(
                              context,
                              MapSourceConfig.appName,
                              "整理数据出现异常，无法导入字典",
                              true,
                              new DialogUtils.ClickHandler() {
                                @Override
                                public void onClickListener_try(View v, Dialog dialog) {
                                  dialog.dismiss();
                                }
                              });
                    } else {
                      // After a repair the cached copy, not the user's original file, is opened.
                      openImportDictionary(cachePath);
                    }
                  }
                  return false;
                }

                @Override
                public void resultCancel(Context context) {}
              })
          .execute();
    }
  }

  /**
   * Passes the path as the zdbPath extra and finishes this screen, so back from the import screen
   * does not return to the file list.
   */
  private void openImportDictionary(String zdbFile) {
    // 显示到“导入字典”界面
    Intent intent = new Intent(OpenZdbActivity.this, ImportDictionaryActivity.class);
    intent.putExtra("zdbPath", zdbFile);
    startActivity(intent);
    finish();
  }

  /**
   * Mode 1 is titled as a zdb import; every other mode is titled as a dictionary import.
   */
  private String getScreenTitle() {
    String title = "导入字典";
    if (openMode == 1) {
      title = "导入zdb";
    }
    return title;
  }
}
