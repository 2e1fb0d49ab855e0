package app.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.tornelor.UploadConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.upload.model.UploadSummary;

/** Job 36 (upload): attachments go to the data service one by one; failures are counted and listed. */
@RunWith(RobolectricTestRunner.class)
public class ProjectDataSyncTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void uploadAttachmentsReportsSummary() throws Exception {
        final AtomicInteger calls = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // the second file is refused
            int code = calls.incrementAndGet() == 2 ? 500 : 200;
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        server.start();
        try {
            File dir = tmp.newFolder("附件");
            for (String name : new String[]{"a.jpg", "b.jpg", "c.jpg"}) {
                try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                    out.write(name.getBytes());
                }
            }
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/uploadAdjunct.do";
            final List<Object> results = new ArrayList<>();
            ProjectDataSync sync = new ProjectDataSync(tmp.getRoot().getPath());
            sync.setListener(new UploadListener() {
                public void onProgress(int percent, String message, Object data) {
                    if (data != null) results.add(data);
                }
                public void onInfo(String message, Object data) {
                }
                public void onError(String error, Object data) {
                }
            });

            sync.uploadAttachments("p1", new UploadConfig(dir.getPath(), url, "p1", "u1", "t"), "u1");

            assertEquals(3, calls.get());
            UploadSummary summary = (UploadSummary) results.get(0);
            assertEquals(3, summary.getTotal());
            assertEquals(2, summary.getSuccess());
            assertEquals(1, summary.getFailed());
            assertTrue(com.tornelor.utils.FileUtils.pathPrefix.contains(".jpg"));
        } finally {
            server.stop(0);
        }
    }
}
