/*
 * Handles incoming VIEW deeplinks by configuring the Presence SDK from app string resources,
 * making sure the user is logged into the ARCHTICS backend, and then passing the link to the
 * parent deeplink handling. Control goes from onCreate to configurePresenceSdk, which either
 * handles the link at once or starts a login flow; the config-success and login-success callbacks
 * can also resume it. The deeplinkFlowStarted flag is shared between configurePresenceSdk and the
 * config callback so only one of them starts the flow. Web deeplinks get the member's email and id
 * attached, and barcode deeplinks open the event.
 */
package com.dranotix.presencesdk;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.experience.android.ExperienceSDK;
import com.experience.android.deeplink.ExpDeeplinkActivity;
import com.experience.android.model.UserInfo;
import com.dranotix.presencesdk.PresenceSDK.EventIdType;
import com.dranotix.presencesdk.login.PresenceLoginListener;
import com.dranotix.presencesdk.login.PresenceSdkConfigListener;
import com.dranotix.presencesdk.login.TMLoginApi.BackendName;
import com.dranotix.presencesdk.login.TMLoginApi.LoginMethod;
import com.dranotix.presencesdk.login.UserInfoManager.MemberInfo;
import com.dranotix.presencesdk.util.CommonUtils;

public class PresenceDeeplinkActivity extends ExpDeeplinkActivity implements PresenceLoginListener, PresenceSdkConfigListener {

	private static final String ExperienceSdkLogTag = "ExpAppDeeplink";

