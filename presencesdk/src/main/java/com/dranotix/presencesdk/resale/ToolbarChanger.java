/*
 * Declares two accessors that implementers supply: an int icon and a String title.
 */
package com.dranotix.presencesdk.resale;

interface ToolbarChanger {
    int getIcon();

    String getTitle();
}
