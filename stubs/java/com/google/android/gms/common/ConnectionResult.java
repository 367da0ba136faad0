package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' result codes (Play services can't run on this host): only
 * the code MainActivity compares against.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
