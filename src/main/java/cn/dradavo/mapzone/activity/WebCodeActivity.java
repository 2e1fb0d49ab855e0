/*
 * Loads a URL passed in the launching intent into a WebView. A menu item opens the same URL in an
 * external app via ACTION_VIEW. The title comes from the static pageTitle, read once when the
 * screen is created. configureWebView runs before loadUrl so the settings and both clients apply
 * from the first page.
 */
package cn.dradavo.mapzone.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.helper2.AppStartup;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MzLog;

public class WebCodeActivity extends MzTitleBarActivity {
    private WebView webView;
    private String url;
    /**
     * Static, so whatever value it holds when the activity is created becomes the title; later
     * changes do not affect an open screen.
     */
    public static String pageTitle = "";

    private void initView() {
        webView = (WebView) findViewById(R.id.web_code_view);
    }

    private void configureWebView() {
        WebSettings settings = webView.getSettings();
        settings.setDefaultTextEncodingName("utf-8");//设置Charset属性
        settings.setJavaScriptCanOpenWindowsAutomatically(true);//允许JS自动打开窗口
        // 支持缩放
        settings.setSupportZoom(true);
        // 调整图片至适合webview大小
        settings.setUseWideViewPort(true);
        // 设置缩放至适合WebView的大小
        settings.setLoadWithOverviewMode(true);
        //使用默认缓存模式
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 启动javascript
        settings.setJavaScriptEnabled(true);
        // DOM storage lets pages that rely on localStorage work alongside the enabled JavaScript.
        settings.setDomStorageEnabled(true);
        // 页面内容来自网络，不访问本地文件
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        //支持插件
        settings.setPluginState(WebSettings.PluginState.ON);
        //单列布局
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // 设置在WebView中都能打开网页
        webView.setWebViewClient(new WebViewClient() {
            // 在WebView中处理超链接
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link in this WebView and returning true keeps navigation inside the
                // screen instead of handing it to another app.
                view.loadUrl(url);
                MzLog.logDebug("扫一扫打开网址：" + url);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // The alert dialog has no button, so the alert is confirmed as soon as it is shown.
                new AlertDialog.Builder(WebCodeActivity.this).setTitle("JS 提示").setMessage(message).create().show();
                result.confirm();

                return true;
            }
        });
    }

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        setContentView(R.layout.web_code_layout);
        setTitle(pageTitle);
        setActionInfo("使用浏览器打开");
        initView();
        MzLog.logDebug("WebCodeActivity，使用浏览器打开");
        // getStringExtra returns null when the extra is absent. The value is used both for the
        // first load and for the external-browser button.
        url = getIntent().getStringExtra(AppStartup.DEFAULT_CODE_KEY);
        configureWebView();
        webView.loadUrl(url);
        addTextMenuItem("使用浏览器打开", new ViewClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(intent);
            }
        });
    }

    @Override
    protected boolean keycodeBack() {
        return false;
    }

}
