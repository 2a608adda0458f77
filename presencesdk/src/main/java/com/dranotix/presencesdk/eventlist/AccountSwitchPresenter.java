/*
 * Drives an account-switcher widget that sits above a pull-to-refresh event list. takeView looks
 * up the widget's views and shows the widget. It pushes the event list down by the widget's
 * height, limits the dropdown list's height, and fills the header text, brand icons and adapter
 * from UserInfoManager and the login state. Tapping the header toggles the list. Tapping a row
 * either starts a login for a backend that is still logged out or asks UserInfoManager to switch
 * member, with the event list's refresh spinner shown until the switch completes. takeView must
 * run first, since collapse, the progress methods and the click handlers use the fields it sets.
 */
package com.dranotix.presencesdk.eventlist;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.customui.LimitedListView;
import com.dranotix.presencesdk.login.CompletionCallback;
import com.dranotix.presencesdk.login.ConfigManager;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.TmxAccountDetailsResponseBody.TmxArchticsMemberInfo.MemberRelatedAccount;
import com.dranotix.presencesdk.login.UserInfoManager;
import com.dranotix.presencesdk.login.UserInfoManager.MemberInfo;
import com.dranotix.presencesdk.util.BrandLogoHelper;
import com.dranotix.presencesdk.util.DeviceDimensionHelper;
import com.dranotix.presencesdk.util.Log;

import java.util.List;

public class AccountSwitchPresenter {

    private final static String TAG = "Account switcher";
    /**
     * Height in dp used in place of the measured widget height only when measuring returns 0.
     */
    private final static float DEFAULT_WIDGET_HEIGHT = 62;
    /**
     * Amount in dp taken off the widget height before the dropdown's maximum height is computed.
     */
    private final static float WIDGET_BORDER_WIDTH = 8;

    private final Activity context;
    private TextView accountSelectorText;
    private TextView accountSelectorId;
    private LimitedListView accountList;
    private View accountSelectorExpandButton;
    /**
     * True while the dropdown list is visible; the expand button's rotation always follows it.
     */
    private boolean expanded;
    private AccountSwitchAdapter adapter;
    private View accountSelectorWrapper;

    /**
     * Kept so showProgress and hideProgress can drive its spinner; stays null when the layout has
     * no such view, and those methods then do nothing.
     */
    private SwipeRefreshLayout eventList;
    private ImageView iconHost;
    private ImageView iconArchtics;

    public AccountSwitchPresenter(Activity context) {
        expanded = false;
        this.context = context;
    }

