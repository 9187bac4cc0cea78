/*
 * Bridges Comscore analytics to JavaScript. startComscore registers a publisher client with
 * persistent first-party labels, sets the usage-properties update mode, starts analytics with the
 * stored context, and then resolves with ucfr. updateComscoreLabels looks up the configuration
 * under the same publisher ID and merges in new ucfr, fpid and fpit labels. When that lookup
 * returns null, it does nothing and reports nothing. The constructor keeps the context in a static
 * field.
 */
package com.norreren;

import android.content.Context;

import com.comscore.Analytics;
import com.comscore.PublisherConfiguration;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;

import java.util.HashMap;
import java.util.Map;

@ReactModule(name = ComscoreModule.NAME)
public class ComscoreModule extends ReactContextBaseJavaModule {
  public static final String NAME = "Comscore";
  private static Context context;

  public ComscoreModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.context = reactContext;
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public void startComscore(String ucfr, String fpid, Promise promise) {
    final String PUBLISHER_ID = "YOUR_PUBLISHER_ID";

    // fpit is "*null" only when fpid is the literal "*null" and is "c" otherwise; a null fpid also
    // gives "c".
    String fpit = "*null".equals(fpid) ? "*null" : "c";

    Map labels = new HashMap<String,String>();

    labels.put("cs_ucfr", ucfr);
    labels.put("cs_fpid", fpid);
    labels.put("cs_fpit", fpit);
    // Only start sets cs_fpdm and cs_fpdt; the update path leaves those labels as they were.
    labels.put("cs_fpdm", "*null");
    labels.put("cs_fpdt", "*null");

    PublisherConfiguration publisherConfig = new PublisherConfiguration.Builder().publisherId(PUBLISHER_ID).persistentLabels(labels).build();
    Analytics.getConfiguration().addClient(publisherConfig);
    Analytics.getConfiguration().setUsagePropertiesAutoUpdateMode(20501);

    Analytics.start(this.context);
    // Resolves with the ucfr that was passed in, not with a value read back from the SDK.
    promise.resolve(ucfr);
  }

  @ReactMethod
  public void updateComscoreLabels(String ucfr, String fpid) {
    final String PUBLISHER_ID = "YOUR_PUBLISHER_ID";

    PublisherConfiguration publisherConfig = Analytics.getConfiguration().getPublisherConfiguration(PUBLISHER_ID);

    if (publisherConfig != null) {
      String fpit = "*null".equals(fpid) ? "*null" : "c";

      Map<String, String> labels = new HashMap<>();

      labels.put("cs_ucfr", ucfr);
      labels.put("cs_fpid", fpid);
      labels.put("cs_fpit", fpit);

      // Merges these labels into the existing configuration, so keys not set here keep their
      // earlier values.
      publisherConfig.addPersistentLabels(labels);
    }
  }
}
