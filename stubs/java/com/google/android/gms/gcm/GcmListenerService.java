/*
 * Stand-in for Google Play services GCM (com.google.android.gms.gcm): the base of the service
 * that receives push messages. No push service is reachable here, so nothing calls it by itself.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

	public abstract void onMessageReceived(String from, Bundle data);

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
