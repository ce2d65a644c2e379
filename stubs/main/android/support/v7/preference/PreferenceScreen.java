/*
 * Stands in for PreferenceScreen of the support preference library (preference-v7), which no
 * registry here serves. Members keep the obfuscated names PodcastPreferencesFragment uses.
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

    /** findPreference: the preference with that key, or null. */
    public Preference c(String key) {
        for (Preference preference : preferences) {
            if (preference.key.equals(key)) {
                return preference;
            }
        }
        return null;
    }

    /** onDetached: called when the screen is replaced; its preferences let go of their rows. */
    public void l() {
        for (Preference preference : preferences) {
            preference.summaryView = null;
        }
    }
}
