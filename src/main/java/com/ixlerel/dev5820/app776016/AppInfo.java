package com.ixlerel.dev5820.app776016;

import android.content.Context;

/** The app's name, as the manifest labels the app. */
public class AppInfo {

    /** The string resource of the app's label. */
    public static int getAppNameResId(Context ctx) {
        // This is 0 when the manifest's label is a literal string rather than a string resource.
        return ctx.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context ctx, int nameResId) {
        return ctx.getString(nameResId);
    }
}
