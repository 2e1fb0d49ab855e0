/*
 * Exports the map's exportable layers as shapefiles into a folder named after the open database's
 * parent folder, then copies each layer's attachments and sorts the output into per-layer
 * subfolders. initView reads the database path from stored settings, builds shapeOutputDir and
 * fills the list from getLayers. The export menu action asks for confirmation when selected names
 * already exist in that folder, then checkSpaceAndExport checks free space and starts
 * ExportShapeTask. runOperation writes every selected layer flat into shapeOutputDir and stores
 * the selection in layers. On success handleResult moves the shape files and then the attachment
 * folders into the layer subfolders. progressTask polls mzShapeIO progress on the UI handler until
 * exportFinished is set.
 */
package cn.dradavo.mapzone.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.log.Logger;
import app.session.SessionCache;
import app.layer.render.FeatureLayer;
import app.layer.render.Selectable;
import app.gis.layer.DataSource;
import app.map.geo.render.GeoMapView;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.ShapeLayerAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.helper2.FileUtils;
import cn.dradavo.mapzone.wiget.SavedState;

import com.lorvetec.api.spatialdatabase.mzShapeIO;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowSet;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.mapzone.data.provider.DataProvider;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.error.ImmediateTask;
import com.calvira.dradavo.error.SafeTask;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.task.OperationTask;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ExportShapeActivity extends MzTitleBarActivity {
	/**
	 * Always ends with "/" so names are appended directly, e.g. base dir "/sd/app" and a database
	 * at ".../ProjA/x.zdb" give "/sd/app/Shape/ProjA/", and a layer file becomes
	 * "/sd/app/Shape/ProjA/Roads.shp".
	 */
	String shapeOutputDir;

	TextView progressView;
	/**
	 * Written by runOperation for each layer and read by progressTask, which shows it as the layer
	 * being exported.
	 */
	private String currentLayerName = "";
	/**
	 * Reset in prepare and set in handleResult on success and failure alike, so the polling loop
	 * stops either way.
	 */
	private boolean exportFinished = false;

	private Handler handler = new Handler();
	/**
	 * Rebuilds the progress text from currentLayerName and mzShapeIO.getProgressInfo, then posts
	 * itself again 500 ms later. Once exportFinished is true it shows the completion text and
	 * stops posting, which ends the loop.
	 */
	private SafeTask progressTask = new SafeTask(this) {
		@Override
		public void performTask(Context context) throws Exception {
			String progressInfo = mzShapeIO.getProgressInfo();
			StringBuilder sb = new StringBuilder();
			sb.append("正在导出 : " + currentLayerName);
			sb.append("\n");
			sb.append(progressInfo);
			progressView.setText(sb.toString());
			if (exportFinished) {
				progressView.setText("导出完成!");
				return;
			}
			handler.postDelayed(this, 500);
		}
	};

	/**
	 * Path of the database file. It is used to derive the output folder name, as the size basis
	 * for the free-space check, and as the SessionCache key for the DataSource.
	 */
	String dbPath;
	String layerName;

	/**
	 * Snapshot of the selected items taken in runOperation; both move methods iterate it, so they
	 * must only run after an export.
	 */
	private ArrayList<SavedState> layers;
	/**
	 * Extensions appended to a layer's name to find its exported files in the flat output folder.
	 */
	private String[] shape = { ".cpg", ".dbf", ".prj", ".shp", ".shx" };
	ShapeLayerAdapter layerAdapter;
	File outputFolder;

	private void initView() {
		ListView scrollView = (ListView) findViewById(R.id.export_shape_listview);
		TextView shapePath = (TextView) findViewById(R.id.shape_path);
		dbPath = MapSettings.getInstance(this).getStoredString("ZDBPATH");
		File dbFile = new File(dbPath);
		// The output subfolder is named after the folder that holds the database, not after the
		// database file.
		layerName = dbFile.getParentFile().getName();
		shapeOutputDir = MapSettings.getInstanceNoContext().getBaseDir() + "/Shape/" + layerName + "/";
		shapePath.setText(shapeOutputDir);
		ArrayList<SavedState> listItems = getLayers();
		// With no layers, layerAdapter and progressView stay null. The export action checks
		// layerAdapter first, so no export and no progress polling can start.
		if (listItems == null || listItems.size() == 0) {
			return;
		}
		layerAdapter = new ShapeLayerAdapter(this, listItems);
		scrollView.setAdapter(layerAdapter);

		progressView = (TextView) findViewById(R.id.progress_shape);

	}

	/**
	 * 导出完成后【如果有】，附件的移动到指定文件夹
	 */
	private void moveAttachmentFolders() {
		// For each exported layer, the flat "<name>附件" folder is copied into "<name>/附件", and the
		// flat folder is deleted only when copyFolder reports success. This must run after
		// moveShapeFilesToLayerFolders, which deletes and recreates the layer folder and would
		// otherwise wipe the copied attachments.
		for (int k = 0; k < layers.size(); k++) { // 循环有多少个已导出的图层，就判断子目录下是否有附件，更新成新
			// 的位置。
			String name = layers.get(k).getName();
			String targetLayerDir = shapeOutputDir + name;
			String tmpPath = shapeOutputDir + name + "附件";
			File af = new File(tmpPath);
			if (af.exists()) {
				String newPath = targetLayerDir + "/" + "附件";
				boolean copied = copyFolder(tmpPath, newPath);
				if (copied) {
					// 复制成功
					FileUtils.deleteFolder(tmpPath);
				}
			}
		}
	}

	/**
	 * 把导出的shape文件移动到各图层的子目录中
	 */
	private void moveShapeFilesToLayerFolders() {
		MzLog.logDebug("");
		try {
			// Any existing layer subfolder is deleted and recreated, so files from an earlier
			// export are not kept. mkdir is enough because shapeOutputDir was created before the
			// export. An exception stops the remaining layers.
			for (int i = 0; i < layers.size(); i++) {
				String name = layers.get(i).getName();
				String targetLayerDir = shapeOutputDir + name;
				File dirF = new File(targetLayerDir);
				if (!dirF.exists()) {
					dirF.mkdir();
				} else {
					deleteFolder(targetLayerDir);
					dirF.mkdir();
				}

				for (int j = 0; j < shape.length; j++) {
					// e.g. "/sd/app/Shape/ProjA/Roads.dbf" moves to
					// "/sd/app/Shape/ProjA/Roads/Roads.dbf"; extensions the export did not produce
					// are skipped.
					String smSourcePath = shapeOutputDir + name + shape[j];
					File sf = new File(smSourcePath);
					if (sf.exists()) {
						String smTargetPath = targetLayerDir + "/" + name + shape[j];
						moveFile(smSourcePath, smTargetPath);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns null when the application has no map and an empty list when it has no selectable
	 * layers. For a FeatureLayer the item stores the source name as summary (the key into
	 * DataManager), the geometry type as target and the dataset name as detail (the table passed
	 * to the export). The label becomes the item name, which is also the output file base name.
	 */
	public static ArrayList<SavedState> getLayers() {
		MzLog.logDebug("");
		GeoMapView map = MapzoneApplication.getInstance().getGeoMap();
		if (map == null) {
			return null;
		}
		ArrayList<SavedState> listItems = new ArrayList<SavedState>();
		List<Selectable> layers = map.getSelectableLayers();

		if (layers == null || layers.size() == 0) {
			return listItems;
		}
		for (int i = 0, size = layers.size(); i < size; i++) {
			SavedState item = new SavedState();
			Selectable wrapper = layers.get(i);
			if (wrapper instanceof FeatureLayer) {
				FeatureLayer layer = (FeatureLayer) wrapper;
				item.setSummary(layer.getSource().getName());
				item.setTarget(layer.getGeometryType());
				item.setDetail(layer.getDataset().getName());
			}
			String layerName = item.getSummary();
			// An item without a source name, such as any layer that is not a FeatureLayer, is
			// always listed. Named layers are listed only when their layer config allows shape
			// export.
			if (layerName == null || TextUtils.isEmpty(layerName)) {
				item.setEnabled(wrapper.isHighlightable());
				item.setName(wrapper.getLabel());
				item.setChecked(wrapper.isEditable());
				item.setVisible(wrapper.isActive());
				item.setEnabled(wrapper.isHighlightable());
				listItems.add(item);
			} else {
				boolean exportable = DataManager.getInstance().getLayerByName(item.getSummary()).getLayerConfig()
						.isCanExportShape();
				if (exportable) {
					item.setEnabled(wrapper.isHighlightable());
					item.setName(wrapper.getLabel());
					item.setChecked(wrapper.isEditable());
					item.setVisible(wrapper.isActive());
					item.setEnabled(wrapper.isHighlightable());
					listItems.add(item);
				}
			}
			Log.e("tag", item.getName() + " " + item.isEnabled());
		}
		return listItems;

	}

	/**
	 * 列出已经导出shape的文件名
	 */
	private ArrayList<String> listExistingShapeNames() {
		// Creates the output folder if missing, then returns the distinct base names of its
		// entries. e.g. "Roads.shp", "Roads.dbf" and a "Roads" folder all yield one "Roads".
		MzLog.logDebug("");
		ArrayList<String> existingShapeNames = new ArrayList<String>();
		File shapeOutputDirFile = new File(shapeOutputDir);
		if (!shapeOutputDirFile.exists()) {
			shapeOutputDirFile.mkdirs();
		}
		File[] files = shapeOutputDirFile.listFiles();
		if (files == null || files.length == 0) {
			return existingShapeNames;
		}
		for (File f : files) {
			String fileName = f.getName();
			if (TextUtils.isEmpty(fileName)) {
				continue;
			}
			// The dot is escaped because split takes a regex. Index 0 is the text before the first
			// dot, so ".x" yields an empty name.
			String[] splited = fileName.split("\\.");
			if (!existingShapeNames.contains(splited[0])) {
				existingShapeNames.add(splited[0]);
			}
		}
		return existingShapeNames;
	}

	@Override
	protected void onCreate_try(Bundle paramBundle) {
		super.onCreate_try(paramBundle);
		this.setContentView(R.layout.activity_export_shape);
		setTitle("导出Shape");
		setActionInfo("导出Shape");

		this.initView();

		addTextMenuItem("导出", new ViewClickListener() {

			@Override
			public void onClick_try(View v) throws Exception {
				// A null adapter means initView found no layers to list.
				if (layerAdapter == null) {
					Toast.makeText(ExportShapeActivity.this, "没有可供导出的图层！", Toast.LENGTH_LONG).show();
					return;
				}

				setActionInfo("执行导出Shape");

				if (layerAdapter == null || !layerAdapter.hasSelection()) {
					Toast.makeText(ExportShapeActivity.this, "请选择要导出的图层！", Toast.LENGTH_LONG).show();
					return;
				}

				ArrayList<SavedState> shouldExportLayers = layerAdapter
						.getSelectedItems();
				ArrayList<String> existingShapeNames = listExistingShapeNames();
				ArrayList<String> duplicateLayers = findExistingLayers(
						shouldExportLayers, existingShapeNames);
				// Overwriting needs confirmation: the dialog is dismissed on any click, the cancel
				// button aborts, and any other button goes on to export.
				if (duplicateLayers.size() > 0) {
					String message = "Shape文件目录中已存在\"" + duplicateLayers.toString()
							+ "\"图层, 继续导出会覆盖已导出内容，确定继续导出？";
					DialogUtils.getInstance().showMessageDialogOptional(
							ExportShapeActivity.this,
							MapSourceConfig.appName,
							message,
							false,
							new DialogUtils.ClickHandler() {
								@Override
								public void onClickListener_try(View v,
										Dialog dlg) {
									dlg.dismiss();
									switch (v.getId()) {
									case R.id.dialog_cancel:
										return;
									}
									checkSpaceAndExport();
								}
							});

				} else {
					checkSpaceAndExport();
				}
			}
		});
	}

	/**
	 * Free space is required to be at least twice the database file's byte length, e.g. a
	 * 50,000,000-byte database needs getAvailableStorage to report at least 100,000,000. An empty
	 * report is treated as too little space. Only when both checks pass is the output folder
	 * created and the export task started.
	 */
	private void checkSpaceAndExport() {
		new ImmediateTask(ExportShapeActivity.this) {

			@Override
			public void performTask(Context context) throws Exception {
				MzLog.logDebug("");
				String freeSpace = FileUtils
						.getAvailableStorage(shapeOutputDir);
				long dbSize = new File(dbPath).length();
				if (TextUtils.isEmpty(freeSpace)) {
					Toast.makeText(ExportShapeActivity.this,
							"导出Shape文件位置的剩余空间不足，请释放空间后导出！", Toast.LENGTH_LONG)
							.show();
					return;
				}
				if (Long.parseLong(freeSpace) < dbSize * 2) {// 2倍
					Toast.makeText(ExportShapeActivity.this,
							"导出Shape文件位置的剩余空间不足，请释放空间后导出！", Toast.LENGTH_LONG)
							.show();
					return;
				}

				outputFolder = new File(shapeOutputDir);
				if (outputFolder.exists() == false) {
					outputFolder.mkdirs();
				}
				new ExportShapeActivity.ExportShapeTask(context,
						"导出shape").execute();

			}

		};
	}

	/**
	 * 导出shape
	 */
	private class ExportShapeTask extends OperationTask {
		/**
		 * Starts at 0 and keeps the last non-zero result of any layer, so one failing layer marks
		 * the whole export as failed even if later layers succeed.
		 */
		int resultCode = 0;

		public ExportShapeTask(Context context, String message) {
			super(context, message);
		}

		@Override
		protected void prepare() throws Exception {
			// Polling starts 1 second after the task is prepared and runs until handleResult sets
			// the flag.
			exportFinished = false;
			handler.postDelayed(progressTask, 1000);
		}

		@Override
		public boolean handleResult(Context context, Object result)
				throws Exception {

			// -2 (nothing selected) and any non-zero export code both take the failure branch,
			// which leaves the flat output unsorted.
			if ((Integer) result == 0) {

				logMessage("Shape导出成功");
				Toast.makeText(ExportShapeActivity.this, "Shape导出成功！",
						Toast.LENGTH_LONG).show();
				// Shape files are moved before attachments because the first step recreates each
				// layer folder.
				moveShapeFilesToLayerFolders();
				moveAttachmentFolders();
			} else {
				Toast.makeText(ExportShapeActivity.this, "Shape导出失败！",
						Toast.LENGTH_LONG).show();
			}

			exportFinished = true;

			return false;
		}

		@Override
		public Object runOperation() throws Exception {
			logMessage("执行导出Shape");
			// Stored in the field so handleResult can move the same layers' files afterwards.
			layers = layerAdapter.getSelectedItems();
			if (layers == null || layers.size() == 0) {
				return -2;
			}

			DataProvider dd = null;
			dd = DataManager.getInstance().getMetaProvider();
			// The DataSource cached under dbPath supplies the getSize value passed as the first
			// argument of every zdbPointerToShape call.
			DataSource dataSource = (DataSource) SessionCache.getInstance()
					.getObject(dbPath);
			long dbPoint = dataSource.getSize();
			String jsonNama = "";
			for (int i = 0; i < layers.size(); i++) {
				SavedState layer = layers.get(i);
				String targetName = layer.getDetail();
				currentLayerName = layer.getName();
				// The layer config's export condition is used only for named layers. The raw
				// condition is also the filter for the attachment row query below.
				String filter = TextUtils.isEmpty(layer.getSummary()) ? "" : DataManager.getInstance()
						.getLayerByName(layer.getSummary()).getLayerConfig().getExportCondition();
				int result ;
				// A condition such as "STATUS = 1" is passed to the export as "where STATUS = 1";
				// without one, an empty string is passed.
				if(TextUtils.isEmpty(filter)){
					result = mzShapeIO.zdbPointerToShape(dbPoint, targetName,
							shapeOutputDir, currentLayerName, "", true);
					
				}else {
					result = mzShapeIO.zdbPointerToShape(dbPoint, targetName,
							shapeOutputDir, currentLayerName, "where "+ filter, true);
				}
				
				
				
				// 如果有附件，导出
				boolean exportAttachment = !TextUtils.isEmpty(layer.getSummary())
						&& DataManager.getInstance().getLayerByName(layer.getSummary())
						.getLayerConfig().isExportAttachment();
				// Attachments are exported only for named layers whose config enables it; each
				// matching row gets its own folder and file name.
				List<String> ltString = null;
				if (exportAttachment) {// 判断图层是否需要导出附件
					jsonNama = DataManager.getInstance().getLayerByName(layer.getSummary()).getLayerConfig()
							.getExportDir();// 获得文件夹命名字段
					boolean canSeeName = DataManager.getInstance().getLayerByName(layer.getSummary())
							.getLayerConfig().isTranslateExportDir();// 是否取字段显示值
					boolean tgzFolder = DataManager.getInstance().getLayerByName(layer.getSummary())
							.getLayerConfig().isDirGrouped();// 是否按字段分级建文件夹
					boolean byType = DataManager.getInstance().getLayerByName(layer.getSummary())
							.getLayerConfig().isClassify();// 判断是否有分类
					String AttachmentName = DataManager.getInstance().getLayerByName(layer.getSummary())
							.getLayerConfig().getAttachNameFormat();
					DataRowSet attachmentDataRowSet = DataManager.getInstance().getLayerByName(layer.getSummary())
							.queryWhere("*", filter);
					// Rows come from the same filter as the shape export, so attachments follow
					// the exported features.
					if (attachmentDataRowSet != null && 0 < attachmentDataRowSet.getRowCount()) {
						ArrayList<DataRow> attachmentRow = attachmentDataRowSet.getRows();
						for (int j = 0; j < attachmentRow.size(); j++) {
							String folderName = "";
							ltString = new ArrayList<String>();
							DataRow layerDetailRow = attachmentRow.get(j);
							// The export-dir setting lists field names separated by "、". Non-empty
							// values are joined with "/" when grouping is on and "_" otherwise,
							// e.g. values "A" and "B" give "A/B" or "A_B", and "B" alone when "A"
							// is empty.
							if (!TextUtils.isEmpty(jsonNama)) {
								String[] yyy = jsonNama.split("、");
								for (int l = 0; l < yyy.length; l++) {
									ltString.add(yyy[l]);
								}
								for (int b = 0; b < ltString.size(); b++) {
									String t = "";
									// canSeeName picks the formatted display value; otherwise the
									// raw stored string is used.
									if (canSeeName) {
										t = layerDetailRow.getFormattedValue(ltString.get(b));
									} else {
										t = layerDetailRow.getString(ltString.get(b));
									}
									if (tgzFolder) {
										if (!TextUtils.isEmpty(t)) {
											if (!TextUtils.isEmpty(folderName)) {
												folderName = folderName + "/" + t;
											} else {
												folderName = t;
											}
										}
									} else if (!TextUtils.isEmpty(t)) {
										if (!TextUtils.isEmpty(folderName)) {
											folderName = folderName + "_" + t;
										} else {
											folderName = t;
										}
									}
								}
							}

							// The name format is scanned one character at a time. Text outside
							// brackets is copied, and "[number]" stays literal for later
							// numbering. "[field#...]" becomes the field alias plus the value in
							// parentheses, and "[field]" becomes the formatted value. An empty
							// value turns copying off until a later token yields a value, e.g.
							// "[A]-[B]" with A empty and B "x" gives "x".
							String name = "";
							if (!TextUtils.isEmpty(AttachmentName)) {
								boolean translate = true;
								String value = "";
								StringBuilder fileNameFormat = new StringBuilder();
								String name_value_data = "";
								StringBuilder sb = new StringBuilder();
								boolean isFind = false;
								for (int k = 0; k < AttachmentName.length(); k++) {
									String string_name = AttachmentName.substring(k, k + 1);
									if ("[".equals(string_name)) {
										isFind = true;
									} else if ("]".equals(string_name)) {
										isFind = false;
										name_value_data = sb.toString();

										if (name_value_data.equalsIgnoreCase("number")) {
											fileNameFormat.append(name_value_data);
										} else if (name_value_data.contains("#")) {

											String name_value = name_value_data.split("#")[0];
											// The field definition is looked up by the detail
											// (dataset) name, while the value is read from the
											// row.
											FieldDefinition df = DataManager.getInstance().getLayerByName(targetName)
													.getField(name_value);
											value = layerDetailRow.getFormattedValue(name_value);

											if (!TextUtils.isEmpty(value)) {
												name_value_data = df.aliasName + "(" + value + ")";
												fileNameFormat.append(name_value_data);
												translate = true;
											} else {
												translate = false;
											}
										} else {
											value = layerDetailRow.getFormattedValue(name_value_data);

											if (!TextUtils.isEmpty(value)) {
												fileNameFormat.append(value);
												translate = true;
											} else {
												translate = false;
											}
										}

										name_value_data = "";
										sb.delete(0, sb.length());
									} else if (isFind) {
										sb.append(string_name);
									} else if (translate) {
										fileNameFormat.append(string_name);
									}
								}

								name = fileNameFormat.toString();
							}

							String basePath = MapSettings.getInstanceNoContext().getBaseDir();

							// Attachments go under "<layer>附件" inside the output folder, with
							// folderName as an optional nested path, so moveAttachmentFolders can
							// find them later.
							String floderPath = shapeOutputDir + "/" + currentLayerName + "附件";
							if (!TextUtils.isEmpty(folderName)) {
								floderPath = shapeOutputDir + "/" + currentLayerName + "附件" + "/"
										+ folderName;
							}

							File root = new File(floderPath);
							if (!root.exists()) {
								root.mkdirs();
							}
							// Attachment records in FS_DOCUMENT are linked to the row through its
							// mzguid stored in main_body_guid.
							String gId = layerDetailRow.getString("mzguid");
							String sql = "";
							if (!TextUtils.isEmpty(gId) && dd != null) {
								// 单引号转义，防止拼接SQL出错
								sql = "SELECT PK_UID,ADJUNCT_TYPE,MZGUID,PROJECT_ID,PROJECT_NAME,MAIN_BODY_TABLE_ID,MAIN_BODY_GUID,ADJUNCT_PATH,ADJUNCT_NAME_FORMAT,ADJUNCT_NAME,ADJUNCT_LON,ADJUNCT_LAT,ADJUNCT_TIME,ADJUNCT_UPLOAD_TIME,ADJUNCT_ORDER,ADJUNCT_INFO,ADJUNCT_AUTH FROM FS_DOCUMENT where main_body_guid =  '"
										+ gId.replace("'", "''") + "'";
								DataRowSet adjuctRowSets = dd.queryTableInfo(sql);
								if (adjuctRowSets != null && adjuctRowSets.getRowCount() > 0) {
									ArrayList<DataRow> adjuctRows = adjuctRowSets.getRows();
									String mProjectPath = MapSettings.getInstanceNoContext().getProject();
									// Counts only attachments whose files exist, per row, so
									// "number" in the name becomes 1, 2, 3 for that row's files.
									int alreadyCopyNumber = 0;
									for (int kk = 0, len = adjuctRows.size(); kk < len; kk++) {
										DataRow adjuctRow = adjuctRows.get(kk);

										String adPath = mProjectPath + "/" + "附件" + "/";
										String adjuctFileSuffix = adjuctRow.getString("adjunct_path") + "/";

										String adFileName = adjuctRow.getString("adjunct_name");

										// Source path is the base dir, then the data folder, the
										// project, the attachment folder, adjunct_path and
										// adjunct_name.
										String adPathAll = basePath + "/" + "数据" + "/" + adPath + adjuctFileSuffix
												+ adFileName;

										// 判断附件是否存在
										if (new File(adPathAll).exists()) {
											// 遍历多个附件
											alreadyCopyNumber ++;
											// 导出到选择的根目录
											String nameWithNoNumber = "";
											if (!TextUtils.isEmpty(name)) {
												if (name.contains("number")) {
													// The extension is the part after the first dot of
													// adjunct_name, e.g. "IMG.jpg" with name
													// "Oak_number" as the second file gives "Oak_2.jpg".
													nameWithNoNumber =  name.replace("number",
															alreadyCopyNumber + "") + "."
															+ (String.valueOf(adFileName.split("[.]")[1]));
												} else {
													nameWithNoNumber = name + "."
															+ (String.valueOf(adFileName.split("[.]")[1]));
												}
											} else {
												nameWithNoNumber = adFileName;
											}
											// With classification on, types "1", "2" and "3" go
											// into photo, video and audio subfolders created on
											// demand.
											if (byType) {
												String adjuctType = adjuctRow.getString("adjunct_type");
												if (adjuctType.equals("1")) {
													File picture = new File(floderPath + "/" + "照片");
													if (!picture.exists()) {
														picture.mkdirs();
													}
													copyFile(adPathAll,
															floderPath + "/" + "照片" + "/" + nameWithNoNumber);
												} else if (adjuctType.equals("2")) {
													File video = new File(floderPath + "/" + "视频");
													if (!video.exists()) {
														video.mkdirs();
													}
													copyFile(adPathAll,
															floderPath + "/" + "视频" + "/" + nameWithNoNumber);
												} else if (adjuctType.equals("3")) {
													File audio = new File(floderPath + "/" + "录音");
													if (!audio.exists()) {
														audio.mkdirs();
													}
													copyFile(adPathAll,
															floderPath + "/" + "录音" + "/" + nameWithNoNumber);
												}

											}

											else {
												// Without classification every attachment lands
												// directly in the row's folder; equal names
												// overwrite earlier copies.
												copyFile(adPathAll,
														floderPath + "/" + nameWithNoNumber);
											}
										}
									}
								}
							}
						}
					}

				}
				if (result != 0) {
					resultCode = result;
				}
			}
			return resultCode;
		}
	}

	@Override
	protected boolean keycodeBack() {
		return false;
	}

	/**
	 * Recursively deletes a directory and returns true only if the directory itself was removed. A
	 * missing path or plain file gives false. A failing child stops the loop, and the final delete
	 * of the non-empty directory then returns false.
	 */
	public boolean deleteFolder(String path) {
		MzLog.logDebug("");
		// 路径不以分隔符结尾时补上
		if (!path.endsWith(File.separator)) {
			path = path + File.separator;
		}
		File file = new File(path);
		if (!file.exists() || !file.isDirectory()) {
			return false;
		}
		boolean flag = true;
		File[] files = file.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile()) { // 是文件，直接删除
				if (!new File(files[i].getAbsolutePath()).delete()) {
					break;
				}
			} else {// 是目录，递归调用自己
				flag = deleteFolder(files[i].getAbsolutePath());
				if (!flag) {
					break;
				}
			}
		}
		if (!flag) {
			return false;
		}
		return file.delete();
	}

	// 移动单个文件的操作;oldFilePath：原文件路径，newFilePath：移动后路径
	public void moveFile(String oldFilePath, String newFilePath) {
		MzLog.logDebug("");
		try {
			int byteRead = 0;
			File oldFile = new File(oldFilePath);

			if (oldFile.exists()) { // 文件存在时
				InputStream inStream = new FileInputStream(oldFilePath); // 读入原文件
				FileOutputStream fs = new FileOutputStream(newFilePath);
				byte[] buffer = new byte[1444];
				while ((byteRead = inStream.read(buffer)) != -1) {
					fs.write(buffer, 0, byteRead);
				}
				inStream.close();
				fs.close();
				new File(oldFilePath).delete();
			}
		} catch (Exception e) {
			Logger.logMessage("", "复制单个文件操作出错");
			e.printStackTrace();

		}
	}

	// 复制单个文件的操作;oldFilePath：原文件路径，newFilePath：复制后路径
	public void copyFile(String oldFilePath, String newFilePath) {
		MzLog.logDebug("");
		try {
			int byteRead = 0;
			File oldFile = new File(oldFilePath);

			if (oldFile.exists()) { // 文件存在时
				InputStream inStream = new FileInputStream(oldFilePath); // 读入原文件
				FileOutputStream fs = new FileOutputStream(newFilePath);
				byte[] buffer = new byte[1444];
				while ((byteRead = inStream.read(buffer)) != -1) {
					fs.write(buffer, 0, byteRead);
				}
				inStream.close();
				fs.close();

			}
		} catch (Exception e) {
			Logger.logMessage("", "复制单个文件操作出错");
			e.printStackTrace();

		}
	}

	// 复制整个文件夹内容
	public boolean copyFolder(String oldPath, String newPath) {
		try {

			File dir = new File(newPath); // 如果文件夹不存在 则建立新文件夹
			if (!dir.exists()) {
				if (!dir.mkdirs()) { // 不成功
					Log.e("--Method--", "copyFolder: cannot create directory.");
					return false;
				}
			}

			File oldFileFs = new File(oldPath);
			String[] file = oldFileFs.list();
			File temp = null;
			for (int i = 0; i < file.length; i++) {
				if (oldPath.endsWith(File.separator)) {
					temp = new File(oldPath + file[i]);
				} else {
					temp = new File(oldPath + File.separator + file[i]);
				}

				if (temp.isDirectory()) { // 如果是子文件夹
					copyFolder(oldPath + "/" + file[i], newPath + "/" + file[i]);
					continue;
				}
				if (!temp.exists()) {
					Log.e("--Method--", "copyFolder:  oldFile not exist.");
					return false;
				}
				if (!temp.isFile()) {
					Log.e("--Method--", "copyFolder:  oldFile not file.");
					return false;
				}
				if (!temp.canRead()) {
					Log.e("--Method--", "copyFolder:  oldFile cannot read.");
					return false;
				}
				FileInputStream fileInputStream = new FileInputStream(temp);
				FileOutputStream fileOutputStream = new FileOutputStream(newPath + "/" + (temp.getName()));
				byte[] buffer = new byte[1024];
				int byteRead;
				while ((byteRead = fileInputStream.read(buffer)) != -1) {
					fileOutputStream.write(buffer, 0, byteRead); // 文件写入
				}
				fileInputStream.close();
				fileOutputStream.flush();
				fileOutputStream.close();
			}
			return true;

		} catch (Exception e1) {
			e1.printStackTrace();
			return false;
		}
	}

	/**
	 * Exact, case-sensitive match of item names against existing base names, e.g. selected "Roads"
	 * and "Wells" against existing "Roads" gives ["Roads"].
	 */
	private ArrayList<String> findExistingLayers(
			ArrayList<SavedState> shouldExportLayers,
			ArrayList<String> existingShapeNames) {
		MzLog.logDebug("");
		ArrayList<String> duplicatedLayers = new ArrayList<String>();
		for (int i = 0; i < shouldExportLayers.size(); i++) {
			SavedState savedState = shouldExportLayers.get(i);
			String name = savedState.getName();
			if (existingShapeNames.contains(name)) {
				duplicatedLayers.add(name);
			}
		}
		return duplicatedLayers;
	}

}
