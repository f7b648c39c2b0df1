/*
 * Keeps a map of downloaded audio items for one named cache file at a time and starts helper
 * services that download, save, load and update those entries, relaying their results to the app
 * as local broadcasts. Commands arrive through onStartCommand or from bound callers; the helpers
 * answer with local broadcasts that four inner receivers, registered in onCreate and unregistered
 * in onDestroy, turn into cache changes. Shared state spans these paths: the current cache, the
 * current, saving, loading and pending file names, the set of pending download URIs, and a count
 * of active downloads that keeps the service in the foreground until it drops to zero. Change and
 * save timestamps decide whether a save is due, and a static registry lets code outside the
 * service find a cache map by its file name.
 */
package com.mivorio.dev841869.app995612;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound callers receive a ServiceBinder wrapping this instance, so the public methods below are
 * called directly on it, alongside the receivers that react to helper broadcasts.
 */
public class AudioCacheService extends Service implements CacheBinding {
  /**
   * Name of the private SharedPreferences file that holds the not-found markers written by
   * markNotFound and read by loadIfNotMissing.
   */
  private static final String PREFS_NAME = "AudioCacheService";
  /**
   * A cache file name gets a boolean under this prefix once it is reported missing as a merge
   * source, and loadIfNotMissing then never asks the loader for it again.
   */
  private static final String NOT_FOUND_PREFIX = "notfound_";
  /**
   * Passed as the first constructor argument to every AudioCacheMap this class builds, here, in
   * onCreate and in switchCurrentCache.
   */
  private static final int DEFAULT_CACHE_SIZE = 1024;
  /**
   * Stays null until the first registerCache call with a non-empty name, so getCache must treat a
   * null registry as having no entries.
   */
  private static Map<String, AudioCacheMap> cacheRegistry = null;

