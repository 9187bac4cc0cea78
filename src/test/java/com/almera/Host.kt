package com.almera

import android.app.AppOpsManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.os.Process
import android.preference.PreferenceManager
import androidx.startup.AppInitializer
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaScriptBridge
import com.facebook.soloader.SoLoader
import com.lorvemex.android.sdk.Lorvemex
import com.lorvemex.android.sdk.server.ConfigServer
import com.google.firebase.messaging.RemoteMessage
import net.sydalor.sdk.NativoSDK
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.util.concurrent.Future
import java.time.Duration

/**
 * The app's Android host under Robolectric: starts the app as a phone would and plays host actions
 * and JavaScript calls against it, one a line, printing what comes back.
 */
class Host {
  val app: Application = RuntimeEnvironment.getApplication()
  private var launch = Intent(Intent.ACTION_MAIN).setClass(app, MainActivity::class.java)
  var activity: ActivityController<MainActivity>? = null
  private var broadcastsSeen = 0
  private var startedSeen: Intent? = null
  /** The scanning SDK's config, script and metrics servers (a local stand-in), once a line starts it. */
  var server: ConfigServer? = null
  private var werrorsSeen = 0
  private val notificationsSeen = mutableSetOf<Notification>()
  private var notification: Notification? = null

  init {
    // printed is shared by every host; clearing it keeps earlier tests' lines out of js() and
    // printedBy().
    JavaScriptBridge.printed.clear()
    // The system starts the manifest's providers with the app; Robolectric leaves that to its host.
    // Each host is a fresh process: androidx.startup forgets what an earlier one initialized, and
    // the scanning SDK has no instance yet (an earlier one's config refresh stops).
    AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    // cancel(false) lets a refresh already running finish rather than interrupting it.
    Lorvemex.instance?.let {
      (Lorvemex::class.java.getDeclaredField("scheduledTask").apply { isAccessible = true }.get(it) as Future<*>?)?.cancel(false)
    }
    Lorvemex.instance = null
    Lorvemex.pendingInstance = null
    // providers is null when the manifest declares none. This runs after the AppInitializer reset,
    // so androidx.startup's provider initializes again.
    app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
      @Suppress("UNCHECKED_CAST")
      Robolectric.setupContentProvider(Class.forName(it.name) as Class<android.content.ContentProvider>, it.authority)
    }
  }

  val modules get() = (app as ReactApplication).reactNativeHost.nativeModules

  /**
   * Builds the activity once per host; later calls only idle and return the same activity.
   */
  fun start(): MainActivity {
    if (activity == null) {
      activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
      JavaScriptBridge.print("started ${app.javaClass.simpleName}, ${activity!!.get().javaClass.simpleName} " +
          "resumed; SoLoader ${if (SoLoader.isInitialized) "initialized" else "not initialized"}; " +
          "NativoSDK ${if (NativoSDK.getContext() != null) "initialized" else "not initialized"}; " +
          "modules ${modules.map { it.getName() }}")
    }
    idle()
    return activity!!.get()
  }

  /** Plays a line and gives the last line printed (a call's answer). */
  fun js(call: String): String {
    play(call)
    return JavaScriptBridge.printed.last()
  }

  /** Plays the lines and gives what they printed. */
  fun printedBy(vararg lines: String): List<String> {
    // Counting from the current size leaves out everything printed before these lines.
    val from = JavaScriptBridge.printed.size
    lines.forEach { play(it) }
    return JavaScriptBridge.printed.drop(from)
  }

  fun play(line: String) {
    // limit = 2 keeps spaces in the rest, e.g. "preferences b=2 c=3" gives ["preferences", "b=2
    // c=3"].
    val words = line.trim().split(" ", limit = 2)
    val rest = words.getOrElse(1) { "" }
    // Blank and "#" lines return before the idle at the end, so they let nothing run.
    if (line.isBlank() || line.trimStart().startsWith("#")) return
    when (words[0]) {
      "intent" -> rest.split(" ").forEach { launch.putExtra(it.substringBefore('='), it.substringAfter('=')) }
      "start" -> start()
      "preferences" -> PreferenceManager.getDefaultSharedPreferences(app).edit().apply {
        // commit() writes at once, so the next line already reads these values.
        rest.split(" ").forEach { putString(it.substringBefore('='), it.substringAfter('=')) }
      }.commit()
      "configuration" -> {
        // "+land" adds to the current qualifiers rather than replacing them.
        RuntimeEnvironment.setQualifiers(rest)
        start()
        activity!!.configurationChange(app.resources.configuration)
      }
      "server" -> server(rest)
      "wait" -> Thread.sleep(rest.toLong())
      "push" -> JSONObject(rest).let { data ->
        // as Firebase does with a data message: its fields become the extras of the RemoteMessage
        val extras = Bundle().apply { data.keys().forEach { putString(it, data.getString(it)) } }
        Robolectric.buildService(FirebaseMessageReceiver::class.java).create().get().onMessageReceived(RemoteMessage(extras))
      }
      "tap" -> {
        // the system sends the content intent; the activity that it starts comes up fresh with it
        notification!!.contentIntent.send()
        // nextStartedActivity takes the intent off the queue; clearing activity makes start()
        // build a new one with it.
        launch = shadowOf(app).nextStartedActivity
        activity = null
        start()
      }
      "pip" -> when (rest) {
        "allow", "deny" -> shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
            Process.myUid(), app.packageName, if (rest == "allow") AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED)
        "leave" -> {
          (shadowOf(start()) as PictureInPicture).change(false)
          shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        else -> (shadowOf(start()) as PictureInPicture).params!!.actions
            .first { shadowOf(it.actionIntent).requestCode == rest.removePrefix("button ").toInt() }.actionIntent.send()
      }
      else -> {
        start()
        // "$id" becomes heard("id"); a key that no call sent gives null.
        JavaScriptBridge.call(modules, line.trim().replace(Regex("\\$(\\w+)")) { heard(it.groupValues[1]) })
      }
    }
    // Idling after every line runs posted work and prints the broadcasts, activities, werrors and
    // notifications it caused.
    idle()
  }

  /** `server start` / `server 404` (answers 404 to everything) point the SDK at the stand-in; `server stop`. */
  private fun server(what: String) {
    when (what) {
      "start", "404" -> {
        // One server per host: a second "start" or "404" restarts the same one and only sets
        // notFound.
        val running = (server ?: ConfigServer(File("stubs/data/lorvemex")).also { server = it }).start()
        running.notFound = what == "404"
        System.setProperty("lorvemex.server", running.baseUrl)
      }
      "stop" -> server?.stop()
      else -> error("server start|404|stop, not: $what")
    }
  }
  /** `$key` in a JS call: the value that native code last sent to JS under that key (e.g. an event's id), as JSON. */
  private fun heard(key: String) = Arguments.toJson((app as ReactApplication).reactNativeHost.currentReactContext!!
      .jsCalls.asReversed().firstNotNullOfOrNull { Regex("\\{.*").find(it)?.let { JSONObject(it.value).opt(key) } })

  fun idle() {
    // With the server in play, the SDK works on its own threads: wait until its requests settle.
    var requests = -1
    while (true) {
      shadowOf(Looper.getMainLooper()).idle()
      // Without a server one pass of the main looper is enough.
      val running = server ?: break
      if (running.requests.size == requests) break
      requests = running.requests.size
      Thread.sleep(300)
    }
    val broadcasts = shadowOf(app).broadcastIntents
    broadcasts.drop(broadcastsSeen).forEach { intent ->
      JavaScriptBridge.print("broadcast ${intent.action} " +
          (intent.extras?.keySet()?.sorted()?.joinToString(" ") { "$it=${intent.extras!!.get(it)}" } ?: ""))
    }
    // Counters hold how many were already printed, so each broadcast or werror prints once.
    broadcastsSeen = broadcasts.size
    // peek leaves the intent for "tap"; the identity check prints the same intent only once.
    shadowOf(app).peekNextStartedActivity()?.takeIf { it !== startedSeen }?.let {
      startedSeen = it
      JavaScriptBridge.print("activity started ${it.component?.className}")
    }
    val werrors = server?.werrors?.toList().orEmpty()
    werrors.drop(werrorsSeen).forEach { JavaScriptBridge.print("werror $it") }
    werrorsSeen = werrors.size
    // add() is false for a notification already seen, so only new ones print; the last new one is
    // the one "tap" sends.
    shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.filter { notificationsSeen.add(it) }.forEach {
      notification = it
      JavaScriptBridge.print("notification ${it.channelId} \"${it.extras.getCharSequence(Notification.EXTRA_TITLE)}\" " +
          "\"${it.extras.getCharSequence(Notification.EXTRA_TEXT)}\"")
    }
  }
}
