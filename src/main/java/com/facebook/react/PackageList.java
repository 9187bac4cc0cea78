package com.facebook.react;

import com.alvavel.PipAndroidPackage;
import com.evriria.LorvemexPackage;
import com.norreren.ComscorePackage;
import com.selvirio.PrebidPackage;
import com.zenlavex.ZenlavexPackage;

import java.util.ArrayList;
import java.util.Arrays;

/** The app's autolinking list: the module packages of the project's native modules. */
public class PackageList {
  public PackageList(ReactNativeHost reactNativeHost) {
  }

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(
        new PipAndroidPackage(),
        new ComscorePackage(),
        new LorvemexPackage(),
        new PrebidPackage(),
        new ZenlavexPackage()
    ));
  }
}
