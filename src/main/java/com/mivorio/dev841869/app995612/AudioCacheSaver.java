/*
 * Each request runs on the IntentService worker, where save writes a copy of the registered map
 * while the main thread may still change it. onStartCommand runs on the main thread first and,
 * from API 26, puts the service in the foreground before the request is queued.
 */
package com.mivorio.dev841869.app995612;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map that AudioCacheService registered under FILENAME to that cache file, and answers
 * with exactly one local broadcast, SAVED, CANCELLED or ERROR (also when no map is registered),
 * that carries the request's extras. The service waits for it before it saves that file again.
 */
public class AudioCacheSaver extends IntentService {

    private LocalBroadcastManager broadcastManager;
    /** Set while a save runs, so that onDestroy can stop it. */
    private volatile CancelFlag cancelFlag;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save that is cancelled here deletes its temp file and replies CANCELLED.
        if (cancelFlag != null) {
            cancelFlag.cancel();
        }
        super.onDestroy();
    }

    /**
     * Started with startForegroundService, so from API 26 it goes to the foreground at once, on
     * the channel that AudioCacheService made.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForegroundService requires startForeground within a short time, so it is called
        // here on the main thread rather than in onHandleIntent, which may wait behind an earlier
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();
            startForeground(R.id.audio_cache_save_notification, notification);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev841869.app995612.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // ERROR is the default, so a missing map and an IOException both answer ERROR; the stack
        // trace is only printed.
        String result = "ERROR";
        if (cache != null) {
            cancelFlag = new CancelFlag();
            try {
                cache.save(this, fileName, cancelFlag);
                result = cancelFlag.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
            cancelFlag = null;
        }
        Intent reply = new Intent("com.mivorio.dev841869.app995612.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The copied extras let the receiver match the reply to its request.
        reply.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(reply);
    }
}
