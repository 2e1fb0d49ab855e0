/*
 * Lists schemes in a single-column RecyclerView. Tapping one fetches its details, parses its scope
 * tree into a DownloadScopeFragment, and moves DownLoadDataActivity to the scope-selection screen.
 * loadSchemeDetail runs the request in an OperationTask; when the server reports code 106 or 1055,
 * it logs in again with the stored credentials and retries once. The login listener and the task
 * share loginResult and errorMessage: the listener records the outcome, doingOperate returns the
 * message, and the error dialog's click handler reads loginResult to decide whether to send the
 * user to login and close the screen.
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
import cn.dradavo.mapzone.adapter.SchemeListAdapter;
import cn.dradavo.mapzone.activity.DownLoadDataActivity;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.helper.LoginLauncher;
import cn.dradavo.mapzone.helper2.ServiceConfig;
import cn.dradavo.mapzoneloginmodule.LoginCAS;
import cn.dradavo.mapzoneloginmodule.LoginInfo;
import cn.dradavo.mapzoneloginmodule.LoginResultListener;
import cn.dradavo.mapzoneloginmodule.LoginSet;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.task.OperationCallback;
import com.calvira.dradavo.task.OperationTask;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.view.DialogUtils;
import app.upload.model.AttachmentItem;
import app.upload.model.UploadBatch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchemeListFragment extends BaseFragment {
	private RecyclerView schemeRecyclerView;
	private List<UploadBatch> schemes;
	private String errorMessage = "";
	/**
	 * Holds the last login outcome. It is reset to 1 before each request, and only
	 * LoginCAS.LOGIN_ERROR_USER_PASSWORD changes what the error dialog does.
	 */
	private int loginResult = 1;

	/**
	 * Receives the outcome of the re-login in doingOperate. Both LOGIN_ERROR and
	 * LOGIN_ERROR_USER_PASSWORD set the message returned when that login fails.
	 */
	private LoginResultListener loginListener = new LoginResultListener() {

		@Override
		public void onLoginResult(int resultCode, String result) {
			loginResult = resultCode;
			if (resultCode == LoginCAS.LOGIN_ERROR) {
				errorMessage = "token失效，自动登录失败：" + result;
			}
			// A bad username or password wipes both the saved encrypted login JSON and the
			// in-memory login info, so the next expired-token response finds no stored
			// credentials.
			if (resultCode == LoginCAS.LOGIN_ERROR_USER_PASSWORD) {
				MapSettings.getInstanceNoContext().saveString(LoginSet.userLogin.LOGININFO_ENCRYPT_JSON, "");
				LoginSet.userLogin.setLoginInfo(null);

				errorMessage = "token失效，自动登录失败：" + result;
			}
		}
	};

	public void setSchemes(List<UploadBatch> schemes) {
		this.schemes = schemes;
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.download_data_scheme_fragment, container,
				false);
		schemeRecyclerView = (RecyclerView) view.findViewById(R.id.scheme_recyclerview);
		GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 1);
		schemeRecyclerView.setLayoutManager(gridLayoutManager);

		SchemeListAdapter schemeListAdapter = new SchemeListAdapter(getActivity(), schemes);
		schemeRecyclerView.setAdapter(schemeListAdapter);

		schemeListAdapter.setOnItemClickListener(new SchemeListAdapter.SchemeItemClickListener() {

			@Override
			public void onItemClick(View view, int position) {

				// setSchemes must have been called before createView, since the adapter and this
				// lookup both use the same schemes list.
				UploadBatch schemeInfo = schemes.get(position);
				DownLoadDataActivity activity = (DownLoadDataActivity) getActivity();
				// 显示请等待
				loadSchemeDetail(schemeInfo, activity);
			}
		});
		return view;
	}

	private void loadSchemeDetail(final UploadBatch schemeInfo, final DownLoadDataActivity activity) {
		new OperationTask(getActivity(), "请稍等", new OperationCallback() {

			@Override
			public Object doingOperate() {

				try {
					//每次进入方案详情，登录结果重置
					loginResult = 1;

					Map<String, List<AttachmentItem>> stringListHashMap = new HashMap<String, List<AttachmentItem>>();
					Map<String, Map<String, AttachmentItem>> scopeMapByScheme = new HashMap<>();
					Response responseScheme = activity.requestSchemeDetail(schemeInfo.getName());
					String responseMessage = responseScheme.body().string();
					JSONObject schemeJsonObject = new JSONObject(responseMessage);
					// Only code 100, either on the first response or after the retry, reaches the
					// parsing below. Any other code ends the task with the raw response body as
					// the message shown to the user.
					String code = schemeJsonObject.getString("code");
					// token失效时自动重新登录后重试
					if (code.equals("106")||code.equals("1055")) {

						// Login info may have been cleared after a -1; then the user is sent back
						// to login with the response text as the message.
						LoginInfo loginInfo = LoginSet.userLogin.getLoginInfo();
						if (loginInfo == null) {
							loginResult = LoginCAS.LOGIN_ERROR_USER_PASSWORD;
							return responseMessage;
						}
						String userName = loginInfo.getUser();
						String password = loginInfo.getPwd();
						// When this returns false, the message returned is whatever loginListener
						// last wrote to errorMessage.
						if (LoginSet.userLogin.getPublicKeyNotOpenThread(userName, password, loginListener)) {
							Response responseSchemeRetory = activity.requestSchemeDetail(schemeInfo.getName());
							// The retry is judged first by HTTP status and then by the body's
							// code. A non-200 status returns only the status number, and a 200
							// with a code other than 100 returns the body.
							if (responseSchemeRetory.code() == 200) {
								String responseMessage2 = responseSchemeRetory.body().string();
								schemeJsonObject = new JSONObject(responseMessage2);
								code = schemeJsonObject.getString("code");
								if (code.equals("100")) {

								} else {
									return responseMessage2;
								}
							} else {
								return "获取方案详情失败 code=" + responseSchemeRetory.code();
							}
						} else {
							return errorMessage;
						}
					} else if (code.equals("100")) {

					} else {
						return responseMessage;
					}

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
							AttachmentItem item = new AttachmentItem(0,
									scopeObj.getString("scopeCode"), scopeObj.getString("scopeID"),
									scopeObj.getString("scopeName"), scopeObj);
							// The optional download flag preselects a scope. A value that cannot
							// be read as a boolean is ignored, and the item keeps its default
							// selection.
							if(scopeObj.has("download")) {
								try {
									item.setSelected(scopeObj.getBoolean("download"));
								} catch (Exception e) {
								}
							}
							scopeItems.add(item);
							scopeMap.put(item.getMd5(), item);
						}
						// A repeated label replaces the earlier entry in both maps, and a repeated
						// md5 within one label keeps only the last item.
						stringListHashMap.put(key, scopeItems);
						scopeMapByScheme.put(key, scopeMap);
					}

					DownloadScopeFragment downloadScopeFragment = new DownloadScopeFragment();
					downloadScopeFragment.setSchemeCode(schemeInfo.getName());
					downloadScopeFragment.setSchemeName(schemeName);
					downloadScopeFragment.setScopeMap(stringListHashMap);
					downloadScopeFragment.getScopeMapByScheme(scopeMapByScheme);
					activity.setScopeFragment(downloadScopeFragment);

				} catch (IOException e) {
					// Errors become a message string for resultOperate, and network failures name
					// the scheme_info endpoint built from the service config.
					return "获取方案详情失败" + e.toString() + " 地址：" + ServiceConfig.getServiceIp() + "/"
							+ ServiceConfig.defaultServiceName + "/v1/scheme_info.do";
				} catch (JSONException e1) {
					return "解析方案详情json失败：" + e1.toString();
				}
				return null;
			}

			@Override
			public boolean resultOperate(Context context, Object resultOperate) {

				if (resultOperate != null) {

					String msgString = (String) resultOperate;
					DialogUtils.getInstance();
					DialogUtils.showMessageDialogOptional(getActivity(), MapSourceConfig.appName,
							msgString, true, new DialogUtils.ClickHandler() {
								@Override
								public void onClickListener_try(View v, Dialog d) {
									d.dismiss();
									// After dismissing, only a username/password failure closes
									// this activity, and it first opens the login screen when
									// login verification is configured. Other errors just close
									// the dialog.
									if (loginResult == LoginCAS.LOGIN_ERROR_USER_PASSWORD) {
										if (APPConfiguration.MainPager.isLoginVerification) {
											LoginLauncher.getInstance().openLoginActivity(getActivity(), false);
										}
										getActivity().finish();
									}
								}
							});

				}else {
					DownLoadDataActivity activity = (DownLoadDataActivity) getActivity();
					FragmentManager fm = activity.getSupportFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					// Shows the fragment returned by activity.getRealScreenHeight() in
					// download_data_framelayout, committing even if state was already saved.
					ft.replace(R.id.download_data_framelayout,
							activity.getRealScreenHeight());
					ft.commitAllowingStateLoss();
					activity.setTitle("数据下载（选择范围）");
				}

				return false;
			}

			@Override
			public void resultCancel(Context context) {

			}
		}).execute();
	}

	public void setHttpClient(OkHttpClient client) {

	}
}
