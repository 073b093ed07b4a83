/*
 * Routes WebView loads through this wrapper layer. Each WebView gets one DelegatingWebViewClient,
 * installed once and tracked in a weak map. Any client the app sets later becomes that wrapper's
 * delegate rather than replacing it. Before loading, quoted file:/ and content:/ URLs in URLs and
 * HTML are rewritten through AssetContentProvider.encodeUri; when JNIUtils.USE_VFS is set, only
 * content:/ is rewritten. Local image files are wrapped in a centering page. The dispatch* methods
 * call the *Direct methods on a WebViewControl and the platform methods otherwise. The *NoRewrite
 * variants pass a NativeWebView straight to the platform, and send other views through the
 * rewriting loaders.
 */
package com.valmelix.transformer.wrapper;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.provider.Browser;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.MimeTypeMap;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valmelix.FPIntent;
import com.valmelix.locksmith.JNIUtils;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.logger.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import unnamed.NativeWebView;
import unnamed.WebViewControl;

public final class WebViewHelper {

    /**
     * Weak keys let an entry drop once its WebView is garbage-collected. Every access is
     * synchronized on this map.
     */
    private static final WeakHashMap<WebView, DelegatingWebViewClient> viewClients
            = new WeakHashMap<WebView, DelegatingWebViewClient>();

    /**
     * The literal img_src in the template is replaced by the encoded image URI in loadUrl.
     */
    private static final String IMAGE_PAGE_TEMPLATE =
            "<html>\n" +
            "<head>\n" +
            "    <style>\n" +
            "        * {\n" +
            "            margin: 0;\n" +
            "            padding: 0;\n" +
            "        }\n" +
            "        .imgbox {\n" +
            "            display: grid;\n" +
            "            height: 100%;\n" +
            "        }\n" +
            "        .center-fit {\n" +
            "            max-width: 100%;\n" +
            "            max-height: 100vh;\n" +
            "            margin: auto;\n" +
            "        }\n" +
            "    </style>\n" +
            "</head>\n" +
            "<body>\n" +
            "<div class=\"imgbox\">\n" +
            "    <img class=\"center-fit\" src=\"img_src\">\n" +
            "</div>\n" +
            "</body>\n" +
            "</html>";

    private WebViewHelper() {
    }

    public static void loadUrl(WebView view, String url) {
        loadUrl(view, url,new HashMap<String, String>());
    }

    public static void loadUrl(WebView view, String url, Map<String, String> headers) {

        ensureClientInstalled(view);

        Uri uri = Uri.parse(url);

        // Local image files are shown inside a small HTML page that centers them
        String mimeHtml = null;
        if (!JNIUtils.USE_VFS && ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            String fileName = new FPFile(uri.getPath()).getName();
            int separator = fileName.lastIndexOf('.');
            if (separator >= 0) {
                String ext = fileName.substring(separator + 1).toLowerCase();
                if (ext != null) {
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                    if (mimeType != null && mimeType.startsWith("image")) {
                        mimeHtml = IMAGE_PAGE_TEMPLATE.replace("img_src", AssetContentProvider.encodeUri(Uri.parse(url)).toString());
                    }
                }
            }
        }

        if (mimeHtml != null) {
            dispatchLoadDataWithBaseURL(view, AssetContentProvider.BASE_URI, mimeHtml, "text/html", "UTF-8", null);
        } else {
            // Non-image URLs still go through resolveAssetUrls, so a bare content:/ URL, or a bare
            // file:/ URL when USE_VFS is off, is encoded as a whole.
            dispatchLoadUrl(view, resolveAssetUrls(url), headers);
        }
    }

    public static void loadData (WebView view, String data, String mimeType, String encoding) {
        ensureClientInstalled(view);
        dispatchLoadData(view, resolveAssetUrls(data), mimeType, encoding);
    }

    public static void loadDataWithBaseURL (WebView view, String baseUrl, String data,
                                                   String mimeType, String encoding, String historyUrl) {
        ensureClientInstalled(view);
        dispatchLoadDataWithBaseURL(view, baseUrl, resolveAssetUrls(data), mimeType, encoding, historyUrl);
    }

    public static void ensureClientInstalled(WebView view) {
        synchronized (viewClients) {
            // Installs the wrapper client only the first time a view is seen. Later calls are
            // no-ops, so a delegate set earlier is kept.
            if (!viewClients.containsKey(view)) {
                DelegatingWebViewClient client = new DelegatingWebViewClient();
                viewClients.put(view, client);
                setWebViewClient(view, client);
            }
        }
    }

    /**
     * Returns the smallest index at or after from where any pattern occurs, or -1 if none does.
     * Example: with patterns "\"a" and "'a" over x'a"a, from 0 gives 1.
     */
    public static int indexOfFirstMatch(StringBuilder builder, String[] patterns, int from) {
        int result = -1;
        for (String pattern : patterns) {
            int idx = builder.indexOf(pattern, from);
            if (idx != -1 && (result == -1 || idx < result)) {
                result = idx;
            }
        }
        return result;
    }

