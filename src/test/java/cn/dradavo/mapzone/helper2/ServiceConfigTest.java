/*
 * Checks how the service and project addresses are built from the stored protocol, the service
 * host, the stored project key, the data project and the mode set through setPollInterval.
 */
package cn.dradavo.mapzone.helper2;

import static org.junit.Assert.assertEquals;

import com.calvira.dradavo.config.AppConfig;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.TestSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The data-service address that download, upload and sync requests are sent to. */
@RunWith(RobolectricTestRunner.class)
public class ServiceConfigTest {

    /**
     * AppConfig is a single shared instance, so the mode is put back to 1 after each test.
     */
    @After
    public void resetMode() {
        AppConfig.getInstance().setPollInterval(1);
    }

    @Test
    public void buildsServiceUrlFromStoredProtocolHostProjectAndMode() {
        MapSettings settings = TestSettings.fresh(RuntimeEnvironment.getApplication());
        settings.saveString("USER_SERVICE_TRANSPORT_PROTOCOL", "http");
        ServiceConfig.setServiceIp("data.local:8080");
        assertEquals("http://data.local:8080/AppService/", ServiceConfig.getServiceUrl());

        settings.saveString(ServiceConfig.projectKey, "forest");
        // Once a project key is stored, the service URL gains a dataservice segment, while the
        // project URL uses the key itself: forest.
        assertEquals("http://data.local:8080/dataservice/AppService/", ServiceConfig.getServiceUrl());
        assertEquals("http://data.local:8080/forest/AppService/", ServiceConfig.getProjectServiceUrl());

        // mode 3 addresses the stored data project; an empty one falls back to AppService
        AppConfig.getInstance().setPollInterval(3);
        ServiceConfig.setDataProject("project_data");
        assertEquals("http://data.local:8080/dataservice/AppService/", ServiceConfig.getServiceUrl());
        ServiceConfig.setDataProject("survey");
        // With a real data project, its name takes the place of AppService in the project URL.
        assertEquals("http://data.local:8080/forest/survey/", ServiceConfig.getProjectServiceUrl());
    }
}
