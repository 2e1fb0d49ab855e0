/*
 * Synchronises project data with a data service over HTTP. It builds and uploads incremental data
 * packages, uploads attachment files one by one, and asks the server to build project packages
 * that it then downloads and unpacks. Every outcome goes to the listener, which must be set before
 * any call because each path calls it unguarded. A volatile cancelled flag, set from another
 * thread, is checked between files and between download chunks. All requests go through post,
 * which adds a protocol when one is missing and turns non-2xx answers into IOException;
 * postForCode further requires a code of "100" in the JSON reply.
 */
package app.upload;

import android.text.TextUtils;

import com.tornelor.IncrementalPackager;
import com.tornelor.TransferCallback;
import com.tornelor.UploadConfig;
import com.tornelor.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.upload.model.AttachmentPackage;
import app.upload.model.UploadFileList;
import app.upload.model.UploadSummary;
import cn.dradavo.mapzone.helper2.ServiceConfig;
import cn.dradavo.mapzone.helper2.ZipUtils;
import com.calvira.dradavo.util.MapSettings;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 工程与数据服务的同步：生成并上传数据增量包、上传附件、请求服务端生成工程包并下载解压。
 * 进度（0-100）、完成信息和错误都通过UploadListener报告；下载的工程以"工程路径%%路径"报告。
 */
public class ProjectDataSync {

    /**
     * Content type used for every uploaded file part.
     */
    private static final MediaType OCTET = MediaType.parse("application/octet-stream");

    private final String baseDir;
    private final OkHttpClient httpClient = new OkHttpClient();
    private UploadListener listener;
    /**
     * Volatile so that a cancel set on another thread is seen by the running loop.
     */
    private volatile boolean cancelled;

    public ProjectDataSync(String baseDir) {
        this.baseDir = baseDir;
    }

