/*
 * Loads the URL passed as the target extra into a WebView that is built in code, set as the whole
 * content view and given default settings.
 */
package com.quasarix.otoreport;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

// Shows the page named by "target"
public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("target"));
    }
}
