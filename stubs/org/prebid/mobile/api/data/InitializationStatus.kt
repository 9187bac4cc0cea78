// Stand-in for Prebid Mobile's initialization status (org.prebid.mobile.api.data): an ad service SDK,
// not rebuilt.
package org.prebid.mobile.api.data

/**
 * Lacks Prebid's SERVER_STATUS_WARNING.
 */
enum class InitializationStatus { SUCCEEDED, FAILED }
