/** Stand-in for Facebook's LoginTargetApp (stubs/): only the value used. */
package com.facebook.login;

public enum LoginTargetApp {
    FACEBOOK
}
