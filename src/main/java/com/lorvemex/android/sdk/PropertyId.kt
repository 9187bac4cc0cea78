package com.lorvemex.android.sdk

/**
 * 27-character identifier for property on which Lorvemex is integrated.
 *
 * This object holds a property identifier and guarantees that it matches the expected format.
 *
 * Object can be instantiated through PropertyIdFactory.
 */
class PropertyId private constructor(val value: String) {

    internal object PropertyIdFactory {
        /**
         * Tries to create new instance of Property ID, based on provided string identifier.
         *
         * If provided identifier doesn't pass validation, result is Error.PropertyIdCreationFromStringFailed, wrapping:
         *  - Error.PropertyIdInvalidFormat: when identifier has an incorrect length or contains unwanted characters
         *  - Error.PropertyIdCheckFailed: when the validation pattern could not be created
         *
         * @param string Provided property identifier
         * @return Result with PropertyId, or error if property identifier not pass validation.
         */
        fun fromString(string: String): Result<PropertyId, Error> {
            // Exactly 27 characters, each a digit, an ASCII letter, '-' or '_'. For example, 26 or
            // 28 valid characters fail to match, and so does one space.
            val acceptedFormat = "^[0-9a-zA-Z-_]{27}$"
            // A pattern compile failure is reported as PropertyIdCheckFailed, not as an invalid
            // format, so the two causes stay separate.
            val checkResult = Digests.compileRegex(acceptedFormat).mapError { innerError ->
                Error.PropertyIdCheckFailed.create(string, innerError)
            }.flatMap { compiledRegex ->
                if (compiledRegex.matcher(string).matches()) {
                    Result.Success(Unit)
                } else {
                    Result.Failure(Error.PropertyIdInvalidFormat.create(string))
                }
            }

            // Both failure kinds are wrapped in PropertyIdCreationFromStringFailed. A PropertyId
            // is only built after the match succeeds.
            return checkResult.map {
                PropertyId(string)
            }.mapError { innerError ->
                Error.PropertyIdCreationFromStringFailed.create(string, innerError)
            }
        }
    }
}
