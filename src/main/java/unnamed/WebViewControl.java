package unnamed;

import android.webkit.WebViewClient;

import java.util.Map;

/**
 * Restricted interface for the web view
 */
public interface WebViewControl {
    /**
     * Same as {@link android.webkit.WebView#loadData(String, String, String)}.
     */
    void loadDataDirect(String data, String mimeType, String encoding);

    /**
     * Same as {@link android.webkit.WebView#setWebViewClient(android.webkit.WebViewClient)}.
     */
    void setWebViewClientDirect(WebViewClient client);

    /**
     * Same as {@link android.webkit.WebView#loadDataWithBaseURL(String, String, String, String, String)}.
     */
    void loadDataWithBaseURLDirect(String baseUrl, String data, String mimeType, String encoding, String historyUrl);

    /**
     * Same as {@link android.webkit.WebView#loadUrl(String, java.util.Map)}.
     */
    void loadUrlDirect(String url, Map headers);

}
