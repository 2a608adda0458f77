package com.dranotix.presencesdk.event_tickets.details.additional_info

import com.dranotix.presencesdk.eventlist.TmxEventListModel.EventInfo
import com.dranotix.presencesdk.util.Either
import kotlin.coroutines.cancellation.CancellationException

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

class TmxAdditionalInfoRepository(
        private val service: Service
) : AdditionalInfoRepository {

    override suspend fun fetch(eventInfo: EventInfo, ticketIds: List<String>): Either<String, List<AdditionalInfoResponseBody>> {
        return try {
            // Ids are joined with ",", so ids ["a", "b"] are sent as the single ticketIds[] value
            // "a,b". A null mEventId becomes an empty path segment.
            val result = service.getAdditionalInfo(
                    eventInfo.mEventId ?: "",
                    ticketIds.joinToString(",")
            )
            Either.Data(result)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other exception becomes an error with an empty message, so the cause is not reported.
            Either.Error("")
        }
    }

    interface Service {
        @GET("events/securetickets/{eventId}/info.json")
        suspend fun getAdditionalInfo(
                @Path("eventId") eventId: String,
                @Query("ticketIds[]") ticketIds: String
        ): List<AdditionalInfoResponseBody>
    }
}
