// Stand-in for React Native's mapping of its merged native libraries: there are none on the JVM.
package com.facebook.react.soloader

object OpenSourceMergedSoMapping
