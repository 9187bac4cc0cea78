// Stand-in for React Native's JavaScript side of the bridge: calls a module's @ReactMethod by name
// with JSON arguments, as JavaScript would, and prints what promises and callbacks receive.
package com.facebook.react.bridge

import org.json.JSONArray

object JavaScriptBridge {
  /** Everything the bridge printed, in order. */
  val printed = mutableListOf<String>()

  fun print(line: String) {
    printed.add(line)
    println(line)
  }

  /** Calls `Module.method(json, ...)`; the arguments are a JSON array's elements. */
  fun call(modules: List<NativeModule>, call: String) {
    val name = call.substringBefore('(')
    val args = JSONArray("[" + call.substringAfter('(').substringBeforeLast(')') + "]")
    val module = modules.firstOrNull { it.getName() == name.substringBefore('.') }
        ?: throw IllegalArgumentException("no module ${name.substringBefore('.')}")
    val method = module.javaClass.methods.firstOrNull {
      it.name == name.substringAfter('.') && it.isAnnotationPresent(ReactMethod::class.java)
    } ?: throw IllegalArgumentException("no method $name")
    var next = 0
    val values = method.parameterTypes.map { type ->
      when (type) {
        Promise::class.java -> promise(name)
        Callback::class.java -> callback("$name callback ${next++}")
        else -> convert(Arguments.fromJson(args.opt(next++)), type)
      }
    }
    method.invoke(module, *values.toTypedArray())
  }

  private fun convert(value: Any?, type: Class<*>): Any? = when (type) {
    Int::class.javaPrimitiveType, Int::class.javaObjectType -> (value as Number).toInt()
    Double::class.javaPrimitiveType, Double::class.javaObjectType -> (value as Number).toDouble()
    Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> value as Boolean
    else -> value
  }

  /**
   * Every resolve or reject prints, even after the first; React Native's promise ignores calls
   * once it has settled.
   */
  private fun promise(name: String) = object : Promise {
    override fun resolve(value: Any?) = print("$name resolved ${Arguments.toJson(value)}")
    override fun reject(code: String?, message: String?) = reject(code, message, null, null)
    override fun reject(code: String?, message: String?, throwable: Throwable?) = reject(code, message, throwable, null)
    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) =
        print("$name rejected $code $message" + (userInfo?.let { " " + Arguments.toJson(it) } ?: ""))
  }

  private fun callback(name: String) = object : Callback {
    // Every invocation prints here; React Native's callback throws when it is invoked a second
    // time.
    override fun invoke(vararg args: Any?) = print("$name invoked " + args.joinToString(" ") { Arguments.toJson(it) })
  }
}
