// Stand-in for Google PAL (com.google.ads.interactivemedia.pal): an ad service SDK, not rebuilt. The
// nonce loader computes the nonce from the request's fields and the consent setting, and settles a
// real play-services Task with it (or with the reason that the request can't have one).
package com.google.ads.interactivemedia.pal

import android.content.Context
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.security.MessageDigest

class ConsentSettings private constructor(val allowStorage: Boolean) {
    class Builder {
        private var allowStorage = false
        fun allowStorage(allow: Boolean) = apply { allowStorage = allow }
        fun build() = ConsentSettings(allowStorage)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

class NonceRequest private constructor(val fields: Map<String, Any?>) {
    class Builder {
        private val fields = sortedMapOf<String, Any?>()
        fun descriptionURL(url: String) = apply { fields["descriptionURL"] = url }
        fun iconsSupported(supported: Boolean) = apply { fields["iconsSupported"] = supported }
        fun ppid(ppid: String) = apply { fields["ppid"] = ppid }
        fun sessionId(id: String) = apply { fields["sessionId"] = id }
        fun supportedApiFrameworks(frameworks: Set<Int>) = apply { fields["supportedApiFrameworks"] = frameworks.sorted() }
        fun videoPlayerHeight(height: Int) = apply { fields["videoPlayerHeight"] = height }
        fun videoPlayerWidth(width: Int) = apply { fields["videoPlayerWidth"] = width }
        fun willAdAutoPlay(autoPlay: Boolean) = apply { fields["willAdAutoPlay"] = autoPlay }
        fun willAdPlayMuted(muted: Boolean) = apply { fields["willAdPlayMuted"] = muted }
        fun build() = NonceRequest(fields.toMap())
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

/**
 * Holds only the nonce; PAL's NonceManager also reports playback and ad clicks.
 */
class NonceManager(val nonce: String)

class NonceLoader(private val context: Context, private val consent: ConsentSettings) {
    /** The nonce: a digest of the app, the consent setting and the request's fields. */
    fun loadNonceManager(request: NonceRequest): Task<NonceManager> {
        // The task is settled before it is returned, unlike PAL's, which completes it later.
        val source = TaskCompletionSource<NonceManager>()
        if ((request.fields["videoPlayerWidth"] as? Int ?: 0) <= 0 || (request.fields["videoPlayerHeight"] as? Int ?: 0) <= 0) {
            source.setException(IllegalArgumentException("video player size must be positive"))
        } else {
            val digest = MessageDigest.getInstance("SHA-256").digest(("${context.packageName} ${consent.allowStorage} ${request.fields}").toByteArray())
            source.setResult(NonceManager(Base64.encodeToString(digest, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)))
        }
        return source.task
    }
}
