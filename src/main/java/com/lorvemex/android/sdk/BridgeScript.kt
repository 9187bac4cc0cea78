/*
 * JavaScript object literals keyed by the interface name from
 * ScanningScriptSource.Salt.MessageNames: one holds a forwarding function, the other sets that key
 * to null.
 */
package com.lorvemex.android.sdk

internal class BridgeScript(val script: String) {
    companion object Scripts {
        /**
         * Its postMessage member passes its string argument straight on to the object named
         * randomName.
         */
        val messageHandlerScript =
            BridgeScript(
                script =
                "{\"${ScanningScriptSource.Salt.MessageNames.interfaceToNative}\": {\"${ScanningScriptSource.Salt.MessageNames.postMessage}\": function(str) {${ScanningScriptSource.Salt.MessageNames.randomName}[\"post\" + \"Message\"](str);}}}"
            )

        val emptyScript =
            BridgeScript(
                script =
                "{\"${ScanningScriptSource.Salt.MessageNames.interfaceToNative}\": null}"
            )
    }
}
