/** Stand-in for Adjust's LogLevel (stubs/): only the levels used. */
package com.adjust.sdk;

public enum LogLevel {
    VERBOSE,
    WARN
}
