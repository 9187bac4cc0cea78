package com.lorvemex.android.sdk

/** What an app reports about an ad (reportAd), and how the ad's web view may be found. */
class AdReporter {
    /** WithSlotMatching: a report may name a marked slot or a placement id, matched to its web view. */
    enum class Mode { WithSlotMatching, WithoutSlotMatching }

    /**
     * clientReportId is required; every flag and tagsToReport may be left null, and isSampled
     * defaults to false.
     */
    class Report(
        val clientReportId: String,
        val flagOne: Boolean? = null,
        val flagTwo: Boolean? = null,
        val flagThree: Boolean? = null,
        val flagFour: Boolean? = null,
        val flagFive: Boolean? = null,
        val flagSix: Boolean? = null,
        val flagSeven: Boolean? = null,
        val tagsToReport: String? = null,
        val isSampled: Boolean = false,
    )
}
