/*
 * Shows a quick sign-in screen whose title, subtitle, info box and button text depend on the
 * backend given to newInstance, and where %s in the text becomes the configured team display name.
 * onViewCreated loads the theme text color, branding color, string reader and localization map
 * before calling setViews, because every setter reads that state. autoTeamLogin then starts
 * ModernAccountsLoginActivity at once when the config enables it. The sign-in button starts the
 * same activity, passing the backend and a start flag as extras. Links in the info body are routed
 * to the SDK web view helper instead of default link handling.
 */
package com.dranotix.presencesdk.login

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.core.graphics.ColorUtils
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import com.dranotix.presencesdk.PresenceSDK
import com.dranotix.presencesdk.R
import com.dranotix.presencesdk.localization.LocalizationFacade
import com.dranotix.presencesdk.localization.LocalizationMap
import com.dranotix.presencesdk.localization.WildCardReplacer
import com.dranotix.presencesdk.util.PresenceSdkBrandingColor
import com.dranotix.presencesdk.util.PresenceSdkThemeUtil
import com.dranotix.presencesdk.util.StringReader
import com.dranotix.presencesdk.util.TmxWebUriHelper

internal class QuickModernAccountsLoginFragment : Fragment() {

    companion object {
        /**
         * The backend goes into the arguments bundle under BACKEND_TYPE, so the framework keeps it
         * when it re-creates the fragment; getBackend reads it back.
         */
        fun newInstance(backend: TMLoginApi.BackendName): QuickModernAccountsLoginFragment = QuickModernAccountsLoginFragment().apply {
            val args = Bundle()
            args.putSerializable(BACKEND_TYPE, backend)
            arguments = args
        }
    }
    private val wildCardReplacer = WildCardReplacer()
    /**
     * Both colors stay 0 until onViewCreated assigns them, so the setters that use them must only
     * run after that point.
     */
    private var textColor = 0
    private var brandingColor = 0
    /**
     * These are lateinit, so reading either one before onViewCreated assigns it throws.
     */
    private lateinit var stringReader: StringReader
    private lateinit var localizationMap: LocalizationMap

