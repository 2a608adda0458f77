/*
 * Compound action bar that inflates its button layout into itself and forwards send, sell,
 * experience and more-options taps to a TmxTicketsPagerContract.Presenter. Construction only
 * inflates. setViews must run before any other method, because it assigns every lateinit view
 * field, and earlier calls throw UninitializedPropertyAccessException. After that, the setters
 * toggle loading spinners, enabled state and visibility of individual actions. The buttons carry a
 * branding-colour tint that dims when they are disabled.
 */
package com.dranotix.presencesdk.event_tickets

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar

import com.google.android.material.button.MaterialButton
import com.dranotix.presencesdk.R
import com.dranotix.presencesdk.util.CommonUtils
import com.dranotix.presencesdk.util.PresenceSdkBrandingColor
import com.dranotix.presencesdk.util.PresenceSdkThemeUtil
import com.dranotix.presencesdk.util.TypeFaceUtil

internal class ModuleSendSellButtons : LinearLayout {
    private lateinit var flSellTicketsWrapper: FrameLayout
    private lateinit var flExperienceWrapper: FrameLayout
    private lateinit var flMoreOptionsWrapper: FrameLayout
    private lateinit var btnSendTickets :MaterialButton
    private lateinit var btnSellTickets : MaterialButton
    private lateinit var btnExperience : MaterialButton
    private lateinit var btnMoreOptions: MaterialButton
    private lateinit var btnSendProgress : ProgressBar
    private lateinit var btnSellProgress : ProgressBar

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        init()
    }

    /**
     * Passing this as the root attaches the inflated children directly to this LinearLayout, so
     * findViewById in setViews can find them.
     */
    fun init() {
        inflate(context, R.layout.presence_sdk_action_buttons_events, this)
    }

    /**
     * Calling this again finds the same views and replaces each click listener, so every button
     * stays bound to the latest presenter.
     */
    fun setViews(presenter: TmxTicketsPagerContract.Presenter) {
        btnSendTickets = findViewById(R.id.presence_sdk_btn_send_tickets)
        btnSendTickets.setOnClickListener { presenter.startTransfer() }
        btnSendProgress = findViewById(R.id.presence_sdk_btn_send_progress)

        flSellTicketsWrapper = findViewById(R.id.presence_sdk_fl_sell_tickets_wrapper)
        btnSellTickets = findViewById(R.id.presence_sdk_btn_sell_tickets)
        btnSellTickets.setOnClickListener { presenter.startResale() }
        btnSellProgress = findViewById(R.id.presence_sdk_btn_sell_progress)

        flExperienceWrapper = findViewById(R.id.presence_sdk_fl_experience_wrapper)
        btnExperience = findViewById(R.id.presence_sdk_btn_experience)
        btnExperience.setOnClickListener { presenter.experienceBtnClick() }

        flMoreOptionsWrapper = findViewById(R.id.presence_sdk_fl_more_options_wrapper)
        btnMoreOptions = findViewById(R.id.presence_sdk_btn_more_options)
        btnMoreOptions.setOnClickListener { presenter.onMoreOptionsTapped() }

        // The theme covers all four buttons, but the typeface list below holds only sell, send and
        // experience, so TypeFaceUtil leaves more options unchanged.
        setButtonTheme(btnSendTickets, btnSellTickets, btnExperience, btnMoreOptions)
        tintProgressIndicators()
        val btns = mutableListOf<View>()
        btns.add(btnSellTickets)
        btns.add(btnSendTickets)
        btns.add(btnExperience)
        TypeFaceUtil.setTypeFace(btns)
    }

    /**
     * While loading, the label is blanked so the spinner is the only visible content. Clearing the
     * flag restores the send label from resources and removes the spinner from layout with GONE.
     */
    fun setTransferButtonProgress(isLoading: Boolean){
        if(isLoading){
            btnSendTickets.text = ""
        }else{
            btnSendTickets.setText(R.string.presence_sdk_send_tickets)
        }
        btnSendProgress.visibility = if(isLoading) View.VISIBLE else View.GONE
    }

    /**
     * Follows the transfer pattern, using the sell label and the sell spinner.
     */
    fun setResaleButtonProgress(isLoading: Boolean){
        if(isLoading){
            btnSellTickets.text = ""
        }else{
            btnSellTickets.setText(R.string.presence_sdk_sell_tickets)
        }
        btnSellProgress.visibility = if(isLoading) View.VISIBLE else View.GONE
    }

    /**
     * Enabled state also picks the tint: the list from setButtonTheme gives the full branding
     * colour when enabled and the half-alpha colour when disabled.
     */
    fun setSendTicketsState(enabled : Boolean){
        btnSendTickets.isEnabled = enabled
    }

    fun setSellButtonState(enabled : Boolean){
        btnSellTickets.isEnabled = enabled
    }

    fun setExperienceButtonState(enabled : Boolean){
        btnExperience.isEnabled = enabled
    }

    fun setMoreOptionsButtonState(enabled : Boolean){
        btnMoreOptions.isEnabled = enabled
    }

    /**
     * Visibility is set on the wrapping FrameLayout rather than on the button, so GONE removes the
     * whole wrapper from the row's layout.
     */
    fun displaySellActionButton(display : Boolean) {
        flSellTicketsWrapper.visibility = if(display) View.VISIBLE else View.GONE
    }

    fun displayExperienceActionButton(display : Boolean) {
        flExperienceWrapper.visibility = if(display) View.VISIBLE else View.GONE
    }

    fun displayMoreOptionsButton(display : Boolean) {
        flMoreOptionsWrapper.visibility = if(display) View.VISIBLE else View.GONE
    }

    /**
     * Writes the button's x and y screen coordinates into the first two slots, so the caller must
     * pass an array of at least two ints.
     */
    fun getSendBtnLocationOnScreen(screenPos :  IntArray){
        btnSendTickets.getLocationOnScreen(screenPos)
    }

    fun getSendTicketsButton(): Button {return btnSendTickets}

    /**
     * set personalized theme to buttons
     */
    private fun setButtonTheme(vararg buttons: Button) {
        val buttonColor = PresenceSdkBrandingColor.getBrandingColor(context)
        val theme = PresenceSdkThemeUtil.getTheme(context)
        val textColor = theme.color
        val alphaColor = CommonUtils.getColorWithAlpha(buttonColor, 0.5f)
        // The negated attribute matches the disabled state. ColorStateList uses the first matching
        // row, so states[i] takes colors[i].
        val states = arrayOf(
            intArrayOf(android.R.attr.state_enabled), intArrayOf(-android.R.attr.state_enabled)
        )
        val colors = intArrayOf(buttonColor, alphaColor)
        val myList = ColorStateList(states, colors)
        for (button in buttons) {
            button.backgroundTintList = myList
            button.setTextColor(textColor)
        }
    }

    private fun tintProgressIndicators(){
        val theme = PresenceSdkThemeUtil.getTheme(context)
        val themeColor = theme.color
        // The spinners take the theme colour, which is the same value setButtonTheme uses for
        // button text.
        btnSendProgress.progressTintList = ColorStateList.valueOf(themeColor)
        btnSellProgress.progressTintList = ColorStateList.valueOf(themeColor)

    }
}
