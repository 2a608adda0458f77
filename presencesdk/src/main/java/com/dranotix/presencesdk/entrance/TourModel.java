package com.dranotix.presencesdk.entrance;

import android.content.Context;
import android.text.TextUtils;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.login.ConfigManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the entrance tour pages from the same texts the entrance screen shows: signing in with the
 * team account, then recovering its password.
 */
class TourModel {

    private final List<TourData> mItems = new ArrayList<>();

    TourModel(Context context) {
        String teamName = ConfigManager.getInstance(context).getTeamDisplayName();
        if (TextUtils.isEmpty(teamName)) {
            teamName = context.getString(R.string.presence_sdk_login_opening_team_account);
        }
        mItems.add(new TourData(context.getString(R.string.presence_sdk_team_login_button_text, teamName),
                context.getString(R.string.presence_sdk_login_opening_signin_instruction_team_first_part, teamName)));
        mItems.add(new TourData(context.getString(R.string.presence_sdk_login_opening_forgot_password),
                context.getString(ConfigManager.getInstance(context).mUseNewAccountManger
                        ? R.string.presence_sdk_login_opening_forgot_pw_instruction_nam
                        : R.string.presence_sdk_login_opening_forgot_pw_instruction_oam)));
    }

    int getCount() {
        return mItems.size();
    }

    /**
     * A position outside the pages gives null.
     */
    TourData getNextItem(int position) {
        return position >= 0 && position < mItems.size() ? mItems.get(position) : null;
    }
}
