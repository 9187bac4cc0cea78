package com.lorvemex.android.sdk

import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import android.widget.FrameLayout
import com.almera.Host
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.OutputStream
import java.io.PrintStream
import java.time.Duration
import java.util.Base64
import com.google.android.gms.ads.nativead.NativeAd as GmaNativeAd
import com.lorvemex.android.sdk.ScanningPage.Companion.value

/**
 * Plays the app's and the page's part for the scanning SDK under Robolectric, where WebViews run no
 * JavaScript: it answers the script that the SDK evaluated last, and posts the page's messages
 * through the JavaScript interface that the SDK registered.
 */
internal class ScanningPage(val host: Host = Host()) {
    val id = "AZaz09-_abcdefghijklmnopqrs"
    val app get() = host.app

    /** Starts the stand-in server and initializes the SDK. */
    fun initialize(settings: Settings = Settings.with(id).value()): Lorvemex {
        host.play("server start")
        // Collects the completion, which the SDK may call from its own threads; hence the polling
        // below.
        val done = Done<Lorvemex>()
        Lorvemex.initialize(settings, done)
        until { done.results.isNotEmpty() }
        // Exactly one completion is expected. value() throws with the failure's label on anything
        // else.
        return done.results.single().value()
    }

    /** Ends the run: the server stops (the next host starts without the instance). */
    fun close() = host.play("server stop")

    /** A page WebView with JavaScript, alone in an ad slot view. */
    fun slotWithPage(javaScript: Boolean = true): Pair<FrameLayout, WebView> {
        // javaScript = false lets a test check that the SDK refuses a page without JavaScript.
        val page = WebView(app).apply { settings.javaScriptEnabled = javaScript }
        return FrameLayout(app).apply { addView(page) } to page
    }

    /** The page answers the script that the SDK evaluated last with this JSON value (null: no answer). */
    fun answer(page: WebView, json: String?) {
        // Only the callback of the most recent evaluateJavascript is reachable. Answer each script
        // before the SDK evaluates the next.
        shadowOf(page).lastEvaluatedJavascriptCallback.onReceiveValue(json)
        idle()
    }

    /** Runs what the SDK posted and waits for its requests (without the host's own printing). */
    fun idle() {
        val out = System.out
        // Output is discarded rather than captured; the finally restores stdout even if idling
        // throws.
        System.setOut(PrintStream(OutputStream.nullOutputStream()))
        try {
            host.idle()
        } finally {
            System.setOut(out)
        }
    }

    /** Idles until the condition holds (the SDK's own threads may be slow), for at most 10 s; tells whether it does. */
    fun until(condition: () -> Boolean): Boolean {
        idle()
        // At most 100 rounds of 100 ms, about 10 s. It sleeps only while the condition is false,
        // and the final check decides the result.
        repeat(100) { if (!condition()) Thread.sleep(100).also { idle() } }
        return condition()
    }

    /** Lets the SDK's delayed steps (the dedicated script, the timeout) run. */
    fun pass(millis: Long) {
        // Advances the main looper's clock, so tasks posted with up to `millis` of delay run now
        // instead of after real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        idle()
    }

    /** The hidden scanning WebViews whose one-off result the SDK waits for. */
    fun scanningWebViews(lorvemex: Lorvemex): Set<WebView> {
        // Reads the private pendingCallbacks map by reflection; renaming that field breaks every
        // test using this.
        val field = Lorvemex::class.java.getDeclaredField("pendingCallbacks").apply { isAccessible = true }
        return (field.get(lorvemex) as Map<*, *>).keys.map { it as WebView }.toSet()
    }

    /** The page posts a message "<kind prefix><Base64 of the JSON>" to the SDK's interface, as its script does. */
    fun post(page: WebView, prefix: String, json: String) {
        // The interface is registered under the salted random name. Messages are the kind prefix
        // plus Base64 of the UTF-8 JSON.
        val bridge = shadowOf(page).getJavascriptInterface(ScanningScriptSource.Salt.MessageNames.randomName) as WebView_Interface
        bridge.postMessage(prefix + Base64.getEncoder().encodeToString(json.toByteArray()))
        idle()
    }

