package cn.dradavo.mapzoneloginmodule.util;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 网络请求回调，结果切换到主线程返回
 */
public abstract class MyCallback implements Callback {

    private static Handler handler = new Handler(Looper.getMainLooper());

    public abstract void onResultFailed(IOException e);

    public abstract void onResultSuccess(String result);

    @Override
    public void onFailure(Call call, final IOException e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onResultFailed(e);
            }
        });
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (!response.isSuccessful()) {
            onFailure(call, new IOException("code = " + response.code()));
            return;
        }
        final String result = response.body().string();
        handler.post(new Runnable() {
            @Override
            public void run() {
                onResultSuccess(result);
            }
        });
    }
}
