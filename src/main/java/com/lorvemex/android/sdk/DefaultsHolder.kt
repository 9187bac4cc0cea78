/*
 * Declares an internal singleton object that has no members at all.
 */
package com.lorvemex.android.sdk

internal object DefaultsHolder {}
