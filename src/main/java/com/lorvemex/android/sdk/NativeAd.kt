/*
 * Reads display data out of untyped native ad objects by reflection and returns it as an
 * AdDataRecord keyed by field name. extractAdData first checks that the wrapped object's class is
 * assignable to the expected ad class, which it looks up through the object's own class loader. A
 * GMA ad is then read through fixed no-argument getters plus the URIs of its images. A GMACustom
 * ad is read through getText and getImage for each asset name it reports. Every step returns a
 * Result, and failures are wrapped with a "gma" or "gmaCustom" tag, while null values are simply
 * left out of the record.
 */
package com.lorvemex.android.sdk

import android.net.Uri

//region NativeAd

sealed class NativeAd {

    /**
     * Holds the platform ad object untyped; extractAdData accepts it only if its class is
     * assignable to com.google.android.gms.ads.nativead.NativeAd, so any other object gives a
     * Failure from the class check.
     */
    class GMA(val nativeAdObject: Any) : NativeAd()

    /**
     * Same untyped holder for the custom-format case, checked against
     * com.google.android.gms.ads.nativead.NativeCustomFormatAd and read by asset name instead of
     * by fixed getters.
     */
    class GMACustom(val customNativeAdObject: Any) : NativeAd()

    companion object {

        /**
         * Two distinct private marker objects; several steps of each branch run inside with(tag),
         * so the GMA path uses gmaTag as the receiver and the custom path uses gmaCustomTag.
         */
        private val gmaTag = object {}
        private val gmaCustomTag = object {}

        /**
         * Dispatches on the sealed subtype, so the when covers both cases without an else; the
         * result is either a record, possibly empty, or a Failure tagged with the branch name.
         */
        internal fun extractAdData(nativeAd: NativeAd): Result<AdDataRecord, Error> {
            return when (nativeAd) {
                is GMA -> {
                    // Succeeds only if the expected ad class is found and is the object's class or
                    // a supertype of it; a failed lookup passes its error through unchanged, and a
                    // mismatch reports both class names.
                    val runtimeInstance: Result<Runtime.RuntimeInstance, Error> = run {
                        val classLoaderTry: Result<ClassLoader?, Throwable> =
                            resultCatching { nativeAd.nativeAdObject.javaClass.classLoader }
                        // A throwing classLoader access is not fatal: the class lookup just goes
                        // ahead with a null loader.
                        val classLoader: ClassLoader? = when (classLoaderTry) {
                            is Result.Success -> classLoaderTry.value
                            is Result.Failure -> null
                        }
                        val currentClass = nativeAd.nativeAdObject.javaClass
                        // Class.getCanonicalName returns null for anonymous and local classes, so
                        // such objects are named "None" in errors instead of causing a failure.
                        val className = currentClass.canonicalName ?: "None"
                        val classInfo = Runtime.ClassInfo(className, currentClass)
                        val value = Runtime.RuntimeInstance(classInfo, nativeAd.nativeAdObject)
                        val maybeClass = with(gmaTag) {
                            Runtime.ClassInfo.ClassLoaders.findClass(
                                "com.google.android.gms.ads.nativead.NativeAd", classLoader
                            )
                        }
                        when (maybeClass) {
                            is Result.Success -> {
                                // isAssignableFrom accepts the exact class, any subclass, and any
                                // implementer when the target is an interface; for example, a
                                // subclass of the ad class passes, while an unrelated type fails.
                                if (maybeClass.value.platformClass.isAssignableFrom(value.classInfo.platformClass)) {
                                    Result.Success(value)
                                } else {
                                    Result.Failure(
                                        Error.RuntimeInstanceAssertIsKindOfClass.create(
                                            value.className(), maybeClass.value.className()
                                        )
                                    )
                                }
                            }

                            is Result.Failure -> Result.Failure(maybeClass.error)
                        }
                    }
                    // Reads four text fields and then the image list in a fixed order; the
                    // labelled run lets any field failure return early from the whole block, so
                    // later getters are not called once one fails.
                    val adData: Result<AdDataRecord, Error> = when (runtimeInstance) {
                        is Result.Success -> run gmaData@{
                            val adInstance = runtimeInstance.value
                            // A missing getBody method and a failed call or cast both become a
                            // Failure here; a null body is still a Success and only leaves its key
                            // out of the record.
                            val bodyResult: Result<String?, Error> =
                                when (val getter = adInstance.classInfo.getter("getBody")) {
                                    is Result.Success -> getter.value.function.invoke(
                                        adInstance, arrayOf(), String::class.java, Util::safeCast
                                    )

                                    is Result.Failure -> Result.Failure(getter.error)
                                }
                            // Field failures are wrapped with "gma" and the ad's class name and
                            // then wrapped again at the end, so a text field error reaches the
                            // caller in two layers, while an image error gets only the outer one.
                            val body = when (bodyResult) {
                                is Result.Success -> bodyResult.value
                                is Result.Failure -> return@gmaData Result.Failure(
                                    Error.NativeAdFormNativeAdDataItemOfUnexpectedType2.create(
                                        "gma", adInstance.className(), bodyResult.error
                                    )
                                )
                            }
                            val headlineResult: Result<String?, Error> =
                                when (val getter = adInstance.classInfo.getter("getHeadline")) {
                                    is Result.Success -> getter.value.function.invoke(
                                        adInstance, arrayOf(), String::class.java, Util::safeCast
                                    )

                                    is Result.Failure -> Result.Failure(getter.error)
                                }
                            val headline = when (headlineResult) {
                                is Result.Success -> headlineResult.value
                                is Result.Failure -> return@gmaData Result.Failure(
                                    Error.NativeAdFormNativeAdDataItemOfUnexpectedType2.create(
                                        "gma", adInstance.className(), headlineResult.error
                                    )
                                )
                            }
                            val callToActionResult: Result<String?, Error> =
                                when (val getter = adInstance.classInfo.getter("getCallToAction")) {
                                    is Result.Success -> getter.value.function.invoke(
                                        adInstance, arrayOf(), String::class.java, Util::safeCast
                                    )

                                    is Result.Failure -> Result.Failure(getter.error)
                                }
                            val callToAction = when (callToActionResult) {
                                is Result.Success -> callToActionResult.value
                                is Result.Failure -> return@gmaData Result.Failure(
                                    Error.NativeAdFormNativeAdDataItemOfUnexpectedType2.create(
                                        "gma", adInstance.className(), callToActionResult.error
                                    )
                                )
                            }
                            val advertiserResult: Result<String?, Error> =
                                when (val getter = adInstance.classInfo.getter("getAdvertiser")) {
                                    is Result.Success -> getter.value.function.invoke(
                                        adInstance, arrayOf(), String::class.java, Util::safeCast
                                    )

                                    is Result.Failure -> Result.Failure(getter.error)
                                }
                            val advertiser = when (advertiserResult) {
                                is Result.Success -> advertiserResult.value
                                is Result.Failure -> return@gmaData Result.Failure(
                                    Error.NativeAdFormNativeAdDataItemOfUnexpectedType2.create(
                                        "gma", adInstance.className(), advertiserResult.error
                                    )
                                )
                            }
                            // Cast only to the raw List type, since reflection cannot check the
                            // element type; each element is examined separately below.
                            val imagesResult: Result<List<*>?, Error> =
                                when (val getter = adInstance.classInfo.getter("getImages")) {
                                    is Result.Success -> getter.value.function.invoke(
                                        adInstance, arrayOf(), List::class.java, Util::safeCast
                                    )

                                    is Result.Failure -> Result.Failure(getter.error)
                                }
                            // images: List<image> -> getUri() of each image -> strings; the first failing image wins
                            val images: Result<Array<String>, Error> = when (imagesResult) {
                                is Result.Success -> {
                                    val imageObjects = imagesResult.value
                                    // A null list is treated like an empty one: it produces no
                                    // images key rather than an error.
                                    if (imageObjects != null) {
                                        // Null elements are dropped first; every remaining element
                                        // is wrapped as a Success, so the filter in the next step
                                        // keeps all of them.
                                        val imageInstances: List<Result<Runtime.RuntimeInstance, Error>> =
                                            imageObjects.filterNotNull().map {
                                                val classInfo = Runtime.ClassInfo(it.javaClass.canonicalName ?: "None", it.javaClass)
                                                Result.Success(Runtime.RuntimeInstance(classInfo, it))
                                            }
                                        // getUri is looked up on each image's own runtime class,
                                        // so a list mixing image classes still resolves per
                                        // element; map is eager, so every URI is fetched before
                                        // the loop below looks at any result.
                                        val uriResults: List<Result<Uri?, Error>> = imageInstances
                                            .mapNotNull { if (it is Result.Success) it.value else null }
                                            .map { image ->
                                                with(gmaTag) {
                                                    when (val getter = image.classInfo.getter("getUri")) {
                                                        is Result.Success -> getter.value.function.invoke(
                                                            image, arrayOf(), Uri::class.java, Util::safeCast
                                                        )

                                                        is Result.Failure -> Result.Failure(getter.error)
                                                    }
                                                }
                                            }
                                        val imageUris = ArrayList<String>()
                                        var imagesError: Error? = null
                                        // Example: three images whose getUri gives uri1, null and
                                        // uri3 yield [uri1, uri3]; if the second one fails
                                        // instead, the loop stops there and the whole ad fails
                                        // with that error, even though the third call has already
                                        // run.
                                        for (uriResult in uriResults) {
                                            when (uriResult) {
                                                is Result.Success -> uriResult.value?.let { imageUris.add(it.toString()) }
                                                is Result.Failure -> {
                                                    imagesError = uriResult.error
                                                    break
                                                }
                                            }
                                        }
                                        if (imagesError != null) Result.Failure(imagesError)
                                        else Result.Success(imageUris.toTypedArray())
                                    } else {
                                        Result.Success(arrayOf())
                                    }
                                }

                                is Result.Failure -> Result.Failure(imagesResult.error)
                            }
                            when (images) {
                                is Result.Success -> {
                                    val imageUrls = images.value
                                    // A LinkedHashMap keeps insertion order, so keys come out as
                                    // body, headline, call_to_action, advertiser, images, minus
                                    // any that were null or empty. Example: headline "Shoes", body
                                    // null and one image URI give {headline, images}.
                                    val allAdData = LinkedHashMap<String, AdDataRecord.DataValue>()
                                    with(gmaTag) {
                                        body?.let { allAdData["body"] = AdDataRecord.DataValue.StringValue(it) }
                                        headline?.let { allAdData["headline"] = AdDataRecord.DataValue.StringValue(it) }
                                        callToAction?.let { allAdData["call_to_action"] = AdDataRecord.DataValue.StringValue(it) }
                                        advertiser?.let { allAdData["advertiser"] = AdDataRecord.DataValue.StringValue(it) }
                                        // An empty URI array leaves the key out, whether it came
                                        // from a null list, an empty list or only null URIs.
                                        if (imageUrls.isNotEmpty()) {
                                            allAdData["images"] = AdDataRecord.DataValue.ListValue(imageUrls)
                                        }
                                    }
                                    Result.Success(AdDataRecord(allAdData))
                                }

                                is Result.Failure -> Result.Failure(images.error)
                            }
                        }

                        is Result.Failure -> Result.Failure(runtimeInstance.error)
                    }
                    // Every failure on this path, including a failed class check or image error,
                    // is wrapped once more with the "gma" tag; a success is passed through
                    // unchanged.
                    when (adData) {
                        is Result.Success -> Result.Success(adData.value)
                        is Result.Failure -> Result.Failure(
                            Error.NativeAdFormNativeAdData.create(
                                "gma", adData.error
                            )
                        )
                    }
                }

                is GMACustom -> {
                    // Same steps as the GMA class check, but using the custom-format class name
                    // and gmaCustomTag.
                    val runtimeInstance: Result<Runtime.RuntimeInstance, Error> = run {
                        val classLoaderTry: Result<ClassLoader?, Throwable> =
                            resultCatching { nativeAd.customNativeAdObject.javaClass.classLoader }
                        val classLoader: ClassLoader? = when (classLoaderTry) {
                            is Result.Success -> classLoaderTry.value
                            is Result.Failure -> null
                        }
                        val currentClass = nativeAd.customNativeAdObject.javaClass
                        val className = currentClass.canonicalName ?: "None"
                        val classInfo = Runtime.ClassInfo(className, currentClass)
                        val value = Runtime.RuntimeInstance(classInfo, nativeAd.customNativeAdObject)
                        val maybeClass = with(gmaCustomTag) {
                            Runtime.ClassInfo.ClassLoaders.findClass(
                                "com.google.android.gms.ads.nativead.NativeCustomFormatAd", classLoader
                            )
                        }
                        when (maybeClass) {
                            is Result.Success -> {
                                if (maybeClass.value.platformClass.isAssignableFrom(value.classInfo.platformClass)) {
                                    Result.Success(value)
                                } else {
                                    Result.Failure(
                                        Error.RuntimeInstanceAssertIsKindOfClass.create(
                                            value.className(), maybeClass.value.className()
                                        )
                                    )
                                }
                            }

                            is Result.Failure -> Result.Failure(maybeClass.error)
                        }
                    }
                    // Only the asset names and the two lookup methods can fail this block;
                    // per-asset reads never end it early.
                    val adData: Result<AdDataRecord, Error> = when (runtimeInstance) {
                        is Result.Success -> run gmaCustomData@{
                            val adInstance = runtimeInstance.value
                            // Unlike the GMA text getters, a null name list is an error here, and
                            // a failed call is wrapped in RuntimeMethodGetNonNullable with the
                            // method name before the outer wrappers are added.
                            val availableAssetNamesResult: Result<List<*>, Error> =
                                when (val getter = adInstance.classInfo.getter("getAvailableAssetNames")) {
                                    is Result.Success -> {
                                        val function = getter.value.function
                                        val namesResult = function.invoke(
                                            adInstance, arrayOf(), List::class.java, Util::safeCast
                                        )
                                        when (namesResult) {
                                            is Result.Success -> {
                                                val names = namesResult.value
                                                if (names == null) {
                                                    Result.Failure(
                                                        Error.RuntimeMethodGetNonNullableValueIsMissing.create(
                                                            adInstance.className(),
                                                            function.name(),
                                                            List::class.java.toString()
                                                        )
                                                    )
                                                } else {
                                                    Result.Success(names)
                                                }
                                            }

                                            is Result.Failure -> Result.Failure(
                                                Error.RuntimeMethodGetNonNullable.create(
                                                    adInstance.className(), function.name(), namesResult.error
                                                )
                                            )
                                        }
                                    }

                                    is Result.Failure -> Result.Failure(getter.error)
                                }
                            // Without the asset names nothing can be read, so a failure here ends
                            // the whole extraction with the "gmaCustom" item wrapper.
                            val availableAssetNames = when (availableAssetNamesResult) {
                                is Result.Success -> availableAssetNamesResult.value
                                is Result.Failure -> return@gmaCustomData Result.Failure(
                                    Error.NativeAdFormNativeAdDataItemOfUnexpectedType2.create(
                                        "gmaCustom", adInstance.className(), availableAssetNamesResult.error
                                    )
                                )
                            }
                            val classInfo = adInstance.classInfo
                            // getText and getImage are resolved once, by name and a single String
                            // parameter, and reused for every asset; a missing method fails the
                            // whole ad with its own lookup error, later wrapped only by the outer
                            // "gmaCustom" tag.
                            val textLoaderFn = when (val textFn = classInfo.getFunction("getText", arrayOf(String::class.java))) {
                                is Result.Success -> textFn.value
                                is Result.Failure -> return@gmaCustomData Result.Failure(textFn.error)
                            }
                            val imageLoaderFn = when (val imageFn = classInfo.getFunction("getImage", arrayOf(String::class.java))) {
                                is Result.Success -> imageFn.value
                                is Result.Failure -> return@gmaCustomData Result.Failure(imageFn.error)
                            }
                            // Keyed by asset name, in the order the names were returned; names
                            // that are not Strings are dropped by filterIsInstance without any
                            // error.
                            val allAdData = LinkedHashMap<String, AdDataRecord.DataValue>()
                            // Fields whose text or image lookup fails are skipped
                            for (fieldName in availableAssetNames.filterIsInstance<String>()) {
                                // The text is cast to CharSequence, so any CharSequence
                                // implementation matches, and is then stored as its toString
                                // value.
                                val text = textLoaderFn.invoke(
                                    adInstance, arrayOf(fieldName), CharSequence::class.java, Util::safeCast
                                )
                                if (text is Result.Success) {
                                    text.value?.let {
                                        allAdData[fieldName] = AdDataRecord.DataValue.StringValue(it.toString())
                                    }
                                }
                                // getImage is also called for every name, even when text was
                                // found; its result is only cast to Any, and the URI is read from
                                // whatever class it returns.
                                val image = imageLoaderFn.invoke(
                                    adInstance, arrayOf(fieldName), Any::class.java, Util::safeCast
                                )
                                if (image is Result.Success) {
                                    image.value?.let { imageObject ->
                                        val imageClassInfo = Runtime.ClassInfo(
                                            imageObject.javaClass.canonicalName ?: "None", imageObject.javaClass
                                        )
                                        val imageInstance = Runtime.RuntimeInstance(imageClassInfo, imageObject)
                                        // getUri is resolved on the returned image object's
                                        // runtime class each time, since assets need not share one
                                        // image class.
                                        val uriResult: Result<Uri?, Error> = with(gmaCustomTag) {
                                            when (val getter = imageInstance.classInfo.getter("getUri")) {
                                                is Result.Success -> getter.value.function.invoke(
                                                    imageInstance, arrayOf(), Uri::class.java, Util::safeCast
                                                )

                                                is Result.Failure -> Result.Failure(getter.error)
                                            }
                                        }
                                        // Writing under the same key replaces any text stored
                                        // above, so an asset with both text and an image URI keeps
                                        // the URI. Example: asset "logo" with text "Acme" and URI
                                        // u stores u's string; with a null URI it keeps "Acme".
                                        if (uriResult is Result.Success) {
                                            uriResult.value?.let {
                                                allAdData[fieldName] = AdDataRecord.DataValue.StringValue(it.toString())
                                            }
                                        }
                                    }
                                }
                            }
                            // Reaching this point gives a Success even when no asset produced a
                            // value, which yields an empty record.
                            Result.Success(AdDataRecord(allAdData))
                        }

                        is Result.Failure -> Result.Failure(runtimeInstance.error)
                    }
                    // Failures from the class check, the asset names or the method lookups are
                    // wrapped with "gmaCustom" here; per-asset read failures never get this far.
                    when (adData) {
                        is Result.Success -> Result.Success(adData.value)
                        is Result.Failure -> Result.Failure(
                            Error.NativeAdFormNativeAdData.create(
                                "gmaCustom", adData.error
                            )
                        )
                    }
                }
            }
        }
    }

}
//endregion
