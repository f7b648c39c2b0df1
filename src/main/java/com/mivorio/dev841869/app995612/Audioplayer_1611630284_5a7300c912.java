/*
 * Shows a playlist of audio tracks with play, pause, skip and seek controls, driving playback
 * through a bound AudioService and downloads through a bound AudioCacheService. onStart binds both
 * services and registers local receivers for player, cache, ringtone and playlist manager
 * broadcasts, and onStop undoes all of it. The playlist is either built from resource arrays in
 * onCreate or loaded and expanded by the playlist manager, whose broadcasts replace the playlist
 * field and sync it with the service. Context menu entries carry their action in the group id and
 * the row in the item id. System sound actions pass through permission steps, holding the request
 * in the pendingPermission fields.
 */
package com.mivorio.dev841869.app995612;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audioplayer_1611630284_5a7300c912 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuBuilder
{
	private static boolean firstLaunch = true;

	/**
	 * Static, so one helper is shared by every instance of this activity; isParentReachable asks
	 * it whether the "material" parent can be reached.
	 */
	private static MivorioActivity.NavigationHelper themeChecker = new MivorioActivity.NavigationHelper();

	/**
	 * Created in onCreate. refreshPlaylistView attaches a PlaylistAdapter to it once and
	 * afterwards only swaps that adapter's playlist, which is why later code casts getAdapter() to
	 * PlaylistAdapter.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Kept so saveListPosition and restoreListPosition can read and set the first visible row
	 * across pauses and playlist reloads.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Set only by onToolbarSwatchReady when it receives a color other than -1, and then painted
	 * behind the music controls.
	 */
	private int toolbarColor;

	// the text currently shown as the track title
	private String statusText;

	/**
	 * Filled from the binder in onServiceConnected and cleared in onDestroy. It is null until the
	 * connection arrives, which is why nearly every path checks it and then either falls back to
	 * changing the local playlist or does nothing.
	 */
	private AudioService audioService;
	/**
	 * Null until the cache connection completes. Cache actions that find it null send intents to
	 * AudioCacheService instead, which starts that service. The stop-caching action has no such
	 * fallback.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * onStart creates and registers each receiver only while its field is null. onStop unregisters
	 * it and sets the field back to null, so a non-null field means the receiver is registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Obtained in onCreate, before onStart registers any receiver with it.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Set back to null when the cache service disconnects.
	 */
	private CacheBinding pendingTask;
	/**
	 * Each STATE_CHANGED broadcast starts a new CacheSyncTask and stores it here; onStop cancels
	 * the one that is held.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * True once the cache connection has delivered its service. onStop unbinds only when this is
	 * set and then clears it.
	 */
	private boolean cacheBound;

	/**
	 * The setter helpers look these views up lazily. onStop sets seekBar and titleView back to
	 * null so they are found again later; a null seekBar also keeps progressUpdater from
	 * rescheduling itself.
	 */
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private View trackInfoView;

	/**
	 * -1 means unset. onCreate replaces it with AppInfo.getAppNameId, and the value names the
	 * station in the generic share message.
	 */
	int stationId = -1;

	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	// the permission request and track waiting for a system sound to be set
	private int pendingPermissionType = -1;
	/**
	 * Both pendingPermission fields use -1 for "no pending request". The type is the context menu
	 * group (1 ringtone, 2 notification, 3 alarm) and also serves as the permission request code.
	 * Completion, refusal and cancellation each reset both fields to -1.
	 */
	private int pendingPermissionTrack = -1;

	// handle special dialogs
	static final int DLG_TRACK_INFO = 2;
	/**
	 * Managed dialog ids for showDialog and removeDialog. DLG_GETTING_TRACK_INFO is a progress
	 * dialog; its onPrepareDialog starts the metadata fetch, and the result of that fetch opens
	 * DLG_TRACK_INFO.
	 */
	static final int DLG_GETTING_TRACK_INFO = 3;

	/**
	 * One toast reused by showToast, so repeated mode changes replace its text instead of queueing
	 * new toasts.
	 */
	private Toast toast = null;
	/**
	 * Starting value until applyThemeColors stores an accent from the toolbar swatch or theme.
	 * Play, pause, skip, title and time views, and the icons of active modes, use it.
	 */
	private int accentColor = -536870913;
	/**
	 * Color of the shuffle and repeat icons while their mode is off; applyThemeColors derives it
	 * from accentColor.
	 */
	private int indicatorColor = -536870913;

	/**
	 * serviceBound is true between onServiceConnected and either onServiceDisconnected or onStop.
	 * bindRequested is set as soon as bindService is called. This keeps onStart from binding twice
	 * while a connection is pending, and lets onStop unbind even when the connection never
	 * arrived.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	// which context menu actions are offered
	private boolean ringtoneEnabled = true;
	/**
	 * These switches gate both the context menu entries added in onCreateTrackContextMenu and the
	 * matching actions in onContextItemSelected.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	// show the share action in the options menu
	private boolean reserved = true;

	/**
	 * Created on the thread that constructs the activity, which is the main thread. Runnables
	 * posted here from metadata callbacks therefore run where dialogs may be changed.
	 */
	private final Handler handler = new Handler();
	/**
	 * Toggled by each blink step. Because it starts false, the first step hides the current time.
	 */
	private boolean blinkVisible = false;
	/**
	 * BlinkController drives this runnable while playback of our playlist is paused, making the
	 * current time flash in place of a spinner. stopBlinking stops it and forces the view visible
	 * again.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable()
		{
			@Override
			public final void run()
			{
				if (currentTimeView != null)
				{
					// With blinkVisible false the view turns INVISIBLE and the flag becomes true,
					// so the next run shows the view again.
					currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});

	/**
	 * Runs once per second while the service reports playing. Each run copies the service position
	 * into the seek bar and the time text, then posts itself again. It stops by itself when
	 * playback stops, when audioService is null, or when onStop has cleared seekBar.
	 */
	private Runnable progressUpdater = new Runnable()
		{
			@Override
			public final void run()
			{
				if (audioService != null && seekBar != null)
				{
					int currentTime = audioService.getCurrentPosition();
					// -1 means the service has no position to report, so the time text is reset to
					// 0:00 instead of formatted.
					if (currentTime != -1)
					{
						seekBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormatter.format(currentTime));
					}
					else
					{
						// can't get time, assume stopped
						seekBar.setProgress(currentTime);
						setCurrentTimeText("0:00");
					}

					// Rescheduling only while playing ends the loop after a pause or stop;
					// refreshPlaybackUi starts it again later.
					if (audioService.isPlaying())
					{
						// update every second
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		};

	/**
	 * Rotation at creation, read from the default display in onCreate.
	 */
	private int lastRotation = -1;

	// the playlist we're using
	private Playlist playlist;

	// stream URL that is not queried again for metadata
	volatile String lastBadHtml;

	// these fields cache the metadata displayed in the track info
	// dialog if the dialog is re-started by something like a rotation
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// the track we are currently getting information for
	AudioItem gettingTrackItem;

	/**
	 * The running metadata task. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and cleared when a result or failure arrives.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Set just before DLG_TRACK_INFO is shown, and cleared by its OK button or by cancellation.
	 * While it is true, onSaveInstanceState also records the dialog's scroll offset.
	 */
	boolean showingTrackInfo;

	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;

	// used to show the refresh spinner (may not always be created)
	private MenuItem refreshMenuItem;

	// can this playlist be expanded and refreshed?
	private boolean playlistIsExpandable;

	/**
	 * Request to start at track 0 once both the service and the playlist are available. onCreate
	 * clears it; onServiceConnected and refreshPlaylistView consume it.
	 */
	private boolean pendingFirstPlay;

	/**
	 * Set when startRefreshSpinner ran before the refresh menu item existed, so that
	 * onCreateOptionsMenu starts the spinner once the item is created. It is saved with the
	 * instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu. onCreate sets it from
	 * playlistIsExpandable or restores it from saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * Track index from the AutoPlayTrack intent extra; -1 means none. It is used once, by
	 * whichever of onServiceConnected or refreshPlaylistView finds both the service and a
	 * playlist, and is then reset to -1.
	 */
	private int autoPlayIndex = -1;

	/**
	 * Receives the bound AudioService and makes this activity's playlist and the service's
	 * playlist agree before serving any pending auto-play request.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName className, IBinder binder)
			{
				ServiceBinder serviceBinder = (ServiceBinder)binder;
				// The service comes from the binder's serviceReference. audioService is tested for
				// null below before it is used.
				audioService = (AudioService)serviceBinder.serviceReference.get();
				serviceBound = true;

				// make sure UI is in the correct state
				refreshPlaybackUi();

				if (audioService != null && isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
				{
					// make our pseudo spinner blink
					startBlinking();
				}

				if (playlist != null && audioService != null)
				{
					// make sure service has correct playlist data
					Playlist servicePlaylist = audioService.getPlaylist();
					// A service with no playlist, or an empty one, gets ours, with its error code
					// cleared and auto-resume turned off.
					if (servicePlaylist == null || servicePlaylist.size() == 0)
					{
						// if the service has no playlist, assign ours
						audioService.setPlaylist(playlist);
						audioService.errorCode = 0;
						audioService.setAutoResume(false);
					}
					else
					{
						// For the same playlist, the activity adopts the service's instance, so
						// both share one current index and one set of modes, and the adapter shows
						// the service's copy. A different playlist in the service is left alone.
						if (playlist.isSamePlaylist(servicePlaylist))
						{
							// use the service's copy of the same playlist
							playlist = servicePlaylist;

							audioService.errorCode = 0;
							audioService.setAutoResume(false);

							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}

					// did we get a pending request to play?
					if (autoPlayIndex >= 0)
					{
						playTrackAt(autoPlayIndex);

						// reset
						autoPlayIndex = -1;
						pendingFirstPlay = false;
					}
					else if (pendingFirstPlay)
					{
						// start playing at the beginning
						playTrackAt(0);

						// reset
						pendingFirstPlay = false;
					}
				}

				// The icons are refreshed last because getShuffleMode and getRepeatMode may fall
				// back on the playlist or service settled above.
				updateModeIndicators();
			}

			@Override
			public final void onServiceDisconnected(ComponentName className)
			{
				// Only the flag is cleared; audioService keeps its last reference until onDestroy.
				serviceBound = false;
			}
		};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName className, IBinder binder)
			{
				ServiceBinder serviceBinder = (ServiceBinder)binder;
				audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
				cacheBound = true;
				// Points the cache service at its data files as soon as the service is available.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.loadIfNotMissing("Audioplayer_1611630284_5a7300c912_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(ComponentName className)
			{
				cacheBound = false;
				pendingTask = null;
			}
		};

	/**
	 * Handles the music control buttons. Play hands our playlist to the service and starts it at
	 * the playlist's current index, or at 0 without a playlist. Pause and stop send their actions.
	 * Previous and next go through the service only while it plays our playlist.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.errorCode = 0;
				// The play intent targets the service's own class with its play action;
				// TRACK_INDEX picks the track and PLAYER_TYPE is 0.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = 0;
				if (playlist != null)
				{
					trackIndex = playlist.getCurrentIndex();
				}

				intent.putExtra("com.mivorio.dev841869.app995612.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev841869.app995612.extra.PLAYER_TYPE", 0);

				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (id == R.id.prev)
		{
			// While the service plays another playlist or none, previous and next only move the
			// local current index and redraw the list. The highlighted track changes without
			// playback starting.
			if (isCurrentPlaylistActive())
			{
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			if (isCurrentPlaylistActive())
			{
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// toggle shuffle
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// cycle through the repeat modes
			Playlist.RepeatMode currentRepeat = getRepeatMode();
			switch (currentRepeat)
			{
				case OFF:
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Context menu items carry the action in the group id and the playlist position in the item
	 * id, matching onCreateTrackContextMenu. An item id of -1 has no track and goes to the base class.
	 * Handled actions return true even when nothing could be done, such as a disabled share.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int requestCode = item.getItemId();
		if (requestCode == -1)
		{
			return super.onContextItemSelected(item);
		}

		int id = item.getGroupId();

		// track info
		if (id == 6)
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(requestCode);
				if (audioItem != null)
				{
					gettingTrackItem = audioItem;
					showDialog(DLG_GETTING_TRACK_INFO);
				}
			}

			return true;
		}

		Intent intent = null;
		switch (id)
		{
			// share
			case 4:
				// A disabled share still counts as handled, through the final return true.
				if (!shareEnabled)
				{
					break;
				}

				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(requestCode);
					if (audioItem == null)
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
					{
						String trackInfo = buildNowPlayingText(audioItem);

						if (trackInfo.length() == 0)
						{
							// can't determine what we're playing, so do a generic message
							trackInfo = getString(R.string.listening_to, AppInfo.getStationName(this, stationId));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (intent != null)
				{
					startActivity(intent);
				}
				break;

			// ringtone
			case 1:
				// For the system sound groups 1, 2 and 3, WRITE_SETTINGS is checked first. When it
				// is granted, the storage permission step follows at once. Otherwise a dialog
				// leads to the system settings screen, and onActivityResult resumes the request
				// with the stored type and track.
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(1, requestCode);
					}
					else
					{
						requestWriteSettingsPermission(1, requestCode);
					}
				}
				break;

			// notification sound
			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(2, requestCode);
					}
					else
					{
						requestWriteSettingsPermission(2, requestCode);
					}
				}
				break;

			// alarm sound
			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(3, requestCode);
					}
					else
					{
						requestWriteSettingsPermission(3, requestCode);
					}
				}
				break;

			// play
			case 14:
			case 15:
				playTrackAt(requestCode);

				getEventName();
				getActivityTitleForAnalytics();
				break;

			// cache and play
			case 11:
				// Cache-and-play builds a play intent for AudioService and hands it to the cache
				// service as the intent to fire for playback. The intent carries the track index,
				// playlist id, playlist manager prefix, an optional title and a nested pending
				// intent that loads the saved playlist.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(requestCode);
					// Only cacheable items that are not live streams are downloaded; other items
					// fall through silently.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						// Each PendingIntent gets its own request code from RequestCodes.next().
						// With flags 0 and a reused code, getService would return the earlier
						// matching PendingIntent, whose extras name a different track.
						int code = RequestCodes.next();
						Playlist playlistForCache = playlist;
						String trackTitle = audioItem.title;
						Intent startIntent = new Intent("com.mivorio.dev841869.app995612.audio.action.PLAY", null, this, AudioService.class);
						startIntent.putExtra("com.mivorio.dev841869.app995612.extra.TRACK_INDEX", requestCode);
						startIntent.putExtra("com.mivorio.dev841869.app995612.extra.PLAYER_TYPE", 0);

						// pass the playlist ID so the service can load the playlist if needed
						if (playlistForCache != null)
						{
							startIntent.putExtra("com.mivorio.dev841869.app995612.extra.PLAYLIST_ID", playlistForCache.id);
						}

						startIntent.putExtra("com.mivorio.dev841869.app995612.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1611630284_5a7300c912_PlaylistManager.getPrefix());

						if (trackTitle != null && !trackTitle.isEmpty())
						{
							startIntent.putExtra("com.mivorio.dev841869.app995612.extra.TITLE", trackTitle);
						}

						Intent loadIntent = Audioplayer_1611630284_5a7300c912_PlaylistManager.createLoadIntent(this, "Audioplayer_1611630284_5a7300c912_playlist.json");
						startIntent.putExtra("com.mivorio.dev841869.app995612.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						// fired by the cache service to start playback
						PendingIntent playIntent = PendingIntent.getService(this, code, startIntent, 0);
						if (playIntent != null)
						{
							// A bound cache service is called directly. Otherwise a DOWNLOAD
							// intent with AUTOPLAY true and the pending play intent starts the
							// service.
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, true, playIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.mivorio.dev841869.app995612.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev841869.app995612.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev841869.app995612.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev841869.app995612.extra.AUTOPLAY_INTENT", playIntent);
								startService(downloadIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// cache
			case 12:
				// Plain caching uses the same eligibility test but downloads without playing
				// afterwards.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(requestCode);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.startDownload(audioItem.uri);
						}
						else
						{
							Intent downloadIntent = new Intent("com.mivorio.dev841869.app995612.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev841869.app995612.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev841869.app995612.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;

			// stop caching
			case 13:
				// Cancelling a download needs the bound cache service; without it, nothing
				// happens.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(requestCode);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			// remove from cache
			case 19:
				// Removal works with or without the binding, through delete or through a DELETE
				// intent.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(requestCode);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.delete(audioItem.uri);
						}
						else
						{
							Intent deleteIntent = new Intent("com.mivorio.dev841869.app995612.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev841869.app995612.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;

			// clear item progress
			case 18:
				// For the track the service is on, playback also seeks to 0. For any other track,
				// only its stored progress (keyed by getItemKey) is reset, which needs the cache
				// service. The list is redrawn only when something changed.
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(requestCode))
					{
						audioService.errorCode = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getItemKey(requestCode), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getItemKey(requestCode), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// pause
			case 16:
				// Pause and stop act only when the chosen row is the current track of the playlist
				// the service is playing.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(requestCode))
				{
					audioService.errorCode = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			// stop
			case 17:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(requestCode))
				{
					audioService.errorCode = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			// Groups not handled here go to the base class.
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Builds the controls and the list and restores saved dialog and status state. It then either
	 * loads the playlist through the playlist manager or builds it from resources straight away.
	 * Nothing here starts playback; that waits for the service connection.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audioplayer_1611630284_5a7300c912_activity_title);

		// The controls are inflated from a ViewStub. NO_ID keeps the id of the inflated layout's
		// root, and if inflation fails the stub is hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons may already be cached from an earlier lookup, so they are
		// looked up only when null. Every control routes its clicks to onClick.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevBtn = (ImageButton)findViewById(R.id.prev);
		if (prevBtn != null)
		{
			prevBtn.setOnClickListener(this);
		}

		ImageButton nextBtn = (ImageButton)findViewById(R.id.next);
		if (nextBtn != null)
		{
			nextBtn.setOnClickListener(this);
		}

		ImageButton shuffleBtn = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleBtn != null)
		{
			shuffleBtn.setOnClickListener(this);
		}

		ImageButton repeatBtn = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatBtn != null)
		{
			repeatBtn.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		// to improve performance, mark the recycler as having a fixed size
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1)
		{
			stationId = AppInfo.getAppNameId(this);
		}

		boolean showCurrent = false;
		// showCurrent becomes true when the info dialog was open or a metadata fetch was in
		// progress; this later shortens the playlist max age to 0.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showCurrent = showingTrackInfo;
			// These keys must match the ones written in onSaveInstanceState, including
			// "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackItem != null)
			{
				showCurrent = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// A restored title is pushed to the view at once and becomes statusText again.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// AutoPlayTrack asks for a track to start once the service connects; -1 means none.
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingFirstPlay = false;

		// When the playlist manager is not already loading, an expandable playlist is requested
		// from it, and the answer arrives through PlaylistManagerReceiver. A fixed playlist is
		// built from the resource arrays and shown immediately.
		if (!Audioplayer_1611630284_5a7300c912_PlaylistManager.isLoading(this))
		{
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1611630284_5a7300c912_track_types, R.array.Audioplayer_1611630284_5a7300c912_track_files);
			if (playlistIsExpandable)
			{
				needRefreshAction = true;

				// load a saved playlist up to one day old, or a fresh one when track info is shown
				long maxAge = 86400000;
				// 86400000 ms is 24 × 60 × 60 × 1000. A restored info dialog or fetch sets the max
				// age to 0 instead, requesting a fresh playlist.
				if (showingTrackInfo || showCurrent)
				{
					maxAge = 0;
				}

				requestPlaylistLoad(maxAge);
			}
			else
			{
				// The expander takes the arrays of track files, titles, descriptions and types,
				// plus the saved shuffle and repeat modes, and builds the playlist locally.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.playlistId = "Audioplayer_1611630284_5a7300c912/playlist_7";
				expander = expander.fromResources(this, R.array.Audioplayer_1611630284_5a7300c912_track_files, R.array.Audioplayer_1611630284_5a7300c912_track_titles, R.array.Audioplayer_1611630284_5a7300c912_track_descriptions, R.array.Audioplayer_1611630284_5a7300c912_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;

				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();

				expander.ownerClassName = getClass().getName();

				playlist = expander.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// A manager load is already running. On a fresh start the expandable flags are
			// recomputed; otherwise the restored flags stay. The spinner shows while the manager
			// is expanding.
			if (savedInstanceState == null)
			{
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1611630284_5a7300c912_track_types, R.array.Audioplayer_1611630284_5a7300c912_track_files);
				needRefreshAction = playlistIsExpandable;
			}

			if (Audioplayer_1611630284_5a7300c912_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}

		// make sure volume controls music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to derive the accent from the toolbar theme;
		// onToolbarSwatchReady repaints later with the swatch colors.
		applyThemeColors(-1);
	}

	/**
	 * Each managed dialog is created once per id until removeDialog drops it, and onPrepareDialog
	 * fills it each time it is shown. The info view is kept in trackInfoView for that purpose.
	 * Both ways of dismissing the info dialog clear showingTrackInfo, so later saves do not record
	 * it as open.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DLG_TRACK_INFO:
				{
					LayoutInflater inflator = LayoutInflater.from(this);
					trackInfoView = inflator.inflate(R.layout.audio_track_info, null);
					dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}).create();
				}
				break;

			case DLG_GETTING_TRACK_INFO:
				{
					ProgressDialog progressDialog = new ProgressDialog(this);
					dialog = progressDialog;
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					// Cancelling the progress dialog cancels the running fetch and removes the
					// dialog, so the next request creates a fresh one.
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								if (trackInfoTask != null)
								{
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									gettingTrackItem = null;
									removeDialog(DLG_GETTING_TRACK_INFO);
								}
							}
						});
				}
				break;

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * The share item is pinned to the action bar when reserved is true and removed otherwise. The
	 * refresh item stays only when needRefreshAction is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (reserved)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// save refresh menu item for showing spinner
		if (needRefreshAction)
		{
			// The item is kept so startRefreshSpinner can put a progress view into it; a spinner
			// requested before the menu existed starts here.
			refreshMenuItem = menu.findItem(R.id.refresh);

			// does the user still need to see the spinner?
			if (startProgressWhenReady)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
	}

	/**
	 * Cancels a pending metadata fetch and drops references. Unbinding and receiver cleanup
	 * already happen in onStop.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Items not handled here go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		Intent intent;
		int id = item.getItemId();
		if (id == R.id.goto_current_track)
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}
		else if (id == R.id.share)
		{
			handled = true;
			String trackInfo = "";
			// The service's now-playing text is used whenever the service has a track, even from
			// another playlist, followed by the item's URI when that can be shared. For text
			// "Song" and a shareable URI, the message is the listening_to string filled with
			// "Song", then a space and the URI.
			if (audioService != null && audioService.hasTrack())
			{
				// get the track name
				String title = audioService.getNowPlayingText();
				// The no_track placeholder is not treated as a title.
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
				{
					trackInfo = getString(R.string.listening_to, title);
				}

				// add the location we're playing
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUri())
				{
					if (trackInfo.length() > 0)
					{
						trackInfo += " ";
					}

					trackInfo += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				// Without a service track, the local current item is described by
				// buildNowPlayingText.
				AudioItem audioItem = playlist.getCurrentItem();
				trackInfo = buildNowPlayingText(audioItem);
			}

			// Falls back to naming the station when nothing else is known.
			if (trackInfo.length() == 0)
			{
				// can't determine what we're playing, so do a generic message
				trackInfo = getString(R.string.listening_to, AppInfo.getStationName(this, stationId));
			}

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
			startActivity(intent);
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}

			handled = true;
		}
		else if (id == R.id.shuffle_mode_on)
		{
			// turn on shuffle
			applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		}
		else if (id == R.id.shuffle_mode_off)
		{
			// turn off shuffle
			applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}
		else if (id == R.id.repeat_mode_off)
		{
			// turn off repeat
			if (playlist != null)
			{
				applyRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_all)
		{
			// repeat all songs
			if (playlist != null)
			{
				applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_single)
		{
			// repeat current song
			if (playlist != null)
			{
				applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}
		else if (id == R.id.refresh)
		{
			// save the position so we can restore it when we come back
			saveListPosition();

			// Expansion replaces the playlist when PLAYLIST_EXPANDED arrives, and
			// refreshPlaylistView then restores the saved position.
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();

			handled = true;
		}

		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Stores the first visible row and the playlist's state before the activity leaves the
	 * foreground.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		saveListPosition();

		retainingInstance = false;
	}

	/**
	 * Runs each time a managed dialog is shown. For DLG_TRACK_INFO it fills the kept view from the
	 * trackInfo fields. The title falls back to a placeholder. Artist, album, year, stream status
	 * and description each show their heading, divider and text only when the value is non-empty;
	 * otherwise all three are hidden. For DLG_GETTING_TRACK_INFO it starts the fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DLG_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleTextView.setText(trackInfoTitle);
					}
					else
					{
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.VISIBLE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistTextView != null)
					{
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.GONE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}

					if (artistTextView != null)
					{
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeadingView != null)
					{
						albumHeadingView.setVisibility(View.VISIBLE);
					}

					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumTextView != null)
					{
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeadingView != null)
					{
						albumHeadingView.setVisibility(View.GONE);
					}

					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}

					if (albumTextView != null)
					{
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeadingView != null)
					{
						yearHeadingView.setVisibility(View.VISIBLE);
					}

					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearTextView != null)
					{
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeadingView != null)
					{
						yearHeadingView.setVisibility(View.GONE);
					}

					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}

					if (yearTextView != null)
					{
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeadingView != null)
					{
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastTextView != null)
					{
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeadingView != null)
					{
						shoutcastHeadingView.setVisibility(View.GONE);
					}

					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastTextView != null)
					{
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeadingView != null)
					{
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionTextView != null)
					{
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// restore the previous scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll happens after the dialog has laid out the new
							// text.
							scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
				}
				else
				{
					if (descriptionHeadingView != null)
					{
						descriptionHeadingView.setVisibility(View.GONE);
					}

					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}

					if (descriptionTextView != null)
					{
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DLG_GETTING_TRACK_INFO)
		{
			// Live streams fetch stream metadata unless the URL equals lastBadHtml. Other items
			// read their tags from either a remote file or a bundled asset.
			final AudioItem audioItem = gettingTrackItem;
			if (audioItem != null)
			{
				if (audioItem.type.isLiveStream())
				{
					if (hasNewBadHtml(audioItem.uri))
					{
						// save the item we're getting info for
						gettingTrackItem = audioItem;
						// The listener passes the stream metadata to prepareTrackInfo, which posts
						// the dialog switch to the main thread.
						HttpMetadataListener metadataListener = new HttpMetadataListener()
							{
								public void onMetadataUpdated(StreamMetadata metadata)
								{
									prepareTrackInfo(audioItem, metadata);
								}
							};

						DownloadCallbacks callbacks = new DownloadCallbacks(metadataListener);

						trackInfoTask = callbacks;
						callbacks.execute(audioItem.uri);
					}
					else
					{
						// we have nothing more to get, display the requested info
						prepareTrackInfo(audioItem, StreamMetadata.empty());
					}
				}
				else
				{
					// save the item we're getting info for
					gettingTrackItem = audioItem;
					// Tag results replace the progress dialog with the info dialog. An empty title
					// falls back to the item's title, and the stream section stays blank.
					AssetMetadataListener assetMetadataListener = new AssetMetadataListener()
						{
							public void onMetadataUpdated(String title, String album, String artist, String year)
							{
								trackInfoTask = null;
								gettingTrackItem = null;
								removeDialog(DLG_GETTING_TRACK_INFO);
								trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
								trackInfoAlbum = album;
								trackInfoArtist = artist;
								trackInfoYear = year;
								trackInfoShoutcast = "";
								trackInfoDescription = audioItem.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(DLG_TRACK_INFO);
							}
						};

					// Non-asset items are read over HTTP; assets are opened from the application's
					// assets.
					if (!audioItem.isAsset())
					{
						HttpMetadataTask httpMetadataTask = new HttpMetadataTask(assetMetadataListener);
						trackInfoTask = httpMetadataTask;
						httpMetadataTask.execute(audioItem.uri);
					}
					else
					{
						AssetMetadataTask assetMetadataTask = new AssetMetadataTask(assetMetadataListener);
						trackInfoTask = assetMetadataTask;
						try
						{
							// Inside a mapped playlist, assets live under its audioFolder: folder
							// "music" with uri "a.mp3" opens "music/a.mp3".
							String subPath = audioItem.uri;

							// assets of a mapped playlist live under its folder
							String baseFolder = (playlist != null) ? playlist.audioFolder : null;
							if (baseFolder != null && !"".equals(baseFolder))
							{
								subPath = baseFolder + "/" + subPath;
							}

							AssetFileDescriptor assetFD = getAssets().openFd(subPath);

							assetMetadataTask.execute(assetFD);
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											removeDialog(DLG_GETTING_TRACK_INFO);
										}
									});
							}
						}
					}
				}
			}
			else if (handler != null)
			{
				handler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(DLG_GETTING_TRACK_INFO);
						}
					});
			}
		}
	}

	/**
	 * Checks the submenu entries that match the current modes: shuffle_mode_on unless the mode is
	 * SEQUENTIAL, and repeat_mode_off unless repeat is ONE_TRACK or ALL_TRACKS.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				int checkedId = R.id.shuffle_mode_on;
				Playlist.ShuffleMode shuffle = getShuffleMode();
				if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
				{
					checkedId = R.id.shuffle_mode_off;
				}

				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				int checkedId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 come from setRingtoneWithPermission and map to sound types 1, 2 and
	 * 4. The stored track is read before the pending fields are cleared at the end. The clearing
	 * happens whether the permission was granted or denied, and also when the code belonged to the
	 * base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPermissionTrack, 1);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPermissionTrack, 2);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPermissionTrack, 4);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Returning from the background re-checks an expandable playlist. An EXPANDED status expands
	 * again, and SAVED reloads a copy up to a day old; other statuses leave the playlist as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// if the playlist can be expanded, check to see if we need to re-load it
		if (playlistIsExpandable)
		{
			AdManager.reset();

			PlaylistStatus status = Audioplayer_1611630284_5a7300c912_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				requestPlaylistLoad(86400000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance survives a configuration change; onPause clears the mark.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back. The scroll offset is taken from the live dialog
	 * only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (gettingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null)
			{
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback service unless it is already bound or pending, binds the cache service,
	 * and registers the four local receivers. It then draws the controls, which show a stopped
	 * state until onServiceConnected refreshes them.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;

			// Binding with the START action and BIND_AUTO_CREATE creates the service if needed;
			// onServiceConnected delivers it.
			Intent intent = new Intent("com.mivorio.dev841869.app995612.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev841869.app995612.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// connect to the cache service
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// listen for player state changes
		if (audioServiceReceiver == null)
		{
			// Playback broadcasts for state, now-playing text, position, track change and errors
			// all go to AudioServiceReceiver.
			IntentFilter playerFilter = new IntentFilter("com.mivorio.dev841869.app995612.broadcast.STATE_CHANGED");
			playerFilter.addAction("com.mivorio.dev841869.app995612.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playerFilter.addAction("com.mivorio.dev841869.app995612.broadcast.POSITION_CHANGED");
			playerFilter.addAction("com.mivorio.dev841869.app995612.broadcast.TRACK_CHANGED");
			playerFilter.addAction("com.mivorio.dev841869.app995612.broadcast.ERROR");
			playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, playerFilter);
			}
		}

		// while we're in the foreground, we also care about ringtone-set status
		if (setRingtoneReceiver == null)
		{
			IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev841869.app995612.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.mivorio.dev841869.app995612.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}

		// while we're in the foreground, we care if the playlist load completes
		if (playlistManagerReceiver == null)
		{
			// Load, failure, save, expansion and error results of the playlist manager go to
			// PlaylistManagerReceiver.
			IntentFilter setPlaylistFilter = new IntentFilter("com.mivorio.dev841869.app995612.Audioplayer_1611630284_5a7300c912.PlaylistManager.broadcast.PLAYLIST_LOADED");
			setPlaylistFilter.addAction("com.mivorio.dev841869.app995612.Audioplayer_1611630284_5a7300c912.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			setPlaylistFilter.addAction("com.mivorio.dev841869.app995612.Audioplayer_1611630284_5a7300c912.PlaylistManager.broadcast.PLAYLIST_SAVED");
			setPlaylistFilter.addAction("com.mivorio.dev841869.app995612.Audioplayer_1611630284_5a7300c912.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			setPlaylistFilter.addAction("com.mivorio.dev841869.app995612.Audioplayer_1611630284_5a7300c912.PlaylistManager.broadcast.ERROR");
			setPlaylistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, setPlaylistFilter);
			}
		}

		// while we're in the foreground, we care about the cache states of the items
		if (audioCacheServiceReceiver == null)
		{
			IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev841869.app995612.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
		}

		// update the playback UI always (will display stopped if service isn't ready)
		refreshPlaybackUi();
	}

	/**
	 * Undoes onStart. An expandable playlist is saved first unless the playlist manager is busy.
	 * Then the cache sync task is cancelled, both services are unbound and every receiver is
	 * unregistered. Clearing titleView and seekBar ends progressUpdater and makes
	 * refreshPlaybackUi set the title again later.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistIsExpandable && !Audioplayer_1611630284_5a7300c912_PlaylistManager.isBusy(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || bindRequested)
		{
			// bindRequested also counts, because bindService has registered the connection even
			// before onServiceConnected arrives.
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (audioCacheServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		titleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	/**
	 * -1 means no toolbar color. The accent is passed on even when it is -1, in which case
	 * applyThemeColors falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int accentColor)
	{
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (linearLayout != null)
			{
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColors(accentColor);
	}

	/**
	 * Row taps play the tapped position; negative positions are ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}

		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	// used to create the context menu
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// Each entry uses its action as the group id and the row position as the item id, which
		// onContextItemSelected decodes. Invalid positions get no menu.
		if (playlist == null || !playlist.isValidIndex(position))
		{
			return;
		}

		AudioItem audioItem = playlist.getItem(position);
		if (audioItem == null)
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		else
		{
			menu.setHeaderTitle(audioItem.title);

			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}

		// add any supported system sound types
		if (ringtoneEnabled && hasPhoneService())
		{
			// The ringtone entry also needs a phone radio; the notification, alarm and share
			// entries depend only on their switches.
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled)
		{
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audioplayer_1611630284_5a7300c912_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Code 50 is the return from the write-settings screen opened by
	 * requestWriteSettingsPermission. If the permission is now granted, the stored request
	 * continues to the storage permission step; otherwise it is dropped. Every result also reaches
	 * the base class.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// returning from the write settings screen
			case 50:
				{
					if (canWriteSettings())
					{
						if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
						{
							setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
						}
					}
					else
					{
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Left empty, so the base class's leave-hint handling does not run.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Colors the controls. Play, pause, previous, next, the title and both times get the accent.
	 * The shuffle and repeat icons get indicatorColor, which is the accent dimmed against the
	 * toolbar swatch. With -1 and no toolbar theme attribute, accentColor keeps its previous
	 * value.
	 */
	private void applyThemeColors(int colorAccent)
	{
		// make sure we have an accent color
		if (colorAccent == -1)
		{
			// fall back to the primary color of the toolbar theme
			int toolbarTheme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				colorAccent = ThemeUtils.getTextColor(ThemeUtils.getThemeSwatch(this, toolbarTheme));
				this.accentColor = colorAccent;
			}
		}
		else
		{
			this.accentColor = colorAccent;
		}

		// indicatorColor equals the accent unless a toolbar theme exists to dim it against.
		indicatorColor = accentColor;

		// the shuffle and repeat indicators get a color that contrasts with the toolbar theme
		int toolbarTheme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			indicatorColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemeSwatch(this, toolbarTheme), accentColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
	}

	private boolean canWriteSettings()
	{
		// Android 6 and above require the user to grant the WRITE_SETTINGS permission
		if (Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(this);
		}

		// all previous versions get the permission at installation time
		return true;
	}

	/**
	 * Asks the ringtone service to set the track at the specified position
	 * as a system sound.
	 *
	 * Requires that external storage be mounted.
	 *
	 * @param i the index of the track in the playlist.
	 * @param flags the type of system sound to set.
	 */
	private void setRingtone(int i, int flags)
	{
		// Checks run in order: storage, playlist, valid index, not a live stream, and phone
		// service for ringtones. Each failure shows a toast and stops.
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(flags)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = null;
		if (playlist.isValidIndex(i))
		{
			audioItem = playlist.getItem(i);
		}

		if (audioItem == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		// can't set a system sound from a live stream
		if (audioItem.type.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(flags)), Toast.LENGTH_LONG).show();
			return;
		}

		// devices without phone service have no ringtone
		if (!hasPhoneService() && flags == 1)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// The service receives the item, the mapped playlist folder and the sound type; its
		// outcome arrives at SetRingtoneReceiver.
		Intent intent = new Intent(this, SetRingtoneService.class);

		intent.putExtra("com.mivorio.dev841869.app995612.SetRingtoneService.AUDIO_ITEM", audioItem);

		// the folder of a mapped playlist
		intent.putExtra("com.mivorio.dev841869.app995612.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);

		intent.putExtra("com.mivorio.dev841869.app995612.SetRingtoneService.RINGTONE_TYPE", flags);

		startService(intent);
	}

	/**
	 * Takes sound types 1, 2 and 4, not the request codes 1, 2 and 3; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int flags)
	{
		int id;
		switch (flags)
		{
			case 1:
				id = R.string.ringtone;
				break;

			case 2:
				id = R.string.notification_sound;
				break;

			case 4:
				id = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + flags);
		}

		return getString(id);
	}

	/**
	 * Stores the request, then asks for storage write permission if it is missing, showing a
	 * rationale first when the platform advises one. The result reaches onRequestPermissionsResult
	 * with the type as its request code. When the permission is already present, the sound is set
	 * at once.
	 */
	private void setRingtoneWithPermission(int type, int track)
	{
		pendingPermissionType = type;
		pendingPermissionTrack = track;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// should we explain why we need it?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// The request code is the stored type, read when the button is
									// pressed.
									ActivityCompat.requestPermissions(Audioplayer_1611630284_5a7300c912.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionType = -1;
									pendingPermissionTrack = -1;
									break;
							}
						}
					}, new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
			}
		}
		else
		{
			// permission already granted: request codes 1, 2, 3 map to sound types 1, 2, 4
			switch (pendingPermissionType)
			{
				case 1:
					setRingtone(pendingPermissionTrack, 1);
					break;

				case 2:
					setRingtone(pendingPermissionTrack, 2);
					break;

				case 3:
					setRingtone(pendingPermissionTrack, 4);
					break;

				default:
					break;
			}

			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Makes the index current locally. If the adapter has an item there and the service is known,
	 * it hands the playlist to the service and sends a play intent for that index. The item comes
	 * from the adapter, so nothing plays before the list has one.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null)
		{
			audioItem = adapter.getItem(index);
		}

		if (audioItem != null && audioService != null)
		{
			// make sure the playlist is set properly
			audioService.setPlaylist(playlist);
			audioService.errorCode = 0;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev841869.app995612.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing titleView makes refreshPlaybackUi take the new now-playing text as the
			// title.
			titleView = null;

			// If the connection has dropped, the play intent is also used to bind again;
			// onServiceConnected then refreshes the controls.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Looks the view up lazily and does nothing when the layout lacks it.
	 */
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is stored even without a view, so the title survives onSaveInstanceState.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	/**
	 * Brings the controls in line with the service. Only while the service plays our playlist is
	 * the seek bar enabled, with duration, position, title and a restarted progressUpdater.
	 * Otherwise everything is reset to a stopped look with the no_track title, and the list is
	 * redrawn.
	 */
	private void refreshPlaybackUi()
	{
		// get the seekbar we will use to show progress
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		// Without a seek bar the layout has no controls to update.
		if (seekBar == null)
		{
			return;
		}

		if (audioService != null && isCurrentPlaylistActive())
		{
			seekBar.setEnabled(true);

			if (!audioService.hasTrack())
			{
				seekBar.setProgress(0);
			}
			else
			{
				// set the progress bar range
				seekBar.setMax(audioService.getDuration());

				// set our title but only if our title view is clear
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				// The position and the duration each use -1 for unknown, which shows as 0:00.
				int playTime = audioService.getCurrentPosition();
				if (playTime != -1)
				{
					seekBar.setProgress(playTime);
					setCurrentTimeText(TimeFormatter.format(playTime));
				}
				else
				{
					// can't get time, assume stopped
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				playTime = audioService.getDuration();
				if (playTime != -1)
				{
					setTotalTimeText(TimeFormatter.format(playTime));
				}
				else
				{
					setTotalTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					// start the progress updater
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}

			// seek when the user drags the bar
			SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// setProgress calls from this class also fire this callback with fromUser
					// false; ignoring them keeps programmatic updates from seeking. A drag while
					// another playlist is playing only updates the time text.
					if (!fromUser || audioService == null)
					{
						return;
					}

					if (isCurrentPlaylistActive())
					{
						audioService.seekTo(progress);
					}

					setCurrentTimeText(TimeFormatter.format(progress));
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			};

			seekBar.setOnSeekBarChangeListener(listener);
			updatePlayPauseButtons(audioService.isPlaying());
		}
		else
		{
			seekBar.setEnabled(false);

			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");

			setTrackTitle(getString(R.string.no_track));

			stopBlinking();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void startBlinking()
	{
		// pseudo spinner
		if (blinkController != null)
		{
			blinkController.start();
		}
	}

	/**
	 * Stops only when the time view is known, and leaves the view visible, so a stop during the
	 * hidden phase does not leave it blank.
	 */
	private void stopBlinking()
	{
		if (blinkController != null && currentTimeView != null)
		{
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	/**
	 * Exactly one of play and pause is visible. Playing counts only for our own playlist, so while
	 * the service plays another list, the play button shows.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		playing = playing && isCurrentPlaylistActive();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Our playlist is active when the service holds a playlist that isSamePlaylist reports as
	 * ours. Most UI and broadcast handling depends on this test.
	 */
	private boolean isCurrentPlaylistActive()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * A missing TelephonyManager counts as having phone service; PHONE_TYPE_NONE marks a device
	 * without a phone radio.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager == null)
		{
			return true;
		}

		return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Maps the cache path through the cache service and checks that the file exists. Returns false
	 * when the service is not bound or the path is null or empty.
	 */
	private boolean isCachedFileAvailable(String path)
	{
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Asks the playlist manager to load the saved JSON if it is no older than the given age.
	 * PlaylistManagerReceiver reacts to PLAYLIST_LOADED, and to PLAYLIST_NOT_LOADED by expanding.
	 */
	private void requestPlaylistLoad(long maxAgeMilliseconds)
	{
		Intent playlistManagerIntent = new Intent("com.mivorio.dev841869.app995612.Audioplayer_1611630284_5a7300c912.PlaylistManager.action.LOAD", null, this, Audioplayer_1611630284_5a7300c912_PlaylistManager.class);

		playlistManagerIntent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.FILENAME", "Audioplayer_1611630284_5a7300c912_playlist.json");

		playlistManagerIntent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

		startService(playlistManagerIntent);
	}

	/**
	 * Called by the stream metadata listener. It clears the task at once and posts the dialog
	 * switch to the handler. With metadata other than the StreamMetadata.empty() instance, the
	 * title gets the current song after a blank line, and the stream section lists status,
	 * listeners, peak, maximum and bitrate, one per line. Otherwise only the item's title and
	 * description are shown.
	 */
	void prepareTrackInfo(final AudioItem audioItem, final StreamMetadata metadata)
	{
		trackInfoTask = null;
		gettingTrackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(DLG_GETTING_TRACK_INFO);
						if (metadata != null && metadata != StreamMetadata.empty())
						{
							String lineSeparator = System.getProperty("line.separator");
							if (metadata.getSongTitle().length() > 0)
							{
								trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
							}
							else
							{
								trackInfoTitle = audioItem.title;
							}

							trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
						}
						else
						{
							trackInfoTitle = audioItem.title;
							trackInfoShoutcast = "";
						}

						// Artist, album and year are blank for streams, so onPrepareDialog hides
						// those sections.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = audioItem.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DLG_TRACK_INFO);

						hasNewBadHtml(audioItem.uri);
					}
				});
		}
	}

	/**
	 * Sets the mode on the local playlist and on the service's playlist, shuffling each on
	 * SHUFFLE. It then updates the icon, commits the mode under PLAYLIST_MODE and shows the text
	 * if one is given. The button passes a toast text; menu items pass null.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode shuffle, String text)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE)
			{
				// shuffle the service's playlist unless it already matches our local one
				boolean needsShuffle = true;
				// The service's list is shuffled only when isIdentical says it differs from our
				// just-shuffled one.
				if (playlist != null)
				{
					needsShuffle = !servicePlaylist.isIdentical(playlist);
				}

				if (needsShuffle)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffle);

		SharedPreferences preferences = getSettingsPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor prefEditor = preferences.edit();
			if (prefEditor != null)
			{
				// getShuffleMode reads this stored value first, so from now on it reports the new
				// mode.
				prefEditor.putString("PLAYLIST_MODE", shuffle.name());
				prefEditor.commit();
			}
		}

		if (text != null && text.length() > 0)
		{
			showToast(text);
		}
	}

	/**
	 * Active shuffle is drawn in the accent color; sequential or any other mode resets the icon
	 * and uses indicatorColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffle)
	{
		ImageButton shuffleBtn = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleBtn != null)
		{
			switch (shuffle)
			{
				case SEQUENTIAL:
					shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleBtn.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleBtn.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and the local playlist, updates the icon, and commits the
	 * mode under REPEAT_MODE, which getRepeatMode reads first.
	 */
	private void applyRepeatMode(Playlist.RepeatMode repeat, String text)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeat);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeat;
		}

		updateRepeatIcon(repeat);

		// save it so we keep it on rotation or while our app is closed
		SharedPreferences preferences = getSettingsPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor prefEditor = preferences.edit();
			if (prefEditor != null)
			{
				prefEditor.putString("REPEAT_MODE", repeat.name());
				prefEditor.commit();
			}
		}

		if (text != null && text.length() > 0)
		{
			showToast(text);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon. ONE_TRACK and ALL_TRACKS end up in the accent color, and
	 * OFF in indicatorColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeat)
	{
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			switch (repeat)
			{
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateModeIndicators()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * False for a null URL or for the one stored in lastBadHtml; in either case no stream metadata
	 * is fetched.
	 */
	private boolean hasNewBadHtml(String htmlUrl)
	{
		if (htmlUrl == null || htmlUrl.equals(lastBadHtml))
		{
			return false;
		}

		return true;
	}

	/**
	 * Asks the playlist manager to build the playlist from the resource arrays. A template
	 * playlist with the id, source, modes and owner is handed over through setPendingPlaylist
	 * before the EXPAND intent is sent, and the manager is told to save the result. The spinner
	 * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist()
	{
		Intent playlistManagerIntent = new Intent("com.mivorio.dev841869.app995612.Audioplayer_1611630284_5a7300c912.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1611630284_5a7300c912_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.playlistId = "Audioplayer_1611630284_5a7300c912/playlist_7";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;

		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();

		expander.ownerClassName = getClass().getName();
		Audioplayer_1611630284_5a7300c912_PlaylistManager.setPendingPlaylist(expander.build());
		playlistManagerIntent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1611630284_5a7300c912_track_files);
		playlistManagerIntent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1611630284_5a7300c912_track_titles);
		playlistManagerIntent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1611630284_5a7300c912_track_descriptions);
		playlistManagerIntent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1611630284_5a7300c912_track_types);

		// save the playlist once it has been expanded
		playlistManagerIntent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.FILENAME", "Audioplayer_1611630284_5a7300c912_playlist.json");
		playlistManagerIntent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistManagerIntent);

		startRefreshSpinner();
	}

	/**
	 * Attaches or updates the adapter, restores the scroll position, then serves a pending
	 * auto-play request. Playback starts only when the service is stopped, or paused on a
	 * different playlist. For example, with autoPlayIndex 2 and the service playing, nothing
	 * starts and the request is still dropped.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(
				new PlaylistAdapter(this // context
				, this // item click listener
				, this // context menu builder
				, playlist // data
				, R.layout.audio_list_row_audioplayer_1611630284_5a7300c912 // item layout
				));
		}
		else
		{
			// make sure the adapter has current data
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// Without the service nothing is consumed here; onServiceConnected handles the request
		// when it connects.
		if (playlist != null && audioService != null)
		{
			if (autoPlayIndex >= 0)
			{
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
				{
					playTrackAt(autoPlayIndex);
				}

				autoPlayIndex = -1;
			}
			else if (pendingFirstPlay)
			{
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
				{
					playTrackAt(0);
				}
			}
			else
			{
				// we have nothing to do
				return;
			}

			pendingFirstPlay = false;
		}
	}

	/**
	 * Shared preferences file holding the shuffle and repeat modes.
	 */
	private SharedPreferences getSettingsPreferences()
	{
		return getSharedPreferences("com.mivorio.dev841869.app995612.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored mode comes first. readSavedRepeatMode supplies OFF when nothing is stored, so the
	 * playlist, service and OFF fallbacks apply only when it returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeat = readSavedRepeatMode();
		if (repeat == null)
		{
			if (playlist != null)
			{
				repeat = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeat = audioService.getRepeatMode();
			}
			else
			{
				repeat = Playlist.RepeatMode.OFF;
			}
		}

		return repeat;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffle = readSavedShuffleMode();
		if (shuffle == null)
		{
			if (playlist != null)
			{
				shuffle = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffle = audioService.getShuffleMode();
			}
			else
			{
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffle;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
	 */
	private Playlist.RepeatMode readSavedRepeatMode()
	{
		Playlist.RepeatMode repeat = null;
		SharedPreferences preferences = getSettingsPreferences();
		if (preferences != null)
		{
			repeat = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		return repeat;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode name.
	 */
	private Playlist.ShuffleMode readSavedShuffleMode()
	{
		Playlist.ShuffleMode shuffle = null;
		SharedPreferences preferences = getSettingsPreferences();
		if (preferences != null)
		{
			shuffle = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		return shuffle;
	}

	/**
	 * Uses the activity's own preferences, which are separate from the settings file; with nothing
	 * stored, it scrolls to row 0.
	 */
	private void restoreListPosition()
	{
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			int firstVisibleItem = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(firstVisibleItem);
			}
		}
	}

	/**
	 * A NO_POSITION result, which occurs when no row is fully visible, is stored as 0. The
	 * playlist's player state and current index are stored alongside it.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION)
			{
				firstVisibleItem = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor prefEditor = preferences.edit();
				if (prefEditor != null)
				{
					prefEditor.putInt("listIndex", firstVisibleItem);
					if (playlist != null)
					{
						prefEditor.putString("playerState", playlist.playerState.name());
						prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					prefEditor.commit();
				}
			}
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument.
	 */
	private void showPermissionDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(text);

		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		Dialog dialog = builder.create();
		dialog.show();
	}

	// explains why the write settings permission is needed and opens the system screen for it
	private void requestWriteSettingsPermission(int type, int track)
	{
		pendingPermissionType = type;
		pendingPermissionTrack = track;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							{
								// the result arrives in onActivityResult()
								Intent appIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI opens the screen for this app; request code 50
								// routes the return to onActivityResult.
								appIntent.setData(Uri.parse("package:com.mivorio.dev841869.app995612"));
								startActivityForResult(appIntent, 50);
							}
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
			});
	}

	/**
	 * Puts a progress view into the refresh item. Without the item, it records the request in
	 * startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshSpinner()
	{
		// show the spinner later if the menu item isn't ready yet
		boolean showLater = true;

		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			showLater = false;
		}

		startProgressWhenReady = showLater;
	}

	/**
	 * Removes the progress view and cancels any deferred spinner request.
	 */
	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Mirrors playback broadcasts from AudioService into the controls, but only while the service
	 * plays our playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// only react while our playlist is the one being played
			if (!isCurrentPlaylistActive())
			{
				return;
			}

			if ("com.mivorio.dev841869.app995612.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev841869.app995612.extra.STATE");
				intent.getIntExtra("com.mivorio.dev841869.app995612.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is null or is not a PlaybackState name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState)
				{
					// Preparing shows the pause button and resets the position at once, before
					// playback has started.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					// A stop clears the title unless it is the no_track placeholder.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// Paused starts the blinking time in place of a spinner.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					default:
						break;
				}

				// After any state change the rows are redrawn and a CacheSyncTask updates the
				// cache states to match.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}

				// bring the cache states of the items in line with the new player state
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Audioplayer_1611630284_5a7300c912.this;
				cacheSyncTask.execute();
			}
			else if ("com.mivorio.dev841869.app995612.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int currentPos = intent.getIntExtra("com.mivorio.dev841869.app995612.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPos);
					setCurrentTimeText(TimeFormatter.format(currentPos));
				}
			}
			else if ("com.mivorio.dev841869.app995612.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty text shows no_track. While stopped, a title already shown (other than
				// no_track) is cleared rather than replaced.
				String trackTitle = intent.getStringExtra("com.mivorio.dev841869.app995612.extra.NOW_PLAYING_TEXT");
				if (trackTitle == null || trackTitle.length() == 0)
				{
					trackTitle = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					trackTitle = "";
				}
				setTrackTitle(trackTitle);
			}
			else if ("com.mivorio.dev841869.app995612.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev841869.app995612.broadcast.ERROR".equals(action))
			{
				// Errors are shown in the title line.
				String errorMessage = intent.getStringExtra("com.mivorio.dev841869.app995612.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Cache status changes only trigger a redraw of the rows.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// redraw the list so it shows the cache states of the items
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// the result of setting a system sound is not shown
			String action = intent.getAction();
			if ("com.mivorio.dev841869.app995612.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev841869.app995612.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Applies playlist manager results. A loaded or expanded playlist replaces ours, keeps the
	 * current modes and is synced with the service. A failed load triggers expansion, and an
	 * expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean serviceUpdated = false;
			String action = intent.getAction();
			if ("com.mivorio.dev841869.app995612.Audioplayer_1611630284_5a7300c912.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// if the service has no playlist or is playing ours, it gets the new one
				serviceUpdated = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// The modes are read before the new playlist is installed, since getRepeatMode and
				// getShuffleMode can fall back on the current playlist.
				Playlist.RepeatMode currentRepeat = getRepeatMode();
				Playlist.ShuffleMode currentShuffle = getShuffleMode();

				Playlist newPlaylist = Audioplayer_1611630284_5a7300c912_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null)
				{
					// The field is replaced only after serviceUpdated was computed, because that
					// test compared the service's list with the previous playlist.
					playlist = newPlaylist;
					playlist.repeatMode = currentRepeat;
					playlist.shuffleMode = currentShuffle;

					syncPlaylistWithService(playlist);

					refreshPlaylistView();
					updateModeIndicators();

					// A freshly loaded playlist is saved again right away.
					savePlaylist();

					if (serviceUpdated)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCode = 0;
					}
					refreshPlaybackUi();

					if (audioService != null && isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						// make our pseudo spinner blink
						startBlinking();
					}
				}
			}
			else if ("com.mivorio.dev841869.app995612.Audioplayer_1611630284_5a7300c912.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When loading fails, the playlist is rebuilt by expansion.
				expandPlaylist();
			}
			else if ("com.mivorio.dev841869.app995612.Audioplayer_1611630284_5a7300c912.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// if the service has no playlist or is playing ours, it gets the new one
				serviceUpdated = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode currentRepeat = getRepeatMode();
				Playlist.ShuffleMode currentShuffle = getShuffleMode();

				Playlist newPlaylist = Audioplayer_1611630284_5a7300c912_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = currentRepeat;
					playlist.shuffleMode = currentShuffle;

					syncPlaylistWithService(playlist);

					refreshPlaylistView();
					updateModeIndicators();

					if (serviceUpdated)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCode = 0;
					}
				}

				// done refreshing, switch back to normal mode
				stopRefreshSpinner();
			}
			else if ("com.mivorio.dev841869.app995612.Audioplayer_1611630284_5a7300c912.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev841869.app995612.Audioplayer_1611630284_5a7300c912.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String stringStatus = intent.getStringExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.STATUS");
				if (stringStatus != null)
				{
					// valueOf throws if the status text is not a PlaylistStatus name; only
					// ERROR_EXPANDING has an effect.
					PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Gives the service the new playlist. If the service holds a playlist that differs from ours
	 * by isIdentical (after prepareComparison) but is the same playlist, its current track is
	 * carried into the new list. If it is a different playlist, the service is left alone. The
	 * service's playback state is copied into the new list.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist playerList = audioService.getPlaylist();
			if (playerList != null)
			{
				Playlist.prepareComparison();
				if (!playerList.isIdentical(playlist))
				{
					// the service plays an unrelated playlist: leave it alone
					if (!playerList.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// carry the service's current track over to the new playlist
					int playerIndex = playerList.getCurrentIndex();
					// The service list's index is kept if its item is the service's current item.
					// Otherwise the current item is searched for in the new list, first as an item
					// and then by URI. With the service at index -1 playing URI U, found at row 2
					// of the new list, row 2 becomes current.
					if (playerIndex == -1 || !AudioItem.areSame(playerList.getItem(playerIndex), audioService.getCurrentItem()))
					{
						AudioItem playerItem = audioService.getCurrentItem();
						if (playerItem != null)
						{
							playerIndex = newPlaylist.indexOf(playerItem);
							if (playerIndex == -1)
							{
								playerIndex = newPlaylist.indexOfUri(playerItem.uri);
							}
						}
						else
						{
							playerIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(playerIndex))
					{
						newPlaylist.setCurrentIndex(playerIndex);
					}
				}

				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.errorCode = 0;
		}
	}

	/**
	 * The playlist is handed over through setPendingPlaylist before the SAVE intent, which names
	 * the file to write, is sent.
	 */
	private void savePlaylist()
	{
		Intent playlistManagerIntent = new Intent("com.mivorio.dev841869.app995612.Audioplayer_1611630284_5a7300c912.PlaylistManager.action.SAVE", null, this, Audioplayer_1611630284_5a7300c912_PlaylistManager.class);
		playlistManagerIntent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.FILENAME", "Audioplayer_1611630284_5a7300c912_playlist.json");

		Audioplayer_1611630284_5a7300c912_PlaylistManager.setPendingPlaylist(playlist);

		startService(playlistManagerIntent);
	}

	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// re-use a single toast
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds "title (artist, album, year)" with only the parts that are present, then a space and
	 * the URI when it can be shared; without a title, it uses the URI alone. For title "Song",
	 * artist "A" and album "B" it gives "Song (A, B)". The result is always wrapped in the
	 * listening_to string, even when empty.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		// build a shareable message describing what we're playing
		String trackInfo = "";
		if (audioItem != null)
		{
			if (audioItem.title != null && audioItem.title.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				trackInfo = audioItem.title;

				// optional data in parentheses
				if (hasArtist || hasAlbum || hasYear)
				{
					trackInfo += " (";

					if (hasArtist)
					{
						trackInfo += artist;
						if (hasAlbum)
						{
							trackInfo += ", " + album;
						}

						if (hasYear)
						{
							trackInfo += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						trackInfo += album;

						if (hasYear)
						{
							trackInfo += ", " + year;
						}
					}
					else if (hasYear)
					{
						trackInfo += year;
					}

					trackInfo += ")";
				}

				// append the location if it can be shared
				if (audioItem.hasShareableUri())
				{
					if (trackInfo.length() > 0)
					{
						trackInfo += " ";
					}

					trackInfo += audioItem.uri;
				}
			}
			else
			{
				// just list the location
				if (audioItem.uri != null && audioItem.uri.length() > 0)
				{
					trackInfo = audioItem.uri;
				}
			}
		}

		trackInfo = getString(R.string.listening_to, trackInfo);

		return trackInfo;
	}

	// brings the cache state of the playlist items in line with the files and the player
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set before execute; the background work reads the activity's playlist and services
		 * through it.
		 */
		Audioplayer_1611630284_5a7300c912 activity;

		/**
		 * Runs off the main thread. With the service known, each item's cache entry is checked. A
		 * downloaded flag whose file is gone, or set while caching is off, is cleared. A
		 * DOWNLOADED state is confirmed or reset to NONE. Queued items start downloading when
		 * auto-download is on. PLAYING or STREAMING items other than the current one become
		 * STOPPED. Returns whether anything changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null)
			{
				boolean storageAvailable = CachePreferences.isCacheEnabled();
				boolean downloadAllowed = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean isActivePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// The loop ends early once the task is cancelled, as onStop does.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameTrack(currentItem);
							if (activity.audioCacheService.contains(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded)
								{
									if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)))
									{
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.State.DOWNLOADED)
								{
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath))
									{
										activity.audioCacheService.setDownloaded(uri, true);
									}
									else
									{
										activity.audioCacheService.setState(uri, CacheItem.State.NONE);
									}
									changed = true;
								}

								CacheItem.State state = cacheItem.state;
								if (downloadAllowed && state == CacheItem.State.QUEUED)
								{
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
									{
										activity.audioCacheService.startDownload(audioItem.uri);
									}
								}
								else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING) && (!isActivePlaylist || !isCurrent))
								{
									activity.audioCacheService.setState(uri, CacheItem.State.STOPPED);
									changed = true;
								}
							}

							// The current track of the active list gets STREAMING, PLAYING or
							// PAUSED from the player. When the player is neither playing nor
							// paused, the track's state is left unchanged.
							if (isActivePlaylist && isCurrent)
							{
								AudioCacheService service;
								CacheItem.State playingState;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										service = activity.audioCacheService;
										playingState = CacheItem.State.STREAMING;
									}
									else
									{
										service = activity.audioCacheService;
										playingState = CacheItem.State.PLAYING;
									}
								}
								else
								{
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									service = activity.audioCacheService;
									playingState = CacheItem.State.PAUSED;
								}
								service.setState(uri, playingState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without the service, only the downloaded flags are reconciled with the
					// files.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							if (activity.audioCacheService.contains(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded)
								{
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath))
									{
										continue;
									}
									activity.audioCacheService.setDownloaded(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.State.DOWNLOADED)
									{
										continue;
									}
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath))
									{
										activity.audioCacheService.setDownloaded(uri, true);
									}
									else
									{
										activity.audioCacheService.setState(uri, CacheItem.State.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Redraws the rows on the main thread, and only when something changed and the task was
		 * not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
