/*
 * Shows a picker tree of regions that starts from the logged-in user's region and fetches each
 * clicked node's children from the server on demand. Every loaded node goes into one flat list
 * that backs the TreeAdapter; server replies arrive through onActionResponse and onFailure.
 * Handler messages 1 and 2 show the failure toast and refresh the tree on the handler's thread.
 * Subclasses supply the request map, the title and an interception hook for downloads, which are
 * started through DataUploadDialog. The class also builds attachment-upload configurations from
 * the current login state.
 */
package app.upload;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import cn.dradavo.mapzoneloginmodule.LoginSet;

import app.net.HttpManager;
import app.net.ProjectRequest;
import app.upload.model.UploadFileList;
import com.draderio.screen.view.tree.TreeAdapter;
import com.draderio.screen.view.tree.TreeEvents;
import com.draderio.screen.view.tree.TreeItem;
import com.draderio.screen.view.tree.TreeNode;
import com.calvira.dradavo.task.LoadingDialog;
import com.calvira.dradavo.util.MapSettings;
import com.tornelor.UploadConfig;
import com.tornelor.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class RegionTreeDialog extends RegionTreeCallback {
	/**
	 * Flat list of every loaded node. It only grows, and its size is used to number new nodes.
	 */
	private List<TreeNode> nodes;
	private String appCode;
	private String baseUrl;
	private String module;
	private String formType;
	private AlertDialog loadingDialog;
	private Context context;
	private TreeAdapter<TreeNode> treeAdapter;
	/**
	 * Node count taken at each click. refreshTree compares it with currentCount to decide whether
	 * to rebuild the adapter.
	 */
	private int previousCount;
	/**
	 * When the context is an Activity, this is assigned inside runOnUiThread. That runs at once on
	 * the UI thread and is queued from any other thread.
	 */
	private DataUploadDialog service;
	private int currentCount;
	private ListView treeView;
	private HttpManager httpManager = new HttpManager();
	private LoadingDialog progressDialog = null;

	public RegionTreeDialog(UploadListener callback,
			final Context context, // 上下文
			String appCode, String baseUrl, String module, String formType) {

		MapSettings.getInstanceNoContext();
		if (context != null && context instanceof Activity) {
			Activity activity = (Activity) context;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					service = new DataUploadDialog(callback, MapSettings
							.getInstanceNoContext().getBaseDir());

				}
			});
		} else {
			service = new DataUploadDialog(callback, MapSettings
					.getInstanceNoContext().getBaseDir());
		}

		this.context = context;
		this.appCode = appCode;
		this.baseUrl = baseUrl;
		this.module = module;
		this.formType = formType;
	}

	/**
	 * Expects the text after the first "~" to be a JSON object with a "children" array of objects,
	 * each having "code" and "name". With 5 loaded nodes, three children get ids 6, 7 and 8 and
	 * sit one level below the selected node.
	 */
	@Override
	public void onActionResponse(String result) throws IOException {
		List<TreeNode> m_Nodes = new ArrayList<TreeNode>();
		try {
			JSONArray regions = new JSONObject(result.split("~")[1])
					.getJSONArray("children");
			TreeNode parentNode = getSelectedNode();
			long nodeID = parentNode.get_id();
			int level = parentNode.getLevel() + 1;
			for (int index = 0; index < regions.length(); index++) {
				JSONObject regionJson = regions.getJSONObject(index);
				m_Nodes.add(new TreeNode(nodes.size() + (index+1),
						nodeID,
						regionJson.getString("code"),
						regionJson.getString("name"),
						level));

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Runs even if parsing failed part way, so the children already parsed are kept, the node
		// is marked loaded and the spinner is dismissed.
		appendChildren(m_Nodes);

	}

	/**
	 * The no-argument Handler binds to the looper of the constructing thread, so messages from
	 * network callbacks are handled there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				Bundle data = msg.getData();
				String exception = data.getString("EXCEPTION_MSG");
				progressDialog.dismiss();
				Toast.makeText(context, "获取政区失败 " + exception,
						Toast.LENGTH_LONG).show();
				break;
			case 2:
				refreshTree();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onFailure(String result) {
		// The failure text travels in a Bundle, so the toast and spinner dismissal run on the
		// handler's thread.
		Bundle data = new Bundle();
		data.putString("EXCEPTION_MSG", result);
		Message msg = new Message();
		msg.what = 1;
		msg.setData(data);
		handler.sendMessage(msg);

	}

	/**
	 * Uses the node's name as the code. It is put last, so it overrides any "code" entry the
	 * subclass map held.
	 */
	public Map<String, Object> buildParams(TreeNode node) {
		String defaultCode = node.getName();
		Map<String, Object> param = buildParamMap(defaultCode);
		param.put("code", defaultCode);
		return param;
	}

	public abstract Map<String, Object> buildParamMap(String defaultCode);

	/**
	 * The six listed names return false, which keeps the download button disabled while they are
	 * selected.
	 */
	public boolean isSelectableRegion(TreeNode node) {
		String nodeName = node.getName();
		if (nodeName.equals("200000") || nodeName.equals("200001")
				|| nodeName.equals("200002") || nodeName.equals("200003")
				|| nodeName.equals("200004") || nodeName.equals("200005")) {
			return false;
		}

		return true;

	}

	/**
	 * Return true to stop the download. The picker dialog is passed in so the hook can close or
	 * keep it.
	 */
	public abstract boolean shouldInterceptDownload(AlertDialog loadingDialog,
			RegionTreeDialog rtd, Map<String, Object> param, String defaultCode, Context context);

	/**
	 * Allows every node by default.
	 */
	public boolean canDownload(Context context, TreeNode node) {
		return true;
	}

	/**
	 * When no user is logged in, the user name and token stay empty. Attachments go to baseUrl
	 * plus "uploadAdjunct.do" with upload mode 1.
	 */
	public void uploadFile(String uploadUrl) {

		String token = "", userName = "";

		if (!LoginSet.userLogin.isLogin()) {
			token = "";
			userName = "";
		} else {
			userName = LoginSet.userLogin.getLoginInfo().getUser();
			token = LoginSet.userLogin.getLoginInfo().getToken();
		}
		String adjunctUrl = baseUrl + "uploadAdjunct.do";

		UploadConfig fileAction = new UploadConfig(MapSettings
				.getInstanceNoContext().getAttachmentDir(), adjunctUrl, this.appCode,
				userName, token);
		fileAction.setUploadMode(1);
		service.uploadWithProgressPanel(context, uploadUrl, fileAction,baseUrl);
	}

    
	/**
	 * Marking the selected node as loaded makes later clicks on it refresh locally instead of
	 * querying again. Message 2 then runs refreshTree.
	 */
	private void appendChildren(List<TreeNode> children) {
		nodes.addAll(children);
		currentCount = nodes.size();
		TreeNode node = getSelectedNode();
		node.setGetChild(true);
		Message msg = new Message();
		msg.what = 2;
		handler.sendMessage(msg);

	}

	/**
	 * Each call starts a new list that holds only the root node and builds a new adapter and
	 * dialog.
	 */
	public void showTreeDialog(boolean withAllUserlayers) {
		progressDialog = new LoadingDialog(context);

		nodes = new ArrayList<>();
		nodes = addRootNode(nodes);
 

		View treeListView = LayoutInflater.from(context).inflate(
				R.layout.tree_list, null);

		treeView = (ListView) treeListView.findViewById(R.id.tree_listview);

		// The adapter constructor can throw IllegalAccessException; in that case no adapter is set
		// on the list.
		try {
			treeAdapter = new TreeAdapter<>(treeView,context,
					nodes, 0);

			treeView.setAdapter(treeAdapter);
			treeAdapter.setOnNodeClickListener(nodeClickListener);

		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		loadingDialog = new AlertDialog.Builder(context)
				.setView(treeListView).setTitle("政区选择")
				.setPositiveButton("开始下载", null).create();
		loadingDialog.show();

		// Replaces the click handler after show(), so that tapping the button with nothing
		// selected shows a prompt and leaves the picker open.
		loadingDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						if (getSelectedNode() == null) {
							AlertDialog.Builder alterDialog = new AlertDialog.Builder(
									context);
							alterDialog
									.setCancelable(true)
									.setMessage("请先选择政区再进行下载")
									.setPositiveButton("确定",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int id) {
													dialog.dismiss();
												}
											});
							AlertDialog canleAlterDialog = alterDialog.create();
							canleAlterDialog.setCanceledOnTouchOutside(true);
							canleAlterDialog.show();
						} else {
							TreeNode selectedNode = getSelectedNode();
							if (canDownload(v.getContext(), selectedNode)) {
								downloadRegion(selectedNode);
							}
						}

					}
				});
		// Stays disabled until a click selects a node that isSelectableRegion accepts.
		loadingDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

	}

	/**
	 * Builds a root with id 0, parent 0 and level 0 from the login info, so a logged-in user is
	 * required.
	 */
	public List<TreeNode> addRootNode(List<TreeNode> nodes) {
		nodes.add(new TreeNode(0, 0,LoginSet.userLogin.getLoginInfo().getZqcode(),LoginSet.userLogin.getLoginInfo().getZqInfo(), 0));

		return nodes;
	}

	public DataUploadDialog getService() {
		return service;
	}

	/**
	 * Posts to baseUrl plus "queryZqChildren.do" with the node's name as zqCode and the login
	 * token. This object is the listener, so the reply reaches onActionResponse or onFailure.
	 */
	public void queryChildren(TreeNode node) {
		ProjectRequest projectRequest ;
		ProjectRequest.Builder2 builder = new ProjectRequest.Builder2();
		builder.setToken(baseUrl + "queryZqChildren.do");
		builder.setActionVersion(1001);
		builder.setProjectVersion(1001);
		builder.setProjectId(appCode);
		builder.addActionParam("zqCode", node.getName());
		builder.addActionParam("token", LoginSet.userLogin.getLoginInfo().getToken());
		builder.setListener(this);
		projectRequest = builder.build();
		projectRequest.setVersion("1001");
		httpManager.postProject(projectRequest);

	}

	@Override
	public void onChildrenLoaded(List<TreeNode> children) {
		appendChildren(children);
	}

	public List<TreeNode> getNodes() {
		return nodes;
	}

	public void setModule(String module) {
		this.module = module;
	}

	/**
	 * When the count changed, for example from 5 to 8 after three children load, the adapter is
	 * rebuilt and the selection restored. When it did not change, for example when an already
	 * loaded node is clicked, the existing adapter is only notified. Both paths dismiss the
	 * spinner.
	 */
	private void refreshTree() {
		int preNodePos = treeAdapter.getSelectedPosition();
		TreeNode preNode = this.getSelectedNode();
		if (previousCount != currentCount) {

			try {
				treeAdapter = new TreeAdapter<TreeNode>(treeView,context,
						nodes, preNode.getLevel()+1);
				treeAdapter.setSelectedNode(preNode);
				treeView.setAdapter(treeAdapter);
				treeView.setSelection(preNodePos);
				treeAdapter.setOnNodeClickListener(nodeClickListener);

			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}

		} else {
			treeAdapter.setSelectedNode(preNode);
			treeAdapter.setSelectedPosition(treeAdapter.getSelectedPosition());
			treeAdapter.notifyDataSetChanged();
		}
		progressDialog.dismiss();
	}

	/**
	 * Shows the spinner, finds the clicked node by id and description, and toggles its expansion.
	 * An unloaded node is queried and the spinner closes when the reply arrives; a loaded node is
	 * refreshed at once.
	 */
	private TreeEvents.NodeClickListener nodeClickListener = new TreeEvents.NodeClickListener() {

		@Override
		public void onNodeClick(TreeItem item, int position) {
			progressDialog.show();
			previousCount = nodes.size();
			treeAdapter.setClickedPosition(position);

			for (TreeNode node : nodes) {
				if (item.getId() == node.get_id()
						&& item.getDesc().equals(node.getDesc())) {
					node.setExpandTree(!item.isExpand());
					if (!node.isGetChild()) {
						treeAdapter.setSelectedNode(node);
						queryChildren(node);
					} else {
						treeAdapter.setSelectedNode(node);
						refreshTree();
					}
					break;
				}

			}

			// Enables the download button only while the selected node passes isSelectableRegion.
			TreeNode selectedNode = getSelectedNode();
			if (isSelectableRegion(selectedNode)) {
				loadingDialog.getButton(AlertDialog.BUTTON_POSITIVE)
						.setEnabled(true);
			} else {
				loadingDialog.getButton(AlertDialog.BUTTON_POSITIVE)
						.setEnabled(false);
			}
		}
	};

	/**
	 * Returns null while nothing is selected, a case the download button checks for.
	 */
	public TreeNode getSelectedNode() {
		return this.treeAdapter.getSelectedNode();
	}

	/**
	 * The interception hook runs before the picker is dismissed. Only when it returns false does
	 * the picker close and the download start, titled from the node description.
	 */
	public void downloadRegion(TreeNode node) {

		Map<String, Object> param = buildParams(node);
		String defaultCode = resolveTitle(node.getDesc());
		if (shouldInterceptDownload(loadingDialog, this, param, defaultCode, context)) {
			return;
		}
		loadingDialog.dismiss();
		service.downloadWithParams(defaultCode, module, formType, param, context);

	}

	public abstract String resolveTitle(String nodeDesc);
    /**
     * Uses the same login-derived upload settings as uploadFile and sends the files through
     * uploadWithScopes.
     */
    public void uploadAttachments(String dataScopeCode,String remark,List<UploadFileList> uploadList){
		String token = "", userName = "";
		if (!LoginSet.userLogin.isLogin()) {
			token = "";
			userName = "";
		} else {
			userName = LoginSet.userLogin.getLoginInfo().getUser();
			token = LoginSet.userLogin.getLoginInfo().getToken();
		}

		UploadConfig fileAction = new UploadConfig(MapSettings
				.getInstanceNoContext().getAttachmentDir(), baseUrl+"uploadAdjunct.do", this.appCode,
				userName, token);
		fileAction.setUploadMode(1);
		service.uploadWithScopes(dataScopeCode,module,formType,context,remark,fileAction,uploadList);
	}

    public void uploadAttachmentsWithUrl(String dataScopeCode,String dataTypeCode,String remark,String uploadUrl,List<UploadFileList> uploadList){
		String token = "", userName = "";
		if (!LoginSet.userLogin.isLogin()) {
			token = "";
			userName = "";
		} else {
			userName = LoginSet.userLogin.getLoginInfo().getUser();
			token = LoginSet.userLogin.getLoginInfo().getToken();
		}

		// A null URL falls back to baseUrl plus "uploadAdjunct.do".
		if(uploadUrl==null)uploadUrl=baseUrl+"uploadAdjunct.do";
		UploadConfig fileAction = new UploadConfig(MapSettings
				.getInstanceNoContext().getAttachmentDir(), uploadUrl, this.appCode,
				userName, token);
		fileAction.setUploadMode(1);
		// A null or empty remark uses the upload without a tag; any other remark goes to
		// uploadWithScopesAndTag.
		if (TextUtils.isEmpty(remark)){
			service.uploadWithScopes(dataScopeCode,module,formType,context,dataTypeCode,fileAction,uploadList);
		}
		else{
			service.uploadWithScopesAndTag(dataScopeCode,module,formType,context,dataTypeCode,fileAction,remark,uploadList);
		}

	}
}
