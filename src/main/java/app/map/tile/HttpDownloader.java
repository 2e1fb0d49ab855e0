/*
 * Fetches a URL with one shared OkHttp client (10 s connect timeout, 20 s read timeout) and the
 * static header fields, returning the body bytes or null.
 */
package app.map.tile;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 瓦片的网络下载，请求头取自应用配置
 */
public class HttpDownloader {

    public static String userAgent = "Mozilla/5.0 (Linux; Android) Mapzone";
    public static String referer = "";
    /** 加载影像时使用的Referer，为空时使用referer */
    public static String loadedImageReferer = "";

    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();

    /**
     * @return 下载的内容；请求失败时返回null
     */
    public static byte[] download(String url) {
        // loadedImageReferer is used when it is non-empty. Otherwise referer is used, and no
        // Referer header is sent if that is empty too.
        String ref = loadedImageReferer == null || loadedImageReferer.length() == 0 ? referer : loadedImageReferer;
        Request.Builder builder = new Request.Builder().url(url).addHeader("User-Agent", userAgent);
        if (ref != null && ref.length() > 0) {
            builder.addHeader("Referer", ref);
        }
        // execute blocks the calling thread until a response arrives or a timeout hits.
        // try-with-resources closes the response, and a non-2xx status, a missing body or an I/O
        // error yields null.
        try (Response response = client.newCall(builder.build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                return null;
            }
            return response.body().bytes();
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }
}
