/*
 * Stand-in for Google Play services Instance ID (com.google.android.gms.iid): the base of the
 * service told about token refreshes; a plain Service here.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
