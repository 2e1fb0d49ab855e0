/*
 * Lets the user pick a .zip or .mzz upgrade package from external storage and apply it to the
 * configuration of the currently open project. The embedded FileBrowserView lists folders and
 * package files. Picking a file stores its path in the static selectedFilePath and opens a
 * confirmation dialog. On confirm, an OperationTask runs UpdateManager.updateFromPackage in
 * doingOperate, then in resultOperate either reopens the project or shows a message for the result
 * code. currentFatherPath is reset on every directory load and is shared by the back key, the
 * finish check and the return button to move up one level.
 */
package cn.dradavo.mapzone.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.DividerItemDecoration;
import cn.dradavo.mapzone.adapter.FileListAdapter;
import cn.dradavo.mapzone.adapter.ImportShapeAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.container.MainPageStateBiz;
import cn.dradavo.mapzone.fragment.LayerManagerFragment;
import cn.dradavo.mapzone.helper2.FileUtils;
import cn.dradavo.mapzone.helper2.ProjectSwitcher;
import cn.dradavo.mapzone.wiget.SavedState;

import app.dataset.geometry.GeometryType;
import app.mapzone.document.MapDocumentManager;

import com.draderio.layer.config.DataManager;
import com.velreria.update2.UpdateManager;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.error.ImmediateTask;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.task.LoadingDialog;
import com.calvira.dradavo.task.OperationCallback;
import com.calvira.dradavo.task.OperationTask;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * 数据配置更新的activity
 */

public class ImportUpdateConfigAcvity extends MzTitleBarActivity {
	
	private FrameLayout mViewParent;
	private FileBrowserView      fileBrowser;
	private RecyclerView mRecyclerView;
	private ImportShapeAdapter mInportAdapter;
	private ArrayList<SavedState> mlist;
	/**
	 * Held as a field so the anonymous update callback and openContainingFolder can pass a Context
	 * to ProjectSwitcher.
	 */
	private Context context = this;
	private TextView mText;
	public int selectedPosition;
	/**
	 * Static and read by doingOperate when the task runs, so it always holds the absolute path of
	 * the last file clicked in the browser.
	 */
	public static String selectedFilePath = "";
	public static String selectedFileName = "";
	/**
	 * While false, back presses are consumed and finishing is refused, so the screen stays put.
	 */
	private boolean mIsFileBroadEnable = true;
	/**
	 * Parent of the directory now listed, or "" at the storage root; empty or null means back and
	 * finish are no longer intercepted.
	 */
	private String currentFatherPath = null;
	
	


	/**
	 *  初始化view
	 */
	private void initView() {
		new LoadingDialog(this, "等待...");
		mRecyclerView = (RecyclerView) findViewById(R.id.import_shape_recyclerview);
		LinearLayoutManager ln = new LinearLayoutManager(this);
		ln.setOrientation(RecyclerView.VERTICAL);
		mRecyclerView.setLayoutManager(ln);
		DividerItemDecoration dd = new DividerItemDecoration(this, 1);
		mRecyclerView.addItemDecoration(dd);
		// The "new layer" entry must be inserted before the adapter is built, so that position 0
		// in the adapter is that entry.
		mlist = LayerManagerFragment.getLayerItems();
		addNewLayerTarget();
		mInportAdapter = new ImportShapeAdapter(ImportUpdateConfigAcvity.this, mlist);
		mRecyclerView.setAdapter(mInportAdapter);
		mViewParent = (FrameLayout) findViewById(R.id.find_shp_layout);
	
		// The constructor already lists the external storage root, which sets currentFatherPath to
		// "".
		fileBrowser = new FileBrowserView(this);
		mViewParent.addView(fileBrowser);
		mText = (TextView) findViewById(R.id.select_shape_name);
		TextView text = (TextView) findViewById(R.id.select_shape_layer_sird);
	
		mInportAdapter.setOnItemClickListener(new ImportShapeAdapter.OnItemClickListener() {
			
			@Override
			public void onItemClick(View view, int position) {
				// Index into mlist, where 0 is the "import to new layer" entry and real layers
				// start at 1.
				selectedPosition = position;
				mInportAdapter.setSelectedPosition(position);
			}
		});
	}
	
	/**
	 *  在列表开头加入“导入到新图层”选项
	 */
	private void addNewLayerTarget() {
		SavedState mSavedState = new SavedState();
		
		mSavedState.setTarget(GeometryType.GeometryTypePolygon);
		mSavedState.setName("导入到新图层");
		// Inserted at index 0, so every existing layer shifts down one position.
		mlist.add(0, mSavedState);
	}
	

