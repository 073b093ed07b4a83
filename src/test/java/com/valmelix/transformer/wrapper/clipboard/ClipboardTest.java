/*
 * Tests the clipboard wrappers against the app-config policy. The MI_CLIPBOARD_MODE and
 * MI_CLIPBOARD_MARKER values written by policy() decide whether ClipboardManagerWrapper,
 * SemClipboardWrapper and SamsungClipboardExWrapper share the system clipboard, write
 * ClipboardHelper.MARKER_TEXT there, or keep the clip only in the app. ClipApp's base context
 * returns the vendor services only after a test fills its sem or ex field. tearDown clears the
 * wrappers' static instances, the receiver flag, the listener list and ClipboardHelper's in-app
 * clip, so each test starts with no cached wrapper and no clip.
 */
package com.valmelix.transformer.wrapper.clipboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.sec.clipboard.ClipboardExManager;
import android.sec.clipboard.data.ClipboardData;
import android.sec.clipboard.data.list.ClipboardDataHTMLFragment;
import android.sec.clipboard.data.list.ClipboardDataIntent;
import android.sec.clipboard.data.list.ClipboardDataText;
import android.sec.clipboard.data.list.ClipboardDataUri;
import android.text.SpannableString;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import com.samsung.android.content.clipboard.SemClipboardManager;
import com.samsung.android.content.clipboard.data.SemClipData;
import com.samsung.android.content.clipboard.data.SemHtmlClipData;
import com.samsung.android.content.clipboard.data.SemIntentClipData;
import com.samsung.android.content.clipboard.data.SemTextClipData;
import com.samsung.android.content.clipboard.data.SemUriClipData;
import com.valmelix.locksmith.AppConfigCache;
import com.valmelix.locksmith.LockSmithSettings;
import com.valmelix.testing.GrantedLicence;
import com.valmelix.transformer.wrapper.FPBasicApplication;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = ClipboardTest.ClipApp.class)
public class ClipboardTest {

    /** An app using the wrapper; on a "Samsung device" its base context has the Samsung services. */
    public static class ClipApp extends FPBasicApplication {
        /**
         * Both are null until a test sets them, and the base context then returns null for that
         * service name.
         */
        SemClipboardManager sem;
        ClipboardExManager ex;

        @Override
        public void attachBaseContext(Context base) {
            super.attachBaseContext(new ContextWrapper(base) {
                @Override
                public Object getSystemService(String name) {
                    // Only "semclipboard" and "clipboardEx" are intercepted; every other name goes
                    // to the real base context.
                    return "semclipboard".equals(name) ? sem : "clipboardEx".equals(name) ? ex : super.getSystemService(name);
                }
            });
        }
    }

    private ClipApp app;
    private ClipboardManager cm;

