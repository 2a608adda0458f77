package com.dranotix.presencesdk.transfer;

/**
 * Why a transfer could not be initiated. INVALID_DVT sends the fan through device verification
 * (MFA) again; GENERIC lets the fan retry.
 */
public enum TmxTransferError {
    GENERIC,
    INVALID_DVT
}
