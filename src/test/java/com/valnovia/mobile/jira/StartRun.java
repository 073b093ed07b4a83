package com.valnovia.mobile.jira;

import android.app.Activity;

import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.logger.Logger;
import com.valmelix.testing.GrantedLicence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start as the device runs it, LockSmith installed: Robolectric creates the manifest's
 * application and launches the launcher activity. Prints the app's log and what became of the
 * activity. Run: mvn -B -q test -Dtest=StartRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartRun {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        GrantedLicence.installLockSmith();
        RuntimeEnvironment.getApplication();
        Logger.flushLogs();
        System.out.println("== start: " + RuntimeEnvironment.getApplication().getClass().getName()
                + ", licence " + (LockSmithWrapper.licenseValid ? "granted" : "refused"));
        ActivityController<MobileForJiraActivity> c = Robolectric.buildActivity(MobileForJiraActivity.class).setup();
        Activity a = c.get();
        Logger.flushLogs();
        System.out.println("== launcher activity " + a.getClass().getSimpleName() + ": "
                + (a.isFinishing() ? "finishing" : "running"));
    }
}
