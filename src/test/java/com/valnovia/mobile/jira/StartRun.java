package com.valnovia.mobile.jira;

import android.app.Activity;

import com.valmelix.logger.Logger;
import com.valmelix.testing.GrantedLicence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start as the device runs it, LockSmith installed: Robolectric creates the manifest's
 * application and launches the launcher activity. Prints the app's log and what became of the
 * activity. Run: mvn -B -q test -Dtest=StartRun
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartRun {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        GrantedLicence.installLockSmith();
        Activity a = Robolectric.buildActivity(MobileForJiraActivity.class).setup().get();
        Logger.flushLogs();
        System.out.println("== launcher activity " + a.getClass().getSimpleName() + ": " + (a.isFinishing() ? "finishing" : "running"));
    }
}
