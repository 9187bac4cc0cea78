package com.lorvemex.android.sdk

/**
 * Keeps a RuntimeHandle for a web view.
 */
internal class WebViewHolder(val webView: RuntimeHandle)