    /**
     * Undoes takeView's layout change: it hides the widget and zeroes the event list's top margin
     * so the list fills the space. The cast assumes the event list's parent is a FrameLayout.
     */
    public void hideView(View view) {
        View widget = view.findViewById(R.id.presence_sdk_switch_account_widget);
        widget.setVisibility(View.GONE);

        View eventList = view.findViewById(R.id.presence_sdk_sw_event_list);
        if (eventList != null) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)
                    eventList.getLayoutParams();
            lp.topMargin = 0;
            eventList.setLayoutParams(lp);
        }
    }

    public void takeView(View view) {
        accountSelectorExpandButton = view.findViewById(R.id.presence_sdk_switch_account_selector_button);
        iconArchtics = view.findViewById(R.id.presence_sdk_switch_account_selector_image_archtics);
        iconHost = view.findViewById(R.id.presence_sdk_switch_account_selector_image_host);
        accountSelectorText = view.findViewById(R.id.presence_sdk_switch_account_selector_text);
        accountSelectorId = view.findViewById(R.id.presence_sdk_account_selector_id);
        accountSelectorWrapper = view.findViewById(R.id.presence_sdk_account_selector_wrapper);
        accountList = view.findViewById(R.id.presence_sdk_switch_account_list);

        LinearLayout widget = view.findViewById(R.id.presence_sdk_switch_account_widget);
        widget.setVisibility(View.VISIBLE);

        eventList = view.findViewById(R.id.presence_sdk_sw_event_list);
        if (eventList != null) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) eventList.getLayoutParams();
            // Measures before any layout pass so a height is available now; the UNSPECIFIED
            // constant equals a spec of size 0 in unspecified mode, so the widget reports its
            // natural height.
            widget.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int widgetHeight = widget.getMeasuredHeight();
            if (0 == widgetHeight) {
                Log.e(TAG, "AccountSwitch Widget calculated as 0");
                widgetHeight = (int) DeviceDimensionHelper.convertDpToPixel(DEFAULT_WIDGET_HEIGHT, context);
            }
            lp.topMargin = widgetHeight;
            eventList.setLayoutParams(lp);
            // The compound assignment truncates the float back to int. Example: a 2000 px tall
            // screen at density 3 gives a 186 px widget and a 24 px border, so 186 - 24 = 162 and
            // the list's maximum height is 1000 - 162 = 838 px.
            widgetHeight -= DeviceDimensionHelper.convertDpToPixel(WIDGET_BORDER_WIDTH, context);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int screenHeight = displayMetrics.heightPixels;
            accountList.setMaxHeight((screenHeight / 2) - widgetHeight);
        }

        accountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                AccountSwitchAdapter accountAdapter = (AccountSwitchAdapter) parent.getAdapter();
                // While a backend is still logged out, the last item is the login entry
                if (position == accountAdapter.getCount() - 1) {
                    // While both backends are logged in, the last row is an ordinary account, so
                    // control falls through to the switch logic below.
                    if (!accountAdapter.isHostLoggedIn() || !accountAdapter.isArchticsLoggedIn()) {
                        collapseList();
                        loginItemClicked();
                        return;
                    }
                }

                UserInfoManager userInfoManager = UserInfoManager.getInstance(context);
                MemberRelatedAccount item = accountAdapter.getItem(position);
                boolean currentAccountSelected;
                // With more than one related account and a member id that is not dirty, the
                // adapter's mIsCurrent flag is trusted; otherwise the row counts as current only
                // when its member id equals the stored one. Tapping the current account does
                // nothing.
                if (userInfoManager.getRelatedAccounts() != null && userInfoManager.getRelatedAccounts().size() > 1 && !userInfoManager.isMemberIdDirty()) {
                    currentAccountSelected = item.mIsCurrent;
                } else {
                    currentAccountSelected = item.mMemberId != null && item.mMemberId.equals(UserInfoManager.getInstance(context).getMemberId());
                }
                if (currentAccountSelected) {
                    return;
                }

                showProgress();

                // The spinner is hidden on both success and failure, and errorMessage is not used.
                UserInfoManager.getInstance(context).doSwitchAccount(item.mMemberId, new CompletionCallback() {
                    @Override
                    public void onCompletion(boolean success, @Nullable String errorMessage) {
                        hideProgress();
                    }
                });
            }
        });

        // Both flags are read once here, so a later configuration change only takes effect on the
        // next takeView call.
        boolean isQuickLoginAndMA = isQuickLoginAndModernAccounts();
        boolean hasRelatedAccounts = hasRelatedAccounts();
        fillData(isQuickLoginAndMA);
        setSwitchMenuForQuickLogin(hasRelatedAccounts, isQuickLoginAndMA);
    }

    /**
     * A null memberId tells both the loop below and the adapter to pick the current account by
     * mIsCurrent instead of by id.
     */
    private void fillData(boolean isQuickLoginAndMA) {
        List<MemberRelatedAccount> relatedAccountList = UserInfoManager.getInstance(context).getRelatedAccounts();
        String memberId;
        if (relatedAccountList != null && relatedAccountList.size() > 1 && !UserInfoManager.getInstance(context).isMemberIdDirty()) {
            memberId = null;
        } else {
            memberId = UserInfoManager.getInstance(context).getMemberId();
        }

        // Stays true when the list is empty or no entry matches; when several entries match, the
        // last one decides.
        boolean defaultAccountSelected = true;
        if (relatedAccountList != null && relatedAccountList.size() > 0) {
            for (MemberRelatedAccount oneAcc : relatedAccountList) {
                if (memberId != null) {
                    if (memberId.equals(oneAcc.mMemberId)) {
                        defaultAccountSelected = oneAcc.mIsDefault;
                    }
                } else {
                    if (oneAcc.mIsCurrent) {
                        defaultAccountSelected = oneAcc.mIsDefault;
                    }
                }
            }
        }

        MemberInfo archticsMemberInfo = null;
        if (TMLoginApi.getInstance(context).isLoggedIn(TMLoginApi.BackendName.ARCHTICS)) {
            archticsMemberInfo = UserInfoManager.getInstance(context).getMemberInfoFromStorage(TMLoginApi.BackendName.ARCHTICS);
            // The logo arrives through a listener, so the Archtics icon becomes visible only once
            // loading finishes.
            BrandLogoHelper.loadBrandLogoImage(context, 32, new BrandLogoHelper.LogoImageLoadedListener() {
                @Override
                public void onLogoImageLoaded(Drawable imageDrawable) {
                    iconArchtics.setImageDrawable(imageDrawable);
                    iconArchtics.setVisibility(View.VISIBLE);
                }
            });
        } else {
            iconArchtics.setVisibility(View.GONE);
        }

        MemberInfo hostMemberInfo = null;
        if (TMLoginApi.getInstance(context).isLoggedIn(TMLoginApi.BackendName.HOST)) {
            // The host icon shows only when the selected account is the default one.
            iconHost.setVisibility(defaultAccountSelected ? View.VISIBLE : View.GONE);
            hostMemberInfo = UserInfoManager.getInstance(context).getMemberInfoFromStorage(TMLoginApi.BackendName.HOST);
        } else {
            iconHost.setVisibility(View.GONE);
        }
        accountSelectorText.setText(makeCompositeItemText(archticsMemberInfo, hostMemberInfo));

        if (archticsMemberInfo != null) {
            // The label shows the Archtics account id derived from the stored member id, not from
            // the Archtics member info.
            accountSelectorId.setText(context.getString(R.string.presence_sdk_label_member_id, UserInfoManager.getArchticsAccountId(UserInfoManager.getInstance(context).getMemberId())));
            accountSelectorId.setVisibility(View.VISIBLE);
        } else {
            accountSelectorId.setVisibility(View.GONE);
        }

        adapter = new AccountSwitchAdapter(context, relatedAccountList, memberId, archticsMemberInfo,
                hostMemberInfo, isQuickLoginAndMA);
        accountList.setAdapter(adapter);
        // With no rows to show, the expand button is hidden.
        accountSelectorExpandButton.setVisibility(0 == adapter.getCount() ? View.GONE : View.VISIBLE);
    }

    /**
     * Logs in the host backend first and Archtics only once the host is logged in. If both are
     * already logged in, it does nothing.
     */
    private void loginItemClicked() {
        TMLoginApi loginApi = TMLoginApi.getInstance(context);
        if (null == loginApi) {
            Log.d(TAG, "TMLoginApi object is null");
            return;
        }
        if (!loginApi.isLoggedIn(TMLoginApi.BackendName.HOST)) {
            loginApi.logIn(TMLoginApi.BackendName.HOST, null);
        } else if (!loginApi.isLoggedIn(TMLoginApi.BackendName.ARCHTICS)) {
            loginApi.logIn(TMLoginApi.BackendName.ARCHTICS, null);
        }
    }
    /**
     * An empty list is never opened, but an open one can still be closed. The button is rotated
     * -90 when open and 90 when closed.
     */
    private void switchExpand() {
        if (!expanded && adapter.getCount() == 0) {
            return;
        }

        expanded = !expanded;
        accountList.setVisibility(expanded ? View.VISIBLE : View.GONE);
        accountSelectorExpandButton.setRotation(expanded ? (-90) : 90);
    }

    /**
     * Forces the closed state without checking it first; used before a login starts.
     */
    private void collapseList() {
        expanded = false;
        accountList.setVisibility(expanded ? View.VISIBLE : View.GONE);
        accountSelectorExpandButton.setRotation(expanded ? (-90) : 90);
    }

    /**
     * Public entry for closing the list from outside; it does nothing when the list is already
     * closed.
     */
    public void collapse() {
        if (!expanded) {
            return;
        }

        collapseList();
    }

    /**
     * The header gets no toggle listener only when there are no related accounts and quick login
     * with modern accounts is on; in that case the expand button is also hidden.
     */
    private void setSwitchMenuForQuickLogin(boolean hasRelatedAccounts, boolean isQuickLoginAndMA) {
        if (hasRelatedAccounts) {
            setAccountSelectorWrapperClickListener(false);
        } else {
            if (isQuickLoginAndMA) {
                accountSelectorExpandButton.setVisibility(View.GONE);
                setAccountSelectorWrapperClickListener(true);
            } else {
                setAccountSelectorWrapperClickListener(false);
            }
        }
    }

    /**
     * Passing true leaves the header without any click listener; false attaches one that toggles
     * the list.
     */
    private void setAccountSelectorWrapperClickListener(boolean isSwitchExpand) {
        if (isSwitchExpand) {
            return;
        } else {
            accountSelectorWrapper.setOnClickListener(v -> switchExpand());
        }
    }

    /**
     * True only when at least one backend has modern accounts enabled, quick login is on, and the
     * separate disable flag is off.
     */
    private boolean isQuickLoginAndModernAccounts() {
        boolean isQuickLoginEnabled = ConfigManager.getInstance(context).getQuickLogin();
        boolean isQuickLoginDisabed = ConfigManager.getInstance(context).getDisableQuickLogin();
        boolean isMAEnabledForHost = ConfigManager.getInstance(context).mHostLoginModernAccountsEnabled;
        boolean isMAEnabledForArchtics = ConfigManager.getInstance(context).mArchticsLoginModernAccountsEnabled;

        return ((isMAEnabledForHost || isMAEnabledForArchtics) && isQuickLoginEnabled && !isQuickLoginDisabed);
    }

    private boolean hasRelatedAccounts() {
        List<MemberRelatedAccount> relatedAccounts = UserInfoManager.getInstance(context).getRelatedAccounts();
        return relatedAccounts != null && relatedAccounts.size() > 0;
    }

    /**
     * Picks the header text from which backends are logged in: Archtics alone, host alone, or
     * both. With neither, the result is an empty string. Example: with Archtics alone and no
     * related-account name, the text becomes the Archtics name, a space and the account number.
     */
    private String makeCompositeItemText(MemberInfo archticsMemberInfo, MemberInfo hostMemberInfo) {
        UserInfoManager userInfoManager = UserInfoManager.getInstance(context);
        StringBuilder displayName = new StringBuilder();
        if (archticsMemberInfo != null && hostMemberInfo == null) {
            MemberRelatedAccount relatedMemberInfo = userInfoManager.findRelatedAccount(userInfoManager.getMemberId());

            if (relatedMemberInfo != null && !TextUtils.isEmpty(relatedMemberInfo.mName)) {
                displayName.append(relatedMemberInfo.mName);
            } else {
                displayName.append(archticsMemberInfo.getName());
                String accNumber = UserInfoManager.getArchticsAccountId(userInfoManager.getMemberId());
                if (!TextUtils.isEmpty(accNumber)) {
                    displayName.append(' ')
                            .append(accNumber);
                }
            }
        }

        if (hostMemberInfo != null && archticsMemberInfo == null) {
            displayName.append(hostMemberInfo.getEmail());
        }

        // With both backends logged in, the fallback order is Archtics name, host name,
        // related-account name, then Archtics email.
        if (hostMemberInfo != null && archticsMemberInfo != null) {
            if (!TextUtils.isEmpty(archticsMemberInfo.getName())) {
                displayName.append(archticsMemberInfo.getName());
            } else if (!TextUtils.isEmpty(hostMemberInfo.getName())) {
                displayName.append(hostMemberInfo.getName());
            } else {
                MemberRelatedAccount relatedMemberInfo = userInfoManager.findRelatedAccount(userInfoManager.getMemberId());

                if (relatedMemberInfo != null && !TextUtils.isEmpty(relatedMemberInfo.mName)) {
                    displayName.append(relatedMemberInfo.mName);
                } else {
                    displayName.append(archticsMemberInfo.getEmail());
                }
            }
        }

        return displayName.toString();
    }

    /**
     * Shows the event list's pull-to-refresh spinner as the progress indicator during an account
     * switch.
     */
    void showProgress() {
        if (eventList != null) {
            eventList.setRefreshing(true);
        }
    }

    void hideProgress() {
        if (eventList != null) {
            eventList.setRefreshing(false);
        }
    }
}
