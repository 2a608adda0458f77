/*
 * Holds a customer reference and optional name parts, formatted into one uppercased display
 * string.
 */
package com.dranotix.presencesdk.event_tickets

data class TMXCustomerData(
    val customerReferenceNumber : String?,
    val customerDisplayName: CustomerDisplayName?
) {
    data class CustomerDisplayName (
        val title : String?,
        val name : String?,
        val surname : String?) {

        fun getDisplayName() : String {
            // For example, mr, jo, li gives "MR. JO LI"; a null part becomes empty, but the dot
            // and spaces stay.
            return "${title?.toUpperCase() ?: ""}. ${name?.toUpperCase() ?: ""} ${surname?.toUpperCase() ?: ""}"
        }
    }
}
