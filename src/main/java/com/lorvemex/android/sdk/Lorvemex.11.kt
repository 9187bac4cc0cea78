package com.lorvemex.android.sdk

import android.util.Log
import android.webkit.WebView
import java.io.BufferedOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantLock

class Lorvemex() {
    @JvmField
    val lock = ReentrantLock()
    @JvmField
    val webViews = mutableSetOf<WebView>()
    @JvmField
    var config: ScanningScript? = null

    companion object {
        @JvmField
        val executor: ExecutorService = Executors.newSingleThreadExecutor()

        // Posts the bytes to the URL as plain text and hands the outcome to the callback
        // through the handler from getMainHandler().
        fun uploadBytes(callback: (Result<Unit>) -> Unit, url: URL, bytes: ByteArray) {
            val handler = getMainHandler()
            // Every IO failure is reported as UploadFailed with the URL and message; a null
            // message becomes an empty string.
            fun error(exception: Exception): Result<Unit> {
                return Result.Failure(
                    Error.UploadFailed.create(url.toString(), exception.localizedMessage ?: "")
                )
            }
            // Any throwable not caught by the specific handlers below, such as a runtime
            // exception, becomes an Unexpected failure, so the callback always gets a result.
            val result = runCatching {
                val connection = try {
                    url.openConnection()
                } catch (e: IOException) {
                    return@runCatching error(e)
                }
                when (val urlConnection = connection) {
                    null -> Result.Failure(
                        Error.UploadConnectionIsNull.create(url.toString())
                    )
                    !is HttpURLConnection -> Result.Failure(
                        Error.UploadConnectionUnexpectedType.create(
                            url.toString(), urlConnection.javaClass
                        )
                    )
                    else -> {
                        // The connect timeout is 5000 ms; no read timeout is set here, so waiting
                        // for the response is not bounded by this call.
                        urlConnection.connectTimeout = 5000
                        urlConnection.defaultUseCaches = false
                        urlConnection.useCaches = false
                        urlConnection.doOutput = true
                        urlConnection.setRequestProperty("Content-Type", "text/plain; charset=utf-8")
                        val uploadResult: Result<Unit> = run upload@{
                            try {
                                // The method must be set before connect(); it can throw
                                // ProtocolException, which is reported like an IO failure.
                                urlConnection.requestMethod = "POST"
                            } catch (e: ProtocolException) {
                                return@upload error(e)
                            }
                            try {
                                urlConnection.connect()
                            } catch (e: IOException) {
                                return@upload error(e)
                            }
                            val outputStream: OutputStream? = try {
                                urlConnection.outputStream
                            } catch (e: IOException) {
                                return@upload error(e)
                            }
                            if (outputStream == null) {
                                return@upload Result.Failure(
                                    Error.UploadOutputStreamIsNull.create(url.toString())
                                )
                            }
                            val bufferedOutputStream = BufferedOutputStream(outputStream)
                            try {
                                bufferedOutputStream.write(bytes)
                            } catch (e: IOException) {
                                return@upload error(e)
                            }
                            // The response stream is only read after the request body is flushed
                            // and closed; reading it earlier would send the request before all
                            // bytes were written.
                            val streamResult: Result<Unit> = run stream@{
                                try {
                                    bufferedOutputStream.flush()
                                } catch (e: IOException) {
                                    return@stream error(e)
                                }
                                try {
                                    bufferedOutputStream.close()
                                } catch (e: IOException) {
                                    return@stream error(e)
                                }
                                val inputStream: InputStream? = try {
                                    urlConnection.inputStream
                                } catch (e: IOException) {
                                    return@stream error(e)
                                }
                                if (inputStream == null) {
                                    return@stream Result.Failure(
                                        Error.UploadInputStreamIsNull.create(url.toString())
                                    )
                                }
                                // A failure to close the response stream does not fail the upload.
                                try {
                                    // The response body is never read; the stream is opened only
                                    // to get the server's reply and then closed.
                                    inputStream.close()
                                } catch (e: IOException) {
                                }
                                Result.Success(Unit)
                            }
                            // The raw output stream is closed again here so it is released even
                            // when flush, close or reading the response failed inside the stream
                            // block.
                            try {
                                outputStream.close()
                            } catch (e: IOException) {
                            }
                            streamResult
                        }
                        urlConnection.disconnect()
                        // disconnect runs on every path past the type checks, including early
                        // failures from the upload block, so the connection is always released
                        // once it was opened as HTTP.
                        uploadResult
                    }
                }
            }.getOrElse { throwable ->
                val error = Error.Unexpected.create(throwable)
                runCatching {
                    // Logging is wrapped in case the Log call itself throws, so a failing log
                    // never stops the failure from reaching the callback.
                    Log.e("LorvemexSDK", "Unexpected error $error")
                }
                Result.Failure(error)
            }
            // Posting is guarded as well; if the post throws, the callback is never invoked.
            runCatching {
                handler.post(
                    ResultRunnable(
                        callback, result
                    )
                )
            }
        }
    }
}
