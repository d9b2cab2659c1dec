package com.dalvator.songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME into a new AudioCacheMap, registers it under that name
 * (AudioCacheService.findCache) and answers LOADED; a missing file answers FILE_NOT_FOUND and an
 * unreadable one ERROR. Each answer carries the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.dalvator.songs.extra.FILENAME");
        File file = getFileStreamPath(fileName);
        if (!file.exists()) {
            broadcast("com.dalvator.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND", intent);
            return;
        }
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultSize(), null);
        try {
            map.load(file);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("com.dalvator.songs.AudioCacheLoader.broadcast.ERROR", intent);
            return;
        }
        AudioCacheService.registerCache(fileName, map);
        broadcast("com.dalvator.songs.AudioCacheLoader.broadcast.LOADED", intent);
    }

    private void broadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
