package cn.dradavo.mapzone.district;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import app.upload.RegionTreeCallback;
import cn.dradavo.mapzone.helper2.ServiceConfig;
import cn.dradavo.mapzoneloginmodule.LoginInfo;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.calvira.dradavo.config.AppConfig;
import com.calvira.dradavo.util.TestSettings;
import com.draderio.screen.view.tree.TreeNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import standin.server.DataServiceStandIn;

/** Job 35 (download by region): the user's region, the downloadable levels and a region's children come from the data service. */
@RunWith(RobolectricTestRunner.class)
public class DistrictServiceTest {
    private DataServiceStandIn service;
    private Object answer;
    private final String serviceName = AppConfig.getInstance().getServiceName();
    private final String restPath = AppConfig.getInstance().getRestPath();

    @Before
    public void start() throws Exception {
        TestSettings.fresh(RuntimeEnvironment.getApplication());
        service = new DataServiceStandIn();
        service.start();
        ServiceConfig.setServiceIp(service.getAddress());
        ServiceConfig.setDataProject("forest");
        AppConfig.getInstance().setServiceName("2019");
        AppConfig.getInstance().setRestPath("/geoservice");
        LoginInfo info = new LoginInfo();
        info.setToken("token");
        info.setZqcode("45");
        info.setZqInfo("广西壮族自治区");
        LoginSet.userLogin.setLoginInfo(info);
    }

    @After
    public void stop() {
        service.stop();
        LoginSet.userLogin.setLoginInfo(null);
        AppConfig.getInstance().setServiceName(serviceName);
        AppConfig.getInstance().setRestPath(restPath);
    }

    @Test
    public void loadsUserRegionLevelsAndChildren() throws Exception {
        DistrictService districts = DistrictService.getInstance();
        districts.refreshLevels(errors -> answer = errors);
        List<?> errors = (List<?>) await();
        assertTrue(errors.toString(), errors.isEmpty());
        TreeNode district = districts.getCurrentDistrict();
        assertEquals("45", district.getName());
        assertEquals("广西壮族自治区", district.getDesc());
        assertEquals(1, district.getLevel());
        assertTrue(districts.isLevelDownloadable(3));
        assertFalse(districts.isLevelDownloadable(4));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        answer = null;
        districts.loadChildren(activity, "4501", "南宁市", new RegionTreeCallback() {
            @Override
            public void onChildrenLoaded(List<TreeNode> children) {
                answer = children;
            }

            @Override
            public void onFailure(String info) {
                answer = info;
            }
        });
        Object result = await();
        assertTrue(String.valueOf(result), result instanceof List);
        @SuppressWarnings("unchecked")
        List<TreeNode> children = (List<TreeNode>) result;
        assertEquals(3, children.size());
        assertEquals("450103", children.get(1).getName());
        assertEquals("青秀区", children.get(1).getDesc());
        assertEquals(3, children.get(1).getLevel());
    }

    private Object await() throws InterruptedException {
        for (int i = 0; i < 250 && answer == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertNotNull("no answer from the data service", answer);
        return answer;
    }
}
