package com.dranotix.presencesdk.login;

import androidx.annotation.Nullable;

public interface CompletionCallback {
    /**
     * Method to be implemented to listen to both success and failure events.
     */
    public void onCompletion(boolean success, @Nullable String message);

}
