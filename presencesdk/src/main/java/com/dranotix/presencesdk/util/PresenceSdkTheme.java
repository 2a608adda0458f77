/*
 * Two UI themes, each with an opaque ARGB color; getHexColor drops the alpha, so LIGHT gives
 * "#FFFFFF" and DARK gives "#000000".
 */
package com.dranotix.presencesdk.util;

public enum PresenceSdkTheme {
    LIGHT(0xFFFFFFFF),
    DARK(0xFF000000);

    private int color;

    PresenceSdkTheme(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public String getHexColor() {
        int color = getColor();

        String hexColor = "";
        if (color != 0) {
            hexColor = String.format("#%06X", (0xFFFFFF & color));
        }
        return hexColor;
    }
}
