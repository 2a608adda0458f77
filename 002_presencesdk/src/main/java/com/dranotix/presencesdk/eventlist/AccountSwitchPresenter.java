/*
 * Drives the account-switch widget shown above the event list: it binds the widget's views,
 * reserves room for it above the list, fills a summary line and a dropdown of related accounts,
 * and starts an account switch or a login when a row is tapped. takeView must run first, because
 * it assigns every view field and builds the adapter through fillData; switchExpand, collapse and
 * the click handlers all read those fields. The expanded flag holds the open or closed state,
 * toggled by the wrapper click and cleared by collapseList. During a switch the event list's
 * pull-to-refresh spinner serves as the progress display.
 */
package com.dranotix.presencesdk.eventlist;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.accountswitch.AccountSwitchAdapter;
import com.dranotix.presencesdk.customui.LimitedListView;
import com.dranotix.presencesdk.login.CompletionCallback;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.TmxAccountDetailsResponseBody;
import com.dranotix.presencesdk.login.UserInfoManager;
import com.dranotix.presencesdk.util.BrandLogoHelper;
import com.dranotix.presencesdk.util.DeviceDimensionHelper;
import com.dranotix.presencesdk.util.Log;

import java.util.List;

public class AccountSwitchPresenter {

    private static final String TAG = "Account switcher";
    /**
     * Fallback height in dp for the event list's top margin when measuring the widget returns 0.
     */
    private static final float DEFAULT_WIDGET_HEIGHT = 62;
    /**
     * Height in dp subtracted from the widget's height before the dropdown's maximum height is
     * worked out.
     */
    private static final float WIDGET_BORDER_WIDTH = 8;
    /**
     * Has to be an Activity rather than a plain Context because takeView reads the display size
     * through getWindowManager.
     */
    private final Activity context;

    /**
     * Starts closed; list visibility and arrow rotation are always set from this flag, never read
     * back from the views.
     */
    private boolean expanded = false;
    private TextView accountSelectorText;
    private TextView accountSelectorId;
    private View accountSelectorWrapper;
    private View accountSelectorExpandButton;
    private ImageView iconArchtics;
    private ImageView iconHost;
    private LimitedListView accountList;
    private SwipeRefreshLayout eventList;
    /**
     * Stays null until fillData runs inside takeView, so switchExpand relies on takeView having
     * been called.
     */
    private AccountSwitchAdapter adapter;

    public AccountSwitchPresenter(Activity context) {
        this.context = context;
    }

    /**
     * Hides the widget and resets the top margin that takeView reserved, moving the event list
     * back to the top. The list's layout params are cast to FrameLayout.LayoutParams, so the list
     * must sit directly inside a FrameLayout.
     */
    public void hideWiew(View view) {
        View accountSwitcherView = view.findViewById(R.id.presence_sdk_switch_account_widget);
        accountSwitcherView.setVisibility(View.GONE);
        View eventListView = view.findViewById(R.id.presence_sdk_sw_event_list);
        if (eventListView != null) {
            FrameLayout.LayoutParams eventListLayoutParams = (FrameLayout.LayoutParams) eventListView
                    .getLayoutParams();
            eventListLayoutParams.topMargin = 0;
            eventListView.setLayoutParams(eventListLayoutParams);
        }
    }

