/*
 * Provides one lazily created OkHttpClient taken from HttpUtil, plus shortcuts that start Builder
 * requests on it; the first getInstance call fixes the client for all later calls.
 */
package cn.dradavo.mapzoneloginmodule.util;

import com.calvira.dradavo.util.HttpUtil;

import okhttp3.OkHttpClient;

public class OkHttpUtils {

    private static OkHttpClient okHttpClient;

    public static OkHttpClient getInstance() {
        if (okHttpClient == null) {
            okHttpClient = HttpUtil.getClient();
        }
        return okHttpClient;
    }

    public static Builder get() {
        return Builder.get();

    }

    public static Builder post() {
        return Builder.post();
    }

}
