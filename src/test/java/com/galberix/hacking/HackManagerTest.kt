/*
 * Checks each HackManager call by the text that reaches Unity, which unity() reads back as the
 * newest log entry tagged Unity. setUp gives every test a fresh Robolectric activity as
 * UnityPlayer.currentActivity, which the checks read. Each answer names its callback, then a colon
 * and the result, with ### between a flag and its detail.
 */
package com.galberix.hacking

import android.app.Activity
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class HackManagerTest {
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UnityPlayer.currentActivity = activity
    }

    /** The last message that Unity received. */
    private fun unity() = ShadowLog.getLogsForTag("Unity").last().msg

    @Test
    fun packageInstallerAnswers() {
        // Robolectric has recorded no installer yet, so the answer is false with a null name.
        HackManager.CheckPackageInstaller("com.android.vending,com.amazon.venezia")
        assertEquals("HackManager.CheckPackageInstallerCallback: false###null", unity())
        // An installer that is in the comma-separated list turns the flag true and reports its
        // name.
        activity.packageManager.setInstallerPackageName(activity.packageName, "com.amazon.venezia")
        HackManager.CheckPackageInstaller("com.android.vending,com.amazon.venezia")
        assertEquals("HackManager.CheckPackageInstallerCallback: true###com.amazon.venezia", unity())
        // With the installer missing from the list the flag goes false, but its name is still
        // reported.
        HackManager.CheckPackageInstaller("com.android.vending")
        assertEquals("HackManager.CheckPackageInstallerCallback: false###com.amazon.venezia", unity())
    }

    @Test
    fun rootCheckSeesTestKeys() {
        // Build.TAGS is a static final field, so it is set through reflection; release-keys passes
        // the tag test.
        ReflectionHelpers.setStaticField(Build::class.java, "TAGS", "release-keys")
        HackManager.CheckIfDeviceIsNotRooted()
        assertEquals("HackManager.CheckIfDeviceIsNotRootedCallback: true", unity())
        // Tags containing test-keys answer false before any su path is looked at.
        ReflectionHelpers.setStaticField(Build::class.java, "TAGS", "test-keys")
        HackManager.CheckIfDeviceIsNotRooted()
        assertEquals("HackManager.CheckIfDeviceIsNotRootedCallback: false", unity())
    }

    @Test
    fun apkSignatureIsSha256OfFirstCertificate() {
        val cert = byteArrayOf(0x30, 0x0f, -1, 0x42)
        val info = activity.packageManager.getPackageInfo(activity.packageName, 0)
        // Only the first of these two signatures is hashed.
        info.signatures = arrayOf(Signature(cert), Signature(byteArrayOf(1)))
        shadowOf(activity.packageManager).installPackage(info)
        HackManager.CheckApkSignature()
        // Upper-case hex with two digits per byte, so the 32 bytes of SHA-256 become 64
        // characters.
        val hex = MessageDigest.getInstance("SHA-256").digest(cert).joinToString("") { "%02X".format(it) }
        assertEquals("HackManager.CheckApkSignatureCallback: $hex", unity())
    }

    @Test
    fun apkSignatureIsEmptyOnFailure() {
        // Without an activity the signature can't be read, and the answer after the colon and
        // space is empty.
        UnityPlayer.currentActivity = null
        HackManager.CheckApkSignature()
        assertEquals("HackManager.CheckApkSignatureCallback: ", unity())
    }

    @Test
    fun suspiciousAppsAnswer() {
        // The named app isn't installed, so the check answers true with its not-detected text.
        HackManager.CheckSuspiciousApps("cc.madkite.freedom")
        assertEquals("HackManager.CheckSuspiciousAppsCallback: true###Not detected suspicious app", unity())
    }
}
