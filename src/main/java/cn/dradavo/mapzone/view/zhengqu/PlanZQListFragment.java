/*
 * Dialog fragment that loads a scheme's scope groups, shows the first group as a tree, lets the
 * user drill down and submits one chosen scope. onStart loads the scheme through
 * SchemeDetailLoader and setupTreeView builds the root nodes. A click on a node that already has
 * its children only redraws it; any other click fetches the children from the server on a
 * background OperationTask, which appends them to treeNodes, scopeItems and scopeMap before
 * refreshScopeTree rebuilds or updates the adapter. Submitting nests the chosen scope's ancestors
 * under "parentScope" and hands the JSON to MissionIdCheckTask. When the server reports an expired
 * token, one silent re-login is tried, and its result in loginResult decides whether the error
 * dialog sends the user to the login screen.
 */
package cn.dradavo.mapzone.view.zhengqu;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.helper.LoginLauncher;
import cn.dradavo.mapzone.helper2.ServiceConfig;
import cn.dradavo.mapzone.helper2.ServiceRequests;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzoneloginmodule.LoginCAS;
import cn.dradavo.mapzoneloginmodule.LoginInfo;
import cn.dradavo.mapzoneloginmodule.LoginResultListener;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.draderio.screen.view.tree.TreeAdapter;
import com.draderio.screen.view.tree.TreeItem;
import com.draderio.screen.view.tree.TreeEvents;
import com.draderio.screen.view.tree.TreeNode;
import com.calvira.dradavo.error.ImmediateTask;
import com.calvira.dradavo.listener.SafeCallback;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.task.OperationCallback;
import com.calvira.dradavo.task.OperationTask;
import com.calvira.dradavo.util.HttpUtil;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.view.DialogUtils;

