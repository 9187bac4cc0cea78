package com.norreren;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

/** Registers the "Comscore" module with React Native. */
public class ComscorePackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // List.of returns an immutable list and exists only from Java 9 (Android API level 30).
    return List.of(new ComscoreModule(reactContext));
  }
}
