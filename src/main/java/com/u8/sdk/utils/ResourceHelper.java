/*
 * Finds app resources from "R.type.name" strings at run time and removes views from their parents.
 * Every lookup goes through getIdentifier, so the helpers share its rules.
 */
package com.u8.sdk.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;

/**
 * Looks resources up by name ("R.type.name") in the app's package, so the U8 code needs no R class.
 */
public class ResourceHelper {

    /**
     * "R.string.title" splits into type "string" and name "title". With fewer than three parts it
     * throws, and an unknown name gives 0, which getString and getColor reject.
     */
    public static int getIdentifier(Context context, String name) {
        String[] parts = name.split("\\.");
        return context.getResources().getIdentifier(parts[2], parts[1], context.getPackageName());
    }

    public static View getViewByWindow(Window window, String idName) {
        return window.findViewById(getIdentifier(window.getContext(), idName));
    }

    public static String getString(Context context, String name) {
        return context.getString(getIdentifier(context, name));
    }

    @SuppressWarnings("deprecation")
    public static int getColor(Context context, String name) {
        return context.getResources().getColor(getIdentifier(context, name));
    }

    /**
     * A view with no parent, or one whose parent is not a ViewGroup, is left as it is.
     */
    public static void removeSelfFromParent(View view) {
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }
}
