/*
 * Loads a font asset and writes it into a named static field of Typeface by reflection, so code
 * that later reads that field gets the new font.
 */
package com.norvevik.waveit.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

final class FontsOverride {
    static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
        final Typeface regular = Typeface.createFromAsset(context.getAssets(), fontAssetName);
        replaceFont(staticTypefaceFieldName, regular);
    }

    private static void replaceFont(String staticTypefaceFieldName, final Typeface newTypeface) {
        try {
            final Field staticField = Typeface.class
                    .getDeclaredField(staticTypefaceFieldName);
            staticField.setAccessible(true);
            // The receiver is null because the field is static. A name Typeface does not declare
            // only prints a stack trace and leaves the font unchanged.
            staticField.set(null, newTypeface);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
