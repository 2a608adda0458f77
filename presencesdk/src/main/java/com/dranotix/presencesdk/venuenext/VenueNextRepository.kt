/*
 * Looks up the external venue mapping for one id through the VenueNext delegate and reports the
 * result to a consumer as a Response carrying either an info-action builder or an error message.
 */
package com.dranotix.presencesdk.venuenext

import androidx.core.util.Consumer
import com.dranotix.presencesdk.VenueNextDelegate

class VenueNextRepository(
    private val venueNextDelegate: VenueNextDelegate
) {

    fun fetch(id: String, consumer: Consumer<Response>) {
        venueNextDelegate.retrieveExternalVenueMapping(
            VenueNextDelegate.MappingData.Builder(listOf(id))
            { venueNextMappingsResponse ->
                venueNextMappingsResponse
                    .takeIf {
                        // A blank or whitespace-only instance is treated as missing and leads to
                        // the error Response.
                        it.instance.isNotBlank()
                    }
                    ?.let {
                        VenueNextDelegate.InfoAction.Builder(it.instance)
                    }
                    ?.let { builder ->
                        consumer.accept(Response(
                            infoActionBuilder = builder,
                            error = null
                        ))
                    }
                    ?: run {
                        consumer.accept(Response(
                            infoActionBuilder = null,
                            error = "No response"
                        ))
                    }

            }
            .build()
        )
    }

    /**
     * Each Response sent by fetch sets exactly one of its two fields.
     */
    class Response(
        val infoActionBuilder: VenueNextDelegate.InfoAction.Builder?,
        val error: String?
    )
}
