/*
 * Sends HTTP POST requests through OkHttp for the three request types in this package, each of
 * which is also the OkHttp callback that receives its own result. For ProjectRequest and
 * LoginRequest, a request without a file sends its version and param values as form fields; a
 * request with a file posts the file as a zip body and moves those two values into the query
 * string. The post methods share one lazily built client that uses the static timeouts. postFile
 * instead builds a fresh client once setCertificates has installed a socket factory, so
 * setCertificates must run first for its trust store to apply.
 */
package app.net;

import android.util.Log;

import com.calvira.dradavo.util.MzLog;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.tls.OkHostnameVerifier;

public class HttpManager {

    /**
     * Created on the first getInstance call. The constructor is still public, so other instances
     * can exist, each with its own client and certificate state.
     */
    private static HttpManager instance;
    /**
     * Used only by enqueueFile, for the empty body it posts when the callback has no file.
     */
    public final static MediaType PARAM_MEDIA_TYPE = MediaType.parse("application/param; charset=utf-8");
    /**
     * Media type of every file upload body.
     */
    public final static MediaType ZIP_MEDIA_TYPE = MediaType.parse("application/x-zip; charset=utf-8");
    private OkHttpClient client;
    /**
     * Values are in seconds. getClient reads them only when it first builds the shared client, so
     * later changes do not reach that client; postFile reads them each time it builds a
     * certificate client.
     */
    public static int connectTimeout = 30;// 秒
    public static int readTimeout = 30;// 秒
    public static int writeTimeout = 30;// 秒
    /**
     * Set together by setCertificates and null until it succeeds. postFile uses them only when
     * sslSocketFactory is non-null.
     */
    private SSLSocketFactory sslSocketFactory;
    private X509TrustManager trustManager;

    @Deprecated
    public HttpManager() {

    }

    public static HttpManager getInstance() {
        if (instance == null) {
            instance = new HttpManager();
        }
        return instance;
    }

    /**
     * 同步方式访问网络
     *
     * @param request
     */
    public Response executeProject(ProjectRequest request, OkHttpClient client) {
        String url = "";
        Request req = null;
        if (request.getFile() == null) {
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("version", request.getVersion())
                    .add("param", request.getParam());
            FormBody formBody = builder.build();
            url = request.getToken();
            req = new Request.Builder().url(url).post(formBody).build();
        } else {
            RequestBody requestBody = RequestBody.create(ZIP_MEDIA_TYPE, request.getFile());
            url = String.format("%s?%s=%s&%s=%s", request.getToken(), "version", request.getVersion(), "param", request.getParam());
            req = new Request.Builder().url(url).post(requestBody).build();
        }
        Response response = null;
        try {
            // Blocks the calling thread until the response arrives. The caller owns the returned
            // Response and has to close it.
            response = client.newCall(req).execute();
        } catch (IOException e) {
            // An I/O failure is logged and null is returned, so callers must check the result for
            // null.
            e.printStackTrace();
            MzLog.logDebug("网络请求出现异常：url = " + url + "\n" + Log.getStackTraceString(e));
        }
        return response;
    }

    /**
     * Asynchronous: the result goes to the request's own onResponse or onFailure on an OkHttp
     * thread, and 0 is returned at once.
     */
    public int postProject(ProjectRequest request) {
        OkHttpClient client = getClient();
        return enqueueProject(request, client);
    }

    public int enqueueProject(ProjectRequest request, OkHttpClient client) {
        Request req;
        if (request.getFile() == null) {
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("version", request.getVersion())
                    .add("param", request.getParam());
            FormBody formBody = builder.build();
            req = new Request.Builder().url(request.getToken()).post(formBody).build();
        } else {
            RequestBody requestBody = RequestBody.create(ZIP_MEDIA_TYPE, request.getFile());
            String url = String.format("%s?%s=%s&%s=%s", request.getToken(), "version", request.getVersion(), "param", request.getParam());
            req = new Request.Builder().url(url).post(requestBody).build();
        }
        // The request object is the callback, so reply parsing happens in ProjectRequest.
        client.newCall(req).enqueue(request);
        return 0;
    }

