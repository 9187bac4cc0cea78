package com.lorvemex.android.sdk

import com.lorvemex.android.sdk.ScanningPage.Companion.show
import com.lorvemex.android.sdk.ScanningPage.Companion.value
import com.lorvemex.android.sdk.SlotMatching.Marked.SlotView
import android.webkit.WebView
import android.widget.FrameLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The scanning SDK's WebView jobs, with the page's part played as in ScanningExample. */
@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class WebViewJobsTest {
    private val run = ScanningPage()
    private val report = AdReporter.Report("r1")

    /**
     * Stops the server after each test, so the next test's host starts without the instance.
     */
    @After
    fun close() = run.close()

    /**
     * Idling after the call lets the SDK evaluate its script, so the test can answer it.
     */
    private fun reportAd(call: (ScanningPage.Done<Unit>) -> Unit) = ScanningPage.Done<Unit>().also { call(it); run.idle() }

    @Test
    fun markBindsTheOneWebViewUnderTheSlotToThePlacement() {
        val (slot, page) = run.slotWithPage()
        // Before initialize, mark fails with LorvemexNotInitialized.
        assertEquals("Failure(LorvemexNotInitialized)", show(Lorvemex.mark(SlotView(slot), "top")))
        val lorvemex = run.initialize()
        assertEquals("Success()", show(Lorvemex.mark(SlotView(slot), "top")))
        run.idle()
        // A report by placement finds the page through the slot marked "top".
        val done = reportAd { lorvemex.reportAd(report, "top", it) }
        run.answer(page, "true")
        assertEquals("Success()", done.last)
    }

    @Test
    fun reportAdGivesWhatThePageAnswers() {
        val lorvemex = run.initialize()
        val (slot, page) = run.slotWithPage()
        fun answered(vararg answers: String) = reportAd { lorvemex.reportAd(report, page, it) }.also { done ->
            answers.forEachIndexed { i, answer -> if (i > 0) run.pass(1000); run.answer(page, answer) }
        }.last
        assertEquals("Success()", answered("true"))
        // The evaluated script calls the salted postReport name.
        assertTrue(shadowOf(page).lastEvaluatedJavascript.contains(ScanningScriptSource.Salt.ReportNames.postReport))
        // "{}" switches to the dedicated script, evaluated 1 s later. A null "sr" in its answer
        // succeeds; a bare string fails.
        assertEquals("Success()", answered("{}", "{\"sr\":null}"))
        assertEquals("Failure(ReportAdDedicatedScriptError)", answered("{}", "\"no ad\""))
        // A bare string as the first answer is the integrated script's error.
        assertEquals("Failure(ReportAdIntegratedScriptError)", answered("\"no ad\""))
        Lorvemex.mark(SlotView(slot), "top")
        run.idle()
        assertEquals("Success()", reportAd { lorvemex.reportAd(report, SlotView(slot), it) }.also { run.answer(page, "true") }.last)
        // "other" was never marked.
        assertEquals("Failure(SlotNotMatchesGivenPlacementId)", reportAd { lorvemex.reportAd(report, "other", it) }.last)
    }

    @Test
    fun reportAdFailsWithoutJavaScriptWhileReportingAndWithoutAnAnswer() {
        val lorvemex = run.initialize()
        val (_, plain) = run.slotWithPage(javaScript = false)
        assertEquals("Failure(ReportAdWebViewJavaScriptDisabled)", reportAd { lorvemex.reportAd(report, plain, it) }.last)
        val (_, page) = run.slotWithPage()
        val first = reportAd { lorvemex.reportAd(report, page, it) }
        assertEquals("Failure(ReportAdAlreadyReporting)", reportAd { lorvemex.reportAd(report, page, it) }.last)
        // The timeout is 7000 ms: nothing at 6900, ReportAdTimedOut at 7000.
        run.pass(6900)
        assertEquals("no answer", first.last)
        run.pass(100)
        assertEquals("Failure(ReportAdTimedOut)", first.last)
        // A late answer after the timeout adds no second completion.
        run.answer(page, "true")
        assertEquals(listOf("Failure(ReportAdTimedOut)"), first.results.map { show(it) })
    }

    @Test
    fun aFinishedReportsTimeoutLeavesTheNextReportOnThePageAlone() {
        val lorvemex = run.initialize()
        val (_, page) = run.slotWithPage()
        val first = reportAd { lorvemex.reportAd(report, page, it) }.also { run.answer(page, "true") }
        // The first report finished at 0 ms and the second starts at 3000. At 7500 the first's
        // 7000 ms timer is due, but it must neither fail the second (due at 10000) nor free the
        // page.
        run.pass(3000)
        val second = reportAd { lorvemex.reportAd(report, page, it) }
        run.pass(4500)
        assertEquals(listOf("Success()"), first.results.map { show(it) })
        assertEquals("Failure(ReportAdAlreadyReporting)", reportAd { lorvemex.reportAd(report, page, it) }.last)
        run.answer(page, "true")
        assertEquals("Success()", second.last)
    }

    @Test
    fun aSlotWithTwoWebViewsMatchesNone() {
        val lorvemex = run.initialize()
        val (slot, _) = run.slotWithPage()
        // A second WebView makes the slot ambiguous, so the placement matches no WebView.
        slot.addView(WebView(run.app))
        Lorvemex.mark(SlotView(slot), "top")
        run.idle()
        assertEquals("Failure(ReportAdNoCorrespondingWebViewFound)", reportAd { lorvemex.reportAd(report, "top", it) }.last)
    }

    @Test
    fun submitNativeAdScansTheAdInAHiddenWebView() {
        val lorvemex = run.initialize()
        val done = ScanningPage.Done<Boolean>()
        Lorvemex.submitNativeAd(run.nativeAd(), done)
        run.idle()
        val scanning = run.scanningWebViews(lorvemex).single()
        val loaded = shadowOf(scanning).lastLoadDataWithBaseURL
        // The ad is loaded as inline data under this base URL, with the headline in its JSON.
        assertEquals("https://nn.adscan.example", loaded.baseUrl)
        assertTrue(loaded.data.contains("\"headline\":\"Fresh bread\""))
        assertTrue(loaded.data.contains(ScanningScriptSource.Salt.MessageNames.randomName))
        run.post(scanning, run.names.oneOffPrefix, run.oneOff(false))
        assertEquals("Success(false)", done.last)
    }

    @Test
    fun aNativeAdOfAnotherClassIsNotScanned() {
        run.initialize()
        val done = ScanningPage.Done<Boolean>()
        // A GMA wrapper around a String instead of a native ad fails as SubmitNativeAdData.
        Lorvemex.submitNativeAd(NativeAd.GMA("not an ad"), done)
        run.idle()
        assertEquals("Failure(SubmitNativeAdData)", done.last)
    }

    @Test
    fun aDetectionReachesTheCallbackWhenTheSlotIsMatchedBeforeOrAfterIt() {
        val events = mutableListOf<Pair<WebView, DetectionObserving.Event>>()
        val observer = object : Callback<Pair<WebView, DetectionObserving.Event>> {
            override fun call(value: Pair<WebView, DetectionObserving.Event>) {
                events += value
            }
        }
        val lorvemex = run.initialize(Settings.with(run.id, null, null, null, DetectionObserving.Mode.WithSlotMatching(observer), null).value())
        Lorvemex.submitNativeAd(run.nativeAd(), ScanningPage.Done())
        run.idle()
        val scanning = run.scanningWebViews(lorvemex).single()
        run.post(scanning, run.names.detectionPrefix, run.detection(true))
        // The detection is held until the WebView's slot is marked.
        assertEquals(0, events.size)
        Lorvemex.mark(SlotView(FrameLayout(run.app).apply { addView(scanning) }), "native-1")
        run.idle()
        val (view, event) = events.single()
        assertTrue(view === scanning)
        assertEquals("native-1 2 b-17 true gma", event.run { "$placementId ${detectionReport!!.blockingType} ${detectionReport.blockingId} " +
            "${detectionReport.isBlocked} ${detectionReport.impressionData!!.provider}" })
        Lorvemex.submitNativeAd(run.nativeAd(), ScanningPage.Done())
        run.idle()
        val marked = (run.scanningWebViews(lorvemex) - scanning).single()
        Lorvemex.mark(SlotView(FrameLayout(run.app).apply { addView(marked) }), "native-2")
        run.idle()
        run.post(marked, run.names.detectionPrefix, run.detection(false))
        // When the mark comes first, a later detection is delivered at once with that placement.
        assertEquals("native-2 false", events.last().let { (view, event) -> assertTrue(view === marked); "${event.placementId} ${event.detectionReport!!.isBlocked}" })
    }

    @Test
    fun aPageWerrorIsRelayedToTheMetricsServer() {
        val lorvemex = run.initialize()
        Lorvemex.submitNativeAd(run.nativeAd(), ScanningPage.Done())
        run.idle()
        val scanning = run.scanningWebViews(lorvemex).single()
        run.post(scanning, run.names.werrorPrefix, run.werror("PageScriptError"))
        // Replacing "id," changes only debug_id_inapp. That message belongs to another instance
        // and must not be relayed.
        run.post(scanning, run.names.werrorPrefix, run.werror("OtherInstance").replace("${run.instanceId},", "${run.instanceId + 1},"))
        run.until { run.host.server!!.werrors.any { it.contains("PageScriptError") } }
        // Only page-sourced reports count; the SDK's own InAppInit report is excluded.
        val relayed = run.host.server!!.werrors.filter { it.contains("\"src\":\"page\"") }
        assertEquals(listOf("PageScriptError"), relayed.map { it.substringAfter("\"label\":\"").substringBefore('"') })
    }
}
