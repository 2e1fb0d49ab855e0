/*
 * Shows the properties of the currently open map project: its name, storage folder, coordinate
 * system, layers and related attribute tables, plus a toolbox grid of project operations. Creation
 * runs createView, which calls bindViews. bindViews loads the programme file, builds the toolbox,
 * derives mapName from mapPath and creates the BackupManager; only after that is the SchemeUpdater
 * built from programmeFile and mapName. onResumeTry later fills the layer and attribute-table
 * lists from the GeoMapView held by the application. Toolbox clicks are dispatched by the item's
 * display name, so the labels added in buildToolBoxItems must match the switch labels in
 * setupToolBox exactly.
 */
package cn.dradavo.mapzone.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.CurrentProjectLayerAdapter;
import cn.dradavo.mapzone.adapter.TableStatAdapter;
import cn.dradavo.mapzone.adapter.ToolBoxAdapter;
import cn.dradavo.mapzone.activity.DictionaryManagerActivity;
import cn.dradavo.mapzone.activity.ExportDataConfigActivity;
import cn.dradavo.mapzone.activity.ExportShapeActivity;
import cn.dradavo.mapzone.activity.ImportShapeAcvity;
import cn.dradavo.mapzone.activity.ImportUpdateConfigAcvity;
import cn.dradavo.mapzone.activity.LayerSettingTActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.ProgrammeFileBean;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.config.ExtraOptions;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.dialog.DownloadTipDialog;
import cn.dradavo.mapzone.fragment.update.SchemeUpdater;
import cn.dradavo.mapzone.helper.LoginLauncher;
import cn.dradavo.mapzone.helper2.BackupManager;
import cn.dradavo.mapzone.helper2.FileUtils;
import cn.dradavo.mapzone.helper2.ProjectDataChecker;
import cn.dradavo.mapzone.view.SyncUploadDialog;
import cn.dradavo.mapzone.wiget.DataSyncDialog;
import cn.dradavo.mapzone.wiget.ToolItem;
import cn.dradavo.mapzoneloginmodule.LoginSet;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.TableDefinition;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.config.AppConfig;
import com.calvira.dradavo.task.OperationCallback;
import com.calvira.dradavo.task.OperationTask;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogClickListener;
import com.calvira.dradavo.view.DialogUtils;
import com.calvira.dradavo.view.MzDialogBuilder;
import com.tornelor.utils.DataConstants;
import cn.dradavo.mapzone.helper2.CheckError;
import app.layer.render.FeatureLayer;
import app.layer.render.Selectable;
import app.map.geo.render.GeoMapView;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The fragment must receive mapPath and project (through newInstance or the setters) before its
 * view is created, because bindViews reads both.
 */
public class CurrentProjectFragment extends BaseFragment {

    /**
     * Set through newInstance for bindViews; onResumeTry replaces it with the application's
     * GeoMapView whenever a database path is set.
     */
    private GeoMapView project;

    /**
     * Backing list of the layer adapter; initLayerList never leaves it null.
     */
    private List<Selectable> layers;

    private CurrentProjectLayerAdapter layerAdapter;
    private ListView layerDragListView;
    private LinearLayout attributeTablesLayout;
    private ListView attributeTablesListView;
    private ProgrammeFileBean programmeFile;//方案书
    /**
     * Built in createView right after bindViews, since it needs the programmeFile and mapName that
     * bindViews produces; the sync, upload, update and increment tools all go through it.
     */
    private SchemeUpdater dataTransmissionHelper;//数据传输助手
    /**
     * Filled by addAttributeTables and never cleared, so tables from earlier resumes stay;
     * duplicates are skipped by a contains check.
     */
    private ArrayList<TableDefinition> attributeTables = new ArrayList<>();
    /**
     * Created at the end of bindViews from the primary storage path and the chosen secondary path;
     * showBackUpDialog depends on it.
     */
    private BackupManager backUpManager;

    /**
     * Full path of the map file, split on "/" in bindViews to get the project folder and map name.
     */
    private String mapPath;

    /**
     * Last path segment of mapPath with ".mzmap" removed; the text after its first "-" is used as
     * the sync scope.
     */
    private String mapName;

    /**
     * Assigned each time the backup dialog is inflated, so they only refer to the views of the
     * latest dialog; backUpClickListener toggles the SD and OTG boxes.
     */
    private CheckBox rootPathCheckBox;
    private CheckBox sdPathCheckBox;
    private CheckBox utgPathCheckBox;

