/*
 * Requests run on the IntentService worker thread, one at a time. Each request fills a fresh map
 * rather than one already in use, so a half-read file never reaches AudioCacheService.
 */
package com.mivorio.dev841869.app995612;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache file named by FILENAME into a new map, registers the map with
 * AudioCacheService under that name, and answers with one local broadcast, LOADED,
 * FILE_NOT_FOUND, CANCELLED or ERROR, that carries the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    private LocalBroadcastManager broadcastManager;
    /** Set while a load runs, so that onDestroy can stop it. */
    private volatile CancelFlag cancelFlag;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // onDestroy runs on the main thread while the worker may still be loading; cancelling
        // makes load stop between records, and the reply then reads CANCELLED.
        if (cancelFlag != null) {
            cancelFlag.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev841869.app995612.extra.FILENAME");
        // A new map with no delete listener, so this load neither touches a registered map nor
        // reports deletions.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        String result;
        cancelFlag = new CancelFlag();
        try {
            cache.load(this, fileName, cancelFlag);
            // A cancelled load returns quietly with only some records read, so it is checked here
            // and such a partial map is never registered.
            if (cancelFlag.isCancelled()) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(fileName, cache);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        cancelFlag = null;
        Intent reply = new Intent("com.mivorio.dev841869.app995612.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The copied extras let the receiver tell which request this reply answers.
        reply.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(reply);
    }
}
