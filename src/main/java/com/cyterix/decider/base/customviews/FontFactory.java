/*
 * Resolves short font names to Typefaces loaded from asset files and caches each result by
 * lowercased name. The FONT_DETAILS enum maps names to asset paths. A name it does not list
 * resolves to the PROXIMA_REGULAR path, and a failed load retries that same default path. setFont
 * applies the result to a TextView and uses the default name when none is given.
 */
package com.cyterix.decider.base.customviews;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;

public class FontFactory {

    /**
     * Static cache shared by all callers; entries are never removed.
     */
    private final static HashMap<String, Typeface> mapFonts = new HashMap<String, Typeface>();

    public static Typeface getFont(Context mContext, String fontName) {
        // Locale.US gives the same lowercasing whatever the device locale, so cache keys stay
        // stable.
        String fontNameLower = fontName.toLowerCase(Locale.US);
        Typeface tFont = mapFonts.get(fontNameLower);
        if (tFont == null) {
            // An unlisted name such as "arial" gets the default path, and the default typeface is
            // then cached under "arial".
            String fontPath = FONT_DETAILS.getFontPath(fontNameLower);

            try {
                tFont = Typeface.createFromAsset(mContext.getAssets(),
                        fontPath);
            } catch (Exception e) {
                // The fallback typeface is cached under the requested name, so that name is not
                // retried later.
                tFont = Typeface.createFromAsset(mContext.getAssets(),
                        getDefaultFont().getFontPath());
                e.printStackTrace();
            }
            mapFonts.put(fontNameLower, tFont);
        }
        return tFont;
    }

    private static FONT_DETAILS getDefaultFont() {
        return FONT_DETAILS.PROXIMA_REGULAR;
    }

    public static void setFont(Context mContext, TextView tv, String fontName) {
        // A null name becomes "p_regular".
        Typeface font = getFont(mContext, (fontName == null) ? 
                getDefaultFont().getFontName() : fontName);
        tv.setTypeface(font);
    }

    public enum FONT_DETAILS {

        ROBOTO_REGULAR("roboto_regular", "fonts/Roboto-Regular.ttf"), ROBOTO_LIGHT(
                "roboto_light", "fonts/Roboto-Light.ttf"), ROBOTO_THING(
                "roboto_thin", "fonts/Roboto-Thin.ttf"), ROBOTO_MEDIUM(
                "roboto_medium", "fonts/Roboto-Medium.ttf"), ROBOTO_BOLD(
                "roboto_bold", "fonts/Roboto-Bold.ttf"), PROXIMA_BOLD("p_bold",
                "fonts/ProximaNova-Bold.otf"), PROXIMA_LIGHT("p_light",
                "fonts/ProximaNova-Light.otf"), PROXIMA_REGULAR("p_regular",
                "fonts/ProximaNova-Regular.otf"), PROXIMA_SEMIBOLD(
                "p_semibold", "fonts/ProximaNova-Semibold.otf"),
        PROXIMA_COND_LIGHT("p_c_light", "fonts/ProximaNovaCond-Light.otf"),
        PROXIMA_COND_REGULAR("p_c_regular", "fonts/ProximaNovaCond-Regular.otf"),
        PROXIMA_COND_SEMIBOLD("p_c_semibold",
                "fonts/ProximaNovaCond-Semibold.otf");

        private String fontName, fontPath;

        private FONT_DETAILS(String fontName, String fontPath) {
            this.fontName = fontName;
            this.fontPath = fontPath;
        }

        public String getFontName() {
            return fontName;
        }

        public String getFontPath() {
            return fontPath;
        }

        /**
         * Linear, case-insensitive scan of all constants. The default path is returned when
         * nothing matches.
         */
        public static String getFontPath(String fontName) {

            FONT_DETAILS[] array = FONT_DETAILS.values();
            for (FONT_DETAILS details : array) {
                if (details.getFontName().equalsIgnoreCase(fontName)) {
                    return details.getFontPath();
                }
            }
            return FontFactory.getDefaultFont().fontPath;
        }
    }
}
