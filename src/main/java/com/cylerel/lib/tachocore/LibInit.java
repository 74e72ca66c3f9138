/*
 * Keeps a static Context from Init so that str can resolve string resource IDs; calling str before
 * Init throws.
 */
package com.cylerel.lib.tachocore;

import android.content.Context;

/**
 * Klasa musi być zainicjalizowana jak najwcześniej w MainActivity aplikacji używającej biblioteki
 */
public class LibInit {

    public static Context ctx;

    public static void Init(Context context) {
        ctx = context;
    }

    public static String str(int id) {
        return ctx.getResources().getString(id);
    }

}
