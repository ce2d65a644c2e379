/*
 * Stands in for PreferenceFragmentCompat of the support preference library (preference-v7), which no
 * registry here serves. Members keep the obfuscated names PodcastPreferencesFragment uses.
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

    /** The preference manager (mPreferenceManager), made in onCreate. */
    protected PreferenceManager a;
    /** True once a screen is set (mHavePrefs). */
    protected boolean b;
    /** True once the list view exists (mInitDone). */
    protected boolean c;
    /** The context preferences are made with (mStyledContext). */
    protected Context d_3;
    /** Message 1 binds the screen's preferences into the list. */
    protected final Handler e = new Handler(Looper.getMainLooper(), msg -> {
        bindPreferences();
        return true;
    });

    private LinearLayout list;

    /** onCreatePreferences: loads the screen into the manager. */
    public abstract void a();

    /** getPreferenceScreen. */
    protected PreferenceScreen b() {
        return a.c;
    }

    /** findPreference. */
    protected Preference a(String key) {
        return b().c(key);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        d_3 = getActivity();
        a = new PreferenceManager();
        a();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new LinearLayout(d_3);
        list.setOrientation(LinearLayout.VERTICAL);
        return list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        c = true;
        if (b && !e.hasMessages(1)) {
            e.obtainMessage(1).sendToTarget();
        }
    }

    @Override
    public void onDestroyView() {
        e.removeMessages(1);
        c = false;
        list = null;
        super.onDestroyView();
    }

    private void bindPreferences() {
        list.removeAllViews();
        for (Preference preference : b().preferences) {
            list.addView(preference.bindRow(list));
        }
    }
}
