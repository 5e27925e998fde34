package com.melteno.common.util;

import android.widget.Toast;

import com.melteno.common.AppContext;

public class UiUtil {
    /** Shows a short toast of the formatted text (the text as given when there are no arguments). */
    public static void toast(String format, Object... args) {
        // With no arguments the text is shown as given, so a literal % in it needs no escaping.
        final String text = args == null || args.length == 0 ? format : String.format(format, args);
        AppContext.run(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppContext.getContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