    override fun onCreateView(inflater:LayoutInflater,container:ViewGroup?,savedInstanceState:Bundle?): View? {
        return inflater.inflate(R.layout.presence_sdk_quick_modern_accounts_activity,container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val theme = PresenceSdkThemeUtil.getTheme(requireContext())
        textColor = theme.color
        brandingColor = PresenceSdkBrandingColor.getBrandingColor(context)
        stringReader = StringReader(requireContext())
        localizationMap = LocalizationFacade(requireContext()).buildLocalization()
        setViews()
        // Runs after setViews, so the screen is already filled in even when auto-login leaves it
        // at once.
        autoTeamLogin()
    }

    private fun getBackend(): TMLoginApi.BackendName {
        // A missing or wrongly typed argument falls back to HOST, so every host-or-team branch
        // treats absent arguments as host.
        return arguments?.getSerializable(BACKEND_TYPE) as? TMLoginApi.BackendName ?: TMLoginApi.BackendName.HOST
    }

    private fun autoTeamLogin() {
        val configManager = ConfigManager.getInstance(requireContext())
        if (configManager.autoQuickLogin) {
            goToModernAccountsActivity()
        }
    }

    /**
     * Each setter looks its views up again through requireView, so this must run only while the
     * fragment's view exists.
     */
    private fun setViews() {
        setTitle()
        setSubtitleText()
        setBackgroundColor()
        setBoxBackgroundColor()
        setInfoTitle()
        setInfoBody()
        setPoweredByTextColor()
        setVersion()
        setButton()
    }

    private fun setTitle() {
        // The resource string read here is used as a key into localizationMap, not as the shown
        // text.
        val key = getTitleString()
        val value = localizationMap.getString(key)
        requireView().findViewById<TextView>(R.id.presence_sdk_tv_title_ql).text = value
        requireView().findViewById<TextView>(R.id.presence_sdk_tv_title_ql).setTextColor(textColor)
    }

    private fun getTitleString(): String {
        // Only HOST picks the host string; any other backend value gets the team string, and the
        // other getters below branch the same way.
        return if (getBackend() == TMLoginApi.BackendName.HOST) {
            stringReader.read(R.string.host_quick_launch_title)
        } else {
            stringReader.read(R.string.team_quick_launch_title)
        }
    }

    private fun setSubtitleText() {
        val key = getSubtitleString()
        val value = localizationMap.getString(key)
        // The subtitle gets the team name substituted, while the title is shown exactly as it
        // comes from the map.
        requireView().findViewById<TextView>(R.id.presence_sdk_tv_subtitle_ql)
            .text = getStringWithTeamName(value)
        requireView().findViewById<TextView>(R.id.presence_sdk_tv_subtitle_ql).setTextColor(textColor)
    }

    private fun getSubtitleString(): String {
        return if (getBackend() == TMLoginApi.BackendName.HOST) {
            stringReader.read(R.string.host_quick_launch_subtitle)
        } else {
            stringReader.read(R.string.team_quick_launch_subtitle)
        }
    }

    private fun setBackgroundColor() {
        requireView().findViewById<ConstraintLayout>(R.id.presence_sdk_parent_ql)
            .setBackgroundColor(brandingColor)
    }

    private fun setBoxBackgroundColor() {
        val messageContainer = requireView().findViewById<LinearLayout>(R.id.presence_sdk_custom_msg_ql)
        // Assumes the container's background in the layout is a GradientDrawable; any other
        // drawable type makes this cast throw.
        val background = messageContainer.background as GradientDrawable
        // A black branding color would make the border invisible, so a gray one is used instead
        val strokeColor =
            if (brandingColor == 0xFF000000.toInt() || brandingColor == ContextCompat.getColor(
                    requireContext(), R.color.presence_sdk_black_pearl)
            ) {
                0xFF404040.toInt()
            } else {
                brandingColor
            }
        // One dp is converted to pixels and truncated, so a density of 1.5 gives a 1 px stroke and
        // a density of 2 gives 2 px.
        background.setStroke(dpToPx(1f).toInt(), strokeColor)
        // Blends 75% toward transparent black, keeping a quarter of every channel including alpha;
        // opaque red 0xFFFF0000 becomes 0x3F3F0000.
        val semitransparentBrandingColor = ColorUtils.blendARGB(brandingColor, 0x00000000, 0.75f)
        background.setColor(semitransparentBrandingColor)
    }

    private fun setInfoTitle() {
        val key = getInfoTitleString()
        val value = localizationMap.getString(key)
        requireView().findViewById<TextView>(R.id.presence_sdk_info_title_ql).text =
            getStringWithTeamName(value)
        requireView().findViewById<TextView>(R.id.presence_sdk_info_title_ql).setTextColor(textColor)
    }

    private fun getInfoTitleString(): String {
        return if (getBackend() == TMLoginApi.BackendName.HOST) {
            stringReader.read(R.string.host_quick_launch_info_title)
        } else {
            stringReader.read(R.string.team_quick_launch_info_title)
        }
    }

    private fun setInfoBody() {
        val key = getInfoBodyString()
        val value = localizationMap.getString(key)
        // A blank localized body hides the whole message container instead of showing an empty
        // box.
        if (value.isBlank()) {
            requireView().findViewById<LinearLayout>(R.id.presence_sdk_custom_msg_ql).visibility =
                View.GONE
            return
        }
        // The team name is substituted before HTML parsing, so any markup inside the name is
        // parsed along with the rest.
        val text = HtmlCompat.fromHtml(getStringWithTeamName(value), HtmlCompat.FROM_HTML_MODE_LEGACY)
        requireView().findViewById<TextView>(R.id.presence_sdk_info_body_ql).text = text
        // Must run after the text is set, because handleUrlClicks rewrites the spans of whatever
        // text the view holds at that moment.
        requireView().findViewById<TextView>(R.id.presence_sdk_info_body_ql).handleUrlClicks { url ->
            TmxWebUriHelper.openWebUriWebView(requireActivity(), url)
        }
        requireView().findViewById<TextView>(R.id.presence_sdk_info_body_ql).setTextColor(textColor)
        requireView().findViewById<TextView>(R.id.presence_sdk_info_body_ql).setLinkTextColor(Color.WHITE)
    }

    private fun getInfoBodyString(): String {
        return if (getBackend() == TMLoginApi.BackendName.HOST) {
            stringReader.read(R.string.host_quick_launch_info_body)
        } else {
            stringReader.read(R.string.team_quick_launch_info_body)
        }
    }

    private fun setPoweredByTextColor() {
        requireView().findViewById<TextView>(R.id.presence_sdk_version_powered_by_ql)
            .setTextColor(textColor)
    }

    @SuppressLint("SetTextI18n")
    private fun setVersion() {
        // Shows the SDK version number with a "v" prefix; the lint warning is suppressed because
        // this text is built in code rather than taken from a resource.
        requireView().findViewById<TextView>(R.id.presence_sdk_version_ql).text =
            "v${PresenceSDK.getPresenceSDK(requireContext()).versionNumber}"
        requireView().findViewById<TextView>(R.id.presence_sdk_version_ql).setTextColor(textColor)
    }

    private fun setButton() {
        val teamName = getTeamName()
        val button = requireView().findViewById<Button>(R.id.presence_sdk_btn_sign_in_ql)
        // Here the team name is inserted as a format argument of the resource string, not through
        // WildCardReplacer.
        button.text = getString(R.string.presence_sdk_sign_in_team_button_modern_accounts, teamName)
        setButtonColor()
        // Tapping the button takes the same path as auto-login.
        requireView().findViewById<Button>(R.id.presence_sdk_btn_sign_in_ql).setOnClickListener {
            goToModernAccountsActivity()
        }
    }

    private fun setButtonColor() {
        val buttonColor = PresenceSdkBrandingColor.getTicketColor(requireContext())
        val button = requireView().findViewById<Button>(R.id.presence_sdk_btn_sign_in_ql)
        button.setTextColor(textColor)
        // If the drawable cannot be loaded, states is null, the filter is skipped and the button
        // ends up with no background.
        val states = ContextCompat.getDrawable(requireContext(), R.drawable.presence_sdk_action_buttons_events_selector)
        // SRC_IN keeps the drawable's alpha shape and replaces its colors with the ticket color.
        states?.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(buttonColor,
            BlendModeCompat.SRC_IN)
        button.background = states
    }

    private fun getTeamName(): String {
        val configManager = ConfigManager.getInstance(requireContext())
        // The name is read from ConfigManager on every call, so each text that contains %s asks
        // for it again.
        return configManager.teamDisplayName
    }

    private fun getStringWithTeamName(string: String):String{
        return wildCardReplacer.replace(string,getTeamName())
    }

    private fun goToModernAccountsActivity() {
        val intent = Intent(requireActivity(), ModernAccountsLoginActivity::class.java)
        intent.putExtra("start_modern_accounts", true)
        // The backend enum is put into the intent as a Serializable extra.
        intent.putExtra("backend", getBackend())
        startActivity(intent)
    }

    private fun dpToPx(dp: Float): Float {
        // Multiplies dp by the display density, for example 1 dp becomes 3 px at a density of 3.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            resources.displayMetrics
        )
    }

}
