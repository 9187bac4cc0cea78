/*
 * Lets JavaScript create tracker SDK instances from a config map, keep them in a map keyed by a
 * generated id string, and call tracker methods by that id. JS maps are turned into JSONObject
 * trees by the companion converters before they reach the tracker. Calls return nothing: results
 * go back to JS as device events that carry one string field. createInstance must come first,
 * because its EVENT_INIT id is needed by every other per-instance call. removeInstance or free
 * closes the tracker and drops it from the map. Failures are logged and swallowed, so a failed
 * call or an unknown id sends no event.
 */
package com.zenlavex

import android.content.Context
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.nielsen.app.sdk.IAppNotifier
import com.nielsen.app.sdk.NielsenEventTracker
import java.util.Date
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Passes itself to each tracker as its IAppNotifier, but onAppSdkEvent is empty, so SDK
 * notifications are dropped here.
 */
class NielsenEventTrackerBridge(context: ReactApplicationContext):
    ReactContextBaseJavaModule(context), IAppNotifier{
    /**
     * Maps ids sent out in EVENT_INIT to live trackers; entries are added only by createInstance
     * and removed only by removeInstance and free.
     */
    private val mAppSdkInstances: HashMap<String, NielsenEventTracker>
    /**
     * The ReactApplicationContext from the constructor, handed to the tracker in appInBackground
     * and appInForeground.
     */
    var mContext: Context

    /**
     * JS looks the module up in NativeModules under this string, so changing it breaks every JS
     * caller.
     */
    override fun getName(): String {
        return "NielsenEventTrackerBridge"
    }

    init {
        mContext = context
        mAppSdkInstances = HashMap()
    }

    @ReactMethod
    fun createInstance(readableMap: ReadableMap?) {
        try {
            // A null readableMap makes convertMapToJson throw NullPointerException, which the
            // catch below logs, so no instance is created.
            val configMap = convertMapToJson(readableMap);
            val eventTracker = NielsenEventTracker(this.reactApplicationContext, configMap, this)

            //eventTracker sdk instance, if isValid flag is true then success else it failed
            if (!eventTracker.isValid) {
                Log.e("NielsenTrackEventBridge", "SDK instance creation failed")
            } else {
                Log.d("NielsenTrackEventBridge", "SDK instance created successfully")
                // The id is the current time in milliseconds, e.g. "1700000000000", or the next one
                // free if that is taken.
                var instanceID: String = (Date().time).toString()
                // Example: two creates in the same millisecond give "1700000000000" and then
                // "1700000000001", because the loop adds one until the key is free.
                while (mAppSdkInstances.containsKey(instanceID)) instanceID = (instanceID.toLong() + 1).toString()
                mAppSdkInstances[instanceID] = eventTracker

                val map: WritableMap = Arguments.createMap()
                map.putString(ID_KEY, instanceID)
                // The payload is {"id": instanceID}, and JS must keep it for all later calls on
                // this instance.
                emitEvent(EVENT_INIT, map)
            }
        } catch (ex: Exception) {
            Log.e("NielsenTrackEventBridge", "SDK Init failed : " + ex.localizedMessage)
        }
    }

    @ReactMethod
    fun removeInstance(instanceID: String?) {
        try {
            // A null or unknown id is only logged.
            if (instanceID != null && mAppSdkInstances.containsKey(instanceID)) {
                // close runs before remove, so if close throws, the entry stays in the map.
                mAppSdkInstances[instanceID]!!.close()
                mAppSdkInstances.remove(instanceID)
                Log.d("NielsenTrackEventBridge", "SDK instance closed successfully")
            } else {
                Log.e("NielsenTrackEventBridge", "SDK instance not exists for close operation.")
            }
        } catch (ex: Exception) {
            Log.e("NielsenTrackEventBridge", "SDK instance close failed : " + ex.localizedMessage)
        }
    }


    @ReactMethod
    fun trackEvent(instanceID: String?, readableMap: ReadableMap?) {
        try {
            // getInstance is called twice, and every miss logs an error; the event map is
            // converted the same way as the config.
            if (instanceID != null && getInstance(instanceID) != null) {
                val configMap = convertMapToJson(readableMap)
                getInstance(instanceID)!!.trackEvent(configMap)
            }
        } catch (ex: java.lang.Exception) {
            Log.e("NielsenTrackEventBridge", "Exception in trackEvent " + ex.message)
        }
    }

    @ReactMethod
    fun appDisableApi(instanceID: String?, flag: Boolean) {
        try {
            if (instanceID != null && getInstance(instanceID) != null) {
                // Passes the flag from JS straight to the tracker.
                getInstance(instanceID)!!.appDisableApi(flag)
            }
        } catch (ex: java.lang.Exception) {
            Log.e("NielsenTrackEventBridge", "Exception in appDisableApi " + ex.message)
        }
    }

    @ReactMethod
    fun userOptOutURLString(instanceID: String?) {
        // The map is built before the lookup, but the event is emitted only if the id resolves, so
        // an unknown id produces no event.
        val map: WritableMap = Arguments.createMap()
        try {
            if (instanceID != null && getInstance(instanceID) != null) {
                map.putString(OPTOUT_URL_KEY, getInstance(instanceID)!!.userOptOutURLString())
                emitEvent(EVENT_OPTOUT_URL, map)
            }
        } catch (ex: java.lang.Exception) {
            Log.e("NielsenTrackEventBridge", "Exception in optOutUrl " + ex.message)
        }
    }

    @ReactMethod
    fun getOptOutStatus(instanceID: String?) {
        val map: WritableMap = Arguments.createMap()
        try {
            if (instanceID != null && getInstance(instanceID) != null) {
                // The result is sent as its string form, so JS gets a string rather than a typed
                // value.
                map.putString(OPTOUT_STATUS_KEY, getInstance(instanceID)!!.getOptOutStatus().toString() + "")
                emitEvent(EVENT_OPTOUT_STATUS, map)
            }
        } catch (ex: java.lang.Exception) {
            Log.e("NielsenTrackEventBridge", "Exception in getOptOutStatus " + ex.message)
        }
    }

    @ReactMethod
    fun getNielsenId(instanceID: String?) {
        val map: WritableMap = Arguments.createMap()
        try {
            if (instanceID != null && getInstance(instanceID) != null) {
                map.putString(NIELSEN_ID_KEY, getInstance(instanceID)!!.getNielsenId())
                emitEvent(EVENT_NIELSEN_ID, map)
            }
        } catch (ex: java.lang.Exception) {
            Log.e("NielsenTrackEventBridge", "Exception in optOutUrl " + ex.message)
        }
    }

    @ReactMethod
    fun getDemographicId(instanceID: String?) {
        val map: WritableMap = Arguments.createMap()
        try {
            if (instanceID != null && getInstance(instanceID) != null) {
                map.putString(DEVICE_ID_KEY, getInstance(instanceID)!!.getDemographicId())
                emitEvent(EVENT_DEVICE_ID, map)
            }
        } catch (ex: java.lang.Exception) {
            Log.e("NielsenTrackEventBridge", "Exception in getDemographicId " + ex.message)
        }
    }

    @ReactMethod
    fun getMeterVersion(instanceID: String?) {
        val map: WritableMap = Arguments.createMap()
        try {
            // A static call that ignores instanceID, so this event is sent even when no instance
            // exists.
            map.putString(METER_VERSION_KEY, NielsenEventTracker.getMeterVersion())
            emitEvent(EVENT_METER_VERSION, map)
        } catch (ex: java.lang.Exception) {
            Log.e("NielsenTrackEventBridge", "Exception in getMeterVersion " + ex.message)
        }
    }

    @ReactMethod
    fun getAppDisable(instanceID: String?) {
        val map: WritableMap = Arguments.createMap()
        try {
            if (instanceID != null && getInstance(instanceID) != null) {
                // Sent as a string, the same way as the opt-out status.
                map.putString(APP_DISABLE_KEY, getInstance(instanceID)!!.getAppDisable().toString() + "")
                emitEvent(EVENT_APP_DISABLE, map)
            }
        } catch (ex: java.lang.Exception) {
            Log.e("NielsenTrackEventBridge", "Exception in getAppDisable " + ex.message)
        }
    }

    @ReactMethod
    fun setDebug(debugState: String) {
        try {
            // Only the first character is passed; for example "INFO" passes 'I'. An empty string
            // throws StringIndexOutOfBoundsException, which is caught and logged.
            NielsenEventTracker.setDebug(debugState[0])
        } catch (ex: java.lang.Exception) {
            Log.e("NielsenTrackEventBridge", "Exception in setDebug " + ex.message)
        }
    }

    @ReactMethod
    fun suspend(instanceID: String?) {
        try {
            if (instanceID != null && getInstance(instanceID) != null) {
                getInstance(instanceID)!!.suspend()
            }
        } catch (ex: java.lang.Exception) {
            Log.e("NielsenTrackEventBridge", "Exception in suspend " + ex.message)
        }
    }

    @ReactMethod
    fun appInBackground(instanceID: String?) {
        try {
            if (instanceID != null && getInstance(instanceID) != null) {
                // Uses the context stored at construction, not one sent from JS.
                getInstance(instanceID)!!.appInBackground(mContext)
            }
        } catch (ex: java.lang.Exception) {
            Log.e("NielsenTrackEventBridge", "Exception in appInBackground " + ex.message)
        }
    }

    @ReactMethod
    fun appInForeground(instanceID: String?) {
        try {
            if (instanceID != null && getInstance(instanceID) != null) {
                getInstance(instanceID)!!.appInForeground(mContext)
            }
        } catch (ex: java.lang.Exception) {
            Log.e("NielsenTrackEventBridge", "Exception in appInForeground " + ex.message)
        }
    }

    @ReactMethod
    fun free(instanceID: String?) {
        try {
            // Does the same as removeInstance, but an unknown id is logged only by getInstance.
            if (instanceID != null && getInstance(instanceID) != null) {
                getInstance(instanceID)!!.close()
                mAppSdkInstances.remove(instanceID)
            }
        } catch (ex: java.lang.Exception) {
            Log.e("NielsenTrackEventBridge", "Exception in appInForeground " + ex.message)
        }
    }

    /**
     * Required by IAppNotifier; the code (timestamp, code, description) is discarded.
     */
    override fun onAppSdkEvent(timestamp: Long, code: Int, description: String) {}

    /**
     * Sends to JS through RCTDeviceEventEmitter; a null map is skipped, and a null event name with
     * a non-null map throws at the !!.
     */
    fun emitEvent(event: String?, map: WritableMap?) {
        if (map != null) {
            this.reactApplicationContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(event!!, map)
        }
    }

    /**
     * Returns the stored tracker, or null with a log line when the id is null or absent; callers
     * check for null before using !!.
     */
    fun getInstance(instanceID: String?): NielsenEventTracker? {
        try {
            if (instanceID != null && mAppSdkInstances.containsKey(instanceID)) {
                return mAppSdkInstances[instanceID]
            } else Log.e("NielsenTrackEventBridge", "SDK instance not exists for id = $instanceID")
        } catch (ex: java.lang.Exception) {
            Log.e("NielsenTrackEventBridge", "Exception in getInstance() : " + ex.localizedMessage)
        }
        return null
    }

    companion object {
        /**
         * The private keys name the single field in each event payload, and the public EVENT_
         * constants are the event names JS listens for.
         */
        private const val OPTOUT_URL_KEY = "optouturl"
        private const val DEVICE_ID_KEY = "demographic_id"
        private const val NIELSEN_ID_KEY = "nielsen_id"
        private const val OPTOUT_STATUS_KEY = "user_optout"
        private const val APP_DISABLE_KEY = "app_disable"
        private const val METER_VERSION_KEY = "meter_version"
        private const val ID_KEY = "id"
        const val EVENT_OPTOUT_URL = "EVENT_OPTOUT_URL"
        const val EVENT_DEVICE_ID = "EVENT_DEMOGRAPHIC_ID"
        const val EVENT_NIELSEN_ID = "EVENT_NIELSEN_ID"
        const val EVENT_OPTOUT_STATUS = "EVENT_OPTOUT_STATUS"
        const val EVENT_METER_VERSION = "EVENT_METER_VERSION"
        const val EVENT_INIT = "EVENT_INIT"
        const val EVENT_APP_DISABLE = "EVENT_APP_DISABLE"
        private const val INSTANCE_PREFIX = "Instance_"
        private const val NIELSEN_TAG = "NielsenTrackEventBridge"

        /**
         * Recursively copies a ReadableMap. Numbers are read as doubles, so a JS 5 becomes 5.0. A
         * JSONException stops the copy and returns the keys added so far; a null map throws
         * NullPointerException to the caller.
         */
        private fun convertMapToJson(readableMap: ReadableMap?): JSONObject {
            val jsonObject = JSONObject()
            try {
                val iterator = readableMap!!.keySetIterator()
                while (iterator.hasNextKey()) {
                    val key = iterator.nextKey()
                    when (readableMap.getType(key)) {
                        ReadableType.Null -> jsonObject.put(key, JSONObject.NULL)
                        ReadableType.Boolean -> jsonObject.put(key, readableMap.getBoolean(key))
                        ReadableType.Number -> jsonObject.put(key, readableMap.getDouble(key))
                        ReadableType.String -> jsonObject.put(key, readableMap.getString(key))
                        ReadableType.Map -> jsonObject.put(key, convertMapToJson(readableMap.getMap(key)))
                        ReadableType.Array -> jsonObject.put(key, convertArrayToJson(readableMap.getArray(key)))
                    }
                }
            } catch (ex: JSONException) {
                Log.e("NielsenTrackEventBridge", "Exception in convertMapToJson " + ex.message)
            }
            return jsonObject
        }

        /**
         * Has no catch of its own, so a JSONException from an element reaches the nearest
         * convertMapToJson catch and cuts off that whole map.
         */
        @Throws(JSONException::class)
        private fun convertArrayToJson(readableArray: ReadableArray?): JSONArray {
            val array = JSONArray()
            // A null array throws NullPointerException here; nested maps and arrays recurse
            // through the two converters.
            for (i in 0 until readableArray!!.size()) {
                when (readableArray.getType(i)) {
                    ReadableType.Null -> array.put(JSONObject.NULL)
                    ReadableType.Boolean -> array.put(readableArray.getBoolean(i))
                    ReadableType.Number -> array.put(readableArray.getDouble(i))
                    ReadableType.String -> array.put(readableArray.getString(i))
                    ReadableType.Map -> array.put(convertMapToJson(readableArray.getMap(i)))
                    ReadableType.Array -> array.put(convertArrayToJson(readableArray.getArray(i)))
                }
            }
            return array
        }
    }
}