	/**
	 * Set by whichever of configurePresenceSdk or onPresenceSdkConfigSuccessful runs first; for
	 * example, if setConfig reports success before returning, the callback sets it and
	 * configurePresenceSdk then returns at its check.
	 */
	private boolean deeplinkFlowStarted;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// Only VIEW intents start configuration; any other action leaves handling to the parent
		// activity.
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			configurePresenceSdk();
		}
	}

	private void configurePresenceSdk() {
		Log.d(ExperienceSdkLogTag, "Configuring Presence SDK");
		// Registered before setConfig so that a success or failure reported by setConfig reaches
		// this activity's callbacks.
		PresenceSDK.getPresenceSDK(getApplicationContext()).registerConfigListener(this);

		String clientID = CommonUtils.getStringResourceByName(getApplicationContext(), "presenceSDKconsumerKey");
		String teamName = CommonUtils.getStringResourceByName(getApplicationContext(), "presenceSDKTeamName");
		// With either resource missing, configuration is abandoned and no deeplink is handled.
		if (TextUtils.isEmpty(clientID) || TextUtils.isEmpty(teamName)) {
			Log.e(ExperienceSdkLogTag, "ExperienceSDK parameters: 'presenceSDKconsumerKey' or 'presenceSDKTeamName' is not found in App Resources");
			PresenceSDK.getPresenceSDK(getApplicationContext()).unregisterConfigListener(this);
			return;
		}
		PresenceSDK.getPresenceSDK(getApplicationContext()).setConfig(clientID, teamName, true);

		if (deeplinkFlowStarted) {
			return;
		}
		deeplinkFlowStarted = true;
		if (isLoggedIn()) {
			handleExperienceDeeplink(false);
		} else {
			PresenceSDK.getPresenceSDK(getApplicationContext()).startLoginFlow(BackendName.ARCHTICS, this);
		}
	}

	/**
	 * When needLogin is true, the link runs only if already logged in, otherwise login starts and
	 * onLoginSuccessful later calls back with false, which skips the check.
	 */
	protected void handleExperienceDeeplink(boolean needLogin) {
		if (!needLogin || isLoggedIn()) {
			super.handleExperienceDeeplink();
		} else {
			PresenceSDK.getPresenceSDK(getApplicationContext()).startLoginFlow(BackendName.ARCHTICS, this);
		}
	}

	@Override
	protected void handleWebDeeplink(String webDeeplink, UserInfo userInfo) {
		// The parent always receives this object; if not logged in it carries no email or account
		// id.
		ExpMemberInfo expMemberInfo = new ExpMemberInfo();
		if (isLoggedIn()) {
			PresenceSDK.getPresenceSDK(getApplicationContext()).getMemberInfo(BackendName.ARCHTICS, expMemberInfo);
		}

		super.handleWebDeeplink(webDeeplink, expMemberInfo);
	}

	protected void handleBarcodeDeeplink(String eventId) {
		Log.i(ExperienceSdkLogTag, "Launching barcode for event: " + eventId);
		// When not logged in nothing happens and the activity stays open.
		if (isLoggedIn()) {
			PresenceSDK.getPresenceSDK(getApplicationContext()).jumpToOrderOrEvent(this, eventId, EventIdType.event);
			// Closed after handing the event to the Presence SDK.
			finish();
		}
	}

	private boolean isLoggedIn() {
		return PresenceSDK.getPresenceSDK(getApplicationContext()).isLoggedIntoTeam();
	}

	@Override
	public void onPresenceSdkConfigSuccessful() {
		Log.i(ExperienceSdkLogTag, "Successfully configured Presence SDK");

		PresenceSDK.getPresenceSDK(getApplicationContext()).unregisterConfigListener(this);

		// Skips starting the flow again when configurePresenceSdk has already set the flag.
		if (!deeplinkFlowStarted) {
			deeplinkFlowStarted = true;
			handleExperienceDeeplink(true);
		}
	}

	@Override
	public void onPresenceSdkConfigFailed(String reason) {
		Log.e(ExperienceSdkLogTag, "Error configuring presence sdk");
		// On failure no flow is started, so the deeplink is left unhandled.
		PresenceSDK.getPresenceSDK(getApplicationContext()).unregisterConfigListener(this);
	}

	@Override
	public void onLoginSuccessful(BackendName backendName, String ssoid) {
		Log.i(ExperienceSdkLogTag, "Inside onLoginSuccessful");

		handleExperienceDeeplink(false);
	}

	@Override
	public void onLoginFailed(BackendName backendName, String reason) {
		Log.i(ExperienceSdkLogTag, "Inside onLoginFailed");
	}

	@Override
	public void onLoginCancelled(BackendName backendName) {
		Log.i(ExperienceSdkLogTag, "Inside onLoginCancelled");
	}

	@Override
	public void onLoginMethodUsed(BackendName backendName, LoginMethod loginMethod) {
		Log.i(ExperienceSdkLogTag, "Inside onLoginMethodUsed");
	}

	@Override
	public void onLoginForgotPasswordClicked(BackendName backendName) {
		Log.i(ExperienceSdkLogTag, "Inside onLoginForgotPasswordClicked");
	}

	@Override
	public void onCacheCleared() {
		Log.i(ExperienceSdkLogTag, "Inside onCacheCleared");
	}

	@Override
	public void onMemberUpdated(BackendName backendName, @Nullable MemberInfo memberInfo) {
		Log.i(ExperienceSdkLogTag, "Inside onMemberUpdated");
	}

	@Override
	public void onLogoutSuccessful(BackendName backendName) {
		Log.i(ExperienceSdkLogTag, "Inside onLogoutSuccessful");

		// Only an ARCHTICS logout also logs out of ExperienceSDK; other backends are just logged.
		if (backendName == BackendName.ARCHTICS) {
			ExperienceSDK.logout();
		}
	}

	@Override
	public void onLogoutAllSuccessful() {
		Log.i(ExperienceSdkLogTag, "Inside onLogoutAllSuccessful");
	}

	@Override
	public void onLogoutFailed(BackendName backendName, String reason) {
		Log.i(ExperienceSdkLogTag, "Inside onLogoutFailed() " + backendName);
	}

	@Override
	public void onTokenRefreshed(BackendName backendName, String newToken) {
		Log.i(ExperienceSdkLogTag, "Inside onTokenRefreshed");
	}

	@Override
	public void onRefreshTokenFailed(BackendName backendName) {
		Log.i(ExperienceSdkLogTag, "Inside onRefreshTokenFailed");
	}

	@Override
	public void onLoginWindowDidDisplay(BackendName backendName) {
		Log.i(ExperienceSdkLogTag, "Inside onLoginWindowDidDisplay");
	}

	/**
	 * A UserInfo that fills its email and account id from the member info callback; a null
	 * memberInfo leaves both unset and the string argument is ignored.
	 */
	class ExpMemberInfo extends UserInfo implements PresenceSDK.MemberInfoCompletionCallback {

		@Override
		public void onMemberInfoLoaded(@Nullable MemberInfo memberInfo, @Nullable String s) {
			if (memberInfo != null) {
				setEmail(memberInfo.getEmail());
				setUserAccountId(memberInfo.getMemberId());
			}
		}
	}
}
