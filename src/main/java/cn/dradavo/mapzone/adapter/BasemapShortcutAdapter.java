/*
 * Shows the cached tile basemaps as toggleable cards and switches each one on or off in the shared
 * map control when tapped. Each bind uses the layer's editable flag to draw the selected mark, and
 * combines the login state with the preset key table to draw a lock. A tap on an unselected preset
 * basemap first goes through ensureLogin, which opens either the login screen or a credential
 * dialog whose submit runs doLogin; a successful login rebinds every row so the locks are
 * recomputed. Switching a layer on also requests its table structure or metadata through the
 * PointCheckClient. Every toggle saves the map document when a database path exists and notifies
 * the sidebar and the rolling shutter.
 */
package cn.dradavo.mapzone.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.ParameterCalculator;
import cn.dradavo.mapzone.application.AppCallback;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.fragment.RollingShutterFragment;
import cn.dradavo.mapzone.fragment.update.ItemStateListener;
import cn.dradavo.mapzone.helper.FragmentRouter;
import cn.dradavo.mapzone.helper.LoginLauncher;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.ui.popup.PointInfoPresenter;
import cn.dradavo.mapzone.helper2.ServiceConfig;
import cn.dradavo.mapzone.helper2.TransferManager;
import cn.dradavo.mapzone.view.ShortcutLayerPopup;
import cn.dradavo.mapzoneloginmodule.LoginCAS;
import cn.dradavo.mapzoneloginmodule.LoginResultListener;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.lorvetec.common.data.FormConfigManager;
import com.lorvetec.common.model.FormPage;
import com.draderio.layer.config.DataManager;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.listener.SafeCallback;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.task.OperationCallback;
import com.calvira.dradavo.task.OperationTask;
import com.calvira.dradavo.view.DialogClickListener;
import com.calvira.dradavo.view.DialogUtils;
import com.calvira.dradavo.view.MzDialogBuilder;

import app.mapzone.document.MapDocumentManager;
import app.layer.render.Selectable;
import app.map.measure.PointCheckClient;
import app.map.tile.CachedTileLayer;
import app.map.tile.TileSource;

import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

import org.json.JSONException;
import org.json.JSONObject;

public class BasemapShortcutAdapter extends RecyclerView.Adapter<BasemapShortcutAdapter.BasemapViewHolder> {
    private Context context;
    private List<CachedTileLayer> layerList;
    private LayoutInflater inflater;
    /**
     * Same object as context, cast in the constructor. It is used for runOnUiThread and for the
     * fragment manager lookup, so the click path needs a FragmentActivity.
     */
    private Activity activity;
    /**
     * Owner popup whose notifyAllAdapters is called after every toggle, so sibling lists pick up
     * the new active state.
     */
    private ShortcutLayerPopup mapRefresher;

    /**
     * Requests the table structure or metadata of a layer as it is switched on; the answers arrive
     * in the callback built in onBindViewHolder.
     */
    private PointCheckClient tileLoader;

    public BasemapShortcutAdapter(Context context, List<CachedTileLayer> layerList, ShortcutLayerPopup mapRefresher) {
        this.context = context;
        // The cast throws ClassCastException unless the given context is an Activity.
        activity = (Activity) context;
        this.layerList = layerList;
        this.mapRefresher = mapRefresher;
        inflater = LayoutInflater.from(activity);
        // 加载表结构时，使用 PointCheckClient#fetchTableStructure / fetchMetadata
        tileLoader = new PointCheckClient(null);
    }

