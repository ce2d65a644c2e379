package cloud.torviria.alqaryamralkazmy;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads the toolbar theme that the Episode screen takes its text and icon colour from. */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource a theme attribute points to, or 0 when the theme does not set it. */
    static int getAttributeResource(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        // An attribute that holds a literal value rather than a reference also gives resourceId 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context's theme with the theme resource themeRes laid over it. */
    static Resources.Theme resolveTheme(final Context context, final int themeRes) {
        final Resources.Theme theme = context.getResources().newTheme();
        // Copying first means applyStyle changes only this new theme, never the context's own.
        theme.setTo(context.getTheme());
        // force is true, so themeRes's values replace any the context theme already set.
        theme.applyStyle(themeRes, true);
        return theme;
    }

    /** The theme's primary text colour, which its toolbar's titles and icons use. */
    static int getTintColor(final Resources.Theme theme) {
        final TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        // When the theme lacks the attribute, the fallback is white with alpha 0xDF, about 87%
        // opaque.
        final int color = a.getColor(0, 0xDFFFFFFF);
        // The colour is read before recycling, because the array must not be used afterwards.
        a.recycle();
        return color;
    }
}
