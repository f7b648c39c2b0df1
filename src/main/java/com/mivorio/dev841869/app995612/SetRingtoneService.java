/*
 * As an IntentService it handles each intent on a worker thread, one at a time. onHandleIntent
 * picks the folder from the type, gets the bytes through open, writes them with copy, and then
 * replaces and registers the MediaStore row. Any IOException along the way ends in the ERROR
 * broadcast.
 */
package com.mivorio.dev841869.app995612;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it (a bundled
 * asset, the cached file or a download) to the public folder for that type, records it in
 * MediaStore in place of an older row for the same file, and sets it as the default. Answers
 * with a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.mivorio.dev841869.app995612.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Defaults to TYPE_RINGTONE; any type other than alarm or notification also uses the
        // Ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless the MediaStore insert returns a row, so an IOException or a null row
        // both report ERROR.
        String action = "ERROR";

        try {
            String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                    : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // Named after the uri's last path segment, e.g. a uri ending in /tones/bell.mp3 gives
            // bell.mp3; a file already there with that name is overwritten.
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());

            // The result is ignored; if the folder can't be made, opening the output file throws
            // IOException.
            dir.mkdirs();
            copy(open(item, folder), file);

            String path = file.getAbsolutePath();
            String mimeType = URLConnection.guessContentTypeFromName(file.getName());
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, (item.title != null && !item.title.isEmpty()) ? item.title : file.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
            // Removes any earlier row for the same path before inserting, so the table never holds
            // two rows for this file.
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
            Uri row = getContentResolver().insert(table, values);
            if (row != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, row);
                action = "RINGTONE_SET";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The action is PREFIX plus RINGTONE_SET or ERROR; a receiver's filter must list
        // CATEGORY_DEFAULT too, because every category on an intent has to be in the filter for it
        // to match.
        Intent result = new Intent(PREFIX + action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** The track's bytes: the bundled asset, the cached file, or else a download. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Assets are found under the given folder through AudioService.assetPath.
            return getAssets().open(AudioService.assetPath(folder, item.uri));
        }
        String cached = AudioService.cachedFile(item);
        // A cached copy is read in preference to the network; the download starts only when
        // cachedFile gives null.
        return (cached != null) ? new FileInputStream(cached) : new URL(item.uri).openStream();
    }

    /**
     * Copies in 8 KB chunks until read returns -1; the outer finally closes the input even when
     * the output file can't be opened.
     */
    private static void copy(InputStream in, File file) throws IOException {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
