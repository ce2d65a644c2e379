/*
 * Stands in for PreferenceManager of the support preference library (preference-v7), which no
 * registry here serves. Only the members PodcastPreferencesFragment uses, under the library's names.
 */
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.view.InflateException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Holds the root screen and inflates the app's preference XML.
 */
public class PreferenceManager {

    /** The root screen. */
    public PreferenceScreen mPreferenceScreen;

    PreferenceManager() {
    }

    /** The file android.preference.PreferenceManager uses too. */
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Adds the preferences of the XML resource resId to root, or to a new screen when root is null.
     */
    public PreferenceScreen inflateFromResource(Context context, int resId, PreferenceScreen root) {
        PreferenceScreen screen = root != null ? root : new PreferenceScreen();
        try (XmlResourceParser parser = context.getResources().getXml(resId)) {
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if ("ListPreference".equals(name)) {
                    screen.preferences.add(new ListPreference(context, parser));
                } else if (!"PreferenceScreen".equals(name)) {
                    throw new InflateException("Unknown preference " + name);
                }
            }
        } catch (XmlPullParserException | IOException ex) {
            throw new InflateException(ex);
        }
        return screen;
    }
}
