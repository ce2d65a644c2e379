/*
 * Stands in for PreferenceFragmentCompat of the support preference library (preference-v7), which no
 * registry here serves. Only the members PodcastPreferencesFragment uses, under the library's names.
 */
package android.support.v7.preference;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A fragment that lists the preferences of its manager's screen, one row (title + summary) each.
 */
public abstract class PreferenceFragmentCompat extends Fragment {

    /** The message that binds the screen's preferences into the list. */
    protected static final int MSG_BIND_PREFERENCES = 1;

    /** Made in onCreate. */
    protected PreferenceManager mPreferenceManager;
    /** True once a screen is set. */
    protected boolean mHavePrefs;
    /** True once the list view exists. */
    protected boolean mInitDone;
    /** The context preferences are made with. */
    protected Context mStyledContext;
    protected final Handler mHandler = new Handler(Looper.getMainLooper(), msg -> {
        bindPreferences();
        return true;
    });

    private LinearLayout list;

    /** Loads the screen into the manager. */
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    public PreferenceScreen getPreferenceScreen() {
        return mPreferenceManager.mPreferenceScreen;
    }

    public Preference findPreference(CharSequence key) {
        return getPreferenceScreen().findPreference(key);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity itself, where the library wraps it in the preferenceTheme style.
        mStyledContext = getActivity();
        mPreferenceManager = new PreferenceManager();
        // rootKey is always null here; the library passes its ARG_PREFERENCE_ROOT argument.
        onCreatePreferences(savedInstanceState, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new LinearLayout(mStyledContext);
        list.setOrientation(LinearLayout.VERTICAL);
        return list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mInitDone = true;
        if (mHavePrefs && !mHandler.hasMessages(MSG_BIND_PREFERENCES)) {
            mHandler.obtainMessage(MSG_BIND_PREFERENCES).sendToTarget();
        }
    }

    @Override
    public void onDestroyView() {
        mHandler.removeMessages(MSG_BIND_PREFERENCES);
        mInitDone = false;
        list = null;
        super.onDestroyView();
    }

    private void bindPreferences() {
        list.removeAllViews();
        for (Preference preference : getPreferenceScreen().preferences) {
            list.addView(preference.bindRow(list));
        }
    }
}
