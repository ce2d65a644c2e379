/*
 * Stands in for ListPreference of the support preference library (preference-v7), which no
 * registry here serves. Only the members PodcastPreferencesFragment uses, under the library's names.
 */
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;

/**
 * A string preference chosen from android:entries, stored as the matching android:entryValues item in
 * the default shared preferences. android:defaultValue is stored when nothing is stored yet.
 */
public class ListPreference extends Preference {

    /** Sorted ids, as obtainStyledAttributes needs them. */
    private static final int[] ATTRS = {android.R.attr.entries, android.R.attr.defaultValue,
            android.R.attr.entryValues};

    private final CharSequence[] entries;
    private final CharSequence[] entryValues;

    ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        entries = a.getTextArray(0);
        String defaultValue = a.getString(1);
        entryValues = a.getTextArray(2);
        a.recycle();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (defaultValue != null && !prefs.contains(key)) {
            prefs.edit().putString(key, defaultValue).apply();
        }
    }

    private int valueIndex() {
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
        for (int i = 0; i < entryValues.length; i++) {
            if (entryValues[i].toString().equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /** The entry of the stored value, or null when none matches. */
    public CharSequence getEntry() {
        int index = valueIndex();
        return index >= 0 ? entries[index] : null;
    }

    /** Opens a single-choice dialog; the choice is stored at once. */
    @Override
    void onClick() {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(entries, valueIndex(), (dialog, which) -> {
                    // The choice is stored without asking a change listener, unlike the library,
                    // whose OnPreferenceChangeListener can veto it.
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putString(key, entryValues[which].toString()).apply();
                    dialog.dismiss();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
