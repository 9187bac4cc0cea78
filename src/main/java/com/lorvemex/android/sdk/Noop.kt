/*
 * Declares a public singleton object with no members or state.
 */
package com.lorvemex.android.sdk

object Noop {}
