package com.galmevia.neighborhoods;

import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * A screen showing one web page, getUrl(). Link loads go to handleUrlLoading and finished pages to
 * handlePageFinished, so subclasses can react to where the page goes.
 */
public abstract class GalmeViaWebViewActivity extends SecondaryActivity {
    protected WebView webView;
    protected ViewGroup webViewPlaceholder;

    protected abstract String getUrl();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webViewPlaceholder = new FrameLayout(this);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                handlePageFinished(view, url);
            }
        });
        webViewPlaceholder.addView(webView);
        setContentView(webViewPlaceholder);
        webView.loadUrl(getUrl());
    }

    /**
     * Returns true when the URL was handled here; the base lets the WebView load it.
     */
    protected boolean handleUrlLoading(WebView view, String url) {
        return false;
    }

    protected void handlePageFinished(WebView view, String url) {
    }
}
