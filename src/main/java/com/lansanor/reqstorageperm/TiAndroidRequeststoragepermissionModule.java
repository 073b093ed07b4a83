/*
 * Titanium (Kroll) module that asks the user for read access to external storage.
 * requestStoragePermissions checks the current grant. When the grant is missing, it registers the
 * optional JavaScript callback with TiBaseActivity under a fixed request code, then asks the
 * current activity for the permission, so the result can be routed back to that callback.
 * settingsOpen builds an intent for this app's details page in system settings and starts it
 * through LockSmithWrapper.
 */
package com.lansanor.reqstorageperm;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.valmelix.FPIntent;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.transformer.wrapper.StaticWrappers;

import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.kroll.common.TiConfig;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiBaseActivity;

public class TiAndroidRequeststoragepermissionModule extends KrollModule
{

	// Standard Debugging variables
	private static final String LCAT = "TiAndroidRequeststoragepermissionModule";
	private static final boolean DBG = TiConfig.LOGD;
	/**
	 * The registration and the permission request must use this same code, or the result will not
	 * reach the registered callback.
	 */
	private static final int REQUEST_CODE = 998;

	public TiAndroidRequeststoragepermissionModule()
	{
		super();
	}

	public static void onAppCreate(TiApplication app)
	{
		Log.d(LCAT, "inside onAppCreate");
	}
	
	private boolean hasStoragePermission() {
		// Before API 23, permissions are granted at install time, so there is nothing to check or
		// ask for at runtime.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
		Activity activity = TiApplication.getInstance().getCurrentActivity();
		int permission = activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
		return permission == PackageManager.PERMISSION_GRANTED;
	}

	@Kroll.method
	public void requestStoragePermissions(@Kroll.argument(optional=true) KrollFunction permissionCallback) {
		if (!hasStoragePermission()) {
			String[] requestPermissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
			Activity activity = TiApplication.getInstance().getCurrentActivity();
			// The callback is registered before requestPermissions so that it is already in place
			// when the result comes back.
			TiBaseActivity.registerPermissionRequestCallback(REQUEST_CODE, permissionCallback, getKrollObject());
			activity.requestPermissions(requestPermissions, REQUEST_CODE);
		}
	}
	
	private void settingsOpen() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Context context = StaticWrappers.getBaseContextForApp(TiApplication.getInstance());
		    // The settings page is chosen by a package: URI, built from the effective package name
		    // StaticWrappers reports for the app context.
		    Uri uri = Uri.fromParts("package", StaticWrappers.getEffectivePackageName(context), null);
		    Intent intent = new FPIntent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
		    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Activity activity = TiApplication.getAppRootOrCurrentActivity();
			LockSmithWrapper.startActivityCompat(activity, intent);
		}
	}
	
}