    public void setListener(UploadListener listener) {
        this.listener = listener;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * 生成数据增量包并上传到serviceUrl，完成后上传附件。tableIds为";"分隔的表名，null时打包全部同步表。
     */
    public void uploadIncrementData(String dbPath, String serviceUrl, String clientId, String requestId, String tableIds,
                                    UploadConfig uploadConfig, String missionId, List<UploadFileList> fileList) {
        listener.onProgress(1, "正在生成数据增量包", null);
        // Packager progress and errors pass straight to the listener, and its success is reported
        // as 50 %.
        IncrementalPackager packager = new IncrementalPackager(baseDir, new TransferCallback() {
            @Override
            public void onProgress(int s, String message, Object data) {
                listener.onProgress(s, message, null);
            }

            @Override
            public void onError(String message, Object data) {
                listener.onError(message, data);
            }

            @Override
            public void onSuccess(String message, Object data) {
                listener.onProgress(50, message, null);
            }
        });
        // A null table array is passed when no ids are given.
        String[] tables = TextUtils.isEmpty(tableIds) ? null : tableIds.split(";");
        int code = packager.generate(requestId, dbPath, tables, 0, fileList);
        String zipPath = packager.getZipPath();
        // A nonzero packager result, no zip path or a missing zip file all count as nothing to
        // upload, not as an error, and attachments still follow.
        if (code != 0 || TextUtils.isEmpty(zipPath) || !new File(zipPath).exists()) {
            listener.onProgress(100, "没有需要生成的数据增量", null);
        } else if (!cancelled) {
            listener.onProgress(60, "正在上传数据增量包", null);
            File zip = new File(zipPath);
            RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("clientId", String.valueOf(clientId))
                    .addFormDataPart("requestId", String.valueOf(requestId))
                    .addFormDataPart("missionId", String.valueOf(missionId))
                    .addFormDataPart("file", zip.getName(), RequestBody.create(zip, OCTET))
                    .build();
            try {
                postForCode(serviceUrl + "/uploadIncrement.do", body);
            } catch (IOException e) {
                // Reports 0 % and an error, then returns, so attachments are not uploaded after a
                // failed data upload.
                listener.onProgress(0, "数据增量上传失败:" + e.getMessage(), null);
                listener.onError("数据增量上传失败:" + e.getMessage(), null);
                return;
            }
            listener.onProgress(100, "数据增量上传完成", null);
            listener.onInfo("数据增量上传完成", null);
        }
        if (uploadConfig != null && !cancelled) {
            // 上传的工程的附件（拍照存于附件/表/记录/照片/）在其数据库旁的附件文件夹中
            uploadAttachments(missionId, uploadConfig, uploadConfig.getUserName(), new File(new File(dbPath).getParentFile(),
                    MapSettings.getInstanceNoContext().getAttachmentFolderName()));
        }
    }

    public void uploadAttachments(String projectId, UploadConfig uploadConfig, String userCode) {
        // Uses the attachment directory configured in uploadConfig rather than the one next to the
        // database.
        uploadAttachments(projectId, uploadConfig, userCode, new File(uploadConfig.getAttachmentDir()));
    }

    /**
     * 把附件目录及其子文件夹中的文件逐个上传到uploadConfig的地址，结束时以UploadSummary报告总数、成功和失败数
     */
    private void uploadAttachments(String projectId, UploadConfig uploadConfig, String userCode, File dir) {
        // FileUtils.pathPrefix is reset here and then collects the absolute paths of failed files,
        // one per line.
        FileUtils.pathPrefix = "";
        List<File> files = new ArrayList<>();
        collectFiles(dir, files);
        int total = files.size();
        int success = 0;
        listener.onProgress(0, "正在上传附件包", null);
        // Files are sent one per request. A cancel stops before the next file, and files never
        // tried are counted as failures in the final summary.
        for (int i = 0; i < total && !cancelled; i++) {
            File file = files.get(i);
            RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("projectId", String.valueOf(projectId))
                    .addFormDataPart("userId", String.valueOf(userCode))
                    .addFormDataPart("token", String.valueOf(uploadConfig.getToken()))
                    .addFormDataPart("file", file.getName(), RequestBody.create(file, OCTET))
                    .build();
            try {
                postForCode(uploadConfig.getUploadUrl(), body);
                success++;
            } catch (IOException e) {
                FileUtils.pathPrefix += file.getAbsolutePath() + "\n";
                listener.onError("附件上传失败:" + file.getName(), null);
            }
            // Progress is per file, so three files give 33, 66 and 100. An empty directory skips
            // the loop and avoids division by zero.
            listener.onProgress((i + 1) * 100 / total, "", null);
        }
        listener.onProgress(100, "附件上传完成", new UploadSummary(total, success, total - success));
    }

    /**
     * 按参数（如政区范围）请求数据服务生成工程数据并下载，工程目录以projectId命名
     */
    public void requestProjectDataCreate(String projectId, String codeWord, String projectName, String requestId, Map<String, Object> params) {
        // Null arguments are sent as the text "null" by String.valueOf. Extra params are added
        // between the fixed fields and projectName.
        FormBody.Builder form = new FormBody.Builder().add("projectId", String.valueOf(projectId))
                .add("codeWord", String.valueOf(codeWord)).add("requestId", String.valueOf(requestId));
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                form.add(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        form.add("projectName", String.valueOf(projectName));
        // This URL has no protocol, so post prepends the configured one.
        downloadProject(ServiceConfig.getServiceIp() + "/" + ServiceConfig.defaultServiceName + "/createProject.do",
                form.build(), projectId);
    }

    /**
     * 按任务下载：请求服务端按任务生成工程并下载。任务包的字段如任务列表和同步所填：checksum为任务ID，
     * uploadUrl为任务名称，userId为方案
     */
    public void createProjectByMission(String missionName, String baseUrl, AttachmentPackage mission) {
        RequestBody body = new FormBody.Builder().add("mission_id", String.valueOf(mission.getChecksum()))
                .add("mission_name", String.valueOf(missionName)).add("scheme_id", String.valueOf(mission.getUserId())).build();
        downloadProject(baseUrl + "/createProject.do", body, mission.getChecksum());
    }

    /**
     * 按方案和范围请求服务端生成工程并下载
     */
    public void createProjectByScheme(String projectName, String baseUrl, String scopeMessage, String schemeId, String schemeName, String scopeJson) {
        RequestBody body = new FormBody.Builder().add("projectName", String.valueOf(projectName))
                .add("scope", String.valueOf(scopeMessage)).add("schemeId", String.valueOf(schemeId))
                .add("schemeName", String.valueOf(schemeName)).add("scopeJson", String.valueOf(scopeJson)).build();
        downloadProject(baseUrl + "/createProject.do", body, projectName);
    }

    /**
     * 下载工程包到DataZDB目录解压，移到数据目录后报告其中的zdb路径
     */
    private void downloadProject(String url, RequestBody body, String projectName) {
        // Both the zip and the extraction folder live under baseDir/DataZDB and are named after
        // projectName.
        File dir = new File(baseDir, "DataZDB/" + projectName);
        File zip = new File(baseDir, "DataZDB/" + projectName + ".zip");
        try {
            dir.mkdirs();
            listener.onProgress(10, "正在下载工程数据", null);
            try (Response response = post(url, body); InputStream in = response.body().byteStream();
                 FileOutputStream out = new FileOutputStream(zip)) {
                // An unknown length (-1) or zero becomes 1, so progress jumps to the 90 % cap
                // instead of dividing by zero.
                long length = Math.max(1, response.body().contentLength());
                byte[] buffer = new byte[8192];
                long read = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // On cancel the loop returns with an error, and the partly written zip is
                    // closed by try-with-resources but left on disk.
                    if (cancelled) {
                        listener.onError("下载已取消", null);
                        return;
                    }
                    out.write(buffer, 0, n);
                    read += n;
                    // Maps bytes read to 10–90 %. Four of eight MB gives 10 + 40 = 50.
                    listener.onProgress((int) Math.min(90, 10 + read * 80 / length), "正在下载工程数据", null);
                }
            }
            ZipUtils.unzipWithCharset(zip, dir.getAbsolutePath(), "UTF-8");
            zip.delete();
            // 如数据传输的接收：解压后移到数据目录，目录名加下载时间
            File project = new File(MapSettings.getInstanceNoContext().getDataFolderPath() + projectName
                    + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
            project.getParentFile().mkdirs();
            // If the rename fails, the extracted folder under DataZDB is searched instead.
            if (dir.renameTo(project)) {
                dir = project;
            }
            String zdbPath = findZdb(dir);
            if (zdbPath == null) {
                listener.onError("工程包中没有数据文件", null);
                return;
            }
            // 先报工程路径（进度对话框只记下路径），再报完成
            listener.onProgress(100, "工程路径%%" + zdbPath, null);
            listener.onProgress(100, "工程下载完成", null);
            listener.onInfo("工程下载完成", zdbPath);
        } catch (IOException e) {
            listener.onError("工程下载失败:" + e.getMessage(), null);
        }
    }

    /**
     * Recurses into subfolders. A missing or unreadable directory makes listFiles return null,
     * which adds nothing.
     */
    private static void collectFiles(File dir, List<File> into) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory()) {
                collectFiles(files[i], into);
            } else {
                into.add(files[i]);
            }
        }
    }

    /**
     * Depth-first search that returns the first path ending in .zdb, in the order listFiles gives,
     * or null when none exists.
     */
    private static String findZdb(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return null;
        }
        for (File file : files) {
            String found = file.isDirectory() ? findZdb(file) : (file.getName().endsWith(".zdb") ? file.getAbsolutePath() : null);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * 上传并读取数据服务的应答：如其他请求，code为"100"才是成功，否则以应答的code与message为失败
     */
    private void postForCode(String url, RequestBody body) throws IOException {
        try (Response response = post(url, body)) {
            // A body that is not JSON raises JSONException, which is rethrown as IOException so
            // callers handle a single failure type.
            JSONObject json = new JSONObject(response.body().string());
            if (!"100".equals(json.optString("code"))) {
                throw new IOException("code：" + json.optString("code") + " message：" + json.optString("message"));
            }
        } catch (JSONException e) {
            throw new IOException("服务器应答无法解析:" + e.getMessage());
        }
    }

    private Response post(String url, RequestBody body) throws IOException {
        // 服务地址不带协议时（服务IP/服务名）使用设置中的传输协议
        if (!url.contains("://")) {
            String protocol = MapSettings.getInstanceNoContext().getStoredString("USER_SERVICE_TRANSPORT_PROTOCOL");
            url = (TextUtils.isEmpty(protocol) ? "http" : protocol) + "://" + url;
        }
        // Any non-2xx status closes the response and throws. On success the caller owns the
        // response and must close it, as the try-with-resources blocks do.
        Response response = httpClient.newCall(new Request.Builder().url(url).post(body).build()).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("HTTP " + response.code());
        }
        return response;
    }
}
