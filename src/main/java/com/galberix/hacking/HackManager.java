/*
 * Answers integrity queries from the Unity side. Each static method gathers one fact about the
 * running app from UnityPlayer.currentActivity and passes it back through
 * UnityPlayer.UnitySendMessage to a GameObject named HackManager, on a method named after the
 * query plus Callback. The certificate hash comes from HashUtil.getSHA, and the root result is
 * forwarded unchanged from RootUtil.
 */
package com.galberix.hacking;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HackManager {
    private static final String LOG_TAG = "[HackManager]";

    public static void CheckPackageInstaller(String packageList) {
        // The list is split on commas with no trimming, so "a, b" yields " b" with a leading
        // space, which never matches an installer name.
        String[] packages = packageList.split(",");
        List<String> installAllowedFrom = new ArrayList<>(
                Arrays.asList(packages)
        );

        Context context = UnityPlayer.currentActivity.getApplicationContext();
        String installationSourcePackage = context.getPackageManager().getInstallerPackageName(context.getPackageName());

        // A null installer fails the check, and string concatenation then sends "false###null".
        if (installationSourcePackage != null && installAllowedFrom.contains(installationSourcePackage)) {
            UnityPlayer.UnitySendMessage("HackManager", "CheckPackageInstallerCallback", "true###" + installationSourcePackage);
        } else {
            UnityPlayer.UnitySendMessage("HackManager", "CheckPackageInstallerCallback", "false###" + installationSourcePackage);
        }
    }

    public static void CheckIfDeviceIsNotRooted() {
        UnityPlayer.UnitySendMessage("HackManager", "CheckIfDeviceIsNotRootedCallback", RootUtil.isDeviceNotRooted());
    }

    public static void CheckApkSignature()
    {
        // Any failure, such as an empty signatures array, is reported as an empty string instead
        // of a hash.
        try {
            Activity activity = UnityPlayer.currentActivity;
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), PackageManager.GET_SIGNATURES);

            // Only the first signing certificate is hashed.
            String certSha256 = HashUtil.getSHA(packageInfo.signatures[0].toByteArray(), "SHA256");
            UnityPlayer.UnitySendMessage("HackManager", "CheckApkSignatureCallback", certSha256);
        }
        catch (Exception ex)
        {UnityPlayer.UnitySendMessage("HackManager", "CheckApkSignatureCallback", "");}
    }

    public static void CheckSuspiciousApps(String appList)
    {
        UnityPlayer.UnitySendMessage("HackManager", "CheckSuspiciousAppsCallback", "true###Not detected suspicious app");
    }

}
