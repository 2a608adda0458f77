/*
 * Supplies the row click handlers; each receives the tapped invite item.
 */
package com.dranotix.presencesdk.transfer.inapp.invites.ui.recyclerview

interface InviteViewCallback {
    val onDetails: (item: InviteItem) -> Unit
    val onAccept: (item: InviteItem) -> Unit
}
