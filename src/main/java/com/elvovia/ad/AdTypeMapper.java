package com.elvovia.ad;

/**
 * Maps the ad's content types and slot gravities to the case numbers that the layouter switches
 * on; -1 for any other value.
 */
public final class AdTypeMapper {
    private AdTypeMapper() {
    }

    public static int map(String value) {
        if (value == null) {
            return -1;
        }
        switch (value) {
            case "button": return 0;
            case "creative": return 1;
            case "top_left": return 1;
            case "top_right": return 2;
            case "bottom_left": return 3;
            case "bottom_right": return 4;
            case "top_center": return 5;
            case "middle_left": return 6;
            case "center": return 7;
            case "middle_right": return 8;
            case "bottom_center": return 9;
            default: return -1;
        }
    }
}
