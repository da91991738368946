/** Stand-in for Facebook's LoginBehavior (stubs/): only the value used. */
package com.facebook.login;

public enum LoginBehavior {
    NATIVE_WITH_FALLBACK
}
