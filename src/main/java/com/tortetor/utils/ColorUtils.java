/*
 * Turns a string into an opaque colour: each of its first three characters sets one channel from
 * its position in a lookup string.
 */
package com.tortetor.utils;

import android.graphics.Color;

public abstract class ColorUtils {
    // Maps the first three characters onto the red, green and blue channels; missing or unknown characters give 100
    public static int colorFromString(String str) {
        float red;
        float green;
        float blue;
        int blueIndex;
        int greenIndex;
        int redIndex;
        if (str == null) {
            str = "";
        }
        // After lowercasing, upper and lower case letters give the same channel value.
        String lowerCase = str.toLowerCase();
        // The channel is the character's index divided by 35, times 255, truncated: index 0 gives
        // 0, index 7 gives 51 and index 34 gives 247. A null input behaves as an empty string.
        if (lowerCase.length() < 1 || (redIndex = "8b9d7hf6q5gp3eri0co2ayjtnk4wulm1vzx".indexOf(lowerCase.substring(0, 1))) < 0) {
            red = 100.0f;
        } else {
            red = ((float) redIndex / 35) * 255.0f;
        }
        if (lowerCase.length() < 2 || (greenIndex = "8b9d7hf6q5gp3eri0co2ayjtnk4wulm1vzx".indexOf(lowerCase.substring(1, 2))) < 0) {
            green = 100.0f;
        } else {
            green = ((float) greenIndex / 35) * 255.0f;
        }
        if (lowerCase.length() < 3 || (blueIndex = "8b9d7hf6q5gp3eri0co2ayjtnk4wulm1vzx".indexOf(lowerCase.substring(2, 3))) < 0) {
            blue = 100.0f;
        } else {
            blue = ((float) blueIndex / 35) * 255.0f;
        }
        return Color.argb(255, (int) red, (int) green, (int) blue);
    }
}