    // Rewrites quoted file:/ and content:/ URLs in the given text
    public static String resolveAssetUrls(String string) {

        if (string == null) {
            return string;
        }

        StringBuilder sb = new StringBuilder(string);
        String[] attrPrefixes;
        if (JNIUtils.USE_VFS) {
            attrPrefixes = new String[] { "\"content:/", "'content:/" };
        } else {
            attrPrefixes = new String[] { "\"file:/", "'file:/", "\"content:/", "'content:/" };
        }

        boolean matched = false;
        int start = 0;
        int searchIdx = 0;
        while ((start = indexOfFirstMatch(sb, attrPrefixes, searchIdx)) != -1) {
            // The quote character found at start is used as the closing delimiter, so single- and
            // double-quoted values are each closed by their own kind of quote.
            String stringSep = String.valueOf(sb.charAt(start));
            int end = sb.indexOf(stringSep, start + 1);
            if (end != -1) {
                String url = sb.substring(start + 1, end);
                url = stringSep + AssetContentProvider.encodeUri(Uri.parse(url)) + stringSep;
                // The replacement keeps the quotes, and scanning resumes just past the rewritten
                // text, so an encoded URL is never scanned again. Example: src="file:/x.png" has
                // the text between its quotes replaced by the encoded URI.
                sb.replace(start, end + 1, url);
                matched = true;
                searchIdx = start + url.length();
            } else {
                // An opening quote with no closing one ends the scan, leaving the rest of the text
                // as it was.
                break;
            }
        }

        // When no quoted URL was rewritten, a string that is itself a content:/ URL is encoded as
        // a whole, as is a file:/ URL when USE_VFS is off.
        if (!matched && (string.startsWith("content:/") ||
                !JNIUtils.USE_VFS && string.startsWith("file:/"))) {
            sb = new StringBuilder(AssetContentProvider.encodeUri(Uri.parse(string)).toString());
        }

        return sb.toString();
    }

    public static void setDelegateClient(WebView view, WebViewClient client) {
        synchronized (viewClients) {
            // A view seen for the first time gets the wrapper installed with the delegate already
            // set. Otherwise only the existing wrapper's delegate changes, and the client on the
            // WebView is left alone.
            if (!viewClients.containsKey(view)) {
                DelegatingWebViewClient delegating = new DelegatingWebViewClient();
                viewClients.put(view, delegating);
                delegating.setDelegate(client);
                setWebViewClient(view, delegating);
            } else {
                DelegatingWebViewClient delegating = viewClients.get(view);
                delegating.setDelegate(client);
            }
        }
    }

    public static void dispatchLoadDataWithBaseURL(WebView view, String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        if (view instanceof WebViewControl) {
            ((WebViewControl)view).loadDataWithBaseURLDirect(baseUrl, data, mimeType, encoding, historyUrl);
        } else {
            view.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }
    }

    public static void dispatchLoadData(WebView view, String data, String mimeType, String encoding) {
        if (view instanceof WebViewControl) {
            ((WebViewControl)view).loadDataDirect(data, mimeType, encoding);
        } else {
            view.loadData(data, mimeType, encoding);
        }
    }

    public static void dispatchLoadUrl(WebView view, String url, Map map) {
        if (view instanceof WebViewControl) {
            ((WebViewControl) view).loadUrlDirect(url, map);
        } else {
            view.loadUrl(url, map);
        }
    }

    public static void dispatchLoadUrlNoRewrite(WebView view, String url) {
        // A NativeWebView takes the platform call unchanged. Any other view goes through loadUrl,
        // which installs the wrapper client and rewrites the URL.
        if (view instanceof NativeWebView) {
            view.loadUrl(url);
        } else {
            loadUrl(view, url);
        }
    }

    public static void dispatchLoadDataNoRewrite(WebView view, String data, String mimeType, String encoding) {
        if (view instanceof NativeWebView) {
            view.loadData(data, mimeType, encoding);
        } else {
            loadData(view, data, mimeType, encoding);
        }
    }

    public static void dispatchLoadDataWithBaseURLNoRewrite(WebView view, String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        if (view instanceof NativeWebView) {
            view.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        } else {
            loadDataWithBaseURL(view, baseUrl, data, mimeType, encoding, historyUrl);
        }
    }

    public static void dispatchLoadUrlWithHeadersNoRewrite(WebView view, String url, Map map) {
        if (view instanceof NativeWebView) {
            view.loadUrl(url, map);
        } else {
            loadUrl(view, url, map);
        }
    }

    public static void dispatchSetWebViewClient(WebView view, WebViewClient client) {
        // For views other than NativeWebView, the app's client becomes the delegate instead of
        // replacing the wrapper client.
        if (view instanceof NativeWebView) {
            view.setWebViewClient(client);
        } else {
            setDelegateClient(view, client);
        }
    }

    public static void setWebViewClient(WebView view, WebViewClient client) {
        // A WebViewControl receives the client through setWebViewClientDirect rather than through
        // setWebViewClient.
        if (view instanceof WebViewControl) {
            ((WebViewControl) view).setWebViewClientDirect(client);
        } else {
            view.setWebViewClient(client);
        }
    }