import app.upload.model.AttachmentItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlanZQListFragment extends DialogFragment {
    /**
     * Group labels in the key order of getScopesByLabel; index 0 selects the group the tree shows
     * and names saved areas.
     */
    List<String> scopeNames = new ArrayList();
    /**
     * Records the node count before any fetch so refreshScopeTree can tell whether children were
     * added. It then selects the row and toggles the matching node: nodes whose children were
     * already fetched are only redrawn, and the rest trigger a server request.
     */
    private TreeEvents.ItemClickListener treeItemClickListener = new TreeEvents.ItemClickListener() {
        @Override
        public void onNodeClick(TreeItem item, int position) {
            PlanZQListFragment.this.prevNodeCount = PlanZQListFragment.this.treeNodes.size();
            PlanZQListFragment.this.treeAdapter.setSelectedPosition(position);
            PlanZQListFragment.this.updateCommitVisibility();
            for (TreeNode treeNode : PlanZQListFragment.this.treeNodes) {
                // Both id and description must match; the first match is handled and the loop
                // returns.
                if (item.getId() == treeNode.get_id() && item.getDesc().equals(treeNode.getDesc())) {
                    // The new expand state is the opposite of the state the clicked item reports.
                    treeNode.setExpandTree(!item.isExpand());
                    if (treeNode.isGetChild()) {
                        PlanZQListFragment.this.treeAdapter.expandOrCollapse(treeNode);
                        PlanZQListFragment.this.refreshScopeTree();
                    } else {
                        PlanZQListFragment.this.treeAdapter.expandOrCollapse(treeNode);
                        PlanZQListFragment.this.fetchScopeRange(treeNode);
                    }
                    return;
                }
            }
        }
    };
    String pendingScopeCode;
    String pendingScopeName;
    /**
     * Null until loadScopes succeeds; the tree builder, the fetches and the save handler all read
     * it.
     */
    SchemeDetailLoader.SchemeInfo scopeData;
    private ImageView closeButton;
    private View commitButton;
    /**
     * 2 centers the dialog at 80% of screen height; any other value docks it at the bottom.
     */
    private int displayMode;
    /**
     * Node count taken at click time; refreshScopeTree compares it with loadedNodeCount, the size
     * after the last child parse, to choose between rebuilding and updating the adapter.
     */
    private int prevNodeCount;
    private int loadedNodeCount;
    private SchemeDetailLoader scopeLoader;
    private String scopeId;
    /**
     * Taken from scopeData for the displayed group in loadChildNodes and grown in place as
     * children are parsed.
     */
    private List<AttachmentItem> scopeItems;
    /**
     * Keyed by each item's md5 string, which is also the tree node id, so node.getId() + "" finds
     * a node's item.
     */
    private Map<String, AttachmentItem> scopeMap;
    private TreeAdapter<TreeNode> treeAdapter;
    private ListView treeView;
    /**
     * Roots first, with children appended as they are fetched; every adapter is built over this
     * list.
     */
    private List<TreeNode> treeNodes;
    Activity activity;
    /**
     * Set by loginListener when the silent re-login fails; fetchScopeRange returns it as the error
     * to show.
     */
    String loginErrorMessage = "";
    /**
     * 1 登录正常，-1 登录失败
     */
    int loginResult = 1;

    /**
     * Commit button handler; it submits the currently selected scope.
     */
    private ViewClickListener retryListener = new ViewClickListener() {
        @Override
        public void onClick_try(View view) throws Exception {
            submitScope();

        }
    };
    /**
     * Stores every login result in loginResult for the later error dialog. A wrong user or
     * password also clears the saved encrypted login JSON and the in-memory login info.
     */
    LoginResultListener loginListener = new LoginResultListener() {
        @Override
        public void onLoginResult(int result, String message) {
            loginResult = result;
            //给出提示信息
            if (result == LoginCAS.LOGIN_ERROR) {
                loginErrorMessage = "token失效，自动登录失败：" + message;
            }
            if (result == LoginCAS.LOGIN_ERROR_USER_PASSWORD) {
                //登录失败，把登录验证信息清空
                MapSettings.getInstanceNoContext().saveString(LoginSet.userLogin.LOGININFO_ENCRYPT_JSON, "");
                LoginSet.userLogin.setLoginInfo(null);
                loginErrorMessage = "token失效，自动登录失败：" + message;
            }

        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_plan_zq_dialog, container, false);
        activity = getActivity();
        // Gives the application's database helper this activity as its context.
        MapzoneApplication.getInstance().getDbHelper().setContext(activity);
        commitButton = view.findViewById(R.id.tv_commit);
        this.treeView = (ListView) view.findViewById(R.id.treeview);
        closeButton = (ImageView) view.findViewById(R.id.iv_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlanZQListFragment.this.dismiss();
            }
        });

        commitButton.setOnClickListener(retryListener);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start sizes the window, creates a new loader and reloads the scheme, so a
        // successful load rebuilds the tree from its roots.
        adjustDialogWindow();
        this.scopeLoader = new SchemeDetailLoader();
        loadScopes();
    }


    /**
     * Does nothing when no dialog is attached. Bottom mode example: on a 1920 px tall screen at
     * density 3, 0.45 gives 864 px and 350 dp gives 1050 px, so the height is 1050.
     */
    private void adjustDialogWindow() {
        if (this.getDialog() == null) {
            return;
        }
        //把所有dialog都设置为透明的。让子view自己选择化背景色。
        this.getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams attributes = this.getDialog().getWindow().getAttributes();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        Log.i("TAG", getDisplayMode() + "");
        if (getDisplayMode() == 2) {
            //居中展示
            attributes.gravity = Gravity.CENTER;
            attributes.height = (int) (dm.heightPixels * 0.80);
            attributes.width = WindowManager.LayoutParams.WRAP_CONTENT;
        } else {
            //靠近底部展示
            // 高度为屏幕高度的0.45, 最小350dp
            attributes.height = Math.max((int) (dm.heightPixels * 0.45), (int) (dm.density * 350f));
            attributes.gravity = Gravity.BOTTOM;
            attributes.width = dm.widthPixels;
        }
        this.getDialog().getWindow().setAttributes(attributes);
    }

    private void loadScopes() {
        // scopeId comes from setScopeId; on a failed load nothing is shown and scopeData keeps its
        // old value.
        scopeLoader.loadSchemeDetail(activity, scopeId, new SafeCallback<SchemeDetailLoader.SchemeInfo>() {
            @Override
            protected void handle(boolean succeed, SchemeDetailLoader.SchemeInfo result) throws Exception {
                if (succeed) {
                    PlanZQListFragment.this.scopeData = result;
                    setupTreeView();
                }

            }
        });
    }

    private void setupTreeView() {

        // The first key becomes the displayed group; an empty map makes get(0) throw
        // IndexOutOfBoundsException.
        Set<String> scopelabels = scopeData.getScopesByLabel().keySet();
        scopeNames.clear();
        for (String scopelabel :
                scopelabels) {
            scopeNames.add(scopelabel);
        }

        treeNodes = loadChildNodes(scopeNames.get(0));
        try {
            // Root nodes start at level 0. If the constructor throws IllegalAccessException, it is
            // only printed and the list gets no new adapter.
            treeAdapter = new TreeAdapter<>(this.treeView, this.getActivity(), treeNodes, 0);
            treeAdapter.setOnTreeNodeClickListener(treeItemClickListener);
            this.treeView.setAdapter(treeAdapter);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }


    /*******
     * 刷新政区树
     */
    private void refreshScopeTree() {

        // The work runs in ImmediateTask's performTask under the action label set below.
        new ImmediateTask(activity) {
            @Override
            public void performTask(Context context) throws Exception {
                setActionInfo("刷新政区");
                int pos = treeAdapter.getSelectedPosition();
                TreeNode position = getSelectedNode();

                // When the last parse changed the node count, a new adapter is built one level
                // below the selected node, and its selection, expansion, scroll position and
                // listener are restored. Otherwise the existing adapter toggles and redraws the
                // node. Example: 5 nodes at the click and 8 after parsing three children gives 5
                // != 8, so the adapter is rebuilt.
                if (prevNodeCount != loadedNodeCount) {
                    try {
                        treeAdapter = new TreeAdapter<>(treeView, activity, treeNodes, position.getLevel() + 1);
                        treeAdapter.setSelectedNode(position);
                        treeAdapter.expandOrCollapse(position);
                        treeView.setAdapter(treeAdapter);
                        treeView.setSelection(pos);
                        treeAdapter.setOnTreeNodeClickListener(treeItemClickListener);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                } else {
                    treeAdapter.expandOrCollapse(position);
                    treeAdapter.refreshPosition(treeAdapter.getSelectedPosition());
                    treeAdapter.notifyDataSetChanged();
                }
                try {
                    TreeItem item = getSelectedNode();
                    Map<String, AttachmentItem> scopes = scopeMap;
                    AttachmentItem at = scopes.get(item.getId() + "");
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
    }

    /**
     * The commit button is shown only when the selected row's scope item is marked selected, which
     * parseChildScopes sets from the server's download flag.
     */
    private void updateCommitVisibility() {
        int pos = treeAdapter.getSelectedPosition();
        TreeItem item = treeAdapter.getItem(pos);
        int visiable = View.GONE;
        if (item != null) {
            String key = String.valueOf(item.getId());
            AttachmentItem at = this.scopeMap.get(key);
            if (at != null && at.isSelected()) {
                visiable = View.VISIBLE;
            }
        }
        this.commitButton.setVisibility(visiable);

    }

    /**
     * Wraps the selected scope's extra JSON, with its parent chain nested, in a one-element array
     * and runs MissionIdCheckTask behind a progress OperationTask.
     */
    private void submitScope() {
        //提交范围

        TreeNode node = getSelectedNode();
        if (node == null) {
            DialogUtils.getInstance().showMessageWithTitle(this.getActivity(), MapSourceConfig.appName, "请先选择范围");
            return;
        }
        // Node ids and scopeMap keys are the same md5 value, so the id string finds the item.
        AttachmentItem scope = this.scopeMap.get(node.getId() + "");

        JSONObject selectedScope = scope.getExtra();
        appendParentScope(node, selectedScope);
        JSONArray scopes = new JSONArray();
        scopes.put(selectedScope);
        String scopeJson = scopes.toString();
        OperationCallback missionIdCheck = new MissionIdCheckTask(PlanZQListFragment.this, scopeJson, scope, node);
        OperationTask op = new OperationTask(this.getActivity(), "请稍等", missionIdCheck);
        op.execute(new Void[0]);

    }


    public void setScopeId(String scopeId) {
        this.scopeId = scopeId;
    }

    public TreeNode getSelectedNode() {
        return this.treeAdapter.getSelectedNode();
    }

    /**
     * adjustDialogWindow reads this in onStart, so set it before the dialog is shown.
     */
    public void setDisplayMode(int mode) {
        this.displayMode = mode;
    }


    /**
     * Recursively nests each ancestor's extra JSON under "parentScope" and stops at a null node or
     * a root, whose pId is 0. Example: a child of a child of a root gets parentScope set to its
     * parent's JSON, whose own parentScope holds the root's JSON.
     */
    JSONObject appendParentScope(TreeItem loadedNode, JSONObject scope) {
        if (loadedNode == null) {
            return scope;
        }
        String pId = loadedNode.getpId() + "";
        if ("0".equals(pId)) {
            return scope;
        }
        AttachmentItem parent = this.scopeMap.get(pId);
        TreeItem parentTreeNode = null;
        for (TreeItem node :
                treeNodes) {
            // The scan does not stop early, so it keeps the last node with the parent's id.
            if (node.getId() == loadedNode.getpId()) {
                parentTreeNode = node;
            }

        }
        try {

            // A JSONException from put is only printed, and the scope is returned without the
            // parent link.
            scope.put("parentScope", appendParentScope(parentTreeNode, parent.getExtra()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return scope;
    }


    /*************
     * 加载当前View 根节点 的树
     *
     * @return List<TreeNode> 树节点数据
     */
    public List<TreeNode> loadChildNodes(String key) {
        // Replaces treeNodes with a new list of root nodes for the given group, each with parent
        // id 0 and an id parsed from the item's md5. It also repoints scopeItems and scopeMap at
        // that group. An md5 that is not a decimal number throws NumberFormatException.
        treeNodes = new ArrayList<>();

        scopeItems = scopeData.getScopesByLabel().get(key);
        scopeMap = scopeData.getScopeIndex().get(key);

        for (AttachmentItem scopeItem :
                scopeItems) {

            treeNodes.add(new TreeNode(Long.parseLong(scopeItem.getMd5()), 0L,
                    scopeItem.getPath(), scopeItem.getName(), scopeItem.getId()));
        }
        return treeNodes;
    }


    /*********
     * 从服务器获取节点的下一级政区并刷新到当前树
     */
    public void fetchScopeRange(final TreeNode node) {

        // Returns null on success or an error string; resultOperate shows any string and refreshes
        // the tree in both cases.
        OperationCallback op = new OperationCallback() {
            @Override
            public Object doingOperate() {

                loginResult = 1;
                String errorMessage = null;
                try {

                    // Server code 100 means success; 106 and 1055 are treated as an expired token.
                    Response res = requestScope(scopeMap.get("" + node.getId()), scopeData.getSchemeId());
                    if (res.code() != 200) {

                        return "获取范围失败 " + "code=" + res.code();
                    }
                    String json = res.body().string();

                    // 判断有没有失效
                    String code = new JSONObject(json).getString("code");
                    // Only one silent re-login and one retry are made; if the retry also fails,
                    // its raw JSON is returned as the message.
                    if (code.equals("106") || code.equals("1055")) {
                        //token 失效 尝试登录，登录失败就退出。
                        LoginInfo info = LoginSet.userLogin.getLoginInfo();
                        // A false return means the login failed; the message returned is the one
                        // loginListener stored.
                        if (!LoginSet.userLogin.getPublicKeyNotOpenThread(info.getUser(), info.getPwd(), loginListener)) {
                            return loginErrorMessage;
                        }
                        res = requestScope(scopeMap.get("" + node.getId()), scopeData.getSchemeId());
                        if (res.code() != 200) {
                            return "获取范围失败 " + "code=" + res.code();
                        }
                        json = res.body().string();
                        // 判断有没有失效
                        code = new JSONObject(json).getString("code");
                        if (!code.equals("100")) {
                            return json;
                        }
                    } else if (!code.equals("100")) {
                        return json;
                    }
                    // parseChildScopes checks the code again, appends the children and marks the
                    // selected node as fetched.
                    errorMessage = parseChildScopes(json, node);
                    if (TextUtils.isEmpty(errorMessage)) {
                        return null;
                    } else {
                        return errorMessage;
                    }

                } catch (IOException e) {
                    // Network failures are reported with the scope.do service address appended.
                    errorMessage = "获取范围失败" + e.toString()
                            + " 地址：" + ServiceConfig.getServiceIp() + "/"
                            + ServiceConfig.defaultServiceName + "/v1/"
                            + "scope.do";
                    return errorMessage;

                } catch (JSONException e) {
                    e.printStackTrace();
                    errorMessage = "读取下一级范围json失败 " + e.toString() + " 地址："
                            + ServiceConfig.getServiceIp() + "/" + ServiceConfig.defaultServiceName + "/v1/"
                            + "scope.do";
                    return errorMessage;
                }
            }

            @Override
            public boolean resultOperate(Context context, Object content) {
                if (content != null) {
                    String errorMessage = (String) content;

                    // The button logic matches LoginExpiredClickListener but reads this fragment's
                    // loginResult directly.
                    DialogUtils.getInstance().showMessageDialogOptional(PlanZQListFragment.this.getActivity(),
                            MapSourceConfig.appName, errorMessage, true, new DialogUtils.ClickHandler() {
                                @Override
                                public void onClickListener_try(View view, Dialog dialog) {
                                    dialog.dismiss();
                                    if (loginResult == LoginCAS.LOGIN_ERROR_USER_PASSWORD) {//登录失败
                                        //跳转到登录
                                        if (APPConfiguration.MainPager.isLoginVerification) {
                                            LoginLauncher.getInstance().openLoginActivity(PlanZQListFragment.this.getActivity(), false);
                                        }
                                        PlanZQListFragment.this.getActivity().finish();
                                    }

                                }

                            });
                }

                // 刷新树节点数据
                refreshScopeTree();

                return false;

            }

            @Override
            public void resultCancel(Context context) {

            }
        };

        OperationTask task = new OperationTask(this.getActivity(), "请稍等", op);
        task.execute(new Void[0]);
    }

    // 返回错误信息或空
    private String parseChildScopes(String json, TreeNode loadedNode) {
        // Each subScopes entry becomes an AttachmentItem one level below the loaded node and a
        // TreeNode whose parent is that node. Both are appended to the lists and to scopeMap.
        String errorMessage = null;
        try {
            JSONObject res = new JSONObject(json);
            if (!"100".equals(res.getString("code"))) {
                errorMessage = "读取下一级范围失败 服务器返回code："
                        + res.get("code") + " 地址：" + ServiceConfig.getServiceIp()
                        + "/" + ServiceConfig.defaultServiceName + "/v1/"
                        + "scope.do";
            } else {
                JSONArray scopes = res.getJSONObject("data").getJSONArray(
                        "subScopes");

                for (int i = 0; i < scopes.length(); i++) {
                    JSONObject jsonObject = scopes.getJSONObject(i);
                    AttachmentItem scopeItem = new AttachmentItem(loadedNode.getLevel() + 1, jsonObject.getString("scopeCode"),
                            jsonObject.getString("scopeID"), jsonObject.getString("scopeName"), jsonObject);
                    try {
                        // When the download flag is missing or unreadable, the item's selected
                        // state is left as it was.
                        if (jsonObject.has("download")) {
                            scopeItem.setSelected(jsonObject.getBoolean("download"));
                        }
                    } catch (Exception e) {
                    }
                    this.scopeItems.add(scopeItem);
                    this.scopeMap.put(scopeItem.getMd5(), scopeItem);
                    // 加入子节点
                    this.treeNodes.add(new TreeNode(Long.parseLong(scopeItem.getMd5()), loadedNode
                            .getId(), scopeItem.getPath(), scopeItem.getName(),
                            scopeItem.getId()));

                }
            }

            // Records the grown size for refreshScopeTree's comparison.
            loadedNodeCount = this.treeNodes.size();
            // The selected node is the clicked one, since the click handler selected it before
            // fetching; it is marked as fetched even when subScopes is empty, so later clicks only
            // redraw it.
            getSelectedNode().setGetChild(true);
        } catch (JSONException e) {
            e.printStackTrace();
            errorMessage = "读取下一级范围json失败 " + e.toString() + " 地址："
                    + ServiceConfig.getServiceIp() + "/"
                    + ServiceConfig.defaultServiceName + "/v1/" + "scope.do";
            return errorMessage;
        }
        return errorMessage;
    }


    public int getDisplayMode() {
        return displayMode;
    }


    public Response requestScope(AttachmentItem targetScope, String schemeId)

            throws IOException {
        // Reads the login info when called, so the retry after a re-login uses whatever LoginSet
        // holds at that moment.
        return ServiceRequests.getScopeInfo(targetScope, schemeId, LoginSet.userLogin.getLoginInfo(), this.getActivity(), HttpUtil.getClient());

    }


    public Response requestScopeByCode(String parentCodes, String code)

            throws IOException {
        // Requests a mission id for the given parent codes and scope code, using the same login
        // info and HTTP client.
        return ServiceRequests.getMissionIdBySchemeAndScopes(parentCodes, code, LoginSet.userLogin.getLoginInfo(), this.getActivity(), HttpUtil.getClient());

    }
}
