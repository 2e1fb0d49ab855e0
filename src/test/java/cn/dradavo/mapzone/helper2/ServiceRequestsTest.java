package cn.dradavo.mapzone.helper2;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import cn.dradavo.mapzoneloginmodule.LoginInfo;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.TestSettings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import standin.server.DataServiceStandIn;

/** Job 35 (download by plan): the plan list, a plan's scopes and its missions come from the data service. */
@RunWith(RobolectricTestRunner.class)
public class ServiceRequestsTest {
    private DataServiceStandIn service;

    @Before
    public void start() throws Exception {
        MapSettings settings = TestSettings.fresh(RuntimeEnvironment.getApplication());
        service = new DataServiceStandIn();
        service.start();
        settings.saveString("USER_SERVICE_TRANSPORT_PROTOCOL", "http");
        ServiceConfig.setServiceIp(service.getAddress());
    }

    @After
    public void stop() {
        service.stop();
        LoginSet.userLogin.setLoginInfo(null);
    }

    @Test
    public void listsPlansScopesAndMissions() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        OkHttpClient client = new OkHttpClient();
        LoginInfo login = new LoginInfo();
        login.setToken("token");
        login.setUserID("u1");
        LoginSet.userLogin.setLoginInfo(login);

        JSONArray plans = json(ServiceRequests.getSchemes(login, "appCode", context, client)).getJSONArray("data");
        assertEquals(2, plans.length());
        String schemeId = plans.getJSONObject(0).getString("schemeID");

        JSONObject info = json(ServiceRequests.getSchemeInfo(schemeId, login, client, context)).getJSONObject("data");
        JSONObject top = info.getJSONArray("topScopeCodes").getJSONObject(0);
        assertEquals("广西壮族自治区", top.getString("lableName"));
        assertEquals("4502", top.getJSONArray("subScopes").getJSONObject(1).getString("scopeCode"));

        JSONArray missions = json(ServiceRequests.getMissions(schemeId, context, client)).getJSONArray("data");
        assertEquals(2, missions.length());
        assertEquals("森林资源年度监测（柳州市）", missions.getJSONObject(1).getString("missionName"));
        assertEquals("104", json(ServiceRequests.getSchemeInfo("none", login, client, context)).getString("code"));
    }

    private static JSONObject json(Response response) throws Exception {
        try (Response r = response) {
            assertEquals(200, r.code());
            return new JSONObject(r.body().string());
        }
    }
}
