package cloud.torviria.alqaryamralkazmy;

import android.content.Context;
import android.util.TypedValue;

/** The theme colour of the list screen and the label it shares when nothing plays. */
final class ThemeHelper {

    private ThemeHelper() {
    }

    /** The theme's colorPrimary, or -1 when the theme sets none. */
    static int getColor(final Context context) {
        final TypedValue value = new TypedValue();
        // -1 is 0xFFFFFFFF, opaque white, so a theme whose colorPrimary is white looks the same as
        // one that sets none.
        return context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true) ? value.data : -1;
    }

    /** The app's name; the label is the same whatever the theme colour. */
    static CharSequence getLabel(final Context context, final int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager());
    }
}
