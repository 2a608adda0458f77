/*
 * Immutable holder for what one ticket image needs: the branding flag, event name, description,
 * event and sponsor image links, third-party order state and the verified-logo flag. Every field
 * is final and set once in the constructor, and the getters only return them.
 */
package com.dranotix.presencesdk.event_tickets;

class TicketImageData {
    private final boolean mIsBrandingTicket;
    private final String mEventName;
    private final String mSponsorImage;
    private final String mEventImage;
    private final String mEventDescription;
    private final TmxSingleTicketPresenter.ThirdPartyOrderState mThirdPartyOrderState;
    private final boolean mShowTMVerifiedLogo;


    /**
     * The String parameters arrive as name, description, event image, then sponsor image, which is
     * not the field order. Swapping any two of them still compiles, so callers must follow this
     * order.
     */
    public TicketImageData(
            boolean isBrandingTicket,
            String eventName,
            String eventDescription,
            String eventImage,
            String sponsorImage,
            TmxSingleTicketPresenter.ThirdPartyOrderState thirdPartyOrderState,
            boolean showTMVerifiedLogo) {

        this.mIsBrandingTicket = isBrandingTicket;
        this.mEventName = eventName;
        this.mEventDescription = eventDescription;
        this.mEventImage = eventImage;
        this.mSponsorImage = sponsorImage;
        this.mThirdPartyOrderState = thirdPartyOrderState;
        this.mShowTMVerifiedLogo = showTMVerifiedLogo;
    }

    public boolean isBrandingTicket() {
        return mIsBrandingTicket;
    }

    public String getEventName() {
        return mEventName;
    }

    public String getEventDescription() {
        return mEventDescription;
    }

    public String getEventImage() {
        return mEventImage;
    }

    public String getSponsorImage() {
        return mSponsorImage;
    }

    public TmxSingleTicketPresenter.ThirdPartyOrderState getThirdPartyOrderState() {
        return mThirdPartyOrderState;
    }

    public boolean showTMVerifiedLogo() {
        return mShowTMVerifiedLogo;
    }
}
