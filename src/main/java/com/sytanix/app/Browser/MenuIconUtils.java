package com.sytanix.app.Browser;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;

public class MenuIconUtils {
    public static void tintMenuIcon(Context context, MenuItem item, int color) {
        Drawable drawable = item.getIcon();
        if (drawable != null) {
            // If we don't mutate the drawable, then all drawables with this id will have a color
            //  filter applied to it.
            drawable.mutate();
            // The color argument is a color resource id, not a color value; it is resolved through
            // the context before SRC_ATOP tints only the icon's opaque pixels.
            drawable.setColorFilter(ContextCompat.getColor(context, color), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Reads from the "androidhive" preferences file; a key that was never written reads as false.
     */
    public static boolean getPrefBoolean(Context context, String name) {
        return context.getSharedPreferences("androidhive", Context.MODE_PRIVATE)
                .getBoolean(name, false);
    }
}
