/*
 * Fragment for the first download step, choosing a scope: it shows one scheme's scopes as a tree
 * and fetches child scopes from the server when a node is opened for the first time. The host must
 * set the scheme name, the scheme code, scopeMap and scopeMapByScheme before the view is created.
 * createView then builds the first level from the first scheme name collected from scopeMap's
 * keys. A node click either loads children through loadSubScopes, which appends to treeNodes,
 * scopes and scopeById and then calls refreshTree, or only refreshes the tree. The start-download
 * menu item follows the selected scope's selected flag, and its click goes to
 * ScopeDownloadClickListener.
 */
package cn.dradavo.mapzone.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.upload.model.AttachmentItem;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.DownLoadDataActivity;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.helper.LoginLauncher;
import cn.dradavo.mapzone.helper2.ServiceConfig;
import cn.dradavo.mapzoneloginmodule.LoginCAS;
import cn.dradavo.mapzoneloginmodule.LoginInfo;
import cn.dradavo.mapzoneloginmodule.LoginResultListener;
import cn.dradavo.mapzoneloginmodule.LoginSet;
import com.draderio.screen.view.tree.TreeAdapter;
import com.draderio.screen.view.tree.TreeEvents;
import com.draderio.screen.view.tree.TreeItem;
import com.draderio.screen.view.tree.TreeNode;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.error.ImmediateTask;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.task.OperationCallback;
import com.calvira.dradavo.task.OperationTask;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.view.DialogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 第一步，选择范围
 *
 */
public class DownloadScopeFragment extends BaseFragment {

    /**
     * currentCount and previousCount hold the treeNodes size after a child load and before a
     * click; refreshTree rebuilds the adapter only when they differ.
     */
    private int currentCount = 0;
    private int previousCount;
    /**
     * Assigned in createView and used by every task and menu update below.
     */
    DownLoadDataActivity activity;

    private TreeAdapter<TreeNode> treeAdapter;
    private ListView treeView;
    private List<TreeNode> treeNodes;
    /**
     * 当前方案的动态范围集合
     */
    private List<AttachmentItem> scopes;
    /**
     * 所有方案的动态范围集合
     */
    private Map<String, List<AttachmentItem>> scopeMap = new HashMap<>();
    /**
     * 当前方案的动态范围集合 作查询用
     */
    Map<String, AttachmentItem> scopeById;
    /**
     * 所有方案的动态范围集合 作查询用
     */
    private Map<String, Map<String, AttachmentItem>> scopeMapByScheme = new HashMap<>();

    @Override
    public void onStartTry() throws Exception {

        // The item is added each time the fragment starts, and onStopTry removes it by the same
        // title text.
        activity.addTextMenuItem("开始下载", clickListener);

        // With no selection the item is hidden; otherwise it follows the selected flag of the
        // scope found by the node id as a string.
        TreeItem item = getSelectedNode();
        if (item == null) {
            activity.getMenuView("开始下载").setVisibility(View.GONE);
        } else {
            if (scopeById.get(item.getId() + "").isSelected()) {
                activity.getMenuView("开始下载").setVisibility(View.VISIBLE);
            } else {
                activity.getMenuView("开始下载").setVisibility(View.GONE);
            }
        }

        super.onStartTry();
    }

