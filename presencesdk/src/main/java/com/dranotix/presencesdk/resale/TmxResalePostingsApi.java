package com.dranotix.presencesdk.resale;

/**
 * Creates and updates resale postings. The outcome of each call goes to the Consumer held by its
 * RequestParameters.
 */
interface TmxResalePostingsApi {

    void initiateResale(TmxResalePostingsApiImpl.RequestParameters requestParameters);

    void updateResale(TmxResalePostingsApiImpl.RequestParameters requestParameters);
}
