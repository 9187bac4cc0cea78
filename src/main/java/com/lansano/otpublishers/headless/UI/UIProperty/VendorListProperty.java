package com.lansano.otpublishers.headless.UI.UIProperty;

import org.json.JSONObject;

/** The vendor list's texts from the UI config, and the purposes named in the vendor data. */
public class VendorListProperty {
    public final String backgroundColor;
    public final String pageTitle;
    public final String iabTabLabel;
    public final String googleTabLabel;
    public final HeaderProperty headerProperty;
    public final VendorItemProperty vendorItemProperty;
    public final UIPropertyConfig.IconProperty filterIconProperty;
    /** purpose id to purpose name */
    public final JSONObject purposes;

    public VendorListProperty(JSONObject json, JSONObject vendorData) {
        backgroundColor = json.optString("backgroundColor", null);
        pageTitle = json.optString("pageTitle", null);
        iabTabLabel = json.optString("iabTabLabel", null);
        googleTabLabel = json.optString("googleTabLabel", null);
        headerProperty = new HeaderProperty(UIPropertyConfig.obj(json, "header"));
        vendorItemProperty = new VendorItemProperty(UIPropertyConfig.obj(json, "vendorItem"));
        filterIconProperty = new UIPropertyConfig.IconProperty(UIPropertyConfig.obj(json, "filterIcon"));
        purposes = UIPropertyConfig.obj(vendorData, "purposes");
    }

    public VendorItemProperty getVendorItemProperty() {
        return vendorItemProperty;
    }

    public static class HeaderProperty {
        public final UIPropertyConfig.TextProperty titleProperty;

        public HeaderProperty(JSONObject j) {
            titleProperty = new UIPropertyConfig.TextProperty(UIPropertyConfig.obj(j, "title"));
        }
    }

    public static class VendorItemProperty {
        public final String vendorLabel;
        public final String noResultsText;

        public VendorItemProperty(JSONObject j) {
            vendorLabel = j.optString("vendorLabel", null);
            noResultsText = j.optString("noResultsText", null);
        }

        public String getNoResultsText() {
            return noResultsText;
        }
    }
}
