/*
 * Reads colours and style ids from themes, so views can match the screen's or the toolbar's theme.
 * themedContext wraps a context in a theme, and getForegroundColor and getInactiveColor then read
 * their colours from it.
 */
package com.lorvovo.ayo.nanonano;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours taken from the screen's theme and from the toolbar's theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour that the theme gives the attribute, 0 when it gives none. */
    public static int resolveColor(final Context context, final int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, 0);
        // The TypedArray goes back to the shared pool and can't be used after this.
        values.recycle();
        return color;
    }

    /** The style that a theme-reference attribute names, 0 for none. */
    public static int getThemeResId(final Context context, final int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so a reference to another attribute is followed to the final
        // resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context as the given theme shows it. */
    public static Context themedContext(final Context context, final int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The text colour of the themed context: the colour of active controls. */
    public static int getForegroundColor(final Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The active colour faded by the theme's disabled alpha, for controls that are off. */
    public static int getInactiveColor(final Context themed, final int activeColor) {
        TypedValue value = new TypedValue();
        // Half alpha when the theme has no disabledAlpha.
        float alpha = 0.5f;
        if (themed.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)) {
            alpha = value.getFloat();
        }
        // Only the alpha byte changes: 0xFF202020 at 0.5 gives round(127.5) = 128, so 0x80202020,
        // and the RGB bits stay as they were.
        return (Math.round(Color.alpha(activeColor) * alpha) << 24) | (activeColor & 0x00FFFFFF);
    }
}
