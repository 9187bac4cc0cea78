package com.lorvemex.android.sdk

/**
 * Keeps the RuntimeHandle of the installed WebView hooks.
 */
internal class InstalledHooks(val runtime: RuntimeHandle)
