/*
 * Input checks for the entrance presenter: null-or-empty text, and email format, which is
 * delegated to CommonUtils.
 */
package com.dranotix.presencesdk.entrance;

import androidx.annotation.Nullable;

import com.dranotix.presencesdk.util.CommonUtils;

public class FederatedEntranceModel {

    /**
     * @return true for null or empty value
     */
    boolean isEmpty(@Nullable CharSequence inputString) {
        return inputString == null || inputString.length() == 0;
    }

    boolean isEmailValid(String email) {
        return CommonUtils.isEmailValid(email);
    }
}
