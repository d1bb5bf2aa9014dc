package ir.veltero.app;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import ir.veltero.app.Global.Config;

/** Online support: the support page in a WebView. */
public class SupportActivity extends AppCompatActivity {
    WebView webview_support;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);

        MainActivity.changeStatusBarColor(this, getWindow());

        webview_support = findViewById(R.id.webview_support);
        webview_support.getSettings().setJavaScriptEnabled(true);
        webview_support.getSettings().setDomStorageEnabled(true);
        // Links stay inside the page instead of opening a browser
        webview_support.setWebViewClient(new WebViewClient());
        webview_support.loadUrl(Config.BASE_URL + "support/");
    }
}
