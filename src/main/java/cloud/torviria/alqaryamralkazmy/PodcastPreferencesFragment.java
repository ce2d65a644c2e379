package cloud.torviria.alqaryamralkazmy;

import android.content.SharedPreferences;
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
  public final void a() {
    if (a == null) {
      // The preference manager is created in super.onCreate and is used straight away below.
      throw new RuntimeException("This should be called after super.onCreate.");
    }

    final PreferenceScreen preferenceScreen = a.a(d_3, b());
    final PreferenceManager prefs = a;
    boolean result = false;

    // The root screen is replaced only when it differs, and the old one is told before it is
    // replaced.
    if (preferenceScreen != prefs.c) { // Replace the root PreferenceScreen of the preference manager
      if (prefs.c != null) {
        prefs.c.l();
      }
      prefs.c = preferenceScreen;
      result = true;
    }
    if (result && preferenceScreen != null) {
      b = true;
      // A bind message is posted only once, and only when the fragment is ready for it.
      if (c && !e.hasMessages(1)) {
      e.obtainMessage(1).sendToTarget();
      }
    }

    // Initialize handles to used preference
    playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
  }




  /** Fragment methods **********************************************************************************************************************************************/
  @Override
  public void onPause() {
    super.onPause();
    // Unregister the OnSharedPreferenceChangeListener.
    SharedPreferences sharedPreferences = null;
    // Registration in onResume and unregistration in onPause are paired, so no changes are
    // delivered while the screen is paused.
    if ( ( sharedPreferences = PreferenceManager.getDefaultSharedPreferences( getActivity() ) ) != null )
    {
      sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onResume() {
    super.onResume();  
    // The summary is set again on resume to show the current entry, since changes made while
    // paused were not heard.
    playModePreference.a((CharSequence) playModePreference.f().toString());
    // Register the OnSharedPreferenceChangeListener.
    SharedPreferences sharedPreferences = null;
    if ( ( sharedPreferences = PreferenceManager.getDefaultSharedPreferences( getActivity() ) ) != null )
    {
      sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    Preference preference = a(key);
    // Only list preferences get their summary updated; other keys are ignored.
    if (preference instanceof ListPreference) {
      ListPreference listPreference = (ListPreference) preference;
      preference.a(listPreference.f());
    }
  }
}
