/*
 * Converts a transfer-details JSON array into a list of TmxTransferDetailItem, and back again,
 * with Gson. Each item holds the transfer's id, dates, status, recipient, ticket count and
 * tickets, mapped from the snake_case keys given in @SerializedName. Fields without that
 * annotation, mRefOrderId and seatType, are set by callers through setters, and toJson still
 * writes them under their Java field names. Ticket also derives a display seat id and a numeric
 * seat number, which seatsComparator uses for sorting.
 */
package com.dranotix.presencesdk.transfer;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class TmxTransferDetailsResponseBody {
    /**
     * Returns null for a null or empty response, and Gson throws JsonSyntaxException for malformed
     * JSON. The TypeToken keeps the element type, so the list holds real TmxTransferDetailItem
     * objects rather than generic maps.
     */
    @Nullable
    public static List<TmxTransferDetailItem> fromJson(String response)
    {
        Gson gson = new Gson();
        Type listType = new TypeToken<List<TmxTransferDetailItem>>() {
        }.getType();
        return gson.fromJson(response, listType);
    }

    /**
     * Gson writes every non-transient field, including mRefOrderId and Ticket.seatType. The output
     * can therefore carry more keys than the server sends.
     */
    public static String toJson(List<TmxTransferDetailItem> tmxTransferDetailItems){
        Gson gson = new Gson();
        return gson.toJson(tmxTransferDetailItems);
    }

    public static final class TmxTransferDetailItem implements Serializable {
        @SerializedName("transfer_id")
        @Nullable
        private String transferId;

        @SerializedName("expiration_date")
        @Nullable
        private String expirationDate;

        @SerializedName("transfer_date")
        @Nullable
        private String transferDate;

        @SerializedName("status")
        @Nullable
        private String status;

        /**
         * Gson builds each item through its implicit no-arg constructor, so this empty list stays
         * when the key is absent. An explicit JSON null, however, replaces it with null.
         */
        @SerializedName("tickets")
        @Nullable
        private List<Ticket> tickets = new ArrayList<>();

        /**
         * The server sends this count separately from the tickets list, and nothing here keeps the
         * two in step.
         */
        @SerializedName("ticket_count")
        private int ticketCount;

        /**
         * The same default rule as tickets applies: an absent recipient leaves an empty Recipient
         * whose names and email are null.
         */
        @SerializedName("recipient")
        @Nullable
        private Recipient mRecipient = new Recipient();

        private String mRefOrderId;

        public String getRefOrderId() {
            return mRefOrderId;
        }

        public void setRefOrderId(String refOrderId) {
            mRefOrderId = refOrderId;
        }

        @Nullable
        public String getTransferId() {
            return transferId;
        }

        public void setTransferId(@Nullable String transferId) {
            this.transferId = transferId;
        }

        @Nullable
        public String getExpirationDate() {
            return expirationDate;
        }

        public void setExpirationDate(@Nullable String expirationDate) {
            this.expirationDate = expirationDate;
        }

        public Recipient getRecipient() {
            return mRecipient;
        }

        public void setRecipient(Recipient recipient) {
            this.mRecipient = recipient;
        }

        @Nullable
        public String getTransferDate() {
            return transferDate;
        }

        public void setTransferDate(@Nullable String transferDate) {
            this.transferDate = transferDate;
        }

        @Nullable
        public String getStatus() {
            return status;
        }

        public void setStatus(@Nullable String status) {
            this.status = status;
        }

        @Nullable
        public List<Ticket> getTickets() {
            return tickets;
        }

        public int getTicketCount() {
            return ticketCount;
        }

        public void setTicketCount(int count) {
            ticketCount = count;
        }

        public void setTickets(@Nullable List<Ticket> tickets) {
            this.tickets = tickets;
        }
        
        public final class Recipient implements Serializable{
            private static final long serialVersionUID = 1409902175734816595L;

            @SerializedName("first_name")
            @Nullable
            public String mFirstName;

            @SerializedName("last_name")
            @Nullable
            public String mLastName;

            @SerializedName("email")
            @Nullable
            public String mEmail;
        }

        public static final class Ticket implements Serializable {
            @SerializedName("event_id")
            @Nullable
            private String eventId;

            @SerializedName("event_name")
            @Nullable
            private String eventName;

            @SerializedName("seat_label")
            @Nullable
            private String seatLabel;

            @SerializedName("seat_id")
            @Nullable
            private String seatId;

            @SerializedName("section_label")
            @Nullable
            private String sectionLabel;

            @SerializedName("row_label")
            @Nullable
            private String rowLabel;

            /**
             * If the key is absent from the JSON, the price stays 0.
             */
            @SerializedName("ticket_price")
            private int ticketPrice;

            @SerializedName("is_host_ticket")
            private boolean isHostTicket;

            @SerializedName("order_id")
            @Nullable
            private String orderId;

            /**
             * Callers set this after parsing. It defaults to the empty string rather than null.
             */
            String seatType = "";

            @Nullable
            public String getEventId() {
                return eventId;
            }

            public void setEventId(@Nullable String eventId) {
                this.eventId = eventId;
            }

            @Nullable
            public String getEventName() { return eventName; }

            public void setEventName(@Nullable String name) { this.eventName = name; }

            @Nullable
            public String getSeatLabel() {
                return seatLabel;
            }

            public void setSeatLabel(@Nullable String seatLabel) {
                this.seatLabel = seatLabel;
            }

            public void setSeatType(String type) {
                seatType = type;
            }

            public String getSeatType() {
                return seatType;
            }

            /**
             * Host tickets return the server's seat_id. Other tickets build a section-row-seat
             * string: section 101, row B and seat 7 give 101-B-7. A null label shows up as the
             * text null in that string.
             */
            public String getSeatId() {
                return isHostTicket ? seatId : String.format("%s-%s-%s", sectionLabel, rowLabel, seatLabel);
            }

            /**
             * Gives the seat label as a number for sorting: 12 becomes 12, while 12A, an empty
             * label or null all become 0.
             */
            int getTicketSeatNumber() {
                if (!TextUtils.isEmpty(seatLabel)) {
                    try {
                        return Integer.parseInt(seatLabel);
                    } catch (NumberFormatException e){
                        return 0;
                    }
                }
                return 0;
            }

            public void setSeatId(@Nullable String seatId) {
                this.seatId = seatId;
            }

            @Nullable
            public String getSectionLabel() {
                return sectionLabel;
            }

            public void setSectionLabel(@Nullable String sectionLabel) {
                this.sectionLabel = sectionLabel;
            }

            @Nullable
            public String getRowLabel() {
                return rowLabel;
            }

            public void setRowLabel(@Nullable String rowLabel) {
                this.rowLabel = rowLabel;
            }

            public int getTicketPrice() {
                return ticketPrice;
            }

            /**
             * This takes a boxed Integer but stores an int, so passing null throws
             * NullPointerException when it is unboxed.
             */
            public void setTicketPrice(Integer ticketPrice) {
                this.ticketPrice = ticketPrice;
            }

            public Boolean getIsHostTicket() {
                return isHostTicket;
            }

            /**
             * The value is unboxed into a primitive field, so passing null throws
             * NullPointerException.
             */
            public void setIsHostTicket(Boolean isHostTicket) {
                this.isHostTicket = isHostTicket;
            }

            @Nullable
            public String getOrderId() {
                return orderId;
            }

            public void setOrderId(@Nullable String orderId) {
                this.orderId = orderId;
            }

            /**
             * Sorts tickets in ascending order of getTicketSeatNumber. Tickets with non-numeric
             * labels tie at 0 and come before any seat numbered 1 or higher. For example, seats
             * 10, 2 and 3A sort as 3A, 2, 10.
             */
            public static Comparator<Ticket> seatsComparator = new Comparator<Ticket>() {
                @Override
                public int compare(Ticket o1, Ticket o2) {
                    int seatA = o1.getTicketSeatNumber();
                    int seatB = o2.getTicketSeatNumber();
                    return seatA < seatB ? -1 : seatA == seatB ? 0 : 1;
                }
            };
        }
    }
}
