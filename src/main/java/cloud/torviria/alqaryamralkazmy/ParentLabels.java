package cloud.torviria.alqaryamralkazmy;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/** The labels of the parent screens named in R.array.activity_000_classes. */
final class ParentLabels {

    private ParentLabels() {
    }

    /** The label of the parent screen at index, or "" when index names none. */
    static CharSequence get(final Context context, final int index) {
        final String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) {
            return "";
        }
        final PackageManager pm = context.getPackageManager();
        try {
            // Entries are class names relative to the package: "Foo" names
            // context.getPackageName() + ".Foo".
            return pm.getActivityInfo(new ComponentName(context, context.getPackageName() + "." + classes[index]), 0).loadLabel(pm);
        } catch (PackageManager.NameNotFoundException e) {
            // An activity not in the manifest gives its bare class name as the label.
            return classes[index];
        }
    }
}
