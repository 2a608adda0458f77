/*
 * Stand-in for an outside upgrade marketplace library (com.experience.android), which no registry
 * serves. A plain stand-in that offers nothing; own code written from the callers.
 * A marketplace page (a "door") the program asks to open for a game or event.
 */
package com.experience.android.requests;

public abstract class WebViewRequest {
    private final String door;
    private final String id;
    private final boolean showTitle;

    protected WebViewRequest(String door, String id, boolean showTitle) {
        this.door = door;
        this.id = id;
        this.showTitle = showTitle;
    }

    public String getDoor() {
        return door;
    }

    /** The game or event the page is about. */
    public String getId() {
        return id;
    }

    public boolean isShowTitle() {
        return showTitle;
    }
}
