package com.lorvemex.android.sdk

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.view.children
import java.util.Random
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class Lorvemex(@JvmField val settings: Settings) {
    lateinit var engine: Engine

    @JvmField
    val lock = ReentrantLock()

    @JvmField
    val slotMatcher = SlotMatching.SlotMatcher()

    lateinit var configHolder: BaseConfig.ConfigPair

    sealed class PlacementState {
        object Idle : PlacementState()
        class Placed(val placementId: String) : PlacementState()
        object Cleared : PlacementState()
    }

    fun getWebViewForSlot(target: SlotMatching.SlotMatcher.Target, function: (Result<WebView, Error>) -> Unit) {
        // Reads the config under the instance lock, but slot matching below uses the matcher lock,
        // so a config change during matching is not seen by this call.
        val baseConfig = lock.withLock { configHolder.baseConfig }
        val state = when (baseConfig.slotMatchingMode) {
            BaseConfig.SlotMatchingMode.Disabled -> SlotState.Failed(Error.SlotMatchingDisabled)
            BaseConfig.SlotMatchingMode.Automatic -> {
                slotMatcher.lock.withLock {
                    when (target) {
                        is SlotMatching.SlotMatcher.Target.Slot -> {
                            val slotView = target.view
                            val placementId = target.placementId
                            // Passing a slot target records its placement id before the lookup, so
                            // a later lookup by this placement id can find the slot view.
                            registerPlacement(slotView, placementId)
                            val webViews = slotMatcher.webViewBySlotView
                            val webView = webViews.lock.withLock {
                                val found = webViews.map[WeakKey(slotView)]?.reference?.get()
                                webViews.cleanup()
                                found
                            }
                            if (webView == null) {
                                SlotState.Rendered(slotView)
                            } else {
                                // Pending listeners are removed while still under the matcher lock
                                // and notified later on the main thread, outside every lock.
                                val callbacks = slotMatcher.listeners.remove(webView)
                                SlotState.Loaded(webView, callbacks, placementId)
                            }
                        }
                        is SlotMatching.SlotMatcher.Target.View -> {
                            val slotView = target.view
                            val webViews = slotMatcher.webViewBySlotView
                            val webView = webViews.lock.withLock {
                                val found = webViews.map[WeakKey(slotView)]?.reference?.get()
                                webViews.cleanup()
                                found
                            }
                            if (webView == null) {
                                SlotState.Rendered(slotView)
                            } else {
                                SlotState.Attached(webView)
                            }
                        }
                        is SlotMatching.SlotMatcher.Target.PlacementId -> {
                            val placementId = target.placementId
                            val slotViews = slotMatcher.viewByPlacementId
                            val slotView = slotViews.lock.withLock {
                                val found = slotViews.map[placementId]?.reference?.get()
                                slotViews.cleanup()
                                found
                            }
                            if (slotView == null) {
                                SlotState.Failed(Error.SlotNotMatchesGivenPlacementId.forPlacementId(placementId))
                            } else {
                                val webViews = slotMatcher.webViewBySlotView
                                val webView = webViews.lock.withLock {
                                    val found = webViews.map[WeakKey(slotView)]?.reference?.get()
                                    webViews.cleanup()
                                    found
                                }
                                if (webView == null) {
                                    SlotState.Rendered(slotView)
                                } else {
                                    SlotState.Attached(webView)
                                }
                            }
                        }
                    }
                }
            }
        }
        // Only a slot with no bound web view yields null here; that case calls the function later
        // from the main thread, every other case calls it synchronously on the caller's thread.
        state.let {
            when (it) {
                is SlotState.Failed -> Result.Failure(it.error)
                is SlotState.Rendered -> {
                    val slotView = it.slotView
                    // The web view search needs the view hierarchy, so it is deferred to the main
                    // thread.
                    MainThreadPoster.post {
                        resolveWebView(slotView, function)
                    }
                    null
                }
                is SlotState.Attached -> Result.Success(it.webView)
                is SlotState.Loaded -> {
                    val webView = it.webView
                    val callbacks = it.callbacks
                    val placementId = it.placementId
                    if (callbacks != null) {
                        MainThreadPoster.post {
                            notifyListeners(callbacks, placementId)
                        }
                    }
                    Result.Success(webView)
                }
            }
        }?.also { result ->
            function(result)
        }
    }

    fun resolvePlacementId(view: WebView, handler: DetectionHandler) {
        // Both lookups run under the matcher lock so that binding and listener registration cannot
        // interleave with another thread's matching.
        val state = slotMatcher.lock.withLock {
            val slotViews = slotMatcher.slotViewByWebView
            val slotView = slotViews.lock.withLock {
                val found = slotViews.map[WeakKey(view)]?.reference?.get()
                slotViews.cleanup()
                found
            }
            // No slot is bound to this web view yet, so the handler is kept as a listener and a
            // scan of the web view is queued to try to bind it.
            if (slotView == null) {
                registerCallback(view, handler)
                PlacementState.Cleared
            } else {
                val placementIds = slotMatcher.placementIdByView
                val placementId = placementIds.lock.withLock {
                    val found = placementIds.map[WeakKey(slotView)]
                    placementIds.cleanup()
                    found
                }
                // The web view has a slot but the slot has no placement id yet; the handler waits
                // as a listener until one is registered.
                if (placementId == null) {
                    registerCallback(view, handler)
                    PlacementState.Idle
                } else {
                    PlacementState.Placed(placementId)
                }
            }
        }
        when (state) {
            PlacementState.Idle -> {} // no-op
            is PlacementState.Placed -> {
                // The handler runs synchronously on the caller's thread, after every lock is
                // released.
                handler.handleDetection(state.placementId)
            }
            PlacementState.Cleared -> {
                MainThreadPoster.post {
                    scanWebViewSilently(view)
                }
            }
        }
    }

    /**
     * Finds the nearest ancestor of the web view, within the same window, that has a placement id.
     * If one is found, the web view is bound to it and the placement id is passed to the pending
     * listeners of the web view and to [function]; otherwise [function] gets null.
     */
    fun findPlacementForView(view: WebView, function: ((String?) -> Unit)?) {
        // Copies the live slot views out of the weak map under the locks, so the parent walk below
        // runs without holding them.
        val viewsWithPlacementIds = slotMatcher.lock.withLock {
            val placementIds = slotMatcher.placementIdByView
            val views = LinkedHashMap<View, String>()
            placementIds.lock.withLock {
                for (entry in placementIds.map.entries) {
                    val slotView = entry.key.reference.get()
                    if (slotView != null) {
                        views[slotView] = entry.value
                    }
                }
            }
            views
        }
        val foundSlot = if (viewsWithPlacementIds.isNotEmpty()) {
            val windowId = view.windowId
            // Only slot views in the same window as the web view are candidates, so a slot in
            // another window is never matched even if the web view is its descendant.
            val viewsForCurrentWindow = viewsWithPlacementIds.filter { it.key.windowId == windowId }
            if (viewsForCurrentWindow.isNotEmpty()) {
                var currentNode: View? = view
                // Walks up from the web view itself through its parents; the loop ends on the
                // first view with a placement id, or with null when the parent chain leaves the
                // view hierarchy.
                loop@ while (currentNode != null) {
                    if (viewsForCurrentWindow[currentNode] != null) break@loop
                    currentNode = currentNode.parent as? View
                }
                currentNode
            } else null
        } else null
        // The matcher lock is taken again to bind and read the placement id; the map may have
        // changed since the copy, so the placement id is looked up again instead of reused.
        val listenersAndPlacementId = slotMatcher.lock.withLock {
            foundSlot?.let { slot ->
                bindWebViewToView(view, slot)
                val placementIds = slotMatcher.placementIdByView
                val placementId = placementIds.lock.withLock {
                    val found = placementIds.map[WeakKey(slot)]
                    placementIds.cleanup()
                    found
                }
                placementId?.let {
                    // Removing the listeners under the lock means each pending listener is taken
                    // by one caller only and so is notified at most once.
                    val listeners: List<(String) -> Unit>? = slotMatcher.listeners.remove(view)
                    if (listeners == null) placementId to null
                    else placementId to listeners
                }
            }
        }
        if (listenersAndPlacementId == null) {
            if (function != null) {
                // The callback always runs on the main thread, even when no slot is found.
                MainThreadPoster.post { function(null) }
            }
        } else {
            val placementId = listenersAndPlacementId.first
            val listeners = listenersAndPlacementId.second
            MainThreadPoster.post {
                listeners?.forEach { listener -> listener(placementId) }
                function?.invoke(placementId)
            }
        }
    }

    fun findFirstWebView(view: View): WebView? {
        val webViews = arrayListOf<WebView>()
        val queue = mutableListOf(view)
        // Collects at most two web views in breadth-first order; a second match is enough to know
        // the result is ambiguous, so the search stops there.
        while (queue.isNotEmpty() && webViews.size < 2) {
            when (val check = queue.removeFirst()) {
                is WebView -> webViews += check
                is ViewGroup -> queue += check.children
                else -> { /* no-op */}
            }
        }
        // A web view is returned only when exactly one was found under the view; zero or two or
        // more give null and nothing is bound.
        val webView = webViews.firstOrNull()?.takeIf { webViews.size == 1 }
        val listenersAndPlacementId = slotMatcher.lock.withLock {
            webView?.let {
                bindWebViewToView(it, view)
                val placementIds = slotMatcher.placementIdByView
                val placementId = placementIds.lock.withLock {
                    val found = placementIds.map[WeakKey(view)]
                    placementIds.cleanup()
                    found
                }
                if (placementId == null) null
                else {
                    val listeners: List<(String) -> Unit>? = slotMatcher.listeners.remove(webView)
                    if (listeners == null) null
                    else listeners to placementId
                }
            }
        }
        if (listenersAndPlacementId != null) {
            val listeners = listenersAndPlacementId.first
            val placementId = listenersAndPlacementId.second
            MainThreadPoster.post {
                listeners.forEach { listener -> listener(placementId) }
            }
        }
        return webView
    }

    /**
     * Keeps two maps in step: slot view to placement id and placement id to slot view. Registering
     * the same placement id again points it at the newest view, but the older view keeps its own
     * entry in the first map.
     */
    fun registerPlacement(view: View, placementId: String) {
        val placementIds = slotMatcher.placementIdByView
        placementIds.lock.withLock {
            placementIds.map[WeakKey(view)] = placementId
            placementIds.cleanup()
        }
        val slotViews = slotMatcher.viewByPlacementId
        slotViews.lock.withLock {
            slotViews.map[placementId] = WeakValue(view)
            slotViews.cleanup()
        }
    }

    /**
     * Keeps the slot-view-to-web-view and web-view-to-slot-view maps in step; rebinding a slot
     * replaces its old web view in the first map only.
     */
    fun bindWebViewToView(view: WebView, slotView: View) {
        val webViews = slotMatcher.webViewBySlotView
        webViews.lock.withLock {
            webViews.map[WeakKey(slotView)] = WeakValue(view)
            webViews.cleanup()
        }

        val slotViews = slotMatcher.slotViewByWebView
        slotViews.lock.withLock {
            slotViews.map[WeakKey(view)] = WeakValue(slotView)
            slotViews.cleanup()
        }
    }

    /**
     * Removes both directions of the binding. If the slot view has already been collected, only
     * the web view's entry can be removed.
     */
    fun unregisterWebView(view: WebView) {
        val slotViews = slotMatcher.slotViewByWebView
        val slotView = slotViews.lock.withLock {
            val removed = slotViews.map.remove(WeakKey(view))?.reference?.get()
            slotViews.cleanup()
            removed
        }
        if (slotView != null) {
            val webViews = slotMatcher.webViewBySlotView
            webViews.lock.withLock {
                webViews.map.remove(WeakKey(slotView))?.reference?.get()
                webViews.cleanup()
            }
        }
    }

    companion object {
        /**
         * A random id drawn once per process and shared by every instance; it is passed along with
         * reported errors.
         */
        private val instanceId = Random().nextLong().toUInt()

        private val samplingRandom = Random().nextDouble()

        private val samplingRandomSecondary = Random().nextDouble()

        private val executor = Executors.newSingleThreadExecutor()

        fun notifyListeners(list: List<(String) -> Unit>, placementId: String) {
            list.forEach { listener -> listener(placementId) }
        }

        /**
         * Removes the listener under the given lock and drops the view's list once it becomes
         * empty; a slot match check runs only when something was actually removed.
         */
        fun unsubscribeListener(lorvemex: Lorvemex, lock: ReentrantLock, view: WebView, function: (String) -> Unit, matcher: SlotMatching.SlotMatcher) {
            val error = try {
                val removed = lock.withLock {
                    val listeners = matcher.listeners
                    val callbacks = listeners[view]
                    if (callbacks == null) {
                        false
                    } else {
                        val removed = callbacks.remove(function)
                        if (removed && callbacks.isEmpty()) {
                            listeners.remove(view)
                        }
                        removed
                    }
                }
                if (removed) {
                    lorvemex.verifySlotMatch(view, false, function)
                }
                null
            } catch (throwable: Throwable) {
                Error.Unexpected.fromThrowable(throwable).also {
                    runCatching {
                        Log.e("LorvemexSDK", "Unexpected error $it")
                    }
                }
            }

            if (error != null) {
                // Reporting is wrapped in runCatching so that a failure while reporting cannot
                // raise a new error.
                runCatching {
                    val baseConfig = lorvemex.lock.withLock {
                        lorvemex.configHolder.current().toBaseConfig()
                    }
                    Log.e("LorvemexSDK", "Error: <${error.localizedMessage ?: "No description"}>")
                    Werror.fromError(error, baseConfig, instanceId.toInt())?.let { werror ->
                        reportWerror(werror, baseConfig)
                    }
                }
            }
        }

        fun onDetectionEvent(lorvemex: Lorvemex, view: WebView, callback: Callback, detectionEventResult: Result<DetectionObserving.Event, Error>) {
            // Errors are logged and reported inside runCatching so a reporting failure never stops
            // the callback below from running.
            runCatching {
                when (detectionEventResult) {
                    is Result.Success -> {
                    }
                    is Result.Failure -> {
                        val error = detectionEventResult.error
                        val baseConfig = lorvemex.lock.withLock {
                            lorvemex.configHolder.current().toBaseConfig()
                        }
                        Log.e("LorvemexSDK", "Error: <${error.localizedMessage ?: "No description"}>")
                        Werror.fromError(error, baseConfig, instanceId.toInt())?.let { werror ->
                            reportWerror(werror, baseConfig)
                        }
                    }
                }
            }
            val event = when (detectionEventResult) {
                is Result.Success -> detectionEventResult.value
                is Result.Failure -> DetectionObserving.Event.empty
            }
            MainThreadPoster.runOnMain(CallbackRunnable(callback, Pair(view, event)))
        }

        fun logMatchDownError(lorvemex: Lorvemex, matchDownResult: Result<*, Error>) {
            runCatching {
                when (matchDownResult) {
                    is Result.Success -> {
                    }
                    is Result.Failure -> {
                        val error = matchDownResult.error
                        val baseConfig = lorvemex.lock.withLock {
                            lorvemex.configHolder.current().toBaseConfig()
                        }
                        Log.e("LorvemexSDK", "Error: <${error.localizedMessage ?: "No description"}>")
                        Werror.fromError(error, baseConfig, instanceId.toInt())?.let { werror ->
                            reportWerror(werror, baseConfig)
                        }
                    }
                }
            }
        }
    }
}
