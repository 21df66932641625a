/*
 * Runs each request on the IntentService worker thread. onHandleIntent turns the type into a
 * public directory, a media-store flag column and a label. Then copy writes the file,
 * addToMediaStore registers it, and RingtoneManager points the chosen default sound at the new
 * content uri. The steps must run in this order, since the media-store row needs the copied file's
 * path and size, and an IOException from any of them ends the request with the error report. copy
 * reads the same audio_cache.dat map the playlist rows use, so a downloaded song is read from disk
 * rather than fetched again.
 */
package com.lorvivex.freekidssongsoffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, the notification sound or the alarm sound. The track (an asset, a
 * file or a web song) is copied into the shared folder of its sound type, added to the media store
 * and set with RingtoneManager. The user is told with a toast, and RINGTONE_SET or ERROR is
 * broadcast locally.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.lorvivex.freekidssongsoffline.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing or unknown type falls to the default case. For example, TYPE_ALARM picks the
        // public Alarms directory, the IS_ALARM column and the alarm_sound label.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        String directory;
        String column;
        int typeName;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                typeName = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                column = MediaStore.Audio.AudioColumns.IS_ALARM;
                typeName = R.string.alarm_sound;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                column = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                typeName = R.string.ringtone;
                break;
        }

        try {
            File file = copy(item, folder, Environment.getExternalStoragePublicDirectory(directory));
            // A null or empty title falls back to the copied file's name, for example song.mp3.
            String title = item.title != null && !item.title.isEmpty() ? item.title : file.getName();
            RingtoneManager.setActualDefaultRingtoneUri(this, type, addToMediaStore(file, title, column));
            report("RINGTONE_SET", getString(R.string.sound_set, title, getString(typeName)));
        } catch (IOException e) {
            report("ERROR", getString(R.string.unable_to_set_sound, getString(typeName)));
        }
    }

    /**
     * Copies the track into the directory, under the last part of its uri. An asset is read from
     * the playlist's folder of the assets, a web song from its file in the offline cache or else
     * from its address, anything else as a file path.
     */
    private File copy(AudioItem item, String folder, File directory) throws IOException {
        // The name is the last path part of the uri, so songs/abc.mp3 gives abc.mp3; a file
        // already there under that name is overwritten.
        File file = new File(directory, new File(item.uri).getName());
        directory.mkdirs();
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // For an asset, folder kids and uri a.mp3 open kids/a.mp3; with a null or empty folder the
        // uri alone is used.
        InputStream in = item.isAsset() ?
                getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri) :
                cache != null && cache.isCached(item.uri) ? new FileInputStream(cache.getPath(item.uri)) :
                item.isRemote() ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
        // The input is opened before the output, so if creating the output fails, the outer
        // finally still closes the input.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    /**
     * Adds the file to the media store as a sound of the type the column names, and returns its
     * content uri. An earlier row for the same file is replaced.
     */
    private Uri addToMediaStore(File file, String title, String column) throws IOException {
        String path = file.getAbsolutePath();
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // Only the flag column of the chosen type is set true, and IS_MUSIC is set false.
        values.put(column, true);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // Rows with the same DATA path are deleted first, so setting the same track again leaves
        // only one row.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        Uri uri = resolver.insert(table, values);
        // A null uri from insert becomes an IOException, so onHandleIntent reports the error.
        if (uri == null) {
            throw new IOException("The media store did not take " + path);
        }
        return uri;
    }

    /**
     * Shows the text in a toast on the main thread and broadcasts the result.
     */
    private void report(String result, final String text) {
        // The toast is posted to the main looper because onHandleIntent runs on a worker thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
        // The action is PREFIX plus the result, for example ending in
        // SetRingtoneService.RINGTONE_SET, and receivers' filters must include CATEGORY_DEFAULT to
        // match.
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
