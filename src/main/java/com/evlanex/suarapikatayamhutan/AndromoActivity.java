/*
 * Base activity that every screen extends. onCreate sets the content, then either hides the action
 * bar or turns on its up arrow. onPostCreate reads the toolbar theme's colours, paints the bar
 * and, where the subclass asks, the status bar, then hands the colours to the subclass. Subclasses
 * answer the abstract questions about the toolbar, their parents and whether they are a detail
 * screen. An up press either reopens the first listed parent screen or just closes this one, and
 * ThemeSettings separately tells whether a screen's or the app's theme name contains a given word.
 */
package com.evlanex.suarapikatayamhutan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It sets the screen's content, sets up the toolbar with its title and
 * up navigation, and hands the toolbar theme's colours to the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Sets the screen's content view; called first thing in onCreate.
     */
    protected abstract void setContentView();

    /** @return whether the screen shows the toolbar. */
    protected abstract boolean isToolbarEnabled();

    /** @return whether the up button may lead to a parent screen. */
    protected abstract boolean isParentReachable();

    /** @return the class names of the screens the up button leads to; the first other than this one is used. */
    public abstract String[] getParentClassNamesArray();

    /** @return whether the screen is a detail screen, which the up button just closes. */
    protected abstract boolean isDetailActivity();

    /**
     * Called once the screen is created, with the toolbar theme's colours.
     * @param primaryColor the toolbar theme's colorPrimary, or -1 where none.
     * @param textColor the toolbar theme's text colour (0xdfffffff for opaque white or none), or -1
     *        where no toolbar theme is set.
     */
    protected abstract void onToolbarSwatchReady(int primaryColor, int textColor);

    /** @return the screen's title for the analytics service (not part of this build). */
    protected abstract String getActivityTitleForAnalytics();

    /** @return the screen's type for the analytics service (not part of this build). */
    protected abstract String getActivityTypeForAnalytics();

    /** @return whether the status bar takes the toolbar theme's primary colour. */
    protected abstract boolean getHandleCustomWindowColor();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The action bar is read only after the subclass has set its content; getSupportActionBar
        // returns null when the window has no action bar, so each use is guarded.
        super.onCreate(savedInstanceState);
        setContentView();

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            } else if (isParentReachable() && getParentClassName() != null) {
                // The up arrow is shown only when getParentClassName finds a parent other than
                // this screen; a detail screen still gets the arrow, and onOptionsItemSelected
                // then just closes it.
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * Runs after the subclass onCreate, so the screen's views (its inflated stubs too) exist when
     * the swatch is handed over.
     */
    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // -1 stands for no colour in both values; they stay so when no toolbar theme is set, and
        // onToolbarSwatchReady then gets (-1, -1).
        int primary = -1;
        int text = -1;
        final int toolbarTheme = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
        // A resource id of 0 is taken as no toolbar theme in the current theme.
        if (toolbarTheme != 0) {
            final Resources.Theme theme = ThemeUtils.getThemeStyle(this, toolbarTheme);
            primary = ThemeUtils.getThemePrimaryColor(theme);
            // Opaque white is -1, which the screens read as "none"; their own white is 0xdfffffff.
            text = ThemeUtils.getColor(theme, android.R.attr.textColorPrimary, -1);
            // Any other colour, for example 0xff212121, is passed on as it is.
            text = text == -1 ? 0xdfffffff : text;
        }
        // The bar and status bar are painted only when the theme gives a primary colour; otherwise
        // they keep the activity theme's own colours.
        if (primary != -1) {
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(primary));
            }
            // Window.setStatusBarColor exists from Lollipop (API 21), so older devices keep the
            // default status bar.
            if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(primary);
            }
        }
        // Called even when no colours were found, so every subclass gets the call on each
        // creation.
        onToolbarSwatchReady(primary, text);
    }

    /**
     * Sets the title shown in the toolbar.
     * @param resId the string resource of the title.
     */
    protected void setToolbarTitle(final int resId) {
        setTitle(resId);
    }

    /**
     * Finishes the options menu after the screen has inflated its own items.
     * @param inflater the menu inflater.
     * @param menu the menu.
     * @param addOwnItems whether the base adds items of its own; it has none in this app.
     * @return true, so the menu is shown.
     */
    public boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean addOwnItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // android.R.id.home is the id the action bar gives the up arrow.
        if (item.getItemId() == android.R.id.home) {
            final String parent = getParentClassName();
            // A non-detail screen with a parent starts that parent by class name;
            // FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of it in the task to the front
            // and closes the screens above it, instead of stacking a new copy.
            if (!isDetailActivity() && parent != null) {
                final Intent intent = new Intent();
                intent.setClassName(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            // This screen is finished in every case, so a detail screen or one without a parent
            // simply returns to what lies below it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** @return the first parent class name other than this screen's, or null. */
    private String getParentClassName() {
        // Null, empty and this screen's own class names are skipped, so a screen that lists itself
        // never navigates to itself. Example: with {own class name, "a.B"} the result is "a.B";
        // with only its own name it is null and no up arrow appears.
        final String[] names = getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                if (name != null && name.length() > 0 && !name.equals(getClass().getName())) {
                    return name;
                }
            }
        }
        return null;
    }

    /**
     * Tells which theme a screen or app uses.
     */
    public static class ThemeSettings {
        /**
         * @param context the screen (its own theme) or another context (the app's theme).
         * @param name a part of the theme's name, compared ignoring case.
         * @return whether the theme's name contains the name.
         */
        public boolean isTheme(final Context context, final String name) {
            // Starts with the application's theme, which is kept for plain contexts and when the
            // activity's entry cannot be found.
            int themeId = context.getApplicationInfo().theme;
            if (context instanceof Activity) {
                try {
                    // ActivityInfo.getThemeResource gives the activity's own manifest theme, or
                    // the application's theme when the activity sets none.
                    themeId = context.getPackageManager()
                            .getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
                } catch (PackageManager.NameNotFoundException e) {
                    // keep the app's theme
                }
            }
            // 0 means no theme is set at all, so nothing can match.
            if (themeId == 0) {
                return false;
            }
            try {
                final String themeName = context.getResources().getResourceEntryName(themeId);
                // Both sides are lower-cased with Locale.US so the match does not change with the
                // device language. Example: a theme entry named AppTheme.Dark with name "DARK"
                // returns true.
                return themeName.toLowerCase(java.util.Locale.US).contains(name.toLowerCase(java.util.Locale.US));
            } catch (Resources.NotFoundException e) {
                return false;
            }
        }
    }
}
