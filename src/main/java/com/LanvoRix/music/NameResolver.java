package com.LanvoRix.music;

import android.content.Context;
import android.content.res.Resources;

/** Looks up a screen's title by its index in activity_000_classes. */
final class NameResolver {
    private NameResolver() {
    }

    /** The string "CLASS_activity_title" of that screen, else the app name. */
    static String getActivityTitle(Context context, int index) {
        Resources res = context.getResources();
        String[] classes = res.getStringArray(R.array.activity_000_classes);
        // An index out of range, or a class with no title string, falls back to the app name.
        if (index >= 0 && index < classes.length) {
            // Example: class "Player" looks up string "Player_activity_title"; getIdentifier
            // returns 0 when there is none.
            int id = res.getIdentifier(classes[index] + "_activity_title", "string",
                    context.getPackageName());
            if (id != 0) {
                return res.getString(id);
            }
        }
        return res.getString(R.string.app_name);
    }
}