    /**
     * Returns true when a login is still required, and by then the login UI has already been
     * shown, so the caller must stop. Returns false when the needed account is logged in.
     * LoginSet.isTileLoginInvalid decides which account is needed: with the flag set it is the
     * user login, otherwise the tile login.
     */
    private boolean ensureLogin() {
        boolean needLogin = LoginSet.isTileLoginInvalid ? !LoginSet.userLogin.isLogin() : !LoginSet.tileLogin.isLogin();
        if (needLogin) {
            // With the flag set, the separate login screen handles the user account; otherwise an
            // inline email and password dialog is built for the tile account.
            if (LoginSet.isTileLoginInvalid) {
                LoginLauncher.openLogin(context);
            } else {
                View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_tile_login, null);

                TextView sign_in_button = dialogView.findViewById(R.id.email_sign_in_button);
                AutoCompleteTextView acctv_email = dialogView.findViewById(R.id.email);
                EditText et_password = dialogView.findViewById(R.id.password);

                MzDialogBuilder dialogBuilder = new MzDialogBuilder(context, "", 2);
                dialogBuilder.setCustomView(dialogView);
                dialogBuilder.setCancelable(true);
                AlertDialog alertDialog = dialogBuilder.create();
                // Button listeners are attached after create() because DialogClickListener is
                // built from the created dialog instance.
                dialogBuilder.setButtonListeners(new DialogClickListener(alertDialog));
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.show();

                // Submitting does not close the dialog; only doLogin's success path dismisses it.
                sign_in_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reset errors.
                        acctv_email.setError(null);
                        et_password.setError(null);

                        // Store values at the time of the login attempt.
                        String email = acctv_email.getText().toString();
                        String password = et_password.getText().toString();

                        boolean cancel = false;
                        View focusView = null;
                        // Check for a valid password, if the user entered one.
                        if (TextUtils.isEmpty(password)) {
                            et_password.setError(context.getString(R.string.error_invalid_password));
                            focusView = et_password;
                            cancel = true;
                        }
                        // Check for a valid email address.
                        if (TextUtils.isEmpty(email)) {
                            acctv_email.setError(context
                                    .getString(R.string.error_invalid_email));
                            focusView = acctv_email;
                            cancel = true;
                        }
                        if (cancel) {
                            // There was an error; don't attempt login and focus the first
                            // form field with an error.
                            focusView.requestFocus();
                        } else {
                            // The flag is read again at submit time to choose which login object
                            // to initialise: the user login against the service URL, or the tile
                            // login against the base URL. Both use the same fixed identifiers and
                            // this device's mapzone id.
                            String mapzoneId = TransferManager.getMapzoneId(context);
                            if (LoginSet.isTileLoginInvalid) {
                                LoginSet.userLogin.init(ServiceConfig.getServiceUrl(), "1001", 1001, 1001, mapzoneId);
                            } else {
                                LoginSet.tileLogin.init(ServiceConfig
                                        .getBaseUrl(), "1001", 1001, 1001, mapzoneId);
                            }
                            doLogin(email, password, alertDialog);
                        }
                    }
                });
            }
            // True is returned as soon as the UI is shown, not when a login completes; the tapped
            // layer stays off until the user taps it again.
            return true;
        }
        return false;
    }

    /**
     * True when isTileLoginInvalid is set and the user login is active; in every other case,
     * including the flag set with the user logged out, the result is the tile login's state.
     */
    private boolean isLoggedIn() {
        if (LoginSet.isTileLoginInvalid && LoginSet.userLogin.isLogin()) return true;
        return LoginSet.tileLogin.isLogin();
    }

    @Override
    public void onBindViewHolder(BasemapViewHolder holder, int position) {
        final Selectable layer = layerList.get(position);
        String name = layer.getLabel();
        holder.nameText.setText(name);

        int resource = getBasemapIcon(layer);;
        holder.previewImage.setBackgroundResource(resource);

        // The editable flag is what this list treats as selected. The click handler reads it to
        // decide the direction of the toggle.
        if (!layer.isEditable()) {
            holder.selectedIcon.setVisibility(View.GONE);
        } else {
            holder.selectedIcon.setVisibility(View.VISIBLE);
        }

        // 预设底图且未登录时显示锁图标，登录后隐藏
        if (!isLoggedIn() && isPresetBasemap(layer.getKey())) {
            holder.lockIcon.setVisibility(View.VISIBLE);
        } else {
            holder.lockIcon.setVisibility(View.GONE);
        }

        holder.itemLayout.setOnClickListener(new ViewClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                // While map registration is on screen, switching is refused: the current dialog is
                // closed and a warning is shown instead.
                if (ParameterCalculator.isShowing) {
                    DialogUtils.closeCurrent();
                    DialogUtils.showMessageDialog(context, "正在进行地图配准，请不要切换底图");
                    return;
                }
                String name = layer.getLabel();
                MapControl map = MapzoneApplication.getInstance().getMapControl();
                // Captured before any change, this is the new state reported to the sidebar
                // listener at the end; it is true when the layer is being switched on.
                boolean isChecked = !layer.isEditable();
                if (layer.isEditable()) {
                    holder.selectedIcon.setVisibility(View.GONE);
                    map.getTileLayerManager().setLayerActive(name, false);
                    mapRefresher.notifyAllAdapters();
                    if (DataManager.getInstance().hasDbPath()) {
                        MapDocumentManager.getInstance(context).saveCurrentMap(map);
                    }
                } else {
                    // 预设底图需要登录才能切换
                    if (isPresetBasemap(layer.getKey()) && ensureLogin()) {
                        return;
                    }
                    // 加载表结构
                    if (layer instanceof CachedTileLayer) {
                        CachedTileLayer cachedTileLayer = (CachedTileLayer) layer;
                        String path = cachedTileLayer.getModel().getPath();
                        // Only layers whose model has a path get a table-structure request. The
                        // path is also what gets added to PointCheckClient.checkedTables.
                        if (!TextUtils.isEmpty(path)) {
                            final TileSource tileSource = cachedTileLayer.getModel();
                            String url = cachedTileLayer.getModel().getQueryUrl();
                            // Falls back to the project-wide query interface when the model has no
                            // query URL of its own.
                            String dataQueryWithJson = TextUtils.isEmpty(url) ? APPConfiguration.ProjectConfig.interfaceForQueryGetDataDetails : url;
                            SafeCallback<String> tableStructureCallback = new SafeCallback<String>() {
                                @Override
                                protected void handle(boolean state, final String result) throws Exception {
                                    // On failure the result holds the message text, and it is
                                    // shown through runOnUiThread.
                                    if (!state) {
                                        if (activity != null) {
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    DialogUtils.showMessageDialog(activity, result);
                                                }
                                            });
                                        }
                                    } else {
                                        try {
                                            // Builds a form page from the JSON response. The form
                                            // is registered and the path recorded only when a page
                                            // was built; malformed JSON is only printed.
                                            FormPage build = PointInfoPresenter.buildFieldTable(path, cachedTileLayer.getLabel(), new JSONObject(result));
                                            if (build != null) {
                                                MzLog.logInfo("获取点查小班表结构： 成功");
                                                FormConfigManager.getInstance().registerForm(build);
                                                PointCheckClient.checkedTables.add(path);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            };
                            // A selected model asks for the full table structure and passes its
                            // tile URL; otherwise only metadata is fetched. Both answers go to the
                            // same callback.
                            if (cachedTileLayer.getModel().isSelected()) {
                                tileLoader.fetchTableStructure(tileSource.getPath(), dataQueryWithJson, tileSource.getName(), cachedTileLayer.getModel().getUrl(), tableStructureCallback);
                            } else {
                                tileLoader.fetchMetadata(tileSource.getPath(), dataQueryWithJson, tileSource.getName(), tableStructureCallback);
                            }

                        }

                    }

                    // 显示选中状态
                    holder.selectedIcon.setVisibility(View.VISIBLE);
                    MapzoneApplication.getInstance().getMapControl().getTileLayerManager().setLayerActive(name, true);
                    mapRefresher.notifyAllAdapters();
                    if (DataManager.getInstance().hasDbPath()) {
                        MapDocumentManager.getInstance(context).saveCurrentMap(map);
                    }
                }

                // 通知侧边栏刷新
                ItemStateListener listener = FragmentRouter.getInstance().getSidebarListener();
                if (listener != null) {
                    listener.onStateChanged(name, isChecked);
                }
                // 通知滚动快门刷新
                Fragment f = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.main_rollingshutter_fragment);
                if (f != null && f instanceof RollingShutterFragment) {
                    ((RollingShutterFragment) f).refreshShutterState();
                }
            }
        });
    }

    @Override
    public BasemapViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.shortcut_basemap_item, parent, false);
        return new BasemapViewHolder(view);
    }

    /**
     * Precedence is a non-zero resource from the app callback's getOrder, then the mapIcons entry
     * for the key, then the default imagery drawable. For example, a callback that returns 0 for a
     * key present in mapIcons yields the mapIcons entry, because 0 counts as no icon.
     */
    private int getBasemapIcon(Selectable layer) {
        String key = layer.getKey();
        int resource = R.drawable.img_yingxiang;

        // 优先从回调获取自定义图标
        AppCallback callback = FragmentRouter.getInstance().getAppCallback();
        if (callback != null) {
            int cbResource = callback.getOrder(layer);
            if (cbResource != 0) {
                return cbResource;
            }
        }

        if (MapSourceConfig.mapIcons.containsKey(key)) {
            resource = MapSourceConfig.mapIcons.get(key);
        }
        return resource;
    }

    /**
     * 判断是否为预设底图（国家局底图）
     */
    private boolean isPresetBasemap(String key) {
        return MapSourceConfig.guojiajuMapIcons.containsKey(key);
    }

    /**
     * Runs the login for the account selected by LoginSet.isTileLoginInvalid, under a progress
     * task titled "正在登录". On success it dismisses the credential dialog and rebinds all rows so
     * the lock icons are recomputed.
     */
    protected void doLogin(final String email, final String password, final AlertDialog dialog) {
        final LoginResultListener loginResultListener = new LoginResultListener() {
            @Override
            public void onLoginResult(int resultCode, final String desc) {
                // A wrong user name or password also erases the stored encrypted login info and
                // clears the in-memory login info of the account that was tried.
                if (resultCode == LoginCAS.LOGIN_ERROR_USER_PASSWORD) {
                    if (LoginSet.isTileLoginInvalid) {
                        MapSettings.getInstanceNoContext().saveString(LoginSet.userLogin.LOGININFO_ENCRYPT_JSON, "");
                        LoginSet.userLogin.setLoginInfo(null);
                    } else {
                        MapSettings.getInstanceNoContext().saveString(LoginSet.tileLogin.LOGININFO_ENCRYPT_JSON, "");
                        LoginSet.tileLogin.setLoginInfo(null);
                    }
                }

                // Both error codes close the current dialog and show the failure with the returned
                // description; any other code shows no message here.
                if (resultCode == LoginCAS.LOGIN_ERROR_USER_PASSWORD || resultCode == LoginCAS.LOGIN_ERROR) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtils.closeCurrent();
                            DialogUtils.showMessageWithTitle(context, MapSourceConfig.appName, "登录失败：" + desc);
                        }
                    });
                }
            }
        };

        OperationTask login_task = new OperationTask(context, "正在登录", new OperationCallback() {
            @Override
            public void resultCancel(Context activity) throws Exception {

            }

            @Override
            public Object doingOperate() throws Exception {
                // The thread-less login variant runs inside doingOperate, and its boolean becomes
                // the result passed to resultOperate.
                boolean result;
                if (LoginSet.isTileLoginInvalid) {
                    result = LoginSet.userLogin.getPublicKeyNotOpenThread(email, password, loginResultListener);
                } else {
                    result = LoginSet.tileLogin.getPublicKeyNotOpenThread(email, password, loginResultListener);
                }
                return result;
            }

            @Override
            public boolean resultOperate(Context activity, Object result) throws Exception {
                // A false result leaves the credential dialog open, so the user can try again.
                if ((boolean) result) {
                    dialog.dismiss();
                    notifyDataSetChanged();
                }
                return false;
            }
        });
        login_task.execute();
    }

    @Override
    public int getItemCount() {
        return layerList.size();
    }

    /**
     * Replaces the backing list without notifying the adapter; rows change only after a notify
     * call.
     */
    public void setData(List<CachedTileLayer> data) {
        layerList = data;
    }

    public class BasemapViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        ImageView selectedIcon;
        ImageView previewImage;
        ImageView lockIcon;
        LinearLayout itemLayout;

        public BasemapViewHolder(View view) {
            super(view);
            nameText = view.findViewById(R.id.shortcut_basemap_item_name);
            selectedIcon = view.findViewById(R.id.shortcut_basemap_item_selected);
            previewImage = view.findViewById(R.id.shortcut_basemap_item_preview);
            lockIcon = view.findViewById(R.id.img_lock);
            itemLayout = view.findViewById(R.id.shortcut_basemap_item);
        }
    }
}
