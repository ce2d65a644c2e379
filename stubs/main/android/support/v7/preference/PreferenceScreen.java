/*
 * Stands in for PreferenceScreen of the support preference library (preference-v7), which no
 * registry here serves. Only the members PodcastPreferencesFragment uses, under the library's names.
 */
package android.support.v7.preference;

import java.util.ArrayList;
import java.util.List;

/**
 * The root of the preferences, in XML order.
 */
public class PreferenceScreen {

    final List<Preference> preferences = new ArrayList<>();

    PreferenceScreen() {
    }

    /** The preference with that key, or null. */
    public Preference findPreference(CharSequence key) {
        for (Preference preference : preferences) {
            if (preference.key.equals(key.toString())) {
                return preference;
            }
        }
        return null;
    }

    /** Called when the screen is replaced; its preferences let go of their rows. */
    public void onDetached() {
        for (Preference preference : preferences) {
            preference.summaryView = null;
        }
    }
}
