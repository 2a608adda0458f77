/*
 * Money value for resale: a currency, a decimal amount string and a whole number of cents, kept in
 * step and passed between screens as a Parcelable. fromJSON parses with Gson, rejects a missing or
 * non-numeric amount, and fills in cents only when the server sent none. toJSON recomputes cents
 * from the amount before serializing. The Parcel constructor and writeToParcel must use the same
 * field order: currency, amount, cents.
 */
package com.dranotix.presencesdk.resale;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.dranotix.presencesdk.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Price model used for resale requests and responses, holding a currency and an amount.
 */

public class ResalePostingPrice implements Parcelable {

    private static final String TAG = ResalePostingPrice.class.getSimpleName();

    @SerializedName("currency")
    @Nullable
    String mCurrency;

    @SerializedName("amount")
    @Nullable
    public String mAmount;

    /**
     * Derived from mAmount: filled by fromJSON when zero, and always overwritten by toJSON.
     */
    @SerializedName("amountInCents")
    int mAmountInCents;

    ResalePostingPrice() {
    }

    /**
     * Reads in the order writeToParcel writes: currency, amount, then cents.
     */
    ResalePostingPrice(Parcel in) {
        this.mCurrency = in.readString();
        this.mAmount = in.readString();
        this.mAmountInCents = in.readInt();
    }

    /**
     * Instantiates a new ResalePostingPrice from JSON string.
     *
     * @param jsonString Raw JSON string
     * @return ResalePostingPrice object reference or null if fail.
     */
    @Nullable
    static ResalePostingPrice fromJSON(String jsonString) {

        Gson gson = new GsonBuilder().create();
        ResalePostingPrice res;
        try {
            res = gson.fromJson(jsonString, ResalePostingPrice.class);
        } catch (JsonSyntaxException | IllegalStateException e) {
            Log.e(TAG, "Price: JSON parsing exception:" + e.getMessage()
                    + "  (" + jsonString + ")");
            return null;
        }
        // Gson returns null for null or empty input, and that passes through as null.
        if (res == null) {
            return null;
        }
        if (res.mAmount != null) {

            double amount;
            try {
                amount = Double.parseDouble(res.mAmount);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Price: incorrect value. Price.mAmount is not a number: " + res.mAmount);
                return null;
            }
            // Rounds instead of truncating: "19.99" gives 1998.9999999999998 after multiplying, so
            // a plain cast would yield 1998 while rounding gives 1999.
            int calculatedCents = (int) Math.round(amount * 100.0);
            // Fills cents only when none were sent. A non-zero server value is kept even if it
            // disagrees with the amount, and an amount of "0" leaves cents at 0.
            if (res.mAmountInCents == 0 &&
                    calculatedCents != res.mAmountInCents) {
                res.mAmountInCents = calculatedCents;
            }
        } else {
            Log.e(TAG, "Price: incorrect value. Price.mAmount is null");
            return null;
        }

        return res;
    }

    /**
     * Converts the current price object into a JSONObject.
     *
     * @return The JSONObject representation of the current object.
     */
    @Nullable
    JSONObject toJSON() {
        // Unlike fromJSON, the amount always wins here and replaces any differing cents. A
        // non-numeric mAmount makes parseDouble throw NumberFormatException out of this method.
        if (mAmount != null) {
            double amount = Double.parseDouble(mAmount);
            int calculatedCents = (int) Math.round(amount * 100.0);
            if (calculatedCents != mAmountInCents) {
                mAmountInCents = calculatedCents;
            }
        }

        // Default Gson leaves null fields out, so a null currency or amount is absent from the
        // JSON.
        Gson gson = new Gson();
        String jsonString = gson.toJson(this);
        JSONObject json = null;
        try {
            json = new JSONObject(jsonString);
        } catch (JSONException e) {
            // On a conversion failure the error is logged and null is returned.
            Log.e(TAG, "Error converting Price to JSON");
        }
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mCurrency);
        dest.writeString(this.mAmount);
        dest.writeInt(this.mAmountInCents);
    }

    /**
     * Rebuilds instances through the Parcel constructor, so the read order stays tied to
     * writeToParcel.
     */
    public static final Parcelable.Creator<ResalePostingPrice> CREATOR = new Parcelable.Creator<ResalePostingPrice>() {
        @Override
        public ResalePostingPrice createFromParcel(Parcel source) {
            return new ResalePostingPrice(source);
        }

        @Override
        public ResalePostingPrice[] newArray(int size) {
            return new ResalePostingPrice[size];
        }
    };
}
