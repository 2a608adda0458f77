/*
 * Backs a list of account choices: one row per related member account, optionally followed by one
 * extra row that prompts login to the other account type. The constructor decides how many related
 * rows appear, and getCount adds the extra row unless both the host and archtics MemberInfo are
 * present. getView inflates or reuses a row, caches its children in a ViewHolder, then sends
 * related positions to bindRelatedItem and the trailing position to bindLastItem, or to a blank
 * View when the TM cell is hidden. Brand logos load through a callback and are applied only if the
 * holder still shows the same position.
 */
package com.dranotix.presencesdk.eventlist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.login.ConfigManager;
import com.dranotix.presencesdk.login.TmxAccountDetailsResponseBody;
import com.dranotix.presencesdk.login.UserInfoManager;
import com.dranotix.presencesdk.util.BrandLogoHelper;
import com.dranotix.presencesdk.util.Log;

import java.util.List;

public final class AccountSwitchAdapter extends BaseAdapter {

    /**
     * index records the position the row is currently bound to, so logo callbacks can detect
     * reuse. hostIcon keeps the layout's original host drawable, because bindLastItem overwrites
     * it with the add-account image.
     */
    private class ViewHolder {
        public LinearLayout itemBackground;
        TextView accountName;
        View accountNameWrapper;
        TextView accountId;
        ImageView iconHost;
        Drawable hostIcon;
        ImageView iconArchtics;
        View isDefault;
        int index;
    }

    private static final String TAG = "RelatedAccountAdapter";
    public static final int TEAM_ICON_SIZE = 32;
    /**
     * Passed straight to setPadding, which takes pixels, so the indent is 24 px at any screen
     * density.
     */
    private static final int RELATED_ITEM_INDENT = 24;
    private final List<TmxAccountDetailsResponseBody.TmxArchticsMemberInfo.MemberRelatedAccount> mList;
    private final UserInfoManager.MemberInfo mArchticsUserInfo;
    private final UserInfoManager.MemberInfo mHostUserInfo;
    private final Context mContext;
    /**
     * Member id of the selected account; when it is null, each row's own mIsCurrent flag decides
     * the highlight.
     */
    private String currentAccount;

    private boolean mHideTMCell;
    //number of related account rows; one extra row (TM or Team login) may follow them
    private int accountItemsCount = 0;

    private LayoutInflater mLayoutInflater;

    public AccountSwitchAdapter (Context context,
                                 List<TmxAccountDetailsResponseBody.TmxArchticsMemberInfo.MemberRelatedAccount> list,
                                 String currentAcc,
                                 UserInfoManager.MemberInfo archticsUserInfo,
                                 UserInfoManager.MemberInfo hostUserInfo,
                                 boolean hideTMCell) {
        mLayoutInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.mList = list;
        this.currentAccount = currentAcc;
        this.mArchticsUserInfo = archticsUserInfo;
        this.mHostUserInfo = hostUserInfo;
        // Related rows are shown only when switching is enabled and there are at least two
        // accounts. For example, enabled with 3 accounts gives 3 rows, enabled with 1 account
        // gives 0, and disabled always gives 0.
        this.accountItemsCount = (ConfigManager.getInstance(mContext).isAccountSwitchEnabled() && mList!= null && mList.size() > 1) ?
                                    mList.size() : 0;
        this.mHideTMCell = hideTMCell;
    }

    public boolean isHostLoggedIn() {
        return mHostUserInfo != null;
    }

    public boolean isArchticsLoggedIn() {
        return mArchticsUserInfo != null;
    }

    @Override
    public int getCount() {
        // For example, with 3 related rows and only the host logged in the count is 4; with both
        // logged in it is 3; with neither logged in and no related rows it is 1.
        return accountItemsCount + (mArchticsUserInfo != null && mHostUserInfo != null ? 0 : 1);
    }

