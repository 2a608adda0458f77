/*
 * A fragment that shows one status screen for ticket and event errors and third-party delivery
 * states. It reads a NotificationInfoState and delivery flags from its argument bundle and sets an
 * icon, a message, detail text and a retry button for that state. On the tickets screen,
 * onCreateView replaces the action bar with a custom title and back button. The third-party cases
 * in onViewCreated later write into that title view and read the mobile-transfer flag that was
 * stored at the same point. Detail links are collected as link text mapped to a target and turned
 * into clickable spans by modifySpannableString. The retry button passes the current state to a
 * RetryCallback set by the host.
 */
package com.dranotix.presencesdk.common;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dranotix.presencesdk.PresenceSDK;
import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.eventlist.AccountSwitchPresenter;
import com.dranotix.presencesdk.login.ConfigManager;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.config.TMLoginConfiguration;
import com.dranotix.presencesdk.util.CommonUtils;
import com.dranotix.presencesdk.util.CountryHelper;
import com.dranotix.presencesdk.util.Log;
import com.dranotix.presencesdk.util.PresenceSdkThemeUtil;
import com.dranotix.presencesdk.util.TypeFaceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * TmxNotificationInfoView
 * This class is to display the notification info like Error and Third Party ticket.
 */

public class TmxNotificationInfoView extends Fragment {
    /**
     * Values for the ERROR_TYPE argument. onCreateView compares against the tickets and dual-login
     * values to pick the action bar and account-switch behaviour.
     */
    public static final String ERROR_EVENT_LIST = "event_list_error";
    public static final String ERROR_TICKETS_LIST = "tickets_list_error";
    public static final String ERROR_DUAL_LOGIN = "dual_login_error";
    /**
     * Bundle key for one of the ERROR_* strings. A missing key reads as "", which matches neither
     * value.
     */
    public static final String ERROR_TYPE = "error_type_key";
    /**
     * Bundle key for a serialized NotificationInfoState. Both onCreateView and onViewCreated read
     * it.
     */
    public static final String NOTIFICATION_INFO_STATE = "notification_info_state_key";
    public static final String NOTIFICATION_INFO_TITLE_TEXT = "notification_info_title_text";
    public static final String NOTIFICATION_INFO_IMAGE = "notification_info_custom_image";
    public static final String NOTIFICATION_INFO_MESSAGE_TEXT = "notification_info_message_text";
    public static final String NOTIFICATION_INFO_DETAILS_TEXT = "notification_info_details_text";
    public static final String NOTIFICATION_INFO_DETAILS_LINKS = "notification_info_details_links";
    public static final String NOTIFICATION_INFO_DETAILS_URLS = "notification_info_details_urls";
    /**
     * Third-party delivery flags. Each defaults to false when absent and selects a branch inside
     * the three third-party states.
     */
    public static final String NOTIFICATION_INFO_3PE_IS_FLASH_SEAT = "notification_info_3pe_is_flash_seat";
    public static final String NOTIFICATION_INFO_3PE_IS_UPS = "notification_info_3pe_is_ups";
    public static final String NOTIFICATION_INFO_3PE_IS_MOBILE_TRANSFER = "notification_info_3pe_is_mobile_transfer";
    /**
     * The tracking number defaults to "-" and the URL to "". An empty URL produces no link,
     * because it starts with none of the link prefixes.
     */
    public static final String NOTIFICATION_INFO_3PE_UPS_TRACKING_NUMBER = "notification_info_3pe_ups_tracking_number";
    public static final String NOTIFICATION_INFO_3PE_UPS_TRACKING_URL = "notification_info_3pe_ups_tracking_url";
    /**
     * Passed to CountryHelper by isCountryMatches to pick the Canadian or default help page.
     */
    public static final String NOTIFICATION_INFO_IS_HOST = "notification_info_is_host";

    /**
     * modifySpannableString uses these prefixes to choose how a link target is handled. An "app:"
     * value carries a package id after the prefix.
     */
    private static final String LINK_PREFIX_APP = "app:";
    private static final String LINK_PREFIX_HTTP = "http:";
    private static final String LINK_PREFIX_HTTPS = "https:";
    /**
     * Loop condition for stripping anchor tags from the mobile-transfer detail text.
     */
    private static final String LINK_TAG_PREFIX  = "<a";

