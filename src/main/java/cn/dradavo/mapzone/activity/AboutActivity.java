package cn.dradavo.mapzone.activity;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import f.a.a.a.a.d.env.MapEnv;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.fragment.TestModeDialogFragment;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.view.DialogUtils;

public class AboutActivity extends MzTitleBarActivity {

    private TextView appNameView;
    private TextView versionView;
    private TextView copyrightView;
    /**
     * Taps counted toward the seventh, which toggles the mode; reset after a toggle or after a gap
     * of more than three seconds.
     */
    private int clickCount = 0;
    /**
     * Time in milliseconds of the previous icon tap, used to detect the three-second gap.
     */
    private long lastClickTime;

    private void initData() {
        // 获取当前版本号
        MapzoneApplication app = MapzoneApplication.getInstance();
        String versionName = app.getVersionName();
        versionView.setText("v " + versionName);

        // Lines are joined with br tags because the text is rendered through Html.fromHtml below,
        // not as plain text.
        String version = "平台版本：" + getResources().getString(R.string.mapzone_version) +
                "   内核版本：" + MapEnv.getSetting() + "<br/><br/>" +
                getResources().getString(R.string.about_copright_name) + "<br/>" +
                getResources().getString(R.string.about_copright_date);

        copyrightView.setText(Html.fromHtml(version));
        MapSettings mapSettings = MapSettings.getInstanceNoContext();
        // A missing setting counts as official mode, so only the exact value test gives the test
        // suffix.
        String modeStr = mapSettings.getStringOrDefault("SWITCHMODEL", "official");
        if (modeStr.equals("test")) {
            appNameView.setText(getResources().getString(R.string.app_name)+getResources().getString(R.string.test));
        } else {
            appNameView.setText(getResources().getString(R.string.app_name)+getResources().getString(R.string.official));
        }
    }

    private void showAppInfo() {
        // These lookups need the layout to be set first, so this method must run after
        // setContentView in onCreate_try.
        appNameView = (TextView) findViewById(R.id.appname);
        versionView = (TextView) findViewById(R.id.tv_app_version_code);
        copyrightView = (TextView) findViewById(R.id.mapzone_version_and_copright_tv);

        ImageView iv = (ImageView) findViewById(R.id.about_iclucher);
        iv.setOnClickListener(iconClickListener);

        initData();
    }

    View.OnClickListener iconClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.about_iclucher:
                    // A tap more than 3000 ms after the last one starts a new series, so after the
                    // increment it counts as tap 1.
                    if ((System.currentTimeMillis() - lastClickTime) > 3 * 1000) {
                        clickCount = 0;
                    }
                    clickCount++;
                    lastClickTime = System.currentTimeMillis();

                    // On the seventh tap the counter is reset before toggling, so the next series
                    // starts from zero.
                    if (clickCount == 7) {
                        clickCount = 0;
                        toggleTestMode();
                    } else {
                        // From the third tap a toast shows how many taps remain: after tap 4 it
                        // shows 7 - 4 = 3; taps 1 and 2 show nothing.
                        if (clickCount >= 3) {
                            Toast.makeText(view.getContext(), "再点击"+(7 - clickCount) + "次切换测试模式。", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void showTestModeDialog() {
        TestModeDialogFragment dialogFragment = new TestModeDialogFragment();
        dialogFragment.setContent(getString(R.string.test_mode_message));
        dialogFragment.show(getSupportFragmentManager(), "TestModeFragment");
    }

    private void toggleTestMode() {

        MapSettings mapSettings = MapSettings.getInstanceNoContext();
        String modeStr = mapSettings.getStringOrDefault("SWITCHMODEL", "official");
        // An empty stored value is treated like official and switches to test; any value other
        // than official, empty or test leaves the mode unchanged.
        if (modeStr.equals("official") || TextUtils.isEmpty(modeStr)) {
            setActionInfo("进入测试模式");
            MapzoneApplication mapzoneApplication = getMapzoneApplication();
            // The application is told the new mode, and the setting is then written so that the
            // next initData reads test.
            mapzoneApplication.onStatusMessage("test");

            MapSettings.getInstanceNoContext().saveString("SWITCHMODEL", "test");
            appNameView.setText(getResources().getText(R.string.about_version)+ getResources().getString(R.string.test));
            showTestModeDialog();
        } else if (modeStr.equals("test")) {
            setActionInfo("进入正式模式");
            MapSettings.getInstanceNoContext().saveString("SWITCHMODEL", "official");
            MapzoneApplication mapzoneApplication = getMapzoneApplication();
            mapzoneApplication.onStatusMessage("official");
            appNameView.setText(R.string.about_version);
            DialogUtils.showMessageDialog(this, "测试模式已关闭。");
        }
    }

    public MapzoneApplication getMapzoneApplication() {
        return (MapzoneApplication) getApplication();
    }

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        setActionInfo("关于界面初始化");
        setContentView(R.layout.activity_mapzone_about);
        setTitle("关于");

        showAppInfo();
    }

    @Override
    protected boolean keycodeBack() {
        return false;
    }
}
