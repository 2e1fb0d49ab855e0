/*
 * Edits the data service's transport protocol and address. Both fields start from the stored
 * values and are laid out as label/edit pairs in a vertical column. "保存" trims and checks both
 * values, then writes the protocol to MapSettings and the address to ServiceConfig, AppConfig and
 * the config file before closing.
 */
package cn.dradavo.mapzone.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradavo.mapzone.config.APPSettingsReflection;
import cn.dradavo.mapzone.helper2.ServiceConfig;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.config.AppConfig;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MapSettings;

/**
 * 登录地址设置：数据服务的地址(IP:端口)和传输协议
 */
public class NetSettingActivity extends MzTitleBarActivity {
    private EditText protocolEdit;
    private EditText serviceIpEdit;

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        setTitle("登录地址");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The protocol comes straight from stored settings; the address comes from ServiceConfig.
        protocolEdit = addField(layout, "传输协议(http/https)",
                MapSettings.getInstanceNoContext().getStoredString("USER_SERVICE_TRANSPORT_PROTOCOL"));
        serviceIpEdit = addField(layout, "服务地址(IP:端口)", ServiceConfig.getServiceIp());
        contentView.addView(layout);
        addTextMenuItem("保存", new ViewClickListener() {
            @Override
            public void onClick_try(View view) throws Exception {
                save();
            }
        });
    }

    /**
     * Adds a label above a single-line edit box and returns the edit box so save can read it
     * later.
     */
    private EditText addField(LinearLayout layout, String label, String value) {
        TextView labelView = new TextView(this);
        labelView.setText(label);
        EditText edit = new EditText(this);
        edit.setSingleLine(true);
        edit.setText(value);
        layout.addView(labelView);
        layout.addView(edit);
        return edit;
    }

    private void save() {
        // Trimmed first, so input made only of spaces counts as empty and is rejected.
        String protocol = protocolEdit.getText().toString().trim();
        String serviceIp = serviceIpEdit.getText().toString().trim();
        if (TextUtils.isEmpty(protocol) || TextUtils.isEmpty(serviceIp)) {
            Toast.makeText(this, "协议和地址不能为空", Toast.LENGTH_SHORT).show();
            // The page stays open on a validation failure so the user can correct the input.
            return;
        }
        MapSettings.getInstanceNoContext().saveString("USER_SERVICE_TRANSPORT_PROTOCOL", protocol);
        // Both values are written only after validation passes, so a rejected input leaves every
        // stored value unchanged.
        ServiceConfig.setServiceIp(serviceIp);
        // as the config's user_service_ip gives it (APPSettingsReflection.parseServiceIp): also the registration
        // host (HttpUrlConfig), and kept in the config file, which sets both again at the next start
        AppConfig.getInstance().setToken(serviceIp);
        new APPSettingsReflection(this).writeLoginServiceIp(serviceIp);
        Toast.makeText(this, "已保存", Toast.LENGTH_SHORT).show();
        // Closes only after every store has been written.
        finish();
    }
}
