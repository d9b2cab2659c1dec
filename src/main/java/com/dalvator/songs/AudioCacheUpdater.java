package com.dalvator.songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download in a cache file that is not the active one. The map
 * registered under AUDIO_CACHE_FILENAME, or else the file itself, gets KEY marked downloaded with
 * its file at PATH, and is written back. Answers SAVED or ERROR with the request's extras (KEY,
 * PATH, AUTOPLAY, AUTOPLAY_INTENT). Started as a foreground service, it shows a notification
 * while it runs.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showSavingNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.dalvator.songs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String fileName = intent.getStringExtra("com.dalvator.songs.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dalvator.songs.extra.KEY");
        String path = intent.getStringExtra("com.dalvator.songs.extra.PATH");
        String action = "com.dalvator.songs.AudioCacheUpdater.broadcast.SAVED";
        try {
            File file = getFileStreamPath(fileName);
            AudioCacheMap map = AudioCacheService.findCache(fileName);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultSize(), null);
                if (file.exists())
                    map.load(file);
            }
            map.setFilePath(key, path);
            map.setCached(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.save(file);
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.dalvator.songs.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent answer = new Intent(action);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
