/*
 * Stand-in for the maker's time library (com.dranotix.lib.sanetime), which no registry serves.
 * Own code written from the callers: the public NTP servers a Clock can be synced against.
 */
package com.dranotix.lib.sanetime;

public enum NTPHost {
    GOOGLE("time.google.com");

    private final String hostName;

    NTPHost(String hostName) {
        this.hostName = hostName;
    }

    public String getHostName() {
        return hostName;
    }
}
