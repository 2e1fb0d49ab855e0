/*
 * Shows a single web page in a WebView under a title bar, driven by extras set by the newIntent
 * factories. onCreate looks up the title-bar views, then initArgs reads the extras and shows a
 * progress dialog, then initView attaches MyWebViewClient, and finally settings are applied and
 * the url is loaded. The client keeps navigation inside this WebView and dismisses the dialog when
 * a page finishes or fails. Back navigation walks the WebView history before closing the activity.
 */
package cn.dradavo.mapzoneloginmodule;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class WebViewMainActivity extends Activity{

    private WebView webView;//浏览器
    private TextView tvRight,tvTitle;

    private ImageView ivLeft;
    /**
     * Checked for null before every cancel, so a null timer is tolerated on close and destroy.
     */
    private CountDownTimer mTimer;
    private boolean isDownTime = false;
    /**
     * Created and shown in initArgs and dismissed by MyWebViewClient, so initArgs must run before
     * the first page can finish loading.
     */
    private ProgressDialog dialog;
    private String from,url,title;
    private int taskId;
    private int videoTaskId;

    private int articleTaskId;
    /**
     * The fragment argument is stored under the url extra that initArgs reads and onCreate loads;
     * no taskId is put, so initArgs falls back to 0.
     */
    public static Intent newIntent(Context context, String fragment, String title) {
        Intent intent = new Intent(context, WebViewMainActivity.class);
        intent.putExtra("url", fragment);
        intent.putExtra("title", title);
        return intent;
    }
    /**
     * Uses ivLeft and tvTitle, so it must run after onCreate has looked them up. The left image
     * closes the activity directly, without stepping back through WebView history.
     */
    public  void  initArgs(){
        dialog = new ProgressDialog(this);
        dialog.setMessage("努力加载中..");
        dialog.show();
        from = getIntent().getStringExtra("from");
        url = getIntent().getStringExtra("url");
        title = getIntent().getStringExtra("title");
        taskId = getIntent().getIntExtra("taskId",0);
        ivLeft.setVisibility(View.VISIBLE);
        tvTitle.setText(title);
        ivLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               finish();
            }
        });

    }

    /**
     * Must run before onCreate reads webView's settings, otherwise webView is still null there.
     */
    public  void  initView(){
        webView = (WebView) findViewById(R.id.webview);
        webView.setWebViewClient(new MyWebViewClient());
    }

    private class MyWebViewClient extends WebViewClient {
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    view.loadUrl(url);
                } else {
                    view.loadUrl("http://" + url);
                }
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // These settings are reapplied after every finished page; a text zoom of 220 shows
            // text at 220 percent of normal size.
            view.getSettings().setJavaScriptEnabled(true);
            view.getSettings().setUseWideViewPort(true);
            view.getSettings().setLoadWithOverviewMode(true);
            view.getSettings().setDomStorageEnabled(true);
            view.getSettings().setAllowFileAccess(true);
            view.getSettings().setAppCacheEnabled(true);
            view.getSettings().setSupportZoom(true);
            view.getSettings().setTextZoom(220);

            super.onPageFinished(view, url);
            // Ends the loading dialog shown in initArgs once the page is done.
            dialog.dismiss();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.i("WebViewMainActivity","url --> "+ url);
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Hides the loading dialog and shows a poor-network toast, so a failed load does not leave
         * the dialog spinning.
         */
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            dialog.dismiss();
            Toast.makeText(WebViewMainActivity.this, "网络不好，请稍后再试",
                    Toast.LENGTH_SHORT).show();
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    /**
     * Same back behaviour as the back key: step back in history while possible, otherwise finish
     * and cancel the timer; webView is null-checked first.
     */
    public void onClick(View v) {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
            if (mTimer != null) {
                mTimer.cancel();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view);
        ivLeft = (ImageView) findViewById(R.id.iv_left);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvRight = (TextView) findViewById(R.id.tv_right);
        //页面初始化
        initArgs();
        initView();

        // Applied after initView and before loadUrl, so the first page already loads with these
        // settings.
        WebSettings webSettings = webView.getSettings();
        // LOAD_NO_CACHE fetches content from the network instead of using the cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true); //支持js
        webSettings.setUseWideViewPort(true);   //将图片调整到适合webview的大小
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        // 禁止WebView保存密码
        webSettings.setSavePassword(false);

        webView.loadUrl(url);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed: it steps back in WebView history when possible,
        // otherwise finishes the activity; every other key returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();// 返回前一个页面
                return true;
            } else {
                finish();
                if (mTimer != null) {
                    mTimer.cancel();
                }
                return true;


            }
        }
        return false;
    }

    /**
     * Same as the three-argument factory, but also stores taskId for initArgs to read.
     */
    public static Intent newIntent(Context context, String fragment, String title,int taskId) {
        Intent intent = new Intent(context, WebViewMainActivity.class);
        intent.putExtra("url", fragment);
        intent.putExtra("title", title);
        intent.putExtra("taskId", taskId);
        return intent;
    }
}
