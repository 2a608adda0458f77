/*
 * Checks TmxLoginCounter's pending-account count through a short sequence on its shared instance.
 * Two increments make a login pending with two accounts. The first hasMoreAccounts call answers
 * true and the second false, after which the login is no longer pending.
 */
package com.dranotix.presencesdk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The counter that tells the login flow whether recently signed-in accounts are still being fetched. */
@RunWith(RobolectricTestRunner.class)
public class TmxLoginCounterTest {

    @Test
    public void pendingAccountsAreUsedUpOneByOne() {
        TmxLoginCounter counter = TmxLoginCounter.getInstance();
        // getInstance returns shared state, so the count is reset first to keep earlier tests from
        // changing the numbers.
        counter.resetLoginRequests();
        counter.incLoginRequests();
        counter.incLoginRequests();
        assertTrue(counter.isLoginIsPending());
        assertEquals(2, counter.getPendingAccountsNumber());
        assertTrue(counter.hasMoreAccounts());
        assertFalse(counter.hasMoreAccounts());
        assertFalse(counter.isLoginIsPending());
    }
}
