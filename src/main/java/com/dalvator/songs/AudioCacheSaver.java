package com.dalvator.songs;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.findCache) to the app-private file
 * of that name and answers SAVED, ERROR if the write fails, or CANCELLED when no map is
 * registered. Started as a foreground service, it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showSavingNotification(this);
    }

    /** The notification that a cache-file service started with startForegroundService shows. */
    static void showSavingNotification(Service service) {
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service.getApplicationContext(), "audio_cache")
                        .setContentTitle(service.getString(R.string.status_saving_cache))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.dalvator.songs.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findCache(fileName);
        String action = "com.dalvator.songs.AudioCacheSaver.broadcast.SAVED";
        if (map == null) {
            action = "com.dalvator.songs.AudioCacheSaver.broadcast.CANCELLED";
        } else {
            try {
                map.save(getFileStreamPath(fileName));
            } catch (IOException e) {
                e.printStackTrace();
                action = "com.dalvator.songs.AudioCacheSaver.broadcast.ERROR";
            }
        }
        Intent answer = new Intent(action);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.dalvator.songs.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