	/**
	 * 已打开工程时，提示并关闭正在进行的导航
	 */
	private void prepareProjectSwitch() {
		// Only applies when a project database is open; with no project there is no navigation to
		// close.
		if (DataManager.getInstance().hasDbPath()) {
			MainPageStateBiz.getInstance().onMessage("切换工程后，会关闭正在进行的导航！");
			MapzoneApplication.getInstance().clearFragments();
		}
	}

	@Override
    public boolean beforeActivityFinish() {
		// Returning false keeps the activity open, which lets a back press walk up the folder tree
		// first.
		return canFinish();
	}

    /**
     * 判断activity是否能够结束
     * 
     * @return 是否能够结束
     */
    private boolean canFinish() {
        if (!mIsFileBroadEnable) {
            return false;
        }
        // Below the root, the parent is loaded instead of finishing. For example, from <root>/a,
        // the parent load resets currentFatherPath to "", so the next back finishes.
        if (fileBrowser != null && !TextUtils.isEmpty(currentFatherPath)) {
            fileBrowser.loadDirectory(currentFatherPath);
            return false;
        } else {
            return true;
        }
    }
	

	/**
	 * 让activity处理BACK事件
	 * 
	 * @return 是否处理
	 */
	@Override
	protected boolean keycodeBack() {
		// Same test as canFinish with the result inverted: true means the press was used for
		// folder navigation and not passed on.
		return handleBackKey();
	}

    /**
     * 处理Back事件
     * 
     * @return 是否已处理
     */
    private boolean handleBackKey() {
        if (!mIsFileBroadEnable) {
            return true;
        }

        if (fileBrowser != null && !TextUtils.isEmpty(currentFatherPath)) {
            fileBrowser.loadDirectory(currentFatherPath);
            return true;
        } else {
            return false;
        }
    }
	
 
	@Override
	protected void onCreate_try(Bundle savedInstanceState) {
		super.onCreate_try(savedInstanceState);
		// The layout must be set before initView, which looks up views in it.
		setContentView(R.layout.activity_import_shape);
		setTitle("数据配置更新");
		setActionInfo("数据配置更新");
		MzLog.logDebug("ImportUpdateConfigAcvity，数据配置更新");
		initView();
	}
		
	/**
	 * 确认进行升级更新
	 */
	private void confirmAndUpdateConfig(final String fileName) {
		DialogUtils.getInstance().showMessageDialogOptional(this, MapSourceConfig.appName,
			"正在使用升级文件：" + fileName+"\n进行数据配置更新，更新完成后会重新打开工程，是否继续？", false, new DialogUtils.ClickHandler() {
		
				@Override
				public void onClickListener_try(View view, Dialog dialog) {
					dialog.dismiss();
					// The cancel button only closes the dialog; any other button starts the
					// update.
					if (view.getId() == R.id.dialog_cancel) {
						return;
					}
						prepareProjectSwitch();
						// 开启更新
						OperationTask mapProjExchangeTask = new OperationTask(ImportUpdateConfigAcvity.this,
								R.string.loading, true, new OperationCallback() {
		
									// Set by doingOperate and read by resultOperate on failure to
									// choose the error text.
									int resultCode;
									
									@Override
									public boolean resultOperate(Context context, Object aobj) {
										boolean result = false;
										// aobj is what doingOperate returned: the project XML path
										// on success, null otherwise.
										if (aobj != null && aobj instanceof String ) {
											String xmlPath = (String)aobj;
											MzLog.logDebug("数据配置更新成功，打开工程");

    									// 设置并进入cmapfile对应的工程界面
										openContainingFolder(xmlPath);
										result = false;
										DialogUtils.getInstance().showShortToast(ImportUpdateConfigAcvity.this, "数据配置更新成功");
										} else {

											// getErrorMessage returns null for codes outside its
											// switch, so such a failure shows the text "null"
											// after the colon.
											MzLog.logDebug("数据配置更新失败:" + getErrorMessage(resultCode));
										DialogUtils.getInstance().showMessageDialog(ImportUpdateConfigAcvity.this,
												"数据配置更新失败:" + getErrorMessage(resultCode));
										}
										return result;
									}
									
									@Override
									public String doingOperate() {
										setActionInfo("进行数据配置更新");
										// Project errors are collected before the update replaces
										// the configuration, and only when a project is open.
										if (DataManager.getInstance().hasDbPath()) {
											ProjectSwitcher.collectProjectErrors(context, MapzoneApplication.getInstance().getMapControl());
										}

									String basePath = MapSettings.getInstanceNoContext().getBaseDir();
									String xmlPath = MapSettings.getInstanceNoContext().getXmlPath();
									File xmlFile = new File(xmlPath);
									// The project directory is the folder holding the XML. For
									// example, /p/proj/map.xml gives /p/proj.
									String projectPath = xmlFile.getParent();
									String guID = MapDocumentManager.readDataFilePath(xmlPath);
									UpdateManager updateManager = new UpdateManager();
									resultCode = updateManager.updateFromPackage(selectedFilePath, basePath, projectPath, guID, null);
									
									// Only 0 counts as success; positive codes such as 1 (no
									// configuration to update) and 2 (no newer package) go to the
									// failure branch.
									if(resultCode==0) {
										return xmlPath;
									}
									return null;
								}
								
								@Override
								public void resultCancel(Context context) {

								}
							});
							mapProjExchangeTask.execute();

					}
			});
	}
	
