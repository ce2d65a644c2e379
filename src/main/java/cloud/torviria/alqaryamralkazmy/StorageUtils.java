package cloud.torviria.alqaryamralkazmy;

import android.os.Environment;

/** External storage checks. */
final class StorageUtils {

    private StorageUtils() {
    }

    /** True when the external storage, which holds the downloads, is mounted writable. */
    static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