    public void takeView(View view) {
        accountSelectorExpandButton = view.findViewById(R.id.presence_sdk_switch_account_selector_button);
        iconArchtics = (ImageView) view.findViewById(R.id.presence_sdk_switch_account_selector_image_archtics);
        iconHost = (ImageView) view.findViewById(R.id.presence_sdk_switch_account_selector_image_host);
        accountSelectorText = (TextView) view.findViewById(R.id.presence_sdk_switch_account_selector_text);
        accountSelectorId = (TextView) view.findViewById(R.id.presence_sdk_account_selector_id);
        accountSelectorWrapper = view.findViewById(R.id.presence_sdk_account_selector_wrapper);
        accountList = (LimitedListView) view.findViewById(R.id.presence_sdk_switch_account_list);

        LinearLayout accountSwitcherView =
                (LinearLayout) view.findViewById(R.id.presence_sdk_switch_account_widget);
        accountSwitcherView.setVisibility(View.VISIBLE);

        eventList = (SwipeRefreshLayout) view.findViewById(R.id.presence_sdk_sw_event_list);
        if (eventList != null) {
            FrameLayout.LayoutParams eventListLayoutParams = (FrameLayout.LayoutParams) eventList
                    .getLayoutParams();
            // measure(0, 0) passes an UNSPECIFIED MeasureSpec for both dimensions, so the widget
            // reports its natural height without a layout pass; this can still come back 0, which
            // the fallback below handles.
            accountSwitcherView.measure(0, 0);
            int topMargin = accountSwitcherView.getMeasuredHeight();

            if (topMargin == 0) {
                Log.e(TAG, "AccountSwitch Widget calculated as 0");
                topMargin = (int) DeviceDimensionHelper.convertDpToPixel(DEFAULT_WIDGET_HEIGHT,
                        context);
            }

            eventListLayoutParams.topMargin = topMargin;
            eventList.setLayoutParams(eventListLayoutParams);

            // Example: if the widget measures 186 px and the 8 dp border converts to 24 px,
            // maxHeight is 162; on a 2000 px display the dropdown is capped at 2000 / 2 - 162 =
            // 838 px. When the event list is absent neither the margin nor this cap is set.
            int maxHeight = (int) (topMargin - DeviceDimensionHelper
                    .convertDpToPixel(WIDGET_BORDER_WIDTH, context));


            DisplayMetrics displaymetrics = new DisplayMetrics();
            context.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int height = displaymetrics.heightPixels;

            accountList.setMaxHeight(height / 2 - maxHeight);
        }

        accountSelectorWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchExpand();
            }
        });

        accountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position,
                                    long id) {
                AccountSwitchAdapter ad = (AccountSwitchAdapter) parent.getAdapter();
                // The last position is treated as a login row whenever the adapter reports either
                // backend logged out; tapping it closes the list and starts a login instead of a
                // switch.
                if (position == ad.getCount() - 1 && (!ad.isHostLoggedIn() || !ad.isArchticsLoggedIn())) {
                    collapseList();
                    loginItemClicked();
                    return;
                }

                UserInfoManager userInfoManager = UserInfoManager.getInstance(context);
                TmxAccountDetailsResponseBody.TmxArchticsMemberInfo.MemberRelatedAccount account =
                        ad.getItem(position);
                boolean isCurrent;
                // Same rule as fillData: with several related accounts and a fresh cached member
                // id the row's own mIsCurrent flag decides, otherwise the row is current only when
                // its mMemberId equals the live member id, and a null mMemberId never matches.
                if (userInfoManager.getRelatedAccounts() != null &&
                        userInfoManager.getRelatedAccounts().size() > 1 &&
                        !userInfoManager.isMemberIdDirty()) {
                    isCurrent = account.mIsCurrent;
                } else {
                    isCurrent = account.mMemberId != null && account.mMemberId
                            .equals(UserInfoManager.getInstance(context).getMemberId());
                }

                // Tapping the current account does nothing and leaves the list open; for any other
                // account the spinner runs until the switch callback fires, whether it succeeds or
                // fails.
                if (!isCurrent) {
                    showProgress();
                    UserInfoManager.getInstance(context)
                            .doSwitchAccount(account.mMemberId, new CompletionCallback() {
                                @Override
                                public void onCompletion(boolean isSuccess, @Nullable final String errorMessage) {
                                    hideProgress();
                                }
                            });
                }
            }
        });

        // Runs after the listeners are attached, and also creates the adapter that the item click
        // handler reads back from the parent.
        fillData();

    }

    /**
     * Builds the closed summary (brand icons, display text, member id line) and the dropdown
     * adapter from UserInfoManager and TMLoginApi state.
     */
    private void fillData() {
        final List<TmxAccountDetailsResponseBody.TmxArchticsMemberInfo.MemberRelatedAccount> archticsAccounts =
                UserInfoManager.getInstance(context).getRelatedAccounts();
        final String currentMemberId;

        // A null currentMemberId makes the loop below rely on each account's mIsCurrent flag; the
        // same value is handed to the adapter.
        if (archticsAccounts != null && archticsAccounts.size() > 1 && !UserInfoManager.getInstance(
                context).isMemberIdDirty()) {
            // - there are more than 1 account
            // - the cached current member is up to date
            currentMemberId = null;
        } else {
            // otherwise
            //  - when there is only 1 account
            //  - do not match the cached currentId and live currentId
            currentMemberId = UserInfoManager.getInstance(context).getMemberId();
        }

        // The host icon defaults to visible and is hidden only when the current account is found
        // and is not the default; if several rows match, the last one decides. Example: accounts A
        // (default) and B with B current leaves it hidden.
        boolean iconHostIsVisible = true;
        if (archticsAccounts != null && archticsAccounts.size() > 0) {
            for (TmxAccountDetailsResponseBody.TmxArchticsMemberInfo.MemberRelatedAccount oneAcc : archticsAccounts) {
                if (currentMemberId != null) {
                    if (currentMemberId.equals(oneAcc.mMemberId)) {
                        iconHostIsVisible = oneAcc.mIsDefault;
                    }
                } else {
                    if (oneAcc.mIsCurrent) {
                        iconHostIsVisible = oneAcc.mIsDefault;
                    }
                }
            }
        }

        UserInfoManager.MemberInfo archticsMemberInfo = null;
        if (TMLoginApi.getInstance(context).isLoggedIn(TMLoginApi.BackendName.ARCHTICS)) {
            archticsMemberInfo = UserInfoManager.getInstance(context).getMemberInfoFromStorage(
                    TMLoginApi.BackendName.ARCHTICS);
            // The ARCHTICS icon is made visible only inside the listener callback, so it keeps its
            // previous state until a logo drawable is delivered.
            BrandLogoHelper.loadBrandLogoImage(context, 32,
                    new BrandLogoHelper.LogoImageLoadedListener() {
                        @Override
                        public void onLogoImageLoaded(Drawable drawable) {
                            iconArchtics.setImageDrawable(drawable);
                            iconArchtics.setVisibility(View.VISIBLE);
                        }
                    });
        } else {
            iconArchtics.setVisibility(View.GONE);
        }

        UserInfoManager.MemberInfo hostMemberInfo = null;
        if (TMLoginApi.getInstance(context).isLoggedIn(TMLoginApi.BackendName.HOST)) {
            // Shown only when HOST is logged in and the loop above left iconHostIsVisible true.
            iconHost.setVisibility(iconHostIsVisible ? View.VISIBLE : View.GONE);
            hostMemberInfo = UserInfoManager.getInstance(context).getMemberInfoFromStorage(
                    TMLoginApi.BackendName.HOST);
        } else {
            iconHost.setVisibility(View.GONE);
        }

        accountSelectorText.setText(makeCompositeItemText(archticsMemberInfo, hostMemberInfo));
        // The member id line appears only while ARCHTICS is logged in, and shows the account id
        // derived from the live member id.
        if (archticsMemberInfo != null) {
            accountSelectorId.setText(context.getString(R.string.presence_sdk_label_member_id,
                    UserInfoManager.getArchticsAccountId(
                            UserInfoManager.getInstance(context).getMemberId())));
            accountSelectorId.setVisibility(View.VISIBLE);
        } else {
            accountSelectorId.setVisibility(View.GONE);
        }

        adapter = new AccountSwitchAdapter(context,
                archticsAccounts, currentMemberId, archticsMemberInfo,
                hostMemberInfo);
        accountList.setAdapter(adapter);

        // With no rows the arrow is hidden, and switchExpand likewise refuses to open an empty
        // list.
        accountSelectorExpandButton.setVisibility(adapter.getCount() == 0 ?
                View.GONE : View.VISIBLE);
    }

    /**
     * HOST login is started first; ARCHTICS login is started only once HOST is logged in, and
     * nothing happens when both are.
     */
    private void loginItemClicked() {
        TMLoginApi loginApi = TMLoginApi.getInstance(context);
        if (null == loginApi) {
            Log.d(TAG, "TMLoginApi object is null");
            return;
        }

        if (!loginApi.isLoggedIn(TMLoginApi.BackendName.HOST)) {
            loginApi.logIn(TMLoginApi.BackendName.HOST);
        } else if (!loginApi.isLoggedIn(TMLoginApi.BackendName.ARCHTICS)) {
            loginApi.logIn(TMLoginApi.BackendName.ARCHTICS);
        }
    }

    /**
     * Opening needs at least one row, while closing is always allowed because expanded
     * short-circuits the check; the arrow sits at -90 degrees open and 90 closed.
     */
    private void switchExpand() {
        if (expanded || adapter.getCount() != 0) {
            expanded = !expanded;

            accountList.setVisibility(expanded ? View.VISIBLE : View.GONE);
            accountSelectorExpandButton.setRotation(expanded ? -90 : 90);
        }
    }

    /**
     * Forces the closed state without checking it, applying the same visibility and rotation as
     * switchExpand does when closing.
     */
    private void collapseList() {
        expanded = false;

        accountList.setVisibility(expanded ? View.VISIBLE : View.GONE);
        accountSelectorExpandButton.setRotation(expanded ? -90 : 90);
    }

    /**
     * Public entry for callers outside the widget; does nothing when the list is already closed.
     */
    public void collapse() {
        if (expanded) {
            collapseList();
        }
    }

    /**
     * Picks text by which backends are logged in. ARCHTICS only: the related account name for the
     * live member id, else the member name plus a space and the account number when one exists,
     * for example "Member 123". HOST only: the host email. Both: the first non-empty of the
     * ARCHTICS name, the HOST name and the related account name, falling back to the ARCHTICS
     * email. With neither logged in it returns an empty string.
     */
    private String makeCompositeItemText(UserInfoManager.MemberInfo archticsMemberInfo, UserInfoManager.MemberInfo hostMemberInfo) {
        UserInfoManager userInfoManager = UserInfoManager.getInstance(context);
        StringBuilder displayName = new StringBuilder();

        if (archticsMemberInfo != null && hostMemberInfo == null) {
            TmxAccountDetailsResponseBody.TmxArchticsMemberInfo.MemberRelatedAccount
                    relatedMemberInfo = userInfoManager.findRelatedAccount(userInfoManager.getMemberId());
            if (relatedMemberInfo != null && !TextUtils.isEmpty(relatedMemberInfo.mName)) {
                displayName.append(relatedMemberInfo.mName);
            } else {
                displayName.append(archticsMemberInfo.getName());
                String accNumber = UserInfoManager.getArchticsAccountId(userInfoManager.getMemberId());
                if (!TextUtils.isEmpty(accNumber)) {
                    displayName.append(" ");
                    displayName.append(accNumber);
                }
            }
        }

        if (hostMemberInfo != null && archticsMemberInfo == null) {
            displayName.append(hostMemberInfo.getEmail());
        }

        if (hostMemberInfo != null && archticsMemberInfo != null) {
            if (!TextUtils.isEmpty(archticsMemberInfo.getName())) {
                displayName.append(archticsMemberInfo.getName());
            } else if (!TextUtils.isEmpty(hostMemberInfo.getName())) {
                displayName.append(hostMemberInfo.getName());
            } else {
                TmxAccountDetailsResponseBody.TmxArchticsMemberInfo.MemberRelatedAccount
                        relatedMemberInfo = userInfoManager.findRelatedAccount(userInfoManager.getMemberId());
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
     * Package-private; does nothing when takeView found no event list or has not run yet.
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
