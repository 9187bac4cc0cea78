package com.zenlavex

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/** Registers this folder's measurement and ad modules with React Native. */
class ZenlavexPackage : ReactPackage {
    /**
     * The explicit NativeModule type argument keeps the result a List<NativeModule> rather than a
     * narrower common supertype.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext) = listOf<NativeModule>(
        ComscoreBridge(reactContext),
        NielsenAppApiBridge(reactContext),
        NielsenEventTrackerBridge(reactContext),
        PALBridge(reactContext)
    )
}
