package standin.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the desktop peer that data packages are sent to and received from over the LAN (the QR codes
 * mztransformupload / mztransformdownload, com.tornelor.DataTransferClient): /connectdone, /upload (multipart
 * field "file"), /uploaddone, /uploadstatus ("0" checking, "1" stored, "2" refused), /transformdone,
 * /downloadfileinfo ({"fileid"}), /download?fileid=. Uploaded packages are stored in the given folder; a download
 * hands back the last package stored, as a project folder named after the package (the received package's entries
 * put under that folder). The app reaches it through the peer code "id-1-port-127.0.0.1".
 */
public class DesktopPeerStandIn extends LoopbackServer {
    private final File storeDir;
    private final List<File> stored = new ArrayList<>();
    private File pending;
    private volatile String status = "0";

    public DesktopPeerStandIn(File storeDir) throws IOException {
        this.storeDir = storeDir;
        storeDir.mkdirs();
        server.createContext("/", this::handle);
    }

    /** The code the app is handed (QR payload after the type): source id, known address, port, address. */
    public String peerCode(String sourceId) {
        return sourceId + "-1-" + getPort() + "-127.0.0.1";
    }

    public synchronized List<File> getStored() {
        return new ArrayList<>(stored);
    }

    private synchronized File current() {
        return stored.isEmpty() ? null : stored.get(stored.size() - 1);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        switch (path) {
            case "/connectdone":
                sendText(exchange, 200, "ok");
                break;
            case "/upload": {
                byte[] data = parseMultipart(exchange, readBody(exchange)).get("file");
                if (data == null) {
                    sendText(exchange, 400, "no file part");
                    return;
                }
                File file = new File(storeDir, "package_" + System.nanoTime() + ".zip");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(data);
                }
                synchronized (this) {
                    pending = file;
                    status = "0";
                }
                sendText(exchange, 200, "ok");
                break;
            }
            case "/uploaddone":
                checkPending();
                sendText(exchange, 200, "ok");
                break;
            case "/uploadstatus":
                sendText(exchange, 200, status);
                break;
            case "/transformdone":
                sendText(exchange, 200, "ok");
                break;
            case "/downloadfileinfo": {
                File file = current();
                if (file == null) {
                    sendText(exchange, 404, "no package");
                    return;
                }
                try {
                    String name = file.getName().replaceFirst("\\.zip$", "");
                    sendJson(exchange, new JSONObject().put("fileid", name).put("size", file.length()).toString());
                } catch (JSONException e) {
                    sendText(exchange, 500, e.toString());
                }
                break;
            }
            case "/download": {
                File file = current();
                String id = query(exchange).get("fileid");
                if (file == null || id == null || !file.getName().equals(id + ".zip")) {
                    sendText(exchange, 404, "no package " + id);
                    return;
                }
                send(exchange, 200, "application/zip", asProjectFolder(file));
                break;
            }
            default:
                sendText(exchange, 404, "Can not find " + path);
        }
    }

    private static byte[] asProjectFolder(File file) throws IOException {
        String folder = file.getName().replaceFirst("\\.zip$", "") + "/";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipFile zip = new ZipFile(file); ZipOutputStream out = new ZipOutputStream(bytes)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                out.putNextEntry(new ZipEntry(folder + entry.getName()));
                try (InputStream in = zip.getInputStream(entry)) {
                    in.transferTo(out);
                }
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** A package is kept when it opens as a zip with at least one entry; otherwise it is refused. */
    private synchronized void checkPending() {
        if (pending == null) {
            status = "2";
            return;
        }
        try (ZipFile zip = new ZipFile(pending)) {
            if (zip.size() > 0) {
                stored.add(pending);
                status = "1";
            } else {
                status = "2";
            }
        } catch (IOException e) {
            pending.delete();
            status = "2";
        }
        pending = null;
    }
}