    /**
     * Screen states that onViewCreated switches on. UNKNOWN has no case, so the layout defaults
     * stay in place. The three DUAL_LOGIN states share one display.
     */
    public enum NotificationInfoState {
        OFFLINE_ERROR,
        ZERO_TICKETS_ERROR,
        GENERIC_ERROR,
        VOIDED_ORDER_ERROR,
        PAST_EVENT_EMPTY_TICKET,
        RESALE_LIST_PRICE_INFO,
        DUAL_LOGIN_ERROR_FATAL,
        DUAL_LOGIN_ERROR_APIGEE,
        DUAL_LOGIN_ERROR_JS,
        THIRD_PARTY_TICKET_STATE_COMPLETED,
        THIRD_PARTY_TICKET_STATE_CONFIRMED,
        THIRD_PARTY_TICKET_STATE_TICKET_NOTIFICATION,
        UNKNOWN
    }

    /**
     * Creates instance of {@link TmxNotificationInfoView}<br/>
     * <p>
     *
     * @param args arguments for {@link TmxNotificationInfoView}. see parameter availability {@link com.dranotix.presencesdk.common.TmxNotificationInfoView}
     */
    public static TmxNotificationInfoView newInstance(Bundle args) {
        // With null args no arguments are set. onViewCreated then fills nothing, and onCreateView
        // treats the screen as neither tickets nor dual-login.
        TmxNotificationInfoView fragment = new TmxNotificationInfoView();
        if (args != null)
            fragment.setArguments(args);
        return fragment;
    }

    /**
     * Log tag, also used when the back button finds no activity.
     */
    private static final String TAG = TmxNotificationInfoView.class.getSimpleName();
    /**
     * Views bound in onCreateView and filled per state in onViewCreated.
     */
    private AppCompatImageView mIvErrorState;
    private AppCompatTextView mTvErrorMessage;
    private AppCompatTextView mTvErrorDetails;
    private AppCompatButton mBtnRetry;
    private ProgressBar mRetryProgress;

    /**
     * Starts as UNKNOWN. It is overwritten from the arguments, becoming null when the key is
     * absent, and is the value handed to onRetry.
     */
    NotificationInfoState mNotificationInfoState = NotificationInfoState.UNKNOWN;

    /**
     * Text widgets that get the SDK typeface in onCreateView.
     */
    List<View> widgetsToSetFont = new ArrayList<>();
    /**
     * Title view of the custom action bar. It is assigned only when the tickets-screen branch
     * finds an action bar.
     */
    private TextView titleView;
    /**
     * Shows or hides the account-switch area of the inflated view, depending on host and screen
     * type.
     */
    private AccountSwitchPresenter accountSwitchPresenter;
    /**
     * Read from the arguments only in the tickets-screen branch of onCreateView, otherwise it
     * stays false. onViewCreated uses it to choose the mobile-transfer branches.
     */
    private boolean mIsMobileTransfer = false;

    /**
     * While null, a retry click does nothing and the button stays visible.
     */
    @Nullable
    private RetryCallback mRetryCallback;

    /**
     * Implemented by the host to reload after the user presses retry.
     */
    public interface RetryCallback {
        /**
         * @param errorStage - the notification info state shown when retry was pressed
         */
        void onRetry(NotificationInfoState errorStage);
    }

