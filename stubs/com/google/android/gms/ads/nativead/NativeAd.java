// Stand-in for Google Mobile Ads' native ad (com.google.android.gms.ads.nativead.NativeAd): an ad
// service, not rebuilt. Holds the assets that an ad was made with and gives them back through the
// getters that the scanning SDK reads by name.
package com.google.android.gms.ads.nativead;

import android.net.Uri;
import java.util.List;

public class NativeAd {
    private final String headline;
    private final String body;
    private final String callToAction;
    private final String advertiser;
    private final List<Image> images;

    /**
     * Unlike Google's abstract NativeAd, this is built directly from assets.
     */
    public NativeAd(String headline, String body, String callToAction, String advertiser, List<Image> images) {
        this.headline = headline;
        this.body = body;
        this.callToAction = callToAction;
        this.advertiser = advertiser;
        this.images = images;
    }

    public String getHeadline() { return headline; }
    public String getBody() { return body; }
    public String getCallToAction() { return callToAction; }
    public String getAdvertiser() { return advertiser; }
    public List<Image> getImages() { return images; }

    /** An image asset of the ad. */
    public static class Image {
        private final Uri uri;

        public Image(Uri uri) { this.uri = uri; }

        public Uri getUri() { return uri; }
    }
}
