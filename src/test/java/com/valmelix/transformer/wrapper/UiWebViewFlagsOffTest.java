/*
 * Runs WebViewHelper with TransformerLibs.isSupported shadowed to return false, which the first
 * assertion shows leaves JNIUtils.USE_VFS false. instrumentedPackages is needed for Robolectric to
 * apply the shadow to TransformerLibs. With the flag off, file: URLs are rewritten like content:
 * ones, and an image file URL is shown wrapped in a generated HTML page.
 */
package com.valmelix.transformer.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import com.valmelix.locksmith.JNIUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** WebViewHelper with the flags off (USE_VFS false, in this test's own sandbox): file: URLs too. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "com.valmelix.transformer.wrapper.TransformerLibs",
        shadows = UiWebViewFlagsOffTest.NoVfs.class)
public class UiWebViewFlagsOffTest {

    /**
     * Shadow whose isSupported answers false in place of TransformerLibs' own method.
     */
    @Implements(TransformerLibs.class)
    public static class NoVfs {
        @Implementation
        public static boolean isSupported() {
            return false;
        }
    }

    private static String asset(String uri) {
        return AssetContentProvider.encodeUri(Uri.parse(uri)).toString();
    }

    @Test
    public void localImageIsShownInAPageAndFileUrlsAreRewritten() {
        assertFalse(JNIUtils.USE_VFS);
        // Only lowercase "jpg" is mapped, yet the uppercase ".JPG" URL below is still treated as
        // an image.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        WebView view = new WebView(RuntimeEnvironment.getApplication());
        WebViewHelper.loadUrl(view, "file:///sdcard/Pictures/PHOTO.JPG");
        // The image page is loaded with AssetContentProvider.BASE_URI as base, as text/html, and
        // holds a center-fit img whose src is the encoded file URL.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(view).getLastLoadDataWithBaseURL();
        assertEquals(AssetContentProvider.BASE_URI, page.baseUrl);
        assertEquals("text/html", page.mimeType);
        assertTrue(page.data.contains("<img class=\"center-fit\" src=\"" + asset("file:///sdcard/Pictures/PHOTO.JPG") + "\">"));

        // A non-image file URL is loaded directly, in its rewritten form.
        WebViewHelper.loadUrl(view, "file:///sdcard/notes.txt");
        assertEquals(asset("file:///sdcard/notes.txt"), shadowOf(view).getLastLoadedUrl());
        // Inside loaded data, the file: URL in a single-quoted href and the content: URL in a
        // double-quoted src are both rewritten.
        WebViewHelper.loadData(view, "<a href='file:/sdcard/a.pdf'>a</a><img src=\"content://m/1\">", "text/html", null);
        assertEquals("<a href='" + asset("file:/sdcard/a.pdf") + "'>a</a><img src=\"" + asset("content://m/1") + "\">",
                shadowOf(view).getLastLoadData().data);
    }
}
