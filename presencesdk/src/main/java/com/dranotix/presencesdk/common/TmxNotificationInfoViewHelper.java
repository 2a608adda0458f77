package com.dranotix.presencesdk.common;

/**
 * Parses the link markup out of the dynamic strings shown by the notification info view.
 */
class TmxNotificationInfoViewHelper {

    private static final String LINK_TAG_START = "<a href";
    private static final String LINK_TAG_END = "</a>";
    private static final String HYPER_LINK_PREFIX = "href='";
    private static final String HYPER_LINK_SUFFIX = "'>";

    /**
     * This method will parse href='url' to url
     */
    String getUrlFromDynamicString(String dynamicString) {
        String url = "";

        if (dynamicString == null || dynamicString.isEmpty()) {
            return url;
        }

        // A missing prefix gives -1 + 6 = 5, which the > 5 check rejects. For "<a href='x'>y</a>",
        // start is 3 + 6 = 9 and end is 10, so the result is "x".
        int startIndex = dynamicString.indexOf(HYPER_LINK_PREFIX) + HYPER_LINK_PREFIX.length();
        int endIndex = dynamicString.indexOf(HYPER_LINK_SUFFIX);

        //the strings are dynamic so we have to make sure that they are proper
        if (startIndex > 5
                && endIndex != -1 && endIndex > startIndex) {
            url = dynamicString.substring(startIndex, endIndex);
        }

        return url;
    }

    /**
     * This method will parse <a href='..'>text</a> to text followed by an underscore
     */
    String getMessageLink(String dynamicString) {
        String messageLink = "";
        if (dynamicString == null || dynamicString.isEmpty()) {
            return messageLink;
        }

        // A missing "'>" gives -1 + 2 = 1, which the > 3 check rejects. In the example above,
        // start is 12 and end is 13, so the result is "y_".
        int startIndex = dynamicString.indexOf(HYPER_LINK_SUFFIX) + HYPER_LINK_SUFFIX.length();
        int endIndex = dynamicString.indexOf(LINK_TAG_END);

        //the strings are dynamic so we have to make sure that they are proper
        if (startIndex > 3
                && endIndex != -1 && endIndex > startIndex) {
            messageLink = dynamicString.substring(startIndex, endIndex).concat("_");
        }

        return messageLink;
    }

    /**
     * Replaces <a..>..</a> and the character following it with the given link text
     */
    String removeHtmlFromDynamicString(String dynamicString, String url) {
        String messageWithoutLinkTag = dynamicString;

        if (dynamicString == null || dynamicString.isEmpty()
                || url == null || url.isEmpty()) {
            return messageWithoutLinkTag;
        }

        int startIndex = dynamicString.indexOf(LINK_TAG_START);
        // A missing "</a>" gives -1 + 4 = 3, which the > 5 check rejects. Only the first link in
        // the string is handled.
        int endIndex = dynamicString.indexOf(LINK_TAG_END) + LINK_TAG_END.length();

        //the strings are dynamic so we have to make sure that they are proper
        if (startIndex != -1
                && endIndex > 5
                && endIndex > startIndex) {
            // One extra character after "</a>" is dropped. Math.min keeps the index in range when
            // the tag ends the string.
            messageWithoutLinkTag = dynamicString.substring(0, startIndex) + url
                    + dynamicString.substring(Math.min(endIndex + 1, dynamicString.length()));
        }

        return messageWithoutLinkTag;
    }
}
