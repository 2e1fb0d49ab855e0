package com.dradavo.update.grauscaleupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.calvira.dradavo.listener.ResultCallback;
import com.calvira.dradavo.util.TestSettings;
import com.dradavo.update.grauscaleupdate.model.UpdateResult;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Update check: the server's answer comes back as an UpdateResult with the new version and its notes. */
@RunWith(RobolectricTestRunner.class)
public class GrayscaleUpdaterTest {
    private HttpServer server;
    private final String baseUrl = UpdateConstants.BASE_URL;

    @After
    public void stop() {
        server.stop(0);
        UpdateConstants.BASE_URL = baseUrl;
    }

    @Test
    public void reportsNewVersionFromServer() throws Exception {
        final String[] requestBody = new String[1];
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(UpdateConstants.VERIFY_UPDATE_PATH, exchange -> {
            requestBody[0] = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            byte[] body = ("{\"code\":\"1000\",\"success\":true,\"msg\":\"ok\",\"datas\":{\"need_update\":true,"
                    + "\"download_address\":\"http://127.0.0.1/app.apk\",\"version\":\"3.2.0\","
                    + "\"update_info\":\"修复问题\",\"force_update\":true}}").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        UpdateConstants.BASE_URL = "http://127.0.0.1:" + server.getAddress().getPort();

        Context context = RuntimeEnvironment.getApplication();
        TestSettings.fresh(context);
        final CountDownLatch done = new CountDownLatch(1);
        final Object[] got = new Object[2];
        new GrayscaleUpdater(context).checkUpdate("auth", "app", "device", "1", "5", null,
                new ResultCallback<UpdateResult>() {
                    @Override
                    protected void onResult(int code, String message, UpdateResult result) {
                        got[0] = code;
                        got[1] = result;
                        done.countDown();
                    }
                });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(1000, got[0]);
        UpdateResult result = (UpdateResult) got[1];
        assertEquals("3.2.0", result.getNewVersion());
        assertEquals("修复问题", result.getUpdateInfo());
        assertTrue(result.getForceUpdate());
        assertTrue(requestBody[0].contains("\"app_version\":\"5\""));
    }
}
