/*
 * Masks a member's email and member ID, keeping more leading and trailing characters as the value
 * gets longer; the entry point overwrites the fields on the given MemberInfo and returns that same
 * object.
 */
package com.dranotix.presencesdk.util

import android.content.Context
import com.dranotix.presencesdk.login.UserInfoManager

object MaskUtil {

    // Member data is only masked when running outside the Ticketmaster and Live Nation apps.
    fun getMaskedMemberInfoIfNeeds(context: Context, memberInfo: UserInfoManager.MemberInfo): UserInfoManager.MemberInfo {
        if (!CommonUtils.checkIfTmApp(context) && !CommonUtils.checkIfLnApp(context)) {
            memberInfo.email = maskEmailAddress(memberInfo.email)
            memberInfo.memberId = maskMemberId(memberInfo.memberId)
        }
        return memberInfo
    }

    fun maskEmailAddress(email: String): String {
        val splitEmail = email.split("@")
        // Anything other than exactly one '@' gives an empty string.
        if (splitEmail.size != 2) return ""

        val name = splitEmail[0]
        val address = splitEmail[1]

        if (name.isEmpty() || address.isEmpty()) return ""

        return if (name.length < 2) {
            "*@$address"
        } else if (name.length < 6) {
            "${name.first()}***${name.last()}@$address"
        } else {
            "${name.substring(0, 3)}***${name.substring(name.length - 3)}@$address"
        }
    }

    fun maskMemberId(memberId: String): String {
        val maskString = "****"
        return when {
            // An ID of length 0 or 1 maps to a fixed "****1".
            memberId.length < 2 -> {
                "$maskString".plus("1")
            }
            memberId.length <= 4 -> {
                "$maskString".plus(memberId.substring(memberId.length - 2))
            }
            // Lengths 5 to 7 keep the last four characters, so "abcdefg" becomes "****defg".
            memberId.length < 8 -> {
                "$maskString".plus(memberId.substring(memberId.length - 4))
            }
            // For example, "ab.cd.efgh" becomes "****.cd.****": the text before the first dot and
            // after the last dot is masked.
            memberId.contains('.') -> {
                memberId.replaceBefore('.', maskString).replaceAfterLast('.', maskString)
            }
            else -> {
                "${memberId.substring(0, 4)}$maskString${memberId.substring(memberId.length - 4)}"
            }
        }
    }
}
