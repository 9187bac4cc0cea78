/*
 * Captures a device snapshot once, from Build constants and a single uname call, and tests
 * configuration rules against it. current is built when the companion initialises, so every caller
 * shares the same Environment. matches first requires the rule name to be absent or equal to the
 * literal SDK version. It then compares each non-null field of the rule's settings with one
 * captured device value.
 */
package com.lorvemex.android.sdk

import android.os.Build
import android.system.Os
import android.system.StructUtsname

internal class Environment(
    val android: Android,
) {
    class Android(
        val manufacturer: String,
        val model: String,
        val versionCodename: String,
        val versionIncremental: String,
        val versionSDKInt: Int,
        val versionRelease: String,
        val utsSysname: String,
        val utsMachine: String,
        val utsRelease: String,
        val utsVersion: String,
    ) {
        companion object
    }

    companion object {
        val current = create()
        private fun create(): Environment {
            // uname is read once so all four uts fields come from one call. Where the platform
            // answers none (the JVM test runtime), the uts fields are empty.
            val uname = Os.uname() ?: StructUtsname("", "", "", "", "")
            return Environment(
                android =
                Android(
                    manufacturer = Build.MANUFACTURER,
                    model = Build.MODEL,
                    versionCodename = Build.VERSION.CODENAME,
                    versionIncremental = Build.VERSION.INCREMENTAL,
                    versionSDKInt = Build.VERSION.SDK_INT,
                    versionRelease = Build.VERSION.RELEASE,
                    utsSysname = uname.sysname,
                    utsMachine = uname.machine,
                    utsRelease = uname.release,
                    utsVersion = uname.version,
                ),
            )
        }
    }

    // A rule field that is null matches any value.
    fun matches(rule: ConfigResolver.NamedSettings): Boolean {
        // Because of listOf(null, "6.1.4"), a rule with no name matches, as does one naming
        // exactly this version; any other name fails the whole rule.
        val matchesSDKVersion = rule.name in listOf(null, "6.1.4")
        // When settings is null, the run block is skipped and the elvis gives true, so only the
        // name check applies.
        val matchesEnvironment = rule.settings?.run {
            // Settings fields are paired with device values by their position in this code, not by
            // name: version checks manufacturer, build checks model, and so on down to osVersion
            // checking utsVersion.
            val matchesAndroidManufacturer = version?.let { android.manufacturer == it } ?: true
            val matchesAndroidModel = build?.let { android.model == it } ?: true
            val matchesAndroidVersionCodename = platform?.let { android.versionCodename == it } ?: true
            val matchesAndroidVersionIncremental = locale?.let { android.versionIncremental == it } ?: true
            // For example, a code of 33 matches only when versionSDKInt is 33, and a null code
            // matches any device.
            val matchesAndroidVersionSDKInt = code?.let { android.versionSDKInt == it } ?: true
            val matchesAndroidVersionRelease = region?.let { android.versionRelease == it } ?: true
            val matchesAndroidUtsSysname = carrier?.let { android.utsSysname == it } ?: true
            val matchesAndroidUtsMachine = model?.let { android.utsMachine == it } ?: true
            val matchesAndroidUtsRelease = os?.let { android.utsRelease == it } ?: true
            val matchesAndroidUtsVersion = osVersion?.let { android.utsVersion == it } ?: true
            matchesAndroidManufacturer && matchesAndroidModel && matchesAndroidVersionCodename
                    && matchesAndroidVersionIncremental && matchesAndroidVersionSDKInt && matchesAndroidVersionRelease
                    && matchesAndroidUtsSysname && matchesAndroidUtsMachine && matchesAndroidUtsRelease
                    && matchesAndroidUtsVersion
        } ?: true
        return matchesSDKVersion && matchesEnvironment
    }
}
