/*
 * Shows vendors in a full-height TV dialog, either as an "iab" list or a "google" list, with
 * alphabet-range and purpose filters, and opens the selected vendor's details in a child fragment
 * beside the list. onCreate picks which preferences hold the stored vendor data and parses the UI
 * configuration. onCreateView binds and styles the views, then calls updateButtonVisibility, which
 * builds the adapter for the current vendorListType and opens the first vendor. Remote-control key
 * and focus events from the buttons all arrive in onKey and onFocusChange, which dispatch consent
 * actions, toggle filters, switch lists and restyle buttons. The methods share state through
 * vendorListType, selectedAlphabets, selectedAlphabet, purposeMap, lastFocusedPosition and
 * focusRestorePending. otPublishersSdk and otVendorUtils must be set before the view is created,
 * or list setup returns without building anything.
 */
package com.lansano.otpublishers.headless.cmp.ui.tv.fragments

import android.app.Dialog
import android.app.UiModeManager
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.view.ViewCompat
import androidx.core.widget.ImageViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.lansano.otpublishers.headless.Internal.Event.TvEventHandler
import com.lansano.otpublishers.headless.Internal.Helper.PreferenceHelper
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.Internal.OTCommonUtils
import com.lansano.otpublishers.headless.Internal.Preferences.PreferenceAccessor
import com.lansano.otpublishers.headless.Internal.Preferences.PreferencesFactory
import com.lansano.otpublishers.headless.Internal.Preferences.ProfileSharedPreferences
import com.lansano.otpublishers.headless.Internal.Preferences.ProfileStoragePreferences
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.Public.uiutils.OTVendorUtils
import com.lansano.otpublishers.headless.R
import com.lansano.otpublishers.headless.UI.Helper.ButtonStyleHelper
import com.lansano.otpublishers.headless.UI.Helper.DialogHelper
import com.lansano.otpublishers.headless.UI.Helper.FocusHelper
import com.lansano.otpublishers.headless.UI.TVUI.datautils.TvDataUtils
import com.lansano.otpublishers.headless.UI.UIProperty.ButtonProperty
import com.lansano.otpublishers.headless.UI.UIProperty.UIPropertyConfig
import com.lansano.otpublishers.headless.UI.UIProperty.VendorListProperty
import com.lansano.otpublishers.headless.UI.mobiledatautils.MobileDataUtils
import com.lansano.otpublishers.headless.accessibility.AccessibilityHelper
import com.lansano.otpublishers.headless.cmp.CmpConfig
import com.lansano.otpublishers.headless.cmp.UIPropertyParser
import com.lansano.otpublishers.headless.cmp.ui.ColorUtils
import com.lansano.otpublishers.headless.cmp.ui.tv.TvLayoutHelper
import com.lansano.otpublishers.headless.cmp.ui.tv.TvUiUtils
import com.lansano.otpublishers.headless.cmp.ui.tv.adapters.GoogleVendorListAdapter
import com.lansano.otpublishers.headless.cmp.ui.tv.adapters.VendorListAdapter
import org.json.JSONException
import org.json.JSONObject

/**
 * Registers itself as the key listener and focus listener of its own buttons, so onKey and
 * onFocusChange tell the source apart by view id.
 */
