/*
 * Hosts the settings screen: on creation it inflates its layout, puts a PodcastPreferencesFragment
 * into the content container, installs the toolbar as the action bar with an up button and title,
 * and finishes when that up button is pressed. The static getDefaultPlayMode reads the same
 * default shared preferences that the fragment edits, so other code can get the chosen play mode
 * without opening this activity.
 */
package cloud.torviria.alqaryamralkazmy;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

  protected Toolbar toolbar;

  /**
   * Turns the name stored under "DEFAULT_PLAY_MODE" back into a PlayMode with valueOf; when
   * nothing is stored, the name of STREAM is used, so the result is STREAM. A stored string that
   * matches no constant makes valueOf throw IllegalArgumentException.
   */
  public static PlayMode getDefaultPlayMode(Context context) {
    PlayMode defaultPlayMode = PlayMode.STREAM;   // Default play mode is streaming
    SharedPreferences defaultSharedPrefs = null;
    if ( ( defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context) ) != null )
    {
      defaultPlayMode = PlayMode.valueOf( defaultSharedPrefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name() ) );
    }
    return defaultPlayMode;
  }

  /** Activity methods **********************************************************************************************************************************************/

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Inflate main view
    setContentView(R.layout.podcast_preferences_layout);
    // Display the fragment as the main content.
    getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
        .commit();
    // Cast the toolbar
    toolbar = (Toolbar) findViewById(R.id.toolbar);
    // The toolbar becomes the action bar only when the layout provides one; otherwise
    // getSupportActionBar below may return null, which is why it is checked.
    if (toolbar != null) {
      setSupportActionBar(toolbar);
    }
    // Set up the support action bar
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null)
    {
      actionBar.setDisplayShowHomeEnabled(true);
      actionBar.setDisplayUseLogoEnabled(false);
      actionBar.setDisplayShowTitleEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
      actionBar.setTitle(R.string.options_menu_preferences);   // Title
    }
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The up arrow closes this screen and returns to whatever started it; super still runs and its
    // result is returned.
    if (item.getItemId() == android.R.id.home)
      this.finish();
    return super.onOptionsItemSelected(item);
  }  



  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onStart(){
    super.onStart();
  }

  @Override
  public void onStop() {
    // Of the lifecycle overrides, only onStop does more than call super.
    super.onStop();
    // Stop the ad manager for this activity.
    AdManager.stop(this);
  }

}
