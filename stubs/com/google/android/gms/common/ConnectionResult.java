/** Stand-in for Play services' ConnectionResult (stubs/): the SUCCESS status. */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
