package cn.dradavo.mapzone.fragment;

import static cn.dradavo.mapzone.MapProjectFixture.start;
import static cn.dradavo.mapzone.MapProjectFixture.tap;
import static cn.dradavo.mapzone.MapProjectFixture.texts;
import static cn.dradavo.mapzone.MapProjectFixture.withText;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import cn.dradavo.mapzone.MapProjectFixture;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.FeatureLayerAdvancedSettingItem_new;
import cn.dradavo.mapzone.activity.MainScreenTestBase;
import cn.dradavo.mapzone.activity.ModuleLoginAcitvity;
import cn.dradavo.mapzone.activity.NewProject;
import cn.dradavo.mapzone.helper.LoginLauncher;
import cn.dradavo.mapzone.helper2.ServiceConfig;
import cn.dradavo.mapzoneloginmodule.LoginSet;
import cn.dradavo.mapzoneloginmodule.standin.CasLoginServer;

import com.calvira.dradavo.util.MapSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.map.tile.TileLayerManager;
import standin.server.DataServiceStandIn;
import standin.server.TileServerStandIn;

/** A tap on a feature shows the I-key panel with its layer, length and area, and its values once a summary is
 * defined from the panel; signed in, a tap over the platform's online layer shows its records for that point. */
@RunWith(RobolectricTestRunner.class)
public class IdentifyFragmentTest extends MainScreenTestBase {

    @Test
    public void tapShowsTheFeaturesValues() throws Exception {
        tapMap(116.394, 39.904);
        View panel = main.findViewById(R.id.fl_top_center_pager_main_activity);
        // The expected string joins the panel's texts in order, each followed by a semicolon: the
        // layer, the close action, the prompt for a missing summary, then the length and area.
        assertEquals("小班;关闭;没有定义简要信息，点击此处定义;3144.84 米;607706.24 平方米;", texts(panel));

        // The tap on the prompt leads to the summary definition screen, which start then brings up
        // so its template field can be filled.
        tap(withText(panel, "没有定义简要信息，点击此处定义"));
        Activity definition = start(FeatureLayerAdvancedSettingItem_new.class);
        ((EditText) definition.findViewById(R.id.valuetext)).setText("小班号[XBH] 地类[DL]");
        tap(withText(definition.findViewById(R.id.menu_bar_activity_base), "确定"));
        // Each bracketed field name in the template is replaced by that field's value: XBH gives
        // 001 and DL gives 011. 定制 now appears after the layer name.
        assertEquals("小班;定制;关闭;小班号001 地类011;3144.84 米;607706.24 平方米;", texts(panel));
    }

    @Test
    public void tapOverTheOnlineLayerShowsItsRecords() throws Exception {
        CasLoginServer signIn = new CasLoginServer();
        signIn.addUser("alice", "secret", "爱丽丝", "45", "广西壮族自治区");
        TileServerStandIn tiles = new TileServerStandIn();
        tiles.start();
        DataServiceStandIn platform = new DataServiceStandIn(DataServiceStandIn.PLATFORM_PORT);
        platform.start();
        platform.setSignIn(signIn.getServiceUrl());
        platform.setTiles(tiles.getUrl());
        try {
            // the app's service address (设置 → 服务地址) where the user signs in
            MapSettings.getInstanceNoContext().saveString("USER_SERVICE_TRANSPORT_PROTOCOL", "http");
            ServiceConfig.setServiceIp(signIn.getHostAndPort());
            LoginLauncher.openLogin(main);
            ModuleLoginAcitvity login = MapProjectFixture.start(ModuleLoginAcitvity.class);
            ((EditText) login.findViewById(R.id.email)).setText("alice");
            ((EditText) login.findViewById(R.id.password)).setText("secret");
            tap(login.findViewById(R.id.email_sign_in_button));
            TileLayerManager online = main.getMapControl().getTileLayerManager();
            // The online layers only appear after sign-in completes in the background, so the test
            // polls the tile layer manager instead of checking once.
            NewProject.await("the online layers", () -> online.findLayerByName("行政区划") != null);

            tap(main.findViewById(R.id.btn_layers_main_activity));
            MapProjectFixture.popupItem("行政区划");
            tapMap(108.45, 22.95); // in 兴宁区 of the region data
            // Both the district name and its code must show, so that a partial record list does
            // not pass.
            NewProject.await("the records of the point", () -> shown("兴宁区") && shown("450102"));
        } finally {
            // LoginSet.userLogin is static, so clearing it and stopping every server keeps the
            // signed-in state and the ports from carrying into other tests.
            LoginSet.userLogin.setLoginInfo(null);
            platform.stop();
            tiles.stop();
            signIn.stop();
        }
    }

    /**
     * Wraps the checked exceptions of topWindowText in an AssertionError, so the check reads as a
     * plain boolean inside the await condition.
     */
    private static boolean shown(String text) {
        try {
            return topWindowText(text) != null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
