package com.galberix.hacking;

import android.os.Build;

import java.io.File;

public class RootUtil {

    private static final String[] ROOT_PATHS = {
            "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
            "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};

    // Unity receives "true" when no sign of root is found: no test-keys build, no su binary and no
    // Superuser app at the usual paths.
    public static String isDeviceNotRooted() {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) return "false";
        for (String path : ROOT_PATHS) {
            if (new File(path).exists()) return "false";
        }
        return "true";
    }
}
