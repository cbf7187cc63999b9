package com.quavania.gcm;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

/**
 * Ecoute les nouveaux message push provenant du service GCM
 * Extension de GcmListenerService
 *
 */
public class MyGcmListenerService extends GcmListenerService {
	
	private static final String TAG = "GCM Listner Service";

	
	/**
	 * Appelé quand un nouveau message arrive
	 * 
	 * @param from SenderID
	 * @param data Data Bundle
	 */
	@Override
	public void onMessageReceived(String from, Bundle data) {
		Log.d(TAG, "Message Received ");
	}

	
}