    @Override
    public void onStopTry() throws Exception {
        ((DownLoadDataActivity) getActivity()).removeMenuItemByTitle("开始下载");
        super.onStopTry();
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    String schemeName;

    public void setSchemeCode(String schemeCode) {
        this.schemeCode = schemeCode;
    }

    String schemeCode;


    /**
     * onStartTry and ScopeDownloadClickListener treat a null result as no selection.
     */
    public TreeNode getSelectedNode() {
        return treeAdapter.getSelectedNode();
    }

    /**
     * 记录所有方案的范围数据
     *
     * @param map
     */
    public void setScopeMap(Map<String, List<AttachmentItem>> map) {
        // The map is kept as given, keyed by scheme name, so child scopes added later in
        // parseSubScopes go into the caller's lists.
        this.scopeMap = map;
    }


    /**
     * 获取所有范围数据的树形结构
     *
     * @param code
     * @return
     */
    public List<TreeNode> buildTreeNodes(String code) {

        // 范围树
        treeNodes = new ArrayList<TreeNode>();

        // scopes and scopeById point at this scheme's entries in the two maps, so later additions
        // land in those same collections; both maps need an entry for the code.
        scopes = scopeMap.get(code);
        scopeById = scopeMapByScheme.get(code);

        // 第一级范围显示
        for (AttachmentItem item : scopes) {

            // The node id is the md5 string parsed as a long, so it must be decimal, and the
            // parent id 0 marks a top-level node. For md5 "42" the id is 42, and item.getId() + ""
            // gives "42" again, the key used in scopeById.
            treeNodes.add(new TreeNode(Long.parseLong(item.getMd5()), 0l,
                    item.getPath(), item.getName(), item.getId()));
        }

        return treeNodes;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.download_data_range_fragment,
                container, false);
        activity = (DownLoadDataActivity) this.getActivity();
        activity.setTitle("数据下载（选择范围）");
        treeView = (ListView) view.findViewById(R.id.treeview);

        // Scheme names are collected in the map's iteration order; only the first one is used to
        // build the tree and the labels.
        for (String item : scopeMap.keySet()) {

            schemeNames.add(item);
        }
        // 显示默认的记录的范围数据
        treeNodes = buildTreeNodes(schemeNames.get(0));
        try {
            treeAdapter = new TreeAdapter<TreeNode>(treeView, this.getActivity(),
                    treeNodes, 0);

            treeView.setAdapter(treeAdapter);
            treeAdapter.setOnItemClickListener(treeItemListener);

        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Walks up from pItem through parent ids. It puts each parent's extra JSON under parentScope
     * of the child's object and returns obj, which is changed in place. Example: C has pId equal
     * to B's id, and B has pId 0. C's object gets parentScope set to B's extra, and B's extra gets
     * no parentScope.
     */
    JSONObject addParentScope(TreeItem pItem, JSONObject obj) {
        if (pItem == null) {
            return obj;
        }
        String parentId = pItem.getpId() + "";
        // A parent id of 0 ends the recursion.
        if (!"0".equals(parentId)) {
            AttachmentItem item = scopeById.get(parentId);
            TreeItem pnode = null;
            // The parent node is needed to continue upward. The last match in treeNodes wins; if
            // none matches, pnode stays null and the next call returns at once.
            for (TreeNode node : treeNodes) {
                if (node.getId() == pItem.getpId()) {
                    pnode = node;
                }
            }
            try {
                obj.put("parentScope", addParentScope(pnode, item.getExtra()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return obj;
    }

    /**
     * Action for the start-download menu item registered in onStartTry.
     */
    private ViewClickListener clickListener = new ScopeDownloadClickListener(this);
    /**
     * 范围点击事件
     */
    private TreeEvents.ItemClickListener treeItemListener = new TreeEvents.ItemClickListener() {

        @Override
        public void onNodeClick(TreeItem treeItem, int index) {

            // Taken before any child load so that refreshTree can tell whether nodes were added.
            previousCount = treeNodes.size();
            treeAdapter.setSelectedPosition(index);

            for (TreeNode item : treeNodes) {
                // Finds the backing TreeNode by both id and description.
                if (treeItem.getId() == item.get_id()
                        && treeItem.getDesc().equals(item.getDesc())) {

                    item.setExpandTree(!treeItem.isExpand());
                    // Children are fetched only while isGetChild is false. parseSubScopes sets it
                    // even when the server returns no children or a non-100 code.
                    if (!item.isGetChild()) {
                        treeAdapter.setSelectedNode(item);
                        loadSubScopes(item);
                    } else {
                        treeAdapter.setSelectedNode(item);
                        refreshTree();
                    }
                    break;
                }
            }

        }

    };

    /**
     * 获取此颗节点的子节点
     *
     * @param item
     */
    public void loadSubScopes(final TreeNode item) {

        // doingOperate returns null on success or an error text. resultOperate shows any text in a
        // dialog and refreshes the tree in both cases.
        OperationCallback callback = new OperationCallback() {

            @Override
            public Object doingOperate() {
                // Resets loginResult so that a wrong-password value left from an earlier attempt
                // does not trigger the login redirect.
                loginResult = 1;

                String strTmp = "";
                try {
                    Response response = activity.requestScopeDownload(scopeById.get(item.getId() + ""), schemeCode);

                    if (response.code() != 200) {
                        return "获取范围失败 code=" + response.code();
                    }
                    strTmp = response.body().string();
                    JSONObject jsonObject = new JSONObject(strTmp);
                    String code = jsonObject.getString("code");
                    // Any code other than 100 is an error. 106 and 1055 lead to one silent
                    // re-login and a single retry; any other code returns the raw body as the
                    // message.
                    if (!code.equals("100")) {
                        if (code.equals("106") || code.equals("1055")) {// token失效 重新访问登录接口获取token
                            LoginInfo info = LoginSet.userLogin.getLoginInfo();
                            // Without stored credentials the wrong-password result is set, so the
                            // dialog button closes the activity, opening login first when login
                            // verification is on.
                            if (info == null) {
                                loginResult = LoginCAS.LOGIN_ERROR_USER_PASSWORD;
                                return strTmp;
                            }
                            // The login runs synchronously, and loginListener sets loginResult and
                            // loginError as side effects; that is why loginError is returned on
                            // failure.
                            boolean loginFlag = LoginSet.userLogin.getPublicKeyNotOpenThread(info.getUser(), info.getPwd(), loginListener);
                            if (!loginFlag) {// 自动登录失败，直接返回错误提示
                                return loginError;
                            } else {
                                response = activity.requestScopeDownload(scopeById.get(item.getId() + ""), schemeCode);
                                if (response.code() != 200) {
                                    return "获取范围失败 code=" + response.code();
                                }
                                strTmp = response.body().string();
                                jsonObject = new JSONObject(strTmp);
                                code = jsonObject.getString("code");
                                if (!code.equals("100")) {
                                    return strTmp;
                                }
                            }
                        } else {
                            return strTmp;
                        }
                    }
                    // parseSubScopes returns null once the children have been added, or otherwise
                    // an error text.
                    strTmp = parseSubScopes(strTmp, item);
                    if (!TextUtils.isEmpty(strTmp)) {
                        return strTmp;
                    }
                } catch (IOException e) {
                    // Network failures report the endpoint address together with the exception
                    // text.
                    return "获取范围失败" + e.toString() + " 地址："
                            + ServiceConfig.getServiceIp() + "/" + ServiceConfig.defaultServiceName
                            + "/v1/scope.do";
                } catch (JSONException e) {
                    e.printStackTrace();
                    return "读取下一级范围json失败 " + e.toString() + " 地址："
                            + ServiceConfig.getServiceIp() + "/" + ServiceConfig.defaultServiceName
                            + "/v1/scope.do";
                }
                // Null tells resultOperate that the load succeeded.
                return null;
            }

            @Override
            public boolean resultOperate(Context context, Object result) {
                if (result != null) {
                    String message = (String) result;

                    DialogUtils.getInstance();
                    DialogUtils.showMessageDialogOptional(getActivity(),
                            MapSourceConfig.appName, message, true,
                            new DialogUtils.ClickHandler() {
                                @Override
                                public void onClickListener_try(View t, Dialog dialog) {
                                    dialog.dismiss();
                                    // Only a wrong-password outcome, set by loginListener or by
                                    // missing credentials, closes the activity after the dialog.
                                    if (loginResult == LoginCAS.LOGIN_ERROR_USER_PASSWORD) {
                                        if (APPConfiguration.MainPager.isLoginVerification) {
                                            LoginLauncher.getInstance();
                                            LoginLauncher.openLoginActivity(getActivity(), false);
                                        }
                                        getActivity().finish();
                                    }
                                }
                            });
                }
                // The tree is refreshed even after an error, so the expansion and the menu
                // visibility follow the click.
                refreshTree();
                return false;
            }

            @Override
            public void resultCancel(Context context) {
            }
        };

        OperationTask task = new OperationTask(getActivity(), "请稍等", callback);
        task.execute();
    }

    /**
     * Parses the scope response. For each entry of data.subScopes it appends one AttachmentItem,
     * one level deeper than node, to scopes, scopeById and treeNodes, with node as the parent.
     * Returns null on success and an error text on a non-100 code or malformed JSON.
     */
    private String parseSubScopes(String value, TreeNode node) {
        String message = null;
        AttachmentItem scope;
        try {
            Log.i("TAGG", "解析下一及：" + value);
            JSONObject jsonObject = new JSONObject(value);
            // 获取方案的范围数据
            String code = jsonObject.getString("code");
            if (!"100".equals(code)) {
                message = "读取下一级范围失败 服务器返回code："
                        + jsonObject.get("code") + " 地址："
                        + ServiceConfig.getServiceIp() + "/" + ServiceConfig.defaultServiceName
                        + "/v1/scope.do";
            } else {
                JSONArray array = jsonObject.getJSONObject("data").getJSONArray(
                        "subScopes");

                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    // Level is the clicked node's level plus one; scopeCode, scopeID, scopeName
                    // and the whole entry are passed in that order.
                    scope = new AttachmentItem(node.getLevel() + 1, obj.getString("scopeCode"),
                            obj.getString("scopeID"),
                            obj.getString("scopeName"), obj);
                    try {
                        // download is optional. When present it sets the selected flag that
                        // controls the start-download item, and a value that cannot be read as a
                        // boolean is ignored.
                        if (obj.has("download")) {
                            scope.setSelected(obj.getBoolean("download"));
                        }
                    } catch (Exception e) {
                    }
                    // The same scope goes into all three collections, so lookups by node id keep
                    // working for the new nodes.
                    scopes.add(scope);
                    scopeById.put(scope.getMd5(), scope);
                    treeNodes.add(new TreeNode(Long.parseLong(scope.getMd5()), node
                            .getId(), scope.getPath(), scope.getName(), scope
                            .getId()));
                }
            }
            // 服务器返回失败时同样标记为已获取子节点
            currentCount = treeNodes.size();
            getSelectedNode().setGetChild(true);
        } catch (JSONException e) {
            // On malformed JSON neither currentCount nor the loaded flag is updated, so a later
            // click sends the request again.
            e.printStackTrace();
            return "读取下一级范围json失败 " + e.toString() + " 地址："
                    + ServiceConfig.getServiceIp() + "/" + ServiceConfig.defaultServiceName
                    + "/v1/scope.do";
        }
        return message;
    }

    /**
     * 同步界面摸哪一颗
     */
    private void refreshTree() {
        // performTask compares the node counts. It rebuilds the adapter when nodes were added;
        // otherwise it only reselects and redraws the existing adapter.
        new ImmediateTask(activity) {

            @Override
            public void performTask(Context context) throws Exception {
                setActionInfo("刷新政区");
                int index = treeAdapter.getSelectedPosition();
                TreeNode selectedNode = getSelectedNode();
                // Example: 5 nodes before the click and 8 after parsing give previousCount 5 and
                // currentCount 8. A new adapter is built with the selected node's level plus one
                // as its last argument, and the list scrolls back to the old position.
                if (previousCount != currentCount) {
                    try {
                        treeAdapter = new TreeAdapter<TreeNode>(treeView, activity,
                                treeNodes, selectedNode.getLevel()
                                + 1);
                        treeAdapter.setSelectedNode(selectedNode);
                        treeView.setAdapter(treeAdapter);
                        treeView.setSelection(index);
                        // The new adapter replaces the old one, so the click listener has to be
                        // attached again.
                        treeAdapter.setOnItemClickListener(treeItemListener);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                } else {
                    treeAdapter.setSelectedNode(selectedNode);
                    treeAdapter.refreshPosition(treeAdapter.getSelectedPosition());
                    treeAdapter.notifyDataSetChanged();
                }
                // Any failure here, such as no selection or no matching scope, is swallowed and
                // leaves the menu item as it was.
                try {
                    TreeItem item = getSelectedNode();
                    if (scopeById.get(item.getId() + "").isSelected()) {
                        activity.getMenuView("开始下载").setVisibility(View.VISIBLE);
                    } else {
                        activity.getMenuView("开始下载").setVisibility(View.GONE);
                    }
                } catch (Exception e) {

                }
            }
        };
    }


    /**
     * 记录所有方案的范围数据
     *
     * @param map
     */
    public void getScopeMapByScheme(Map<String, Map<String, AttachmentItem>> map) {
        // Stores the per-scheme lookup maps, keyed by scheme and then by scope id string;
        // buildTreeNodes takes one scheme's map from it.
        this.scopeMapByScheme = map;
    }

    /**
     * Records every login outcome in loginResult. On a general error or a wrong password it fills
     * loginError, and on a wrong password it also clears the saved encrypted login string and the
     * in-memory login info.
     */
    LoginResultListener loginListener = new LoginResultListener() {
        @Override
        public void onLoginResult(int result, String code) {
            loginResult = result;
            if (result == LoginCAS.LOGIN_ERROR) {
                loginError = "token失效，自动登录失败：" + code;
            }
            if (result == LoginCAS.LOGIN_ERROR_USER_PASSWORD) {
                MapSettings.getInstanceNoContext().saveString(LoginSet.userLogin.LOGININFO_ENCRYPT_JSON, "");
                LoginSet.userLogin.setLoginInfo(null);
                loginError = "token失效，自动登录失败：" + code;
            }
        }
    };
    /**
     * loginError and loginResult are shared with MissionExistenceTask and the sub-scope callback;
     * 1 is the reset value set before each request.
     */
    String loginError = "";
    int loginResult = 1;

    /**
     * 所有方案名称
     */
    List<String> schemeNames = new ArrayList<String>();
}
