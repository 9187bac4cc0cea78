package com.lansano.otpublishers.headless.accessibility

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.view.accessibility.AccessibilityManager

/**
 * The screen-reader checks below query the system service afresh on each call, so a change in
 * settings shows at the next call.
 */
object AccessibilityHelper {
    /**
     * The cast holds because ACCESSIBILITY_SERVICE always yields an AccessibilityManager.
     */
    private fun manager(context: Context) =
        context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager

    /** The enabled service that speaks (a screen reader), if any. */
    fun getActiveService(context: Context): AccessibilityServiceInfo? =
        manager(context).getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN).firstOrNull()

    /** The focus bridges carry a screen reader's focus between the list, details and buttons. */
    fun isFocusBridgeEnabled(context: Context): Boolean = getActiveService(context) != null

    /**
     * Touch exploration is on while a screen reader drives the screen; this can differ from
     * getActiveService, which reports any enabled spoken-feedback service.
     */
    fun isScreenReaderActive(context: Context): Boolean = manager(context).isTouchExplorationEnabled

    /** e.g. "Filter by letters, A-F, Selected" */
    fun buildAlphabetDescription(
        description: String,
        group: String,
        isFireTV: Boolean,
        isFocused: Boolean,
        isActive: Boolean,
        selectedLabel: String,
    ): String = listOfNotNull(description, group.replace('_', '-'), selectedLabel.takeIf { isActive }).joinToString(", ")

    /**
     * The selected label is added only while the filter is active, e.g. "Filter by purpose,
     * Selected".
     */
    fun buildFilterDescription(
        description: String,
        isFireTV: Boolean,
        isFocused: Boolean,
        isActive: Boolean,
        selectedLabel: String,
    ): String = listOfNotNull(description, selectedLabel.takeIf { isActive }).joinToString(", ")
}
