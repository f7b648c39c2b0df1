/*
 * Runs as an IntentService that, for a SET_DOWNLOADED request, loads an audio cache map from the
 * named file, marks one key as downloaded at a given path, saves the map back and reports the
 * outcome through local broadcasts (SAVED, CANCELLED or ERROR), each carrying the request's
 * extras. onStartCommand runs first for every intent, promoting the service to foreground on API
 * 26+ and handling CANCEL at once by tripping the current CancelFlag. The intent is then queued
 * for onHandleIntent on the worker thread. The cancelFlag field is shared by these paths and
 * onDestroy, and is set only while a load or save is running.
 */
package com.mivorio.dev841869.app995612;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService
{
	/**
	 * Flag passed to the running load or save, null between them; onStartCommand and onDestroy
	 * trip it from outside the worker thread.
	 */
	private CancelFlag cancelFlag;

	private LocalBroadcastManager broadcastManager;
	/**
	 * True while startForeground is in effect, so cleanup calls stopForeground only when needed.
	 */
	private boolean foreground;

	private final static String channelId = "audio_cache";
	private final static int notificationId = R.id.audio_cache_save_notification;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	private void broadcastCancelled(Intent intent)
	{
		Intent cancel = new Intent();
		cancel.setAction("com.mivorio.dev841869.app995612.AudioCacheUpdater.broadcast.CANCELLED");
		cancel.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
		{
			// Copying the request's extras lets receivers tell which key and cache file the result
			// belongs to.
			cancel.putExtras(intent.getExtras());
		}
		broadcastManager.sendBroadcast(cancel);
	}

	private void broadcastError(Intent intent)
	{
		Intent error = new Intent();
		error.setAction("com.mivorio.dev841869.app995612.AudioCacheUpdater.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
		{
			error.putExtras(intent.getExtras());
		}
		broadcastManager.sendBroadcast(error);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The channel must exist before onStartCommand posts the foreground notification on API
		// 26+, and onCreate always runs first.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy()
	{
		// Trips any running load or save so the worker's check sees a cancelled or null flag.
		if (cancelFlag != null)
		{
			cancelFlag.cancel();
			cancelFlag = null;
		}
		if (foreground)
		{
			stopForeground(true);
			foreground = false;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Every outcome breaks out of this labeled block so the foreground cleanup below still
		// runs.
		handle:
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_SET_DOWNLOADED.equals(action))
			{
				final String cacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
				// Any missing or empty extra (file name, key or path) skips the work and ends in
				// the ERROR broadcast below.
				if (cacheFileName != null && cacheFileName.length() > 0)
				{
					final String key = intent.getStringExtra(EXTRA_KEY);
					if (key != null && key.length() > 0)
					{
						final String path = intent.getStringExtra(EXTRA_PATH);
						if (path != null && path.length() > 0)
						{
							AudioCacheMap audioCacheMap = new AudioCacheMap();
							cancelFlag = new CancelFlag();
							try
							{
								audioCacheMap.load(this, cacheFileName, cancelFlag);
								// A cancel seen during load broadcasts CANCELLED and skips the
								// update and save. onDestroy cancels and clears the field.
								if (cancelFlag == null || cancelFlag.isCancelled())
								{
									broadcastCancelled(intent);
									cancelFlag = null;
									break handle;
								}
								cancelFlag = null;
							}
							catch (FileNotFoundException e)
							{
								// a missing cache file is not an error; continue with an empty map
							}
							catch (IOException e)
							{
								e.printStackTrace();
								broadcastError(intent);
								cancelFlag = null;
								break handle;
							}
							// Reached after a completed load or a missing file; the key gets the
							// path, a true flag and the DOWNLOADED state.
							audioCacheMap.setPath(key, path);
							audioCacheMap.setFlag(key, true);
							audioCacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
							if (cacheFileName != null && cacheFileName.length() > 0)
							{
								cancelFlag = new CancelFlag();
								try
								{
									audioCacheMap.save(this, cacheFileName, cancelFlag);
									// A null flag means onDestroy cleared it during the save,
									// which is treated like a cancel.
									if (cancelFlag == null || cancelFlag.isCancelled())
									{
										broadcastCancelled(intent);
									}
									else
									{
										cancelFlag = null;
										Intent saved = new Intent();
										saved.setAction("com.mivorio.dev841869.app995612.AudioCacheUpdater.broadcast.SAVED");
										saved.addCategory(Intent.CATEGORY_DEFAULT);
										if (intent != null)
										{
											saved.putExtras(intent.getExtras());
										}
										broadcastManager.sendBroadcast(saved);
									}
									break handle;
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
						}
					}
				}
				// Reached when an extra is missing or the save threw IOException; success, cancel
				// and load errors break out before this.
				broadcastError(intent);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// nothing to do here; cancelling is handled in onStartCommand
			}
		}
		// Drops the notification once this intent is done, whatever its outcome.
		if (foreground)
		{
			stopForeground(true);
			foreground = false;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
						.setContentTitle(getString(R.string.audio_notification_saving))
						.setContentText("")
						.setCategory(Notification.CATEGORY_SERVICE)
						.setSmallIcon(R.drawable.ic_save_white_24dp)
						.setShowWhen(false)
						.build();
				foreground = true;
				startForeground(notificationId, notification);
			}
			String action = intent.getAction();
			// CANCEL is acted on here, on the main thread, because onHandleIntent would see it
			// only after the current job finished.
			if (action != null && action.equals(AudioCacheUpdater.ACTION_CANCEL))
			{
				if (cancelFlag != null)
				{
					cancelFlag.cancel();
				}
				stopForeground(true);
				foreground = false;
				stopSelf();
			}
		}
		// The base class queues every intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	public static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev841869.app995612.AudioCacheUpdater.action.SET_DOWNLOADED";
	public static final String ACTION_CANCEL = "com.mivorio.dev841869.app995612.AudioCacheUpdater.action.CANCEL";

	public static final String EXTRA_KEY = "com.mivorio.dev841869.app995612.extra.KEY";
	public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev841869.app995612.extra.AUDIO_CACHE_FILENAME";
	public static final String EXTRA_PATH = "com.mivorio.dev841869.app995612.extra.PATH";
}
