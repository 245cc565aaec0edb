// Stand-in for the Facebook SDK 3 Settings (a sign-in service, not rebuilt).
package com.facebook;

public final class Settings {
    private static String appVersion;

    public static void setAppVersion(String version) {
        appVersion = version;
    }
}
