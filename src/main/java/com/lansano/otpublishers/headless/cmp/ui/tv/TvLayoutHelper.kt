package com.lansano.otpublishers.headless.cmp.ui.tv

import android.content.res.Resources
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import com.lansano.otpublishers.headless.UI.UIProperty.UIPropertyConfig

object TvLayoutHelper {
    /** The views that arrangeButtons laid out, with their visibility. */
    var layoutItems: List<Pair<View, Int>> = emptyList()

    /** Shows the buttons that the config gives a text, saves the layout, and focuses the default view once it is shown. */
    fun arrangeButtons(
        layout: LinearLayout,
        confirm: Button,
        accept: Button,
        reject: Button,
        defaultFocus: View,
        divider: View,
        uiProperties: UIPropertyConfig?,
        resources: Resources,
        tab: Button,
    ) {
        listOf(
            confirm to uiProperties?.confirmMyChoiceProperty,
            accept to uiProperties?.acceptAllButtonProperty,
            reject to uiProperties?.rejectAllButtonProperty,
        ).forEach { (button, property) ->
            button.visibility = if (property?.text.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
        // Saved after the visibilities are set, so restoreLayout brings back this arrangement;
        // divider and tab keep the visibility they already had.
        layoutItems = listOf(confirm, accept, reject, divider, tab).map { it to it.visibility }
        // Posted so that focus is asked for after the current layout pass, when the view can take
        // it.
        defaultFocus.post { defaultFocus.requestFocus() }
    }

    /**
     * Each view gets back its own saved visibility, so the order of items makes no difference.
     */
    fun restoreLayout(items: List<Pair<View, Int>>) = items.forEach { (view, visibility) -> view.visibility = visibility }
}
