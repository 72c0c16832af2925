/*
 * Resolves theme attributes to resource ids and colours, with a fallback for each lookup.
 * resolveColor is the shared step: it accepts a literal colour or a colour resource and returns
 * null otherwise. The public colour methods turn that null into a default.
 */
package com.quavefen.jenniesolosongs;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and resource ids from theme attributes.
 */
public final class ThemeAttributes {
    private ThemeAttributes() {
    }

    /**
     * The resource id the context's theme gives attr, or 0 when it gives none.
     */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true resolves references, so resourceId holds the final resource; it is 0 when
        // the attribute holds a literal value.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The context's theme with the style resId (e.g. the toolbar's theme overlay) applied on top.
     */
    public static Resources.Theme obtainTheme(Context context, int resId) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copying first keeps every attribute of the context's theme. applyStyle with force=true
        // then overrides only the attributes the style defines.
        theme.setTo(context.getTheme());
        theme.applyStyle(resId, true);
        return theme;
    }

    /**
     * The theme's colour for controls (colorControlNormal, else textColorPrimary); white if it
     * has neither.
     */
    public static int getControlColor(Resources.Theme theme) {
        Integer color = resolveColor(theme, R.attr.colorControlNormal);
        if (color == null) {
            color = resolveColor(theme, android.R.attr.textColorPrimary);
        }
        return (color != null) ? color : Color.WHITE;
    }

    /**
     * The colour dimmed by the theme's disabled alpha (half when the theme has none).
     */
    public static int blendColor(Resources.Theme theme, int color) {
        TypedValue value = new TypedValue();
        float alpha = theme.resolveAttribute(android.R.attr.disabledAlpha, value, true) &&
                (value.type == TypedValue.TYPE_FLOAT) ? value.getFloat() : 0.5f;
        // Only the alpha channel changes. For example, 0xFF112233 at 0.5 gives round(255 × 0.5) =
        // 128, which is 0x80, so the result is 0x80112233.
        return (color & 0x00ffffff) | (Math.round(Color.alpha(color) * alpha) << 24);
    }

    /**
     * The colour the context's theme gives attr, or 0 when it gives none.
     */
    public static int getColor(Context context, int attr) {
        Integer color = resolveColor(context.getTheme(), attr);
        // A missing colour and a transparent black both come back as 0.
        return (color != null) ? color : 0;
    }

    private static Integer resolveColor(Resources.Theme theme, int attr) {
        TypedValue value = new TypedValue();
        if (!theme.resolveAttribute(attr, value, true)) {
            return null;
        }
        // A literal colour in the theme is returned directly.
        if ((value.type >= TypedValue.TYPE_FIRST_COLOR_INT) &&
                (value.type <= TypedValue.TYPE_LAST_COLOR_INT)) {
            return value.data;
        }
        if (value.resourceId != 0) {
            // A reference, such as a colour state list, gives its default colour.
            return theme.getResources().getColorStateList(value.resourceId, theme).getDefaultColor();
        }
        return null;
    }
}
