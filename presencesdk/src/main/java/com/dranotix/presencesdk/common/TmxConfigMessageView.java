/*
 * Shows a centred spinner and a waiting message while the SDK configuration runs, then swaps them
 * for a ready message or the error text. The view tree is built in code in onCreateView. onStart
 * first catches a configuration that is already present and then registers with ConfigManager.
 * onStop unregisters, so results only reach the view between onStart and onStop.
 */
package com.dranotix.presencesdk.common;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dranotix.presencesdk.R;
import com.dranotix.presencesdk.login.ConfigManager;
import com.dranotix.presencesdk.login.PresenceSdkConfigListener;

/**
 * Placeholder that PresenceSDK.start(..., showEvents = false) puts in the host's container: it
 * tells the fan how the SDK configuration goes until start() is called again with the UI.
 */
public class TmxConfigMessageView extends Fragment implements PresenceSdkConfigListener {

    /**
     * Created together with mTvMessage in onCreateView, so a non-null mTvMessage means this one is
     * set too.
     */
    private ProgressBar mProgressBar;
    private TextView mTvMessage;

    /**
     * Takes no arguments, because the view reads its state from ConfigManager when it starts.
     */
    public static TmxConfigMessageView newInstance() {
        return new TmxConfigMessageView();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        mProgressBar = new ProgressBar(requireContext());
        mTvMessage = new TextView(requireContext());
        mTvMessage.setGravity(Gravity.CENTER);
        mTvMessage.setText(R.string.presence_sdk_config_message_waiting);
        root.addView(mProgressBar);
        root.addView(mTvMessage);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A configuration that arrived before this view was shown counts as done.
        if (ConfigManager.getInstance(requireContext()).isApigeeEntryPresent()) {
            onPresenceSdkConfigSuccessful();
        }
        ConfigManager.getInstance(requireContext()).registerConfigListener(this);
    }

    @Override
    public void onStop() {
        // Unregistering before super.onStop keeps ConfigManager from calling a fragment that is no
        // longer started; requireContext still works at this point.
        ConfigManager.getInstance(requireContext()).unregisterConfigListener(this);
        super.onStop();
    }

    @Override
    public void onPresenceSdkConfigSuccessful() {
        // A result can arrive before onCreateView has built the views. In that case nothing is
        // shown, and onStart checks again later.
        if (mTvMessage == null) {
            return;
        }
        mProgressBar.setVisibility(View.GONE);
        mTvMessage.setText(R.string.presence_sdk_config_message_ready);
    }

    @Override
    public void onPresenceSdkConfigFailed(String error) {
        if (mTvMessage == null) {
            return;
        }
        mProgressBar.setVisibility(View.GONE);
        // The failure text from ConfigManager is shown as it is, in place of the waiting message.
        mTvMessage.setText(error);
    }
}
