/*
 * Reads values out of Android themes. getThemeResource resolves an attribute of a context's theme
 * to the resource it points at. getThemeStyle builds a fresh theme from a style. The colour
 * getters all go through getColor, which obtains a one-entry TypedArray for the attribute and
 * returns the caller's fallback when the theme does not set it.
 */
package com.evlanex.suarapikatayamhutan;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads values from themes: style references and the colours of a style.
 */
public final class ThemeUtils {
    /**
     * Only static helpers, so no instances.
     */
    private ThemeUtils() {
    }

    /**
     * Returns the resource that a theme attribute of the context's theme refers to.
     * @param context the context whose theme is read.
     * @param attr the attribute, for example R.attr.toolbar_theme.
     * @return the resource id, or 0 when the attribute is not set or is no reference.
     */
    public static int getThemeResource(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        // Passing true follows chains of references, so the id is that of the final resource; when
        // the attribute is not found the method falls through to 0.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * Builds a theme from a style resource.
     * @param context the context whose resources hold the style.
     * @param styleRes the style resource.
     * @return a new theme with the style applied.
     */
    public static Resources.Theme getThemeStyle(final Context context, final int styleRes) {
        // newTheme starts with no values, so the result holds only what the style sets; the force
        // flag true lets the style overwrite values already present.
        final Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(styleRes, true);
        return theme;
    }

    /**
     * Returns the colorPrimary of a theme.
     * @param theme the theme.
     * @return the colour, or -1 when the theme sets none.
     */
    public static int getThemePrimaryColor(final Resources.Theme theme) {
        return getColor(theme, R.attr.colorPrimary, -1);
    }

    /**
     * Returns the colorAccent of a theme.
     * @param theme the theme.
     * @param fallback the colour returned when the theme sets none.
     * @return the colour.
     */
    public static int getThemeAccentColor(final Resources.Theme theme, final int fallback) {
        return getColor(theme, R.attr.colorAccent, fallback);
    }

    /**
     * Returns a colour attribute of the context's theme.
     * @param context the context whose theme is read.
     * @param attr the colour attribute, for example R.attr.colorPrimary.
     * @return the colour, or -1 when the theme sets none.
     */
    public static int getThemeColor(final Context context, final int attr) {
        return getColor(context.getTheme(), attr, -1);
    }

    /**
     * Package-private worker shared by the three public colour getters; the caller picks the
     * fallback, and two of them use -1.
     */
    static int getColor(final Resources.Theme theme, final int attr, final int fallback) {
        // The array is requested for a single attribute, so its colour sits at index 0; recycle
        // runs in finally so the array is returned even when getColor throws.
        final TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
