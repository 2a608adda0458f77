package com.dranotix.presencesdk.util

import com.dranotix.presencesdk.event_tickets.TmxEventTicketsResponseBody

import java.util.Currency
import java.util.Locale

/**
 * Get locale based currency symbol
 */
internal fun getLocaleBasedCurrencySymbol(): String = try {
    Currency.getInstance(Locale.getDefault())?.symbol.orEmpty()
} catch (ex: IllegalArgumentException) {
    ""
}

/**
 * Get formatted price with locale based currency
 */
internal fun String.getFormattedPriceWithLocaleCurrency(): String =
    String.format("%s%s", getLocaleBasedCurrencySymbol(), this)

/**
 * Get formatted price with the symbol of the given currency, or no symbol if the code is invalid
 */
internal fun String.getFormattedPriceWithCurrencyByLocale(currencyCode: String?): String {
    // A null code throws NullPointerException and an unknown one throws IllegalArgumentException;
    // both give an empty symbol. For example, "12.50" with "USD" gives "$12.50" in a US locale.
    var currencySymbol = try {
      Currency.getInstance(currencyCode).symbol
    } catch (ex: RuntimeException) {
        ""
    }
    return String.format("%s%s", currencySymbol, this)
}

/**
 * Only the first breakdown entry is read; a null or empty list gives "".
 */
internal fun List<TmxEventTicketsResponseBody.BreakdownPrice>?.getCurrencyFromPriceBreakdown(): String = this?.firstOrNull()?.currency.orEmpty()
