package com.lansano.otpublishers.headless.cmp

/** Whether the SDK keeps its data in the CMP preference files (".OT_CMP_DEFAULT_USER"). */
object CmpConfig {
    /**
     * A single mutable switch for the whole process; every later read sees the last value set.
     */
    var useCmpPreferences = true
}
