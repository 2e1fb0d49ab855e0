package cn.dradavo.mapzone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import cn.dradavo.mapzone.MapProjectFixture;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.helper2.ServiceConfig;
import cn.dradavo.mapzoneloginmodule.LoginInfo;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.TestSettings;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.server.DataServiceStandIn;

/**
 * A signed-in user sees the work plans of the data service on 方案列表 and chooses one; its page shows the plan
 * with its scope; 数据下载 lists the plan's regions, opens one to its districts and downloads the region's project.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectPlanActivityTest {
    private DataServiceStandIn service;

    @Before
    public void start() throws Exception {
        // Settings are made fresh first, so the protocol saved next is not overwritten.
        MapSettings settings = TestSettings.fresh(RuntimeEnvironment.getApplication());
        service = new DataServiceStandIn();
        service.start();
        settings.saveString("USER_SERVICE_TRANSPORT_PROTOCOL", "http");
        ServiceConfig.setServiceIp(service.getAddress());
        LoginInfo login = new LoginInfo();
        login.setToken("token");
        login.setUserID("u1");
        // The login lives on the static LoginSet.userLogin, shared by all tests, which is why
        // stop() sets it back to null.
        LoginSet.userLogin.setLoginInfo(login);
    }

    @After
    public void stop() {
        service.stop();
        LoginSet.userLogin.setLoginInfo(null);
    }

    @Test
    public void plansListAndOneIsChosen() throws Exception {
        SelectPlanActivity plans = Robolectric.buildActivity(SelectPlanActivity.class).setup().get();
        View screen = plans.getWindow().getDecorView();
        // Looking up 林地变更调查 first makes sure the list has loaded before its texts are read.
        NewProject.find(screen, "林地变更调查");
        String texts = MapProjectFixture.texts(screen);
        // texts joins the shown strings with semicolons; the plan's scope follows its name under
        // 工作范围：.
        assertTrue(texts, texts.contains("森林资源年度监测;工作范围：;南宁市,柳州市;") && texts.contains("林地变更调查"));

        NewProject.click(NewProject.find(screen, "森林资源年度监测"));
        assertEquals("森林资源年度监测", ((TextView) plans.findViewById(R.id.tv_title_base_activity)).getText().toString());
        assertEquals("南宁市,柳州市", ((TextView) plans.findViewById(R.id.tv_work_area)).getText().toString());

        // 数据下载: the plan's regions, one opened to its districts and chosen for download
        NewProject.click(NewProject.find(screen, "数据下载"));
        // 确定 on the first popup leads to the popup listing the plan's regions.
        NewProject.click(NewProject.find(NewProject.popupRoot(), "确定"));
        View scopes = NewProject.popupRoot();
        // A ▶ before a name marks a region that opens to its districts.
        NewProject.await("the plan's regions", () -> MapProjectFixture.texts(scopes).contains("▶ 南宁市"));
        NewProject.click(NewProject.find(scopes, "▶ 南宁市"));
        NewProject.await("its districts", () -> MapProjectFixture.texts(scopes).contains("▶ 兴宁区"));
        NewProject.click(NewProject.find(scopes, "下载"));
        // The download is asked for in a dialog whose text ends with the region in brackets and
        // 是否开始下载?.
        NewProject.await("the download asked for", () -> MapProjectFixture.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("南宁市)\n是否开始下载?"));
        // 确定: the region's project is downloaded into the data folder; the download's dialog ends in 打开数据
        NewProject.click(NewProject.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定"));
        // 打开数据 is clicked on the topmost window, where the download's dialog ends.
        NewProject.click(NewProject.top("打开数据"));
        File data = new File(MapSettings.getInstanceNoContext().getDataFolderPath());
        // listFiles may return null before the data folder exists; the project is found as a
        // folder holding 森林资源年度监测-南宁市.zdb.
        NewProject.await("the region's project", () -> data.listFiles() != null && java.util.Arrays.stream(data.listFiles())
                .anyMatch(dir -> new File(dir, "森林资源年度监测-南宁市.zdb").isFile()));
    }

    @Test
    public void sortingKeepsTheChosenPlansProjects() throws Exception {
        // one project of each plan in the data folder
        File data = new File(MapSettings.getInstanceNoContext().getDataFolderPath());
        // Each pair is a folder name and the scheme_id written to its project.config; the test
        // expects 甲工程 with S2026A under 森林资源年度监测 and 乙工程 with S2026B not there.
        String[][] projects = {{"甲工程", "S2026A"}, {"乙工程", "S2026B"}};
        for (String[] p : projects) {
            File dir = new File(data, p[0]);
            dir.mkdirs();
            // Each project gets a copy of assets/data_backup.zdb from the test classpath, named
            // after its folder.
            try (java.io.InputStream in = getClass().getClassLoader().getResourceAsStream("assets/data_backup.zdb")) {
                java.nio.file.Files.copy(in, new File(dir, p[0] + ".zdb").toPath());
            }
            java.nio.file.Files.write(new File(dir, "project.config").toPath(),
                    ("{\"scheme_id\":\"" + p[1] + "\"}").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        SelectPlanActivity plans = Robolectric.buildActivity(SelectPlanActivity.class).setup().get();
        View screen = plans.getWindow().getDecorView();
        NewProject.click(NewProject.find(screen, "森林资源年度监测"));
        View list = plans.findViewById(R.id.listview_plan_list);
        // The list is filled asynchronously, so the test waits for 甲工程 before sorting.
        NewProject.await("the plan's project", () -> MapProjectFixture.texts(list).contains("甲工程"));

        // 排序 → 名称升序: still only the chosen plan's project
        NewProject.click(plans.findViewById(R.id.project_manager_sort));
        NewProject.click(NewProject.find(NewProject.popupRoot(), "名称升序"));
        String shown = MapProjectFixture.texts(list);
        // After sorting, 甲工程 must still be shown and 乙工程 must not have been brought in.
        assertTrue(shown, shown.contains("甲工程") && !shown.contains("乙工程"));
    }
}
