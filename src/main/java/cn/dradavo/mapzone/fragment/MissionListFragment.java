/*
 * Lists download missions in a single-column RecyclerView and, when the service is enabled, adds a
 * menu entry that builds a scope-selection screen from a scheme's details. Tapping a mission asks
 * for confirmation. It then blocks missions whose checksum matches a local project's mission ID or
 * whose status is 0, and otherwise hands the mission to DownLoadDataActivity.finishWithMission.
 * The menu entry runs an OperationTask: doingOperate fetches and parses the scheme at schemeUrl
 * and returns null or an error string, and resultOperate either shows that string in a dialog or
 * moves on by swapping in the next fragment. setMissions must be called before the view is
 * created, and setSchemeUrl before the menu is used.
 */
package cn.dradavo.mapzone.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.TaskListAdapter;
import cn.dradavo.mapzone.activity.DownLoadDataActivity;
import cn.dradavo.mapzone.bean.MapProjectBean;
import cn.dradavo.mapzone.bean.ProgrammeFileBean;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.helper2.FileUtils;
import cn.dradavo.mapzone.helper2.ServiceConfig;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.task.OperationCallback;
import com.calvira.dradavo.task.OperationTask;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.view.DialogUtils;
import app.upload.model.AttachmentPackage;
import app.upload.model.AttachmentItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MissionListFragment extends BaseFragment {
	private List<AttachmentPackage> missions = new ArrayList<AttachmentPackage>();
	private RecyclerView missionRecyclerView;
	private String schemeUrl;

	public void setMissions(List<AttachmentPackage> missions) {
		this.missions = missions;
	}

	public void setSchemeUrl(String schemeUrl) {
		this.schemeUrl = schemeUrl;
	}
	
	@Override
	public void onStartTry() throws Exception {
		// The menu item is added on every start and removed in onStopTry by the same title text,
		// so the two strings must stay identical or entries pile up.
		if (ServiceConfig.enabled) {
			DownLoadDataActivity activity = (DownLoadDataActivity) getActivity();
			activity.addTextMenuItem("创建新任务", new ViewClickListener() {
				
				@Override
				public void onClick_try(View view) throws Exception {
					new OperationTask(getActivity(), "请稍等", new OperationCallback() {
						
						@Override
						public Object doingOperate() {
							try {
								Map<String, List<AttachmentItem>> stringListHashMap = new HashMap<String, List<AttachmentItem>>();
								// These are two views of the same parse: label to ordered item
								// list, and label to items keyed by md5. A repeated label replaces
								// the earlier entry in both maps, and a repeated md5 within one
								// label keeps only the last item.
								Map<String, Map<String, AttachmentItem>> scopeMapByScheme = new HashMap<>();
								Response responseScheme = activity.requestSchemeDetail(schemeUrl);
								String responseMessage = responseScheme.body().string();
								JSONObject schemeJsonObject = new JSONObject(responseMessage);
								
								JSONObject schemePathJsonObject = schemeJsonObject.getJSONObject("data");
								String schemeName = schemePathJsonObject.getString("schemeName");
								JSONArray scopeArray = schemePathJsonObject.getJSONArray("topScopeCodes");
								for (int i = 0; i < scopeArray.length(); i++) {
									final List<AttachmentItem> scopeItems = new ArrayList<>();
									final Map<String, AttachmentItem> scopeMap = new HashMap<String, AttachmentItem>();
									JSONObject scopeJsonObject = scopeArray.getJSONObject(i);
									String key = scopeJsonObject.getString("lableName");
									// 获取范围类别
									JSONArray subScopes = scopeJsonObject.getJSONArray("subScopes");
									for (int j = 0; j < subScopes.length(); j++) {
										JSONObject scopeObj = subScopes.getJSONObject(j);
										AttachmentItem item = new AttachmentItem(0, scopeObj.getString("scopeCode"), scopeObj.getString("scopeID"),
												                                 scopeObj.getString("scopeName"), scopeObj);
										scopeItems.add(item);
										scopeMap.put(item.getMd5(), item);
									}
									stringListHashMap.put(key, scopeItems);
									scopeMapByScheme.put(key, scopeMap);
								}
								
								// The scope fragment is only handed to the activity here;
								// resultOperate shows it later, when this method returns null.
								DownloadScopeFragment downloadScopeFragment = new DownloadScopeFragment();
								downloadScopeFragment.setSchemeCode(schemeUrl);
								downloadScopeFragment.setSchemeName(schemeName);
								downloadScopeFragment.setScopeMap(stringListHashMap);
								downloadScopeFragment.getScopeMapByScheme(scopeMapByScheme);
								activity.setScopeFragment(downloadScopeFragment);
								
							} catch (IOException e) {
								// Failures come back as a message string instead of being thrown,
								// so resultOperate can show them. A network failure also names the
								// scheme_info endpoint built from the service config.
								return "获取方案范围失败" + e.toString() + " 地址：" + ServiceConfig.getServiceIp() + "/"
										+ ServiceConfig.defaultServiceName + "/v1/scheme_info.do";
							} catch (JSONException e1) {
								return "解析方案详情json失败：" + e1.toString();
							}
							
							return null;
						}
						
						@Override
						public boolean resultOperate(Context ctx, Object result) {
							// A non-null result is always an error message from doingOperate; null
							// means the scope fragment was stored and the screen can move on.
							if (result != null) {
								
								String msgString = (String) result;
								DialogUtils.getInstance();
								DialogUtils.showMessageDialogOptional(getActivity(), MapSourceConfig.appName,
										msgString, true, new DialogUtils.ClickHandler() {
											@Override
											public void onClickListener_try(View v, Dialog d) {
												d.dismiss();
											}
										});
								
							} else {
								//打开数据下载节点
								DownLoadDataActivity activity = (DownLoadDataActivity) getActivity();
								FragmentManager fm = activity.getSupportFragmentManager();
								FragmentTransaction ft = fm.beginTransaction();
								// Replaces the content of download_data_framelayout with the
								// fragment returned by activity.getRealScreenHeight(), committing
								// even if state was already saved.
								ft.replace(R.id.download_data_framelayout,
										activity.getRealScreenHeight());
								ft.commitAllowingStateLoss();
								activity.setTitle("数据下载（选择范围）");
							}
							return false;
						}
						
						@Override
						public void resultCancel(Context ctx) {
							
						}
					}).execute();
				}
			});
		}
		super.onStartTry();
	}
	
	@Override
	public void onStopTry() throws Exception {
		if (ServiceConfig.enabled) {
			DownLoadDataActivity activity = (DownLoadDataActivity) getActivity();
			activity.removeMenuItemByTitle("创建新任务");
		}
		super.onStopTry();
	}
		
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup tabMaterail = (ViewGroup) inflater.inflate(R.layout.download_data_mission_fragment,
				container, false);
		TaskListAdapter taskListAdapter = new TaskListAdapter(getActivity(), missions);

		missionRecyclerView = (RecyclerView) tabMaterail.findViewById(R.id.mission_recyclerview);
		GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 1);
		missionRecyclerView.setLayoutManager(gridLayoutManager);
		missionRecyclerView.setAdapter(taskListAdapter);
		taskListAdapter.setOnItemClickListener(new TaskListAdapter.ItemClickListener() {

			@Override
			public void onItemClick(View view, int position) {
				// The mission is looked up by adapter position in the same missions list the
				// adapter was given.
				final AttachmentPackage mission = missions.get(position);
				
				DialogUtils.getInstance();
				DialogUtils.showMessageDialogOptional(getActivity(), MapSourceConfig.appName,
						"是否下载任务：" + mission.getUploadUrl(), false, new DialogUtils.ClickHandler() {
							@Override
							public void onClickListener_try(View v, Dialog d) {
								d.dismiss();
								// Any button other than the cancel button counts as confirming the
								// download.
								if (v.getId() == R.id.dialog_cancel) {
									return;
								}
								
								List<String> parentFileList = new ArrayList<>();
								parentFileList.add(MapSettings.getInstanceNoContext().getDataFolderPath());
								// Scans the projects under the configured data folder. A project
								// whose ProgrammeFileBean mission ID equals this mission's
								// checksum means the mission was already downloaded, so the user
								// is told to update that project instead and nothing is
								// downloaded.
								List<MapProjectBean> projectBeans = FileUtils.loadProjects(parentFileList);

								for (MapProjectBean mapProjectBean : projectBeans) {
									ProgrammeFileBean imageFileBean = mapProjectBean.getProgrammeFileBean();
									if (imageFileBean != null) {
										if (mission.getChecksum().equals(imageFileBean.getMissionID())) {
											DialogUtils.getInstance();
											DialogUtils.showMessageWithTitle(getActivity(), MapSourceConfig.appName,
													"这个任务生成的工程已经在本地存在，工程名：" + mapProjectBean.getProjectName() + " \n如果需要更新请使用工程属性中的数据更新功能");
											return;
										}
									}
								}
								
								// Status 0 blocks the download for the current user; any other
								// status finishes the activity with this mission.
								if (mission.getStatus() != 0) {
									((DownLoadDataActivity) getActivity()).finishWithMission(mission);
								} else {
									DialogUtils.getInstance();
									DialogUtils.showMessageWithTitle(getActivity(), MapSourceConfig.appName,
											"这个任务不允许当前用户下载");
								}

							}
						});
			}
		});

		return tabMaterail;
	}
}
