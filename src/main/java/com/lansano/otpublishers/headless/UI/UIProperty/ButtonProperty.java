package com.lansano.otpublishers.headless.UI.UIProperty;

import org.json.JSONObject;

/** A button's text and colours, as the UI config gives them. */
public class ButtonProperty {
    public final String text;
    public final String textColor;
    public final String backgroundColor;
    public final String focusTextColor;
    public final String focusBackgroundColor;
    public final String selectorStyle;

    public ButtonProperty(JSONObject j) {
        text = j.optString("text", null);
        textColor = j.optString("textColor", null);
        backgroundColor = j.optString("backgroundColor", null);
        focusTextColor = j.optString("focusTextColor", null);
        focusBackgroundColor = j.optString("focusBackgroundColor", null);
        selectorStyle = j.optString("selectorStyle", null);
    }

    public String getText() {
        return text;
    }

    public String getTextColor() {
        return textColor;
    }

    public String getButtonColor() {
        return backgroundColor;
    }
}