    fun nativeAd() = NativeAd.GMA(GmaNativeAd("Fresh bread", "Baked daily", "Order", "Acme Bakery",
        listOf(GmaNativeAd.Image(Uri.parse("https://images.example/bread.png")))))

    val names = ScanningScriptSource.Salt.MessageNames
    /**
     * Put into each message as debug_id_inapp. A message carrying another instance's id is not
     * relayed (see the werror test).
     */
    val instanceId = Lorvemex.instanceId.toLong()
    /**
     * isPassed becomes the completion's value, so false yields "Success(false)".
     */
    fun oneOff(passed: Boolean) = """{"isPassed":$passed,"debug_id_inapp":$instanceId,"debug_id_inwebview":1}"""
    fun detection(blocked: Boolean) = """{"blockingType":2,"blockingId":"b-17","blocked":$blocked,""" +
        """"impressionData":{"provider":"gma"},"debug_id_inapp":$instanceId}"""
    fun werror(label: String) = """{"label":"$label","src":"page","message":"script failed","property_id":"$id",""" +
        """"uh":"u1","debug_id_inapp":$instanceId,"debug_id_inwebview":1}"""

    /** Keeps what a call's completion received. */
    class Done<T> : Completion<Result<T, Error>> {
        val results = mutableListOf<Result<T, Error>>()
        override fun done(result: Result<T, Error>) {
            results += result
        }
        val last get() = show(results.lastOrNull())
    }

    companion object {
        fun <T> Result<T, Error>.value(): T = (this as? Result.Success)?.value ?: error(show(this))
        fun show(result: Result<*, Error>?): String = when (result) {
            is Result.Success -> "Success(${result.value.takeIf { it != Unit } ?: ""})"
            is Result.Failure -> "Failure(${result.error.label})"
            null -> "no answer"
        }
    }
}

/**
 * The scanning SDK's calls beyond initialize, against the stand-in server: a page in an ad slot,
 * reports on it, a native ad scan, a detection and a page's error report. Prints what each returned.
 */
