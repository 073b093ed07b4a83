/*
 * Hands an incoming broadcast to GCMIntentService, but only when LockSmithWrapper reports a valid
 * key; without one the broadcast is logged and dropped. With a key, it first runs the
 * application's onCreate hook through LockSmithWrapper, then forwards the same intent to a
 * component built from the effective package name and the service class name.
 */
package br.com.zenritia.pushclient;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.valmelix.FPReflect;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.logger.Logger;
import com.valmelix.transformer.wrapper.StaticWrappers;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = "GCMBroadcastReceiver";

	private final void forwardToService(Context context, Intent intent) {
		String name = FPReflect.getName(GCMIntentService.class);
		ComponentName comp = new ComponentName(StaticWrappers.getEffectivePackageName(context), name);
		GCMIntentService.runIntentInService(context, intent, comp);
		// A result code only has an effect on an ordered broadcast, so it is set only then.
		if (isOrderedBroadcast()) {
			setResultCode(Activity.RESULT_OK);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!LockSmithWrapper.hasValidKey()) {
			Logger.d("LockSmithWrapper", "No key ReplacementReceiver.onReceive()");
			return;
		}
		LockSmithWrapper.runApplicationOnCreate();
		forwardToService(context, intent);
	}

}