    /**
     * synchronized so that concurrent first calls build only one shared client.
     */
    private synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                    .readTimeout(readTimeout, TimeUnit.SECONDS)
                    .writeTimeout(writeTimeout, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }

    public int postLogin(LoginRequest request) {
        OkHttpClient client = getClient();
        return enqueueLogin(request, client);
    }

    /**
     * Same layout as enqueueProject, with LoginRequest fields: getAction gives the version value
     * (always "1"), getUrl gives the JSON param, and getBody gives the endpoint URL.
     */
    public int enqueueLogin(LoginRequest request, OkHttpClient client) {
        Request req;
        if (request.getFile() == null) {
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("version", request.getAction())
                    .add("param", request.getUrl());
            FormBody formBody = builder.build();
            req = new Request.Builder().url(request.getBody()).post(formBody).build();
        } else {
            RequestBody requestBody = RequestBody.create(ZIP_MEDIA_TYPE, request.getFile());
            String url = String.format("%s?%s=%s&%s=%s", request.getBody(), "version", request.getAction(), "param", request.getUrl());
            req = new Request.Builder().url(url).post(requestBody).build();
        }
        client.newCall(req).enqueue(request);
        return 0;
    }

    public int postFile(SplitResponseCallback request) {
        OkHttpClient client;
        // With certificates set, a new client is built on every call, using the custom socket
        // factory and OkHttp's default hostname rules; otherwise the shared client is reused.
        if (sslSocketFactory != null) {
            client = new OkHttpClient.Builder()
                    .sslSocketFactory(sslSocketFactory, trustManager).hostnameVerifier(new HostnameVerifier() {

                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            return OkHostnameVerifier.INSTANCE.verify(hostname, session);// 按默认规则校验主机名
                        }
                    }).connectTimeout(connectTimeout, TimeUnit.SECONDS)
                    .readTimeout(readTimeout, TimeUnit.SECONDS)
                    .writeTimeout(writeTimeout, TimeUnit.SECONDS)
                    .build();
        } else {
            client = getClient();
        }
        return enqueueFile(request, client);
    }

    public int enqueueFile(SplitResponseCallback request, OkHttpClient client) {
        RequestBody requestBody;
        // OkHttp's post needs a non-null body, so an empty one is sent when there is no file. The
        // callback's name is used as the full URL.
        if (request.getFile() == null) {
            requestBody = RequestBody.create(PARAM_MEDIA_TYPE, "");
        } else {
            requestBody = RequestBody.create(ZIP_MEDIA_TYPE, request.getFile());
        }
        Request req = new Request.Builder().url(request.getName()).post(requestBody).build();
        client.newCall(req).enqueue(request);
        return 0;
    }

    /**
     * 设置证书
     *
     * @param ins 证书流
     */
    public void setCertificates(InputStream... ins) {
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null);
            int index = 0;
            // Each stream becomes one certificate entry named by its position ("0", "1", ...) and
            // is closed after it is read.
            for (InputStream in : ins) {
                keyStore.setCertificateEntry(Integer.toString(index++), certificateFactory.generateCertificate(in));
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            SSLContext sslContext = SSLContext.getInstance("TLS");
            String defaultAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(defaultAlgorithm);
            // The factory is initialised from a keystore that holds only these certificates, so
            // the resulting context trusts just them.
            trustManagerFactory.init(keyStore);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            sslContext.init(null, trustManagers, new SecureRandom());
            sslSocketFactory = sslContext.getSocketFactory();
            // The first trust manager is kept because OkHttp's sslSocketFactory builder method
            // needs the matching X509TrustManager along with the factory.
            trustManager = (X509TrustManager) trustManagers[0];
        } catch (Exception e) {
            // Any failure is only printed. If it happens before the factory is assigned, any
            // previous factory stays in use.
            e.printStackTrace();
        }

    }
}
