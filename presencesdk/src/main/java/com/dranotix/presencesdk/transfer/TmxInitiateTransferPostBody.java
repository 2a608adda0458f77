/*
 * Holds the JSON request body for initiating a transfer. It carries the event, the seat-transfer
 * and ticket ids, the price-display flag, a note and the recipient, each mapped to a wire key by
 * Gson's SerializedName. Only classes in this package can construct it or set its fields; other
 * code can only read them through the getters. fromJson and toJson convert it with a default Gson,
 * which leaves null fields out of the written JSON.
 */
package com.dranotix.presencesdk.transfer;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class TmxInitiateTransferPostBody {

    @SerializedName("event_id")
    @Nullable
    String mEventId;

    @SerializedName("seat_transfer_ids")
    @Nullable
    List<String> mSeatTransferIds;

    @SerializedName("ticket_ids")
    @Nullable
    List<String> mTicketIds;

    @SerializedName("is_display_price")
    @Nullable
    Boolean mIsDisplayPrice;

    @SerializedName("note")
    @Nullable
    String mNote;

    @SerializedName("recipient")
    @Nullable
    TransferRecipient mRecipient;

    /**
     * The recipient is nested under "recipient". Its contact value is stored in emailOrPhone but
     * written under the "email" key, while phone is a separate "phone" key.
     */
    public static class TransferRecipient {
        @SerializedName("email")
        @Nullable
        public String emailOrPhone;

        @SerializedName("first_name")
        @Nullable
        String firstName;

        @SerializedName("last_name")
        @Nullable
        String lastName;

        TransferRecipient(@Nullable String fName, @Nullable String lName, @Nullable String mail) {
            firstName = fName;
            lastName = lName;
            emailOrPhone = mail;
        }

        /** The phone number of an SMS recipient; the SMS with the transfer link goes to it. */
        @SerializedName("phone")
        @Nullable
        public String phone;

        TransferRecipient(@Nullable String fName, @Nullable String lName, @Nullable String mail, @Nullable String phoneNumber) {
            // Delegates the names and contact value to the three-argument constructor, then adds
            // the phone number.
            this(fName, lName, mail);
            phone = phoneNumber;
        }
    }

    TmxInitiateTransferPostBody() {
        // only classes in this package can instantiate
    }

    @Nullable
    public String getEventId() {
        return mEventId;
    }

    @Nullable
    public List<String> getSeatTransferIds() {
        return mSeatTransferIds;
    }

    @Nullable
    public List<String> getTicketIds() {
        return mTicketIds;
    }

    @Nullable
    public String getNote() {
        return mNote;
    }

    @Nullable
    public Boolean isDisplayPrice() {
        return mIsDisplayPrice;
    }

    @Nullable
    static TmxInitiateTransferPostBody fromJson(String response) {
        Gson gson = new GsonBuilder().create();
        // A new Gson with default settings is built on each call, as in toJson. A body written by
        // toJson therefore reads back through the same keys.
        return gson.fromJson(response, TmxInitiateTransferPostBody.class);
    }

    static String toJson(TmxInitiateTransferPostBody tmxInitiateTransferPostBody) {
        Gson gson = new GsonBuilder().create();
        return gson.toJson(tmxInitiateTransferPostBody);
    }
}
