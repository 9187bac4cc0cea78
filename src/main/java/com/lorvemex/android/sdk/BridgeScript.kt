package com.lorvemex.android.sdk

internal class BridgeScript(val script: String) {
    companion object Scripts {
        val messageHandlerScript =
            BridgeScript(
                script =
                "{\"${ScanningScriptSource.Salt.Random.interfaceToNative}\": {\"${ScanningScriptSource.Salt.Random.postMessage}\": function(str) {${ScanningScriptSource.Salt.Random.randomKey}[\"post\" + \"Message\"](str);}}}"
            )

        val emptyScript =
            BridgeScript(
                script =
                "{\"${ScanningScriptSource.Salt.Random.interfaceToNative}\": null}"
            )
    }
}
