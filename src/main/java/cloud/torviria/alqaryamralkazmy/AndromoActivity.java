package cloud.torviria.alqaryamralkazmy;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view through {@link #setContentView()}, makes the
 * Toolbar {@code R.id.toolbar} the action bar, with an Up button on detail screens and screens
 * whose parent is reachable, and reports the toolbar's colours once the screen is built.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Sets the screen's layout; called by onCreate. */
    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * Together with isDetailActivity, decides whether the toolbar shows an Up button.
     */
    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    /** Class names of the parent screens, relative to the package. */
    abstract String[] getParentClassNamesArray();

    /**
     * Called after onCreate with the toolbar's background colour and its tint; -1 stands for a
     * colour that is not known, which the screens then take from their theme.
     */
    protected void onToolbarSwatchReady(final int backgroundColor, final int tintColor) {
    }

    /** Loads the screen's ads again; called each time the screen has resumed. */
    void onDelayedAdLoad() {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before the toolbar lookup below, since findViewById finds nothing until
        // the layout is set.
        this.setContentView();
        if (this.isToolbarEnabled()) {
            this.setSupportActionBar(this.findViewById(R.id.toolbar));
            // Up shows on detail screens and on screens that have a reachable parent.
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(this.isDetailActivity() || this.isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Stays -1 when the toolbar is off or the theme has no colorPrimary. The tint is always
        // passed as -1, so screens take the tint from their theme.
        int background = -1;
        final TypedValue value = new TypedValue();
        // Passing true follows references, so value.data holds the colour itself rather than a
        // resource id.
        if (this.isToolbarEnabled() && this.getTheme().resolveAttribute(R.attr.colorPrimary, value, true)) {
            background = value.data;
        }
        this.onToolbarSwatchReady(background, -1);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // onPostResume runs after every resume, including the first, so ads load again each time
        // the screen comes back.
        this.onDelayedAdLoad();
    }

    /** Up: back to the parent screen of this task, which this screen was started from. */
    @Override
    public void supportNavigateUpTo(final Intent upIntent) {
        // CLEAR_TOP brings an existing parent in this task to the front and closes the screens
        // above it, so no second copy of the parent is started. finish then removes this screen as
        // well.
        this.startActivity(upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        this.finish();
    }

    void setToolbarTitle(final int resId) {
        this.setTitle(resId);
    }

    /** The end of a subclass's onCreateOptionsMenu, once it has inflated its menu into menu. */
    protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean show) {
        // The menu shows only when the superclass agrees and show is true.
        return super.onCreateOptionsMenu(menu) && show;
    }

    /** Finds whether a screen's parent screen exists. */
    static class NavigationHelper {

        /**
         * True when a class named in the screen's parent list, other than the screen itself,
         * exists in the package. style names the navigation look; every style navigates alike.
         */
        boolean isParentReachable(final AndromoActivity activity, final String style) {
            for (final String name : activity.getParentClassNamesArray()) {
                final String className = activity.getPackageName() + "." + name;
                // A screen listed as its own parent does not count as reachable.
                if (className.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    // Class.forName loads the class by name. A ClassNotFoundException means the
                    // parent is not in this app, so the loop tries the next name.
                    Class.forName(className);
                    return true;
                } catch (ClassNotFoundException e) {
                    // not in this app
                }
            }
            return false;
        }
    }
}