class VendorListTvFragment : BottomSheetDialogFragment(),
    View.OnKeyListener, OTVendorUtils.ItemListener, View.OnFocusChangeListener {
    lateinit var vlTitle: TextView
    lateinit var vendorList: RecyclerView
    lateinit var vlMainLyt: RelativeLayout
    lateinit var buttonLayout: LinearLayout
    lateinit var btnVlReject: Button
    lateinit var btnVlAccept: Button
    lateinit var btnVlConfirm: Button
    /**
     * Set from outside before the view is created. While it is null, both list-setup methods
     * return early and showVendorDetails opens nothing.
     */
    var otPublishersSdk: OTPublishersHeadlessSDK? = null
    var tvDataUtils: TvDataUtils? = null
    /**
     * When set, receives the numeric action codes from dispatchAction in place of the built-in
     * performAction fallback.
     */
    var actionListener: FragmentActionListener? = null
    var eventHandler: TvEventHandler? = null
    lateinit var vlBack: ImageView
    /**
     * Holds "iab" or "google". Most checks compare it case-insensitively, toggleVendorType flips
     * it, and it decides which adapter and which detail fragment type are used.
     */
    var vendorListType: String = "iab"
    /**
     * Mirrors whether purposeMap was non-empty at the last applyPurposeFilter call.
     * selectFirstVendor uses it to pick between the purpose-filtered vendors and the full iab
     * list.
     */
    var hasPurposeFilter: Boolean = false
    /**
     * Purpose filter from the filter dialog. A non-empty map makes the filter icon count as active
     * in isFilterActive.
     */
    var purposeMap: HashMap<String, String>? = HashMap()
    var otVendorUtils: OTVendorUtils? = null
    /**
     * Adapters are rebuilt on every list setup, so these always point at the adapter currently
     * attached to vendorList.
     */
    var iabAdapter: VendorListAdapter? = null
    var googleAdapter: GoogleVendorListAdapter? = null
    lateinit var vlFilter: ImageButton
    /**
     * Set only by showVendorDetails, so code that reads it checks isInitialized first.
     */
    lateinit var vendorDetailTVFragment: IabVendorDetailFragment
    lateinit var googleVendorDetailTVFragment: GoogleVendorDetailFragment
    lateinit var buttonDivider: View
    lateinit var tabButtonDivider: View

    lateinit var filterAlphabetAF: Button
    lateinit var filterAlphabetGL: Button
    lateinit var filterAlphabetMR: Button
    lateinit var filterAlphabetSZ: Button
    lateinit var buttonTab: Button

    lateinit var btnClose: Button
    lateinit var vlCloseIcon: ImageButton
    lateinit var vlCloseIconLabel: TextView
    /**
     * The four redirector views are shown only when the focus bridge is enabled. Each one forwards
     * focus elsewhere as soon as it gains focus.
     */
    lateinit var focusRedirectorViewForRVItems: View
    lateinit var rightFocusRedirectorViewForDetailsPage: View
    lateinit var leftFocusRedirectorViewForDetailsPage: View
    lateinit var filterFocusRedirectorView: View

    /**
     * The range that focusLastFilter and focusSelectedAlphabet move focus back to. It starts as
     * "A_F" and falls back to "A_F" once no range remains selected.
     */
    var selectedAlphabet: String? = null
    var uiProperties: UIPropertyConfig? = null
    var vendorListProperty: VendorListProperty? = null
    private lateinit var context: FragmentActivity
    /**
     * Every currently selected range. The same list object is handed to the active adapter as its
     * alphabetBracket.
     */
    var selectedAlphabets: ArrayList<String>? = null
    /**
     * Row index recorded by showVendorDetails. focusLastVendorItem scrolls back to this row.
     */
    var lastFocusedPosition = 0
    /**
     * True after focus has been sent toward the detail pane, and false after a row is picked in
     * the list. For action code 24 on the consent buttons, it chooses between refocusing the
     * details and refreshing the adapter.
     */
    var focusRestorePending = false

    /**
     * Loads the configuration the view needs, in this order: UI properties, vendor-list layout
     * JSON, stored vendor data chosen by profile mode, and then the parsed VendorListProperty.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // context is a lateinit field. It is assigned here from the host activity and read by
        // every later step and method.
        val hostActivity = activity
        if (hostActivity != null) {
            context = hostActivity
        } else {
            dismiss()
        }
        val tvUiData = TvUiUtils.getUiData(context)
        uiProperties = tvUiData?.uiPropertyConfig

        val vendorListJson = TvUiUtils.getVendorListJson(context)

        // The default-user preferences file. It always supplies the active profile id and is also
        // the data source when multi-profile is off.
        val commonPref =
            context.getSharedPreferences(
                "com.lansano.otpublishers.headless.preference.OT_CMP_DEFAULT_USER",
                Context.MODE_PRIVATE
            )
        // With multiple profiles enabled, vendor data is read from the active profile's preferences.
        var isMultiProfile = true
        var profileSharedPref: SharedPreferences? = null
        var profileStoragePref: SharedPreferences? = null
        // The run block lets return@run skip the second check once CMP profile preferences are
        // found. The three outcomes are: CMP preferences with multi-profile on give
        // profileSharedPref; otherwise a multi-profile flag in the SDK file gives
        // profileStoragePref; otherwise isMultiProfile becomes false.
        run {
            if (CmpConfig.useCmpPreferences) {
                val cmpPrefs = PreferencesFactory(
                    context,
                    ".OT_CMP_DEFAULT_USER",
                    Context.MODE_PRIVATE
                ).getPreferences()
                if (PreferenceHelper.getBoolean(false, cmpPrefs, "OT_ENABLE_MULTI_PROFILE")) {
                    // If no profile id is stored, an empty string is passed on as the id.
                    val activeProfileId = commonPref.getString("OT_ACTIVE_PROFILE_ID", "")
                    OTLogger.log("OTCMP", 3, "activeprofileId = $activeProfileId")
                    profileSharedPref = ProfileSharedPreferences(
                        context,
                        commonPref,
                        activeProfileId
                    )
                    return@run
                }
            }

            // The SDK file name depends on the same flag. When useCmpPreferences is true, this
            // reads the same file name as the check above.
            val sdkPrefs = (if (CmpConfig.useCmpPreferences) PreferencesFactory(context, ".OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE) else PreferencesFactory(context, "OTT_DEFAULT_USER", Context.MODE_PRIVATE)).getPreferences()
            if (PreferenceHelper.getBoolean(false, sdkPrefs, "OT_ENABLE_MULTI_PROFILE")) {
                val activeProfileId = commonPref.getString("OT_ACTIVE_PROFILE_ID", "")
                profileStoragePref = ProfileStoragePreferences(
                    context,
                    commonPref,
                    activeProfileId
                )
            } else {
                isMultiProfile = false
            }
        }

        // Picks the preference source to match the outcome of the block above. A single-profile
        // setup always reads commonPref.
        val sharedPref: SharedPreferences = if (CmpConfig.useCmpPreferences && isMultiProfile) {
            profileSharedPref!!
        } else if (isMultiProfile) {
            profileStoragePref!!
        } else {
            commonPref
        }

        // A missing key yields "{}". An empty string or unparsable JSON both end as an empty
        // JSONObject, so parseVendorList is never given null vendor data.
        val vendorDataJson = sharedPref.getString("OT_CMP_VENDOR_DATA", "{}")
        val vendorListData = if (vendorDataJson != null && vendorDataJson.isNotEmpty()) {
            try {
                JSONObject(vendorDataJson)
            } catch (e: Exception) {
                OTLogger.log("OTCMP", 6, "Error parsing Vendor json")
                JSONObject()
            }
        } else {
            JSONObject()
        }

        // Stays null when TvUiUtils returns no vendor-list JSON. In that case all styling in
        // onCreateView is skipped.
        vendorListProperty = vendorListJson?.let {
            UIPropertyParser(
                22,
                context
            ).parseVendorList(it, vendorListData, false)
        }

        tvDataUtils = TvDataUtils.getInstance()
        // No range starts out selected, but focus restoration still targets the A to F button by
        // default.
        selectedAlphabets = ArrayList()
        selectedAlphabet = "A_F"
    }

    /**
     * Wraps the base bottom-sheet dialog. It makes the dialog non-cancelable and gives it its own
     * key handling.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        dialog.setOnShowListener { dialogInterface: DialogInterface ->
            val bottomSheetDialog = dialogInterface as BottomSheetDialog
            // The dialog setup helper runs only while the hosting activity is valid. The cancel
            // flags and the title are set either way.
            if (MobileDataUtils.isActivityValid(
                    activity,
                    "OT_VENDOR_LIST" + "onCreateDialog"
                )
            ) {
                DialogHelper.setupDialog(requireActivity(), bottomSheetDialog)
            }
            // Back presses and outside touches cannot close the sheet, so it closes only through
            // the key listener below or through explicit actions.
            bottomSheetDialog.setCancelable(false)
            bottomSheetDialog.setCanceledOnTouchOutside(false)
            bottomSheetDialog.setTitle(
                String.format(
                    "%s - %s",
                    vendorListProperty?.headerProperty?.titleProperty?.text, vendorListProperty?.iabTabLabel
                )
            )
        }

        // A dialog-level key that ButtonStyleHelper.getKeyAction reports as KEYCODE_DPAD_CENTER
        // closes the sheet. The back icon is removed from accessibility first so it is not
        // announced while the sheet closes.
        dialog.setOnKeyListener { _, keyCode: Int, event: KeyEvent ->
            if (ButtonStyleHelper.getKeyAction(keyCode, event) == KeyEvent.KEYCODE_DPAD_CENTER) {
                vlBack.importantForAccessibility =
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO
                dismiss()
                return@setOnKeyListener true
            }
            // Other keys are not consumed, so they still reach the focused view's own listener.
            false
        }

        return dialog
    }

    /**
     * Inflates the layout, with an AppCompat theme wrapper when the SDK asks for one, and binds
     * every view. It wires the listeners, styles the views when both property sets exist, and
     * finally builds the vendor list.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The clone keeps the original inflater's settings but resolves theme attributes against
        // Theme_AppCompat_Light_NoActionBar.
        val newInflater = if (OTCommonUtils.useAppCompatTheme(context)) {
            val themedContext = ContextThemeWrapper(
                context, R.style.Theme_AppCompat_Light_NoActionBar
            )
            inflater.cloneInContext(themedContext)
        } else {
            inflater
        }

        val root =
            newInflater.inflate(R.layout.ot_vendor_list_tvfragment, container, false)

        vendorList = root.findViewById(R.id.tv_grp_list)
        vendorList.setHasFixedSize(true)
        vendorList.layoutManager = LinearLayoutManager(activity)
        vlMainLyt = root.findViewById(R.id.tv_vl_main_lyt)
        buttonLayout = root.findViewById(R.id.tv_btn_vl_layout)
        vlBack = root.findViewById(R.id.ot_vl_back)

        vlTitle = root.findViewById(R.id.tv_vl_title)
        btnVlConfirm = root.findViewById(R.id.tv_btn_vl_confirm)
        btnVlAccept = root.findViewById(R.id.tv_btn_vl_accept)
        btnVlReject = root.findViewById(R.id.tv_btn_vl_reject)
        vlFilter = root.findViewById(R.id.ot_vl_tv_filter)
        filterAlphabetAF = root.findViewById(R.id.ot_tv_alphabet_a_f)
        filterAlphabetGL = root.findViewById(R.id.ot_tv_alphabet_g_l)
        filterAlphabetMR = root.findViewById(R.id.ot_tv_alphabet_m_r)
        filterAlphabetSZ = root.findViewById(R.id.ot_tv_alphabet_s_z)
        buttonTab = root.findViewById(R.id.tv_iab_tab)
        buttonDivider = root.findViewById(R.id.ot_vl_button_div)
        tabButtonDivider = root.findViewById(R.id.ot_vl_tab_button_div)

        btnClose = root.findViewById(R.id.ot_tv_vl_close_button)
        vlCloseIcon = root.findViewById(R.id.ot_tv_vl_close)
        vlCloseIconLabel = root.findViewById(R.id.ot_tv_close_icon_text)
        focusRedirectorViewForRVItems = root.findViewById(R.id.vl_focus_redirector)
        leftFocusRedirectorViewForDetailsPage =
            root.findViewById(R.id.vl_accessibility_focus_bridge_left)
        rightFocusRedirectorViewForDetailsPage =
            root.findViewById(R.id.vl_accessibility_focus_bridge_right)
        filterFocusRedirectorView =
            root.findViewById(R.id.vl_list_filter_accessibility_focus_bridge)


        FocusHelper.setFocusLoop(vlFilter, R.id.ot_vl_tv_filter)
        FocusHelper.setNextFocusTarget(vlBack, R.id.ot_vl_back)
        FocusHelper.setFocusLoop(vlCloseIcon, R.id.ot_tv_vl_close)
        FocusHelper.setFocusLoop(buttonTab, R.id.tv_iab_tab)

        // Listeners are attached before styling. The focus-bridge views are made visible here when
        // that mode is on.
        setupListeners()
        // Styling runs only when both vendorListProperty and uiProperties are non-null. Otherwise
        // the views keep their layout defaults.
        vendorListProperty?.let { vlProps ->
            val vlBackgroundColor = vlProps.backgroundColor
            uiProperties?.let { uiProps ->
                val confirmBtnProperties = uiProps.confirmMyChoiceProperty
                val confirmBtnBackgroundColor = confirmBtnProperties.backgroundColor
                val confirmBtnTextColor = confirmBtnProperties.getTextColor()

                ButtonStyleHelper.applyButtonStyle(confirmBtnProperties, btnVlConfirm)
                ButtonStyleHelper.applyButtonStyle(uiProps.acceptAllButtonProperty, btnVlAccept)
                ButtonStyleHelper.applyButtonStyle(uiProps.rejectAllButtonProperty, btnVlReject)
                // The list-switch tab and the filter buttons reuse the confirm button's style and
                // colors.
                ButtonStyleHelper.applyButtonStyle(confirmBtnProperties, buttonTab)
                styleFilterButtons(uiProps, confirmBtnBackgroundColor, confirmBtnTextColor)

                vlMainLyt.setBackgroundColor(
                    ColorUtils.parseColor(
                        Color.BLACK,
                        vlBackgroundColor
                    )
                )
                buttonLayout.setBackgroundColor(
                    ColorUtils.parseColor(
                        Color.BLACK,
                        vlBackgroundColor
                    )
                )
                vendorList.setBackgroundColor(
                    ColorUtils.parseColor(Color.BLACK, uiProps.filterSelectionProperty.backgroundColor)
                )

                val closeButtonProps = uiProps.closeButtonProperty
                // The title text color also colors both dividers, the close label and the back and
                // close icons.
                val titleTextColor = uiProperties?.titleTextProperty?.textColor
                vlTitle.setTextColor(ColorUtils.parseColor(Color.GRAY, titleTextColor))
                buttonDivider.setBackgroundColor(ColorUtils.parseColor(Color.GRAY, titleTextColor))
                tabButtonDivider.setBackgroundColor(
                    ColorUtils.parseColor(
                        Color.GRAY,
                        titleTextColor
                    )
                )

                ButtonStyleHelper.applyIconStyle(
                    false,
                    confirmBtnProperties,
                    vlCloseIcon,
                    titleTextColor
                )
                // The label always follows the icon's visibility. Its text and the icon's content
                // description are set only when the icon is visible and the label is non-empty.
                vlCloseIcon.visibility = closeButtonProps.closeIconProperty.visibility
                vlCloseIconLabel.visibility = vlCloseIcon.visibility
                val closeLabel = closeButtonProps.closeIconProperty.getLabel()

                if (vlCloseIcon.visibility == View.VISIBLE && !closeLabel.isNullOrEmpty()) {
                    vlCloseIcon.contentDescription = closeLabel
                    vlCloseIconLabel.text = closeLabel
                }
                ButtonStyleHelper.applyIconStyle(
                    false,
                    confirmBtnProperties,
                    vlBack,
                    titleTextColor
                )
                vlBack.visibility = View.VISIBLE
                vlBack.contentDescription = uiProps.backButtonProperty.getContentDescription()

                vlCloseIconLabel.setTextColor(
                    ColorUtils.parseColor(
                        Color.GRAY,
                        titleTextColor
                    )
                )

                // The close button is shown only when it has a label. showAsLink then chooses
                // between button styling and link styling over the list background. Without a
                // label it keeps its layout visibility.
                val btnLabel = closeButtonProps.buttonProperty.getText()
                if (!OTCommonUtils.isNullOrEmpty(btnLabel)) {
                    btnClose.text = btnLabel
                    btnClose.visibility = View.VISIBLE
                    if (!closeButtonProps.showAsLink) {
                        ButtonStyleHelper.applyButtonStyle(closeButtonProps.buttonProperty, btnClose)
                    } else {
                        val btnTextColor = closeButtonProps.buttonProperty.getTextColor()
                        ButtonStyleHelper.applyLinkStyle(
                            btnClose,
                            btnTextColor,
                            vlBackgroundColor
                        )
                    }
                }

                vlTitle.visibility = View.VISIBLE

                val accessibilityManager =
                    requireContext().getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
                val accessibilityEnabled = accessibilityManager.isEnabled
                // The first match wins: a visible close icon, then a visible close button, then
                // the title when accessibility is on. Otherwise it falls back to the close icon
                // even if that icon is hidden. Example: icon GONE, close button GONE,
                // accessibility on gives vlTitle.
                val defaultFocusView = when {
                    vlCloseIcon.visibility == View.VISIBLE -> vlCloseIcon
                    btnClose.visibility == View.VISIBLE -> btnClose
                    accessibilityEnabled && vlTitle.visibility == View.VISIBLE -> vlTitle
                    else -> vlCloseIcon
                }

                // Passes the chosen default-focus view to TvLayoutHelper along with all three
                // consent buttons and the tab.
                TvLayoutHelper.arrangeButtons(
                    buttonLayout,
                    btnVlConfirm,
                    btnVlAccept,
                    btnVlReject,
                    defaultFocusView,
                    buttonDivider,
                    uiProperties,
                    resources,
                    buttonTab
                )
            }
        }
        // Runs even when styling was skipped, so the list and the first vendor's details are
        // always attempted.
        updateButtonVisibility()

        return root
    }

    /**
     * Stretches the dialog window to fill the screen, anchors it at the END edge and uses the
     * right-slide animation. It returns early when there is no dialog or window yet.
     */
    override fun onStart() {
        super.onStart()
        val sheetDialog = dialog ?: return
        val window = sheetDialog.window ?: return
        val attrs = window.attributes
        attrs.gravity = Gravity.END
        attrs.width = ViewGroup.LayoutParams.MATCH_PARENT
        attrs.height = ViewGroup.LayoutParams.MATCH_PARENT
        window.attributes = attrs
        window.setWindowAnimations(R.style.OTRightDialogAnimation)
        // The window background changes only when uiProperties has a background color. The value
        // is first passed through resolveColor.
        uiProperties?.backgroundColor?.let { bgColor ->
            window.decorView.setBackgroundColor(
                ColorUtils.parseColor(
                    Color.BLACK,
                    ButtonStyleHelper.resolveColor(bgColor)
                )
            )
        }
    }

    /**
     * Accessibility setup runs only while an accessibility service is active. It adds descriptions
     * that reflect focus and selection, custom delegates and, on Fire TV, a spoken title
     * announcement.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        ButtonStyleHelper.prepareView(view, context)

        if (AccessibilityHelper.getActiveService(context) != null) {

            ViewCompat.setAccessibilityHeading(vlTitle, true)

            val uiModeManager =
                context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
            // Counts as Fire TV only when the UI mode is television and the manufacturer is
            // "Amazon", compared without regard to case.
            val isFireTV = uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
                    && Build.MANUFACTURER.equals("Amazon", ignoreCase = true)

            val alphabetDescription = uiProperties?.alphabetFilterDescription
            // "Selected" is the suffix used when the configuration supplies no selected label.
            val selectedSuffix = uiProperties?.selectedLabel ?: "Selected"

            // Each alphabet button's description is built from its range key, its current focus
            // state and whether that range is selected. No descriptions are set when no template
            // is configured.
            alphabetDescription?.let {
                filterAlphabetAF.contentDescription = AccessibilityHelper.buildAlphabetDescription(
                    it,
                    "A_F",
                    isFireTV,
                    filterAlphabetAF.isFocused,
                    isFilterActive(filterAlphabetAF),
                    selectedSuffix
                )

                filterAlphabetGL.contentDescription = AccessibilityHelper.buildAlphabetDescription(
                    it,
                    "G_L",
                    isFireTV,
                    filterAlphabetGL.isFocused,
                    isFilterActive(filterAlphabetGL),
                    selectedSuffix
                )
                filterAlphabetMR.contentDescription = AccessibilityHelper.buildAlphabetDescription(
                    it,
                    "M_R",
                    isFireTV,
                    filterAlphabetMR.isFocused,
                    isFilterActive(filterAlphabetMR),
                    selectedSuffix
                )
                filterAlphabetSZ.contentDescription = AccessibilityHelper.buildAlphabetDescription(
                    it,
                    "S_Z",
                    isFireTV,
                    filterAlphabetSZ.isFocused,
                    isFilterActive(filterAlphabetSZ),
                    selectedSuffix
                )
            }

            // Becomes null when no filter description template is configured.
            vlFilter.contentDescription = uiProperties?.filterButtonDescription?.let {
                AccessibilityHelper.buildFilterDescription(
                    it,
                    isFireTV,
                    vlFilter.isFocused,
                    isFilterActive(vlFilter),
                    selectedSuffix
                )
            }

            // The filter icon's selected state reflects whether a purpose filter is in place.
            vlFilter.isSelected = isFilterActive(vlFilter)

            setupBackButtonAccessibility()
            btnVlAccept.accessibilityDelegate = AcceptAllAccessibilityDelegate(this)
            btnVlReject.accessibilityDelegate = RejectAllAccessibilityDelegate(this)
            btnVlConfirm.accessibilityDelegate = ConfirmChoicesAccessibilityDelegate(this)
            btnClose.accessibilityDelegate = CloseButtonAccessibilityDelegate(this)
            vlCloseIcon.accessibilityDelegate = CloseIconAccessibilityDelegate(this)
            buttonTab.accessibilityDelegate = VendorTabAccessibilityDelegate(this)
            filterAlphabetAF.accessibilityDelegate = AlphabetAFAccessibilityDelegate(this)
            filterAlphabetGL.accessibilityDelegate = AlphabetGLAccessibilityDelegate(this)
            filterAlphabetMR.accessibilityDelegate = AlphabetMRAccessibilityDelegate(this)
            filterAlphabetSZ.accessibilityDelegate = AlphabetSZAccessibilityDelegate(this)
            vlFilter.accessibilityDelegate = VendorFilterAccessibilityDelegate(this)

            // The announcement is sent only when the accessibility manager is enabled. It reads
            // the title followed by the configured vendor list description.
            if (isFireTV) {
                (context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager)
                    .takeIf { it.isEnabled }
                    ?.let { accessibilityManager ->
                        val titleEvent = AccessibilityEvent.obtain().apply {
                            eventType =
                                AccessibilityEvent.TYPE_ANNOUNCEMENT
                            ViewCompat.setAccessibilityHeading(vlTitle, true)
                            val titleText = "${vlTitle.text}. ${uiProperties?.vendorListDescription}"
                            contentDescription = titleText
                            text.add(titleText)
                        }
                        accessibilityManager.sendAccessibilityEvent(titleEvent)
                    }
            }
        }

    }

    /**
     * Attaches key and focus listeners to every button and icon. When the focus bridge is on, it
     * shows the redirector views and routes the consent buttons' next focus to the right-hand
     * redirector.
     */
    fun setupListeners() {
        if (AccessibilityHelper.isFocusBridgeEnabled(context)) {

            focusRedirectorViewForRVItems.visibility = View.VISIBLE
            rightFocusRedirectorViewForDetailsPage.visibility = View.VISIBLE
            leftFocusRedirectorViewForDetailsPage.visibility = View.VISIBLE
            filterFocusRedirectorView.visibility = View.VISIBLE

            FocusHelper.setNextFocusTarget(btnVlConfirm, R.id.vl_accessibility_focus_bridge_right)
            FocusHelper.setNextFocusTarget(btnVlAccept, R.id.vl_accessibility_focus_bridge_right)
            FocusHelper.setNextFocusTarget(btnVlReject, R.id.vl_accessibility_focus_bridge_right)
            FocusHelper.setNextFocusTarget(buttonTab, R.id.vl_accessibility_focus_bridge_right)
        }
        vlBack.setOnKeyListener(this)
        btnVlReject.setOnKeyListener(this)
        btnVlAccept.setOnKeyListener(this)
        btnVlConfirm.setOnKeyListener(this)
        vlFilter.setOnKeyListener(this)
        filterAlphabetAF.setOnKeyListener(this)
        filterAlphabetGL.setOnKeyListener(this)
        filterAlphabetMR.setOnKeyListener(this)
        filterAlphabetSZ.setOnKeyListener(this)
        buttonTab.setOnKeyListener(this)

        vlBack.onFocusChangeListener = this
        btnVlReject.onFocusChangeListener = this
        btnVlAccept.onFocusChangeListener = this
        btnVlConfirm.onFocusChangeListener = this
        vlFilter.onFocusChangeListener = this
        filterAlphabetAF.onFocusChangeListener = this
        filterAlphabetGL.onFocusChangeListener = this
        filterAlphabetMR.onFocusChangeListener = this
        filterAlphabetSZ.onFocusChangeListener = this
        buttonTab.onFocusChangeListener = this
        btnClose.onFocusChangeListener = this
        btnClose.setOnKeyListener(this)

        vlCloseIcon.setOnKeyListener(this)
        vlCloseIcon.onFocusChangeListener = this
        // Focus landing here is sent on to the row recorded in lastFocusedPosition.
        focusRedirectorViewForRVItems.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                OTLogger.log("TVVendorList", 3, "Forwarding focus to last RV item, called from details and subgroup list items.")
                focusLastVendorItem()
            }
        }
        // Both detail redirectors mark focus as pending for the detail pane. They then ask the
        // current detail fragment to restore its own last focus on its next resume.
        rightFocusRedirectorViewForDetailsPage.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                OTLogger.log("TVVendorList", 3, "Forwarding focus to last focused item, called from Button section.")

                focusRestorePending = true
                prepareFocusAfterDetailList()
            }
        }

        leftFocusRedirectorViewForDetailsPage.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                OTLogger.log("TVVendorList", 3, "Forwarding focus to last focused item, called from RV item section.")

                focusRestorePending = true
                prepareFocusAfterDetailList()
            }
        }

        // Focus landing here is sent on to the button of the remembered alphabet range.
        filterFocusRedirectorView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                OTLogger.log("TVVendorList", 3, "Forwarding focus to last focused item in filter section.")
                focusLastFilter()
            }
        }

    }

    /**
     * Maps selectedAlphabet to its button. Any other value gives null, and then nothing happens.
     */
    fun focusLastFilter() {
        val target: View? = when (selectedAlphabet) {
            "A_F" -> filterAlphabetAF
            "G_L" -> filterAlphabetGL
            "M_R" -> filterAlphabetMR
            "S_Z" -> filterAlphabetSZ
            else -> null
        }

        target?.apply {
            ViewCompat.setImportantForAccessibility(
                this,
                View.IMPORTANT_FOR_ACCESSIBILITY_YES
            )
            // After a 300 ms delay the button takes focus and sends both focus events, so screen
            // readers move to it as well.
            postDelayed({
                requestFocus()
                sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
                sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
            }, 300)
        }
    }

    /**
     * Registers an observer on the current type's detail fragment that calls focusDetails on that
     * fragment's ON_RESUME events. If no detail fragment of that type exists yet, the only effect
     * is clearing the consent buttons' focus.
     */
    fun prepareFocusAfterDetail() {
        focusRestorePending = true
        if (vendorListType.equals("iab", ignoreCase = true)) {
            if (this::vendorDetailTVFragment.isInitialized) {
                vendorDetailTVFragment.lifecycle.addObserver(
                    LifecycleEventObserver { _, event ->
                        if (event == Lifecycle.Event.ON_RESUME) {
                            vendorDetailTVFragment.focusDetails()
                        }
                    }
                )
            }
        } else if (vendorListType.equals("google", ignoreCase = true)) {
            if (this::googleVendorDetailTVFragment.isInitialized) {
                googleVendorDetailTVFragment.lifecycle.addObserver(
                    LifecycleEventObserver { _, event ->
                        if (event == Lifecycle.Event.ON_RESUME) {
                            googleVendorDetailTVFragment.focusDetails()
                        }
                    }
                )
            }
        }
        // Clearing focus from the consent buttons keeps them from holding focus while it moves to
        // the detail pane.
        btnVlReject.clearFocus()
        btnVlAccept.clearFocus()
        btnVlConfirm.clearFocus()
    }

    /**
     * Works like prepareFocusAfterDetail, except that on resume the detail fragment restores its
     * last focused element instead of focusing its details.
     */
    fun prepareFocusAfterDetailList() {
        focusRestorePending = true
        if (vendorListType.equals("iab", ignoreCase = true)) {
            if (this::vendorDetailTVFragment.isInitialized) {
                vendorDetailTVFragment.lifecycle.addObserver(
                    LifecycleEventObserver { _, event ->
                        if (event == Lifecycle.Event.ON_RESUME) {
                            vendorDetailTVFragment.restoreLastFocus()
                        }
                    }
                )
            }
        } else if (vendorListType.equals("google", ignoreCase = true)) {
            if (this::googleVendorDetailTVFragment.isInitialized) {
                googleVendorDetailTVFragment.lifecycle.addObserver(
                    LifecycleEventObserver { _, event ->
                        if (event == Lifecycle.Event.ON_RESUME) {
                            googleVendorDetailTVFragment.restoreLastFocus()
                        }
                    }
                )
            }
        }
        btnVlReject.clearFocus()
        btnVlAccept.clearFocus()
        btnVlConfirm.clearFocus()
    }

    /**
     * Always reads the iab list, narrowed by purposeMap when hasPurposeFilter is set. The first
     * vendor is the first key in names() order, and its details open at DEFAULT_POSITION. An empty
     * or null result moves focus to the A to F button instead.
     */
    @Throws(JSONException::class)
    fun selectFirstVendor() {
        val updatedVendorList: JSONObject?
        if (hasPurposeFilter) {
            updatedVendorList = otVendorUtils?.getVendorsByPurpose(
                purposeMap ?: hashMapOf(),
                otPublishersSdk?.getVendorListUI("iab")
            )
        } else {
            updatedVendorList = otPublishersSdk?.getVendorListUI("iab")
        }
        if (updatedVendorList != null && updatedVendorList.length() > 0) {
            val firstKey = updatedVendorList.names()!!.getString(0)
            showVendorDetails(DEFAULT_POSITION, firstKey)
        } else {
            filterAlphabetAF.requestFocus()
        }
    }

    /**
     * Sets the visibility of the divider and the tab, then builds the list for vendorListType. A
     * JSONException from list setup is logged and does not propagate.
     */
    fun updateButtonVisibility() {
        try {
            // The divider is hidden only when both accept and reject are GONE. One visible button
            // is enough to keep it.
            buttonDivider.visibility =
                if (btnVlAccept.visibility == View.GONE && btnVlReject.visibility == View.GONE) View.GONE else View.VISIBLE
            if (PreferenceAccessor(context).isVendorTabEnabled()) {
                buttonTab.visibility = View.VISIBLE
                tabButtonDivider.visibility = View.VISIBLE
            } else {
                buttonTab.visibility = View.GONE
                tabButtonDivider.visibility = View.GONE
            }
            // Because up-focus points at the back button itself, D-pad up cannot move focus off
            // it.
            vlBack.nextFocusUpId = R.id.ot_vl_back
            if (vendorListType.equals("iab", true)) {
                setupIabVendorList()
            }
            if (vendorListType.equals("google", true)) {
                setupGoogleVendorList()
            }
        } catch (e: JSONException) {
            OTLogger.logError(
                "TVVendorList",
                "error while populating VL fields" + e.message
            )
        }
    }

    override fun onItemClick(vendorMode: String, isItemClicked: Boolean) {
    }

    /**
     * Scrolls first so that the row can be laid out. After 500 ms the row view is looked up; if it
     * still has no view, nothing is focused.
     */
    fun focusLastVendorItem() {
        vendorList.scrollToPosition(lastFocusedPosition)
        val list = vendorList
        list.postDelayed({
            list.layoutManager?.findViewByPosition(lastFocusedPosition)?.apply {
                requestFocus()
                sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
            }
        }, 500)
    }

    /**
     * Switches between the two lists. It clears the alphabet selection, rebuilds the adapter for
     * the new type, and restyles the tab and filter buttons as unfocused. JSON errors from setup
     * are logged.
     */
    fun toggleVendorType() {
        try {
            // Because of toKnownVendorType, any value other than exactly "iab" is handled as
            // "google" and switches to "iab".
            if (vendorListType.toKnownVendorType().equals("google", ignoreCase = true)) {
                vendorListType = "iab"
                resetFilters()
                setupIabVendorList()
                uiProperties?.let { uiProps ->
                    val iabTabProps = uiProps.getConfirmMyChoiceProperty()
                    ButtonStyleHelper.applyButtonFocusStyle(
                        false,
                        buttonTab,
                        iabTabProps
                    )
                    styleFilterButtons(uiProps, iabTabProps.getButtonColor(), iabTabProps.getTextColor())
                }
            } else if (vendorListType.toKnownVendorType().equals("iab", ignoreCase = true)) {
                vendorListType = "google"
                resetFilters()
                setupGoogleVendorList()
                uiProperties?.let { uiProps ->
                    val googleTabProps = uiProps.getConfirmMyChoiceProperty()
                    ButtonStyleHelper.applyButtonFocusStyle(
                        false,
                        buttonTab,
                        googleTabProps
                    )
                    styleFilterButtons(uiProps, googleTabProps.getButtonColor(), googleTabProps.getTextColor())
                }
            }
        } catch (e: JSONException) {
            OTLogger.logError("TVVendorList", "onKey: error on setIABVendorData , $e")
        }
    }

    /**
     * Exact, case-sensitive match. Every other string maps to "google".
     */
    private fun String.toKnownVendorType(): String =
        if (this == "iab") "iab" else "google"

    /**
     * Without a selector style, every filter button is tinted directly with the given colors. With
     * one, selector styling is applied instead, and only the filter icon receives its real active
     * state; the alphabet buttons are passed false.
     */
    fun styleFilterButtons(
        uiProperties: UIPropertyConfig,
        vendorButtonBackGroundColor: String?,
        vendorButtonTextColor: String?,
    ) {
        val alphabetFilters = uiProperties.confirmMyChoiceProperty

        val filterSelection = uiProperties.filterSelectionProperty
        if (alphabetFilters.selectorStyle.isNullOrEmpty()) {
            styleFilterButton(vendorButtonBackGroundColor, vendorButtonTextColor, filterAlphabetAF, uiProperties)
            styleFilterButton(vendorButtonBackGroundColor, vendorButtonTextColor, filterAlphabetGL, uiProperties)
            styleFilterButton(vendorButtonBackGroundColor, vendorButtonTextColor, filterAlphabetMR, uiProperties)
            styleFilterButton(vendorButtonBackGroundColor, vendorButtonTextColor, filterAlphabetSZ, uiProperties)
            styleFilterButton(vendorButtonBackGroundColor, vendorButtonTextColor, vlFilter, uiProperties)
        } else {
            ButtonStyleHelper.applySelectorStyle(false, filterAlphabetAF, false, alphabetFilters, filterSelection)
            ButtonStyleHelper.applySelectorStyle(false, filterAlphabetGL, false, alphabetFilters, filterSelection)
            ButtonStyleHelper.applySelectorStyle(false, filterAlphabetMR, false, alphabetFilters, filterSelection)
            ButtonStyleHelper.applySelectorStyle(false, filterAlphabetSZ, false, alphabetFilters, filterSelection)
            ButtonStyleHelper.applySelectorStyle(false, vlFilter, isFilterActive(vlFilter), alphabetFilters, filterSelection)
        }
    }

    /**
     * Handles keys from the buttons. Most actions fire when getKeyAction reports
     * KEYCODE_DPAD_LEFT. Consent, close, back and filter actions consume the event. Alphabet and
     * tab toggles run but still return false.
     */
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        if (v.id == R.id.ot_vl_back) {
            if (ButtonStyleHelper.getKeyAction(keyCode, event) == KeyEvent.KEYCODE_DPAD_LEFT) {
                vlBack.importantForAccessibility =
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO
                dismiss()
                return true
            }
        }
        // Confirm is handled here first and returns, so the shared consent-button block below
        // never sees this key for confirm.
        if (v.id == R.id.tv_btn_vl_confirm) {
            if (ButtonStyleHelper.getKeyAction(keyCode, event) == KeyEvent.KEYCODE_DPAD_LEFT) {
                dispatchAction(33, "VendorList - Confirm")
                return true
            }
        }

        // For action 24 on any consent button: with focus pending for the details, the current
        // type's detail fragment takes focus, if one exists; otherwise the active adapter is
        // redrawn. The event is consumed either way.
        if (v.id == R.id.tv_btn_vl_accept || v.id == R.id.tv_btn_vl_reject || v.id == R.id.tv_btn_vl_confirm) {
            if (ButtonStyleHelper.getKeyAction(keyCode, event) == 24) {
                if (focusRestorePending) {
                    // No detail fragment of this type may have been shown yet (an empty list).
                    if (vendorListType.equals("iab", ignoreCase = true) && this::vendorDetailTVFragment.isInitialized) {
                        vendorDetailTVFragment.focusDetails()
                    }
                    if (vendorListType.equals("google", ignoreCase = true) && this::googleVendorDetailTVFragment.isInitialized) {
                        googleVendorDetailTVFragment.focusDetails()
                    }
                } else {
                    if (vendorListType.equals("iab", ignoreCase = true)) {
                        iabAdapter?.notifyDataSetChanged()
                    }
                    if (vendorListType.equals("google", ignoreCase = true)) {
                        googleAdapter?.notifyDataSetChanged()
                    }
                }
                return true
            }
        }

        if (v.id == R.id.tv_btn_vl_accept) {
            if (ButtonStyleHelper.getKeyAction(keyCode, event) == KeyEvent.KEYCODE_DPAD_LEFT) {
                dispatchAction(31, "VendorList - Allow All")
                return true
            }
        }

        if (v.id == R.id.tv_btn_vl_reject) {
            if (ButtonStyleHelper.getKeyAction(keyCode, event) == KeyEvent.KEYCODE_DPAD_LEFT) {
                dispatchAction(32, "VendorList - Reject All")
                return true
            }
        }

        if (v.id == R.id.ot_vl_tv_filter) {
            if (ButtonStyleHelper.getKeyAction(keyCode, event) == KeyEvent.KEYCODE_DPAD_LEFT) {
                showFilter()
                return true
            }
        }

        // The close button always goes straight to performAction with its own action name and
        // never uses actionListener.
        if (v.id == R.id.ot_tv_vl_close_button) {
            if (ButtonStyleHelper.getKeyAction(keyCode, event) == KeyEvent.KEYCODE_DPAD_LEFT) {
                ButtonStyleHelper.performAction(
                    activity,
                    otPublishersSdk,
                    eventHandler,
                    "VENDOR_LIST_CONTINUE_WITHOUT_ACCEPTING",
                    tvDataUtils
                )
                return true
            }
        }

        if (v.id == R.id.ot_tv_vl_close) {
            if (ButtonStyleHelper.getKeyAction(keyCode, event) == KeyEvent.KEYCODE_DPAD_LEFT) {
                ButtonStyleHelper.performAction(
                    activity,
                    otPublishersSdk,
                    eventHandler,
                    "VENDOR_LIST_CLOSE",
                    tvDataUtils
                )
                return true
            }
        }

        // Toggling a range refilters the list immediately. See toggleAlphabetFilter.
        if (v.id == R.id.ot_tv_alphabet_a_f && ButtonStyleHelper.getKeyAction(keyCode, event) == KeyEvent.KEYCODE_DPAD_LEFT) {
            toggleAlphabetFilter("A_F", filterAlphabetAF)
        }

        if (v.id == R.id.ot_tv_alphabet_g_l && ButtonStyleHelper.getKeyAction(keyCode, event) == KeyEvent.KEYCODE_DPAD_LEFT) {
            toggleAlphabetFilter("G_L", filterAlphabetGL)
        }

        if (v.id == R.id.ot_tv_alphabet_m_r && ButtonStyleHelper.getKeyAction(keyCode, event) == KeyEvent.KEYCODE_DPAD_LEFT) {
            toggleAlphabetFilter("M_R", filterAlphabetMR)
        }

        if (v.id == R.id.ot_tv_alphabet_s_z && ButtonStyleHelper.getKeyAction(keyCode, event) == KeyEvent.KEYCODE_DPAD_LEFT) {
            toggleAlphabetFilter("S_Z", filterAlphabetSZ)
        }

        // Switches between the iab and google lists. The key is not consumed.
        if (v.id == R.id.tv_iab_tab) {
            if (ButtonStyleHelper.getKeyAction(keyCode, event) == KeyEvent.KEYCODE_DPAD_LEFT) {
                toggleVendorType()
            }
        }

        return false
    }

    /**
     * Restyles whichever view changed focus. Alphabet and filter buttons go through
     * applyFocusStyle so their selected state survives losing focus. Consent buttons and the tab
     * use ButtonStyleHelper. The back and close icons use icon styling in the title color.
     */
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (v.id == R.id.tv_btn_vl_confirm) {
            ButtonStyleHelper.applyButtonFocusStyle(hasFocus, btnVlConfirm, uiProperties?.confirmMyChoiceProperty)
        }
        if (v.id == R.id.tv_btn_vl_reject) {
            ButtonStyleHelper.applyButtonFocusStyle(hasFocus, btnVlReject, uiProperties?.rejectAllButtonProperty)
        }
        if (v.id == R.id.tv_btn_vl_accept) {
            ButtonStyleHelper.applyButtonFocusStyle(hasFocus, btnVlAccept, uiProperties?.acceptAllButtonProperty)
        }
        if (v.id == R.id.ot_tv_alphabet_a_f) {
            uiProperties?.let { uiProps ->
                uiProps.confirmMyChoiceProperty?.let {
                    applyFocusStyle(hasFocus, filterAlphabetAF, it)
                }
            }
        }
        if (v.id == R.id.ot_tv_alphabet_g_l) {
            uiProperties?.let { uiProps ->
                uiProps.confirmMyChoiceProperty?.let {
                    applyFocusStyle(hasFocus, filterAlphabetGL, it)
                }
            }
        }
        if (v.id == R.id.ot_tv_alphabet_m_r) {
            uiProperties?.let { uiProps ->
                uiProps.confirmMyChoiceProperty?.let {
                    applyFocusStyle(hasFocus, filterAlphabetMR, it)
                }
            }
        }
        if (v.id == R.id.ot_tv_alphabet_s_z) {
            uiProperties?.let { uiProps -> uiProps.confirmMyChoiceProperty?.let { applyFocusStyle(hasFocus, filterAlphabetSZ, it) } }
        }
        if (v.id == R.id.tv_iab_tab) {
            uiProperties?.let { uiProps -> uiProps.confirmMyChoiceProperty?.let { ButtonStyleHelper.applyButtonFocusStyle(hasFocus, buttonTab, it) } }
        }
        if (v.id == R.id.ot_vl_tv_filter) {
            uiProperties?.let { uiProps -> uiProps.confirmMyChoiceProperty?.let { applyFocusStyle(hasFocus, vlFilter, it) } }
        }

        if (v.id == R.id.ot_vl_back) {
            uiProperties?.let { uiProps ->
                uiProps.confirmMyChoiceProperty?.let { filterBtnProps ->
                    val titleTextColor = uiProperties?.titleTextProperty?.textColor
                    ButtonStyleHelper.applyIconStyle(hasFocus, filterBtnProps, vlBack, titleTextColor)
                }
            }
        }

        // The close button's focus styling follows showAsLink, the same way its initial styling
        // does.
        if (v.id == R.id.ot_tv_vl_close_button) {
            val closeButtonStyle = uiProperties?.closeButtonProperty?.buttonProperty
            val closeButtonProps = uiProperties?.closeButtonProperty

            if (closeButtonProps?.showAsLink == true) {
                closeButtonStyle?.let {
                    ButtonStyleHelper.applyLinkFocusStyle(
                        hasFocus,
                        btnClose,
                        it,
                        it.getTextColor(),
                        uiProperties?.backgroundColor
                    )
                }
            } else {
                ButtonStyleHelper.applyButtonFocusStyle(hasFocus, btnClose, closeButtonStyle)
            }
        }
        if (v.id == R.id.ot_tv_vl_close) {
            uiProperties?.let { uiProps ->
                uiProps.confirmMyChoiceProperty?.let { filterBtnProps ->
                    ButtonStyleHelper.applyIconStyle(hasFocus, filterBtnProps, vlCloseIcon, uiProperties?.titleTextProperty?.textColor)
                }
            }
        }
    }


    /**
     * Opens the purpose filter dialog as a child of this fragment and gives it a reference back to
     * this fragment and the current purposeMap object. VENDOR_DATA and VL_FILTER_PROPERTY are set
     * on the VendorFilterFragment type itself, so any instance shown afterwards reads these
     * values.
     */
    fun showFilter() {
        val filterFragment = VendorFilterFragment()
        val args = Bundle()
        args.putString("TV_PC_CONTENT", "OT_VENDOR_FILTER")
        filterFragment.arguments = args
        filterFragment.vendorListFragment = this
        filterFragment.map = purposeMap
        VendorFilterFragment.VENDOR_DATA = vendorListProperty
        VendorFilterFragment.VL_FILTER_PROPERTY = uiProperties
        filterFragment.show(childFragmentManager, "OT_VENDOR_FILTER")
    }

    /**
     * Unlike focusLastFilter, focus moves at once and no accessibility events are sent. Values
     * other than the four range keys do nothing.
     */
    fun focusSelectedAlphabet() {
        when (selectedAlphabet) {
            "A_F" -> filterAlphabetAF.requestFocus()
            "G_L" -> filterAlphabetGL.requestFocus()
            "M_R" -> filterAlphabetMR.requestFocus()
            "S_Z" -> filterAlphabetSZ.requestFocus()
        }
    }

    /**
     * Does nothing if the utils or the SDK is missing. Otherwise it builds a new Google adapter
     * and hides the filter icon, which is used only with the iab list. It titles the page with the
     * Google label and labels the tab with the iab label, so the tab names the list it switches
     * to.
     */
    @Throws(JSONException::class)
    fun setupGoogleVendorList() {
        val utils = otVendorUtils ?: return
        val sdk = otPublishersSdk ?: return
        val adapter = GoogleVendorListAdapter(utils, this, sdk, context)
        googleAdapter = adapter
        adapter.otVendorUtils = utils
        googleAdapter?.uiProperties = uiProperties
        googleAdapter?.filterVendors()
        vendorList.adapter = googleAdapter
        vlFilter.visibility = View.GONE
        vlTitle.text = String.format(
            "%s - %s",
            vendorListProperty?.pageTitle, vendorListProperty?.googleTabLabel
        )
        buttonTab.text = vendorListProperty?.iabTabLabel
        val tabButtonProps = uiProperties?.confirmMyChoiceProperty
        tabButtonProps?.let { ButtonStyleHelper.applyButtonFocusStyle(false, buttonTab, it) }
        // Opens details for the first Google vendor. When there are none, focus goes to the tab
        // instead.
        val googleVendors = otPublishersSdk?.getVendorListUI("google")
        if (googleVendors != null && googleVendors.length() > 0) {
            val firstGoogleId = googleVendors.names()!!.getString(0)
            showVendorDetails(DEFAULT_POSITION, firstGoogleId)
        } else {
            buttonTab.requestFocus()
        }
    }

    /**
     * The iab counterpart of setupGoogleVendorList. The adapter also receives the purpose filter
     * state. The filter icon uses its configured visibility, or VISIBLE when none is set.
     * selectFirstVendor opens the first vendor, and its JSONException reaches the caller.
     */
    @Throws(JSONException::class)
    fun setupIabVendorList() {
        val utils = otVendorUtils ?: return
        val sdk = otPublishersSdk ?: return
        val adapter = VendorListAdapter(
            utils,
            this,
            sdk,
            hasPurposeFilter,
            purposeMap,
            context,
            vendorListProperty?.vendorItemProperty?.vendorLabel
        )
        iabAdapter = adapter
        adapter.otVendorUtils = utils
        adapter.uiProperties = uiProperties
        adapter.filterVendors()
        vendorList.adapter = iabAdapter
        vlFilter.visibility =
            vendorListProperty?.filterIconProperty?.visibility ?: View.VISIBLE
        vlTitle.text = String.format(
            "%s - %s",
            vendorListProperty?.pageTitle, vendorListProperty?.iabTabLabel
        )
        buttonTab.text = vendorListProperty?.googleTabLabel
        uiProperties?.confirmMyChoiceProperty?.let { ButtonStyleHelper.applyButtonFocusStyle(false, buttonTab, it) }
        selectFirstVendor()
    }

    /**
     * Records position even when vendorId is empty, but an empty id opens nothing. Each call
     * builds a new detail fragment for the current type and stores it in the matching lateinit
     * field before showing it.
     */
    fun showVendorDetails(position: Int, vendorId: String) {
        lastFocusedPosition = position
        if (!OTCommonUtils.isNullOrEmpty(vendorId)) {
            if (vendorListType.equals("iab", ignoreCase = true)) {
                // When the SDK has no details for this id, its vendor array is re-initialised
                // before the details are read.
                if (otPublishersSdk?.getVendorDetails(
                        "iab",
                        vendorId
                    ) == null
                ) {
                    otPublishersSdk?.reInitVendorArray()
                }
                otPublishersSdk?.let { otSdk ->
                    val detailFragment = IabVendorDetailFragment()
                    val args = Bundle()
                    args.putString("FRAGMENT_TAG", "OT_VENDOR_DETAILS")
                    detailFragment.arguments = args
                    detailFragment.listener = this
                    detailFragment.otPublishersHeadlessSDK = otSdk
                    // iab ids go through toInt, so they must be numeric strings; "0" from the
                    // empty-filter case parses to 0.
                    detailFragment.vendorDetails =
                        detailFragment.otPublishersHeadlessSDK?.getVendorDetails(vendorId.toInt())
                    detailFragment.eventHandler = eventHandler
                    vendorDetailTVFragment = detailFragment
                    // uiProperties is stored on the detail fragment type, so it applies to every
                    // detail fragment of that type.
                    uiProperties?.let { IabVendorDetailFragment.uiProperties = it }
                    showDetailFragment(vendorDetailTVFragment)
                }
            } else if (vendorListType.equals("google", ignoreCase = true)) {
                if (otPublishersSdk?.getVendorDetails("google", vendorId) == null) {
                    otPublishersSdk?.reInitVendorArray()
                }
                otPublishersSdk?.let { otSdk ->
                    val detailFragment = GoogleVendorDetailFragment()
                    val args = Bundle()
                    args.putString("FRAGMENT_TAG", "OT_VENDOR_DETAILS")
                    detailFragment.arguments = args
                    detailFragment.listener = this
                    detailFragment.otPublishersHeadlessSDK = otSdk
                    detailFragment.vendorDetails =
                        detailFragment.otPublishersHeadlessSDK?.getVendorDetails("google", vendorId)
                    detailFragment.eventHandler = eventHandler
                    googleVendorDetailTVFragment = detailFragment
                    uiProperties?.let { GoogleVendorDetailFragment.uiProperties = it }
                    showDetailFragment(googleVendorDetailTVFragment)
                }
            }
        }
    }

    /**
     * performAction runs with fallbackAction whenever the safe call yields null, which includes a
     * null actionListener.
     */
    fun dispatchAction(actionCode: Int, fallbackAction: String) {
        actionListener?.onAction(actionCode) ?: ButtonStyleHelper.performAction(
            activity,
            otPublishersSdk,
            eventHandler,
            fallbackAction,
            tvDataUtils
        )
    }

    /**
     * Does nothing unless both colors are non-null. The background is tinted for every view. A
     * Button also gets the text color. An ImageButton gets an icon tint instead, and when the
     * purpose filter is active the selected colors override both background and icon.
     */
    fun styleFilterButton(
        vendorButtonBackGroundColor: String?,
        vendorButtonTextColor: String?,
        view: View,
        uiProperties: UIPropertyConfig,
    ) {
        if (vendorButtonBackGroundColor != null && vendorButtonTextColor != null) {
            view.background.setTint(ColorUtils.parseColor(Color.BLACK, vendorButtonBackGroundColor))
            if (view is Button) {
                view.setTextColor(
                    ColorUtils.parseColor(
                        Color.GRAY,
                        vendorButtonTextColor
                    )
                )
            } else if (view is ImageButton) {
                if (isFilterActive(view)) {
                    val filterSelection = uiProperties.filterSelectionProperty
                    val selectedTextColor = filterSelection.selectedTextColor
                    val selectedBackgroundColor = filterSelection.selectedBackgroundColor
                    view.background.setTint(ColorUtils.parseColor(Color.BLACK, selectedBackgroundColor))
                    ImageViewCompat.setImageTintList(
                        view,
                        ColorStateList.valueOf(
                            ColorUtils.parseColor(
                                Color.GRAY,
                                selectedTextColor
                            )
                        )
                    )
                } else {
                    ImageViewCompat.setImageTintList(
                        view,
                        ColorStateList.valueOf(
                            ColorUtils.parseColor(
                                Color.GRAY,
                                vendorButtonTextColor
                            )
                        )
                    )
                }
            }
        }
    }

    /**
     * A non-Button view, which means the filter icon, is active when purposeMap is non-empty. A
     * Button is active when its range key is selected and its own text starts with that range's
     * letter. Example: selectedAlphabets ["G_L"] and button text starting with "G" give true; text
     * starting with "A" gives false.
     */
    fun isFilterActive(view: View): Boolean {
        return if (view !is Button) {
            purposeMap != null && purposeMap!!.isNotEmpty()
        } else {
            isAlphabetSelected(view, "A_F", "A") ||
                    isAlphabetSelected(view, "G_L", "G") ||
                    isAlphabetSelected(view, "M_R", "M") ||
                    isAlphabetSelected(view, "S_Z", "S")
        }
    }

    fun isAlphabetSelected(btn: Button, group: String, prefix: String): Boolean {
        return selectedAlphabets?.contains(group) == true &&
                btn.text.toString().startsWith(prefix)
    }

    /**
     * Clears every range selection and restyles the four alphabet buttons with the confirm colors.
     * selectedAlphabet, purposeMap and the filter icon are left unchanged.
     */
    fun resetFilters() {
        selectedAlphabets?.clear()
        filterAlphabetSZ.isSelected = false
        filterAlphabetGL.isSelected = false
        filterAlphabetMR.isSelected = false
        filterAlphabetAF.isSelected = false
        uiProperties?.let {
            val alphabetFilters = it.confirmMyChoiceProperty

            styleFilterButton(alphabetFilters.backgroundColor, alphabetFilters.getTextColor(), filterAlphabetAF, it)

            styleFilterButton(alphabetFilters.backgroundColor, alphabetFilters.getTextColor(), filterAlphabetGL, it)

            styleFilterButton(alphabetFilters.backgroundColor, alphabetFilters.getTextColor(), filterAlphabetMR, it)

            styleFilterButton(alphabetFilters.backgroundColor, alphabetFilters.getTextColor(), filterAlphabetSZ, it)
        }
    }

    /**
     * Flips the button's selection, updates selectedAlphabets and selectedAlphabet, restyles the
     * button, then refilters the active adapter.
     */
    fun toggleAlphabetFilter(group: String, btn: Button) {
        btn.isSelected = !btn.isSelected
        if (btn.isSelected) {
            selectedAlphabet = group
            selectedAlphabets?.add(group)
            styleFilterButtonSelection(
                btn,
                true,
                uiProperties?.filterSelectionProperty?.selectedBackgroundColor,
                uiProperties?.filterSelectionProperty?.selectedTextColor
            )
        } else {
            selectedAlphabets?.remove(group)
            styleFilterButtonSelection(
                btn,
                false,
                uiProperties?.confirmMyChoiceProperty?.backgroundColor,
                uiProperties?.confirmMyChoiceProperty?.getTextColor()
            )
            // After a deselect the focus target is kept valid. Example: with ["A_F","M_R"] and M_R
            // current, deselecting M_R leaves ["A_F"], so A_F becomes current. Deselecting the
            // only range resets it to "A_F".
            selectedAlphabets?.let { alphabets ->
                if (alphabets.isEmpty()) {
                    selectedAlphabet = "A_F"
                } else if (!alphabets.contains(selectedAlphabet) && alphabets.isNotEmpty()) {
                    selectedAlphabet = alphabets.last()
                }
            }
        }
        var filteredList: ArrayList<JSONObject>? = null

        if (vendorListType.equals("iab", true)) {
            if (selectedAlphabets != null && iabAdapter != null) {
                // Passes the shared list object itself, so the adapter sees later changes to the
                // selection.
                iabAdapter?.alphabetBracket = selectedAlphabets!!
            }
            filteredList = iabAdapter?.filterVendors()
            // When no vendor matches, a placeholder row is added to the returned list and the
            // first row is selected. Details open for id "0".
            if (filteredList != null && filteredList.isEmpty()) {
                addEmptyFilterItem(filteredList)
                iabAdapter?.selectedPosition = DEFAULT_POSITION
                iabAdapter?.notifyDataSetChanged()
                showVendorDetails(DEFAULT_POSITION, "0")
            } else {
                // A null result, meaning there is no adapter, also lands here, and the calls on
                // the null adapter do nothing.
                iabAdapter?.selectedPosition = DEFAULT_POSITION
                iabAdapter?.notifyDataSetChanged()
            }
        } else if (vendorListType.equals("google", true)) {
            if (selectedAlphabets != null && googleAdapter != null) {
                googleAdapter?.alphabetBracket = selectedAlphabets!!
            }
            filteredList = googleAdapter?.filterVendors()
            if (filteredList != null && filteredList.isEmpty()) {
                addEmptyFilterItem(filteredList)
                googleAdapter?.selectedPosition = DEFAULT_POSITION
                googleAdapter?.notifyDataSetChanged()
                showVendorDetails(DEFAULT_POSITION, "0")
            } else {
                googleAdapter?.selectedPosition = DEFAULT_POSITION
                googleAdapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Uses selector styling when the confirm property has a non-empty selectorStyle, and direct
     * tinting with the given colors otherwise. The caller passes the selected colors on select and
     * the confirm colors on deselect.
     */
    fun styleFilterButtonSelection(
        button: Button,
        isSelected: Boolean,
        backgroundColor: String?,
        textColor: String?,
    ) {
        if ((uiProperties?.confirmMyChoiceProperty?.selectorStyle?.length ?: 0) > 0) {
            ButtonStyleHelper.applySelectorStyle(false, button, isSelected, uiProperties?.confirmMyChoiceProperty, uiProperties?.filterSelectionProperty)
        } else {
            uiProperties?.let { styleFilterButton(backgroundColor, textColor, button, it) }
        }
    }

    /**
     * The placeholder carries the no-results text as its name and the IS_EMPTY_OBJECT marker. If a
     * put throws, the error is logged and the object is still added.
     */
    fun addEmptyFilterItem(filteredList: ArrayList<JSONObject>) {
        val obj = JSONObject()
        try {
            obj.put("name", vendorListProperty?.getVendorItemProperty()?.getNoResultsText())
            obj.put("IS_EMPTY_OBJECT", true)
        } catch (e: JSONException) {
            OTLogger.logMessage(
                "TvSDKListFilter",
                "JSONException : $e"
            )
        }
        filteredList.add(obj)
    }

    /**
     * While a screen reader is active, it first rebuilds the view's description with the Fire TV
     * flag set to true. Focused: selector style if configured, otherwise the focus colors, and
     * only when both are set. Unfocused: the selected style if the filter is active, otherwise the
     * selector or the base colors.
     */
    fun applyFocusStyle(hasFocus: Boolean, view: View?, buttonProperty: ButtonProperty) {
        if (AccessibilityHelper.isScreenReaderActive(context)) {
            if (view is Button) {
                val alphabetDescription = uiProperties?.alphabetFilterDescription
                view.contentDescription = if (alphabetDescription != null) {
                    AccessibilityHelper.buildAlphabetDescription(
                        alphabetDescription,
                        view.text.toString(),
                        true,
                        hasFocus,
                        isFilterActive(view),
                        uiProperties?.selectedLabel ?: "Selected"
                    )
                } else {
                    null
                }
            } else if (view is ImageButton) {
                val filterDescription = uiProperties?.filterButtonDescription
                view.contentDescription = if (filterDescription != null) {
                    AccessibilityHelper.buildFilterDescription(
                        filterDescription,
                        true,
                        hasFocus,
                        isFilterActive(vlFilter),
                        uiProperties?.selectedLabel ?: "Selected"
                    )
                } else {
                    null
                }
            }
        }
        if (hasFocus) {
            if (!OTCommonUtils.isNullOrEmpty(buttonProperty.selectorStyle) && view != null) {
                ButtonStyleHelper.applySelectorStyle(true, view, false, uiProperties?.confirmMyChoiceProperty, uiProperties?.filterSelectionProperty)
                return
            }
            if (!OTCommonUtils.isNullOrEmpty(buttonProperty.focusBackgroundColor) &&
                !OTCommonUtils.isNullOrEmpty(buttonProperty.focusTextColor)
            ) {
                view?.background?.setTint(ColorUtils.parseColor(Color.GREEN, buttonProperty.focusBackgroundColor))
                if (view is Button) {
                    view.setTextColor(ColorUtils.parseColor(Color.GRAY, buttonProperty.focusTextColor))
                } else if (view is ImageButton) {
                    ImageViewCompat.setImageTintList(
                        view,
                        ColorStateList.valueOf(ColorUtils.parseColor(Color.GRAY, buttonProperty.focusTextColor))
                    )
                }
            }
        } else if (view != null) {
            // Example: the filter icon loses focus with purposeMap {"2":"x"} and no selectorStyle,
            // so its background and icon get the selected colors.
            if (isFilterActive(view)) {
                if (!OTCommonUtils.isNullOrEmpty(buttonProperty.selectorStyle)) {
                    ButtonStyleHelper.applySelectorStyle(false, view, true, uiProperties?.confirmMyChoiceProperty, uiProperties?.filterSelectionProperty)
                } else {
                    view.background?.setTint(
                        ColorUtils.parseColor(Color.GREEN, uiProperties?.filterSelectionProperty?.selectedBackgroundColor)
                    )
                    if (view is Button) {
                        view.setTextColor(
                            ColorUtils.parseColor(Color.GRAY, uiProperties?.filterSelectionProperty?.selectedTextColor)
                        )
                    } else if (view is ImageButton) {
                        ImageViewCompat.setImageTintList(
                            view,
                            ColorStateList.valueOf(
                                ColorUtils.parseColor(Color.GRAY, uiProperties?.filterSelectionProperty?.selectedTextColor)
                            )
                        )
                    }
                }
            } else if (!OTCommonUtils.isNullOrEmpty(buttonProperty.selectorStyle)) {
                ButtonStyleHelper.applySelectorStyle(false, view, false, uiProperties?.confirmMyChoiceProperty, uiProperties?.filterSelectionProperty)
            } else {
                view.background?.setTint(ColorUtils.parseColor(Color.GREEN, buttonProperty.backgroundColor))
                if (view is Button) {
                    view.setTextColor(ColorUtils.parseColor(Color.GRAY, buttonProperty.getTextColor()))
                } else if (view is ImageButton) {
                    ImageViewCompat.setImageTintList(
                        view,
                        ColorStateList.valueOf(ColorUtils.parseColor(Color.GRAY, buttonProperty.getTextColor()))
                    )
                }
            }
        }
    }

    /**
     * Clears focusRestorePending, so a later action 24 redraws the adapter instead of refocusing
     * the details. A null id becomes empty, so only the position is recorded.
     */
    fun onVendorSelected(position: Int, vendorId: String?) {
        focusRestorePending = false
        showVendorDetails(position, vendorId.orEmpty())
    }

    /**
     * Replaces the detail container and adds the change to the back stack, so every shown vendor
     * adds an entry. The commit runs later. When the fragment resumes, focus is cleared from the
     * consent buttons.
     */
    fun showDetailFragment(fragment: Fragment) {
        childFragmentManager.beginTransaction()
            .replace(R.id.ot_vl_detail_container, fragment)
            .addToBackStack(null)
            .commit()
        fragment.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                btnVlReject.clearFocus()
                btnVlAccept.clearFocus()
                btnVlConfirm.clearFocus()
            }
        })
    }

    /**
     * Code 24 redraws the current type's adapter. Code 22 restores the layout items saved by
     * TvLayoutHelper. Both codes are checked independently.
     */
    fun handleActionCode(actionCode: Int) {
        if (actionCode == 24) {
            if (vendorListType.equals("iab", true)) {
                iabAdapter?.notifyDataSetChanged()
            }
            if (vendorListType.equals("google", true)) {
                googleAdapter?.notifyDataSetChanged()
            }
        }
        if (actionCode == 22) {
            TvLayoutHelper.restoreLayout(TvLayoutHelper.layoutItems)
        }
    }

    /**
     * The argument must be a HashMap at runtime, because of the cast. The map object itself
     * becomes purposeMap. Only the iab adapter is updated, after which the first matching vendor
     * is opened; a JSONException there is logged.
     */
    fun applyPurposeFilter(updatedPurposes: Map<String, String>) {
        val updatedMap = updatedPurposes as HashMap<String, String>
        hasPurposeFilter = updatedMap.isNotEmpty()
        purposeMap = updatedMap
        uiProperties?.let { uiProps ->
            val filterBtnProps = uiProps.getConfirmMyChoiceProperty()
            if (filterBtnProps != null) {
                // Restyles the filter icon as unfocused, so the new active or inactive state shows
                // at once.
                applyFocusStyle(false, vlFilter, filterBtnProps)
            }
        }
        iabAdapter?.setFilterApplied(updatedMap.isNotEmpty())
        iabAdapter?.setPurposeMap(updatedMap)
        iabAdapter?.filterVendors()
        iabAdapter?.refreshVendors()
        iabAdapter?.notifyDataSetChanged()
        vlFilter.isSelected = isFilterActive(vlFilter)
        try {
            selectFirstVendor()
        } catch (e: JSONException) {
            OTLogger.logError(
                "TVVendorList",
                "error while setting first vendor detail,err $e"
            )
        }
    }

    /**
     * Makes the back icon a clickable accessibility target whose click closes the sheet. Its
     * importance is set on a later UI-thread pass through post.
     */
    fun setupBackButtonAccessibility() {
        vlBack.post {
            vlBack.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }

        vlBack.contentDescription = uiProperties?.backButtonProperty?.getContentDescription()

        vlBack.accessibilityDelegate = object : View.AccessibilityDelegate() {
            override fun onInitializeAccessibilityNodeInfo(
                host: View,
                info: AccessibilityNodeInfo
            ) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                info.addAction(AccessibilityNodeInfo.ACTION_CLICK)
            }

            override fun performAccessibilityAction(
                host: View,
                action: Int,
                args: Bundle?
            ): Boolean {
                // The icon is removed from accessibility before dismissing so it is not announced
                // while the sheet closes. Other actions go to the default handling.
                if (action == AccessibilityNodeInfo.ACTION_CLICK) {
                    vlBack.importantForAccessibility =
                        View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    dismiss()
                    return true
                }
                return super.performAccessibilityAction(host, action, args)
            }
        }
    }

    companion object {
        /**
         * Row index used for the first vendor and as the adapter's selected row after every filter
         * change.
         */
        const val DEFAULT_POSITION = 0
    }
}
