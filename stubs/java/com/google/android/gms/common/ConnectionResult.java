/*
 * Stand-in for Google Play services (com.google.android.gms.common): the reason a client
 * connection failed. The stand-in client never fails, so it carries nothing.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
