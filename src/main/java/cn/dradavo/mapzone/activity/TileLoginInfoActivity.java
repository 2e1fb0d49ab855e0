/*
 * Shows the current tile-platform login's user ID, user name, login name and zq info, and offers
 * an exit button. Exiting asks for confirmation first. On approval it clears the stored encrypted
 * login JSON, drops the in-memory login info, switches off a fixed set of named tile layers and
 * closes the screen. showLoginInfo must run after setContentView because it looks up views from
 * that layout.
 */
package cn.dradavo.mapzone.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.view.DialogUtils;

public class TileLoginInfoActivity extends MzTitleBarActivity {
    private TextView userIdText, userNameText, loginNameText, zqNameText;

    private void showLoginInfo() {
        userIdText = findViewById(R.id.logininfo_userid);
        userNameText = findViewById(R.id.logininfo_username);
        loginNameText = findViewById(R.id.logininfo_loginname);
        zqNameText = findViewById(R.id.logininfo_zqname);
        // The login info is dereferenced without a null check, so this screen expects a login to
        // be present when it opens.
        userIdText.setText(LoginSet.tileLogin.getLoginInfo().getUserID());
        userNameText.setText(LoginSet.tileLogin.getLoginInfo().getUserName());
        loginNameText.setText(LoginSet.tileLogin.getLoginInfo().getUser());
        zqNameText.setText(LoginSet.tileLogin.getLoginInfo().getZqInfo());
        findViewById(R.id.btn_exit_user).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.getInstance().showMessageDialogOptional(TileLoginInfoActivity.this, MapSourceConfig.appName, "是否退出国家局森林资源智慧平台账号?", false,
                        new DialogUtils.ClickHandler() {
                            @Override
                            public void onClickListener_try(View v, Dialog dialog) {
                                dialog.dismiss();
                                // Cancel only closes the dialog; the account stays logged in and
                                // the screen stays open.
                                if (v.getId() == R.id.dialog_cancel) {
                                    return;
                                }
                                // Overwriting the persisted login with an empty string removes the
                                // stored credentials, and setLoginInfo(null) clears the copy held
                                // in memory.
                                MapSettings.getInstanceNoContext().saveString(LoginSet.tileLogin.LOGININFO_ENCRYPT_JSON, "");
                                LoginSet.tileLogin.setLoginInfo(null);
                                // Layers are switched off one by one by display name. Each string
                                // must match the name the tile layer manager uses, and a new
                                // account-bound layer needs its own line here.
                                MapzoneApplication.getInstance().getMapControl().getTileLayerManager().setLayerActive("林地小班2010", false);
                                MapzoneApplication.getInstance().getMapControl().getTileLayerManager().setLayerActive("林地小班2017", false);
                                MapzoneApplication.getInstance().getMapControl().getTileLayerManager().setLayerActive("林地小班2018", false);
                                MapzoneApplication.getInstance().getMapControl().getTileLayerManager().setLayerActive("林地小班2019", false);
                                MapzoneApplication.getInstance().getMapControl().getTileLayerManager().setLayerActive("林地小班2020", false);
                                MapzoneApplication.getInstance().getMapControl().getTileLayerManager().setLayerActive("2010版影像", false);
                                MapzoneApplication.getInstance().getMapControl().getTileLayerManager().setLayerActive("2013版影像", false);
                                MapzoneApplication.getInstance().getMapControl().getTileLayerManager().setLayerActive("2016版影像", false);
                                MapzoneApplication.getInstance().getMapControl().getTileLayerManager().setLayerActive("2017版影像", false);
                                MapzoneApplication.getInstance().getMapControl().getTileLayerManager().setLayerActive("2018版影像", false);
                                MapzoneApplication.getInstance().getMapControl().getTileLayerManager().setLayerActive("2019版影像", false);
                                MapzoneApplication.getInstance().getMapControl().getTileLayerManager().setLayerActive("2020版影像", false);
                                MapzoneApplication.getInstance().getMapControl().getTileLayerManager().setLayerActive("即时影像", false);
                                MapzoneApplication.getInstance().getMapControl().getTileLayerManager().setLayerActive("亚米影像", false);
                                // finish runs only after the logout steps, so the screen closes
                                // with the account already cleared.
                                finish();
                            }
                        });
            }
        });
    }


    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        setContentView(R.layout.tilelogininfo_layout);
        setTitle("国家局森林资源智慧平台");
        showLoginInfo();
    }
}
