/*
 * Shows one row per login or key entry with its type and a colored status, and dispatches taps by
 * the entry's type string. The platform account either opens TileLoginInfoActivity when logged in
 * or shows a login dialog that validates input, initializes LoginSet.tileLogin and calls doLogin.
 * The map key entry shows a dialog that saves the token to MapSettings, updates matching states in
 * LoginSet.otherUserStates and sets TileLayerManager.cacheDirName. The token entry opens
 * TianDiTuTokenSettingActivity, and any other type goes to
 * MoreSettingsActivity.loginStateListener.
 */
package cn.dradavo.mapzone.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.map.tile.TileLayerManager;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.MoreSettingsActivity;
import cn.dradavo.mapzone.activity.TianDiTuTokenSettingActivity;
import cn.dradavo.mapzone.activity.TileLoginInfoActivity;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.helper2.ServiceConfig;
import cn.dradavo.mapzone.helper2.TransferManager;
import cn.dradavo.mapzone.ui.LoginStateListener;
import cn.dradavo.mapzoneloginmodule.LoginCAS;
import cn.dradavo.mapzoneloginmodule.LoginResultListener;
import cn.dradavo.mapzoneloginmodule.LoginSet;
import cn.dradavo.mapzoneloginmodule.LoginUserState;

import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.task.OperationCallback;
import com.calvira.dradavo.task.OperationTask;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.view.DialogClickListener;
import com.calvira.dradavo.view.DialogUtils;
import com.calvira.dradavo.view.MzDialogBuilder;

import java.util.List;

public class LoginInfoAdapter extends RecyclerView.Adapter<LoginInfoAdapter.LoginViewHolder> {
    private LayoutInflater inflater;
    /**
     * The backing list is held by reference as given; getItemCount treats null as empty, but
     * binding and the click handler index it directly.
     */
    private List<LoginUserState> states;
    /**
     * This is cast to Activity in the click handler and in doLogin, so those paths need an
     * Activity context.
     */
    private Context context;

