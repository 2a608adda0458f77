/*
 * Gson model of a posting-details response whose top level is a JSON array. fromJson turns the
 * text into a list of TmxPostingItem. Each item holds event data, flat tickets, prices, seat
 * descriptions and a nested section, row and seat tree. Every nested class is Serializable, so a
 * whole posting can travel in a Bundle or Intent extra. Fields bind by their SerializedName keys,
 * so a key missing from the JSON leaves the Java default (null, false or 0) or the field's
 * initializer.
 */
package com.dranotix.presencesdk.resale;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.dranotix.presencesdk.util.Log;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * POJO for deserialization of the PostingDetails response body.
 */

public final class TmxPostingDetailsResponseBody {
    private static final String TAG = TmxPostingDetailsResponseBody.class.getName();

    @Nullable
    public static List<TmxPostingItem> fromJson(final String json) {
        final Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the element type List<TmxPostingItem>; a plain
        // List.class would make Gson build generic maps instead of TmxPostingItem objects.
        final Type responseType = new TypeToken<List<TmxPostingItem>>(){}.getType();

        try {
            // A null input string makes Gson return null rather than throw.
            return gson.fromJson(json, responseType);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "fromJson: " + e.getMessage());
            return null;
        }
    }

    /**
     * One posting. It keeps the raw strings from the server, and none of its fields are parsed,
     * converted or checked here.
     */
    public final static class TmxPostingItem implements Serializable {

        /**
         * A fixed id keeps serialized postings readable across builds as long as the fields stay
         * compatible.
         */
        private static final long serialVersionUID = -4997877566111155431L;

        @SerializedName("add_datetime")
        @Nullable
        String addDatetime;

        /**
         * Stores the given list reference as is, and accepts null.
         */
        public void setTickets(@Nullable List<Ticket> tickets) {
            this.tickets = tickets;
        }

        @Nullable
        public String getAddDatetime() {
            return addDatetime;
        }

        @Nullable
        public Event getEvent() {
            return event;
        }

        @Nullable
        public String getExpirationOffset() {
            return expirationOffset;
        }

        /**
         * These flag getters return false when the JSON key is absent, because the fields are
         * primitive booleans.
         */
        public boolean getAllowSplits() {
            return isAllowSplits;
        }

        public boolean getArchtics() {
            return isArchtics;
        }

        public boolean getHost() {
            return isHost;
        }

        @Nullable
        public String getPayoutMethod() {
            return payoutMethod;
        }

        /**
         * Each Price keeps its amount as a string, so callers convert it before doing any
         * arithmetic.
         */
        @Nullable
        public Price getPayoutPrice() {
            return this.payoutPrice;
        }

        @Nullable
        public Price getFeePrice() {
            return this.feePrice;
        }

        @Nullable
        public Price getBuyerPrice() {
            return this.buyerPrice;
        }

        @Nullable
        public Price getTicketPrice() {
            return ticketPrice;
        }

        @SerializedName("is_archtics")
        private boolean isArchtics;

        @SerializedName("is_host")
        private boolean isHost;

        @SerializedName("payout_method")
        @Nullable
        private String payoutMethod;

        @SerializedName("payout_price")
        @Nullable
        private Price payoutPrice;

        @SerializedName("fee_price")
        @Nullable
        private Price feePrice;

        @SerializedName("buyer_price")
        @Nullable
        private Price buyerPrice;

        @SerializedName("ticket_price")
        @Nullable
        private Price ticketPrice;

        @SerializedName("posting_id")
        @Nullable
        private String postingId;

        @SerializedName("pricing_model")
        @Nullable
        private String pricingModel;

        /**
         * Stays null when the key is absent, unlike tickets, which starts as an empty list.
         */
        @SerializedName("seat_descriptions")
        @Nullable
        private List<SeatDescription> seatDescriptions = null;

        @SerializedName("sections")
        @Nullable
        private List<Section> sections = null;

        @SerializedName("status")
        @Nullable
        String status;

        @SerializedName("event")
        @Nullable
        private Event event;

        /**
         * Starts empty so a response without "tickets" yields an empty list rather than null.
         */
        @SerializedName("tickets")
        @Nullable
        private List<Ticket> tickets = new ArrayList<>();

        @SerializedName("expiration_offset")
        @Nullable
        private String expirationOffset;

        /**
         * Package-private, unlike most fields, and read through getAllowSplits.
         */
        @SerializedName("is_allow_splits")
        boolean isAllowSplits;

        @Nullable
        public String getPostingId() {
            return postingId;
        }

        @Nullable
        public String getPricingModel() {
            return pricingModel;
        }

        @Nullable
        public List<SeatDescription> getSeatDescriptions() {
            return seatDescriptions;
        }

        @Nullable
        public List<Section> getSections() {
            return sections;
        }

        @Nullable
        public String getStatus() {
            return status;
        }

        @Nullable
        public List<Ticket> getTickets() {
            return tickets;
        }

        /**
         * Overloads rather than overrides equals(Object), so it runs only when the argument's
         * static type is TmxPostingItem. It matches on posting id ignoring case, so "AB12" and
         * "ab12" are equal. It returns false when the argument or its id is null, or when only
         * this item's id is null.
         */
        public boolean equals(TmxPostingItem item) {
            return item != null
                    && item.getPostingId() != null
                    && item.getPostingId().equalsIgnoreCase(this.postingId);
        }

        /**
         * Event details of the posting, exposed as public fields with no getters.
         */
        public final static class Event implements Serializable {
            @SerializedName("name")
            @Nullable
            public String name;

            @SerializedName("host_event")
            public boolean hostEvent;

            @SerializedName("archtics_event_id")
            @Nullable
            public String archticsEventId;

            /**
             * Falls back to 0 when the key is absent.
             */
            @SerializedName("ticket_count")
            public int ticketCount;

            @SerializedName("_large")
            public boolean large;

            @SerializedName("description")
            @Nullable
            public String description;

            @SerializedName("archtics_event_code")
            @Nullable
            public String archticsEventCode;

            /**
             * Date flags and override texts, plus a duration whose unit this code does not fix.
             */
            @SerializedName("event_date")
            @Nullable
            public EventDate eventDate;

            @SerializedName("venue")
            @Nullable
            public Venue venue;

            @SerializedName("event_type_name")
            @Nullable
            public String eventTypeName;

            @SerializedName("event_image")
            @Nullable
            public EventImage eventImage;

            /**
             * Image metadata; height and width are 0 when absent.
             */
            public final static class EventImage implements Serializable {

                @SerializedName("height")
                public int height;

                @SerializedName("image_id")
                @Nullable
                public String imageId;

                @SerializedName("name")
                @Nullable
                public String name;

                @SerializedName("url")
                @Nullable
                public String url;

                @SerializedName("width")
                public int width;
            }

            /**
             * Venue with optional address, coordinates, name, timezone and id.
             */
            public final static class Venue implements Serializable {

                @SerializedName("address")
                @Nullable
                public Address address;

                @SerializedName("geolocation")
                @Nullable
                public Geolocation geolocation;

                @SerializedName("name")
                @Nullable
                public String name;

                @SerializedName("timezone")
                @Nullable
                public String timezone;

                @SerializedName("venue_id")
                @Nullable
                public String venueId;


                /**
                 * Coordinates are kept as strings, so callers parse them if they need numbers.
                 */
                public final static class Geolocation implements Serializable {

                    @Nullable
                    @SerializedName("longitude")
                    public String longitude;

                    @Nullable
                    @SerializedName("latitude")
                    public String latitude;

                    @Nullable
                    @SerializedName("altitude")
                    public String altitude;
                }

                /**
                 * Only the country is mapped from the address object; any other keys in it are
                 * ignored.
                 */
                public final static class Address implements Serializable {

                    @SerializedName("country")
                    @Nullable
                    public String country;
                }
            }

            public final static class EventDate implements Serializable {

                /**
                 * Each has...Override flag pairs with the matching override text below.
                 */
                @SerializedName("has_date_override")
                public boolean hasDateOverride;

                @SerializedName("has_time_override")
                public boolean hasTimeOverride;

                @SerializedName("date_override_text")
                @Nullable
                public String dateOverrideText;

                @SerializedName("time_override_text")
                @Nullable
                public String timeOverrideText;

                @SerializedName("duration")
                public int duration;
            }
        }

        /**
         * Flat per-ticket record; postingId and seatPostingId link a ticket back to its listing.
         */
        public final static class Ticket implements Serializable {
            @SerializedName("event_id")
            @Nullable
            public String eventId;

            @SerializedName("ticket_id")
            @Nullable
            public String ticketId;

            @SerializedName("section_label")
            @Nullable
            public String sectionLabel;

            @SerializedName("row_label")
            @Nullable
            public String rowLabel;

            @SerializedName("seat_label")
            @Nullable
            public String seatLabel;

            @SerializedName("entry_gate")
            @Nullable
            public String entryGate;

            @SerializedName("ticket_type")
            @Nullable
            public String ticketType;

            /**
             * A float here, while SectionTicket.ticketPrice is an int. A decimal price under that
             * int key raises JsonSyntaxException, and fromJson then returns null for the whole
             * response.
             */
            @SerializedName("ticket_price")
            public float ticketPrice;

            @SerializedName("transfer_status")
            @Nullable
            public String transferStatus;

            @SerializedName("posting_status")
            @Nullable
            public String postingStatus;

            @SerializedName("render_status")
            @Nullable
            public String renderStatus;

            @SerializedName("event_code")
            @Nullable
            public String eventCode;

            @SerializedName("event_name")
            @Nullable
            public String eventName;

            @SerializedName("is_host_ticket")
            public boolean isHostTicket;

            @SerializedName("order_id")
            @Nullable
            public String orderId;

            @SerializedName("barcode_url")
            @Nullable
            public String barcodeUrl;

            @SerializedName("barcode")
            @Nullable
            public String barcode;

            @SerializedName("posting_id")
            @Nullable
            public String postingId;

            @SerializedName("seat_posting_id")
            @Nullable
            public String seatPostingId;
        }

        /**
         * Amount and currency, both kept as the raw strings from the response.
         */
        public final static class Price implements Serializable {
            @Nullable
            @SerializedName("currency")
            public String currency;

            @Nullable
            @SerializedName("amount")
            public String amount;
        }

        /**
         * A seat description text, with isRequired false when absent.
         */
        public final static class SeatDescription implements Serializable {

            @SerializedName("description")
            @Nullable
            public String description;
            @SerializedName("is_required")
            public boolean isRequired;
        }

        /**
         * Top of the section, row and seat tree; rows stays null when absent.
         */
        public final static class Section implements Serializable {

            @SerializedName("section_label")
            @Nullable
            public String sectionLabel;

            @SerializedName("section_name")
            @Nullable
            public String sectionName;

            @SerializedName("formatted_section_name")
            @Nullable
            public String formattedSectionName;

            @SerializedName("rows")
            @Nullable
            public List<Row> rows = null;

            /**
             * A row in a section, holding its own list of seat tickets.
             */
            public final static class Row implements Serializable {

                @SerializedName("row_label")
                @Nullable
                public String rowLabel;

                @SerializedName("row_name")
                @Nullable
                public String rowName;

                @SerializedName("formatted_row_name")
                @Nullable
                public String formattedRowName;

                @SerializedName("tickets")
                @Nullable
                public List<SectionTicket> tickets = null;

                /**
                 * Per-seat entry inside a row, carrying a smaller field set than the flat Ticket.
                 */
                public final static class SectionTicket implements Serializable {

                    @SerializedName("seat_label")
                    @Nullable
                    public String seatLabel;

                    @SerializedName("entry_gate")
                    @Nullable
                    public String entryGate;

                    @SerializedName("ticket_id")
                    @Nullable
                    public String ticketId;

                    /**
                     * Integer field, so JSON decimals under this key fail the parse as described
                     * for Ticket.ticketPrice.
                     */
                    @SerializedName("ticket_price")
                    public int ticketPrice;

                    @SerializedName("is_host_ticket")
                    public boolean isHostTicket;
                }
            }
        }
    }
}
