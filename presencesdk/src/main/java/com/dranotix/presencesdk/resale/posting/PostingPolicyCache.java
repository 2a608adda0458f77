/*
 * Holds the most recently parsed posting policy lists for both backends, a dirty flag, and price
 * strings pulled from those lists, all in one lazily created process-wide instance. The repository
 * writes a backend's list and its prices after each successful parse, then clears the dirty flag.
 * Readers check isPostingPolicyLoaded or read the getters. Both backends write the same price
 * fields, so whichever backend was parsed last supplies them.
 */
package com.dranotix.presencesdk.resale.posting;

import com.dranotix.presencesdk.resale.TmxResalePostingPolicyArchticsResponseBody;
import com.dranotix.presencesdk.resale.TmxResalePostingPolicyHostResponseBody;

import java.util.List;

public class PostingPolicyCache {
    private static PostingPolicyCache mPostingPolicyCache;
    /**
     * Starts false. It is set true from outside to force a reload and cleared after each
     * successful parse.
     */
    private boolean mIsDirty;
    private List<TmxResalePostingPolicyArchticsResponseBody.ArchticsPostingPolicy> mTmxResalePostingPolicyArchticsResponseBody;
    private List<TmxResalePostingPolicyHostResponseBody.HostPostingPolicy> mTmxResalePostingPolicyHostResponseBody;

    /**
     * Amount strings shared by host and Archtics parses. Each keeps its last value until a later
     * list supplies a non-null amount for it; the pricing setters never reset them to null.
     */
    private String mMinPrice;
    private String mMaxPrice;
    private String mMinListingPrice;
    private String mMaxListingPrice;
    private String mFixedPriceListing;
    private String mPriceGuidance;

    private PostingPolicyCache() {
    }

    /**
     * Only creation is synchronized; the setters and getters take no lock.
     */
    public static synchronized PostingPolicyCache getInstance() {
        if (mPostingPolicyCache == null) {
            mPostingPolicyCache = new PostingPolicyCache();
        }
        return mPostingPolicyCache;
    }

    public void setIsDirty(boolean isDirty) {
        mIsDirty = isDirty;
    }

    public boolean getIsDirty() {
        return mIsDirty;
    }

    public String getMinPrice() {
        return mMinPrice;
    }

    public String getMaxPrice() {
        return mMaxPrice;
    }

    public String getMinListingPrice() {
        return mMinListingPrice;
    }

    public String getMaxListingPrice() {
        return mMaxListingPrice;
    }

    public String getFixedPriceListing() {
        return mFixedPriceListing;
    }

    public String getPriceGuidance() {
        return mPriceGuidance;
    }

    /**
     * Null until the first Archtics parse stores a list.
     */
    public List<TmxResalePostingPolicyArchticsResponseBody.ArchticsPostingPolicy> getPostingPolicyArchtics() {
        return mTmxResalePostingPolicyArchticsResponseBody;
    }

    public List<TmxResalePostingPolicyHostResponseBody.HostPostingPolicy> getPostingPolicyHost() {
        return mTmxResalePostingPolicyHostResponseBody;
    }

    /**
     * Stores the given list reference directly, with no copy.
     */
    public void setHostPostingPolicy(List<TmxResalePostingPolicyHostResponseBody.HostPostingPolicy> hostPostingPolicy) {
        mTmxResalePostingPolicyHostResponseBody = hostPostingPolicy;
    }

    public void setArchticsPostingPolicy(List<TmxResalePostingPolicyArchticsResponseBody.ArchticsPostingPolicy> archticsPostingPolicy) {
        mTmxResalePostingPolicyArchticsResponseBody = archticsPostingPolicy;
    }

