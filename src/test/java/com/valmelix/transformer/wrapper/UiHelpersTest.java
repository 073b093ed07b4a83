/*
 * Robolectric tests for static helpers used in place of framework calls: WebViewHelper loads and
 * client installation, WindowFlags and ScreenUtils, LauncherAppsWrapper, ProxyBitmapDrawable with
 * StaticWrappers.openFileOutput, and ExceptionHandlerWrappers. setUp grants a licence through
 * GrantedLicence.grant, which the window-flag test relies on for
 * LockSmithWrapper.isAccessAllowed() to be true until it resets it itself. Results are read back
 * through the Robolectric shadows of WebView, Application, SystemClock, Process and Log, and
 * through ReflectionHelpers for private static fields.
 */
package com.valmelix.transformer.wrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherActivityInfoInternal;
import android.content.pm.LauncherApps;
import android.net.Uri;
import android.os.Process;
import android.os.SystemClock;
import android.os.UserHandle;
import android.provider.Browser;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valmelix.locksmith.KeyManager;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.logger.FPExceptionHandler;
import com.valmelix.testing.GrantedLicence;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import unnamed.WebViewControl;

/** WebView, window flag, launcher-apps, drawable and crash helpers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UiHelpersTest {
    private Application app;
    private Activity activity;

    @Before
    public void setUp() {
        app = GrantedLicence.grant();
        // A fully set-up activity, used as the context for views and as the owner of the window
        // whose flags are tested.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        GrantedLicence.reset();
    }

    /** A view the app hands in: its plain loads come back to the helper, so the helper calls the direct ones. */
    public static class ControlView extends WebView implements WebViewControl {
        /**
         * Records each direct call as "kind argument", so the test can check which direct methods
         * the helper used and in what order. The mime type, encoding, history and header arguments
         * are not recorded.
         */
        final List<String> direct = new ArrayList<>();

        public ControlView(Context c) {
            super(c);
        }

        @Override
        public void loadDataDirect(String data, String mimeType, String encoding) {
            direct.add("data " + data);
        }

        @Override
        public void setWebViewClientDirect(WebViewClient client) {
            // Records the client's simple class name; the test expects DelegatingWebViewClient.
            direct.add("client " + client.getClass().getSimpleName());
        }

        @Override
        public void loadDataWithBaseURLDirect(String url, String data, String mimeType, String encoding, String history) {
            direct.add("base " + url);
        }

        @Override
        public void loadUrlDirect(String url, Map mapping) {
            direct.add("url " + url);
        }
    }

    private static String asset(String uri) {
        // Computes the expected rewritten form through AssetContentProvider.encodeUri, so the
        // assertions do not depend on the encoded format itself.
        return AssetContentProvider.encodeUri(Uri.parse(uri)).toString();
    }

    // The build's flags: USE_VFS on, so file: URLs stay.
    @Test
    public void webViewLoadsAreRewrittenAndTheAppsClientGetsTheCalls() {
        WebView view = new WebView(activity);
        // With USE_VFS on, the content: URI in the double-quoted src is rewritten, while the file:
        // URI in the single-quoted src is left exactly as written.
        WebViewHelper.loadData(view, "<img src=\"content://media/x/1\"><img src='file:/sdcard/a.png'>", "text/html", null);
        assertEquals("<img src=\"" + asset("content://media/x/1") + "\"><img src='file:/sdcard/a.png'>",
                shadowOf(view).getLastLoadData().data);
        WebViewHelper.loadUrl(view, "content://media/x/1");
        assertEquals(asset("content://media/x/1"), shadowOf(view).getLastLoadedUrl());
        // A file: URL passed to loadUrl is loaded unchanged in this configuration.
        WebViewHelper.loadUrl(view, "file:///sdcard/a.png");
        assertEquals("file:///sdcard/a.png", shadowOf(view).getLastLoadedUrl());

        // The loads above have already installed a DelegatingWebViewClient on the plain view.
        WebViewClient installed = shadowOf(view).getWebViewClient();
        assertTrue(installed instanceof WebViewHelper.DelegatingWebViewClient);
        List<String> calls = new ArrayList<>();
        // dispatchSetWebViewClient must not replace the installed delegate (see assertSame below);
        // the app's client instead receives the callbacks the delegate passes on.
        WebViewHelper.dispatchSetWebViewClient(view, new WebViewClient() {
            @Override
            public void onPageFinished(WebView v, String url) {
                calls.add("finished " + url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
                calls.add("override " + request.getUrl());
                return true;
            }

            @Override
            public void onReceivedHttpError(WebView v, WebResourceRequest request, WebResourceResponse response) {
                calls.add("http " + response.getStatusCode());
            }

            @Override
            public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail detail) {
                calls.add("gone");
                return true;
            }
        });
        assertSame(installed, shadowOf(view).getWebViewClient());
        installed.onPageFinished(view, "https://p/");
        // The app client's true return value comes back through the delegate.
        assertTrue(installed.shouldOverrideUrlLoading(view, request("https://example.org/a")));
        installed.onReceivedHttpError(view, request("https://example.org/c"), new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        // A null detail is passed straight through to the app client, whose true is returned.
        assertTrue(installed.onRenderProcessGone(view, null)); // handled by the app, so the app lives on
        // All four callbacks reached the app client, once each and in call order.
        assertEquals(Arrays.asList("finished https://p/", "override https://example.org/a", "http 404", "gone"), calls);

        ControlView control = new ControlView(activity);
        // For a WebViewControl view the helper uses the direct methods. The expected list shows
        // the client is set once, before the first load, and not again for the second load.
        WebViewHelper.loadUrl(control, "content://media/x/2");
        WebViewHelper.loadDataWithBaseURL(control, "https://b/", "<p>", "text/html", null, null);
        assertEquals(Arrays.asList("client DelegatingWebViewClient", "url " + asset("content://media/x/2"), "base https://b/"),
                control.direct);
    }

    /**
     * A GET, main-frame request with a gesture and no headers; the app client here reads only its
     * URL.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    @Test
    public void linkWithoutAppClientOpensOutsideForThisApp() {
        WebView view = new WebView(activity);
        // No app client is given, so the helper's own client handles links.
        WebViewHelper.ensureClientInstalled(view);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // The String overload with an empty URL returns false, leaving the load to the WebView.
        assertFalse(client.shouldOverrideUrlLoading(view, ""));
        // For a real URL the client returns true and starts an ACTION_VIEW intent for it instead
        // of loading it in the view.
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://example.org/b")));
        Intent out = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://example.org/b", out.getDataString());
        assertEquals(app.getPackageName(), out.getStringExtra(Browser.EXTRA_APPLICATION_ID));
    }

    private static boolean secure(Window w) {
        return (w.getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    private static long keyManagerLastActivity() {
        // Reads KeyManager's private static lastActivity; each check compares it with the current
        // elapsedRealtime.
        return ReflectionHelpers.getStaticField(KeyManager.class, "lastActivity");
    }

    @Test
    public void secureFlagStaysWhileAccessIsAllowedAndKeepScreenOnReachesTheKeyManager() {
        Window w = activity.getWindow();
        // Holds because setUp granted the licence.
        assertTrue(LockSmithWrapper.isAccessAllowed());
        // Advancing the clock gives the next stamp a value no earlier call could have written, so
        // equality proves this call updated lastActivity.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        WindowFlags.addWindowFlags(w, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // FLAG_SECURE is present even though only KEEP_SCREEN_ON was requested.
        assertTrue(secure(w));
        assertEquals(SystemClock.elapsedRealtime(), keyManagerLastActivity());
        // While access is allowed, neither clearing FLAG_SECURE directly nor clearing it through
        // setWindowFlags' mask removes it; KEEP_SCREEN_ON is cleared normally.
        WindowFlags.clearWindowFlags(w, WindowManager.LayoutParams.FLAG_SECURE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowFlags.setWindowFlags(w, 0, WindowManager.LayoutParams.FLAG_SECURE);
        assertTrue(secure(w));
        assertEquals(0, w.getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowFlags.addWindowFlags(w, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        // Clearing KEEP_SCREEN_ON through the mask also stamps lastActivity, as checked two lines
        // below.
        WindowFlags.setWindowFlags(w, 0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // cleared through the mask
        assertEquals(0, w.getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(SystemClock.elapsedRealtime(), keyManagerLastActivity());

        View v = new View(activity);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        // Setting keep-screen-on on a plain View stamps lastActivity as well.
        ScreenUtils.setKeepScreenOn(v, true);
        assertTrue(v.getKeepScreenOn());
        assertEquals(SystemClock.elapsedRealtime(), keyManagerLastActivity());

        GrantedLicence.reset(); // no licence, no key: the flag is the app's own
        assertFalse(LockSmithWrapper.isAccessAllowed());
        // Once access is no longer allowed, FLAG_SECURE can be cleared like any other flag.
        WindowFlags.clearWindowFlags(w, WindowManager.LayoutParams.FLAG_SECURE);
        assertFalse(secure(w));
    }

    /** The app's callback, which the wrapper's filter hands the names it passes on to. */
    static class AppCallback extends LauncherApps.Callback {
        /**
         * Each callback is recorded as "event name(s)"; the user handle and the replacing flag are
         * not recorded.
         */
        final List<String> seen = new ArrayList<>();

        public void onPackageRemoved(String name, UserHandle user) { seen.add("removed " + name); }
        public void onPackageAdded(String name, UserHandle user) { seen.add("added " + name); }
        public void onPackageChanged(String name, UserHandle user) { seen.add("changed " + name); }
        public void onPackagesAvailable(String[] names, UserHandle user, boolean replacing) { seen.add("available " + Arrays.asList(names)); }
        public void onPackagesUnavailable(String[] names, UserHandle user, boolean replacing) { seen.add("unavailable " + Arrays.asList(names)); }
    }

    @Test
    public void launcherAppsMapsComponentsAndPassesOnlyVisiblePackages() throws Exception {
        LauncherApps la = app.getSystemService(LauncherApps.class);
        UserHandle user = Process.myUserHandle();
        String pkg = app.getPackageName();
        // Only the real activity is enabled, yet the query for the alias component below answers
        // true.
        shadowOf(la).setActivityEnabled(user, new ComponentName(pkg, pkg + ".MobileForJiraActivity"));
        assertTrue(LauncherAppsWrapper.isActivityEnabled(la, new ComponentName(pkg, pkg + ".MobileForJiraActivityFPAlias"), user));
        // An intent nothing resolves yields null rather than an exception.
        assertNull(LauncherAppsWrapper.resolveActivity(la, new Intent("no.such.ACTION"), user));

        ActivityInfo ai = new ActivityInfo();
        // The package name has a prefix in front of "com.other"; both getComponentName and
        // getApplicationInfo must report it as plain "com.other".
        ai.packageName = "com.examplevendor.0.com.other";
        ai.name = "com.other.Main";
        ai.applicationInfo = new ApplicationInfo();
        ai.applicationInfo.packageName = ai.packageName;
        // LauncherActivityInfo is built through its non-public constructor by reflection, wrapping
        // ai in a LauncherActivityInfoInternal.
        LauncherActivityInfo info = ReflectionHelpers.callConstructor(LauncherActivityInfo.class,
                ClassParameter.from(Context.class, app),
                ClassParameter.from(LauncherActivityInfoInternal.class, new LauncherActivityInfoInternal(ai, null, user)));
        assertEquals(new ComponentName("com.other", "com.other.Main"), LauncherAppsWrapper.getComponentName(info));
        assertEquals("com.other", LauncherAppsWrapper.getApplicationInfo(info).packageName);

        AppCallback appCallback = new AppCallback();
        // Wraps the app callback; the wrapper filters and renames package names before passing
        // calls on.
        LauncherApps.Callback cb = new LauncherAppsWrapper.PackageCallback(appCallback);
        // Per the expected list, the prefixed name arrives as "com.other", "com.foreign" is
        // dropped and "com.valmelix.locksmith" passes unchanged. On the next line, an array left
        // empty after filtering is not forwarded at all.
        cb.onPackagesAvailable(new String[] {"com.examplevendor.0.com.other", "com.foreign", "com.valmelix.locksmith"}, user, false);
        cb.onPackagesAvailable(new String[] {"com.foreign"}, user, false); // dropped
        cb.onPackageAdded("com.foreign", user); // dropped
        cb.onPackageAdded("com.examplevendor.0.com.other", user);
        cb.onPackageChanged("com.valmelix.locksmith", user);
        cb.onPackageRemoved("com.examplevendor.0.com.other", user);
        cb.onPackagesUnavailable(new String[] {"com.valmelix.locksmith"}, user, true);
        assertEquals(Arrays.asList("available [com.other, com.valmelix.locksmith]", "added com.other",
                "changed com.valmelix.locksmith", "removed com.other", "unavailable [com.valmelix.locksmith]"), appCallback.seen);
    }

    @Test
    public void drawableDecodesFromAWrappedFile() throws Exception {
        // A blank 7x5 RGB image, encoded as PNG on the JVM side with ImageIO.
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(7, 5, java.awt.image.BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        // Written through the wrapped openFileOutput, then read from the plain path under
        // getFilesDir(), which shows the file lands there.
        OutputStream out = StaticWrappers.openFileOutput(app, "pic.png", Context.MODE_PRIVATE);
        out.write(png.toByteArray());
        out.close();
        File pic = new File(app.getFilesDir(), "pic.png");
        // Both constructors, with Resources and path-only, must decode the file to its original
        // 7x5 size.
        ProxyBitmapDrawable d = new ProxyBitmapDrawable(app.getResources(), pic.getPath());
        assertNotNull(d.getBitmap());
        assertArrayEquals(new int[] {7, 5}, new int[] {d.getBitmap().getWidth(), d.getBitmap().getHeight()});
        assertEquals(7, new ProxyBitmapDrawable(pic.getPath()).getBitmap().getWidth());
        assertFalse(isOpen(pic)); // the drawables closed what they opened
    }

    private static boolean isOpen(File f) throws IOException {
        String path = f.getCanonicalPath();
        // On Linux, /proc/self/fd lists this JVM's open descriptors as symbolic links to their
        // targets.
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    if (Files.readSymbolicLink(fd).toString().equals(path)) return true;
                } catch (IOException closedMeanwhile) {
                }
            }
        }
        return false;
    }

    @Test
    public void uncaughtExceptionIsLoggedFlushedAndEndsTheProcess() {
        // Saved so the finally block can restore the JVM-wide handler for later tests.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        try {
            List<Throwable> delegated = new ArrayList<>();
            assertNotNull(ExceptionHandlerWrappers.getDefaultHandler());
            Thread.UncaughtExceptionHandler h = (t, e) -> delegated.add(e);
            // The app's handler is stored and returned by getDefaultHandler, while the handler
            // actually installed on the JVM is an FPExceptionHandler.
            ExceptionHandlerWrappers.setDefaultHandler(h);
            assertSame(h, ExceptionHandlerWrappers.getDefaultHandler());
            Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
            assertTrue(installed instanceof FPExceptionHandler);

            // Clears earlier kill records, so wasKilled below reflects only this crash.
            ShadowProcess.clearKilledProcesses();
            // Logged before the crash; the assertion below shows it reached the log by the time
            // the handler returned.
            com.valmelix.logger.Logger.d("UiHelpersTest", "queued before the crash");
            installed.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            assertTrue(ShadowLog.getLogsForTag("FPExceptionHandler").stream().anyMatch(l -> l.msg.startsWith("boom")));
            assertTrue(ShadowLog.getLogsForTag("UiHelpersTest").stream().anyMatch(l -> l.msg.equals("queued before the crash")));
            // ShadowProcess records the kill of this pid instead of ending the test JVM.
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
            assertTrue(delegated.isEmpty()); // ExceptionHandlerWrappers.isEnabled() is false
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
            // Clears FPExceptionHandler's static instance so later tests start without it.
            ReflectionHelpers.setStaticField(FPExceptionHandler.class, "instance", null);
        }
    }
}
