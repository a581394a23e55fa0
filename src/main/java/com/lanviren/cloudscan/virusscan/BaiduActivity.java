/*
 * Shows the URI passed as the intent's data in a WebView with JavaScript and zoom controls
 * enabled. A window progress bar follows page loading. Four handlers that take a View argument
 * reload, stop, go back and go forward, so a layout can bind them by name.
 */
package com.lanviren.cloudscan.virusscan;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanviren.cloudscan.R;

public class BaiduActivity extends Activity {
    private WebView baidu;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; otherwise the call throws.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.activity_baidu);
        getActionBar().setDisplayShowHomeEnabled(true);

        setProgressBarVisibility(true);

        Uri uri = this.getIntent().getData();
        baidu=(WebView)findViewById(R.id.baidu);
        baidu.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Loading the link in the same view and returning true keeps navigation inside
                // this activity instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }
        });
        baidu.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int progress)
            {
                // WebView reports progress from 0 to 100, while the window progress bar spans 0 to
                // 10000, so 45 becomes 4500.
                setProgress(progress * 100);
            }
    });
        baidu.getSettings().setJavaScriptEnabled(true);
        baidu.getSettings().setBuiltInZoomControls(true);
        baidu.loadUrl(uri.toString());
    }
    public void reload(View v) {
        baidu.reload();
    }
    public void stop(View v) {
        baidu.stopLoading();
    }
    public void back1(View v) {
        baidu.goBack();
    }
    public void forward(View v) {
        baidu.goForward();
    }
}
