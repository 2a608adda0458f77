package com.dranotix.presencesdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dranotix.presencesdk.login.PresenceLoginListener;
import com.dranotix.presencesdk.login.PresenceSdkConfigListener;
import com.dranotix.presencesdk.login.TMLoginApi;
import com.dranotix.presencesdk.login.UserInfoManager;
import com.dranotix.stubserver.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A host app's part, played on Robolectric against the stand-in server: a plain activity with a
 * container made in code, the SDK's start sequence, a login listener that prints what it is told,
 * and the SDK's log on stdout.
 * Run it with: mvn -B test -pl presencesdk -am -Dtest=HostAppExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

    public static final String CONSUMER_KEY = "psdk-test-key";

    /** The host's screen: one container that the SDK fills. */
    public static class HostActivity extends AppCompatActivity {
        public static final int CONTAINER_ID = View.generateViewId();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            container.setId(CONTAINER_ID);
            setContentView(container);
        }
    }

    /** Prints and keeps every call the SDK makes on the host's listeners. */
    public static class PrintingListener implements PresenceLoginListener, PresenceSdkConfigListener {
        public final List<String> heard = new ArrayList<>();

        void hear(String what) {
            System.out.println("HOST heard: " + what);
            heard.add(what);
        }

        @Override public void onPresenceSdkConfigSuccessful() { hear("config successful"); }
        @Override public void onPresenceSdkConfigFailed(String error) { hear("config failed: " + error); }
        @Override public void onLoginSuccessful(TMLoginApi.BackendName backendName, String userName) { hear("login successful " + backendName + " " + userName); }
        @Override public void onLoginFailed(TMLoginApi.BackendName backendName, String errorMessage) { hear("login failed " + backendName + ": " + errorMessage); }
        @Override public void onLoginCancelled(TMLoginApi.BackendName backendName) { hear("login cancelled " + backendName); }
        @Override public void onLoginMethodUsed(TMLoginApi.BackendName backendName, TMLoginApi.LoginMethod loginMethod) { hear("login method " + backendName + " " + loginMethod); }
        @Override public void onLoginForgotPasswordClicked(TMLoginApi.BackendName backendName) { hear("forgot password " + backendName); }
        @Override public void onCacheCleared() { hear("cache cleared"); }
        @Override public void onMemberUpdated(TMLoginApi.BackendName backendName, UserInfoManager.MemberInfo memberInfo) { hear("member updated " + backendName); }
        @Override public void onLogoutSuccessful(TMLoginApi.BackendName backendName) { hear("logout " + backendName); }
        @Override public void onLogoutAllSuccessful() { hear("logout all"); }
        @Override public void onLogoutFailed(TMLoginApi.BackendName backendName, String errorMessage) { hear("logout failed " + backendName + ": " + errorMessage); }
        @Override public void onTokenRefreshed(TMLoginApi.BackendName backendName, String errorMessage) { hear("token refreshed " + backendName); }
        @Override public void onRefreshTokenFailed(TMLoginApi.BackendName backendName) { hear("refresh failed " + backendName); }
        @Override public void onLoginWindowDidDisplay(TMLoginApi.BackendName backendName) { hear("login window shown " + backendName); }
    }

    /** The start sequence a host app runs; returns the activity with the SDK in its container. */
    public static HostActivity startHost(String consumerKey, PrintingListener listener) {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        PresenceSDK sdk = PresenceSDK.getPresenceSDK(activity.getApplicationContext());
        sdk.setEnvironment(PresenceSDK.SDKEnvironment.TEST);
        sdk.registerConfigListener(listener);
        sdk.setConfig(consumerKey, "Example Team", true);
        // A host sets the config when it starts and shows the SDK later: the config's answer comes first.
        waitFor(() -> listener.heard.stream().anyMatch(h -> h.startsWith("config")));
        sdk.start(activity, HostActivity.CONTAINER_ID, listener);
        return activity;
    }

    /** Runs the main looper while the SDK's network calls come back, until done or 30 s pass. */
    public static boolean waitFor(BooleanSupplier done) {
        return runLooper(done, 600);
    }

    /** Runs the main looper for 10 s, letting whatever the SDK started come back. */
    public static void settle() {
        runLooper(() -> false, 200);
    }

    private static boolean runLooper(BooleanSupplier done, int steps) {
        for (int i = 0; i < steps && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    /** The texts on screen inside a view, as a fan reads them. */
    public static List<String> textsOn(View view) {
        List<String> texts = new ArrayList<>();
        if (view != null && view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.addAll(textsOn(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        StandInServer server = StandInServer.start(8080);
        try {
            PrintingListener listener = new PrintingListener();
            HostActivity activity = startHost(CONSUMER_KEY, listener);
            waitFor(() -> listener.heard.contains("config successful") || listener.heard.stream().anyMatch(h -> h.startsWith("config failed")));
            waitFor(() -> !textsOn(activity.findViewById(HostActivity.CONTAINER_ID)).isEmpty());
            System.out.println("HOST screen: " + textsOn(activity.findViewById(HostActivity.CONTAINER_ID)));
        } finally {
            server.stop();
        }
    }
}
