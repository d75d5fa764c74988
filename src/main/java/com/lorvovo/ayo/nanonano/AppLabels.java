/*
 * Static helper that returns one of the app's names from a string array resource and falls back to
 * the application's label.
 */
package com.lorvovo.ayo.nanonano;

import android.content.Context;

/**
 * The names the app goes by (R.array.app_labels), for texts that name the app.
 */
public final class AppLabels {

    private AppLabels() {
    }

    /** The label at the index; the app's own label for an index out of range. */
    public static String getLabel(final Context context, final int index) {
        String[] labels = context.getResources().getStringArray(R.array.app_labels);
        // Example: with three labels, index 3 or -1 gives the application label.
        if (index >= 0 && index < labels.length) {
            return labels[index];
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The index of the label this build uses. */
    public static int getLabelIndex(final Context context) {
        // Always 0, so the first entry is used whenever the array has one.
        return 0;
    }
}
