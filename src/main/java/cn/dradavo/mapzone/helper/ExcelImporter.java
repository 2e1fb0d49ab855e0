/*
 * Prepares a form directory and builds a task that loads its Excel files. `importFromPath`
 * resolves the directory, copies Excel templates into it using the current field names, and has
 * `FormConfigManager` load forms from it. It then builds an `ImmediateTask` that parses each .xls
 * file into a grid form or a dictionary registered on `DataManager`, and finally notifies the
 * host. Field names come from the host when one is set, otherwise from `defaultFieldNames`.
 */
package cn.dradavo.mapzone.helper;

import android.content.Context;
import android.text.TextUtils;

import cn.dradavo.mapzone.helper2.ServiceConfig;
import cn.dradavo.mapzone.template.TemplateCopier;

import com.lorvetec.common.data.FormConfigManager;
import com.lorvetec.common.form.MessageCollector;
import com.draderio.grid.GridModel;
import com.draderio.grid.WorkbookReader;
import com.draderio.layer.config.DataManager;
import com.draderio.grid.cell.CellTable;
import com.draderio.sheet.parse.SheetParser;
import com.draderio.sheet.parse.TableSheetParser;
import com.calvira.dradavo.error.ImmediateTask;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;

import java.io.File;

/**
 * 导入表单目录下的Excel文件
 */
public class ExcelImporter extends ServiceConfig {
    /**
     * Empty by default; returned by `getFieldNames` whenever no host is set.
     */
    public String[] defaultFieldNames = new String[0];

    private ImportHost host;
    private Context context;

    public interface ImportHost {
        String[] getFieldNames();

        boolean isStopped();
    }

    public ExcelImporter(Context context) {
        this.context = context;
    }

    private void importExcelDir(final String path) {
        new ImmediateTask(context) {
            @Override
            public void performTask(Context context) throws Exception {
                this.setActionInfo("excel解析成form");
                File dicDir = new File(path);
                if (!dicDir.exists()) {
                    return;
                }

                // A missing directory, an unreadable listing (null) or an empty folder ends the
                // task without error.
                File[] files = dicDir.listFiles();
                if (files == null || files.length == 0) {
                    return;
                }

                SheetParser parser = new TableSheetParser();
                WorkbookReader reader = new WorkbookReader();
                for (File file : files) {
                    String filePath = file.getAbsolutePath();
                    // The extension test ignores case, so "a.xls" and "A.XLS" pass, but ".xlsx"
                    // does not end in ".XLS" and is skipped.
                    if (!filePath.toUpperCase().endsWith(".XLS")) {
                        continue;
                    }
                    String fileName = file.getName();
                    // The code is the upper-cased name before the last dot, for example
                    // "roadList.xls" becomes "ROADLIST".
                    String code = fileName.substring(0, fileName.lastIndexOf(".")).toUpperCase();
                    // Names ending in LIST load as grid forms via `WorkbookReader`; every other
                    // name parses as a dictionary table.
                    if (code.endsWith("LIST")) {
                        GridModel model = reader.loadGrid(filePath);
                        DataManager.getInstance().putForm(code, model);
                    } else {
                        CellTable table = parser.parse(filePath);
                        DataManager.getInstance().putDictionary(code, table);
                    }
                }
            }
        };

    }


    private String resolveFormDir(String path) {
        if (TextUtils.isEmpty(path)) {
            // With no path the configured form directory is used; otherwise it is the sibling
            // folder "表单", for example "/data/p/x.db" gives "/data/p/表单/".
            return MapSettings.getInstanceNoContext().getFormDir();
        }
        File file = new File(path);
        return file.getParent() + File.separator + "表单" + File.separator;
    }

    private void persistFormDir(String formDir) {
        // 复制模板文件
        TemplateCopier.getInstance(context).prepareExcelTemplates(formDir, this.getFieldNames());
    }

    public void importFromPath(String path, final MessageCollector collector) {
        MzLog.logDebug("path = " + path);
        String formDir = resolveFormDir(path);
        // Templates must be in place before `FormConfigManager` reads the directory.
        persistFormDir(formDir);
        FormConfigManager formConfigManager = FormConfigManager.getInstance();
        formConfigManager.loadFormsFromDir(context, formDir, collector);
        importExcelDir(formDir);
        notifyFinished();
    }

    public String[] getFieldNames() {
        if (this.host != null) {
            return host.getFieldNames();
        }
        return defaultFieldNames;
    }

    public void notifyFinished() {
        if (this.host != null) {
            host.isStopped();
        }
    }


}