    @Before
    public void setUp() {
        app = (ClipApp) GrantedLicence.grant();
        // The allow-mode test shows this is a ClipboardManagerWrapper.
        cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @After
    public void tearDown() {
        // Undoes the property the listener test sets.
        System.clearProperty("robolectric.validateReceiverExportFlags");
        // Wrappers are cached in static instance fields; clearing them makes the next test's
        // ClipApp create fresh ones.
        for (Class<?> c : new Class<?>[] {ClipboardManagerWrapper.class, SemClipboardWrapper.class, SamsungClipboardExWrapper.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        ReflectionHelpers.setStaticField(ClipboardManagerWrapper.class, "receiverRegistered", false);
        // The static listener list would otherwise carry listeners into later tests.
        ReflectionHelpers.<ArrayList<?>>getStaticField(ClipboardManagerWrapper.class, "listeners").clear();
        ClipboardHelper.getInstance().setInAppClipData(null);
        ClipboardHelper.getInstance().clearAppClipData();
        GrantedLicence.reset();
    }

    /** LockSmith's app config for this app, as the next read sees it. */
    private void policy(String mode, boolean marker) {
        // Keys take the form "appconfig.<package>.MI_CLIPBOARD_MODE"; refresh() makes the next
        // config read see the new values.
        String prefix = "appconfig." + app.getPackageName() + ".";
        LockSmithSettings.put(prefix + "MI_CLIPBOARD_MODE", mode);
        LockSmithSettings.put(prefix + "MI_CLIPBOARD_MARKER", String.valueOf(marker));
        AppConfigCache.refresh();
    }

    private ClipboardManager system() {
        // Goes through the base context, so it reaches the system clipboard without the wrapper.
        return (ClipboardManager) app.getBaseContext().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    private static String text(ClipData clip) {
        // Returns null when there is no clip; otherwise the first item's text as a String, which
        // is "null" if that item has no text.
        return clip == null ? null : String.valueOf(clip.getItemAt(0).getText());
    }

    private static String text(SemClipData clip) {
        // Assumes a text clip; any other clip kind fails the cast.
        return String.valueOf(((SemTextClipData) clip).getText());
    }

    private static SemTextClipData semText(CharSequence s) {
        SemTextClipData d = new SemTextClipData();
        d.setText(s);
        return d;
    }

    private static ClipboardDataText exText(String s) {
        ClipboardDataText d = new ClipboardDataText();
        // ClipboardDataText uses capitalised SetText/GetText.
        d.SetText(s);
        return d;
    }

    @Test
    public void allowModeSharesTheSystemClipboard() {
        policy("allow", true);
        assertTrue(cm instanceof ClipboardManagerWrapper);
        // In allow mode, writes reach the system clipboard and reads return what the system holds.
        cm.setPrimaryClip(ClipData.newPlainText("l", "mine"));
        assertEquals("mine", text(system().getPrimaryClip()));
        system().setPrimaryClip(ClipData.newPlainText(null, "theirs"));
        assertEquals("theirs", text(cm.getPrimaryClip()));
        assertEquals("theirs", cm.getText().toString());
    }

    @Test
    public void protectedModesKeepTheClipInTheApp() {
        // Both protected modes are expected to behave the same in every step below.
        for (String mode : new String[] {"inappconnect", "appconnect"}) {
            policy(mode, true);
            cm.setPrimaryClip(ClipData.newPlainText(null, "secret " + mode));
            // With the marker on, the system clipboard gets MARKER_TEXT while the app reads its
            // own text. A clip later set outside the app replaces the in-app one on the next read.
            assertEquals(ClipboardHelper.MARKER_TEXT, text(system().getPrimaryClip()));
            assertEquals("secret " + mode, text(cm.getPrimaryClip()));
            assertEquals("text/plain", cm.getPrimaryClipDescription().getMimeType(0));
            system().setPrimaryClip(ClipData.newPlainText(null, "theirs"));
            assertEquals("theirs", text(cm.getPrimaryClip()));

            // Without the marker the system clipboard is neither written nor read.
            policy(mode, false);
            cm.setText("hidden");
            assertEquals("theirs", text(system().getPrimaryClip()));
            assertEquals("hidden", cm.getText().toString());
            // Clearing removes only the in-app clip: the system's "theirs" stays, yet
            // hasPrimaryClip and hasText report nothing.
            cm.clearPrimaryClip();
            assertFalse(cm.hasPrimaryClip());
            assertFalse(cm.hasText());
            assertEquals("theirs", text(system().getPrimaryClip()));
        }
        // An unknown mode in the config falls back to the safe default.
        policy("everything", false);
        // "everything" is not a known mode, and the parsed config reports inappconnect.
        assertEquals(ClipboardHelper.ClipboardMode.inappconnect, ClipboardHelper.getConfig().mode);
    }

    @Test
    public void listenersFireOncePerChangeAndOnTheBroadcast() {
        System.setProperty("robolectric.validateReceiverExportFlags", "true"); // as Android 14+ checks
        int[] calls = {0};
        ClipboardManager.OnPrimaryClipChangedListener listener = () -> calls[0]++;
        // Registered before any policy is set; every later count is cumulative.
        cm.addPrimaryClipChangedListener(listener);
        policy("allow", true);
        cm.setPrimaryClip(ClipData.newPlainText(null, "a"));
        // Exactly one call, even though the write also reached the system clipboard.
        assertEquals(1, calls[0]);
        policy("inappconnect", true);
        cm.setPrimaryClip(ClipData.newPlainText(null, "b"));
        cm.clearPrimaryClip();
        // In a protected mode the set and the clear fire once each: 1 + 2 = 3.
        assertEquals(3, calls[0]);

        // The permission is granted before the broadcast is sent; the broadcast then adds exactly
        // one call.
        shadowOf(app).grantPermissions("com.valmelix.locksmith.permission.ACCESS_KEY");
        app.sendBroadcast(new Intent("com.valmelix.locksmith.CLIPBOARD_CHANGED"));
        // Broadcast receivers run on the main looper, so it is idled before counting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, calls[0]);

        cm.removePrimaryClipChangedListener(listener);
        cm.setPrimaryClip(ClipData.newPlainText(null, "c"));
        // After removal, a set no longer calls the listener.
        assertEquals(4, calls[0]);

        // A listener may remove itself from inside its callback.
        cm.addPrimaryClipChangedListener(new ClipboardManager.OnPrimaryClipChangedListener() {
            @Override
            public void onPrimaryClipChanged() {
                calls[0]++;
                cm.removePrimaryClipChangedListener(this);
            }
        });
        cm.setPrimaryClip(ClipData.newPlainText(null, "d"));
        cm.setPrimaryClip(ClipData.newPlainText(null, "e"));
        // The first set adds one call, and the listener removes itself during that callback; the
        // second set adds none, so 4 + 1 = 5.
        assertEquals(5, calls[0]);
    }

    @Test
    public void samsungWrappersKeepTheRulesAndConvert() throws Exception {
        // With the sem field still null, no wrapper is created and null comes back.
        assertNull(app.getSystemService("semclipboard")); // no Samsung service: no wrapper
        app.sem = new SemClipboardManager();
        app.ex = new ClipboardExManager(app);
        // Once the fields are set, the app returns wrappers around the managers it was given.
        SemClipboardWrapper sem = (SemClipboardWrapper) app.getSystemService("semclipboard");
        SamsungClipboardExWrapper ex = (SamsungClipboardExWrapper) app.getSystemService("clipboardEx");

        policy("allow", true);
        sem.addClip(app, semText("s1"), null);
        assertEquals("s1", text(app.sem.getLatestClip(0)));
        ex.setData(app, exText("e1"));
        assertEquals("e1", ((ClipboardDataText) app.ex.getData(2)).GetText());

        policy("inappconnect", true);
        sem.addClip(app, semText("s2"), null);
        // In a protected mode the underlying service holds only the marker.
        assertEquals(ClipboardHelper.MARKER_TEXT, text(app.sem.getLatestClip(0)));
        // When the marker appears on the real service, the wrapper reads the in-app "s2" back and
        // reports a count of 1.
        app.sem.addClip(app, semText(new SpannableString(ClipboardHelper.MARKER_TEXT)), null);
        assertEquals("s2", text(sem.getLatestClip(0)));
        assertEquals(1, sem.getCount());
        // A foreign clip on the real service is passed through unchanged.
        app.sem.addClip(app, semText("theirs"), null);
        assertEquals("theirs", text(sem.getLatestClip(0)));
        ex.setData(app, exText("e2"));
        // The ClipboardEx wrapper follows the same rule: the marker goes to the service, the real
        // text stays in the app.
        assertEquals(ClipboardHelper.MARKER_TEXT, ((ClipboardDataText) app.ex.getData(2)).GetText());
        assertEquals("e2", ((ClipboardDataText) ex.getData(2)).GetText());
        assertTrue(ex.hasDataOf(5));

        // One slot: what the ClipboardEx wrapper takes, the others paste, for each format.
        policy("appconnect", false);
        ClipboardDataHTMLFragment html = new ClipboardDataHTMLFragment();
        html.SetHTMLFragment("<b>bold</b>");
        ClipboardDataUri uri = new ClipboardDataUri();
        uri.SetUri(Uri.parse("content://x/1"));
        ClipboardDataIntent intent = new ClipboardDataIntent();
        intent.SetIntent(new Intent("some.ACTION"));
        // With appconnect and no marker, each format set through ex is read back the same way from
        // cm, sem and ex.
        ex.setData(app, exText("plain"));
        assertEquals("plain", text(cm.getPrimaryClip()));
        assertEquals("plain", text(sem.getLatestClip(0)));
        ex.setData(app, html);
        assertEquals("<b>bold</b>", cm.getPrimaryClip().getItemAt(0).getHtmlText());
        // The HTML clip read as text through ex comes back without tags: "<b>bold</b>" gives
        // "bold".
        assertEquals("bold", ((ClipboardDataText) ex.getData(app, 2)).GetText().toString()); // text wins over HTML
        ex.setData(app, uri);
        assertEquals(Uri.parse("content://x/1"), cm.getPrimaryClip().getItemAt(0).getUri());
        assertEquals(Uri.parse("content://x/1"), ((ClipboardDataUri) ex.getData(5)).GetUri());
        assertEquals(Uri.parse("content://x/1"), ((SemUriClipData) sem.getLatestClip(0)).getUri());
        ex.setData(app, intent);
        assertEquals("some.ACTION", cm.getPrimaryClip().getItemAt(0).getIntent().getAction());
        assertEquals("some.ACTION", ((ClipboardDataIntent) ex.getData(6)).GetIntent().getAction());
        assertEquals("some.ACTION", ((SemIntentClipData) sem.getLatestClip(0)).getIntent().getAction());
        ClipboardData[] pasted = new ClipboardData[1];
        // The callback form returns true and hands over the intent data.
        assertTrue(ex.getData(app, 6, d -> pasted[0] = d));
        assertTrue(pasted[0] instanceof ClipboardDataIntent);

        // And back: what Sem takes, ClipboardManager pastes (HTML as its text).
        SemHtmlClipData semHtml = new SemHtmlClipData();
        semHtml.setHtml("<i>slanted</i>");
        sem.addClip(app, semHtml, null);
        // Compared after trim(), so whitespace around the HTML-to-text result is not asserted.
        assertEquals("slanted", text(cm.getPrimaryClip()).trim());
        // Only the latest clip is kept in the ClipboardEx list.
        assertEquals(1, ex.getDataListSize());
        // A second lookup returns the cached wrapper instance.
        assertSame(sem, app.getSystemService("semclipboard"));
    }

    @Test
    public void guardedWindowHidesItsTextUnlessAllowed() {
        policy("inappconnect", true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog dialog = new Dialog(activity);
        AccessibilityWrappers.showGuardedDialog(dialog);
        View decor = dialog.getWindow().getDecorView();
        // In a protected mode, the decor's populate call returns false and its node text is the
        // empty string.
        assertFalse(decor.dispatchPopulateAccessibilityEvent(AccessibilityEvent.obtain()));
        assertEquals("", decor.createAccessibilityNodeInfo().getText().toString());

        policy("allow", true); // the decision is kept for 30 s
        assertEquals("", decor.createAccessibilityNodeInfo().getText().toString());
        // After the 30 s window the decision is made again under allow, and the node has no text
        // at all (null, not "").
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        assertNull(decor.createAccessibilityNodeInfo().getText());
    }

    @Test
    public void guardedWindowKeepsItsChildViewsEventsUnlessAllowed() {
        policy("inappconnect", true);
        Dialog dialog = new Dialog(Robolectric.buildActivity(Activity.class).setup().get());
        TextView child = new TextView(dialog.getContext());
        child.setText("secret");
        dialog.setContentView(child);
        AccessibilityWrappers.showGuardedDialog(dialog);
        AccessibilityManager am = (AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE);
        shadowOf(am).setEnabled(true);
        // With accessibility enabled, the child's focus event is not sent while the policy is
        // protected.
        child.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        assertTrue(shadowOf(am).getSentAccessibilityEvents().isEmpty());

        policy("allow", true);
        // Past the 30 s window under allow, the child's event is sent carrying its "secret" text.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        child.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        assertEquals("[secret]", shadowOf(am).getSentAccessibilityEvents().get(0).getText().toString());
    }
}
