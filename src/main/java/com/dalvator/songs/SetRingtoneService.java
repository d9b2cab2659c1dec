/*
 * Each request runs on the IntentService worker thread, one at a time. open picks the source
 * stream by the item's kind, copy drains it into the shared folder, and the media store row built
 * from the copy's path supplies the uri that becomes the default sound. Any IOException or
 * RuntimeException along the way, including one from a missing item, ends the request with the
 * ERROR broadcast.
 */
package com.dalvator.songs;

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

/**
 * Copies a track (an asset in the playlist's folder, a file on the device or a remote file) to
 * the shared ringtone, notification or alarm folder, adds it to the media store and makes it the
 * default sound of that type; broadcasts RINGTONE_SET, or ERROR with the message.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.dalvator.songs.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.dalvator.songs.SetRingtoneService.AUDIO_FOLDER");
        // Without this extra the request is treated as a ringtone.
        int type = intent.getIntExtra("com.dalvator.songs.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        try {
            // Any type other than alarm or notification, the default included, goes to the
            // ringtones folder.
            String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                    : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            // FileOutputStream truncates an existing file, so a track with the same file name
            // replaces the earlier copy.
            File file = new File(dir, PlayerApiHelper.getFileNameFromAsset(item.uri));
            copy(open(item, folder), file);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Only the flag matching type is true; an unrecognised type is saved in the ringtones
            // folder with all three flags false.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(
                    MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            // A null uri means the provider added no row; throwing turns this into the ERROR
            // broadcast.
            if (uri == null) {
                throw new IOException("The media store did not take " + file);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast("com.dalvator.songs.SetRingtoneService.RINGTONE_SET", null);
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a null message into "null", so the ERROR broadcast always
            // carries the extra.
            broadcast("com.dalvator.songs.SetRingtoneService.ERROR", String.valueOf(e.getMessage()));
        }
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder "rock" and uri "a.mp3" the asset path is "rock/a.mp3"; a null or empty
            // folder leaves the uri as the path.
            String path = ((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri;
            return getAssets().open(path);
        }
        if (item.isLocal()) {
            return new FileInputStream(Uri.parse(item.uri).getPath());
        }
        // A uri that is not a valid URL throws MalformedURLException, which is an IOException.
        return new URL(item.uri).openStream();
    }

    private static void copy(InputStream in, File to) throws IOException {
        // Both streams are closed on every exit, including a failed read or write.
        try (InputStream input = in; OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int n;
            // A read can return fewer than 8192 bytes, so only the first n are written.
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }

    private void broadcast(String action, String errorMessage) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (errorMessage != null) {
            intent.putExtra("com.dalvator.songs.extra.ERROR_MESSAGE", errorMessage);
        }
        // The local broadcast reaches only receivers inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
