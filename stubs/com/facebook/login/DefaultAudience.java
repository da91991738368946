/** Stand-in for Facebook's DefaultAudience (stubs/): only the value used. */
package com.facebook.login;

public enum DefaultAudience {
    ONLY_ME
}
