/*
 * Stand-in for PAX's NeptuneLite API, which no registry serves: its device access layer hands out
 * the stand-in built-in printer.
 */
package com.pax.neptunelite.api;

import android.content.Context;

import com.pax.dal.BuiltInPrinter;
import com.pax.dal.IDAL;

public class NeptuneLiteUser {
    private static final NeptuneLiteUser INSTANCE = new NeptuneLiteUser();

    private final BuiltInPrinter printer = new BuiltInPrinter();

    public static NeptuneLiteUser getInstance() {
        return INSTANCE;
    }

    public IDAL getDal(Context context) throws Exception {
        if (context == null) {
            throw new IllegalArgumentException("No context");
        }
        return () -> printer;
    }
}