    public LoginInfoAdapter(Context context, List<LoginUserState> list) {
        this.states = list;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void onBindViewHolder(LoginViewHolder holder, int position) {
        LoginUserState details = states.get(position);
        // Storing the position in the tag lets the single shared itemClickListener find which
        // state was tapped.
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(itemClickListener);
        holder.nameView.setText(details.getType());
        // Style 0 shows a logged-in or not-logged-in label, and style 1 shows the stored key value
        // once it is set; any other style leaves stateView untouched.
        if (details.getStyle() == 0) {
            if (details.isLogin()) {
                holder.stateView.setText("已登录");
                holder.stateView.setTextColor(Color.GREEN);
            } else {
                holder.stateView.setText("未登录");
                holder.stateView.setTextColor(Color.RED);
            }
        } else if (details.getStyle() == 1) {
            if (details.isLogin()) {
                // For key-style entries, the key value itself replaces the status label.
                holder.stateView.setText(details.getKeyValue());
                holder.stateView.setTextColor(Color.GREEN);
            } else {
                holder.stateView.setText("未设置");
                holder.stateView.setTextColor(Color.RED);
            }
        }
    }

    @Override
    public LoginViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.logininfo_list_adapter, parent, false);
        LoginViewHolder holder = new LoginViewHolder(view);
        return holder;
    }

    @Override
    public int getItemCount() {
        return states == null ? 0 : states.size();
    }

    private ViewClickListener itemClickListener = new ViewClickListener() {

        @Override
        public void onClick_try(View v) throws Exception {
            // The tag is the adapter position set in onBindViewHolder, unboxed here to index
            // states.
            int id = (int) v.getTag();
            LoginUserState loginUserState = states.get(id);
            // Each branch compares the type string exactly, so a type that differs in any
            // character falls through to the final else.
            if ("国家森林资源智慧管理平台账号".equals(loginUserState.getType())) {
                if (loginUserState.isLogin()) {
                    // A logged-in account shows its details screen instead of the login form.
                    Activity mActivity = (Activity) context;
                    Intent intent = new Intent(mActivity, TileLoginInfoActivity.class);
                    mActivity.startActivity(intent);
                } else {
                    LayoutInflater inflater = LayoutInflater.from(context);
                    View view = inflater.inflate(R.layout.dialog_tile_login, null);
                    final TextView mEmailSignInButton = view.findViewById(R.id.email_sign_in_button);
                    final AutoCompleteTextView mEmailView = view.findViewById(R.id.email);
                    final EditText mPasswordView = view.findViewById(R.id.password);

                    // The view is set before create(), the button listeners are attached to the
                    // created dialog, and the dialog can be closed by back or by touching outside
                    // it.
                    MzDialogBuilder mBuilder = new MzDialogBuilder(context, "", 2);
                    mBuilder.setView(view);
                    mBuilder.setCancelable(true);
                    final AlertDialog mDialog = mBuilder.create();
                    mBuilder.setButtonListeners(new DialogClickListener(mDialog));
                    mDialog.setCanceledOnTouchOutside(true);
                    mDialog.show();

                    /**
                     * 登录按钮点击事件
                     ***/
                    mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Old errors are cleared first, so only the current attempt's problems
                            // are shown.
                            mEmailView.setError(null);
                            mPasswordView.setError(null);

                            String email = mEmailView.getText().toString();
                            String password = mPasswordView.getText().toString();

                            boolean cancel = false;
                            View focusView = null;

                            // Password is checked before email, so when both are empty the email
                            // field gets focus because its check runs last.
                            if (TextUtils.isEmpty(password)) {
                                mPasswordView.setError(context.getString(R.string.error_invalid_password));
                                focusView = mPasswordView;
                                cancel = true;
                            }

                            if (TextUtils.isEmpty(email)) {
                                mEmailView.setError(context.getString(R.string.error_invalid_email));
                                focusView = mEmailView;
                                cancel = true;
                            }

                            // Any empty field stops the login and focuses the last field found
                            // empty.
                            if (cancel) {
                                focusView.requestFocus();
                            } else {
                                String mapzoneId = TransferManager.getMapzoneId(context);
                                // The login client is initialized with the service base URL and
                                // the id from TransferManager right before each attempt, and
                                // doLogin depends on this.
                                LoginSet.tileLogin.init(ServiceConfig.getBaseUrl(), "1001", 1001, 1001, mapzoneId);
                                // Here id is the tapped row's position, which doLogin uses later
                                // to mark that row as logged in.
                                doLogin(email, password, mDialog, id);
                            }
                        }
                    });
                }

            } else if ("天地图访问key".equals(loginUserState.getType())) {
                // The saved token, or an empty string, prefills the edit box.
                String keyValue = MapSettings.getInstanceNoContext().getStringOrDefault("TIANDITU_TOKEN_KEY", "");
                LayoutInflater inflater = LayoutInflater.from(context);
                View view = inflater.inflate(R.layout.dialog_tianditu_tile_token, null);

                TextView mDownloadAddress = view.findViewById(R.id.get_tdt_token);
                final EditText mTokenView = view.findViewById(R.id.tdt_token);
                mTokenView.setText(keyValue);
                final TextView mSubToken = view.findViewById(R.id.set_tdt_token);

                // 设置超链接文本颜色
                mDownloadAddress.setLinkTextColor(context.getResources().getColor(R.color.gps_blue));
                // 设置点击高亮颜色
                mDownloadAddress.setHighlightColor(Color.parseColor("#330F88EB"));
                // 实现文本超链接功能
                mDownloadAddress.setMovementMethod(LinkMovementMethod.getInstance());
                // The dialog is set up the same way as the login dialog: cancelable and closable
                // by touching outside.
                MzDialogBuilder mBuilder = new MzDialogBuilder(context, "", 2);
                mBuilder.setView(view);
                mBuilder.setCancelable(true);
                final AlertDialog mDialog = mBuilder.create();
                mBuilder.setButtonListeners(new DialogClickListener(mDialog));
                mDialog.setCanceledOnTouchOutside(true);
                mDialog.show();

                mSubToken.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String token = mTokenView.getText().toString();
                        // An empty token is rejected with an inline error, and nothing is saved.
                        if (TextUtils.isEmpty(token)) {
                            mTokenView.setError("访问key不能为空");
                        } else {
                            // Saves the token and copies it into every matching entry of
                            // LoginSet.otherUserStates; this adapter's rows reflect that only if
                            // its list holds those same objects.
                            MapSettings.getInstanceNoContext().saveString("TIANDITU_TOKEN_KEY", token);
                            for (LoginUserState mLoginUserState : LoginSet.otherUserStates) {
                                if ("天地图访问key".equals(mLoginUserState.getType())) {
                                    mLoginUserState.setLogin(true);
                                    mLoginUserState.setKeyValue(token);
                                }
                            }
                            // The token also becomes the tile cache directory name in
                            // TileLayerManager.
                            TileLayerManager.cacheDirName = token;
                            mDialog.dismiss();
                            Toast.makeText(context, "天地图访问key设置成功", Toast.LENGTH_LONG).show();
                            // Redraws the whole list so the row shows the new key.
                            notifyDataSetChanged();
                        }
                    }
                });
            } else if ("天地图访问token".equals(loginUserState.getType())) {
                Activity mActivity = (Activity) context;
                Intent mIntent = new Intent(mActivity, TianDiTuTokenSettingActivity.class);
                mActivity.startActivity(mIntent);
            } else {
                // Other types go to a static listener on MoreSettingsActivity; if it is null, the
                // tap does nothing.
                LoginStateListener loginStateListener = MoreSettingsActivity.loginStateListener;
                if (loginStateListener != null) {
                    loginStateListener.onLoginStateChanged(LoginInfoAdapter.this, id, loginUserState);
                }
            }

        }
    };

    /**
     * Runs the tile login inside an OperationTask that shows a progress message. On success it
     * closes the login dialog and marks the row at position as logged in. Failures come back
     * through the listener, which shows its error dialog by posting to the UI thread with
     * runOnUiThread.
     */
    protected void doLogin(final String name, final String password, final AlertDialog alertDialog, final int position) {
        final Activity activity = (Activity) context;
        final LoginResultListener listener = new LoginResultListener() {

            @Override
            public void onLoginResult(int identify, final String msg) {
                // A wrong user or password also clears the saved encrypted login info and the
                // in-memory login info.
                if (identify == LoginCAS.LOGIN_ERROR_USER_PASSWORD) {
                    // 清除已保存的登录信息
                    MapSettings.getInstanceNoContext().saveString(LoginSet.tileLogin.LOGININFO_ENCRYPT_JSON,
                            "");
                    LoginSet.tileLogin.setLoginInfo(null);
                }
                // Both error codes show the returned message; any other code is ignored here.
                if (identify == LoginCAS.LOGIN_ERROR_USER_PASSWORD || identify == LoginCAS.LOGIN_ERROR) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtils.getInstance().showMessageWithTitle(context, MapSourceConfig.appName,
                                    "登录失败：" + msg);
                        }
                    });
                }
            }
        };
        OperationTask operationTask = new OperationTask(context, "正在登录", new OperationCallback() {
            @Override
            public Object doingOperate() throws Exception {
                // This return value reaches resultOperate as resultData and is read as a boolean;
                // the listener receives the error callbacks.
                return LoginSet.tileLogin.getPublicKeyNotOpenThread(name, password, listener);

            }

            @Override
            public boolean resultOperate(Context context, Object resultData) throws Exception {
                // A false result leaves the login dialog open so the user can try again.
                boolean loginOk = (boolean) resultData;
                if (loginOk) {
                    alertDialog.dismiss();
                    LoginUserState details = states.get(position);
                    details.setLogin(true);
                    notifyDataSetChanged();
                }
                return false;
            }

            @Override
            public void resultCancel(Context context) throws Exception {

            }
        });
        operationTask.execute();
    }

    public class LoginViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView stateView;

        public LoginViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.logininfo_name);
            stateView = (TextView) itemView.findViewById(R.id.logininfo_state);
        }

    }

}
