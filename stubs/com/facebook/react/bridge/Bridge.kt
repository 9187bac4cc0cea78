// Stand-in for React Native's bridge types (com.facebook.react.bridge): the real ones need React
// Native's native runtime, which can't load on the JVM. Maps and arrays are plain Java collections.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

interface JavaScriptModule

interface NativeModule {
  fun getName(): String
  fun initialize()
}

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule {
  override fun initialize() {}
}

/** One context for all modules; its JS modules record what native code sends to JavaScript. */
class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  var currentActivity: Activity? = null
  val jsCalls = mutableListOf<String>()

  @Suppress("UNCHECKED_CAST")
  fun <T : JavaScriptModule> getJSModule(type: Class<T>): T =
      java.lang.reflect.Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
        val line = method.name + " " + (args ?: emptyArray()).joinToString(" ") { Arguments.toJson(it) }
        jsCalls.add(line)
        JavaScriptBridge.print(line)
        null
      } as T
}

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String?, message: String?)
  fun reject(code: String?, message: String?, throwable: Throwable?)
  fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?)
}

interface Callback {
  fun invoke(vararg args: Any?)
}

enum class ReadableType { Null, Boolean, Number, String, Map, Array }

interface Dynamic {
  /**
   * Only asString here; React Native's Dynamic also has getType, isNull and readers for numbers,
   * booleans, maps and arrays.
   */
  fun asString(): String?
}

interface ReadableMapKeySetIterator {
  fun hasNextKey(): Boolean
  fun nextKey(): String
}

interface ReadableMap {
  fun hasKey(name: String): Boolean
  fun isNull(name: String): Boolean
  fun getType(name: String): ReadableType
  fun getBoolean(name: String): Boolean
  fun getDouble(name: String): Double
  fun getInt(name: String): Int
  fun getString(name: String): String?
  fun getMap(name: String): ReadableMap?
  fun getArray(name: String): ReadableArray?
  fun getDynamic(name: String): Dynamic
  fun keySetIterator(): ReadableMapKeySetIterator
}

interface WritableMap : ReadableMap {
  fun putString(key: String, value: String?)
  fun putBoolean(key: String, value: Boolean)
  fun putMap(key: String, value: ReadableMap?)
}

interface ReadableArray {
  fun size(): Int
  fun getType(index: Int): ReadableType
  fun getBoolean(index: Int): Boolean
  fun getDouble(index: Int): Double
  fun getString(index: Int): String?
  fun getMap(index: Int): ReadableMap?
  fun getArray(index: Int): ReadableArray?
}

interface WritableArray : ReadableArray {
  fun pushString(value: String?)
}

/**
 * Any other value counts as an array here; React Native's JavaOnlyMap throws on a value of unknown
 * type.
 */
private fun typeOf(value: Any?): ReadableType = when (value) {
  null -> ReadableType.Null
  is Boolean -> ReadableType.Boolean
  is Number -> ReadableType.Number
  is String -> ReadableType.String
  is ReadableMap -> ReadableType.Map
  else -> ReadableType.Array
}

class JavaOnlyMap : WritableMap {
  val values = LinkedHashMap<String, Any?>()
  override fun hasKey(name: String) = values.containsKey(name)
  override fun isNull(name: String) = values[name] == null
  override fun getType(name: String) = typeOf(values[name])
  override fun getBoolean(name: String) = values[name] as Boolean
  override fun getDouble(name: String) = (values[name] as Number).toDouble()
  override fun getInt(name: String) = (values[name] as Number).toInt()
  override fun getString(name: String) = values[name] as String?
  override fun getMap(name: String) = values[name] as ReadableMap?
  override fun getArray(name: String) = values[name] as ReadableArray?
  override fun getDynamic(name: String) = object : Dynamic {
    override fun asString() = values[name] as String?
  }
  override fun keySetIterator() = object : ReadableMapKeySetIterator {
    val keys = values.keys.toList().iterator()
    override fun hasNextKey() = keys.hasNext()
    override fun nextKey() = keys.next()
  }
  override fun putString(key: String, value: String?) { values[key] = value }
  override fun putBoolean(key: String, value: Boolean) { values[key] = value }
  override fun putMap(key: String, value: ReadableMap?) { values[key] = value }
  override fun toString() = Arguments.toJson(this)
}

class JavaOnlyArray : WritableArray {
  val values = ArrayList<Any?>()
  override fun size() = values.size
  override fun getType(index: Int) = typeOf(values[index])
  override fun getBoolean(index: Int) = values[index] as Boolean
  override fun getDouble(index: Int) = (values[index] as Number).toDouble()
  override fun getString(index: Int) = values[index] as String?
  override fun getMap(index: Int) = values[index] as ReadableMap?
  override fun getArray(index: Int) = values[index] as ReadableArray?
  override fun pushString(value: String?) { values.add(value) }
  override fun toString() = Arguments.toJson(this)
}

object Arguments {
  @JvmStatic fun createMap(): WritableMap = JavaOnlyMap()
  @JvmStatic fun createArray(): WritableArray = JavaOnlyArray()

  /** A JSON value (from org.json) as the bridge hands it to a module. */
  fun fromJson(value: Any?): Any? = when (value) {
    null, org.json.JSONObject.NULL -> null
    is org.json.JSONObject -> JavaOnlyMap().also { m -> value.keys().forEach { m.values[it] = fromJson(value.get(it)) } }
    is org.json.JSONArray -> JavaOnlyArray().also { a -> for (i in 0 until value.length()) a.values.add(fromJson(value.get(i))) }
    is Int, is Long -> (value as Number).toDouble()
    else -> value
  }

  fun toJson(value: Any?): String = when (val v = plain(value)) {
    is String -> org.json.JSONObject.quote(v).replace("\\/", "/")
    else -> v.toString().replace("\\/", "/")
  }

  private fun plain(value: Any?): Any? = when (value) {
    is JavaOnlyMap -> org.json.JSONObject().also { o -> value.values.forEach { (k, v) -> o.put(k, plain(v) ?: org.json.JSONObject.NULL) } }
    is JavaOnlyArray -> org.json.JSONArray().also { a -> value.values.forEach { a.put(plain(it) ?: org.json.JSONObject.NULL) } }
    null -> org.json.JSONObject.NULL
    else -> value
  }
}
