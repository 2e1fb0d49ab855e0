/*
 * Password-change screen. It reads the service prefix, project id, deputy id and any prefilled
 * user and password from the intent. On submit, a background thread first requests a public key
 * through "getPublicKey.do". It then sends the user name with both passwords encrypted by
 * LoginCAS.encryptPwd to "updatePassword.do". The result returns to the UI thread, which closes
 * the screen on success or shows the error.
 */
package cn.dradavo.mapzoneloginmodule.modifypassword;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.net.HttpManager;
import app.net.ProjectRequest;

import cn.dradavo.mapzoneloginmodule.LoginCAS;
import cn.dradavo.mapzoneloginmodule.R;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 修改密码：获取公钥后将原密码和新密码加密提交到登录服务（service + updatePassword.do）
 */
public class ModifyPasswordActivity extends AppCompatActivity {

    private EditText userView;
    private EditText oldPasswordView;
    private EditText newPasswordView;
    private EditText confirmView;
    private ProgressDialog progressDialog;
    /**
     * Prefix combined with each action name in newBuilder.
     */
    private String service;
    private String projectId;
    private String deputyId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);
        service = getIntent().getStringExtra("intent_service");
        projectId = getIntent().getStringExtra("intent_project_id");
        deputyId = getIntent().getStringExtra("intent_deputyid");
        userView = (EditText) findViewById(R.id.modify_password_user);
        oldPasswordView = (EditText) findViewById(R.id.modify_password_old);
        newPasswordView = (EditText) findViewById(R.id.modify_password_new);
        confirmView = (EditText) findViewById(R.id.modify_password_confirm);
        userView.setText(getIntent().getStringExtra("intent_user"));
        // The old password may arrive prefilled from the caller.
        oldPasswordView.setText(getIntent().getStringExtra("intent_password"));
        TextView submit = (TextView) findViewById(R.id.modify_password_submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    public void barBack(View v) {
        finish();
    }

    private void submit() {
        final String user = userView.getText().toString().trim();
        // The old password is not checked for emptiness, and neither password is trimmed.
        final String oldPassword = oldPasswordView.getText().toString();
        final String newPassword = newPasswordView.getText().toString();
        if (TextUtils.isEmpty(user)) {
            userView.setError("请输入用户名");
            return;
        }
        if (TextUtils.isEmpty(newPassword)) {
            newPasswordView.setError("请输入新密码");
            return;
        }
        if (!newPassword.equals(confirmView.getText().toString())) {
            confirmView.setError("两次输入的密码不一致");
            return;
        }
        // A new non-cancelable dialog for each submission, so the button cannot be pressed again
        // while a request runs.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("正在修改密码...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        // The network calls run off the main thread. Only the dialog and toast work goes back
        // through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String msg = modifyPassword(user, oldPassword, newPassword);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        // null marks success. Any other value is the failure message.
                        if (msg == null) {
                            Toast.makeText(ModifyPasswordActivity.this, "密码修改成功", Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            Toast.makeText(ModifyPasswordActivity.this, "密码修改失败：" + msg, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * @return 失败信息，成功时为null
     */
    private String modifyPassword(String user, String oldPassword, String newPassword) {
        // A new client per attempt, with connect and read timeouts of LoginCAS.LOGIN_TIME_OUT
        // seconds each.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(LoginCAS.LOGIN_TIME_OUT, TimeUnit.SECONDS)
                .readTimeout(LoginCAS.LOGIN_TIME_OUT, TimeUnit.SECONDS).build();
        try {
            JSONObject keyData = request(client, newBuilder("getPublicKey.do"));
            // "publicKey" is a string holding its own JSON object, so it is parsed a second time.
            // The field names are used as the service spells them.
            JSONObject publicKey = new JSONObject(keyData.getString("publicKey"));
            String module = publicKey.getString("module");
            String empoent = publicKey.getString("empoent");
            ProjectRequest.Builder2 builder = newBuilder("updatePassword.do");
            builder.addActionParam("name", user);
            // Both passwords are encrypted with the same freshly fetched key.
            builder.addActionParam("password", LoginCAS.encryptPwd(oldPassword, module, empoent));
            builder.addActionParam("newPassword", LoginCAS.encryptPwd(newPassword, module, empoent));
            // The returned data is not needed. request throws when the service reports failure.
            request(client, builder);
            return null;
        } catch (Exception e) {
            // Any exception, from the network, JSON parsing or encryption, becomes the message
            // shown after "密码修改失败：".
            return e.getMessage();
        }
    }

    private ProjectRequest.Builder2 newBuilder(String action) {
        ProjectRequest.Builder2 builder = new ProjectRequest.Builder2();
        // The service prefix plus the action name is passed as the token.
        builder.setToken(service + action);
        builder.setProjectId(projectId);
        builder.setBeputyId(deputyId);
        return builder;
    }

    //同步请求，返回actionData；状态不为1时抛出服务返回的信息
    private JSONObject request(OkHttpClient client, ProjectRequest.Builder2 builder) throws Exception {
        Response response = HttpManager.getInstance().executeProject(builder.build(), client);
        // A missing response or any status other than 200 counts as a network failure.
        if (response == null || response.code() != 200) {
            throw new Exception("网络请求失败");
        }
        String body = response.body().string();
        // Text before the first "{" is skipped. If there is no "{", substring(-1) throws, and the
        // request is reported as failed.
        JSONObject json = new JSONObject(body.substring(body.indexOf("{")));
        // "actionData" is itself a JSON string and must be parsed separately.
        JSONObject actionData = new JSONObject(json.getString("actionData"));
        // Both the outer and the inner status must equal "1". Either one failing rejects the call.
        if (!"1".equals(json.getString("status")) || !"1".equals(actionData.getString("status"))) {
            // The inner "msg" is preferred, with the outer "msg" as fallback and an empty string
            // when both are missing.
            throw new Exception(actionData.optString("msg", json.optString("msg")));
        }
        return actionData;
    }
}
