/*
 * Moves replica data between this device and a peer HTTP server on a given port. importData finds
 * the first address that answers, fetches file info as JSON, downloads and unzips the package, and
 * then moves the newest extracted folder into the data folder. uploadData has the
 * IncrementalPackager build an incremental zip, uploads it, polls the server until it finishes,
 * and then marks the package folder as uploaded. Both methods parse the same dash-separated peer
 * descriptor and probe /connectdone first. Progress and failures go to a single TransferCallback
 * through reportStatus, where status 0 means failure.
 */
package com.tornelor;

import android.text.TextUtils;

import com.lorvetec.api.replica.mzReplicaConnection;
import com.draderio.layer.config.DataManager;
import com.calvira.dradavo.util.MapSettings;
import com.tornelor.utils.DataConstants;
import com.tornelor.utils.FileUtils;
import com.tornelor.utils.ReplicaSyncUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class DataTransferClient {

    /**
     * Builds the incremental package for upload and supplies the zip path that uploadFile sends
     * and markUploaded derives its folder from.
     */
    private IncrementalPackager context;
    private TransferCallback listener;
    /**
     * Every request shares this one client. A probe that gets no answer within these limits throws
     * IOException, and the probing loop then moves on to the next address.
     */
    private OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    public DataTransferClient(IncrementalPackager context) {
        this.context = context;
    }

    public void setListener(TransferCallback listener) {
        this.listener = listener;
    }

    /**
     * Every status goes to onProgress. Code 0 is reserved for failure and also fires onError with
     * the same message, which is why the download loop never reports a progress of 0. Without a
     * listener the call does nothing.
     */
    public void reportStatus(int statusCode, String message) {
        if (this.listener != null) {
            this.listener.onProgress(statusCode, message, null);
            if (statusCode == 0) {
                this.listener.onError(message, null);
            }
        }
    }

    /**
     * Expects four dash-separated tokens: source id, a known-address flag, port, and a
     * colon-separated list of candidate addresses. For example, "s-1-8080-hostA:hostB" probes
     * hostA and then hostB. Returns "" on success and null on every failure. Fewer than four
     * tokens throws ArrayIndexOutOfBoundsException.
     */
    public String importData(String from) {
        String[] tokens = from.split("-");
        String srcId = tokens[0];
        String knowAddress = tokens[1];
        String port = tokens[2];
        String destId = tokens[3];

        if ("1".equals(knowAddress)) {
            boolean connected = false;
            String[] ips = destId.split(":");
            String address = null;
            // Tries each address in order and stops at the first one that answers 200; address
            // keeps that value for every later request. An IOException or a non-200 reply moves on
            // to the next candidate.
            for (String s : ips) {
                address = s;
                Request request = new Request.Builder().url("http://" + address + ":" + port + "/connectdone").build();
                try {
                    Call call = httpClient.newCall(request);
                    Response response = call.execute();
                    if (response.code() == 200) {
                        connected = true;
                        break;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // When no candidate answered, the error message shows the whole destination token.
            if(!connected){
                reportStatus(0, "\u5ba2\u6237\u7aef\u8fde\u63a5\u5931\u8d25! ip:" + destId);
                return null;
            }

            //获取文件信息
            Request request = new Request.Builder().url("http://" + address + ":" + port + "/downloadfileinfo").build();
            // The response lines are joined without separators, which works because the whole body
            // is parsed as one JSON object that must contain a fileid entry.
            StringBuilder fileInfo = new StringBuilder();
            try {
                Call call = httpClient.newCall(request);
                Response response = call.execute();
                InputStream dataIs = response.body().byteStream();
                BufferedReader fileReader = new BufferedReader(new InputStreamReader(dataIs));
                String spliter;
                while ((spliter = fileReader.readLine()) != null) {
                    fileInfo.append(spliter);
                }
                fileReader.close();
                dataIs.close();
            } catch (IOException e) {
                reportStatus(0, "\u83b7\u53d6\u6587\u4ef6\u4fe1\u606f\u5931\u8d25! "+e.toString());
                e.printStackTrace();
                return null;
            }

            try {
                JSONObject jsonObject = new JSONObject(fileInfo.toString());
                // downloadFile returns a File even when the download failed, deleting it in that
                // case, so existence is the success test below.
                File receivedFile = downloadFile("http://" + address + ":" + port + "/download?fileid=" + jsonObject.getString("fileid"), jsonObject);
                if (receivedFile.exists()) {
                    // This request signals the server that the download finished before local
                    // unpacking starts; only an IOException from it matters.
                    request = new Request.Builder().url("http://" + address + ":" + port + "/transformdone").build();
                    Call call = httpClient.newCall(request);
                    call.execute();

                    // Extracts into the DataZDB folder under the base directory and removes the
                    // zip. A ZipException from the extraction gets its own message below.
                    FileUtils.unzipFile(receivedFile, MapSettings.getInstanceNoContext().getBaseDir()+"/DataZDB");
                    receivedFile.delete();

                    // The extracted package is taken to be the most recently modified subdirectory
                    // of DataZDB. Plain files are ignored, and older folders already present are
                    // passed over.
                    File latestFile = null;
                    File dataFolder = new File(MapSettings.getInstanceNoContext().getBaseDir()+"/DataZDB");
                    for (File subFile : dataFolder.listFiles()) {
                        if (subFile.isDirectory()) {
                            if (latestFile == null) {
                                latestFile = subFile;
                            } else {
                                if (latestFile.lastModified() < subFile.lastModified()) {
                                    latestFile = subFile;
                                }
                            }
                        }
                    }
                    // The folder is moved into the data folder with a 14-digit local timestamp
                    // (year through second) appended to its name, so repeated imports of the same
                    // package get distinct names.
                    long date = System.currentTimeMillis();
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                    Date d = new Date(date);
                    File target = new File(MapSettings.getInstanceNoContext().getDataFolderPath() + latestFile.getName()+format.format(d));
                    latestFile.renameTo(target);

                    // The listener receives the renamed folder's absolute path. It is called
                    // directly here, so setListener must have been called before importData.
                    listener.onSuccess(target.getAbsolutePath(), null);
                    return "";
                }else{
                    reportStatus(0, "\u6570\u636e\u4e0b\u8f7d\u5931\u8d25!");
                    return null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                reportStatus(0, "\u83b7\u53d6\u6587\u4ef6\u4fe1\u606f\u5931\u8d25! "+e.toString());
                return null;
            } catch (ZipException e) {
                e.printStackTrace();
                reportStatus(0, "\u89e3\u538b\u6570\u636e\u5931\u8d25! "+e.toString());
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                reportStatus(0, "\u6570\u636e\u4e0b\u8f7d\u5931\u8d25! "+e.toString());
                return null;
            }
        }else{
            // Any flag other than "1" is rejected with a fixed message and a null result.
            reportStatus(0, "\u5f53\u524d\u7248\u672c\u65e0\u6cd5\u89e3\u6790!");
        }

        return null;
    }

    /**
     * 下载文件
     */
    private File downloadFile(String url, JSONObject fileInfo) throws JSONException {
        // Refuses a fileid that contains '/' or the platform separator, so the zip stays directly
        // inside the data folder. The JSONException is handled by importData.
        String fileId = String.valueOf(fileInfo.get("fileid"));
        if (fileId.indexOf('/') >= 0 || fileId.indexOf(File.separatorChar) >= 0) {
            throw new JSONException("invalid fileid: " + fileId);
        }
        File target = new File(MapSettings.getInstanceNoContext().getDataFolderPath() + fileId + ".zip");
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            Call call = httpClient.newCall(request);
            Response reponse = call.execute();

            // Copies the body in 1 MiB chunks and reports the cumulative percentage of
            // contentLength. For example, after 3 MiB of a 4 MiB body, readed*100/totalLength
            // gives 75.
            byte[] bys = new byte[1024 * 1024];
            int len;
            long readed = 0;
            InputStream inputStream = reponse.body().byteStream();
            long totalLength = reponse.body().contentLength();
            if (target.exists()) {
                target.delete();
            }
            FileOutputStream fileOutputStream = new FileOutputStream(target);
            while ((len = inputStream.read(bys)) != -1) {
                readed += len;
                int progress = (int) (readed * 100 / totalLength);
                // A progress of 0 is skipped because reportStatus would treat code 0 as a failure
                // and call onError.
                if (progress != 0) {
                    reportStatus(progress, DataConstants.MSG_DOWNLOAD_STATUS+progress + "%");
                }
                fileOutputStream.write(bys, 0, len);
            }
            fileOutputStream.flush();
            if (inputStream != null) {
                inputStream.close();
            }
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            target.delete();
        }

        return target;
    }

    /**
     * @param to      目标ID
     */
    public String uploadData(String to, String mapPath, int strategy) {
        String srcId = to.split("-")[0];
        String knowAddress = to.split("-")[1];
        String port = to.split("-")[2];
        String destId = to.split("-")[3];

        if ("1".equals(knowAddress)) {
            boolean connected = false;
            String address = null;
            // connect to server
            String[] ips = destId.split(":");
            for (String ip : ips) {
                address = ip;
                Request request = new Request.Builder().url("http://" + address + ":" + port + "/connectdone").build();
                try {
                    Call call = httpClient.newCall(request);
                    Response response = call.execute();
                    if (response.code() == 200) {
                        connected = true;
                        break;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (!connected) {
                reportStatus(0, "\u5ba2\u6237\u7aef\u8fde\u63a5\u5931\u8d25! ip:"+destId);
                return null;
            }
            reportStatus(20, "");

            //开启增量包生成
            String configExcludeTable = DataManager.getInstance().getTableConfig().getIncrementTable();
            String[] excludeTables = null;
            if (!TextUtils.isEmpty(configExcludeTable)){
                excludeTables = configExcludeTable.split(";");
            }
            // generate returns 0 on success or a negative code. The replica connection opened next
            // has commitChanges called on it on each failure path below and is closed in finally.
            int packageResult = context.generate(mapPath, excludeTables, strategy);
            mzReplicaConnection connection = ReplicaSyncUtils.openConnection(mapPath,null);
            try {
                // 0 表示增量包生成成功，负数为各类失败
                switch (packageResult) {
                    case 0:
                        reportStatus(50, "");

                        boolean uploaded = uploadFile(address, port, context.getZipPath());
                        // Only a completed upload writes the marker file and reports success. A
                        // failed upload calls commitChanges instead.
                        if (uploaded) {
                            markUploaded();
                            listener.onSuccess("\u4e0a\u4f20\u6570\u636e\u6210\u529f", null);
                        } else {
                            ReplicaSyncUtils.commitChanges(connection,null);
                            reportStatus(0, "\u4e0a\u4f20\u6570\u636e\u5931\u8d25");
                        }
                        break;
                    case -1:
                        ReplicaSyncUtils.commitChanges(connection,null);
                        reportStatus(0, DataConstants.ERR_DB_NOT_FOUND_MSG);
                        break;
                    case -2:
                        ReplicaSyncUtils.commitChanges(connection,null);
                        reportStatus(0, DataConstants.ERR_DB_CONNECT_ALT);
                        break;
                    case -3:
                        ReplicaSyncUtils.commitChanges(connection,null);
                        reportStatus(0, DataConstants.MSG_NO_CHANGES_ALT);
                        break;
                    case -4:
                        ReplicaSyncUtils.commitChanges(connection,null);
                        reportStatus(0, DataConstants.ERR_INCREMENT_INFO_ALT);
                        break;
                    case -5:
                        ReplicaSyncUtils.commitChanges(connection,null);
                        reportStatus(0, DataConstants.ERR_NO_COPYBACK_TABLE);
                        break;
                }
            } catch (IOException e) {
                ReplicaSyncUtils.commitChanges(connection,null);
                e.printStackTrace();
            }finally {
                // openConnection may give null, so the connection is checked before both close
                // calls.
                if (connection != null){
                    connection.closeConnection();
                    connection.close();
                }
            }

        }

        return "";
    }

    /**
     * 上传增量成功后，在文件夹中增加标识文件
     */
    private void markUploaded() throws IOException {
        // The package folder is the zip path with ".zip" removed, so /x/pkg.zip gives /x/pkg.
        // Nothing happens if that folder is missing, and an existing marker is left as it is.
        File f = new File(context.getZipPath().replace(".zip", ""));
        if (f.exists()) {
            File is_uploaded = new File(f.getAbsolutePath() + "/is_uploaded.st");
            if (!is_uploaded.exists()) {
                is_uploaded.createNewFile();
            }
        }
    }

    /**
     * Sends the file as multipart field "file", then drives the completion handshake: /uploaddone,
     * then /uploadstatus polled once a second while it answers "0", then /transformdone once it
     * answers "1". Returns true only after that handshake. A non-200 upload, any other status
     * text, a non-200 poll or an exception gives false.
     */
    private boolean uploadFile(String serverAddress, String port, String filePath) {
        RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), new File(filePath));
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", "file", fileBody)
                .build();
        Request request = new Request.Builder()
                .url("http://" + serverAddress + ":" + port + "/upload")
                .post(requestBody)
                .build();
        Call call = httpClient.newCall(request);
        try {
            Response response = call.execute();
            int statusCode = response.code();
            if (statusCode == 200) {
                //upload success
                request = new Request.Builder().url("http://" + serverAddress + ":" + port + "/uploaddone").build();
                call = httpClient.newCall(request);
                response = call.execute();
                reportStatus(60, "");
                request = new Request.Builder().url("http://" + serverAddress + ":" + port + "/uploadstatus").build();
                // The loop has no attempt count. It ends only on "1", another body, a non-200 code
                // or an exception.
                while (true) {
                    call = httpClient.newCall(request);
                    response = call.execute();
                    statusCode = response.code();
                    if (statusCode != 200) {
                        reportStatus(0, "\u4e0e\u670d\u52a1\u7aef\u8fde\u63a5\u5df2\u65ad\u5f00 code:"+response.code());
                        return false;
                    }
                    // The whole body is read and compared as exact text, with no trimming.
                    String responseBodyString = response.body().string();
                    if ("0".equals(responseBodyString)) {
                        Thread.sleep(1000);
                    } else if ("1".equals(responseBodyString)) {
                        reportStatus(70, "");
                        request = new Request.Builder().url("http://" + serverAddress + ":" + port + "/transformdone").build();
                        call = httpClient.newCall(request);
                        response = call.execute();
                        reportStatus(90, "");
                        break;
                    } else {
                        reportStatus(0, "\u4e0a\u4f20\u5931\u8d25");
                        return false;
                    }
                }
            } else {
                return false;
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return false;
    }
}
