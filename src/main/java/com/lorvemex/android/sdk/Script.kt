/*
 * Wraps the source text of a script in one read-only property.
 */
package com.lorvemex.android.sdk

internal class Script(val text: String)