    /**
     * Provide a Retry Callback to the View<br>
     *
     * @param retryCallback {@link TmxNotificationInfoView.RetryCallback}
     */
    public void setRetryCallback(RetryCallback retryCallback) {
        // The click listener reads this field at click time, so the callback can be set before or
        // after the view exists.
        mRetryCallback = retryCallback;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching. The fragment returns the view and the framework attaches it.
        View view = inflater.inflate(R.layout.presence_sdk_fragment_error_view, container, false);
        mIvErrorState = view.findViewById(R.id.presence_sdk_iv_error_state);
        mTvErrorMessage = view.findViewById(R.id.presence_sdk_tv_error_message);
        mTvErrorDetails = view.findViewById(R.id.presence_sdk_tv_error_details);
        mBtnRetry = view.findViewById(R.id.presence_sdk_btn_retry);
        mRetryProgress = view.findViewById(R.id.presence_sdk_retry_progress);
        // Applies the typeface to the message, details and retry button in one call.
        widgetsToSetFont.add(mTvErrorDetails);
        widgetsToSetFont.add(mTvErrorMessage);
        widgetsToSetFont.add(mBtnRetry);
        TypeFaceUtil.setTypeFace(widgetsToSetFont);

        Bundle args = getArguments();
        // A missing bundle or error type gives false. The "" default keeps equals from running on
        // null.
        boolean isTicketsScreen = (args != null && args.getString(ERROR_TYPE, "")
                .equals(ERROR_TICKETS_LIST));

        boolean isDualLoginScreen = (args != null && args.getString(ERROR_TYPE, "")
                .equals(ERROR_DUAL_LOGIN));

        // A fresh presenter is made each time the view is created, bound to the current activity.
        accountSwitchPresenter = new AccountSwitchPresenter(getActivity());

        // The account switch is shown only when checkIfTmApp is false, the screen is neither
        // tickets nor dual-login, and the host environment is not UK. Otherwise it is hidden.
        if (!CommonUtils.checkIfTmApp(getContext()) && !isTicketsScreen && !isDualLoginScreen
                && ConfigManager.getInstance(getActivity()).getHostEnvironment() != PresenceSDK.HostEnvironment.UK) {

            accountSwitchPresenter.takeView(view);
        } else {
            accountSwitchPresenter.hideView(view);
        }

        // The tickets screen swaps in a custom action bar layout with its own title and back
        // button.
        if (isTicketsScreen) {
            // Assumes the host is an AppCompatActivity. Any other activity type fails this cast.
            ActionBar ab = (((AppCompatActivity) getActivity()).getSupportActionBar());
            if (ab == null) {
                Log.e(TAG, "NO action bar to set ExperienceSDK functions button");
            } else {
                // Setting the display options to DISPLAY_SHOW_CUSTOM alone clears the other flags,
                // so only the custom view is shown.
                ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
                ab.setDisplayShowCustomEnabled(true);
                ab.setCustomView(R.layout.presence_sdk_tickets_action_bar);
                View toolbarView = ab.getCustomView();
                titleView = toolbarView.findViewById(R.id.presence_sdk_actionbar_title);

                // One theme colour is used for both the title text and the back icon tint, so they
                // match.
                int textThemeColor = PresenceSdkThemeUtil.getTheme(getContext()).getColor();
                titleView.setTextColor(textThemeColor);
                if (getActivity() != null && getArguments() != null) {
                    // The state is read here because the back icon depends on it, and
                    // onViewCreated runs after this method.
                    mNotificationInfoState = (NotificationInfoState) getArguments().getSerializable(NOTIFICATION_INFO_STATE);
                    mIsMobileTransfer = getArguments().getBoolean(NOTIFICATION_INFO_3PE_IS_MOBILE_TRANSFER, false);
                }

                // True for the three THIRD_PARTY_* states, which get a cancel icon instead of a
                // back arrow.
                boolean isThirdPartyView = NotificationInfoState.THIRD_PARTY_TICKET_STATE_COMPLETED.equals(mNotificationInfoState)
                        || NotificationInfoState.THIRD_PARTY_TICKET_STATE_CONFIRMED.equals(mNotificationInfoState)
                        || NotificationInfoState.THIRD_PARTY_TICKET_STATE_TICKET_NOTIFICATION.equals(mNotificationInfoState);

                ImageView backButton = toolbarView.findViewById(R.id.presence_sdk_action_bar_back);
                Drawable backIcon;
                // Third-party screens use the cancel icon, except mobile transfer, which keeps the
                // back arrow like the other screens.
                if (isThirdPartyView && !mIsMobileTransfer) {
                    backIcon = ContextCompat.getDrawable(getActivity(), R.drawable.presence_sdk_ic_cancel_white);
                } else {
                    backIcon = ContextCompat.getDrawable(getActivity(), R.drawable.presence_sdk_ic_arrow_back);
                }

                // getDrawable may return null. Tinting is skipped then, and setImageDrawable(null)
                // leaves the button without an image.
                if(backIcon != null) {
                    DrawableCompat.setTint(backIcon, textThemeColor);
                }
                backButton.setImageDrawable(backIcon);
                // The back button pops one fragment when the back stack holds more than one entry,
                // otherwise it finishes the activity. For example, a count of 2 pops one entry,
                // while 0 or 1 closes the activity.
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getActivity() == null) {
                            Log.d(TAG, "Failed to get activity object.");
                            return;
                        }

                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        if (fm != null && fm.getBackStackEntryCount() > 1) {
                            fm.popBackStack();
                        } else {
                            if (getActivity() != null){
                                getActivity().finish();
                            }
                        }
                    }
                });
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without an activity or arguments no widget is changed, but the retry listener below is
        // still attached.
        if (getActivity() != null && getArguments() != null) {
            mNotificationInfoState = (NotificationInfoState) getArguments().getSerializable(NOTIFICATION_INFO_STATE);
            // Each entry maps a link text that appears in the details to its target URL or "app:"
            // link. It is a HashMap, so links are applied in no fixed order.
            Map<String, String> linkUrlPairs = new HashMap<>();
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();

            // A null state, from a missing key, skips the switch. UNKNOWN has no case and also
            // changes nothing.
            if (mNotificationInfoState != null) {
                switch (mNotificationInfoState) {
                    // Offline and generic errors only relabel the retry button and leave its
                    // visibility to the layout.
                    case OFFLINE_ERROR:
                        mIvErrorState.setImageResource(R.drawable.presence_sdk_connection_error_icon);
                        mTvErrorMessage.setText(R.string.presence_sdk_tmx_error_view_offline_error);
                        mBtnRetry.setText(R.string.presence_sdk_tmx_error_view_button_try_again);
                        break;
                    // Refresh button and detail text are made visible explicitly for the
                    // zero-tickets state.
                    case ZERO_TICKETS_ERROR:
                        mIvErrorState.setImageResource(R.drawable.presence_sdk_icon_find);
                        mTvErrorMessage.setText(getZeroTicketsText());
                        mBtnRetry.setText(R.string.presence_sdk_tmx_error_view_button_refresh);
                        mBtnRetry.setVisibility(View.VISIBLE);
                        mTvErrorDetails.setText(R.string.presence_sdk_tmx_error_view_zero_tickets_detail);
                        mTvErrorDetails.setVisibility(View.VISIBLE);
                        break;
                    case GENERIC_ERROR:
                        mIvErrorState.setImageResource(R.drawable.presence_sdk_icon_something_wrong);
                        mTvErrorMessage.setText(R.string.presence_sdk_tmx_error_view_generic_error);
                        mBtnRetry.setText(R.string.presence_sdk_tmx_error_view_button_try_again);
                        break;
                    // Voided orders and past events hide the retry button, since there is nothing
                    // to reload.
                    case VOIDED_ORDER_ERROR:
                        mIvErrorState.setImageResource(R.drawable.presence_sdk_icon_voided_tickets);
                        mTvErrorMessage.setText(R.string.presence_sdk_tmx_error_view_voided_order_error);
                        mBtnRetry.setVisibility(View.GONE);
                        break;
                    case PAST_EVENT_EMPTY_TICKET:
                        mIvErrorState.setImageResource(R.drawable.presence_sdk_icon_voided_tickets);
                        mTvErrorMessage.setText(R.string.presence_sdk_tmx_error_view_past_event_empty_tickets);
                        mBtnRetry.setVisibility(View.GONE);
                        break;
                    case THIRD_PARTY_TICKET_STATE_COMPLETED:
                        // Defaults used when the delivery extras are absent.
                        String trackingNumber = getArguments().getString(NOTIFICATION_INFO_3PE_UPS_TRACKING_NUMBER, "-");
                        String trackingUrl = getArguments().getString(NOTIFICATION_INFO_3PE_UPS_TRACKING_URL, "");
                        boolean isFlashSeat = getArguments().getBoolean(NOTIFICATION_INFO_3PE_IS_FLASH_SEAT, false);
                        boolean isUPS = getArguments().getBoolean(NOTIFICATION_INFO_3PE_IS_UPS, false);
                        // -1 marks "no title". The mobile-transfer branch leaves it unset, so the
                        // title is cleared further down.
                        int titleText = -1;
                        int errorMessageText;
                        // For UPS, the tracking number inside the message becomes a link to the
                        // tracking URL. With the default "" URL the number stays plain text.
                        if (isUPS) {
                            titleText = R.string.presence_sdk_tracking_info;
                            errorMessageText = R.string.presence_sdk_tracking_information;

                            String messageWholeText = getString(R.string.presence_sdk_third_party_ticket_notification_ups_complete_text, trackingNumber);
                            spannableStringBuilder.append(messageWholeText);
                            linkUrlPairs.put(trackingNumber, trackingUrl);
                            modifySpannableString(spannableStringBuilder, linkUrlPairs);

                        } else if (isFlashSeat) {
                            titleText = R.string.presence_sdk_more_info;
                            errorMessageText = R.string.presence_sdk_third_party_ticket_notification_flash_seats_complete_message;

                            String messageLink1 = getString(R.string.presence_sdk_third_party_ticket_notification_flash_seats_complete_link1);
                            String messageLink2 = getString(R.string.presence_sdk_third_party_ticket_notification_flash_seats_complete_link2);
                            String messageWholeText = getString(
                                    R.string.presence_sdk_third_party_ticket_notification_flash_seats_complete_text, messageLink1, messageLink2);

                            spannableStringBuilder.append(messageWholeText);

                            boolean isHost = getArguments().getBoolean(NOTIFICATION_INFO_IS_HOST, false);
                            String url1 = LINK_PREFIX_APP + "com.flashseats.v2";
                            // isCountryMatches picks the Canadian help page when the country
                            // resolves to CA, otherwise the default page.
                            String url2 = isCountryMatches("CA", isHost)? "https://help.vendor-ca.example/s/article/resale?language=FR" : "https://help.vendor.example/s/article/resale";
                            // Underscores in the locale become hyphens, so a default locale of
                            // en_US appends "lang=en-US", joined with "&" when a query exists.
                            url2 = url2 + (url2.contains("?") ? "&" : "?") + "lang=" + Locale.getDefault().toString().replace("_", "-");
                            linkUrlPairs.put(messageLink1, url1);
                            linkUrlPairs.put(messageLink2, url2);
                            modifySpannableString(spannableStringBuilder, linkUrlPairs);

                        } else if (mIsMobileTransfer) {
                            String messageWholeText = getArguments().getString(NOTIFICATION_INFO_DETAILS_TEXT, "");
                            errorMessageText = R.string.presence_sdk_third_party_mobile_transfer_ticket_completed_more_info_title;
                            TmxNotificationInfoViewHelper helper = new TmxNotificationInfoViewHelper();
                            // Strip each anchor tag, keeping its link text and remembering its URL
                            do {
                                // Each pass records one link text and its URL and removes that
                                // anchor's markup. The loop repeats while any "<a" remains. If two
                                // anchors share link text, the later URL replaces the earlier one
                                // in the map.
                                String url = helper.getUrlFromDynamicString(messageWholeText);
                                String messageLink = helper.getMessageLink(messageWholeText);
                                messageWholeText = helper.removeHtmlFromDynamicString(messageWholeText, messageLink);
                                linkUrlPairs.put(messageLink, url);
                            } while (messageWholeText.contains(LINK_TAG_PREFIX));
                            spannableStringBuilder.append(messageWholeText);

                            // After a blank line, a more-info sentence is appended whose link text
                            // points to the help page chosen just below.
                            String messageLink1 = getString(R.string.presence_sdk_third_party_ticket_notification_flash_seats_complete_link2);
                            spannableStringBuilder.append("\n\n");
                            spannableStringBuilder.append(
                                    getString(R.string.presence_sdk_third_party_mobile_transfer_completed_more_info_text, messageLink1));

                            boolean isHost = getArguments().getBoolean(NOTIFICATION_INFO_IS_HOST, false);
                            String url2 = isCountryMatches("CA", isHost)? "https://help.vendor-ca.example/s/article/resale?language=FR" : "https://help.vendor.example/s/article/resale";
                            linkUrlPairs.put(messageLink1, url2);
                            modifySpannableString(spannableStringBuilder, linkUrlPairs);

                        } else {
                            // Without UPS, the flash-seat flag or mobile transfer, the screen
                            // shows fixed text with no links.
                            titleText = R.string.presence_sdk_where_can_I_see_my_seat_info;
                            errorMessageText = R.string.presence_sdk_your_seat_info_is_on_the_pdf;
                            spannableStringBuilder.append(getString(R.string.presence_sdk_your_seats_ready));
                        }

                        // A titleText of -1 clears the title instead of passing an invalid
                        // resource id.
                        if (titleText != -1) {
                            titleView.setText(titleText);
                        } else {
                            titleView.setText("");
                        }

                        if (isUPS) {
                            mIvErrorState.setImageResource(R.drawable.presence_sdk_ups_delivery_icon);
                        } else {
                            mIvErrorState.setImageResource(R.drawable.presence_sdk_ic_ticket_icon_bg);
                        }
                        mTvErrorMessage.setText(errorMessageText);
                        mTvErrorDetails.setText(spannableStringBuilder);
                        // LinkMovementMethod lets the spans in the details receive taps. Without
                        // it the links are drawn but not clickable.
                        mTvErrorDetails.setMovementMethod(LinkMovementMethod.getInstance());
                        mTvErrorDetails.setLinkTextColor(ContextCompat.getColor(getActivity(), R.color.presence_sdk_tm_brand_blue));
                        mTvErrorDetails.setGravity(Gravity.START);
                        mTvErrorDetails.setVisibility(View.VISIBLE);
                        mBtnRetry.setVisibility(View.GONE);
                        break;
                    case THIRD_PARTY_TICKET_STATE_CONFIRMED:
                        // These variables were declared in the COMPLETED case and stay in scope
                        // across the whole switch, so they are reassigned here, not redeclared.
                        isFlashSeat = getArguments().getBoolean(NOTIFICATION_INFO_3PE_IS_FLASH_SEAT, false);
                        isUPS = getArguments().getBoolean(NOTIFICATION_INFO_3PE_IS_UPS, false);
                        // UPS shares the two-link text with the flash-seat flag in this state.
                        if (isFlashSeat || isUPS) {
                            mIvErrorState.setImageResource(R.drawable.presence_sdk_ic_ticket_icon_bg);
                            String messageLink1 = getString(R.string.presence_sdk_third_party_ticket_progress_flash_seats_link1);
                            String messageLink2 = getString(R.string.presence_sdk_third_party_ticket_progress_flash_seats_link2);
                            String messageWholeText = getString(R.string.presence_sdk_third_party_ticket_progress_flash_seats_text, messageLink1, messageLink2);
                            spannableStringBuilder.append(messageWholeText);

                            boolean isHost = getArguments().getBoolean(NOTIFICATION_INFO_IS_HOST, false);
                            String url1 = LINK_PREFIX_APP + "com.flashseats.v2";
                            String url2 = isCountryMatches("CA", isHost)? "https://help.vendor-ca.example/s/article/resale?language=FR" : "https://help.vendor.example/s/article/resale";
                            linkUrlPairs.put(messageLink1, url1);
                            linkUrlPairs.put(messageLink2, url2);
                            modifySpannableString(spannableStringBuilder, linkUrlPairs);
                        } else if (mIsMobileTransfer) {
                            mIvErrorState.setImageResource(R.drawable.presence_sdk_ic_ticket_icon_bg);
                            String messageLink = getString(R.string.presence_sdk_third_party_ticket_progress_flash_seats_link2);
                            String wholeText = getString(R.string.presence_sdk_third_party_mobile_transfer_ticket_progress_text, messageLink);
                            spannableStringBuilder.append(wholeText);

                            boolean isHost = getArguments().getBoolean(NOTIFICATION_INFO_IS_HOST, false);
                            String url = isCountryMatches("CA", isHost)? "https://help.vendor-ca.example/s/article/resale?language=FR" : "https://help.vendor.example/s/article/resale";
                            linkUrlPairs.put(messageLink, url);
                            modifySpannableString(spannableStringBuilder, linkUrlPairs);
                        } else {
                            mIvErrorState.setImageResource(R.drawable.presence_sdk_seat_icon_bg);
                        }

                        // Flash seat or mobile transfer get the more-info title and the link text.
                        // For example, UPS alone gets the fixed title and the fixed details
                        // sentence, so the spans built above are not shown.
                        titleView.setText((isFlashSeat || mIsMobileTransfer) ? R.string.presence_sdk_more_info :
                                R.string.presence_sdk_why_dont_I_have_a_seat);

                        mTvErrorDetails.setText((isFlashSeat || mIsMobileTransfer) ? spannableStringBuilder :
                                getString(R.string.presence_sdk_once_ready_you_can_view_your_seat_number_on_the_ticket));

                        mTvErrorDetails.setMovementMethod(LinkMovementMethod.getInstance());
                        mTvErrorDetails.setLinkTextColor(ContextCompat.getColor(getActivity(), R.color.presence_sdk_tm_brand_blue));
                        mTvErrorDetails.setGravity(Gravity.START);
                        mTvErrorDetails.setVisibility(View.VISIBLE);
                        mTvErrorMessage.setText((isFlashSeat || mIsMobileTransfer) ? R.string.presence_sdk_third_party_ticket_progress_flash_seats_message :
                                R.string.presence_sdk_your_seats_are_on_the_way);
                        mBtnRetry.setVisibility(View.GONE);
                        break;
                    case THIRD_PARTY_TICKET_STATE_TICKET_NOTIFICATION:
                        // The delivery flags are read again for this state, reusing the variables
                        // declared in the COMPLETED case.
                        isFlashSeat = getArguments().getBoolean(NOTIFICATION_INFO_3PE_IS_FLASH_SEAT, false);
                        isUPS = getArguments().getBoolean(NOTIFICATION_INFO_3PE_IS_UPS, false);
                        if (isFlashSeat || isUPS) {
                            String messageLink = getString(R.string.presence_sdk_third_party_ticket_notification_flash_seats_link_text);
                            String messageWholeText = getString(R.string.presence_sdk_third_party_ticket_notification_flash_seats_text, messageLink);

                            boolean isHost = getArguments().getBoolean(NOTIFICATION_INFO_IS_HOST, false);
                            // The help target depends on the resolved country.
                            String url = isCountryMatches("CA", isHost)
                                    ? "https://www.google.com/url?q=https://www.vendor-ca.example/h/customer-service.html?tm_link%3Dhelp_nav_4_contact&sa=D&ust=1551305892589000&usg=AFQjCNF9bb_4MEXKyxj41S5LCjLS0Yq-8g"
                                    : "https://help.vendor.example/s/article/How-do-I-contact-Customer-Service?language=en_US";
                            // "&lang=" plus the default locale with underscores replaced by
                            // hyphens is appended to either URL. For example, en_US gives
                            // "&lang=en-US".
                            url = url + "&lang=" + Locale.getDefault().toString().replace("_", "-");
                            spannableStringBuilder.append(messageWholeText);
                            linkUrlPairs.put(messageLink, url);
                            modifySpannableString(spannableStringBuilder, linkUrlPairs);
                        } else if (mIsMobileTransfer) {
                            mIvErrorState.setImageResource(R.drawable.presence_sdk_ic_ticket_icon_bg);
                            String messageLink = getString(R.string.presence_sdk_third_party_mobile_transfer_delayed_link);
                            String wholeText = getString(R.string.presence_sdk_third_party_mobile_transfer_ticket_delayed_more_info_content, messageLink);
                            spannableStringBuilder.append(wholeText);

                            boolean isHost = getArguments().getBoolean(NOTIFICATION_INFO_IS_HOST, false);
                            String url = isCountryMatches("CA", isHost)
                                    ? "https://help.vendor-ca.example/s/article/How-do-I-contact-Customer-Service?language=fr"
                                    : "https://help.vendor.example/s/article/How-do-I-contact-Customer-Service?language=en_US";
                            linkUrlPairs.put(messageLink, url);
                            modifySpannableString(spannableStringBuilder, linkUrlPairs);
                        } else {
                            // The fallback sets the message text itself and links its second part
                            // to a contact page over plain http.
                            mTvErrorMessage.setText(R.string.presence_sdk_your_seats_are_on_the_way);
                            String ticket_notification_link = getString(R.string.presence_sdk_third_party_ticket_notification_state_message_second_part);
                            String ticket_notification_message = getString(R.string.presence_sdk_third_party_ticket_notification_state_message_first_part,
                                    ticket_notification_link);

                            linkUrlPairs.put(ticket_notification_link,
                                    "http://www.vendor.example/h/customer-service.html?tm_link=help_nav_4_contact");
                            spannableStringBuilder.append(ticket_notification_message);
                            modifySpannableString(spannableStringBuilder, linkUrlPairs);
                        }

                        // All three branches above feed this one details text, so the
                        // clickable-link setup happens once.
                        mTvErrorDetails.setText(spannableStringBuilder);
                        mTvErrorDetails.setMovementMethod(LinkMovementMethod.getInstance());
                        mTvErrorDetails.setLinkTextColor(ContextCompat.getColor(getActivity(), R.color.presence_sdk_tm_brand_blue));
                        mTvErrorDetails.setGravity(Gravity.START);
                        mTvErrorDetails.setVisibility(View.VISIBLE);

                        // Same title rule as the confirmed state: more info for flash seat or
                        // mobile transfer, otherwise the why-no-seat title.
                        titleView.setText((isFlashSeat || mIsMobileTransfer) ? R.string.presence_sdk_more_info : R.string.presence_sdk_why_dont_I_have_a_seat);

                        // This icon replaces any set in the branches above. UPS gets the
                        // exclamation icon, every other case the ticket icon.
                        mIvErrorState.setImageResource(isUPS ? R.drawable.presence_sdk_ticket_exclamation_grey_bg_icon :
                                R.drawable.presence_sdk_ic_ticket_icon_bg);

                        // The flash-seat screen shows only details, so the message line is hidden.
                        mTvErrorMessage.setVisibility(isFlashSeat ? View.GONE : View.VISIBLE);
                        mBtnRetry.setVisibility(View.GONE);
                        break;
                    case RESALE_LIST_PRICE_INFO:
                        // The resale info screen sets the activity title, not the custom
                        // action-bar title used by the third-party states.
                        getActivity().setTitle(R.string.presence_sdk_about_ticket_sell_price);
                        mTvErrorDetails.setVisibility(View.VISIBLE);
                        mTvErrorDetails.setText(R.string.presence_sdk_buyers_fee_and_commission_explanation);
                        mIvErrorState.setImageResource(R.drawable.presence_sdk_ic_ticket_icon_bg);
                        mTvErrorMessage.setText(R.string.presence_sdk_buyers_fee_and_commission);
                        mBtnRetry.setVisibility(View.GONE);
                        break;
                    // All three dual-login variants show the generic error and a try-again button.
                    case DUAL_LOGIN_ERROR_FATAL:
                    case DUAL_LOGIN_ERROR_APIGEE:
                    case DUAL_LOGIN_ERROR_JS:
                        mIvErrorState.setImageResource(R.drawable.presence_sdk_icon_something_wrong);
                        mTvErrorMessage.setText(R.string.presence_sdk_tmx_error_view_generic_error);
                        mBtnRetry.setText(R.string.presence_sdk_tmx_error_view_button_try_again);
                        break;
                }
            }
        }

        // Retry hides the button and shows the progress bar before calling back with the current
        // state. Nothing in this class restores the button afterwards.
        mBtnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mRetryCallback != null) {
                    mBtnRetry.setVisibility(View.GONE);
                    mRetryProgress.setVisibility(View.VISIBLE);
                    mRetryCallback.onRetry(mNotificationInfoState);
                }
            }
        });
    }

    /**
     *
     * @param spannableStringBuilder - holds the ticket delivery details text
     * @param linkUrlPairs - link text mapped to its web URL or "app:" package link
     */
    private void modifySpannableString(SpannableStringBuilder spannableStringBuilder, Map<String, String> linkUrlPairs) {
        // Turns each entry into a clickable span in the builder. Values starting with "http:" or
        // "https:" become URL spans. "app:" values become click handlers. Any other value, such as
        // an empty tracking URL, leaves its text unlinked.
        Set<Map.Entry<String, String>> entries = linkUrlPairs.entrySet();
        Iterator<Map.Entry<String, String>> it = entries.iterator();

        while (it.hasNext()) {
            Map.Entry<String, String> currentPair = it.next();
            if (currentPair.getValue().startsWith(LINK_PREFIX_HTTP) ||
                    currentPair.getValue().startsWith(LINK_PREFIX_HTTPS)) {
                addSpannableWithUrl(spannableStringBuilder, currentPair.getKey(), currentPair.getValue());

            } else if (currentPair.getValue().startsWith(LINK_PREFIX_APP)) {
                // Strips the prefix to get the package id, so "app:com.example" becomes
                // "com.example".
                String signature = currentPair.getValue().substring(LINK_PREFIX_APP.length());
                CommonUtils.addSpannableWithClick(spannableStringBuilder,
                        currentPair.getKey(),
                        new LaunchAppClickListener(signature));
            }
        }
    }

    private boolean isCountryMatches(String abbrev, boolean isHost) {
        // CountryHelper gives a three-way answer. 1 means a match, -1 means undecided and falls
        // back to the default locale's country (e.g. Locale.CANADA gives "CA", a match), and any
        // other value means no match.
        int result = CountryHelper.isCountryMatches(getContext(), abbrev, isHost);
        if (result != -1)
            return result == 1;
        else
            return Locale.getDefault().getCountry().equalsIgnoreCase(abbrev);
    }

    /**
     * Click handler for an "app:" link. It holds the package id taken after the prefix.
     */
    private class LaunchAppClickListener implements View.OnClickListener {

        private final String signature;

        LaunchAppClickListener(String sig) {
            this.signature = sig;
        }

        @Override
        public void onClick(View v) {
            // A detached fragment has no context, so the click is ignored.
            if (getContext() == null)
                return;

            // An installed app is launched directly. Otherwise the store details page for that
            // package id opens through ACTION_VIEW.
            if (CommonUtils.isAppInstalled(getContext(), signature)) {
                CommonUtils.launchApplication(getContext(), signature);
            } else {
                try {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + signature));
                    startActivity(myIntent);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "Launching PlayMarket in browser... Error " + e.getMessage());
                }
            }
        }
    }

    /**
     * Builds the zero-tickets message, naming the team when the login configuration for the
     * ARCHTICS backend allows it.
     */
    private String getZeroTicketsText() {
        TMLoginConfiguration loginConfiguration = ConfigManager.getInstance(getActivity()).getLoginConfiguration(TMLoginApi.BackendName.ARCHTICS);

        // The team form needs a team name plus an attraction id or a venue id. For example, a team
        // name with only a venue id qualifies, while a team name with neither id gets the generic
        // text.
        if (loginConfiguration == null
                || TextUtils.isEmpty(loginConfiguration.getSportTeamName())
                || (TextUtils.isEmpty(loginConfiguration.getAttractionId())
                && TextUtils.isEmpty(loginConfiguration.getVenueId()))) {
            return getString(R.string.presence_sdk_tmx_error_view_zero_tickets_error);
        }
        return getString(R.string.presence_sdk_tmx_error_view_zero_tickets_error_team, loginConfiguration.getSportTeamName());
    }

    void addSpannableWithUrl(SpannableStringBuilder spannableStringBuilder, String linkText, String url) {
        // Only the first occurrence of the link text is linked. The span covers the same index
        // range as the replaced text.
        int indexStart = spannableStringBuilder.toString().indexOf(linkText);
        int indexEnd = indexStart + linkText.length();
        // Underscores in the link text show as spaces. Each one is swapped for a single character,
        // so the length and the span range stay the same.
        spannableStringBuilder.replace(indexStart, indexEnd, linkText.replace("_", " "));
        // Keeps the URLSpan colour and click behaviour, which opens the URL through ACTION_VIEW,
        // but draws the link without an underline.
        URLSpan span = new URLSpan(url) {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };

        // Exclusive on both ends, so text later inserted at either edge of the link is not added
        // to the span.
        spannableStringBuilder.setSpan(span, indexStart, indexEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
