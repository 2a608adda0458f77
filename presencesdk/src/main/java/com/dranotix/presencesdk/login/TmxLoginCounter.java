package com.dranotix.presencesdk.login;

import com.dranotix.presencesdk.util.Log;

/**
 * Helper object to determine that Login automatically with recently logged in accounts is started.
 */
final class TmxLoginCounter
{
    private static final String TAG = TmxLoginCounter.class.getSimpleName();
    private static TmxLoginCounter sInstance = new TmxLoginCounter();
    private boolean loginIsPending = false;
    /**
     * Volatile so getPendingAccountsNumber can read it without taking the lock. The changes in
     * incLoginRequests and hasMoreAccounts are made under the lock.
     */
    private volatile int pendingAccountsNumber = 0;
    
    public static TmxLoginCounter getInstance()
    {
        return sInstance;
    }
    
    /**
     * Increment number of pending requests by one.
     */
    synchronized void incLoginRequests()
    {
        Log.d(TAG, "incLoginRequests() called pending accounts++");
        loginIsPending = true;
        pendingAccountsNumber++;
    }
    
    /**
     * Decrement number of pending requests by one.
     */
    private synchronized void decLoginRequests()
    {
        Log.d(TAG, "decLoginRequests() called pending accounts--");
        pendingAccountsNumber--;
    }
    
    /**
     * Reset counter (to zero) of pending requests.
     */
    void resetLoginRequests()
    {
        Log.d(TAG, "resetLoginRequests() called pending accounts=0");
        pendingAccountsNumber = 0;
        loginIsPending = false;
    }
    
    int getPendingAccountsNumber()
    {
        Log.d(TAG, "getPendingAccountsNumber() called");
        return pendingAccountsNumber;
    }
    
    boolean isLoginIsPending()
    {
        return loginIsPending;
    }
    
    /**
     * Uses up one pending account and reports whether any remain. The pending flag clears once the
     * count reaches zero or below. Example: after two incLoginRequests, the first call returns
     * true and the second returns false.
     */
    boolean hasMoreAccounts()
    {
        synchronized (this)
        {
            // Java locks are reentrant, so calling the synchronized decrement while holding this
            // lock does not block.
            decLoginRequests();
            Log.d(TAG, "pending accounts to getUserInfo: " + pendingAccountsNumber);
            boolean result = pendingAccountsNumber > 0;
            if (!result)
            {
                loginIsPending = false;
            }
            return result;
        }
    }
}
