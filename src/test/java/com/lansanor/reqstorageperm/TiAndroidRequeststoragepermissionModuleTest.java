/*
 * Checks the storage-permission module's request flow in a Titanium test app. While
 * read-external-storage is denied, requestStoragePermissions asks the activity for it with request
 * code 998, and the activity's result reaches the script callback with success and that code. Once
 * the permission is granted, a second call asks nothing and the callback is not called again.
 */
package com.lansanor.reqstorageperm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.valmelix.testing.GrantedLicence;

import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.titanium.TiTestApp;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class TiAndroidRequeststoragepermissionModuleTest {
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;

    @After
    public void tearDown() {
        GrantedLicence.reset();
    }

    @Test
    public void requestsWithCode998OnlyWithoutThePermissionAndAnswersTheCallback() throws Exception {
        Activity a = TiTestApp.start();
        TiAndroidRequeststoragepermissionModule m = TiTestApp.require("com.lansanor.reqstorageperm");
        // The permission is denied before the first call so that the module takes the request
        // path.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(READ);
        TiTestApp.Callback callback = new TiTestApp.Callback();
        // bound for script code
        assertTrue(m.getClass().getMethod("requestStoragePermissions", KrollFunction.class).isAnnotationPresent(Kroll.method.class));

        m.requestStoragePermissions(callback);
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(998, request.requestCode);
        assertArrayEquals(new String[] {READ}, request.requestedPermissions);
        // Delivers the grant as the user's answer; the code must be 998 for the module to match
        // the result to its request.
        a.onRequestPermissionsResult(998, new String[] {READ}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(true, callback.last().get("success"));
        assertEquals(998, callback.last().get("requestCode"));
        // Exactly one callback call, for the one result delivered.
        assertEquals(1, callback.calls.size());

        // granted: nothing is asked, the callback stays silent
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ);
        // The previous request is kept so that an unchanged object afterwards shows that no new
        // request was made.
        ShadowActivity.PermissionsRequest last = shadowOf(a).getLastRequestedPermission();
        m.requestStoragePermissions(callback);
        assertSame(last, shadowOf(a).getLastRequestedPermission());
        assertEquals(1, callback.calls.size());
    }
}