    /**
     * Forwards each overridden callback to the delegate when one is set, and to WebViewClient's
     * default otherwise. The one exception is the String form of shouldOverrideUrlLoading, which
     * opens the URL in another activity when no delegate is set.
     */
    public static class DelegatingWebViewClient extends WebViewClient {

        private WebViewClient delegate;

        public void setDelegate(WebViewClient client) {
            this.delegate = client;
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            if (delegate != null) {
                delegate.doUpdateVisitedHistory(view, url, isReload);
            } else {
                super.doUpdateVisitedHistory(view, url, isReload);
            }
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            if (delegate != null) {
                delegate.onFormResubmission(view, dontResend, resend);
            } else {
                super.onFormResubmission(view, dontResend, resend);
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            if (delegate != null) {
                delegate.onLoadResource(view, url);
            } else {
                super.onLoadResource(view, url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (delegate != null) {
                delegate.onPageFinished(view, url);
            } else {
                super.onPageFinished(view, url);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (delegate != null) {
                delegate.onPageStarted(view, url, favicon);
            } else {
                super.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
            if (delegate != null) {
                delegate.onReceivedClientCertRequest(view, request);
            } else {
                super.onReceivedClientCertRequest(view, request);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (delegate != null) {
                delegate.onReceivedError(view, errorCode, description, failingUrl);
            } else {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            if (delegate != null) {
                delegate.onReceivedHttpAuthRequest(view, handler, host, realm);
            } else {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }
        }

        @Override
        public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
            if (delegate != null) {
                delegate.onReceivedLoginRequest(view, realm, account, args);
            } else {
                super.onReceivedLoginRequest(view, realm, account, args);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            if (delegate != null) {
                delegate.onReceivedSslError(view, handler, error);
            } else {
                super.onReceivedSslError(view, handler, error);
            }
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            if (delegate != null) {
                delegate.onScaleChanged(view, oldScale, newScale);
            } else {
                super.onScaleChanged(view, oldScale, newScale);
            }
        }

        @Override
        public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
            if (delegate != null) {
                delegate.onTooManyRedirects(view, cancelMsg, continueMsg);
            } else {
                super.onTooManyRedirects(view, cancelMsg, continueMsg);
            }
        }

        @Override
        public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
            if (delegate != null) {
                delegate.onUnhandledKeyEvent(view, event);
            } else {
                super.onUnhandledKeyEvent(view, event);
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            if (delegate != null) {
                return delegate.shouldInterceptRequest(view, request);
            } else {
                return super.shouldInterceptRequest(view, request);
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if (delegate != null) {
                return delegate.shouldInterceptRequest(view, url);
            } else {
                return super.shouldInterceptRequest(view, url);
            }
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            if (delegate != null) {
                return delegate.shouldOverrideKeyEvent(view, event);
            } else {
                return super.shouldOverrideKeyEvent(view, event);
            }
        }

        // The platform (API 24+) calls the request forms of these two callbacks; they reach a
        // delegate that overrides only those forms too (WebViewClient's own request forms end in
        // the older forms above and below).
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (delegate != null) {
                return delegate.shouldOverrideUrlLoading(view, request);
            }
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (delegate != null) {
                delegate.onReceivedError(view, request, error);
            } else {
                super.onReceivedError(view, request, error);
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if (delegate != null) {
                delegate.onReceivedHttpError(view, request, errorResponse);
            } else {
                super.onReceivedHttpError(view, request, errorResponse);
            }
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (delegate != null) {
                return delegate.onRenderProcessGone(view, detail);
            }
            return super.onRenderProcessGone(view, detail);
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            if (delegate != null) {
                delegate.onPageCommitVisible(view, url);
            } else {
                super.onPageCommitVisible(view, url);
            }
        }

        @Override
        public void onSafeBrowsingHit(WebView view, WebResourceRequest request, int threatType, SafeBrowsingResponse callback) {
            if (delegate != null) {
                delegate.onSafeBrowsingHit(view, request, threatType, callback);
            } else {
                super.onSafeBrowsingHit(view, request, threatType, callback);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (delegate != null) {
                return delegate.shouldOverrideUrlLoading(view, url);
            }

            // With no delegate, a null or empty URL returns false, so the WebView loads it itself.
            if( url == null || url.length() == 0 ) {
                return false;
            }

            Intent intent = new FPIntent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Tags the view intent with the app's package name as Browser.EXTRA_APPLICATION_ID.
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, LockSmithWrapper.appContext.getPackageName());
            try {
                view.getContext().startActivity(intent);
            } catch (ActivityNotFoundException activityNotFoundException) {
                Logger.printStackTrace(activityNotFoundException);
                // When no activity can take the intent, false hands the URL back to the WebView to
                // load itself.
                return false;
            }

            // True tells the WebView that the URL was handled outside it and should not be loaded.
            return true;
        }
    }
}