  /**
   * Optional outside listener; internalStatusListener forwards each status change to it after
   * broadcasting, and skips it while it is null.
   */
  private CacheStatusListener statusListener;
  /**
   * Given to every cache built here and reattached to any cache adopted from the registry, so a
   * delete result from whichever map is current becomes a DELETED broadcast or an ERROR broadcast
   * carrying the localized message with the path.
   */
  private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
    @Override
    public void onDeleted(String fromUri, String toPath, boolean success) {
      if (success) {
        broadcastDeleted(fromUri, toPath);
      } else {
        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
      }
    }
  };
  /**
   * A map exists from construction so the public methods have something to work on before any file
   * is chosen; onCreate attaches the status listener to it.
   */
  private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
  /**
   * An empty string means no file has been chosen yet, and setCurrentFile relies on that to decide
   * whether the present entries are merged into the first real file's cache.
   */
  private String currentFile = "";
  /**
   * Name of the save in flight, or empty; startSaver refuses a second save of the same name and
   * the saver receiver only acts on results whose name matches.
   */
  private String savingFileName;
  /**
   * Name of the load in flight, or empty; loadFile refuses to start the same load twice and the
   * loader receiver clears it when a matching result arrives.
   */
  private String loadingFileName;
  /**
   * File to load once the running save has finished, been cancelled or failed; every saver
   * receiver branch starts it and then empties it.
   */
  private String pendingFile = "";
  /**
   * Set when the saver reports SAVED; hasUnsavedChanges compares it with lastChangeTime.
   */
  private long lastSaveTime;
  /**
   * Stamped on every status change and after each load or merge. Example: a change at 5000 after a
   * save at 4000 makes hasUnsavedChanges true until the next SAVED result sets lastSaveTime past
   * 5000.
   */
  private long lastChangeTime;
  /**
   * Assigned in onCreate; every broadcast and receiver registration in this class goes through it,
   * so none of them can run before onCreate.
   */
  LocalBroadcastManager broadcastManager;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * Raised by one for each download started in the foreground and lowered by the receivers as
   * downloads end; when it reaches zero or less it is reset to zero, the cache is saved if changed
   * and the service leaves the foreground.
   */
  private int activeDownloads;
  /**
   * URIs this service is waiting on, created lazily and set back to null when emptied, so
   * isPending must allow for null.
   */
  private Set<String> pendingDownloads;

  /**
   * Attached as the status listener of the current cache, so every status change of its items
   * passes through here.
   */
  private CacheStatusListener internalStatusListener = new CacheStatusListener() {
    @Override
    public void onStatusChanged(
        String file, CacheItem.CacheState status) {
      // Stamped before broadcasting so any status change marks the cache as needing a save, which
      // saveIfChanged later acts on.
      lastChangeTime = System.currentTimeMillis();
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev841869.app995612.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mivorio.dev841869.app995612.extra.STATUS", status.name());
      intent.putExtra("com.mivorio.dev841869.app995612.extra.FILE", file);
      broadcastManager.sendBroadcast(intent);
      if (statusListener != null) {
        statusListener.onStatusChanged(file, status);
      }
    }
  };

  /**
   * Package-level accessor for the capacity given to new cache maps.
   */
  static int defaultCacheSize() {
    return DEFAULT_CACHE_SIZE;
  }

  public AudioCacheService() {
  }

  /**
   * Each call counts one more active download; calling startForeground again with the same
   * notification id replaces the one shown notification rather than adding another.
   */
  private void startForegroundNotification(Notification notification) {
    activeDownloads++;
    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * Registers a cache under a file name in a static registry so that it can be found outside the service.
   * A null cache removes the entry.
   */
  static public void registerCache(String fileName, AudioCacheMap cache) {
    // A null or empty name is ignored, so such a name can never be registered or removed.
    if (fileName != null && fileName.length() > 0) {
      if (cacheRegistry == null) {
        cacheRegistry = new ConcurrentHashMap<>();
      }
      // Registering under an existing name replaces the earlier map, and passing a null cache
      // removes the entry.
      if (cacheRegistry != null) {
        if (cache != null) {
          cacheRegistry.put(fileName, cache);
        } else {
          cacheRegistry.remove(fileName);
        }
      }
    }
  }

  /**
   * Returns null for a null or empty name, before any registration, or when the name has no entry.
   */
  public static AudioCacheMap getCache(String fileName) {
    AudioCacheMap cache = null;
    if (fileName != null && fileName.length() > 0) {
      if (cacheRegistry != null)
        cache = cacheRegistry.get(fileName);
    }
    return cache;
  }

  /**
   * Writes true under the not-found key for the name; apply stores the change in memory at once
   * and writes to disk in the background, so a read right after sees the marker.
   */
  private static void markNotFound(Context context, String fileName) {
    if (fileName != null && fileName.length()>0) {
      SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putBoolean(NOT_FOUND_PREFIX + fileName, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Starts the saver for one name at a time; a repeated request for the name already being saved
   * is dropped until the saver reports back and clears savingFileName.
   */
  private void startSaver(String fileName, AudioCacheMap cache) {
    if (fileName != null && fileName.length() > 0) {
      if (cache != null) {
        if (!fileName.equals(savingFileName)) {
          Intent intent = new Intent(this, AudioCacheSaver.class);
          // The cache is registered before the saver starts so the saver can find it by file name
          // in the static registry.
          registerCache(fileName, cache);
          intent.putExtra("com.mivorio.dev841869.app995612.extra.FILENAME", fileName);
          savingFileName = fileName;
          // Started as a foreground service, so on Android O and later the saver must promote
          // itself to the foreground soon after starting.
          ContextCompat.startForegroundService(this, intent);
        }
      }
    }
  }

  /**
   * Starts the loader for a file unless that same file is already loading; the result comes back
   * through AudioCacheLoaderReceiver.
   */
  final void loadFile(String fileName) {
    if (fileName != null && fileName.length() > 0) {
      if (!fileName.equals(loadingFileName)) {
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev841869.app995612.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(intent);
        // A pending load of this same file is now satisfied, so it is cleared and the saver
        // receiver will not start it a second time.
        if (fileName.equals(pendingFile)) pendingFile = "";
      }
    }
  }

  /**
   * Adopts the registered cache for fileName, or installs a new one and starts the loader to fill
   * it. With keepOldEntries the current entries are merged into either. Listeners
   * are reattached so status changes and deletes on the adopted cache reach this service.
   * currentFile changes only after cache is in place.
   */
  private void switchCurrentCache(String fileName, boolean keepOldEntries) {
    // A cache already registered under the name, for example by a loader or an earlier switch, is
    // reused instead of building a new one.
    AudioCacheMap newCache = getCache(fileName);
    if (newCache == null) {
      // allocate a new cache for the file
      AudioCacheMap oldCache = cache;
      cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
      // Example: with keepOldEntries, entries gathered before any file was chosen are copied into
      // the fresh map, and the loader later fills it from the file.
      if (keepOldEntries && oldCache != null) cache.mergeFrom(oldCache);
      cache.statusListener = internalStatusListener;
      registerCache(fileName, cache);
      loadFile(fileName);
    } else {
      // Listeners are set on the adopted map because it may have been built elsewhere without
      // them; without this its status changes would not be broadcast or stamped as changes.
      newCache.deleteListener = deleteListener;
      newCache.statusListener = internalStatusListener;
      // Merging a map into itself is skipped when the registered map is already the current one.
      if (keepOldEntries && cache != null && newCache != cache) {
        newCache.mergeFrom(cache);
      }
      cache = newCache;
    }
    // Set last so that a loader result arriving for this file finds both the name and its cache
    // already in place.
    currentFile=fileName;
  }

  /**
   * Saves under currentFile; while no file is current, startSaver ignores the empty name and
   * nothing is saved.
   */
  private void saveIfChanged() {
    if (hasUnsavedChanges()) {
      // save the current cache
      startSaver(currentFile, cache);
    }
  }

  /**
   * Tells listeners that a requested download was skipped because the file is already cached at
   * toPath.
   */
  private void broadcastAlreadyInCache(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev841869.app995612.AudioCache.broadcast.ALREADY_IN_CACHE");
    // Each broadcast carries CATEGORY_DEFAULT, so a receiving IntentFilter must list that category
    // as well, since intent matching needs every category of the intent in the filter.
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev841869.app995612.extra.FROM_URI", fromUri);
    intent.putExtra("com.mivorio.dev841869.app995612.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Announces a finished download with its source URI and local path; used both for downloads this
   * service started and for ones it only heard about.
   */
  final void broadcastDownloaded(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev841869.app995612.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev841869.app995612.extra.FROM_URI", fromUri);
    intent.putExtra("com.mivorio.dev841869.app995612.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Announces that the cached file for a URI was removed from disk.
   */
  final void broadcastDeleted(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev841869.app995612.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev841869.app995612.extra.FROM_URI", fromUri);
    intent.putExtra("com.mivorio.dev841869.app995612.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Announces that a cache file finished loading or merging.
   */
  final void broadcastLoaded(String fileName) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev841869.app995612.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev841869.app995612.extra.FILENAME", fileName);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Announces that a save or load of a cache file was cancelled.
   */
  final void broadcastCancelled(String fileName) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev841869.app995612.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev841869.app995612.extra.FILENAME", fileName);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Sends the generic ERROR broadcast with an empty FILE extra and no message, for failures that
   * carry no detail.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev841869.app995612.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev841869.app995612.extra.FILE", "");
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Sends the same ERROR action but with a message and the affected file or URI.
   */
  final void broadcastErrorMessage(String fileName, String error) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev841869.app995612.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev841869.app995612.extra.ERROR_MESSAGE", error);
    intent.putExtra("com.mivorio.dev841869.app995612.extra.FILE", fileName);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Strictly greater, so a change stamped in the same millisecond as the save counts as saved.
   */
  private boolean hasUnsavedChanges() {
    return (lastChangeTime > lastSaveTime);
  }

  /**
   * ArraySet keeps one copy of each URI, so adding the same URI again changes nothing.
   */
  private void addPendingDownload(String fromUri) {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<String>();
    }
    pendingDownloads.add(fromUri);
  }

  /**
   * Null-safe: a missing set or a null URI both mean not pending.
   */
  final boolean isPending(String fromUri) {
    return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind gets a fresh binder object wrapping this same service instance.
    return new ServiceBinder<AudioCacheService>(this);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks the system to call onRebind, not onBind, when clients bind again after
    // all have unbound.
    return true;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    CachePreferences.init(this);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    // Notification channels exist only from Android O on; the channel id must match the one used
    // by getNotificationBuilder.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      CharSequence channelName = getString(R.string.audio_manager_notification_channel);
      int importance = NotificationManager.IMPORTANCE_LOW;
      NotificationChannel channel = new NotificationChannel("audio_cache", channelName, importance);
      // Low importance with no lockscreen content, badge, lights or vibration keeps the download
      // progress notification quiet.
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
    // Guards against a missing map or the shared EMPTY map so the status listener is never
    // attached to the shared empty instance.
    if (cache == null || cache == AudioCacheMap.EMPTY) {
      cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
    }
    cache.statusListener = internalStatusListener;
    // Each receiver is created and registered only while its field is null, so onCreate never
    // registers the same receiver twice; onDestroy nulls them again.
    if (downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev841869.app995612.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev841869.app995612.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.mivorio.dev841869.app995612.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.mivorio.dev841869.app995612.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev841869.app995612.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        broadcastManager.registerReceiver(downloaderReceiver, filter);
      }
    }
    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev841869.app995612.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.mivorio.dev841869.app995612.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev841869.app995612.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        broadcastManager.registerReceiver(saverReceiver, filter);
        // No save can be in flight for a fresh receiver, so any stale name is cleared.
        savingFileName = "";
      }
    }
    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev841869.app995612.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.mivorio.dev841869.app995612.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.mivorio.dev841869.app995612.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev841869.app995612.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        broadcastManager.registerReceiver(loaderReceiver, filter);
        // Likewise clears any stale loading name once the loader receiver is registered.
        loadingFileName = "";
      }
    }
    if (updaterReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev841869.app995612.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.mivorio.dev841869.app995612.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev841869.app995612.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        broadcastManager.registerReceiver(updaterReceiver, filter);
      }
    }
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    // Only passes the event on; removing the task does not save or stop anything here.
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onLowMemory() {
    // Only passes the event on; the cache is not trimmed on low memory.
    super.onLowMemory();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Dispatches on the intent action; the START and SET_ITEM actions only have the side effect of
    // starting the service.
    String action = intent.getAction();
    if (action.equals("com.mivorio.dev841869.app995612.AudioCache.action.START")) {
    }
    else if (action.equals("com.mivorio.dev841869.app995612.AudioCache.action.SAVE_CACHE")) {
      String fileName = intent.getStringExtra("com.mivorio.dev841869.app995612.extra.FILENAME");
      // A missing or empty file name falls back to currentFile, and stays empty if there is no
      // current file, in which case startSaver does nothing.
      if (fileName == null || fileName.length() == 0) {
        if (currentFile != null && currentFile.length() > 0)
          fileName = currentFile;
      }
      // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last save;
      // without it the save always starts.
      boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev841869.app995612.extra.ONLY_IF_CHANGED", false);
      if (!onlyIfChanged || hasUnsavedChanges())
        saveCache(fileName);
    }
    else if (action.equals("com.mivorio.dev841869.app995612.AudioCache.action.LOAD_CACHE")) {
      String fileName = intent.getStringExtra("com.mivorio.dev841869.app995612.extra.FILENAME");
      // Same fallback as for saving: with no name and no current file, loadFile receives an empty
      // name and ignores it.
      if (fileName == null || fileName.length() == 0) {
        if (currentFile != null && currentFile.length() > 0)
          fileName = currentFile;
      }
      loadFile(fileName);
    }
    else if (action.equals("com.mivorio.dev841869.app995612.AudioCache.action.SET_ITEM")) {
      ;
    }
    else if (action.equals("com.mivorio.dev841869.app995612.AudioCache.action.DOWNLOAD")) {
      String fromUri = intent.getStringExtra("com.mivorio.dev841869.app995612.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.mivorio.dev841869.app995612.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.mivorio.dev841869.app995612.extra.AUTOPLAY", false);
      PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev841869.app995612.extra.AUTOPLAY_INTENT");
      // The extras map directly onto download, which also decides whether the file is fetched at
      // all.
      download(fromUri, overwrite, autoplay, autoplayIntent);
    }
    else if (action.equals("com.mivorio.dev841869.app995612.AudioCache.action.DELETE")) {
      String fromUri = intent.getStringExtra("com.mivorio.dev841869.app995612.extra.FROM_URI");
      deleteCache(fromUri);
    }
    // START_NOT_STICKY means the system will not restart the service by itself after killing it
    // while no start intents are pending.
    return Service.START_NOT_STICKY;
  }

  /**
   * Receivers are removed first so results from helpers no longer reach this instance once
   * teardown begins.
   */
  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFileName = "";
    }
    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }
    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // A save is still started here, but with the saver receiver gone its SAVED result no longer
    // updates lastSaveTime in this instance.
    saveIfChanged();
    if (cache != null) {
      // Detaching the listeners stops a map that stays in the registry from calling back into this
      // destroyed service.
      cache.statusListener = null;
      cache.deleteListener = null;
    }
    // With cache null, the public getters return empty defaults and the setters do nothing.
    cache = null;
    super.onDestroy();
  }

  /**
   * Saves the current cache under the given name, which may differ from currentFile when the
   * SAVE_CACHE intent names another file.
   */
  private void saveCache(String fileName) {
    startSaver(fileName, cache);
  }

  private NotificationCompat.Builder getNotificationBuilder() {
    // Built once and reused, so each progress update changes the same notification on the
    // audio_cache channel created in onCreate.
    if (notificationBuilder == null)
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
        "audio_cache")
        .setContentTitle(getString(R.string.status_downloading))
        .setCategory(Notification.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setTicker("")
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .setShowWhen(false);
    return notificationBuilder;
  }

  /**
   * Download a file to the cache. If overwrite is false and the file is already in the cache, it is not downloaded again.
   * Returns true if the file is already pending, already cached or queued for download.
   */
  public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

    // A URI already in flight counts as success and is not requested again.
    if (isPending(fromUri)) {
      return true;
    }

    if (cache != null && fromUri != null && fromUri.length() > 0) {
      // if we are not overwriting and the file is already in the cache (in ready state), we don't need to download anything
      if (!overwrite && cache.isReady(fromUri)) {
        // Example: an item marked ready whose file still exists at its path is re-marked READY and
        // announced as already cached; if the file was deleted from disk the code falls through
        // and downloads it again.
        String toPath = cache.getFilePath(fromUri);
        File file = new File(toPath);
        if (file.exists()) {
          // the file already exists and we are not overwriting it
          // set the state to READY again, tell the UX and return
          cache.setStatus(fromUri, CacheItem.CacheState.READY);
          broadcastAlreadyInCache(fromUri, toPath);
          return true;
        }
      }
      // begin downloading the file
      if (CachePreferences.isNetworkAvailable()) {
        // start a foreground notification to ensure the system does not terminate the service while downloading
        startForegroundNotification(getNotificationBuilder().setContentText("").build());
        // mark the item as queued
        cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
        // make sure the download directory exists
        new File(cache.getDirectory()).mkdirs();
        // construct the destination path
        String toPath = cache.makeFilePath(fromUri);
        // reflect the destination path in the cache
        cache.setPath(fromUri, toPath);
        // The destination path is read back from the cache after setPath, so the downloader and
        // the cache agree on where the file goes.
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev841869.app995612.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev841869.app995612.extra.TO_PATH", cache.getFilePath(fromUri));
        intent.putExtra("com.mivorio.dev841869.app995612.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev841869.app995612.extra.AUTOPLAY", autoplay);
        // Tags the download with the cache file that was current when it started; the downloader
        // receiver compares this with currentFile to tell whether the result belongs to the
        // current cache.
        intent.putExtra("com.mivorio.dev841869.app995612.extra.AUDIO_CACHE_FILENAME", currentFile);
        intent.putExtra("com.mivorio.dev841869.app995612.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) intent.putExtra("com.mivorio.dev841869.app995612.extra.AUTOPLAY_INTENT", autoplayIntent);
        intent.putExtra("com.mivorio.dev841869.app995612.extra.OVERWRITE", false);
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        // Passes text/html to the downloader as a type it must not accept as audio.
        intent.putStringArrayListExtra("com.mivorio.dev841869.app995612.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        startService(intent);
        // mark the item as currently being downloaded
        addPendingDownload(fromUri);
        return true;
      }
    }
    // Reached when there is no cache, the URI is null or empty, or the network is reported
    // unavailable; nothing is queued and no foreground count is taken.
    return false;
  }

  public final void setCurrentFile(String fileName) {
    // Three cases: the same file returns at once; a switch from a named file registers and saves
    // the old cache first and starts the new one without old entries; with no named file yet, the
    // unnamed entries are merged into the new file's cache.
    if (fileName.length() > 0) {
      if (cache != null) {
        if (fileName.equals(currentFile))
          return;
        if (currentFile != null && currentFile.length() > 0) {
          // we have a current file and we need to switch to a new one
          // register the current cache
          registerCache(currentFile, cache);
          // and save the current cache
          saveCache(currentFile);
          // switch without merging the current entries into the new cache
          switchCurrentCache(fileName, false);
        } else {
          // no current file yet: merge the current entries into the new cache
          switchCurrentCache(fileName, true);
        }
      } else {
        // no cache yet: switch without merging
        switchCurrentCache(fileName, false);
      }
    }
  }

  public final void loadIfNotMissing(String fileName) {
    // Loads another cache file only to merge it into the current one and delete it afterwards;
    // files marked not found and the current file are skipped.
    if (fileName.length() > 0) {
      boolean hasMarker = false;
      if (fileName.length() > 0) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
          // The marker is read with a default of false, so a file never reported missing is always
          // tried.
          hasMarker = prefs.getBoolean(NOT_FOUND_PREFIX + fileName, false);
        }
      }
      if (!hasMarker) {
        if (!fileName.equals(currentFile)) {
          Intent intent = new Intent(this, AudioCacheLoader.class);
          intent.putExtra("com.mivorio.dev841869.app995612.extra.FILENAME", fileName);
          intent.putExtra("com.mivorio.dev841869.app995612.extra.MERGE_AND_DELETE", true);
          // This load does not set loadingFileName, so it bypasses the one-load-at-a-time guard in
          // loadFile; the loader receiver recognizes its result by the MERGE_AND_DELETE flag
          // instead.
          startService(intent);
        }
      }
    }
  }

  /**
   * Each item setter below delegates to the current cache and does nothing when there is none;
   * status changes then reach listeners through internalStatusListener.
   */
  public final void setItemStatus(String fromUri, CacheItem.CacheState status) {
    if (cache != null) {
      cache.setStatus(fromUri, status);
    }
  }

  public final void setItemProgress(String fromUri, int percentComplete) {
    if (cache != null) {
      cache.setProgress(fromUri, percentComplete);
    }
  }

  public final void setItemProgressStatus(String fromUri, int percentComplete, CacheItem.CacheState status) {
    if (cache != null) {
      cache.setProgressStatus(fromUri, percentComplete, status);
    }
  }

  public final void setItemFlag(String fromUri, boolean complete) {
    if (cache != null) {
      cache.setFlag(fromUri, complete);
    }
  }

  /**
   * Downloads without overwriting or autoplay; returns the same result as download.
   */
  public final boolean downloadFile(String fromUri) {
    return download(fromUri, false, false, null);

  }

  public final void cancelDownload(String fromUri)
  {
    // Only a queued or downloading item gets a cancel request; the item's status changes later,
    // when the downloader's CANCELLED broadcast arrives.
    if (cache != null && fromUri != null && fromUri.length() >0) {
      CacheItem.CacheState status = cache.getStatus(fromUri);
      if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
        Intent intent = new Intent("com.mivorio.dev841869.app995612.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.mivorio.dev841869.app995612.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev841869.app995612.extra.TIMESTAMP", System.currentTimeMillis());
        // The current file name goes with the request, as with a download start, so the downloader
        // can tell which cache the cancel belongs to.
        intent.putExtra("com.mivorio.dev841869.app995612.extra.AUDIO_CACHE_FILENAME", currentFile);
        startService(intent);
      }
    }
  }

  /**
   * Returns false without deleting when there is no cache, the URI is empty, the network is
   * reported unavailable or the entry is not ready. The callback updates the cache that held the
   * entry, even when the service has ended meanwhile.
   */
  public final boolean deleteCache(final String fromUri) {
    if (cache != null && fromUri != null && fromUri.length() > 0) {
      if (CachePreferences.isNetworkAvailable()) {
        if (cache.isReady(fromUri)) {
          // get the path to delete first
          final String delPath = cache.getFilePath(fromUri);
          if (delPath != null && delPath.length() > 0) {
            // there is a file in the cache that is ready to be deleted
            File delFile = new File(delPath);
            if (delFile.exists()) {
              // The callback runs later, after the delete task finishes, so it updates the map
              // captured here even if the current cache has been switched meanwhile.
              final AudioCacheMap delCache = cache;
              FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onFileDeleted(boolean success) {
                  // the file was deleted or not
                  if (success) {
                    delCache.setFlag(fromUri, false);
                    delCache.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastDeleted(fromUri, delPath);
                  } else {
                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, delPath));
                  }
                }
              });
              // The file is deleted off the calling thread, and the result arrives through the
              // callback above.
              task.execute(delPath);
            } else {
              // The path points to a file that no longer exists, so the item is reset at once
              // without a delete task or a DELETED broadcast.
              cache.setFlag(fromUri, false);
              cache.setStatus(fromUri, CacheItem.CacheState.READY);
            }
          }
          // Returns true for any ready item, including one with an empty path where nothing is
          // changed, and before an asynchronous delete has finished.
          return true;
        }
      }
    }
    return false;
  }

  public final CacheItem getItem(String file) {
    // Without a cache the empty CacheItem is returned, so callers get an object rather than null.
    return ((cache != null) ? cache.getItem(file) : CacheItem.empty());
  }

  public final boolean hasItem(String file) {
    // The lookups below answer false or an empty string when there is no cache.
    return (cache != null) ? cache.hasItem(file) : false;
  }

  public final boolean isReady(String file) {
    return ((cache != null) ? cache.isReady(file) : false);
  }

  public final String getFilePath(String file) {
    return ((cache != null) ? cache.getFilePath(file) : "");
  }

  public final String getItemPath(String fromUri) {
    return ((cache != null) ? cache.getItemPath(fromUri) : "");
  }

  public final String getCacheDirectory() {
    return (cache != null) ? cache.getDirectory() : "";
  }

  // Other names of the methods above, as the screens call them.

  public final boolean contains(String file) { return hasItem(file); }

  public final boolean isCached(String file) { return hasItem(file); }

  public final CacheItem getCacheItem(String file) { return getItem(file); }

  public final void setCached(String fromUri, boolean complete) { setItemFlag(fromUri, complete); }

  public final void setDownloaded(String fromUri, boolean complete) { setItemFlag(fromUri, complete); }

  /**
   * Narrows the State argument to CacheItem.CacheState, which setItemStatus requires.
   */
  public final void setState(String fromUri, CacheItem.State status) { setItemStatus(fromUri, (CacheItem.CacheState) status); }

  /**
   * Both download aliases use downloadFile, so neither overwrites nor autoplays.
   */
  public final boolean startDownload(String fromUri) { return downloadFile(fromUri); }

  public final boolean queueDownload(String fromUri) { return downloadFile(fromUri); }

  public final boolean delete(String fromUri) { return deleteCache(fromUri); }

  public final void setProgress(String fromUri, int percentComplete) { setItemProgress(fromUri, percentComplete); }

  /**
   * The position aliases write through the same progress setter as setProgress.
   */
  public final void setPosition(String fromUri, int percentComplete) { setItemProgress(fromUri, percentComplete); }

  public final void savePosition(String fromUri, int percentComplete) { setItemProgress(fromUri, percentComplete); }

  /**
   * Loads the given file for merging through loadIfNotMissing; it does not change the current
   * file.
   */
  public final void setPlaylistCacheFile(String fileName) { loadIfNotMissing(fileName); }

  /////////////////////////////////////////////////////////////
  //
  // Broadcast receivers
  //
  /////////////////////////////////////////////////////////////

  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    /**
     * Handles saver results only when their file name matches savingFileName, so results for other
     * names are ignored; each matching outcome clears savingFileName and starts any pending load.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev841869.app995612.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String fileName = intent.getStringExtra("com.mivorio.dev841869.app995612.extra.FILENAME");
        if (fileName != null && fileName.equals(savingFileName)) {
          // prevent further saves until we have some changes
          lastSaveTime = System.currentTimeMillis();
          Intent savedIntent = new Intent();
          savedIntent.setAction("com.mivorio.dev841869.app995612.AudioCache.broadcast.SAVED");
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra("com.mivorio.dev841869.app995612.extra.FILENAME", fileName);
          // Tells the app the file is saved, after lastSaveTime is stamped so hasUnsavedChanges
          // turns false.
          broadcastManager.sendBroadcast(savedIntent);
          savingFileName = "";
          if (pendingFile != null && pendingFile.length() > 0) {
            // A load deferred behind this save starts now; loadFile empties pendingFile too, and
            // it is emptied here again in case loadFile skipped because that file was already
            // loading.
            loadFile(pendingFile);
            pendingFile = "";
          }
        }
      } else
      if ("com.mivorio.dev841869.app995612.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String fileName = intent.getStringExtra("com.mivorio.dev841869.app995612.extra.FILENAME");
        if (fileName != null && fileName.equals(savingFileName)) {
          // A cancelled save leaves lastSaveTime unchanged, so the cache still counts as unsaved.
          broadcastCancelled(fileName);
          savingFileName = "";
          if (pendingFile != null && pendingFile.length() > 0) {
            loadFile(pendingFile);
            pendingFile = "";
          }
        }
      } else
      if ("com.mivorio.dev841869.app995612.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String fileName = intent.getStringExtra("com.mivorio.dev841869.app995612.extra.FILENAME");
        if (fileName != null && fileName.equals(savingFileName)) {
          // A failed save also leaves lastSaveTime unchanged, so a later saveIfChanged tries
          // again.
          broadcastError();
          savingFileName = "";
          if (pendingFile != null && pendingFile.length() > 0) {
            loadFile(pendingFile);
            pendingFile = "";
          }
        }
      }
    }
  }

  /**
   * Handles results of the SET_DOWNLOADED requests sent for downloads tagged with a non-current
   * cache file; the KEY extra carries the source URI and PATH the local file.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev841869.app995612.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev841869.app995612.extra.KEY");
        if (fromUri != null && fromUri.length() > 0) {
          String toPath = intent.getStringExtra("com.mivorio.dev841869.app995612.extra.PATH");
          boolean autoplay = intent.getBooleanExtra("com.mivorio.dev841869.app995612.extra.AUTOPLAY", false);
          if (autoplay) {
            // trigger an autoplay for this file
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev841869.app995612.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                // Autoplay fires once the other cache file has recorded the download; a cancelled
                // PendingIntent is ignored.
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException e) {
                ;
              }
            }
          }
          // Only downloads this service was tracking lower the active count, and the last one to
          // finish saves the cache and leaves the foreground.
          if (isPending(fromUri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            // it was downloaded by this service, notify the UX
            broadcastDownloaded(fromUri, toPath);
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          } else {
            // not downloaded by this service, still notify the UX
            broadcastDownloaded(fromUri, toPath);
          }
        }
      } else
      if ("com.mivorio.dev841869.app995612.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev841869.app995612.extra.KEY");
        if (fromUri != null && fromUri.length() > 0) {
          // A cancelled update only releases the tracking and foreground count; no broadcast is
          // sent for it.
          if (isPending(fromUri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      } else
      if ("com.mivorio.dev841869.app995612.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev841869.app995612.extra.KEY");
        if (fromUri != null && fromUri.length() > 0) {
          // An update error is handled the same way, without an ERROR broadcast.
          if (isPending(fromUri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    /**
     * Handles loader results; MERGE_AND_DELETE marks loads started by loadIfNotMissing, all others
     * are ordinary loads of the current file.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev841869.app995612.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String fileName = intent.getStringExtra("com.mivorio.dev841869.app995612.extra.FILENAME");
        if (fileName != null && fileName.length() > 0) {
          if (intent.getBooleanExtra("com.mivorio.dev841869.app995612.extra.MERGE_AND_DELETE", false)) {
            // merge the currently active cache into the loaded one, then delete the loaded file
            boolean mergedAndDeleted=false;
            // The merge source must differ from the current file, otherwise the current cache
            // would be merged into and then delete its own file.
            if (fileName.length() > 0 && !fileName.equals(currentFile)) {
              // merge source cannot be empty or current cache file
              AudioCacheMap sourceCache = getCache(fileName);
              if (sourceCache != null) {
                if (sourceCache != null) {
                  sourceCache.deleteListener = deleteListener;
                  sourceCache.statusListener = internalStatusListener;
                  // The current entries are copied into the loaded map, which then becomes
                  // current; the loaded map is skipped as a merge target if it is already the
                  // current one.
                  if (sourceCache != cache && cache != null) {
                    // don't merge a cache into itself or from a missing cache
                    sourceCache.mergeFrom(cache);
                  }
                  cache = sourceCache;
                  // it has now become the current cache
                  registerCache(currentFile, cache);
                }
                // we have merged the old cache into the new, now delete the old file
                File delFile = getFileStreamPath(fileName);
                String delPath = delFile.getAbsolutePath();
                if (delFile.exists()) {
                  FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onFileDeleted(boolean success) {
                      // the result is not used
                    }
                  });
                  task.execute(delPath);
                }
                mergedAndDeleted=true;
                // mark the old file as not found
                markNotFound(AudioCacheService.this, fileName);
                // and remove the registered cache for the old file
                if (fileName.length() > 0) {
                  if (cacheRegistry != null)
                    cacheRegistry.remove(fileName);
                }
              }
            }
            // LOADED is broadcast only when the loader had registered a cache for the file;
            // otherwise nothing changes and nothing is announced.
            if (mergedAndDeleted) {
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(fileName);
            }
          } else {
            // A normal load result is applied only if its file is still current. Results for a
            // file already switched away from are dropped, and that file may be loaded again.
            if (fileName.equals(currentFile)) {
              // The loaded map is adopted with the current entries merged in; loadingFileName
              // still names this file during the call, so a switch that finds nothing registered
              // cannot start the same load again.
              switchCurrentCache(fileName, true);
              if (fileName.equals(pendingFile)) pendingFile = "";
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(fileName);
              // Cleared only after the switch, for the reason given above.
              loadingFileName = "";
            } else if (fileName.equals(loadingFileName)) {
              loadingFileName = "";
            }
          }
        }
      } else
      if ("com.mivorio.dev841869.app995612.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String fileName = intent.getStringExtra("com.mivorio.dev841869.app995612.extra.FILENAME");
        // Cancellations for other files are ignored so they cannot clear the name of a load still
        // running.
        if (fileName != null && fileName.equals(loadingFileName)) {
          broadcastCancelled(fileName);
          loadingFileName = "";
        }
      } else
      if ("com.mivorio.dev841869.app995612.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String fileName = intent.getStringExtra("com.mivorio.dev841869.app995612.extra.FILENAME");
        // A missing merge source gets the not-found marker and no broadcast; a missing ordinary
        // load is reported as an error only when it is the load in flight.
        if (intent.getBooleanExtra("com.mivorio.dev841869.app995612.extra.MERGE_AND_DELETE", false)) {
          // the source of a merge does not exist, remember that
          markNotFound(AudioCacheService.this, fileName);
        } else {
          if (fileName != null && fileName.equals(loadingFileName)) {
            broadcastError();
            loadingFileName = "";
          }
        }
      } else
      if ("com.mivorio.dev841869.app995612.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String fileName = intent.getStringExtra("com.mivorio.dev841869.app995612.extra.FILENAME");
        // Errors of merge loads are dropped here and leave no marker, so the merge can be tried
        // again later.
        if (!intent.getBooleanExtra("com.mivorio.dev841869.app995612.extra.MERGE_AND_DELETE", false)) {
          // errors during a merge are not broadcast
          if (fileName != null && fileName.equals(loadingFileName)) {
            broadcastError();
            loadingFileName = "";
          }
        }
      }
    }
  }

  public class FileDownloaderReceiver extends BroadcastReceiver {
    /**
     * Handles downloader broadcasts; isCurrent means the download was tagged with the cache file
     * that is current now.
     */
    @Override
    public void onReceive(Context busContext, Intent busIntent) {
      String action = busIntent.getAction();
      String fileName = busIntent.getStringExtra("com.mivorio.dev841869.app995612.extra.AUDIO_CACHE_FILENAME");
      boolean isCurrent = (fileName != null && fileName.equals(currentFile));
      if ("com.mivorio.dev841869.app995612.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        // an item is being downloaded
        String fromUri = busIntent.getStringExtra("com.mivorio.dev841869.app995612.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          // Downloads tagged with another file are still applied when the current cache already
          // holds the URI, so its status and progress stay in step.
          if (isCurrent || cache.hasItem(fromUri)) {
            // only handle downloads for the current cache file or for items the current cache already has
            String toPath = busIntent.getStringExtra("com.mivorio.dev841869.app995612.extra.TO_PATH");
            cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
            // Adds the URI in case this download was not started by download, so its end is
            // counted against the foreground count.
            addPendingDownload(fromUri);
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev841869.app995612.AudioCache.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev841869.app995612.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev841869.app995612.extra.TO_PATH", toPath);
            broadcastManager.sendBroadcast(intent);
          }
        }
      }
      else if ("com.mivorio.dev841869.app995612.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        // an item has been downloaded, update it in the cache
        String fromUri = busIntent.getStringExtra("com.mivorio.dev841869.app995612.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrent || cache.hasItem(fromUri)) {
            String toPath = busIntent.getStringExtra("com.mivorio.dev841869.app995612.extra.TO_PATH");
            cache.setFlag(fromUri, true);
            cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
            // Autoplay is fired here only for items the current cache handles; downloads for other
            // files autoplay later through the updater receiver, which gets these extras.
            boolean autoplay = busIntent.getBooleanExtra("com.mivorio.dev841869.app995612.extra.AUTOPLAY", false);
            if (autoplay) {
              // trigger an autoplay for this file
              PendingIntent autoplayIntent = busIntent.getParcelableExtra("com.mivorio.dev841869.app995612.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException e) {
                  ;
                }
              }
            }
            // work out whether we were downloading the item - needed to know whether to decrement the active count
            boolean active = (isCurrent || isPending(fromUri));
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            // broadcast the download and, if necessary, adjust the active task count
            broadcastDownloaded(fromUri, toPath);
            if (active) {
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
          // Even when the current cache was updated above, a download tagged with another file is
          // also recorded in that file through AudioCacheUpdater.
          if (!isCurrent) {
            // let AudioCacheUpdater record the download in the cache file it belongs to
            String toPath = busIntent.getStringExtra("com.mivorio.dev841869.app995612.extra.TO_PATH");
            if (fileName != null && !fileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
              Intent intent = new Intent("com.mivorio.dev841869.app995612.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
              // All downloader extras are copied first, including AUTOPLAY and AUTOPLAY_INTENT,
              // and then the cache name, key and path are set explicitly.
              if (busIntent != null) intent.putExtras(busIntent.getExtras());
              intent.putExtra("com.mivorio.dev841869.app995612.extra.AUDIO_CACHE_FILENAME", fileName);
              intent.putExtra("com.mivorio.dev841869.app995612.extra.KEY", fromUri);
              intent.putExtra("com.mivorio.dev841869.app995612.extra.PATH", toPath);
              // Started as a foreground service, so on Android O and later the updater must
              // promote itself to the foreground after starting.
              ContextCompat.startForegroundService(AudioCacheService.this, intent);
            }
          }
        }
      }
      else if ("com.mivorio.dev841869.app995612.FileDownloader.broadcast.PROGRESS".equals(action)) {
        // update the download notification with the progress
        String fromUri = busIntent.getStringExtra("com.mivorio.dev841869.app995612.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrent || cache.hasItem(fromUri)) {
            long progressBytes = busIntent.getLongExtra("com.mivorio.dev841869.app995612.extra.PROGRESS_BYTES", 0);
            long totalBytes = busIntent.getLongExtra("com.mivorio.dev841869.app995612.extra.TOTAL_BYTES", 0);
            String toPath = busIntent.getStringExtra("com.mivorio.dev841869.app995612.extra.TO_PATH");
            String name = "";
            if (toPath != null) {
              name = toPath;
              // Example: a TO_PATH of /data/audio/song.mp3 becomes song.mp3; with no slash the
              // last backslash is tried, and with neither the whole path is shown.
              int i = name.lastIndexOf('/');
              if (i < 0) i = name.lastIndexOf('\\');
              if (i >= 0) name = name.substring(i + 1);
            }
            Notification notification = getNotificationBuilder()
              .setContentText(name)
              .setProgress((int)totalBytes, (int)progressBytes, false)
              .build();
            // Uses the same id as startForeground, so this replaces the foreground notification
            // instead of adding a second one.
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      } else
      if ("com.mivorio.dev841869.app995612.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = busIntent.getStringExtra("com.mivorio.dev841869.app995612.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrent || cache.hasItem(fromUri)) {
            // mark the item as cancelled
            cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
            // As for a finished download, the active flag is taken before the URI leaves the
            // pending set.
            boolean isActive = (isCurrent || isPending(fromUri));
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            // if the item was being downloaded by AudioCacheService, decrement the active task count
            if (isActive) {
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      } else
      if ("com.mivorio.dev841869.app995612.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = busIntent.getStringExtra("com.mivorio.dev841869.app995612.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrent || cache.hasItem(fromUri)) {
            // mark the item's status as failed
            cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
            // see if there is an error message
            String errorMessage = busIntent.getStringExtra("com.mivorio.dev841869.app995612.extra.ERROR_MESSAGE");
            // The downloader's message and the URI go out in an ERROR broadcast; without a message
            // the generic error is sent instead, with an empty FILE extra.
            if (errorMessage != null && errorMessage.length() > 0) {
              Intent intent = new Intent();
              intent.setAction("com.mivorio.dev841869.app995612.AudioCache.broadcast.ERROR");
              intent.addCategory(Intent.CATEGORY_DEFAULT);
              intent.putExtra("com.mivorio.dev841869.app995612.extra.ERROR_MESSAGE", errorMessage).putExtra("com.mivorio.dev841869.app995612.extra.FILE", fromUri);
              broadcastManager.sendBroadcast(intent);
              // if there is a message, rebroadcast with the message
            } else {
              // otherwise rebroadcast without a message
              broadcastError();
            }
            // A failed download releases its tracking and foreground count just like a finished or
            // cancelled one.
            boolean isActive = (isCurrent || isPending(fromUri));
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            if (isActive) {
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }

}