    @Override
    public TmxAccountDetailsResponseBody.TmxArchticsMemberInfo.MemberRelatedAccount getItem(int position) {
        if (position < accountItemsCount) {
            return mList.get(position);
        }
        // Positions past the related rows get a fresh default object instead of null, so click
        // handlers for the extra row receive a non-null item with empty fields.
        return new TmxAccountDetailsResponseBody.TmxArchticsMemberInfo.MemberRelatedAccount();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row.
        ViewHolder holder;

        // When convertView is not null, we can reuse it directly, there is no need
        // to re-inflate it. We only inflate a new View when the convertView supplied
        // by ListView is null.
        if (convertView == null) {
            // With a null root, LayoutInflater ignores the layout params on the XML root element.
            convertView = mLayoutInflater.inflate(R.layout.presence_sdk_view_item_account_switcher, null);

            // Creates a ViewHolder and store references to the children views
            holder = new ViewHolder();
            holder.accountName = convertView.findViewById(R.id.presence_sdk_account_switch_name);
            holder.accountNameWrapper = convertView.findViewById(R.id.presence_sdk_account_switch_name_wrapper);
            holder.accountId = convertView.findViewById(R.id.presence_sdk_account_switch_id);
            holder.itemBackground = convertView.findViewById(R.id.presence_sdk_account_switch_background);
            holder.iconArchtics = convertView.findViewById(R.id.presence_sdk_switch_account_selector_image_archtics);
            holder.iconHost = convertView.findViewById(R.id.presence_sdk_switch_account_selector_image_host);
            // Captured once at creation, before any binding can replace the drawable, so it can be
            // restored later.
            holder.hostIcon = holder.iconHost.getDrawable();
            holder.isDefault = convertView.findViewById(R.id.presence_sdk_account_switch_default);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Set before binding, so a logo callback from this view's earlier position sees a mismatch
        // and does nothing.
        holder.index = position;

        if (position < accountItemsCount) {
            return bindRelatedItem(convertView, position, holder);
        }

        // getCount leaves no extra row when both users are logged in, so reaching here means the
        // counts disagree; the recycled view is returned unbound.
        if (isHostLoggedIn() && isArchticsLoggedIn()) {
            Log.e(TAG, "RelatedAccountsAdapter: Error items calculation!");
            return convertView;
        }

        //we should hide TM menu
        if (mHideTMCell) {
            // A fresh blank View stands in for the hidden row instead of the inflated layout.
            return new View(mContext);
        }else {
            return bindLastItem(convertView, holder);
        }
    }

    private View bindRelatedItem(View convertView, int position, ViewHolder holder) {
        TmxAccountDetailsResponseBody.TmxArchticsMemberInfo.MemberRelatedAccount itemData = getItem(position);

        holder.accountName.setText(itemData.mName);
        //add Indent for related account
        holder.accountNameWrapper.setPadding(RELATED_ITEM_INDENT, 0, 0, 0);

        //set a background color of the cell
        if (currentAccount == null) {
            // 0x22000000 is translucent black in ARGB and 0 is transparent. The color is set on
            // both branches because recycled rows keep their previous background.
            holder.itemBackground.setBackgroundColor(itemData.mIsCurrent ? 0x22000000 : 0);
        } else {
            // Highlights only when the row has a name and its mMemberId equals currentAccount.
            holder.itemBackground.setBackgroundColor(itemData.mName != null && currentAccount.equals(itemData.mMemberId) ? 0x22000000 : 0);
        }

        holder.accountId.setText(mContext.getString(R.string.presence_sdk_label_member_id, UserInfoManager.getArchticsAccountId(itemData.mMemberId)));
        holder.accountId.setVisibility(View.VISIBLE);

        // The load may complete after this view has been recycled for another position, which is
        // why the callback checks the position before applying the logo.
        BrandLogoHelper.loadBrandLogoImage(mContext, TEAM_ICON_SIZE,
                new BrandLogoHelper.LogoImageLoadedListener() {
                    @Override
                    public void onLogoImageLoaded(Drawable brandLogo) {
                        // For example, a row bound to position 2 and then reused for position 5
                        // has index 5, so the late callback for position 2 returns here.
                        if (holder.index != position) {
                            return;
                        }
                        holder.iconArchtics.setImageDrawable(brandLogo);
                        holder.iconArchtics.setVisibility(View.VISIBLE);
                    }
                });

        // Restores the original host drawable, because bindLastItem may have set the add-account
        // image on this recycled view.
        holder.iconHost.setImageDrawable(holder.hostIcon);
        holder.iconHost.setVisibility(itemData.mIsDefault && isHostLoggedIn() ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the marker's space, so names stay aligned across
        // default and non-default rows.
        holder.isDefault.setVisibility(itemData.mIsDefault ? View.VISIBLE : View.INVISIBLE);

        return convertView;
    }

    private View bindLastItem(View convertView, ViewHolder holder) {
        // The add-account image goes in the host slot when the host is logged in, otherwise in the
        // archtics slot; the other slot is hidden.
        if (this.isHostLoggedIn()) {
            holder.iconHost.setImageResource(R.drawable.presence_sdk_add_account);
            holder.iconHost.setVisibility(View.VISIBLE);
            holder.iconArchtics.setVisibility(View.GONE);
        } else {
            holder.iconArchtics.setImageResource(R.drawable.presence_sdk_add_account);
            holder.iconArchtics.setVisibility(View.VISIBLE);
            holder.iconHost.setVisibility(View.GONE);
        }

        holder.itemBackground.setBackgroundColor(0);

        // If archtics is logged in, the label comes from a fixed string resource; if only the host
        // is logged in, it is the team display name from ConfigManager. With neither logged in, it
        // stays empty and the prompt is formatted with "".
        String teamName = "";
        if (mArchticsUserInfo != null) {
            teamName = mContext.getString(R.string.presence_sdk_ticketmaster);
        } else if (mHostUserInfo != null){
            teamName = ConfigManager.getInstance(mContext).getTeamDisplayName();
        }

        holder.accountName.setText(mContext.getString(R.string.presence_sdk_login_to_team_account, teamName));

        // Clears the related-row indent that a recycled view may still carry.
        holder.accountNameWrapper.setPadding(0, 0, 0, 0);
        holder.accountId.setVisibility(View.GONE);

        holder.isDefault.setVisibility(View.GONE); //"+" item is never default

        return convertView;
    }
}
