/*
 * Receives the notification info state for an error, possibly null.
 */
package com.dranotix.presencesdk.common;

import androidx.annotation.Nullable;

public interface TmxErrorCallback {
    void onError(@Nullable TmxNotificationInfoView.NotificationInfoState errorState);
}
