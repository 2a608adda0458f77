/*
 * One callback that opens help for an event id, using an Android Context.
 */
package com.dranotix.presencesdk.eventlist

import android.content.Context

interface ContextMenuListener {
    fun openHelp(context: Context, eventId: String)
}
