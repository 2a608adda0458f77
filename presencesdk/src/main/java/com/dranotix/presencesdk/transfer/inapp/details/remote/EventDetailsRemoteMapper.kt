/*
 * Converts a parsed event into the details data model, using EventInfo to read its fields and
 * formatting the date for display.
 */
package com.dranotix.presencesdk.transfer.inapp.details.remote

import android.content.Context
import com.dranotix.presencesdk.eventlist.TmxEventListModel
import com.dranotix.presencesdk.eventlist.TmxEventListResponseBody
import com.dranotix.presencesdk.transfer.inapp.details.data.model.EventDetailsDataModel
import com.dranotix.presencesdk.util.DateUtil

internal fun TmxEventListResponseBody.TmEvent.mapToData(context: Context): EventDetailsDataModel {
    val eventInfo = TmxEventListModel.EventInfo(this@mapToData)
    // Arguments are positional, so their order must match the constructor's parameter order; the
    // date is the only value transformed on the way.
    return EventDetailsDataModel(
        eventInfo.mEventName,
        eventInfo.mEventImageLink,
        eventInfo.mStreamingEvent,
        eventInfo.mTicketCount,
        eventInfo.mTransferCount,
        eventInfo.mTransferCompleteCount,
        eventInfo.mResaleCount,
        eventInfo.mResaleSoldCount,
        DateUtil.getFormattedDate(context, eventInfo.mEventDate),
        eventInfo.mEventVenue)
}