    /**
     * Walks every entry and, for each of the five price kinds, keeps the amount from the last
     * entry whose policy, price object and amount are all non-null. For example, minimum amounts
     * "10" then null leave mMinPrice at "10", while "10" then "20" leave "20". A null list throws
     * NullPointerException.
     */
    public void setArchticsPricing(List<TmxResalePostingPolicyArchticsResponseBody.ArchticsPostingPolicy> mTmxResalePostingPolicyArchticsResponseBody) {
        for (TmxResalePostingPolicyArchticsResponseBody.ArchticsPostingPolicy postingPolicy : mTmxResalePostingPolicyArchticsResponseBody) {
            if (postingPolicy.mPostingPolicy != null) {
                if (postingPolicy.mPostingPolicy.mMinimumPrice != null
                        && postingPolicy.mPostingPolicy.mMinimumPrice.mAmount != null) {
                    mMinPrice = postingPolicy.mPostingPolicy.mMinimumPrice.mAmount;
                }
                if (postingPolicy.mPostingPolicy.mMaximumPrice != null
                        && postingPolicy.mPostingPolicy.mMaximumPrice.mAmount != null) {
                    mMaxPrice = postingPolicy.mPostingPolicy.mMaximumPrice.mAmount;
                }
                if (postingPolicy.mPostingPolicy.mMinimumListingPrice != null
                        && postingPolicy.mPostingPolicy.mMinimumListingPrice.mAmount != null) {
                    mMinListingPrice = postingPolicy.mPostingPolicy.mMinimumListingPrice.mAmount;
                }
                if (postingPolicy.mPostingPolicy.mMaximumListingPrice != null
                        && postingPolicy.mPostingPolicy.mMaximumListingPrice.mAmount != null) {
                    mMaxListingPrice = postingPolicy.mPostingPolicy.mMaximumListingPrice.mAmount;
                }
                if (postingPolicy.mPostingPolicy.mFixedListingPrice != null
                        && postingPolicy.mPostingPolicy.mFixedListingPrice.mAmount != null) {
                    mFixedPriceListing = postingPolicy.mPostingPolicy.mFixedListingPrice.mAmount;
                }
            }
        }
    }

    /**
     * Same selection as setArchticsPricing, but over host entries and writing into the same five
     * fields. Running it after an Archtics parse replaces those values wherever host entries have
     * amounts.
     */
    public void setHostPricing(List<TmxResalePostingPolicyHostResponseBody.HostPostingPolicy> mTmxResalePostingPolicyHostResponseBody) {
        for (TmxResalePostingPolicyHostResponseBody.HostPostingPolicy postingPolicy : mTmxResalePostingPolicyHostResponseBody) {
            if (postingPolicy.mPostingPolicy != null) {
                if (postingPolicy.mPostingPolicy.mMinimumPrice != null
                        && postingPolicy.mPostingPolicy.mMinimumPrice.mAmount != null) {
                    mMinPrice = postingPolicy.mPostingPolicy.mMinimumPrice.mAmount;
                }
                if (postingPolicy.mPostingPolicy.mMaximumPrice != null
                        && postingPolicy.mPostingPolicy.mMaximumPrice.mAmount != null) {
                    mMaxPrice = postingPolicy.mPostingPolicy.mMaximumPrice.mAmount;
                }
                if (postingPolicy.mPostingPolicy.mMinimumListingPrice != null
                        && postingPolicy.mPostingPolicy.mMinimumListingPrice.mAmount != null) {
                    mMinListingPrice = postingPolicy.mPostingPolicy.mMinimumListingPrice.mAmount;
                }
                if (postingPolicy.mPostingPolicy.mMaximumListingPrice != null
                        && postingPolicy.mPostingPolicy.mMaximumListingPrice.mAmount != null) {
                    mMaxListingPrice = postingPolicy.mPostingPolicy.mMaximumListingPrice.mAmount;
                }
                if (postingPolicy.mPostingPolicy.mFixedListingPrice != null
                        && postingPolicy.mPostingPolicy.mFixedListingPrice.mAmount != null) {
                    mFixedPriceListing = postingPolicy.mPostingPolicy.mFixedListingPrice.mAmount;
                }
            }
        }
    }

    /**
     * Takes the market sell price amount from the last entry that has a market price object. Only
     * that object is null-checked, not its amount, so such an entry can set mPriceGuidance to
     * null. Host parses never write this field.
     */
    public void setArchticsPricesGuidance(List<TmxResalePostingPolicyArchticsResponseBody.ArchticsPostingPolicy> mTmxResalePostingPolicyArchticsResponseBody) {
        for (TmxResalePostingPolicyArchticsResponseBody.ArchticsPostingPolicy postingPolicy : mTmxResalePostingPolicyArchticsResponseBody) {
            if (postingPolicy.mMarketSellPrice != null) {
                mPriceGuidance = postingPolicy.mMarketSellPrice.mAmount;
            }
        }
    }

}
