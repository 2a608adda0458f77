/*
 * Substitutes one replacement value for every %s placeholder in a string.
 */
package com.dranotix.presencesdk.localization

internal class WildCardReplacer{
    fun replace(string:String,replacement:String):String{
        return string.replace("%s", replacement)
    }
}
