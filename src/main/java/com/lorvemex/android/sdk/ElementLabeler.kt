package com.lorvemex.android.sdk

object ElementLabeler : (ParserFunctions.TypeDescription) -> String {

    fun describe(element : ParserFunctions.TypeDescription) : String {
        val type = element.type.canonicalName
        // canonicalName is null for local and anonymous classes, which gives "unknown". Example:
        // name "id" with type String gives "[id]::java.lang.String".
        return "[${element.name}]::${type ?: "unknown"}"
    }

    override fun invoke(element: ParserFunctions.TypeDescription): String = describe(element)
}
