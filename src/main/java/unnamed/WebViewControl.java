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
    void setWebViewClientDirect(WebViewClient beans);

    /**
     * Same as {@link android.webkit.WebView#loadDataWithBaseURL(String, String, String, String, String)}.
     */
    void loadDataWithBaseURLDirect(String url, String data2, String mimeType2, String encoding2, String dataInsteadUrlString);

    /**
     * Same as {@link android.webkit.WebView#loadUrl(String, java.util.Map)}.
     */
    void loadUrlDirect(String url, Map mapping);

}
