// Stand-in for React Native's @ReactModule annotation.
package com.facebook.react.module.annotations

/**
 * Only name here; React Native's annotation also has flags such as needsEagerInit.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class ReactModule(val name: String)
