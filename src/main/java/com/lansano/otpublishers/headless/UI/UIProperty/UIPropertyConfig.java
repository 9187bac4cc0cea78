package com.lansano.otpublishers.headless.UI.UIProperty;

import android.view.View;

import org.json.JSONObject;

/** The TV screens' UI config: buttons, colours, labels and accessibility descriptions. */
public class UIPropertyConfig {
    public final ButtonProperty confirmMyChoiceProperty;
    public final ButtonProperty acceptAllButtonProperty;
    public final ButtonProperty rejectAllButtonProperty;
    public final FilterSelectionProperty filterSelectionProperty;
    public final CloseButtonProperty closeButtonProperty;
    public final TextProperty titleTextProperty;
    public final IconProperty backButtonProperty;
    public final String backgroundColor;
    public final String alphabetFilterDescription;
    public final String filterButtonDescription;
    public final String vendorListDescription;
    public final String selectedLabel;

    public UIPropertyConfig(JSONObject json) {
        confirmMyChoiceProperty = new ButtonProperty(obj(json, "confirmMyChoice"));
        acceptAllButtonProperty = new ButtonProperty(obj(json, "acceptAll"));
        rejectAllButtonProperty = new ButtonProperty(obj(json, "rejectAll"));
        filterSelectionProperty = new FilterSelectionProperty(obj(json, "filterSelection"));
        closeButtonProperty = new CloseButtonProperty(obj(json, "closeButton"));
        titleTextProperty = new TextProperty(obj(json, "titleText"));
        backButtonProperty = new IconProperty(obj(json, "backButton"));
        backgroundColor = json.optString("backgroundColor", null);
        alphabetFilterDescription = json.optString("alphabetFilterDescription", null);
        filterButtonDescription = json.optString("filterButtonDescription", null);
        vendorListDescription = json.optString("vendorListDescription", null);
        selectedLabel = json.optString("selectedLabel", null);
    }

    static JSONObject obj(JSONObject json, String key) {
        JSONObject o = json.optJSONObject(key);
        return o != null ? o : new JSONObject();
    }

    public ButtonProperty getConfirmMyChoiceProperty() {
        return confirmMyChoiceProperty;
    }

    public static class TextProperty {
        public final String text;
        public final String textColor;

        public TextProperty(JSONObject j) {
            text = j.optString("text", null);
            textColor = j.optString("textColor", null);
        }
    }

    public static class FilterSelectionProperty {
        public final String backgroundColor;
        public final String selectedTextColor;
        public final String selectedBackgroundColor;

        public FilterSelectionProperty(JSONObject j) {
            backgroundColor = j.optString("backgroundColor", null);
            selectedTextColor = j.optString("selectedTextColor", null);
            selectedBackgroundColor = j.optString("selectedBackgroundColor", null);
        }
    }

    /** An icon: shown or gone ("show", default true), its label and its content description. */
    public static class IconProperty {
        public final int visibility;
        public final String label;
        public final String contentDescription;

        public IconProperty(JSONObject j) {
            visibility = j.optBoolean("show", true) ? View.VISIBLE : View.GONE;
            label = j.optString("label", null);
            contentDescription = j.optString("contentDescription", null);
        }

        public String getLabel() {
            return label;
        }

        public String getContentDescription() {
            return contentDescription;
        }
    }

    public static class CloseButtonProperty {
        public final IconProperty closeIconProperty;
        public final ButtonProperty buttonProperty;
        public final boolean showAsLink;

        public CloseButtonProperty(JSONObject j) {
            closeIconProperty = new IconProperty(obj(j, "closeIcon"));
            buttonProperty = new ButtonProperty(obj(j, "button"));
            showAsLink = j.optBoolean("showAsLink");
        }
    }
}
