package com.ixlerel.dev5820.app776016;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/** Reads the attributes of a context's theme. */
public class ThemeUtils {

    /** The resource an attribute of the theme refers to, 0 when the theme does not set it. */
    public static int getResourceId(Context ctx, int attr) {
        TypedArray a = ctx.obtainStyledAttributes(new int[]{attr});
        try {
            // The array is recycled in finally, even when reading throws.
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The context, styled with a theme (overlay) resource. */
    public static Context wrap(Context ctx, int themeRes) {
        // The original context is left unchanged; the overlay applies only through the wrapper.
        return new ContextThemeWrapper(ctx, themeRes);
    }

    /** The colour an attribute of the theme gives (a colour state list gives its default colour), 0 when unset. */
    public static int getColor(Context ctx, int attr) {
        TypedArray a = ctx.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    public static int getPrimaryTextColor(Context ctx) {
        return getColor(ctx, android.R.attr.textColorPrimary);
    }

    /** The active colour, faded by the theme's disabledAlpha: the colour of a control that is off. */
    public static int getInactiveColor(Context ctx, int activeColor) {
        TypedArray a = ctx.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        try {
            // Falls back to 0.5 when the theme sets no disabledAlpha. E.g. 0xFF2196F3 at 0.5:
            // round(255 × 0.5) = 128, giving 0x802196F3.
            int alpha = Math.round(Color.alpha(activeColor) * a.getFloat(0, 0.5f));
            // The mask keeps the red, green and blue bytes, and the new alpha goes in the top
            // byte.
            return (activeColor & 0x00FFFFFF) | (alpha << 24);
        } finally {
            a.recycle();
        }
    }

    /** Whether grids may add columns so that each comes close to getGridWidth. */
    public static boolean hasFlexibleColumns(Context ctx) {
        TypedArray a = ctx.obtainStyledAttributes(new int[]{R.attr.flexible_columns});
        try {
            return a.getBoolean(0, false);
        } finally {
            a.recycle();
        }
    }

    /** The width, in pixels, of a grid at its base span count (each column aims at its share); 0 when unset. */
    public static int getGridWidth(Context ctx) {
        TypedArray a = ctx.obtainStyledAttributes(new int[]{R.attr.grid_width});
        try {
            // Converted to whole pixels for the screen's density.
            return a.getDimensionPixelSize(0, 0);
        } finally {
            a.recycle();
        }
    }
}
