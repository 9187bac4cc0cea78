/*
 * Declares an empty class with a no-argument constructor and no members.
 */
package com.lorvemex.android.sdk

class SdkVersionHolderAlt() {
}
