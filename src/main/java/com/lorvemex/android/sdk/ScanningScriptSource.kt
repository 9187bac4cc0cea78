/*
 * Builds a randomized script description from two independently generated JavaScript variable
 * declarations, and holds the per-process salt behind the names shared with JavaScript.
 * VariableBuilder.build produces one randomized var declaration string and seven slices, the first
 * few real and the rest decoys. ConfigLoader.load calls it twice and distributes fixed slices,
 * names, indices and seeds from both builds into the Crm, Prc and Src parts of a Script. Every
 * salted name derives from one Salt seed, so names stay stable within a process but differ between
 * runs.
 */
package com.lorvemex.android.sdk

internal class ScanningScriptSource(val source: Script) {
    object ConfigLoader {
        /**
         * If either build fails, load fails with Error.MarkersCreation wrapping the builder's
         * error; the second build only runs after the first has succeeded.
         */
        fun load(): Result<ScanningScriptSource, Error> {
            val scriptResult: Result<Script, Error> = when (val variable1Result = Script.Variable.VariableBuilder.build()) {
                is Result.Success -> when (val variable2Result = Script.Variable.VariableBuilder.build()) {
                    is Result.Success -> {
                        val variable1 = variable1Result.value
                        val slices1 = variable1.data
                        val variable2 = variable2Result.value
                        val slices2 = variable2.data
                        // Slice indices here run 0 to 6, matching the seven slots every Variable
                        // fills, so each index is in range; which slices are real depends on each
                        // build's random crumb count.
                        val parts = Script.Parts(
                            Script.Parts.Crm(
                                slices2[0].slice,
                                slices1[3].slice,
                                slices1[4].slice,
                                slices2[1].slice,
                                variable2.variableName,
                                variable2.seed,
                                Salt.seed
                            ),
                            Script.Parts.Prc(
                                slices1[0].slice,
                                slices1[5].slice,
                                slices1[6].slice,
                                slices1[2].slice,
                                variable1.variableName,
                                slices2[2].slice,
                                slices1[1].slice,
                                slices2[3].slice
                            ),
                            Script.Parts.Src(
                                slices2[4].slice,
                                slices2[5].slice,
                                slices1.map { it.offset }.toTypedArray(),
                                slices2.map { it.offset }.toTypedArray(),
                                variable1.wrapWidth,
                                variable2.wrapWidth,
                                variable1.sliceCount,
                                variable2.sliceCount,
                                variable1.seed,
                                slices2[6].slice
                            )
                        )
                        // The two markers become the script's prefix and postfix, in build order.
                        val source = Script(
                            parts,
                            variable1.marker,
                            variable2.marker
                        )

                        Result.Success(source)
                    }
                    is Result.Failure -> Result.Failure(Error.MarkersCreation.create(variable2Result.error))
                }
                is Result.Failure -> Result.Failure(Error.MarkersCreation.create(variable1Result.error))
            }

            // Rewraps the Script as a ScanningScriptSource and passes failures through unchanged.
            return when (scriptResult) {
                is Result.Success -> Result.Success(ScanningScriptSource(scriptResult.value))
                is Result.Failure -> Result.Failure(scriptResult.error)
            }
        }
    }

    // Random per-process salt used to disguise the names exposed to JavaScript
    object Salt {
        /**
         * Drawn once, when Salt is first accessed; because it spans the full UInt range and is
         * converted with toInt, the seed may be negative.
         */
        val seed = (0u..UInt.MAX_VALUE).random().toInt()

        object ReportNames {
            val interfaceVarPostReport = MainThreadPoster.saltedName("interfaceVarPostReport", seed)
            val postReport = MainThreadPoster.saltedName("postReport", seed)
        }

        object MessageNames {
            /**
             * Unlike the other names this one is not salted: it is a fresh random identifier of 4
             * to 9 characters.
             */
            val randomName = MainThreadPoster.randomIdentifier((4u until 10u).random().toInt())
            /**
             * Each prefix ends with a colon, and its cached length counts that colon.
             */
            val werrorPrefix = MainThreadPoster.saltedName("werror", seed) + ":"
            val werrorPrefixLength = werrorPrefix.length
            val detectionPrefix = MainThreadPoster.saltedName("detection", seed) + ":"
            val detectionPrefixLength = detectionPrefix.length
            val oneOffPrefix = MainThreadPoster.saltedName("oneOff", seed) + ":"
            val oneOffPrefixLength = oneOffPrefix.length
            val interfaceToNative = MainThreadPoster.saltedName("interface_toNative", seed)
            val postMessage = MainThreadPoster.saltedName("postMessage", seed)
        }
    }

