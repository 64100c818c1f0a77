/*
 * Both helpers are static and stateless; the class cannot be instantiated.
 */
package com.evlanex.suarapikatayamhutan;

import android.content.Context;

import java.util.Locale;

/**
 * The colour theme of the screens: its default colour and a name for a colour.
 */
public final class ColorUtil {
    private ColorUtil() {
    }

    /**
     * Returns the default colour of the colour theme, the theme's colorPrimary.
     * @param context the context whose theme is read.
     * @return the colour, or -1 when the theme sets none.
     */
    public static int getDefault(final Context context) {
        return ThemeUtils.getThemeColor(context, R.attr.colorPrimary);
    }

    /**
     * Returns the name of a colour, its hex form "#rrggbb".
     * @param context the context.
     * @param color the colour.
     * @return the name.
     */
    public static String getName(final Context context, final int color) {
        // Alpha is masked off and the rest padded to six digits, e.g. 0xFF3366CC gives "#3366cc"
        // and 0xFF0000FF gives "#0000ff".
        return String.format(Locale.US, "#%06x", color & 0xffffff);
    }
}
