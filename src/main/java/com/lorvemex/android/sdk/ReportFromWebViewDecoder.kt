package com.lorvemex.android.sdk

// Bound reference to the decoder of web view reports
internal fun ReportFromWebViewDecoder(
    wrapped: DetectionObserving.Internal.ReportFromWebView.Companion
): Function2<JSON.Record, Parser.Backtrace, DetectionObserving.Internal.ReportFromWebView> =
    wrapped::decode_Throws