    class Script(
        val crmPrcSrc: Parts,
        val prefix: String,
        val postfix: String
    ) {
        class Parts(
            val crm: Crm,
            val prc: Prc,
            val src: Src
        ) {
            class Crm(
                val use: String,
                val _in: String,
                val out: String,
                val leave: String,
                val place: String,
                val start: Int,
                val end: Int
            ) {
                companion object
            }

            class Prc(
                val con: String,
                val left: String,
                val right: String,
                val nl: String,
                val cr: String,
                val space: String,
                val tab: String,
                val word: String
            ) {
                companion object
            }

            class Src(
                val _0: String,
                val _1: String,
                val _2: Array<Int>,
                val _3: Array<Int>,
                val firstCount: Int,
                val secondCount: Int,
                val thirdCount: Int,
                val fourthCount: Int,
                val fifthCount: Int,
                val alt: String
            ) {
                companion object
            }

            companion object
        }

        /**
         * Offset is the separator index 0 to 2 for real slices and negative for decoys.
         */
        class Slice(slice: String, offset: Int) {
            val slice = slice
            val offset = offset
        }

        internal class Variable(
            val variableName: String,
            val wrapWidth: Int,
            val sliceCount: Int,
            val seed: Int,
            val data: Array<Slice>,
            val marker: String
        ) {
            companion object {
                val dashSeparators = arrayOf("-", "_", ":")
                val dashSeparatorsSize = dashSeparators.size.toUInt()
                val spaces = arrayOf(" ", "\t", " ")
                val spacesSize = spaces.size.toUInt()
                /**
                 * The repeated double quote makes a double quote twice as likely to be drawn as a
                 * single quote.
                 */
                val quotes = arrayOf("\"", "\"", "'")
                val quotesSize = quotes.size.toUInt()
                val semicolonTokens =
                    arrayOf(";\n", ";\n\n", ";", "\n;\t ", ";", ";  \n", "\n;", ";")
                val semicolonTokensCount = semicolonTokens.size.toUInt()

                val limit = 18u
                /**
                 * Both flag tables have seven entries, matching the modulo-7 lookups in build.
                 */
                val evenFlags = arrayOf(false, false, true, false, true, true, false)
                val oddFlags = arrayOf(false, true, true, false, false, true, true)
            }

            object VariableBuilder {
                fun build(): Result<Variable, Error> {
                    // These are placeholders only: the real-slice loop and the decoy loop together
                    // overwrite all seven slots.
                    val crumbs = Array<Slice>(7) { Slice("", 0) }
                    var mark = ""
                    // Between two and six real slices are made, so at least one decoy slot always
                    // remains.
                    val crumbCount = (2u until 7u).random()
                    var markerError: Error? = null
                    for (dashIndex in 0u until crumbCount) {
                        // Token lengths run from 4 to 22 characters.
                        val tokenLength = (4u until 23u).random()
                        var token = MainThreadPoster.randomToken(tokenLength.toInt())
                        val tokenIndex = (0u until dashSeparatorsSize).random()
                        crumbs[dashIndex.toInt()] = Slice(token, tokenIndex.toInt())
                        val dashToken = dashSeparators[tokenIndex.toInt()]
                        val position = dashIndex + crumbCount
                        // Example: dashIndex 1, crumbCount 3 and tokenLength 10 give position 4
                        // and evenFlags[14 % 7 = 0], which is false; with separator index 2,
                        // oddFlags[16 % 7 = 2] is true, so that token is only base64-encoded.
                        var evenRule = evenFlags[((position + tokenLength) % 7u).toInt()]
                        val oddRule = oddFlags[((position + tokenLength + tokenIndex) % 7u).toInt()]
                        // Each real slice is always reversed, encoded, or both
                        if (!evenRule && !oddRule) {
                            evenRule = true
                        }
                        if (evenRule) {
                            token = token.reversed()
                        }
                        if (oddRule) {
                            when (val encoded = Digests.ParserFunctions.utf8ToBase64(token)) {
                                is Result.Success -> token = encoded.value
                                is Result.Failure -> markerError = encoded.error
                            }
                        }
                        // Each token is followed by its one-character separator, which is why the
                        // final separator is dropped when the marker is assembled.
                        mark += token + dashToken
                        // On an encoding failure the loop stops and build returns that error.
                        if (markerError != null) break
                    }
                    markerError?.let { return Result.Failure(it) }

                    // Remaining slices are decoys with negative offsets
                    for (tokenIndex in crumbCount until 7u) {
                        val tokenLength = (4u until 23u).random()
                        val token = MainThreadPoster.randomToken(tokenLength.toInt())
                        // Decoy offsets are -5, -4 or -3.
                        crumbs[tokenIndex.toInt()] = Slice(token, -(3 until 6).random())
                    }

                    // crumbCount never exceeds 6, so the first decoy always exists, and its offset
                    // is replaced with -1.
                    if (crumbCount < 7u) {
                        crumbs[crumbCount.toInt()] =
                            crumbs[crumbCount.toInt()].run { Slice(slice, -1) }
                    }

                    val nameLength = (4u until 16u).random()
                    val variableName = MainThreadPoster.randomIdentifier(nameLength.toInt())
                    val spaceIndex = (0u until spacesSize).random()
                    val quoteIndex = (0u until quotesSize).random()
                    // The seed runs from 0 to 17 via limit; since crumbCount is at least 2, the
                    // unsigned subtraction below cannot underflow.
                    val seed = (0u until limit).random()
                    // Example: crumbCount 3, spaceIndex 1 and seed 5 give (3 - 2 + 7 + 1 + 5) % 8
                    // = 6, which selects index 6 of semicolonTokens.
                    val terminatorIndex =
                        (crumbCount - 2u + 7u + spaceIndex + seed) % semicolonTokensCount
                    val space = spaces[spaceIndex.toInt()]
                    val quote = quotes[quoteIndex.toInt()]
                    val terminator = semicolonTokens[terminatorIndex.toInt()]
                    // The same spacing string surrounds the name and the equals sign, and the
                    // quote wraps the joined tokens, giving a shape like var name = "tokA-tokB"
                    // followed by the terminator.
                    val marker = "var" + space + variableName + space + "=" + space + quote +
                        mark.dropLast(1) + quote + terminator

                    // The wrapWidth field receives the space index and sliceCount receives the
                    // quote index; load later passes both into Src.
                    return Result.Success(
                        Variable(
                            variableName,
                            spaceIndex.toInt(),
                            quoteIndex.toInt(),
                            seed.toInt(),
                            crumbs,
                            marker
                        )
                    )
                }
            }
        }
    }
}
