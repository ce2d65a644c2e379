/*
 * Works from three intent extras: the item, the asset folder and the sound type. onHandleIntent
 * passes them to setSound and turns its outcome into one of two local broadcasts. setSound copies
 * the bytes it gets from open into a public file, then swaps that file's MediaStore row for a
 * fresh one and points the default at the new row's uri. open tries four sources in turn: an
 * asset, a local file, the audio cache's copy, and last a plain HTTP download.
 */
package cloud.torviria.alqaryamralkazmy;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes an episode the phone's ringtone, notification or alarm sound: copies its audio into the
 * matching public directory, adds the copy to the MediaStore and sets it as the default of that
 * type. Answers with the broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Both the extras and the broadcast actions are this prefix plus a name, e.g. PREFIX +
     * "AUDIO_ITEM" in and PREFIX + "RINGTONE_SET" out.
     */
    private static final String PREFIX = "cloud.torviria.alqaryamralkazmy.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra, the ringtone is the type set.
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "RINGTONE_SET";
        try {
            setSound(item, folder, type);
        } catch (IOException | RuntimeException e) {
            // Nothing is rethrown; callers learn of any failure only through the ERROR broadcast.
            // A missing item also ends here, through the NullPointerException it causes.
            result = "ERROR";
        }
        final Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm, TYPE_ALL among them, goes to the ringtones
        // directory.
        final String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        final File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result of mkdirs is ignored; if the directory still does not exist, FileOutputStream
        // throws and ERROR follows.
        dir.mkdirs();
        // The name is the uri's last path segment, e.g. ".../ep12.mp3" gives "ep12.mp3", so items
        // sharing that segment overwrite one file.
        final File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
            final byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }

        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The type comes from the name's extension, e.g. "mp3" gives "audio/mpeg"; an unknown
        // extension stores null.
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName())));
        // Only the flag of the chosen type is true; for any other type, none is.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        final ContentResolver resolver = getContentResolver();
        final Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // An earlier copy of the same file is replaced, not added twice.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
        // A null uri means no row was made, so there is nothing to set as the default.
        final Uri sound = resolver.insert(table, values);
        if (sound == null) {
            throw new IOException("MediaStore refused " + file);
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
    }

    /** The item's audio: an asset under folder, a local file, its download in the app's cache, or its uri. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // An empty or null folder opens the asset by its uri alone; folder "audio" with uri
            // "ep1.mp3" opens "audio/ep1.mp3".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        if (item.isLocalFile()) {
            return new FileInputStream(Uri.parse(item.uri).getPath());
        }
        // A copy found in the cache is read from disk instead of being downloaded again.
        final AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
        if (cache == null || !cache.isAvailable(item.uri)) {
            final HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Every status but 200, redirects included, becomes a FileNotFoundException, which
                // reaches onHandleIntent as ERROR.
                throw new FileNotFoundException("HTTP " + connection.getResponseCode() + ": " + item.uri);
            }
            return connection.getInputStream();
        }
        return new FileInputStream(cache.getLocalPath(item.uri));
    }
}
