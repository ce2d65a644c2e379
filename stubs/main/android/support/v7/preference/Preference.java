/*
 * Stands in for Preference of the support preference library (preference-v7), which no registry
 * here serves. Only the members PodcastPreferencesFragment uses, under the library's names.
 */
package android.support.v7.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One preference: android:key and android:title from the XML, a summary, and a row in the list.
 */
public class Preference {

    /** Sorted ids, as obtainStyledAttributes needs them. */
    private static final int[] ATTRS = {android.R.attr.title, android.R.attr.key};

    final Context context;
    final String key;
    final CharSequence title;
    private CharSequence summary;
    TextView summaryView;

    Preference(Context context, AttributeSet attrs) {
        this.context = context;
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        title = a.getText(0);
        key = a.getString(1);
        a.recycle();
    }

    public void setSummary(CharSequence summary) {
        this.summary = summary;
        if (summaryView != null) {
            summaryView.setText(summary);
        }
    }

    /** Makes the preference's row: title, summary, a click opens it. */
    View bindRow(ViewGroup parent) {
        View row = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        ((TextView) row.findViewById(android.R.id.text1)).setText(title);
        summaryView = row.findViewById(android.R.id.text2);
        summaryView.setText(summary);
        row.setOnClickListener(v -> onClick());
        return row;
    }

    /**
     * Does nothing here; the library's click also fires the click listener and starts the
     * preference's intent.
     */
    void onClick() {
    }
}
