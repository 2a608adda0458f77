/*
 * Maps fan wallet JSON onto Gson data classes and offers two parsers. parseFanWalletCard reads a
 * bare payload object, copies its nonce into the funding info's walletId and returns that funding
 * info, or null when parsing fails. parseFanWalletItem reads the outer object whose "payload" key
 * holds the same structure.
 */
package com.dranotix.presencesdk.resale.fanwallet

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.dranotix.presencesdk.util.Log

data class FanWalletItem (@SerializedName("payload") val payload : Payload) {

    data class Payload (val address : FanWalletAccountAddress,
                        val fundingInfo : FundingInfo,
                        val nonce : String,
                        val isNewWalletItem : Boolean)

    /**
     * walletId is a var so parseFanWalletCard can set it after deserialization.
     */
    data class FundingInfo (val cardholderName : String,
                            var clawback : Boolean,
                            val expirationMonth : Int,
                            val expirationYear : Int,
                            val fundingMethod : String,
                            val fundingSource : String,
                            val lastFour : String,
                            val routingNumber : String,
                            val accountNumberAch : String,
                            val firstName : String,
                            val lastName : String,
                            var walletId : String
                            )

    /**
     * Gson fills fields by reflection and ignores Kotlin's non-null types, so any field missing
     * from the JSON ends up null here.
     */
    data class FanWalletAccountAddress(val delegationOrMunicipality : String,
                            val county : String,
                            val city : String,
                            val postcode : String,
                            val zipCode : String,
                            val phone : String,
                            val province : String,
                            val state : String,
                            val address : String,
                            val country : String,
                            val postalCode : String)


    companion object {

        private const val TAG = "FanWalletItem"

        @JvmStatic
        fun parseFanWalletCard(json : String) : FundingInfo? {
            val gson = Gson()
            var payload: Payload? = null
            try {
                // The input is the inner payload object itself, not the wrapper with a "payload"
                // key; empty input makes Gson return null.
                payload = gson.fromJson(json, Payload::class.java)
            } catch (e : Exception) {
                // The exception is only logged, leaving payload null so the method returns null
                // below.
                Log.e(TAG, "Error parsing FanWallet item from JSON")
            }

            // Any walletId already present in the JSON is always overwritten by the nonce.
            payload?.let {

                // The payload nonce serves as the wallet id of the card
                (it.fundingInfo as FundingInfo?)?.walletId = it.nonce
            } ?: run {
                // This non-local return exits parseFanWalletCard, not just the run block.
                return null
            }

            // Reached only with a non-null payload, because the run branch returned.
            return payload.fundingInfo

        }

        @JvmStatic
        fun parseFanWalletItem(json : String) : FanWalletItem {
            val gson = Gson()
            // Parse errors are not caught here and propagate to the caller.
            return gson.fromJson(json, FanWalletItem::class.java)
        }

    }
}
