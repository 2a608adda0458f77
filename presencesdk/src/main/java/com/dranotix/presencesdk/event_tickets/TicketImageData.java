/*
 * An immutable bundle of everything a ticket-header view needs: event text, image URLs, streaming
 * flag, third-party order state, a verified-logo flag and promoter branding. The values are set
 * once in the constructor and read back through getters. The only derived value is the promoter
 * logo, which falls back through three branding URLs.
 */
package com.dranotix.presencesdk.event_tickets;

import com.dranotix.presencesdk.eventlist.TmxEventListResponseBody;

/**
 * Package-private, so only code in this package can build or read it.
 */
class TicketImageData {
    private final boolean mIsBrandingTicket;
    private final String mEventName;
    private final String mEventDescription;
    private final String mEventImage;
    private final String mSponsorImage;
    private final boolean mShowTMVerifiedLogo;
    private final boolean mStreamingEvent;
    private final TmxEventListResponseBody.PromoterBranding mPromoterBranding;
    /**
     * May be null. The overlay logic treats null as no overlay to show.
     */
    private final TmxSingleTicketPresenter.ThirdPartyOrderState mThirdPartyOrderState;

    public TicketImageData(boolean isBrandingTicket,
                           String eventName,
                           String eventDescription,
                           String eventImage,
                           String sponsorImage,
                           TmxSingleTicketPresenter.ThirdPartyOrderState thirdPartyOrderState,
                           boolean showTMVerifiedLogo,
                           boolean streamingEvent,
                           TmxEventListResponseBody.PromoterBranding promoterBranding) {
        mIsBrandingTicket = isBrandingTicket;
        mEventName = eventName;
        mEventDescription = eventDescription;
        mEventImage = eventImage;
        mSponsorImage = sponsorImage;
        mThirdPartyOrderState = thirdPartyOrderState;
        mShowTMVerifiedLogo = showTMVerifiedLogo;
        mStreamingEvent = streamingEvent;
        mPromoterBranding = promoterBranding;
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

    public boolean isStreamingEvent() {
        return mStreamingEvent;
    }

    /**
     * Returns the first non-null URL in the order brandedUrl3, brandedUrl2, brandedUrl1. For
     * example, if url3 is null, url2 is "b" and url1 is "a", the result is "b". An empty string
     * counts as non-null and is returned as is.
     */
    public String getPromoterBrandingLogo() {
        if (mPromoterBranding != null) {
            // Priority is 3, 2, 1
            if (mPromoterBranding.brandedUrl3 != null) {
                return mPromoterBranding.brandedUrl3;
            } else if (mPromoterBranding.brandedUrl2 != null) {
                return mPromoterBranding.brandedUrl2;
            } else if (mPromoterBranding.brandedUrl1 != null) {
                return mPromoterBranding.brandedUrl1;
            } else {
                // Branding is present but all three URLs are null.
                return null;
            }
        }
        // No branding object at all also gives null, so callers cannot tell the two cases apart.
        return null;
    }
}
