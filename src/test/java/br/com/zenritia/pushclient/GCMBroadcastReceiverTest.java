/*
 * Checks that a push broadcast reaching the app is dropped until the wrapper holds a key, and that
 * afterwards it is passed to GCMIntentService, which posts the title and message as a
 * notification. The push helper sends an ordered broadcast whose final receiver copies the last
 * result code into a shared one-element array, then drains the main looper so every receiver runs
 * before the assertions. The test pushes once with no key and once after unlocking and fetching a
 * key, and tearDown resets the licence for the next test.
 */
package br.com.zenritia.pushclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.valmelix.locksmith.KeyProvider;
import com.valmelix.locksmith.LockSmithSettings;
import com.valmelix.testing.GrantedLicence;
import com.valnovia.mobile.jira.MobileForJiraApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotification;

@RunWith(RobolectricTestRunner.class)
public class GCMBroadcastReceiverTest {
    /**
     * Written by the final receiver; starting at MIN_VALUE means a receiver that never ran cannot
     * pass for a real result code.
     */
    private final int[] result = {Integer.MIN_VALUE};

    @After
    public void tearDown() {
        GrantedLicence.reset();
    }

    private void push(Application app) {
        Intent push = new Intent(GCMIntentService.ACTION_RECEIVE).setPackage(app.getPackageName())
                .addCategory(app.getPackageName()).putExtra("title", "Issue JRA-1").putExtra("message", "assigned to you");
        // The initial code is RESULT_CANCELED, so the final receiver reports CANCELED unless a
        // receiver earlier in the chain sets another code.
        app.sendOrderedBroadcast(push, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = getResultCode();
            }
        }, null, Activity.RESULT_CANCELED, null, null);
        // Ordered broadcasts are delivered through the main looper, so idling it runs every
        // receiver before push returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dropsPushWithoutKeyAndHandsItToTheServiceWithOne() {
        Application app = GrantedLicence.grant(false);
        ((MobileForJiraApplication) app).onCreate();

        push(app);
        assertNull(shadowOf(app).getNextStartedService());
        // With no key, no service is started and the result is still the initial CANCELED.
        assertEquals(Activity.RESULT_CANCELED, result[0]);

        LockSmithSettings.unlock(app.getPackageName());
        KeyProvider.KeyManager.getKey(true);
        push(app);
        Intent started = shadowOf(app).getNextStartedService();
        // Other started services are skipped until the push service's; if none matches, started
        // ends up null and the next assertion fails with a NullPointerException.
        while (started != null && !GCMIntentService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService(); // the wrapper's own services start with the key
        }
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, result[0]);

        // the service shows the message
        Robolectric.buildService(GCMIntentService.class, started).create().get().onHandleIntent(started);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Issue JRA-1", ((ShadowNotification) shadowOf(n)).getContentTitle());
        assertEquals("assigned to you", shadowOf(n).getContentText());
    }
}
