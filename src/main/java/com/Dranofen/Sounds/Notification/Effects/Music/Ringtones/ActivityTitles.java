package com.Dranofen.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The title of the activity at that index of activity_000_classes: its string
     * "<class>_activity_title". Without one, the application's label.
     */
    static String getTitle(Context context, int activityIndex) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        if (activityIndex >= 0 && activityIndex < names.length) {
            int id = context.getResources().getIdentifier(names[activityIndex] + "_activity_title",
                    "string", context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