@RunWith(RobolectricTestRunner::class)
class ScanningExample {
    @Test
    fun run() {
        val run = ScanningPage()
        val events = mutableListOf<Pair<WebView, DetectionObserving.Event>>()
        val observer = object : Callback<Pair<WebView, DetectionObserving.Event>> {
            override fun call(value: Pair<WebView, DetectionObserving.Event>) {
                events += value
            }
        }
        val (slot, page) = run.slotWithPage()
        // Before initialize, mark fails with LorvemexNotInitialized.
        @Suppress("DEPRECATION")
        println("1. mark before initialize: ${ScanningPage.show(Lorvemex.mark(SlotMatching.Marked.SlotView(slot), "home-top"))}")
        val settings = Settings.with(run.id, null, null, AdReporter.Mode.WithSlotMatching,
            DetectionObserving.Mode.WithSlotMatching(observer), null)
        val lorvemex = run.initialize(settings.value())
        println("   initialized against ${run.host.server!!.baseUrl}: ${run.host.server!!.requests}")
        @Suppress("DEPRECATION")
        println("   mark(SlotView(slot), \"home-top\"): ${ScanningPage.show(Lorvemex.mark(SlotMatching.Marked.SlotView(slot), "home-top"))}")
        run.idle()

        val report = AdReporter.Report("report-1")
        fun reportAd(name: String, on: WebView, call: (ScanningPage.Done<Unit>) -> Unit, vararg answers: String?): ScanningPage.Done<Unit> {
            val done = ScanningPage.Done<Unit>()
            call(done)
            run.idle()
            answers.forEachIndexed { i, answer ->
                if (i > 0) run.pass(1000)
                println("   page evaluates ${shadowOf(on).lastEvaluatedJavascript.take(40)}...; answers $answer")
                run.answer(on, answer)
            }
            println("   $name: ${done.last}")
            return done
        }
        println("2. reportAd")
        reportAd("reportAd(report, page)", page, { lorvemex.reportAd(report, page, it) }, "true")
        reportAd("reportAd(report, page), dedicated script", page, { lorvemex.reportAd(report, page, it) }, "{}", "{\"sr\":null}")
        reportAd("reportAd(report, page), page error", page, { lorvemex.reportAd(report, page, it) }, "\"no ad on this page\"")
        reportAd("reportAd(report, SlotView(slot))", page, { lorvemex.reportAd(report, SlotMatching.Marked.SlotView(slot), it) }, "true")
        reportAd("reportAd(report, \"home-top\")", page, { lorvemex.reportAd(report, "home-top", it) }, "true")
        // No answers: "sidebar" was never marked, so the call fails before any script is
        // evaluated.
        reportAd("reportAd(report, \"sidebar\")", page, { lorvemex.reportAd(report, "sidebar", it) })
        val (_, plain) = run.slotWithPage(javaScript = false)
        reportAd("reportAd(report, page without JavaScript)", plain, { lorvemex.reportAd(report, plain, it) })
        val (_, slow) = run.slotWithPage()
        // This report is never answered. The second call on the same page fails as already
        // reporting, and after 7 s the first one times out.
        val first = ScanningPage.Done<Unit>()
        lorvemex.reportAd(report, slow, first)
        reportAd("reportAd(report, slow page) while it reports", slow, { lorvemex.reportAd(report, slow, it) })
        run.pass(7000)
        println("   the slow page never answers; after 7 s: ${first.last}")

        println("3. submitNativeAd")
        val scanned = ScanningPage.Done<Boolean>()
        @Suppress("DEPRECATION")
        Lorvemex.submitNativeAd(run.nativeAd(), scanned)
        run.idle()
        // The native ad is scanned in exactly one hidden WebView.
        val scanning = run.scanningWebViews(lorvemex).single()
        val loaded = shadowOf(scanning).lastLoadDataWithBaseURL
        // Prints the ad data that the loaded page assigns to `a`, up to the end of its script.
        println("   hidden ${scanning.javaClass.simpleName} loads ${loaded.baseUrl}: ${loaded.data.substringAfter("var a = ").substringBefore("</script>")}")
        println("   with the monitoring script: ${loaded.data.contains(run.names.randomName)}")
        run.post(scanning, run.names.oneOffPrefix, run.oneOff(true))
        println("   page posts its one-off result; completion: ${scanned.last}")

        println("4. detection (with slot matching)")
        // The scanning WebView is in no marked slot yet, so the detection is held and the callback
        // count stays 0.
        run.post(scanning, run.names.detectionPrefix, run.detection(true))
        println("   page posts a detection: callback calls ${events.size}")
        // Placing the WebView in a slot and marking it delivers the held detection with placement
        // "native-1".
        val nativeSlot = FrameLayout(run.app).apply { addView(scanning) }
        @Suppress("DEPRECATION")
        Lorvemex.mark(SlotMatching.Marked.SlotView(nativeSlot), "native-1")
        run.idle()
        fun show(order: String) = events.removeFirstOrNull()?.let { (view, event) ->
            val detection = event.detectionReport!!
            println("   $order: ${view.javaClass.simpleName}, placement ${event.placementId}, blocked ${detection.isBlocked}, " +
                "type ${detection.blockingType}, id ${detection.blockingId}, provider ${detection.impressionData?.provider}")
        } ?: println("   $order: callback calls 0")
        show("after mark(\"native-1\")")
        @Suppress("DEPRECATION")
        Lorvemex.submitNativeAd(run.nativeAd(), ScanningPage.Done())
        run.idle()
        // Subtracting the first leaves the WebView created by the second scan.
        val marked = (run.scanningWebViews(lorvemex) - scanning).single()
        @Suppress("DEPRECATION")
        Lorvemex.mark(SlotMatching.Marked.SlotView(FrameLayout(run.app).apply { addView(marked) }), "native-2")
        run.idle()
        run.post(marked, run.names.detectionPrefix, run.detection(false))
        show("mark(\"native-2\") first, then the page posts a detection")

        println("5. werror")
        run.post(scanning, run.names.werrorPrefix, run.werror("PageScriptError"))
        // The relay to the metrics server is asynchronous, so it is polled for.
        run.until { run.host.server!!.werrors.any { it.contains("PageScriptError") } }
        run.host.server!!.werrors.filter { it.contains("PageScriptError") }.forEach { println("   metrics server received $it") }
        run.close()
    }
}
