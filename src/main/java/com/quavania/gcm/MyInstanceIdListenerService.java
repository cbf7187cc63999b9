/*
 * Empty subclass of InstanceIDListenerService that adds no behaviour of its own.
 */
package com.quavania.gcm;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIdListenerService extends InstanceIDListenerService {
}
