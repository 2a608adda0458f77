/*
 * Pairs an invite id with its accept progress, LOADING or DONE.
 */
package com.dranotix.presencesdk.transfer.inapp.common

data class AcceptTicketHelperModel(
    val inviteId: String,
    val loadingType: LoadingType
) {
    enum class LoadingType {
        LOADING, DONE
    }
}
