/*
 * Stand-in for an outside upgrade marketplace library (com.experience.android), which no registry
 * serves. A plain stand-in that offers nothing; own code written from the callers.
 * The ticket systems whose events the marketplace is asked about: the primary one and the host
 * (team) one.
 */
package com.experience.android.model;

public enum TicketSystem {
    PRIMARY,
    HOST
}