		/**
		 * 关闭当前的工程，打开新的工程文件
		 * 
		 * @param configFile 工程配置文件路径
		 */
		private void openContainingFolder(String configFile) {
			File mapxml = new File(configFile);
			// ProjectSwitcher.verifyProject is given the folder of the XML file, not the file
			// itself.
			String	proPathAll = mapxml.getParent();
			ProjectSwitcher.verifyProject(context, proPathAll);
		}
	
		/**
		 * 根据结果原因生成相应提示信息
		 * 
		 * @param reasonValue 更新结果代码
		 * @return 提示信息，未知代码返回null
		 */
		private String getErrorMessage(int reasonValue) {
			// Covers codes -13 to -1, 1 and 2; any other code reaches default and returns null.
			// Codes -5 and -8 share the initial text.
			String message = "拷贝或恢复本地文件失败";

			switch (reasonValue) {
			case -1:
				message = "更新失败";
				break;
			case -2:
				message = "解析配置文件失败";
				break;
			case -3:
				message = "升级包格式不正确，找不到配置文件";
				break;
			case -4:
				message = "数据库升级包格式不正确，找不到配置文件";
				break;
			case -5:
				message = "拷贝或恢复本地文件失败";
				break;
			case -6:
				message = "数据库类型错误";
				break;
			case -7:
				message = "没有找到配置文件中的升级文件";
				break;
			case -8:
				message = "拷贝或恢复本地文件失败";
				break;
			case -9:
				message = "拷贝升级文件时失败";
				break;
			case -10:
				message = "数据库升级失败";
				break;
			case -11:
				message = "没有更新配置文件";
				break;
			case -12:
				message = "数据库解压失败";
				break;
			case -13:
				message = "解压升级包失败";
				break;
			case 1:
				message = "没有更新配置文件";
				break;
			case 2:
				message = "没有比数据版本高的更新包";
				break;

			default:
				return null;
			}

			return message;
		}
	
	
	
	/**
	 * Non-static inner view, so it writes the activity's mText, currentFatherPath and
	 * selected-file fields directly. items is rebuilt on each load and is the same sorted list
	 * given to the adapter, so click positions index it directly.
	 */
	class FileBrowserView extends LinearLayout {
		
		private TextView     fileParent;
		private TextView     fileReturn;
		private ListView     fileListView;
		private FileListAdapter fileAdapter;
		private View pathLive;
		private ArrayList<Map<String, Object>> items = null;
		// 条目单击监听器
		private ItemClickListener itemClickListener = new ItemClickListener() {

			@Override
			public void onItemClickTry(AdapterView<?> aView, View view, int position, long id) {
				setActionInfo("点击文件夹");
				// Every row's map holds "path" and "name", so these lookups are never missing.
				File selectFile = new File((String) items.get(position).get("path"));

				if (selectFile.isDirectory()) {

					String path = (String) items.get(position).get("path");
					loadDirectory(path);
				} else {
					
					// Only folders and .zip/.mzz files are listed, so any row that is not a folder
					// is an upgrade package.
					mText.setText("" + items.get(position).get("name").toString());
					// Taken from the row's absolute path, so it is valid at the storage root too.
					selectedFilePath = (String) items.get(position).get("path");
					selectedFileName = (String)items.get(position).get("name");
					// Clicking a file starts the confirmation at once; no separate confirm step
					// exists.
					confirmAndUpdateConfig(selectedFileName);
				}
			}
		};

