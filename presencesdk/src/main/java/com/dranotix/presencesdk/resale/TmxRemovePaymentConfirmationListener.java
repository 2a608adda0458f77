/*
 * Callbacks from the removal dialog for confirm and cancel.
 */
package com.dranotix.presencesdk.resale;

interface TmxRemovePaymentConfirmationListener {
    void onPaymentAccountRemoveConfirmedOkay();
    void onPaymentAccountRemoveConfirmedCancel();
}
