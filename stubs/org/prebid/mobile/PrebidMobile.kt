// Stand-in for Prebid Mobile (org.prebid.mobile): an ad service SDK, not rebuilt. Initialization
// succeeds for a well-formed http(s) server URL; demand answers are computed from the ad unit (config
// id, sizes, gpid) and the account, and arrive on the main thread as the SDK's do.
package org.prebid.mobile

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.prebid.mobile.api.data.InitializationStatus
import java.net.URI
import java.util.UUID

fun interface SdkInitializationListener {
    fun onInitializationComplete(status: InitializationStatus)
}

object PrebidMobile {
    var accountId: String? = null
        private set
    var serverUrl: String? = null
        private set

    @JvmStatic
    fun setPrebidServerAccountId(id: String) {
        accountId = id
    }

    @JvmStatic
    fun initializeSdk(context: Context, url: String, listener: SdkInitializationListener) {
        val wellFormed = try {
            // Only the URL's form is checked; no server is contacted, unlike Prebid Mobile, which
            // queries its status endpoint.
            URI(url).let { (it.scheme == "http" || it.scheme == "https") && !it.host.isNullOrEmpty() }
        } catch (e: Exception) {
            false
        }
        serverUrl = if (wellFormed) url else null
        onMain { listener.onInitializationComplete(if (wellFormed) InitializationStatus.SUCCEEDED else InitializationStatus.FAILED) }
    }

    internal fun onMain(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }
}

object TargetingParams {
    internal var globalOrtbConfig: String? = null
    private var omidPartnerName: String? = null
    private var omidPartnerVersion: String? = null

    @JvmStatic
    fun setGlobalOrtbConfig(config: String) {
        globalOrtbConfig = config
    }

    @JvmStatic
    fun setOmidPartnerName(name: String) {
        omidPartnerName = name
    }

    @JvmStatic
    fun setOmidPartnerVersion(version: String) {
        omidPartnerVersion = version
    }
}

enum class ResultCode { SUCCESS, PREBID_SERVER_ERROR }

class Signals {
    enum class Api { MRAID_3, OMID_1 }
    enum class Placement { InStream }
    enum class PlaybackMethod { AutoPlaySoundOn }
    enum class Protocols { VAST_2_0 }
}

class BannerParameters {
    var api: List<Signals.Api>? = null
}

class VideoParameters(val mimes: List<String>) {
    var placement: Signals.Placement? = null
    var playbackMethod: List<Signals.PlaybackMethod>? = null
    var protocols: List<Signals.Protocols>? = null
}

class BidInfo(val resultCode: ResultCode, val targetingKeywords: Map<String, String>?)

fun interface OnCompleteListener {
    fun onComplete(resultCode: ResultCode)
}

fun interface OnFetchDemandResult {
    fun onComplete(bidInfo: BidInfo)
}

/** An ad unit: its config id and sizes; its answer is computed from them and the account. */
open class AdUnit(val configId: String, width: Int, height: Int, private val format: String) {
    protected val sizes = mutableListOf("${width}x$height")
    private var gpid: String? = null

    fun setGpid(gpid: String?) {
        this.gpid = gpid
    }

    /** Fills [keywords] with the bid's targeting keywords, then reports the result. */
    fun fetchDemand(keywords: MutableMap<String, String?>, listener: OnCompleteListener) {
        val bid = bid()
        keywords.putAll(bid.targetingKeywords ?: emptyMap())
        PrebidMobile.onMain { listener.onComplete(bid.resultCode) }
    }

    fun fetchDemand(listener: OnFetchDemandResult) {
        val bid = bid()
        PrebidMobile.onMain { listener.onComplete(bid) }
    }

    private fun bid(): BidInfo {
        val account = PrebidMobile.accountId
        if (PrebidMobile.serverUrl == null || account == null) return BidInfo(ResultCode.PREBID_SERVER_ERROR, null)
        // Equal inputs always give equal keywords; Prebid's come from a server auction.
        val id = UUID.nameUUIDFromBytes("$account/${TargetingParams.globalOrtbConfig}/$configId/$gpid/${sizes.joinToString(",")}".toByteArray())
        return BidInfo(ResultCode.SUCCESS, mapOf(
            "hb_size" to sizes.first(),
            "hb_format" to format,
            "hb_cache_id" to id.toString()))
    }
}

class BannerAdUnit(configId: String, width: Int, height: Int) : AdUnit(configId, width, height, "banner") {
    private var bannerParameters: BannerParameters? = null

    fun setBannerParameters(parameters: BannerParameters) {
        bannerParameters = parameters
    }

    fun addAdditionalSize(width: Int, height: Int) {
        sizes.add("${width}x$height")
    }
}

class InStreamVideoAdUnit(configId: String, width: Int, height: Int) : AdUnit(configId, width, height, "video") {
    private var videoParameters: VideoParameters? = null

    fun setVideoParameters(parameters: VideoParameters) {
        videoParameters = parameters
    }

    fun destroy() {
        videoParameters = null
    }
}