		public FileBrowserView(Context context) {

			super(context);
			LayoutInflater inflater = LayoutInflater.from(context);
			inflater.inflate(R.layout.openzdb_list, this);
			initViews();
		}
		
		private void initViews() {

			fileParent = (TextView) findViewById(R.id.file_path);
			pathLive = findViewById(R.id.file_path_line);
			fileReturn = (TextView) findViewById(R.id.file_return);
			fileListView = (ListView) findViewById(R.id.file_list);
			fileListView.setOnItemClickListener(itemClickListener);
			fileReturn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// At the root the label text is "" and the view is gone, so only a non-root
					// listing goes up.
					if (fileReturn.getText().toString().equals("返回上一级")) {
						loadDirectory(currentFatherPath);
					}
				}
			});

			// Browsing always starts at the external storage root.
			loadDirectory(Environment.getExternalStorageDirectory().getAbsolutePath());
		}

		/**
		 * 加载列表项
		 * 
		 * @param path 要列出的目录
		 */
		public void loadDirectory(final String path) {

			new ImmediateTask(ImportUpdateConfigAcvity.this) {

				@Override
				public void performTask(Context context) throws Exception {
					setActionInfo("选择目录");
					File currentFile = new File(path);
					// listFiles returns null for an unreadable or missing directory; the loop
					// below then lists nothing.
					final File[] files = currentFile.listFiles();
					items = new ArrayList<Map<String, Object>>();
					Map<String, Object> item;

					// Exact string match, so a root path written differently, for example with a
					// trailing slash, is treated as a subfolder.
					if (path.equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
						Drawable frontIcon = getResources().getDrawable(R.drawable.icon_dir);// 目录

						frontIcon.setBounds(0, 0, frontIcon.getMinimumWidth(), frontIcon.getMinimumHeight());
						fileParent.setCompoundDrawablePadding(10);
						fileParent.setCompoundDrawables(frontIcon, null, null, null);
						fileParent.setText("根目录列表");

						fileReturn.setText("");
						fileReturn.setVisibility(View.GONE);
						pathLive.setVisibility(View.GONE);
						// An empty parent tells the back key and canFinish that nothing is left to
						// climb.
						currentFatherPath = "";

					} else {
						Drawable frontIcon = getResources().getDrawable(R.drawable.icon_dir);// 目录

						frontIcon.setBounds(0, 0, frontIcon.getMinimumWidth(), frontIcon.getMinimumHeight());
						fileReturn.setCompoundDrawablePadding(10);
						fileReturn.setCompoundDrawables(frontIcon, null, null, null);
						fileReturn.setText("返回上一级");
						// getParent is null for a path with no parent; TextUtils.isEmpty treats
						// that the same as the root.
						currentFatherPath = currentFile.getParent();

						// 显示路径与返回按钮
						fileParent.setVisibility(View.VISIBLE);
						fileReturn.setVisibility(View.VISIBLE);
						pathLive.setVisibility(View.VISIBLE);
						fileParent.setText(currentFile.getPath());
					}

					// 内容表的初始化
					for (int i = 0; files != null && i < files.length; i++) {
						item = new HashMap<String, Object>();

						File ff = files[i];

						if (ff.isDirectory()) {
							// 目录，显示文件夹图标
							item.put("icon", R.drawable.icon_dir);
							item.put("name", files[i].getName());
							item.put("path", files[i].getAbsolutePath());
							items.add(item);
						} else if (FileUtils.getFileExtension(files[i].getName()).toLowerCase().equals(".zip") 
							|| FileUtils.getFileExtension(files[i].getName()).toLowerCase().equals(".mzz")) {
							
							item.put("icon", R.drawable.icon_xml_map);
							item.put("name", files[i].getName());
							item.put("path", files[i].getAbsolutePath());
							items.add(item);
						}
					}

					// 按文件夹文件名称进行排序
					Comparator<Map<String, Object>> comparator = new Comparator<Map<String, Object>>() {

						@Override
						public boolean equals(Object object) {
							return false;
						}

						@Override
						public int compare(Map<String, Object> object1, Map<String, Object> object2) {
							String name1 = (String) object1.get("name");
							String name2 = (String) object2.get("name");

							// Case-sensitive comparison of names, with folders and files mixed;
							// for example, "Zeta" sorts before "alpha".
							return name1.compareTo(name2);
						}
					};

					Collections.sort(items, comparator);

					// A new adapter is created on each load, replacing the previous listing.
					fileAdapter = new FileListAdapter(context);
					fileAdapter.setItems(items);
					fileListView.setAdapter(fileAdapter);
				}
			};
		};
	}

}
