package com.dranotix.presencesdk

import androidx.core.util.Consumer

interface VenueNextDelegate {

    enum class VenueNextAction {
        ORDER, WALLET
    }

    /**
     * Data used to fetch mapping when delegate is called to retrieve mapping
     * @param ids - ids to fetch the mappings for
     * @param consumer - When you have fetched the mappings call this to return the data back
     */
    class MappingData private constructor(builder: Builder) {
        /**
         * Same list instance given to the Builder, so later changes to that list show here.
         */
        val ids: List<String> = builder.ids
        val consumer: Consumer<VenueNextMappingsResponse> = builder.consumer

        class Builder(val ids: List<String>, val consumer: Consumer<VenueNextMappingsResponse>) {
            fun build() = MappingData(this)
        }
    }

    /**
     * Data needed to handle a venuenext action
     * @param instanceName - name of the instance the action belongs to
     * @see InfoAction.Builder.addVenueNextAction
     */
    class InfoAction private constructor(builder: Builder) {
        val instanceName: String = builder.instanceName
        /**
         * Null unless addVenueNextAction was called before build.
         */
        val venueNextAction: VenueNextAction? = builder.venueNextAction

        class Builder(val instanceName: String) {
            var venueNextAction: VenueNextAction? = null

            /**
             * venuenext Order or wallet action
             * @param venueNextAction
             */
            fun addVenueNextAction(venueNextAction: VenueNextAction): Builder {
                // Returns the builder for chaining; a second call replaces the earlier action.
                this.venueNextAction = venueNextAction
                return this
            }

            fun build() = InfoAction(this)
        }
    }

    /**
     * Consumed to send back the result of mappings down
     */
    class VenueNextMappingsResponse private constructor(builder: Builder) {
        /**
         * Values are read from the builder once, in build; later changes to the builder's vars do
         * not affect this object.
         */
        val id: String = builder.id
        val externalRefId: String = builder.externalRefId
        val instance: String = builder.instance

        /**
         * Fields are vars, so they can be reassigned after construction and before build.
         */
        class Builder(var id: String, var externalRefId: String, var instance: String) {
            fun build(): VenueNextMappingsResponse {
                if (id == null) id = ""
                if (externalRefId == null) this.externalRefId = ""
                if (instance == null) this.instance = ""
                return VenueNextMappingsResponse(this)
            }
        }
    }

    /**
     * Asks for the external venue mappings
     *
     * @param mappingData - send mappings back through its consumer (see VenueNextMappingsResponse)
     */
    fun retrieveExternalVenueMapping(mappingData: MappingData)

    /**
     * Handles the given venuenext action
     *
     * @param infoAction
     */
    fun handleVenueNextAction(infoAction: InfoAction)
}
