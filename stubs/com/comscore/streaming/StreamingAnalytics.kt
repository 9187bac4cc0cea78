// Stand-in for comScore's streaming analytics (com.comscore.streaming: StreamingAnalytics,
// ContentMetadata, AdvertisementMetadata): the served library's core is native code that can't load
// on the JVM. It keeps the playback session's metadata, its configuration's labels and play state.
package com.comscore.streaming

class StreamingAnalytics {
  private val config = StreamingConfiguration()

  /** Playback sessions created so far. */
  var sessions = 0
    private set
  /** The session's metadata: the last ContentMetadata or AdvertisementMetadata set. */
  var metadata: Any? = null
    private set
  /** "idle" in a new session, then "playing", "paused" or "ended" as notified. */
  var state = "idle"
    private set

  fun getConfiguration() = config

  fun createPlaybackSession() {
    sessions++
    metadata = null
    state = "idle"
  }

  fun setMetadata(content: ContentMetadata) { metadata = content }
  fun setMetadata(ad: AdvertisementMetadata) { metadata = ad }
  fun notifyPlay() { state = "playing" }
  fun notifyPause() { state = "paused" }
  fun notifyEnd() { state = "ended" }
}

class StreamingConfiguration {
  val labels = LinkedHashMap<String, String>()
  fun setLabel(name: String, value: String) { labels[name] = value }
}

/** Metadata as the builder's calls named it, e.g. {mediaType=111, uniqueId=..., length=...}. */
class ContentMetadata private constructor(val values: Map<String, Any>) {
  override fun toString() = values.toString()

  class Builder {
    private val values = LinkedHashMap<String, Any>()
    private fun put(name: String, value: Any) = apply { values[name] = value }
    fun mediaType(type: Int) = put("mediaType", type)
    fun uniqueId(id: String) = put("uniqueId", id)
    fun length(ms: Long) = put("length", ms)
    fun dictionaryClassificationC3(value: String) = put("c3", value)
    fun dictionaryClassificationC4(value: String) = put("c4", value)
    fun dictionaryClassificationC6(value: String) = put("c6", value)
    fun stationTitle(value: String) = put("stationTitle", value)
    fun publisherName(value: String) = put("publisherName", value)
    fun programTitle(value: String) = put("programTitle", value)
    fun episodeTitle(value: String) = put("episodeTitle", value)
    fun genreName(value: String) = put("genreName", value)
    fun episodeSeasonNumber(value: String) = put("episodeSeasonNumber", value)
    fun episodeNumber(value: String) = put("episodeNumber", value)
    fun build() = ContentMetadata(LinkedHashMap(values))
  }
}

class AdvertisementMetadata private constructor(val values: Map<String, Any>) {
  override fun toString() = values.toString()

  class Builder {
    private val values = LinkedHashMap<String, Any>()
    fun mediaType(type: Int) = apply { values["mediaType"] = type }
    fun relatedContentMetadata(content: ContentMetadata) = apply { values["relatedContent"] = content }
    fun length(ms: Long) = apply { values["length"] = ms }
    fun build() = AdvertisementMetadata(LinkedHashMap(values))
  }
}
