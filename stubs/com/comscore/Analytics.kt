// Stand-in for comScore's analytics entry point (com.comscore: Analytics, its configuration and
// PublisherConfiguration): the served library's core is native code that can't load on the JVM.
// It keeps the publisher clients that the app adds, by publisher id, with their persistent labels.
package com.comscore

import android.content.Context

object Analytics {
  private var config = Configuration()

  /** The application context that start() was given; null before a start. */
  var startedWith: Context? = null
    private set

  @JvmStatic fun getConfiguration() = config

  @JvmStatic fun start(context: Context) {
    startedWith = context.applicationContext
  }
}

class Configuration {
  private val clients = LinkedHashMap<String, PublisherConfiguration>()
  var usagePropertiesAutoUpdateMode = 0

  fun addClient(client: PublisherConfiguration) {
    clients[client.publisherId] = client
  }

  fun getPublisherConfiguration(publisherId: String) = clients[publisherId]
}

class PublisherConfiguration private constructor(val publisherId: String, labels: Map<String, String?>) {
  private val labels = LinkedHashMap(labels)
  val persistentLabels: Map<String, String?> get() = labels

  fun addPersistentLabels(labels: Map<String, String?>) = this.labels.putAll(labels)

  class Builder {
    private var publisherId = ""
    private var labels: Map<String, String?> = emptyMap()
    fun publisherId(publisherId: String) = apply { this.publisherId = publisherId }
    fun persistentLabels(labels: Map<String, String?>) = apply { this.labels = labels }
    fun build() = PublisherConfiguration(publisherId, labels)
  }
}
