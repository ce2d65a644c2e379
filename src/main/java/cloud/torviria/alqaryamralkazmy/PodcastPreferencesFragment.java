/*
 * Shows the preferences from R.xml.podcast_preferences and keeps each list preference's summary
 * equal to its selected entry. onCreatePreferences inflates the XML and installs it as the root
 * screen by working directly on the preference manager's fields, then schedules binding. While
 * resumed, the fragment listens to the default shared preferences, and onPause unregisters it, so
 * summaries follow changes only while the screen is visible.
 */
package cloud.torviria.alqaryamralkazmy;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements
    SharedPreferences.OnSharedPreferenceChangeListener {

  private ListPreference playModePreference;

  /** PreferenceManager methods **********************************************************************************************************************************************/
  @Override
  public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    // mPreferenceManager is set during super.onCreate, so an earlier call fails at once instead of
    // failing on the inflate below.
    if (mPreferenceManager == null) {
      throw new RuntimeException("This should be called after super.onCreate.");
    }

    final PreferenceScreen preferenceScreen = mPreferenceManager.inflateFromResource(mStyledContext, R.xml.podcast_preferences, getPreferenceScreen());
    final PreferenceManager prefs = mPreferenceManager;
    boolean result = false;

    // If the inflated screen is already the root, result stays false and no rebind is requested;
    // otherwise the old root is detached before it is replaced.
    if (preferenceScreen != prefs.mPreferenceScreen) { // Replace the root PreferenceScreen of the preference manager
      if (prefs.mPreferenceScreen != null) {
        prefs.mPreferenceScreen.onDetached();
      }
      prefs.mPreferenceScreen = preferenceScreen;
      result = true;
    }
    if (result && preferenceScreen != null) {
      mHavePrefs = true;
      // The bind message is posted only once initialisation is done and only if none is queued, so
      // repeated calls do not queue duplicate binds; mHavePrefs records that a screen exists to
      // bind.
      if (mInitDone && !mHandler.hasMessages(MSG_BIND_PREFERENCES)) {
      mHandler.obtainMessage(MSG_BIND_PREFERENCES).sendToTarget();
      }
    }

    // Initialize handles to used preference
    playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
  }




  /** Fragment methods **********************************************************************************************************************************************/
  @Override
  public void onPause() {
    super.onPause();
    // Unregister the OnSharedPreferenceChangeListener.
    SharedPreferences sharedPreferences = null;
    if ( ( sharedPreferences = PreferenceManager.getDefaultSharedPreferences( getActivity() ) ) != null )
    {
      sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onResume() {
    super.onResume();  
    // The listener fires only on changes, so the summary is set here to show the value that is
    // already stored.
    playModePreference.setSummary(playModePreference.getEntry().toString());
    // Register the OnSharedPreferenceChangeListener.
    SharedPreferences sharedPreferences = null;
    if ( ( sharedPreferences = PreferenceManager.getDefaultSharedPreferences( getActivity() ) ) != null )
    {
      sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // findPreference gives null for a key not on this screen, and instanceof is false for null, so
    // such keys are ignored.
    Preference preference = findPreference(key);
    if (preference instanceof ListPreference) {
      ListPreference listPreference = (ListPreference) preference;
      // getEntry is the displayed label for the stored value, so the summary shows the label
      // rather than the raw value.
      preference.setSummary(listPreference.getEntry());
    }
  }
}