    /**
     * Builds and shows the backup dialog; the chosen targets are backed up in a background
     * OperationTask once the user confirms.
     */
    private void showBackUpDialog() {
        // With no open project there is nothing to back up, so only a message is shown.
        if (TextUtils.isEmpty(MapSettings.getInstanceNoContext().getProject())) {
            DialogUtils.showMessageWithTitle(getActivity(), MapSourceConfig.appName, "没有打开数据");
            return;
        }
        final View view = LayoutInflater.from(getActivity()).inflate(
                R.layout.back_up_alertdialog, null);
        ((TextView) view.findViewById(R.id.tv_storage_location_phone_memory)).setText(backUpManager.getRootDir().getPath());
        // With no SD card directory, the SD row shows a notice and is disabled, so its click
        // listener cannot toggle the SD checkbox.
        if (backUpManager.getSdCardDir() != null) {
            ((TextView) view.findViewById(R.id.tv_storage_location_memory_card)).setText(backUpManager.getSdCardDir().getPath());
        } else {
            ((TextView) view.findViewById(R.id.tv_storage_location_memory_card)).setText("没有发现内存卡");
            view.findViewById(R.id.back_up_sd).setEnabled(false);
        }

        // The SD and OTG rows toggle their checkboxes through backUpClickListener; the root
        // checkbox has no such row listener and is toggled directly.
        view.findViewById(R.id.back_up_sd).setOnClickListener(backUpClickListener);
        view.findViewById(R.id.back_up_utg).setOnClickListener(backUpClickListener);
        rootPathCheckBox = view.findViewById(R.id.back_up_rootpath);
        sdPathCheckBox = view.findViewById(R.id.back_up_sdpath);
        utgPathCheckBox = view.findViewById(R.id.back_up_utgpath);

        TextView lastBackUpTime = view.findViewById(R.id.last_back_up_time);
        // The value is read as a number whose digits form a yyyyMMddHHmmss timestamp; zero means
        // no earlier backup, and the label is hidden.
        long backupTimeStr = backUpManager.getBackupSize();
        if (backupTimeStr == 0) {
            lastBackUpTime.setVisibility(View.GONE);
        } else {
            // The long is turned into a string and parsed with the compact pattern, then formatted
            // again in a readable form for the label.
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMddHHmmss");
            Date date = null;
            try {
                date = sdf1.parse(backupTimeStr + "");
            } catch (ParseException e) {
                e.printStackTrace();
            }
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
            lastBackUpTime.setText("上次备份时间:" + sdf2.format(date));
        }
        // The SD row and its message are hidden when the directory is null or does not exist on
        // disk, not only when it is null.
        if (backUpManager.getSdCardDir()==null || !backUpManager.getSdCardDir().exists()) {
            view.findViewById(R.id.back_up_sd).setVisibility(View.GONE);
            view.findViewById(R.id.back_up_sd_message_ll).setVisibility(View.GONE);
        }
        // The OTG row is hidden under the same null-or-missing test.
        if (backUpManager.getOtgDir()==null || !backUpManager.getOtgDir().exists()) {
            view.findViewById(R.id.back_up_utg).setVisibility(View.GONE);
        }

        // The confirm handler checks the choices, dismisses the dialog and starts the backup task.
        DialogUtils.showViewDialog(getActivity(), view, "数据备份", new DialogUtils.ClickHandler() {
            @Override
            public void onClickListener_try(View clickedView, Dialog dialog) {
                // At least one target must be chosen; otherwise a toast is shown and the dialog
                // stays open.
                if (!(rootPathCheckBox.isChecked() || sdPathCheckBox.isChecked() || utgPathCheckBox.isChecked())) {
                    Toast.makeText(clickedView.getContext(), "请选择一个备份位置", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    // OperationTask runs doingOperate off the UI thread and then passes its return
                    // value to resultOperate, which tells success, an IOException or a list of
                    // CheckError apart.
                    AsyncTask<Void, Void, Object> task = new OperationTask(getActivity(), R.string.loading, false, new OperationCallback() {
                        @Override
                        public Object doingOperate() {
                            // These lookups return the same checkboxes as the rootPathCheckBox,
                            // sdPathCheckBox and utgPathCheckBox fields, because the same inflated
                            // view is searched.
                            CheckBox myBackUpAllCheckBox = view.findViewById(R.id.back_up_rootpath);
                            CheckBox mySelectFolderCheckBox = view.findViewById(R.id.back_up_sdpath);
                            CheckBox myIsDeleteLocalCheckBox = view.findViewById(R.id.back_up_utgpath);
                            // One list is shared by all three manualBackup calls, so errors from
                            // each target build up in it.
                            ArrayList<CheckError> errorList = new ArrayList<>();
                            try {
                                // Targets run in the fixed order root, SD, OTG; the first non-zero
                                // code stops the rest. For example, if root returns 0 and SD
                                // returns non-zero, the OTG backup is skipped.
                                if (myBackUpAllCheckBox.isChecked()) {
                                    int newCode = backUpManager.manualBackup("BACKUP_TO_ROOTPATH", errorList);
                                    if (newCode != 0) {
                                        return errorList;
                                    }
                                }
                                if (mySelectFolderCheckBox.isChecked()) {
                                    int newCode = backUpManager.manualBackup("BACKUP_TO_SDPATH", errorList);
                                    if (newCode != 0) {
                                        return errorList;
                                    }
                                }
                                if (myIsDeleteLocalCheckBox.isChecked()) {
                                    int newCode = backUpManager.manualBackup("BACKUP_TO_OTSPATH", errorList);
                                    if (newCode != 0) {
                                        return errorList;
                                    }
                                }

                            } catch (IOException e) {
                                e.printStackTrace();
                                return e;
                            }
                            // A list is returned even when all codes are zero; if a call added
                            // errors while still returning 0, the result is still shown as errors.
                            return errorList;
                        }

                        @Override
                        public boolean resultOperate(Context context, Object object) {
                            // IOException is checked first, because the cast below only holds for
                            // the list result.
                            if (object instanceof IOException) {
                                DialogUtils.showMessageWithTitle(context, MapSourceConfig.appName, "备份失败");
                                return false;
                            }
                            // Any non-exception result is a CheckError list from doingOperate, so
                            // the unchecked cast holds.
                            List<CheckError> errorList = (List<CheckError>) object;
                            // No errors at all means every chosen target succeeded.
                            if (errorList == null || errorList.isEmpty() || errorList.size() == 0) {
                                DialogUtils.showMessageWithTitle(context, MapSourceConfig.appName, "备份成功");
                            } else {
                                // When there is exactly one error and its code is not ±400, it
                                // is shown like any other error list.
                                if (errorList.size() == 1) {
                                    // The dialog for a single ±400 error uses the user id as its
                                    // title and the error message as its text.
                                    final String userName = MapSettings.getInstanceNoContext().getUserId();
                                    final CheckError checkError =  errorList.get(0);
                                    final String message = checkError.getMessage();
                                    // Math.abs accepts both 400 and -400; confirming that dialog
                                    // shuts down the whole application, not just this screen.
                                    if (Math.abs(checkError.getCode()) == 400) {
                                        DialogUtils.showMessageDialogOptional(context, userName, message, true, new DialogUtils.ClickHandler() {
                                            @Override
                                            public void onClickListener_try(View view, Dialog dialog) {
                                                dialog.dismiss();
                                                MapzoneApplication.getInstance().shutdown();
                                            }
                                        });
                                        return false;
                                    }
                                }
                                // Every remaining case (several errors, or one error with another
                                // code) goes to the common error display.
                                ProjectDataChecker.showErrors(context, errorList);
                            }
                            return false;
                        }

                        @Override
                        public void resultCancel(Context context) {
                        }
                    });
                    // The input dialog is dismissed before the task starts, so its progress
                    // indicator is not shown over the backup form.
                    dialog.dismiss();
                    task.execute();
                }
            }
        });

    }

    /**
     * Looks for the programme configuration file next to the open database file and parses it;
     * when the file is missing, programmeFile is left as it was.
     */
    private void loadProgrammeFile() {
        String databasePath = DataManager.getInstance().getDbPath();
        if (TextUtils.isEmpty(databasePath)) {
            DialogUtils.showDefaultMessageDialog(getContext(), "获取工程信息失败。");
            return;
        }
        // The file sits in the database file's parent folder under
        // DataConstants.PROJECT_CONFIG_FILE_NAME.
        File file = new File(new File(databasePath).getParent() + "/" + DataConstants.PROJECT_CONFIG_FILE_NAME);

        if (file.exists()) {
            programmeFile = FileUtils.parseProgrammeFile(file);
        }
    }

    /**
     * Lists the toolbox items allowed by the project settings, in display order, with any extra
     * options from the configuration added at the end.
     */
    private ArrayList<ToolItem> buildToolBoxItems() {
        ArrayList<ToolItem> res = new ArrayList<>();

        // Each label added here is matched against a case label in setupToolBox, so changing the
        // text here requires changing the switch too.
        if (APPConfiguration.ProjectProperties.isShowImportShape) {
            res.add(new ToolItem(R.drawable.ic_import_data_normal, "导入Shape"));
        }

        if (APPConfiguration.ProjectProperties.isShowExportShape) {
            res.add(new ToolItem(R.drawable.ic_export_shape_normal, "导出Shape"));
        }

        if (APPConfiguration.ProjectProperties.isShowCreateIncrement) {
            res.add(new ToolItem(R.drawable.ic_increment_normal, "生成增量"));
        }

        if (APPConfiguration.ProjectProperties.isShowDictionaryManage) {
            res.add(new ToolItem(R.drawable.ic_dictionary_manager_normal, "字典管理"));
        }

        if (APPConfiguration.ProjectProperties.isShowDataBackUp) {
            res.add(new ToolItem(R.drawable.ic_batch_export, "数据备份"));
        }

        if (APPConfiguration.ProjectProperties.isShowDataUpdate) {
            res.add(new ToolItem(R.drawable.ic_import_data_normal, "数据配置更新"));
        }

        if (APPConfiguration.ProjectProperties.isShowDataExport) {
            res.add(new ToolItem(R.drawable.ic_export_shape_normal, "数据配置导出"));
        }

        if (APPConfiguration.ProjectProperties.isShowDataUpLoad) {
            res.add(new ToolItem(R.drawable.ic_data_upload_normal, "数据上传"));
        }

        if (APPConfiguration.ProjectProperties.isShowTrackUpLoad) {
            res.add(new ToolItem(R.drawable.ic_data_upload_normal, "轨迹上传"));
        }

        if (APPConfiguration.ProjectProperties.isShowDataSubmit) {
            res.add(new ToolItem(R.drawable.ic_datasubmit_normal, "数据提交"));
        }

        // "数据更新" is offered only when the poll interval equals 3, a programme file was loaded and
        // the flag is on; with no programme file the item never shows.
        if (AppConfig.getInstance().getPollInterval() == 3) {
            if (programmeFile != null && APPConfiguration.ProjectProperties.isShowUpData) {
                res.add(new ToolItem(R.drawable.ic_download_normal, "数据更新"));
            }
        }
        if (APPConfiguration.ProjectProperties.isShowDataSynch) {
            res.add(new ToolItem(R.drawable.ic_datasubmit_normal, "数据同步"));
        }

        // Extra options go after the built-in ones; their clicks reach the default branch of the
        // switch, which passes them back to doOption.
        ExtraOptions tbeot = APPConfiguration.ProjectProperties.toolBoxExtraOptions;
        if (tbeot != null) {
            for (final ToolItem item : tbeot.getExtraOptions()) {
                res.add(item);
            }
        }
        return res;
    }

    /**
     * Binds the layer list view to the map's layers, using an empty list when the map returns null
     * so the adapter always gets a list.
     */
    private void initLayerList() {
        layers = project.getLayerList();
        if (layers == null) layers = new ArrayList<>();
        layerAdapter = new CurrentProjectLayerAdapter(getActivity(), layers);
        layerDragListView.setAdapter(layerAdapter);
    }

    /**
     * Collects the related tables of every layer's dataset into attributeTables and shows the
     * table list only when at least one was found.
     */
    private void initAttributeList() {
        List<Selectable> dataListTemp = project.getLayerList();
        int count = dataListTemp.size();
        for (int i = 0; i < count; i++) {
            // Each entry of the layer list is cast to FeatureLayer, so the map must hold only
            // feature layers here.
            FeatureLayer layer = (FeatureLayer) dataListTemp.get(i);
            addAttributeTables(layer.getDataset());
        }
        // With no related tables the whole table section is hidden instead of showing an empty
        // list.
        if (!attributeTables.isEmpty() && attributeTables.size() != 0) {
            attributeTablesLayout.setVisibility(View.VISIBLE);
            TableStatAdapter addapter = new TableStatAdapter(getContext());
            addapter.setItems(attributeTables);
            attributeTablesListView.setAdapter(addapter);
            // Clicking a table opens the layer settings screen for that table.
            attributeTablesListView.setOnItemClickListener(new ItemClickListener() {
                @Override
                public void onItemClickTry(AdapterView<?> parent, View view, int position, long id) {
                    TableDefinition attributeTableDefinition = attributeTables.get(position);
                    Intent intent = new Intent(getActivity(), LayerSettingTActivity.class); //新建Intent
                    // The table name is passed under the key "FeatureLayerName", which the opened
                    // activity reads.
                    intent.putExtra("FeatureLayerName", attributeTableDefinition.getTableName());  //将要传递的数据添加进去（包裹）
                    getActivity().startActivity(intent);
                }
            });
        } else {
            attributeTablesLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Asks for confirmation before a full data update that replaces local data; only the sure
     * button opens the DataSyncDialog.
     */
    private void showUpdateDataDialog() {
        MzDialogBuilder mzDialogBuilder = new MzDialogBuilder(getActivity(), MapSourceConfig.appName, 0);
        mzDialogBuilder.setMessageText("更新数据将会从服务器上下载最新数据和结构到本地，本地原有数据将会被清除。\n是否要更新数据？");
        mzDialogBuilder.setCancelable(true);
        mzDialogBuilder.setCancelText("取消");
        mzDialogBuilder.setSureText("确认");
        final AlertDialog alertDialog = mzDialogBuilder.create();
        // The handler dismisses the dialog on every button, and only the sure button goes on to
        // start the update.
        mzDialogBuilder.setButtonListeners(new DialogClickListener(new DialogUtils.ClickHandler() {
            @Override
            public void onClickListener_try(View view, Dialog dialog) {
                dialog.dismiss();
                // DataSyncDialog is built with false here, the same form used for the update-only
                // path in showSyncDialog.
                if (view.getId() == R.id.dialog_sure) {
                    DataSyncDialog dataSyncDialog = new DataSyncDialog(getActivity(), false);
                    dataSyncDialog.show();
                }
            }
        }, alertDialog, true));
        alertDialog.show();
    }

    /**
     * Shows the sync choice dialog after checking login; its buttons and message depend on whether
     * there is unuploaded local data.
     */
    private void showSyncDialog() {
        // Without a login the login screen is opened and no dialog is shown.
        if (!LoginSet.userLogin.isLogin()) {
            LoginLauncher.openLogin(getActivity());
            return;
        }
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_syschorized_data, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        AlertDialog dialog = builder.create();

        TextView titleTV = (TextView) view.findViewById(R.id.dialog_title_tv);
        TextView messageTV = (TextView) view.findViewById(R.id.dialog_message_tv);
        Button cancelButton = (Button) view.findViewById(R.id.dialog_cancel);
        Button fillButton = (Button) view.findViewById(R.id.dialog_fill);
        Button middleButton = (Button) view.findViewById(R.id.dialog_middle);
        Button sureButton = (Button) view.findViewById(R.id.dialog_sure);


        String currentProjectTitle = MapSettings.getInstanceNoContext().getUserId();
        titleTV.setText(currentProjectTitle);
        String message;

        // Read once when the dialog is built, and captured by the middle button's listener, so
        // that button acts on the state at open time.
        boolean hasUnuploaded = dataTransmissionHelper.hasUnuploadedData();
        // With unuploaded data the sure button (full sync) is shown, and the message lists both
        // choices, with the overwrite warning in red.
        if (hasUnuploaded) {
            fillButton.setVisibility(View.GONE);
            sureButton.setVisibility(View.VISIBLE);
            String part1 = "&nbsp;&nbsp;&nbsp;&nbsp;1、将本地修改数据上传到服务器。";
            String part2 = "&nbsp;&nbsp;&nbsp;&nbsp;2、下载服务器上最新数据和结构。";
            message = "检测到当前任务存在未上传的数据，请选择您的操作，操作步骤：<br>同步数据<br>" + part1 + "<br>" + part2 + "<br>仅更新数据<br>" + "<font color=\"#F44336\">" + "&nbsp;&nbsp;&nbsp;&nbsp;1、仅下载服务器上最新数据和结构，<br>&nbsp;&nbsp;&nbsp;&nbsp;本地数据将会被覆盖" + "</font>";
        } else {
            fillButton.setVisibility(View.VISIBLE);
            sureButton.setVisibility(View.GONE);
            // Without unuploaded data the sure button is hidden, so the middle button gets a
            // 40-pixel right margin to keep space between it and the fill button.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)middleButton.getLayoutParams();
            layoutParams.rightMargin = 40;
            middleButton.setLayoutParams(layoutParams);
            message = "更新数据将会从服务器上下载最新数据和结构到本地，本地原有数据将会被清除。\n是否要更新数据？";
        }
        // The message holds HTML tags and entities; from API 24 the two-argument fromHtml is used
        // with legacy mode, and older versions use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            messageTV.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
        } else {
            messageTV.setText(Html.fromHtml(message));
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The middle button's action depends on hasUnuploaded, read when the dialog was built.
        middleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The update-only path asks once more through showUpdateDataDialog, because it
                // overwrites the local edits.
                if (hasUnuploaded) {//有未上传的数据，走数据更新逻辑
                    showUpdateDataDialog();
                } else {
                    DataSyncDialog dataSyncDialog = new DataSyncDialog(getActivity(), false);
                    String schemeMessage = programmeFile != null ? programmeFile.getScopeMessage() : null;
                    // The part after the first "-", up to the next one, is shown as the scope,
                    // for example "task-county-x" gives "county"; a name without "-" shows none.
                    dataSyncDialog.setScopeText(mapName.contains("-") ? mapName.split("-", -1)[1] : "");
                    dataSyncDialog.show();
                }

            }
        });


        // The sure button is visible only when unuploaded data exists; it opens DataSyncDialog
        // with its one-argument constructor, the sync path that uploads before it downloads.
        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The one-argument constructor is used here, unlike the false argument on the
                // update-only paths.
                DataSyncDialog dataSyncDialog = new DataSyncDialog(getActivity());
                dataSyncDialog.show();
            }
        });

        // Outside taps do not close the dialog, so it can only be left through one of its buttons.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Rebuilds the layer and table lists on each resume so they follow changes to the open map.
     */
    @Override
    public void onResumeTry() throws Exception {
        super.onResumeTry();
        // Without a database path no project is open, and the lists keep whatever they showed
        // before.
        if (DataManager.getInstance().hasDbPath()) {
            // The application's current GeoMapView replaces the project given to newInstance, so
            // later reads use the live map.
            project = MapzoneApplication.getInstance().getGeoMap();
            initLayerList();
            initAttributeList();

        }
    }

    @Override
    public void onDestroyTry() throws Exception {
        super.onDestroyTry();

    }

    /**
     * Must run before SchemeUpdater is built in createView, because it sets programmeFile and
     * mapName; the toolbox needs programmeFile, so loadProgrammeFile runs first.
     */
    private void bindViews(ViewGroup view) {
        loadProgrammeFile();
        setupToolBox(view);

        final TextView mapNameText = (TextView) view.findViewById(R.id.map_property_mapname);
        final TextView mapStorageLocationText = (TextView) view.findViewById(R.id.tmap_property_mapstoragelocation);
        final TextView mapCoordinateSystemText = (TextView) view.findViewById(R.id.tmap_property_coordinatesystem);
        // mapPath must have at least two "/"-separated segments. For example,
        // "/sdcard/maps/ProjA/task-county-x.mzmap" gives projectName "ProjA" and mapName
        // "task-county-x".
        String removePrefix = mapPath;
        String[] sp = removePrefix.split("/");
        String projectName = sp[sp.length - 2];
        mapName = sp[sp.length - 1].replace(".mzmap", "");
        String dataFolderPath = MapSettings.getInstanceNoContext().getDataFolderPath();
        // The data folder path is joined to the project name directly, with no separator added, so
        // the shown location is correct only if getDataFolderPath ends with "/".
        String mapStorageLocation = dataFolderPath + projectName;
        final String coordinateSystem = project.getSpatialRef().getName();
        mapNameText.setText(mapName);
        mapStorageLocationText.setText(mapStorageLocation);
        mapCoordinateSystemText.setText(coordinateSystem);

        layerDragListView = (ListView) view.findViewById(R.id.ditushuxing_layer_drag_listview);
        attributeTablesLayout = (LinearLayout) view.findViewById(R.id.shuxing_tables_layout);
        attributeTablesListView = (ListView) view.findViewById(R.id.shuxing_tables_listview);
        // The primary storage path becomes the backup root, and the loop below picks the secondary
        // path that BackupManager treats as its SD card directory.
        String rootDir = FileUtils.getStoragePath(getActivity(), true);
        List<String> paths = FileUtils.listStoragePaths(getActivity());
        String sdCard = "";
        // first storage path that is neither the primary external storage nor named like an SD card
        for (String path : paths) {
            if (!path.equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                if (path.toLowerCase().contains("sd")) {
                    continue;
                }
                sdCard = path;
                break;
            }
        }
        // sdCard stays "" when no path passes the loop; showBackUpDialog then hides the SD row if
        // getSdCardDir is null or does not exist.
        backUpManager = new BackupManager(rootDir, sdCard, getActivity());
    }

    /**
     * Must be called before the view is created, since bindViews reads the coordinate system from
     * this map.
     */
    public void setProject(GeoMapView project) {
        this.project = project;
    }

    /**
     * Must be called before the view is created, since bindViews splits this path.
     */
    public void setMapPath(String mapPath) {
        this.mapPath = mapPath;
    }

    @Override
    public void onPauseTry() throws Exception {
        super.onPauseTry();
    }

    /**
     * 创建一个 CurrentProjectFragment 实例，并传入所需的参数。
     *
     * @param mapPath 绘制图层的具体路径
     * @param project 表示一个 Map 对象
     * @return 一个 CurrentProjectFragment 实例
     */
    public static CurrentProjectFragment newInstance(String mapPath, GeoMapView project) {
        // Both values are set straight into fields, not into the arguments Bundle.
        CurrentProjectFragment fragment = new CurrentProjectFragment();

        fragment.setMapPath(mapPath);
        fragment.setProject(project);

        return fragment;
    }

    /**
     * Inflates the layout, then runs bindViews before the SchemeUpdater is built, since the helper
     * needs programmeFile and mapName from bindViews.
     */
    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_current_project, container, false);

        MzLog.logDebug("CurrentProjectFragment，执行工程属性");
        bindViews(view);
        dataTransmissionHelper = new SchemeUpdater(getActivity(), programmeFile, mapName);
        return view;
    }

    /**
     * Lets a tap on the SD or OTG row flip its checkbox, so the whole row works as a toggle; other
     * ids are ignored.
     */
    ViewClickListener backUpClickListener = new ViewClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            int temp = v.getId();
            if (temp == R.id.back_up_sd) {
                sdPathCheckBox.setChecked(!sdPathCheckBox.isChecked());
            } else if (temp == R.id.back_up_utg) {
                utgPathCheckBox.setChecked(!utgPathCheckBox.isChecked());
            }
        }
    };

    /**
     * Fills the toolbox grid and sends each click to an action chosen by the item's display name.
     */
    private void setupToolBox(ViewGroup view) {
        GridView toolbox = (GridView) view.findViewById(R.id.gv_tool_box_project_property_activity);
        ArrayList<ToolItem> items = buildToolBoxItems();

        // With no items, the heading, the scroll container, the grid and the divider are all
        // hidden, and no adapter or listener is set.
        if (items.isEmpty()) {
            view.findViewById(R.id.operate_tv).setVisibility(View.GONE);
            view.findViewById(R.id.operate_hls).setVisibility(View.GONE);
            view.findViewById(R.id.gv_tool_box_project_property_activity).setVisibility(View.GONE);
            view.findViewById(R.id.operate_hsl).setVisibility(View.GONE);
            return;
        }

        toolbox.setAdapter(new ToolBoxAdapter(getActivity(), items));
        toolbox.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClickTry(AdapterView<?> parent, View view, int position, long id) {
                // The item is read from the adapter, so the name matched below is the label given
                // in buildToolBoxItems.
                ToolItem item = (ToolItem) parent.getAdapter().getItem(position);
                String title = item.getName();
                switch (title) {
                    case "导入Shape":
                        Intent intent = new Intent(getActivity(), ImportShapeAcvity.class);
                        CurrentProjectFragment.this.startActivity(intent);
                        break;
                    // Both the spaced and unspaced labels lead to the same export branch.
                    case "导 出 Shape":
                    case "导出Shape":
                        // Exporting needs an open database, so a missing database name gives a
                        // toast instead of opening the export screen.
                        if (TextUtils.isEmpty(DataManager.getInstance().getDbName())) {
                            Toast.makeText(getContext(), "只有打开的数据才能导出Shape", Toast.LENGTH_LONG).show();
                            return;
                        } else {
                            Intent openShapeIntent = new Intent(getContext(), ExportShapeActivity.class);
                            CurrentProjectFragment.this.startActivity(openShapeIntent);
                        }
                        break;
                    case "生成增量":
                        // The increment is generated by the helper with this prompt text and mode
                        // 1.
                        dataTransmissionHelper.startUpdate("选择生成增量的记录", 1);
                        break;
                    case "字典管理":
                        Intent dictionaryManagerIntent = new Intent(getActivity(), DictionaryManagerActivity.class);
                        CurrentProjectFragment.this.startActivity(dictionaryManagerIntent);
                        break;
                    case "数据备份":
                        showBackUpDialog();
                        break;
                    case "数据配置更新":
                        Intent importUpdateConfigIntent = new Intent(getActivity(), ImportUpdateConfigAcvity.class);
                        CurrentProjectFragment.this.startActivity(importUpdateConfigIntent);
                        break;
                    case "数据配置导出":
                        Intent exportDataConfigIntent = new Intent(getActivity(), ExportDataConfigActivity.class);
                        CurrentProjectFragment.this.startActivity(exportDataConfigIntent);
                        break;
                    case "数据上传":
                        // The "isClickCheckBox" setting skips the tip dialog; otherwise the upload
                        // only starts when the tip is confirmed.
                        if (MapSettings.getInstanceNoContext().getBooleanSetting("isClickCheckBox")) {
                            dataTransmissionHelper.uploadDataThenUpdate();
                        } else {
                            // This local variable hides the field of the same name, so the
                            // callback below reaches the SchemeUpdater through
                            // CurrentProjectFragment.this.
                            DownloadTipDialog dataTransmissionHelper = new DownloadTipDialog();
                            dataTransmissionHelper.setCallback(new DownloadTipDialog.DownloadTipCallback() {
                                @Override
                                public void onConfirm() {
                                    CurrentProjectFragment.this.dataTransmissionHelper.uploadDataThenUpdate();
                                }

                                @Override
                                public void cancel() {

                                }
                            });
                            dataTransmissionHelper.show(getChildFragmentManager(), "settingRemindFragment");
                        }

                        break;
                    case "轨迹上传":
                        dataTransmissionHelper.uploadTrack();
                        break;
                    case "数据更新":
                        if (MapSettings.getInstanceNoContext().getBooleanSetting("isClickCheckBox")) {
                            dataTransmissionHelper.confirmUpdate();
                        } else {
                            DownloadTipDialog dataTransmissionHelper = new DownloadTipDialog();
                            dataTransmissionHelper.setCallback(new DownloadTipDialog.DownloadTipCallback() {
                                @Override
                                public void onConfirm() {
                                    CurrentProjectFragment.this.dataTransmissionHelper.confirmUpdate();
                                }

                                @Override
                                public void cancel() {

                                }
                            });
                            dataTransmissionHelper.show(getChildFragmentManager(), "DataTransmissionTipDialog");
                        }
                        break;
                    case "数据提交":
                        // The package is built in the background from the open database, and the
                        // result step reports the returned path or the exporter's error.
                        OperationTask operationTask = new OperationTask(getContext(), "生成增量包中", new OperationCallback() {
                            @Override
                            public Object doingOperate() {
                                File databaseFile = new File(DataManager.getInstance().getDbPath());
                                String aduPath = com.tornelor.utils.AduDataExporter.exportAduPackage(databaseFile.getAbsolutePath());
                                return aduPath;
                            }

                            @Override
                            public boolean resultOperate(Context context, Object object) {
                                String aduPath = (String) object;
                                // An empty path means the export failed, and the exporter's static
                                // errorMessage is shown instead.
                                if (TextUtils.isEmpty(aduPath)) {
                                    DialogUtils.getInstance().showSingleButtonDialog(getContext(), getResources().getString(R.string.app_name), com.tornelor.utils.AduDataExporter.errorMessage);
                                } else {
                                    DialogUtils.getInstance().showSingleButtonDialog(getContext(), getResources().getString(R.string.app_name), "增量包生成完成：" + aduPath);
                                }
                                return false;
                            }

                            @Override
                            public void resultCancel(Context context) {

                            }
                        });
                        operationTask.execute();
                        break;
                    case "数据同步":
                        if (MapSettings.getInstanceNoContext().getBooleanSetting("isClickCheckBox")) {
                            // With unuploaded data a SyncUploadDialog is shown scoped by the map
                            // name; otherwise showSyncDialog, which also checks login.
                            if (dataTransmissionHelper.hasUnuploadedData()) {
                                SyncUploadDialog uploadDialog = new SyncUploadDialog();
                                uploadDialog.setActivity(getActivity());
                                // Here too, the part after the first "-", or none without "-".
                                uploadDialog.setScopeInfo(mapName.contains("-") ? mapName.split("-", -1)[1] : "", "");
                                uploadDialog.showSyncDialog();
                            } else {
                                showSyncDialog();
                            }

                        } else {
                            // When the tip was not dismissed for good, the same choice between
                            // SyncUploadDialog and showSyncDialog is made only after the tip is
                            // confirmed.
                            DownloadTipDialog dataTransmissionHelper = new DownloadTipDialog();
                            dataTransmissionHelper.setCallback(new DownloadTipDialog.DownloadTipCallback() {
                                @Override
                                public void onConfirm() {
                                    if (CurrentProjectFragment.this.dataTransmissionHelper.hasUnuploadedData()) {
                                        SyncUploadDialog uploadDialog = new SyncUploadDialog();
                                        uploadDialog.setActivity(getActivity());
                                        uploadDialog.setScopeInfo(mapName.contains("-") ? mapName.split("-", -1)[1] : "", "");
                                        uploadDialog.showSyncDialog();
                                    } else {
                                        showSyncDialog();
                                    }
                                }

                                @Override
                                public void cancel() {

                                }
                            });
                            dataTransmissionHelper.show(getChildFragmentManager(), "DataTransmissionTipDialog");
                        }
                        break;
                    // Any label not matched above is treated as a configured extra option and
                    // passed on with the clicked view.
                    default:
                        ExtraOptions tbeot = APPConfiguration.ProjectProperties.toolBoxExtraOptions;
                        if (tbeot != null) {
                            tbeot.doOption(getActivity(), title, view);
                        }
                        break;
                }
            }
        });
    }

    /**
     * Adds to attributeTables each table related to t, then recurses into every related table that
     * has relations of its own, so the full tree below t is gathered; t itself is not added.
     */
    private void addAttributeTables(TableDefinition t) {
        // The relations are looked up by table name in the shared DataManager.
        ArrayList<TableDefinition> ts = DataManager.getInstance().getRelatedLayers(t.getTableName());
        if (ts.size() > 0) {
            for (TableDefinition childT : ts) {
                if (childT != null) {
                    // contains uses equals, so a table reached through two parents or on a later
                    // resume is kept once.
                    if (!attributeTables.contains(childT)) {
                        attributeTables.add(childT);
                    }

                    // Recursion only happens when the child has related tables of its own, which
                    // ends the walk at tables without relations.
                    if (DataManager.getInstance().getRelatedLayers(childT.getTableName()).size() > 0) {
                        addAttributeTables(childT);
                    }
                }
            }
        }
    }


}
