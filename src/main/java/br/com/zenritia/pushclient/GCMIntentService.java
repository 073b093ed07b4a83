/*
 * Push intents arrive through runIntentInService, which takes a shared partial wake lock and
 * starts the named service. The IntentService then runs onHandleIntent on its worker thread, one
 * intent at a time, and releases the lock when it is done. Registration ids are kept in the
 * private "pushclient" preferences. Message payloads become notifications that open the launch
 * activity with the payload as extras.
 */
package br.com.zenritia.pushclient;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import com.valmelix.logger.Logger;

/**
 * Handles the push intents GCMBroadcastReceiver hands over, holding a wake lock from the hand-over
 * until the intent is handled: a registration answer keeps or drops the registration id, a message
 * is shown as a notification that opens the app.
 */
public class GCMIntentService extends IntentService {
    private static final String TAG = "GCMIntentService";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String PREFS = "pushclient";
    static final String CHANNEL = "pushclient";
    /**
     * The timed acquire lets the lock lapse after 60 seconds even if the service never gets to
     * release it.
     */
    private static final long WAKE_LOCK_TIMEOUT_MS = 60_000;
    /**
     * Created on first use and shared by every call; each acquire in runIntentInService is matched
     * by one releaseWakeLock, both under the class monitor.
     */
    private static PowerManager.WakeLock wakeLock;

    public GCMIntentService() {
        super(TAG);
    }

    /** Takes the wake lock and starts the service named by component with the push intent. */
    static void runIntentInService(Context context, Intent intent, ComponentName component) {
        synchronized (GCMIntentService.class) {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pushclient:" + TAG);
            }
            wakeLock.acquire(WAKE_LOCK_TIMEOUT_MS);
        }
        intent.setComponent(component);
        // startService returns null when no matching service exists; releasing the lock here keeps
        // it from being held until the timeout.
        if (context.startService(intent) == null) {
            Logger.e(TAG, "Push service not found: " + component);
            releaseWakeLock();
        }
    }

    private static void releaseWakeLock() {
        synchronized (GCMIntentService.class) {
            // The timeout may already have released the lock, and releasing a lock that isn't held
            // throws, hence the isHeld check.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String action = intent == null ? null : intent.getAction();
            if (ACTION_REGISTRATION.equals(action)) {
                onRegistration(intent);
            } else if (ACTION_RECEIVE.equals(action)) {
                onMessage(intent);
            } else {
                Logger.w(TAG, "Unexpected push intent: " + action);
            }
        } finally {
            // Runs even when handling throws, so every handed-over intent gives back its hold on
            // the lock.
            releaseWakeLock();
        }
    }

    private void onRegistration(Intent intent) {
        String id = intent.getStringExtra("registration_id");
        // An id means success, and an "unregistered" extra means the stored id is dropped;
        // anything else is a failure, with the cause in "error".
        if (id != null) {
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("registration_id", id).apply();
        } else if (intent.getStringExtra("unregistered") != null) {
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().remove("registration_id").apply();
        } else {
            Logger.e(TAG, "Registration failed: " + intent.getStringExtra("error"));
        }
    }

    /** Shows the message ("message" or "alert", titled by "title" or the app's label). */
    void onMessage(Intent intent) {
        Bundle extras = intent.getExtras();
        // A "deleted_messages" notice carries no payload, so nothing is shown.
        if (extras == null || "deleted_messages".equals(extras.getString("message_type"))) {
            Logger.i(TAG, "Push without content");
            return;
        }
        String text = extras.getString("message", extras.getString("alert"));
        if (text == null) {
            Logger.i(TAG, "Push without message text");
            return;
        }
        String title = extras.getString("title", getApplicationInfo().loadLabel(getPackageManager()).toString());
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and above a notification needs a channel; creating it again with the same
            // id for each message is allowed.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, title, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(this, CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(getApplicationInfo().icon).setContentTitle(title).setContentText(text).setAutoCancel(true);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            // With FLAG_UPDATE_CURRENT and request code 0, every message reuses one pending
            // intent, whose extras are replaced by those of the latest push.
            launch.putExtras(extras);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // The id comes from the text, so a push that repeats earlier text replaces that
        // notification, while pushes with different texts stack.
        nm.notify(text.hashCode(), builder.build());
    }
}
