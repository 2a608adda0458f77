/*
 * Reads login flags from ConfigManager and combines them into one yes/no answer for quick login
 * with modern accounts.
 */
package com.dranotix.presencesdk.login

import android.content.Context

internal class QuickLoginResolver(private val context: Context) {
    fun isQuickLoginAndModernAccounts(): Boolean {
        val configManager = ConfigManager.getInstance(context)
        val GBL_ENABLE_QUICK_LOGIN = configManager.quickLogin
        val GBL_DISABLE_QUICK_LOGIN = configManager.disableQuickLogin
        val GBL_MHOST_LOGIN_ACCOUNTS_MODERN = configManager.mHostLoginModernAccountsEnabled
        val GBL_ARCHTICS_LOGIN_ACCOUNTS_MODERN = configManager.mArchticsLoginModernAccountsEnabled
        // True only if a modern-accounts flag is set and quick login is enabled but not disabled;
        // enable and disable both true yields false.
        return ((GBL_MHOST_LOGIN_ACCOUNTS_MODERN || GBL_ARCHTICS_LOGIN_ACCOUNTS_MODERN)
                && (GBL_ENABLE_QUICK_LOGIN && !GBL_DISABLE_QUICK_LOGIN))
    }
}
