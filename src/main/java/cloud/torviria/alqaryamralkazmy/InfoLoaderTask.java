package cloud.torviria.alqaryamralkazmy;

import android.os.AsyncTask;

/**
 * Common base of the track-info lookups (stream status, file tags), so the screen can keep
 * whichever one runs in one field and cancel it.
 */
abstract class InfoLoaderTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
