/*
 * Exposes AppSdk measurement sessions to JavaScript as a React Native native module. JavaScript
 * first calls createInstance with a config map; the bridge builds an AppSdk, stores it in a map
 * under a generated numeric id, and reports that id through an EVENT_INIT device event. Each later
 * call passes that id back, looks it up through getInstance, and does nothing if no instance
 * matches. Bridged methods return nothing, so queries answer by emitting a device event carrying
 * one string field. Map arguments are flattened to JSONObject by readableMapToJSONObject before
 * reaching the SDK, and each bridged method catches and logs exceptions instead of passing them to
 * JavaScript.
 */
package com.zenlavex

import android.content.Context
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.nielsen.app.sdk.AppSdk
import com.nielsen.app.sdk.IAppNotifier
import java.util.Date
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements IAppNotifier so the module itself can be handed to each AppSdk it creates as the
 * notifier.
 */
class NielsenAppApiBridge(context: ReactApplicationContext): ReactContextBaseJavaModule(context),
    IAppNotifier {

    /**
     * JavaScript finds the module under this name, the same string used as the log tag.
     */
    override fun getName(): String {
        return NIELSEN_TAG
    }

    /* Create AppSdk instance with data configuration */
    @ReactMethod
    fun createInstance(data: ReadableMap) {

        try{
            // Numbers and booleans keep their type; other values are converted with asString.
            val data = readableMapToJSONObject(data)
            // Passing this as the notifier routes SDK callbacks to onAppSdkEvent.
            val appSdkObject = AppSdk(reactApplicationContext, data, this)
            // An invalid instance is dropped without being stored, so no EVENT_INIT is sent and
            // JavaScript never receives an id for it.
            if (!appSdkObject.isValid()) {
                Log.e(NIELSEN_TAG, "SDK instance creation failed")
                return
            }else{
                Log.d(NIELSEN_TAG, "SDK instance created successfully")
                // The id is the creation time in milliseconds, or the next one free if that is
                // taken.
                var generatedAppSdkId = Date().getTime().toString()
                // Two instances created in the same millisecond, say 1000, get the ids "1000" and
                // "1001".
                while (mAppSdkInstances.containsKey(generatedAppSdkId)) generatedAppSdkId = (generatedAppSdkId.toLong() + 1).toString()
                mAppSdkInstances[generatedAppSdkId] = appSdkObject
                val eventParams = Arguments.createMap().apply {
                    putString(ID_KEY, generatedAppSdkId)
                }
                // The id reaches JavaScript only through this event, since the method returns
                // nothing.
                emitEvent(EVENT_INIT, eventParams)
            }
        } catch (ex: Exception) {
            // This also catches exceptions thrown by the AppSdk constructor, so a failed creation
            // only shows up in the log.
            Log.e(NIELSEN_TAG, "SDK Init failed : ${ex.localizedMessage}")
        }
    }

    /* Close AppSdk instance */
    @ReactMethod
    fun removeInstance(appSdkId: String?) {
        try {
            // A null or unknown id only logs an error and leaves the map unchanged.
            if (appSdkId != null && mAppSdkInstances.containsKey(appSdkId)) {
                val appSdkObject = mAppSdkInstances.get(appSdkId)
                // Close runs before removal; if close throws, remove is skipped and the entry
                // stays in the map.
                appSdkObject!!.close()
                mAppSdkInstances.remove(appSdkId)
                Log.d(NIELSEN_TAG, "SDK instance closed successfully")
            } else {
                Log.e(NIELSEN_TAG, "SDK instance not exists for close operation.")
            }
        } catch (ex: Exception) {
            Log.e(NIELSEN_TAG, "SDK instance close failed : ${ex.localizedMessage}")
        }
    }

    /**
     * Null params send nothing. The name is asserted non-null, which holds for every caller here
     * because each passes an EVENT_ constant.
     */
    fun emitEvent(eventName: String?, eventParams: WritableMap?) {
        if (eventParams != null) {
            reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(eventName!!, eventParams)
        }
    }
    
    /**
     * Returns null and logs an error when the id is null or not in the map; the exception handler
     * also yields null.
     */
    fun getInstance(appSdkId: String?): AppSdk? {
        var ins: AppSdk? = null
        try {
            if (appSdkId != null && mAppSdkInstances.containsKey(appSdkId)) {
                ins = mAppSdkInstances.get(appSdkId)
            } else {
                Log.e(NIELSEN_TAG, "SDK instance not exists for id = $appSdkId")
            }
        } catch (ex: Exception) {
            Log.e(NIELSEN_TAG, "Exception in getInstance() : ${ex.localizedMessage}")
        }
        return ins
    }

    @ReactMethod
    fun play(appSdkId: String?, contentMetadata: ReadableMap) {
        try {
            // Every per-instance method follows this guard and then looks the id up a second time;
            // the !! relies on the map not changing between the two lookups.
            if (appSdkId != null && getInstance(appSdkId) != null) {
                // Conversion happens only after the id check, so an unknown id skips it.
                val contentMetadata = readableMapToJSONObject(contentMetadata)
                val ins = getInstance(appSdkId)
                ins!!.play(contentMetadata)
            }
        } catch (ex: Exception) {
            Log.e(NIELSEN_TAG, "Exception in play ${ex.message}")
        }
    }
    
    @ReactMethod
    fun loadMetadata(appSdkId: String?, contentMetadata: ReadableMap) {
        try {
            if (appSdkId != null && getInstance(appSdkId) != null) {
                val contentMetadata = readableMapToJSONObject(contentMetadata)
                val ins = getInstance(appSdkId)
                ins!!.loadMetadata(contentMetadata)
            }
        } catch (ex: Exception) {
            Log.e(NIELSEN_TAG, "Exception in loadMetadata ${ex.message}")
        }
    }
    
    @ReactMethod
    fun sendID3(appSdkId: String?, id3Data: String?) {
        try {
            if (appSdkId != null && getInstance(appSdkId) != null) {
                val ins = getInstance(appSdkId)
                // The ID3 string is forwarded unchanged, including null.
                ins!!.sendID3(id3Data)
            }
        } catch (ex: Exception) {
            Log.e(NIELSEN_TAG, "Exception in sendID3 ${ex.message}")
        }
    }
    
    @ReactMethod
    fun appDisableApi(appSdkId: String?, stateToDisable: Boolean) {
        try {
            if (appSdkId != null && getInstance(appSdkId) != null) {
                val ins = getInstance(appSdkId)
                ins!!.appDisableApi(stateToDisable)
            }
        } catch (ex: Exception) {
            Log.e(NIELSEN_TAG, "Exception in appDisableApi ${ex.message}")
        }
    }
    
    @ReactMethod
    fun setPlayheadPosition(appSdkId: String?, ph: Double) {
        try {
            if (appSdkId != null && getInstance(appSdkId) != null) {
                val ins = getInstance(appSdkId)
                // The Double playhead is truncated toward zero by toLong, so 12.9 becomes 12.
                ins!!.setPlayheadPosition(ph.toLong())
            }
        } catch (ex: Exception) {
            Log.e(NIELSEN_TAG, "Exception in setPlayheadPosition ${ex.message}")
        }
    }
    
    @ReactMethod
    fun stop(appSdkId: String?) {
        try {
            if (appSdkId != null && getInstance(appSdkId) != null) {
                val ins = getInstance(appSdkId)
                ins!!.stop()
            }
        } catch (ex: Exception) {
            Log.e(NIELSEN_TAG, "Exception in stop ${ex.message}")
        }
    }
    
    @ReactMethod
    fun end(appSdkId: String?) {
        try {
            if (appSdkId != null && getInstance(appSdkId) != null) {
                val ins = getInstance(appSdkId)
                ins!!.end()
            }
        } catch (ex: Exception) {
            Log.e(NIELSEN_TAG, "Exception in end ${ex.message}")
        }
    }
    
    @ReactMethod
    fun userOptOutURLString(appSdkId: String?) {
        val eventParams = Arguments.createMap()
        try {
            if (appSdkId != null && getInstance(appSdkId) != null) {
                val ins = getInstance(appSdkId)
                // For an unknown id nothing is emitted, so a JavaScript listener waiting for
                // EVENT_OPTOUT_URL gets no reply.
                eventParams.putString(OPTOUT_URL_KEY, ins!!.userOptOutURLString())
                emitEvent(EVENT_OPTOUT_URL, eventParams)
            }
        } catch (ex: Exception) {
            Log.e(NIELSEN_TAG, "Exception in optOutUrl ${ex.message}")
        }
    }
    
    @ReactMethod
    fun getOptOutStatus(appSdkId: String?) {
        val eventParams = Arguments.createMap()
        try {
            if (appSdkId != null && getInstance(appSdkId) != null) {
                val ins = getInstance(appSdkId)
                // The status is sent in its string form, so JavaScript receives text rather than
                // its original type.
                eventParams.putString(OPTOUT_STATUS_KEY, ins!!.getOptOutStatus().toString() + "")
                emitEvent(EVENT_OPTOUT_STATUS, eventParams)
            }
        } catch (ex: Exception) {
            Log.e(NIELSEN_TAG, "Exception in getOptOutStatus ${ex.message}")
        }
    }
    
    @ReactMethod
    fun getNielsenId(appSdkId: String?) {
        val eventParams = Arguments.createMap()
        try {
            if (appSdkId != null && getInstance(appSdkId) != null) {
                val ins = getInstance(appSdkId)
                eventParams.putString(NIELSEN_ID_KEY, ins!!.getNielsenId())
                emitEvent(EVENT_NIELSEN_ID, eventParams)
            }
        } catch (ex: Exception) {
            Log.e(NIELSEN_TAG, "Exception in optOutUrl ${ex.message}")
        }
    }
    
    @ReactMethod
    fun getDemographicId(appSdkId: String?) {
        val eventParams = Arguments.createMap()
        try {
            if (appSdkId != null && getInstance(appSdkId) != null) {
                val ins = getInstance(appSdkId)
                // Sent under the key "demographic_id" with the event name EVENT_DEMOGRAPHIC_ID,
                // which is the value of EVENT_DEVICE_ID.
                eventParams.putString(DEVICE_ID_KEY, ins!!.getDemographicId())
                emitEvent(EVENT_DEVICE_ID, eventParams)
            }
        } catch (ex: Exception) {
            Log.e(NIELSEN_TAG, "Exception in getDemographicId ${ex.message}")
        }

    }

    @ReactMethod
    fun getMeterVersion(appSdkId: String?) {
        val eventParams = Arguments.createMap()
        try {
            // The meter version is read statically from AppSdk, so the id is not consulted and the
            // event is emitted even when no instance exists.
            eventParams.putString(METER_VERSION_KEY, AppSdk.getMeterVersion())
            emitEvent(EVENT_METER_VERSION, eventParams)
        } catch (ex: Exception) {
            Log.e(NIELSEN_TAG, "Exception in getMeterVersion ${ex.message}")
        }
    }

    @ReactMethod
    fun getAppDisable(appSdkId: String?) {
        val eventParams = Arguments.createMap()
        try {
            if (appSdkId != null && getInstance(appSdkId) != null) {
                val ins = getInstance(appSdkId)
                // Like the opt-out status, the result is converted to a string before it is
                // emitted.
                eventParams.putString(APP_DISABLE_KEY, ins!!.getAppDisable().toString() + "")
                emitEvent(EVENT_APP_DISABLE, eventParams)
            }
        } catch (ex: Exception) {
            Log.e(NIELSEN_TAG, "Exception in getAppDisable ${ex.message}")
        }
    }

    @ReactMethod
    fun setDebug(debugState: String) {
        try {
            // Only the first character is passed, so "DEBUG" sends 'D'; an empty string throws
            // StringIndexOutOfBoundsException, which is caught and logged.
            AppSdk.setDebug(debugState[0])
        } catch (ex: Exception) {
            Log.e(NIELSEN_TAG, "Exception in setDebug ${ex.message}")
        }
    }
    
    @ReactMethod
    fun suspend(appSdkId: String?) {
        try {
            if (appSdkId != null && getInstance(appSdkId) != null) {
                val ins = getInstance(appSdkId)
                ins!!.suspend()
            }
        } catch (ex: Exception) {
            Log.e(NIELSEN_TAG, "Exception in suspend ${ex.message}")
        }
    }
    
    @ReactMethod
    fun appInBackground(appSdkId: String?) {
        try {
            if (appSdkId != null && getInstance(appSdkId) != null) {
                val ins = getInstance(appSdkId)
                // Uses mContext, the context captured at construction, for both background and
                // foreground notices.
                ins!!.appInBackground(mContext)
            }
        } catch (ex: Exception) {
            Log.e(NIELSEN_TAG, "Exception in appInBackground ${ex.message}")
        }
    }
    
    @ReactMethod
    fun appInForeground(appSdkId: String?) {
        try {
            if (appSdkId != null && getInstance(appSdkId) != null) {
                val ins = getInstance(appSdkId)
                ins!!.appInForeground(mContext)
            }
        } catch (ex: Exception) {
            Log.e(NIELSEN_TAG, "Exception in appInForeground ${ex.message}")
        }
    }

    @ReactMethod
    fun updateOTT(appSdkId: String?, contentMetadata: ReadableMap) {
        try {
            if (appSdkId != null && getInstance(appSdkId) != null) {
                val contentMetadata = readableMapToJSONObject(contentMetadata)
                val ins = getInstance(appSdkId)
                ins!!.updateOTT(contentMetadata)
            }
        } catch (ex: Exception) {
            Log.e(NIELSEN_TAG, "Exception in updateOTT ${ex.message}")
        }
    }

    @ReactMethod
    fun free(appSdkId: String?) {
        try {
            // Same close-then-remove order as removeInstance, but it logs nothing on success or
            // for an unknown id.
            if (appSdkId != null && getInstance(appSdkId) != null) {
                val ins = getInstance(appSdkId)
                ins!!.close()
                mAppSdkInstances.remove(appSdkId)
            }
        } catch (ex: Exception) {
            Log.e(NIELSEN_TAG, "Exception in appInForeground ${ex.message}")
        }
    }

    @ReactMethod
    fun staticEnd(appSdkId: String?) {
        try {
            // Unlike the other methods, this one looks the instance up once and null-checks the
            // result.
            if (appSdkId != null) {
                val ins = getInstance(appSdkId)
                if (ins != null) {
                    ins.staticEnd()
                }
            }
        } catch (ex: Exception) {
            Log.e(NIELSEN_TAG, "Exception in staticEnd ${ex.message}")
        }
    }

    // SDK events are not handled.
    override fun onAppSdkEvent(timestamp: Long, code: Int, description: String) {
    }


    companion object {
        private const val NIELSEN_TAG = "NielsenAppApiBridge"

        /**
         * Event names JavaScript subscribes to; EVENT_DEVICE_ID carries the value
         * "EVENT_DEMOGRAPHIC_ID", so listeners must use the value, not the constant's name.
         */
        const val EVENT_INIT = "EVENT_INIT"
        const val EVENT_OPTOUT_URL = "EVENT_OPTOUT_URL"
        const val EVENT_OPTOUT_STATUS = "EVENT_OPTOUT_STATUS"
        const val EVENT_NIELSEN_ID = "EVENT_NIELSEN_ID"
        const val EVENT_DEVICE_ID = "EVENT_DEMOGRAPHIC_ID"
        const val EVENT_METER_VERSION = "EVENT_METER_VERSION"
        const val EVENT_APP_DISABLE = "EVENT_APP_DISABLE"

        /**
         * Keys of the single field inside each event payload.
         */
        private const val ID_KEY = "id"
        private const val OPTOUT_URL_KEY = "optouturl"
        private const val OPTOUT_STATUS_KEY = "user_optout"
        private const val NIELSEN_ID_KEY = "nielsen_id"
        private const val DEVICE_ID_KEY = "demographic_id"
        private const val METER_VERSION_KEY = "meter_version"
        private const val APP_DISABLE_KEY = "app_disable"

        private const val INSTANCE_PREFIX = "Instance_"

        /**
         * Every number is read as a Double, so an integer 5 lands in the JSON as 5.0.
         * JSONObject.put throws JSONException for NaN or infinite numbers; the catch then returns
         * the object filled so far, keeping only the keys added before the failure.
         */
        private fun readableMapToJSONObject(data: ReadableMap): JSONObject {
            val contentMetadata = JSONObject()
            try {
                val iterator = data.keySetIterator()
                while (iterator.hasNextKey()) {
                    val key = iterator.nextKey()
                    contentMetadata.put(key, when (data.getType(key)) {
                        ReadableType.Number -> data.getDouble(key)
                        ReadableType.Boolean -> data.getBoolean(key)
                        else -> data.getDynamic(key).asString()
                    })
                }
            } catch (e: JSONException) {
                Log.e(NIELSEN_TAG, "Exception in readableMapToJSONObject ${e.message}")
            }
            return contentMetadata
        }
    }

    /**
     * Assigned once in init from the constructor argument and used only by appInBackground and
     * appInForeground.
     */
    var mContext: Context
    /**
     * Maps each generated id to its AppSdk; entries are added only by createInstance and removed
     * only by removeInstance and free.
     */
    private val mAppSdkInstances = HashMap<String, AppSdk>()
    
    /**
     * mContext has no initializer, so it has to be assigned here, before any bridged call can use
     * it.
     */
    init {
        mContext = context
    }
}
