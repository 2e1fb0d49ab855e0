package com.lorvetec.common.cache.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvira.dradavo.listener.ResultCallback;
import com.lorvetec.common.cache.CodeTree;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Administrative-division dictionary: the children of a code are loaded from the region service. */
@RunWith(RobolectricTestRunner.class)
public class RegionFetcherTest {

    private HttpServer server;
    private int code;
    private String message;
    private CodeTree tree;
    private boolean done;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/zq/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = path.endsWith("/45") ? "{\"child\":[{\"id\":\"1\",\"code\":\"4501\",\"name\":\"南宁市\",\"pid\":\"45\"},"
                    + "{\"id\":\"2\",\"code\":\"4502\",\"name\":\"柳州市\",\"pid\":\"45\"}]}" : "服务维护中";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void loadsChildrenAndReportsBadData() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/zq/$code";
        query(url, "45");
        assertEquals(0, code);
        assertEquals("45", tree.getName());
        assertEquals(2, tree.getNodes().size());
        assertEquals("4502", tree.getNodes().get(1).getCode());
        assertEquals("柳州市", tree.getNodes().get(1).getName());

        query(url, "99");
        assertEquals(-1, code);
        assertNull(tree);
        assertTrue(message, message.startsWith("返回的数据结构不正确"));
    }

    private void query(String url, String parent) throws InterruptedException {
        done = false;
        RegionFetcher.queryChildren(url, parent, new ResultCallback<CodeTree>() {
            @Override
            protected void onResult(int c, String m, CodeTree result) {
                code = c;
                message = m;
                tree = result;
                done = true;
            }
        });
        for (int i = 0; i < 250 && !done; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue("no answer from the region service", done);
    }
}
