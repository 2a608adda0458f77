package com.dranotix.presencesdk.transfer;

/**
 * How the recipient of a transfer is reached: by email, or by an SMS sent from the fan's own
 * messaging app with the transfer link.
 */
public enum TransferRecipientType {
    RECIPIENT_TYPE_EMAIL,
    RECIPIENT_TYPE_SMS
}
