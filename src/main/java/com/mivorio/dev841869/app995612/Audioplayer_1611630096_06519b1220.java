/*
 * Drives an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * passes play, pause, skip, seek and mode changes to a bound AudioService, while a bound
 * AudioCacheService tracks downloaded copies of tracks. onStart binds both services and registers
 * local broadcast receivers, and onStop saves the playlist, unbinds and unregisters, so the
 * playlist field, audioService and cacheService are shared state that may be null between those
 * calls. Loading and expanding the playlist happen in a separate playlist manager service; its
 * results come back as broadcasts that replace the playlist field. Context-menu actions set
 * ringtones after a write-settings and storage permission chain, share track text, fetch tags or
 * stream status into a dialog, and drive cache downloads. Shuffle and repeat choices are kept in
 * shared preferences and read back ahead of the playlist's own values.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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

import com.mivorio.dev841869.app995612.Playlist.RepeatMode;
import com.mivorio.dev841869.app995612.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Main playlist display/control activity.
 */
public class Audioplayer_1611630096_06519b1220 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuBuilder {
	private static boolean sResumePending = true;
	/**
	 * Shared by all instances of this activity; isParentReachable asks it whether the "material"
	 * check passes for this activity.
	 */
	private static MivorioActivity.NavigationHelper themeChecker = new MivorioActivity.NavigationHelper();
	private static final int REQUEST_READ_STORAGE = 1;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it to resume
	 * the ringtone request that was pending when the screen was opened.
	 */
	private static final int REQUEST_WRITE_MANAGE_WRITE_SETTINGS = 50;
	/**
	 * These three codes serve both as runtime permission request codes and as the pending request
	 * type. REQUEST_WRITE_RINGTONE equals REQUEST_READ_STORAGE (1), so ringtone, notification and
	 * alarm are 1, 2 and 3, which handleWritePermission and onRequestPermissionsResult map back to
	 * RingtoneManager types.
	 */
	private static final int REQUEST_WRITE_RINGTONE = REQUEST_READ_STORAGE;
	private static final int REQUEST_WRITE_NOTIFICATION_SOUND = REQUEST_READ_STORAGE + 1;
	private static final int REQUEST_WRITE_ALARM_SOUND = REQUEST_READ_STORAGE + 2;
	/**
	 * When the cache service connects it is first given INITIAL_CACHE_FILENAME through
	 * setCurrentFile and then CURRENT_CACHE_FILENAME through loadIfNotMissing.
	 */
	private static final String INITIAL_CACHE_FILENAME = "audio_cache.dat";
	private static final String CURRENT_CACHE_FILENAME = "Audioplayer_1611630096_06519b1220_cache.dat";
	/**
	 * One file name is shared by the load, expand, save and reload requests sent to the playlist
	 * manager, so they all read and write the same stored playlist.
	 */
	private static final String CURRENT_PLAYLIST_FILENAME = "Audioplayer_1611630096_06519b1220_playlist.json";
	/**
	 * Dialog ids for the managed-dialog API: showDialog and removeDialog take them, and
	 * onCreateDialog and onPrepareDialog switch on them.
	 */
	static final int TRACK_INFO_DIALOG = 2;
	static final int GETTING_TRACK_INFO_DIALOG = 3;
	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Contents of the track info dialog. The tag or stream-status callbacks fill them before
	 * showDialog(TRACK_INFO_DIALOG), onPrepareDialog reads them, and they are saved to and
	 * restored from the instance-state bundle so the dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is set before the progress dialog is shown and
	 * cleared when a result arrives or the fetch is cancelled. It is saved as a parcelable, and on
	 * restore it makes onCreate treat track info as pending.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * The running info fetch, kept so that cancelling the progress dialog or destroying the
	 * activity can stop it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose status could not be parsed. hasNewBadHtml compares against
	 * it so that this stream is not queried again. It is also saved in the instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes from the playlist manager rather than being built locally from
	 * resources. It decides whether onStop saves the playlist and whether onRestart reloads or
	 * re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to be played once both the playlist and the service are ready.
	 * onServiceConnected and refreshTrackList clear it after acting on it.
	 */
	private boolean resumeOnLoad;
	private boolean activityRetained;
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	/**
	 * refreshProgressActive holds a spinner request made before the menu existed, so
	 * onCreateOptionsMenu can show the spinner later. needRefreshAction decides whether the
	 * refresh item stays in the menu at all.
	 */
	private MenuItem refreshItem;
	private boolean refreshProgressActive;
	private boolean needRefreshAction;
	/**
	 * True while the info dialog is open. The dialog's OK button and cancel listener clear it, and
	 * it is saved so a recreated activity can reopen the dialog.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheBinding pendingCacheRequest;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Resolved lazily through AppInfo.getAppNameId. It feeds the source name used as the share
	 * text when a track has no description.
	 */
	int sourceId = -1;
	/**
	 * -1 means no request is pending. Both values carry a ringtone request across the rationale
	 * dialog, the runtime permission prompt and the settings screen. Each path that finishes or
	 * refuses the request resets them.
	 */
	private int permissionRequestType = -1;
	private int pendingItemIndex = -1;
	private PlayerType streamMode = PlayerType.STREAM;
	/**
	 * One Toast is reused, so a new message replaces the one being shown instead of queueing
	 * behind it.
	 */
	private Toast toast = null;
	/**
	 * Defaults until applyThemeColors runs. Primary tints active controls and modes that are on;
	 * secondary is used for modes that are off.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	/**
	 * bindRequested keeps onStart from binding a second time while a bind is still pending. onStop
	 * unbinds when either flag is set, then clears both.
	 */
	private boolean serviceConnected = false;
	private boolean bindRequested = false;
	/**
	 * These flags decide which context-menu entries onCreateTrackContextMenu adds and whether
	 * onContextItemSelected acts on them.
	 */
	private boolean canSetRingtone = true;
	private boolean canSetNotificationSound = true;
	private boolean canSetAlarmSound = true;
	private boolean canShare = true;
	private boolean showShareAction = true;
	/**
	 * The visibility the blink runnable applies next: true shows the time, false hides it.
	 */
	private boolean blinkState = false;
	/**
	 * Created while the activity is constructed on the main thread. Fetch callbacks post their
	 * dialog work through it.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" intent extra, where -1 means none. onServiceConnected
	 * or refreshTrackList uses it once, whichever first has both a playlist and a service, and
	 * then resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * When the service connects, it takes over the service's playlist if it has the same content
	 * as ours, so track indices and shuffle order agree; if the service has no playlist, it hands
	 * ours over instead. A non-empty service playlist that differs is left alone. It then plays
	 * autoPlayTrack, or track 0 when resumeOnLoad is set.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			// We've bound to the audio service, cast the IBinder and get the service instance
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			// Set before playTrackAt can run below, so that call starts the service instead of
			// binding again.
			serviceConnected = true;

			updatePlaybackUi();

			if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
				// Track is paused so blink the time
				startBlink();
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// An empty service playlist (size 0) is treated the same as none and is replaced
				// by ours.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (playlist.isSameAs(servicePlaylist)) {
						// Use playlist that service already has
						playlist = servicePlaylist;
						audioService.playIndex = 0;
						audioService.setResumeOnChange(false);

						// The adapter is still null if refreshTrackList has not run yet; the next
						// refreshTrackList then picks up the updated playlist field.
						PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// Service doesn't have playlist - give service our version
					audioService.setPlaylist(playlist);
					audioService.playIndex = 0;
					audioService.setResumeOnChange(false);
				}

				// autoPlayTrack takes priority over resumeOnLoad. Both are cleared here, so
				// refreshTrackList will not start playback a second time.
				if (autoPlayTrack >= 0) {
					// Automatically play specified track
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					resumeOnLoad = false;
				}
				else if (resumeOnLoad) {
					playTrackAt(0);
					resumeOnLoad = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(final ComponentName className) {
			// Only the flag is cleared and the service reference is kept; the next playTrackAt
			// sees the flag and binds again.
			serviceConnected = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// We've bound to the cache service, cast the IBinder and get the service instance
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			// The initial cache file is set first, and the activity-specific file is then handed
			// to loadIfNotMissing.
			cacheService.setCurrentFile(INITIAL_CACHE_FILENAME);
			cacheService.loadIfNotMissing(CURRENT_CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			pendingCacheRequest = null;
		}
	};

	// Toggles the current time display on and off
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// blinkState gives the next state: true makes the view visible, false hides it,
				// and the flag then flips. Starting from false, successive runs give INVISIBLE,
				// VISIBLE, INVISIBLE, and so on.
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Polls the service position once a second. It re-posts itself only while isPlaying() is true,
	 * so the loop ends on pause or stop, and updatePlaybackUi starts it again. A position of -1
	 * means no position, and the label then shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();

					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Get a user-friendly description of the specified track.
	 */
	private String describeTrack(AudioItem item) {
		// Builds "title (artist, album, year)" from whichever parts are non-empty and appends the
		// uri for web links; with no title it uses the bare uri. For example, title "Song", artist
		// "A" and year "1999" give "Song (A, 1999)". The text is wrapped in R.string.listening_to,
		// and the result is "" when nothing was found, which callers treat as a cue to use the
		// source name.
		String description = "";

		if (item != null) {
			String itemTitle = item.title;

			if ((itemTitle != null) && (itemTitle.length() > 0)) {
				// Item has a title
				boolean haveArtist, haveAlbum, haveYear;

				{
					String artist, album, year;

					artist = item.artist;
					album = item.album;
					year = item.year;
					haveArtist = ((artist != null) && (artist.length() > 0));
					haveAlbum = ((album != null) && (album.length() > 0));
					haveYear = ((year != null) && (year.length() > 0));

					if (haveArtist || haveAlbum || haveYear) {
						itemTitle += " (";

						if (haveArtist) {
							itemTitle += artist;
							if (haveAlbum) {
								itemTitle += ", " + album;
							}
							if (haveYear) {
								itemTitle += ", " + year;
							}
						}
						else if (haveAlbum) {
							itemTitle += album;
							if (haveYear) {
								itemTitle += ", " + year;
							}
						}
						else if (haveYear) {
							itemTitle += year;
						}

						itemTitle += ")";
					}

					// The title is non-empty inside this branch, so web links get a space and then
					// the uri after the title text.
					if (item.isWebLink()) {
						if (itemTitle.length() > 0) {
							itemTitle += " ";
						}

						itemTitle += item.uri;
					}

					description = itemTitle;
				}
			}
			else {
				String uri = item.uri;

				if ((uri != null) && (uri.length() > 0)) {
					description = item.uri;
				}
			}
		}

		return (description.length() > 0) ? getString(R.string.listening_to, description) : "";
	}

	/**
	 * Check permissions and show dialog prompting user if needed.
	 *
	 * @param permissionRequestType
	 *            permission request
	 * @param itemIndex
	 *            index of item relevant to the request
	 */
	private void handleWritePermission(int permissionRequestType, int itemIndex) {
		// Save values pending user confirmation (if necessary)
		this.permissionRequestType = permissionRequestType;
		this.pendingItemIndex = itemIndex;

		// The request is stored before any dialog so that the dialog callbacks and
		// onRequestPermissionsResult can find it. If permission is already held, the work starts
		// at once and the pending state is cleared. Otherwise it is requested, after a rationale
		// dialog if Android wants one, and the state stays set for the result callback.
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// We don't have permission currently - request it (showing a rationale if needed)
			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

			if (showRationale) {
				// Show dialog informing user about need for permission then request it
				showConfirmDialog(getString(R.string.file_save_permission_request),
					        new DialogInterface.OnClickListener() {
						        @Override
						        public void onClick(DialogInterface dialog, int which) {
							        switch (which) {
								        case DialogInterface.BUTTON_POSITIVE:
									        // Yes button was clicked. Request permission
									        ActivityCompat.requestPermissions(Audioplayer_1611630096_06519b1220.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									        		Audioplayer_1611630096_06519b1220.this.permissionRequestType);
									        break;

								        case DialogInterface.BUTTON_NEGATIVE:
								        default:
									        // No button was clicked. Return to caller
									        Audioplayer_1611630096_06519b1220.this.permissionRequestType = -1;
									        pendingItemIndex = -1;
									        break;
							        }
						        }
					        }, new DialogInterface.OnCancelListener() {
						        @Override
						        public void onCancel(DialogInterface dialog) {
							        // User canceled the alert. Return to caller
							        Audioplayer_1611630096_06519b1220.this.permissionRequestType = -1;
							        pendingItemIndex = -1;
						        }
					        });
			}
			else {
				// Just request permission
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestType);
			}
		}
		else {
			// We already have permission - proceed as appropriate for the specified request
			switch (permissionRequestType) {
				// Types 1, 2 and 3 map to ringtone, notification and alarm. Any other value starts
				// nothing, but the pending state below is still cleared.
				case REQUEST_WRITE_RINGTONE:
					startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_WRITE_NOTIFICATION_SOUND:
					startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_WRITE_ALARM_SOUND:
					startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			// Done with request
			this.permissionRequestType = -1;
			this.pendingItemIndex = -1;
		}
	}

	/**
	 * Request load of playlist as needed.
	 */
	private void requestPlaylistLoad(long maximumAgeInMilliseconds) {
		// Ask the playlist manager to load the playlist
		Intent serviceIntent = new Intent("com.mivorio.dev841869.app995612.Audioplayer_1611630096_06519b1220.PlaylistManager.action.LOAD", null, this, Audioplayer_1611630096_06519b1220_PlaylistManager.class);

		// The manager receives the file name and a maximum age in milliseconds. onCreate passes
		// one day (86400000) normally and 0 when the info dialog is open or pending.
		// PlaylistManagerReceiver handles the loaded and not-loaded broadcasts it listens for.
		serviceIntent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.FILENAME", CURRENT_PLAYLIST_FILENAME);
		serviceIntent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAgeInMilliseconds);
		startService(serviceIntent);
	}

	/**
	 * Show the stream status for the specified item once it has been fetched.
	 */
	void showStreamInfo(final AudioItem item, final StreamMetadata metadata) {
		// The fetch fields are cleared at once, while the dialog work is posted to the main-thread
		// handler: the progress dialog is removed, the info fields are filled, the scroll offset
		// is reset and the info dialog is shown.
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					fillStreamInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					hasNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the dialog fields from stream status. With real metadata, the title becomes the item
	 * title, two line separators and the song title (when that is non-empty), and the status block
	 * lists online state, current and unique listeners, peak, max and bitrate, one per line. Null
	 * or none() leaves only the item title. Artist, album and year are cleared because no tags are
	 * read for streams.
	 */
	private void fillStreamInfo(AudioItem item, StreamMetadata metadata) {
		String information;

		// Compared by identity with the none() value that onPrepareDialog passes when a stream is
		// marked as unreadable.
		if ((metadata != null) && (metadata != StreamMetadata.none())) {
			String separator = System.getProperty("line.separator");

			trackInfoTitle = (metadata.getSongTitle().length() > 0) ? item.title + separator + separator + metadata.getSongTitle() : item.title;
			information = getString((metadata.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
			              + separator
			              + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
			              + separator
			              + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
			              + separator
			              + getString(R.string.metadata_max_listeners, metadata.maxListeners)
			              + separator
			              + getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else {
			// No status available - fall back to item title
			trackInfoTitle = item.title;
			information = "";
		}
		trackInfoShoutcast = information;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * SHUFFLE only re-tints the current image. SEQUENTIAL and unknown modes reset the drawable to
	 * the plain shuffle icon before tinting it in the secondary color.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (indicator != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					// Mode is on - draw indicator in primary color
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
					// Mode is off - draw indicator in secondary color
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					// Invalid shuffle mode
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to our playlist and to the service's playlist, shuffling each one when the
	 * mode is SHUFFLE. It then updates the indicator, stores PLAYLIST_MODE as the enum name
	 * (readSavedShuffleMode reads it back with valueOf), and shows a toast only when status is
	 * non-empty; the menu calls pass null.
	 */
	private void setShuffleMode(ShuffleMode newMode, String status) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;
			if (newMode == ShuffleMode.SHUFFLE) {
				// If the service holds the very playlist object we just shuffled, it is skipped so
				// the same list is not reordered twice.
				if ((playlist == null) || (!servicePlaylist.isIdentical(playlist))) {
					// Shuffle the service playlist if it's a different playlist from ours
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(newMode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}

		if ((status != null) && (status.length() > 0)) {
			showToast(status);
		}
	}

	/**
	 * ALL_TRACKS and OFF share the plain repeat drawable, and ONE_TRACK uses the repeat-one
	 * drawable. Modes that are on are tinted primary; OFF and unknown modes are tinted secondary.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (indicator != null) {
			switch (repeatMode) {
				case ALL_TRACKS:
					// Mode is on - draw indicator in primary color
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					// Mode is on - draw indicator in primary color
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case OFF:
					// Mode is off - draw indicator in secondary color
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					// Invalid repeat mode
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and the playlist (either may be null), updates the indicator,
	 * and stores REPEAT_MODE as the enum name so that getRepeatMode prefers it on later reads.
	 */
	private void setRepeatMode(RepeatMode newMode, String status) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}

		if (playlist != null) {
			playlist.repeatMode = newMode;
		}

		updateRepeatIndicator(newMode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		if ((status != null) && (status.length() > 0)) {
			showToast(status);
		}
	}

	/**
	 * Request user confirmation.
	 *
	 * @param title
	 *            dialog message text
	 * @param listener
	 *            dialog click listener
	 * @param cancelListener
	 *            dialog cancel listener
	 */
	private void showConfirmDialog(String title, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// One listener handles both buttons, and callers tell them apart by the which argument.
		// Back or an outside touch calls cancelListener instead, so callers clear their pending
		// state there as well.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(title).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseButtons(boolean isRequestedState) {
		// Shows pause while playing and play otherwise. The requested state counts only when the
		// service holds our playlist, so when the service has a different playlist this screen
		// shows play. Both buttons are looked up once and then cached.
		boolean isPlaying = isRequestedState && isCurrentPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				// Hide start button when playing
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean cachedFileExists(String path) {
		// False when there is no cache service or the path is null or empty; otherwise the cache
		// service resolves the path and the file's existence on disk decides.
		return (cacheService != null) && (path != null) && (path.length() > 0) && new File(cacheService.getFilePath(path)).exists();
	}

	private boolean hasNewBadHtml(String responseText) {
		// True for a non-null uri that differs from the last one marked unparseable. While
		// lastBadHtml is null, any non-null uri counts as new.
		return (responseText != null) && (!responseText.equals(lastBadHtml));
	}

	/**
	 * Used when Settings.System.canWrite is false. It stores the pending request and offers the
	 * system write-settings screen for this package. onActivityResult with
	 * REQUEST_WRITE_MANAGE_WRITE_SETTINGS resumes through handleWritePermission if access was
	 * granted. Refusing or cancelling the dialog clears the pending state.
	 */
	private void requestWriteSettingsFor(int requestCode, int itemIndex) {
		permissionRequestType = requestCode;
		pendingItemIndex = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			        new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
					        switch (which) {
						        case DialogInterface.BUTTON_POSITIVE:
							        // Yes button was clicked. Go to settings to enable permission
							        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							        intent.setData(Uri.parse("package:com.mivorio.dev841869.app995612"));
							        startActivityForResult(intent, REQUEST_WRITE_MANAGE_WRITE_SETTINGS);
							        break;

						        case DialogInterface.BUTTON_NEGATIVE:
						        default:
							        // No button was clicked. Clear the pending request
							        permissionRequestType = -1;
							        pendingItemIndex = -1;
							        break;
					        }
				        }
			        }, new DialogInterface.OnCancelListener() {
				        @Override
				        public void onCancel(DialogInterface dialog) {
					        // Dialog was canceled - clear the pending request
					        permissionRequestType = -1;
					        pendingItemIndex = -1;
				        }
			        });
	}

	/**
	 * Callers assign list to the playlist field first, so the isIdentical test checks whether the
	 * service already holds this object. A service playlist that is neither that object nor the
	 * same content returns early, and list is not handed over. Otherwise list's current index is
	 * moved to the service's track, matched by item and then by uri, its playback state is copied,
	 * and the service receives list.
	 */
	private void syncPlaylistWithService(Playlist list) {
		if ((audioService != null) && (list != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepareComparison();

				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSameAs(list)) {
						// Playlists aren't the same so do nothing
						return;
					}
					else {
						// The service's own index is kept when it points at the service's current
						// item; since the contents match, the same index applies to list.
						// Otherwise the current item is searched for in list.
						int trackIndex = servicePlaylist.currentIndex();

						if ((trackIndex == -1) || (!AudioItem.areSame(
							    servicePlaylist.item(trackIndex),
							    audioService.getCurrentItem()))) {
							// Service playlist doesn't have current track - try to update
							AudioItem track = audioService.getCurrentItem();

							if (track != null) {
								trackIndex = list.indexOf(track);

								if (trackIndex == -1) {
									trackIndex = list.indexOf(track.uri);
								}
							}
							else {
								trackIndex = -1;
							}
						}
						// -1 (not found) fails isValidIndex, which leaves list's current index
						// unchanged.
						if (list.isValidIndex(trackIndex)) {
							list.setCurrentIndex(trackIndex);
						}
					}
				}
				// Copying the state lets saveListState store the real player state with the list
				// position.
				list.playerState = audioService.getPlaybackState();
			}
			// This is also reached when the service has no playlist at all, so such a service
			// receives list.
			audioService.setPlaylist(list);
			audioService.playIndex = 0;
		}
	}

	private void showToast(final String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * -1 means no swatch color. Primary then falls back to the toolbar theme's text color, or
	 * keeps its old value when that theme cannot be resolved. Secondary is primary dimmed through
	 * the same theme, or equal to primary. The parameter shadows the toolbarColor field, so
	 * assignments here leave the field alone.
	 */
	private void applyThemeColors(int toolbarColor) {
		if (toolbarColor == -1) {
			// No toolbar color - fall back to the toolbar theme's color
			int themeResId = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);

			if (themeResId != 0) {
				toolbarColor = ThemeUtils.getTextColor(ThemeUtils.themeFor(this, themeResId));
				primaryColor = toolbarColor;
			}
		}
		else {
			primaryColor = toolbarColor;
		}
		secondaryColor = primaryColor;
		int themeResId = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);

		if (themeResId != 0) {
			secondaryColor = ThemeUtils.getDimmedColor(ThemeUtils.themeFor(this, themeResId), primaryColor);
		}

		ImageView button = (ImageView) findViewById(R.id.play);

		if (button != null) {
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView labelView = (TextView) findViewById(R.id.track_title);
		if (labelView != null) {
			labelView.setTextColor(primaryColor);
		}
		labelView = (TextView) findViewById(R.id.time_current);
		if (labelView != null) {
			labelView.setTextColor(primaryColor);
		}
		button = (ImageView) findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		// Both indicators start in the secondary color; updateShuffleIndicator and
		// updateRepeatIndicator switch a mode that is on to primary.
		button = (ImageView) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		labelView = (TextView) findViewById(R.id.time_total);
		if (labelView != null) {
			labelView.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
	 * item is not live, and, for TYPE_RINGTONE only, the device has a phone radio. Each failure
	 * shows a long toast. On success, SetRingtoneService receives the item, the playlist folder
	 * and the type.
	 */
	private void startSetRingtone(int itemIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;

				item = (playlist.isValidIndex(itemIndex)) ? playlist.item(itemIndex) : null;
				if (item != null) {
					if (item.stream.isLive()) {
						Toast toast;

						toast = Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
						toast.show();
					}
					else {
						boolean hasPhone = hasPhoneRadio();

						// Notification and alarm sounds go ahead on devices without telephony;
						// only a ringtone needs a phone.
						if (hasPhone || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
							// Device has a phone or requested ringtone is not a TYPE_RINGTONE - can proceed
							Intent intent;

							intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev841869.app995612.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev841869.app995612.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev841869.app995612.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
						else {
							// Device doesn't have a phone - unable to set ringtone
							Toast toast;

							toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
							toast.show();
						}
					}
				}
				else {
					Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else {
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else {
			Toast toast;

			toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
			toast.show();
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Play the song at the specified index.
	 *
	 * @param itemIndex
	 *            song index in list
	 */
	private void playTrackAt(int itemIndex) {
		// The playlist's current index is set even when playback cannot start. The service is
		// asked to play only when the adapter has an item at that index and a service reference
		// exists; it gets our playlist first, so the index refers to the same order, shuffled or
		// not.
		if (playlist != null) {
			playlist.setCurrentIndex(itemIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(itemIndex) : null;

		if ((item != null) && (audioService != null)) {
			// Start audio service playing specified track. Use playlist directly so index is correct after shuffle, etc
			audioService.setPlaylist(playlist);
			audioService.playIndex = 0;
			audioService.setResumeOnChange(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			intent.putExtra("com.mivorio.dev841869.app995612.extra.TRACK_INDEX", itemIndex);
			startService(intent);
			// Clearing the cached title view makes updatePlaybackUi's title check fail, so it
			// rewrites the title from the service.
			trackTitleView = null;
			// If the binding is gone, the same intent is used to bind. onServiceConnected then
			// refreshes the UI, which is why updatePlaybackUi is skipped on this path.
			if (!serviceConnected) {
				// Not bound yet - bind service
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Report the event name for analytics tracking.
	 *
	 * @return event name for analytics
	 */
	private static String analyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM have labels; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int labelId;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				labelId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				labelId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				labelId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(labelId);
	}

	private void setTrackTitle(String title) {
		// statusText records the title even when the view is missing. It is saved in instance
		// state and compared with R.string.no_track by updatePlaybackUi and the broadcast
		// handlers.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Request refresh of the playlist.
	 */
	private void requestPlaylistExpand() {
		// Ask the playlist manager to expand the playlist
		Intent serviceIntent = new Intent("com.mivorio.dev841869.app995612.Audioplayer_1611630096_06519b1220.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1611630096_06519b1220_PlaylistManager.class);
		// Before starting EXPAND, a playlist built from an expander carrying the id, source, saved
		// modes and this class's name is published as the manager's current playlist. The intent
		// then passes the resource arrays for files, titles, descriptions and types and asks for a
		// save afterwards. The spinner stays until PLAYLIST_EXPANDED arrives or an ERROR_EXPANDING
		// status hides it.
		Playlist.PlaylistExpander expander;

		expander = new Playlist.PlaylistExpander(this);
		// This id matches the one onCreate uses for the locally built playlist; keep the two in
		// step.
		expander.id = "Audioplayer_1611630096_06519b1220/playlist_4";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audioplayer_1611630096_06519b1220_PlaylistManager.setCurrentPlaylist(expander.build());

		serviceIntent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1611630096_06519b1220_track_files);
		serviceIntent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1611630096_06519b1220_track_titles);
		serviceIntent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1611630096_06519b1220_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1611630096_06519b1220_track_types);
		serviceIntent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.FILENAME", CURRENT_PLAYLIST_FILENAME);
		serviceIntent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);

		showRefreshSpinner();
	}

	/**
	 * On the first call this creates the adapter, and on later calls it swaps in the current
	 * playlist; it then restores the saved scroll position. Auto-play needs both a playlist and a
	 * service: autoPlayTrack, or track 0 when resumeOnLoad is set, is played when the service is
	 * preparing, or is paused on a different playlist. Without a service the flags are kept for
	 * onServiceConnected.
	 */
	private void refreshTrackList() {
		if (trackList == null) {
			return;
		}
		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1611630096_06519b1220));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();

		// Determine whether selected track should be auto-played
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());

				if ((audioService.isPreparing()) || ((audioService.isPaused()) && (!isSame))) {
					playTrackAt(autoPlayTrack);
				}
				// autoPlayTrack is consumed even when neither condition held, so a later refresh
				// will not jump to it.
				autoPlayTrack = -1;
			}
			else {
				if (!resumeOnLoad) {
					return;
				}

				boolean isSame = playlist.isSameAs(audioService.getPlaylist());

				if ((audioService.isPreparing()) || ((audioService.isPaused()) && (!isSame))) {
					playTrackAt(0);
				}
			}
			resumeOnLoad = false;
		}
	}

	/**
	 * A named preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from the
	 * activity-private getPreferences file that holds the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev841869.app995612.AudioActivity", Context.MODE_PRIVATE);
	}

	private RepeatMode getRepeatMode() {
		// readSavedRepeatMode returns null only when no preferences object is returned, because
		// its getString default is OFF. So the playlist and service fallbacks below apply only in
		// that case.
		RepeatMode repeatMode = readSavedRepeatMode();

		if (repeatMode == null) {
			// Get repeat mode from current playlist
			repeatMode = (playlist != null) ? playlist.repeatMode : ((audioService != null) ? audioService.getRepeatMode() : RepeatMode.OFF);
		}
		return repeatMode;
	}

	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = readSavedShuffleMode();

		if (shuffleMode == null) {
			// Get shuffle mode from current playlist
			shuffleMode = (playlist != null) ? playlist.shuffleMode : ((audioService != null) ? audioService.getShuffleMode() : ShuffleMode.SEQUENTIAL);
		}
		return shuffleMode;
	}

	private RepeatMode readSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		RepeatMode savedRepeatMode = null;

		if (prefs != null) {
			// valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
			savedRepeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		return savedRepeatMode;
	}

	private ShuffleMode readSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		ShuffleMode savedShuffleMode = null;

		if (prefs != null) {
			// As with repeat mode, SEQUENTIAL is the default, and stored text that is not a
			// ShuffleMode name throws IllegalArgumentException.
			savedShuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		return savedShuffleMode;
	}

	private void restoreScrollPosition() {
		// Scroll to saved position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			// The row index saved by saveListState, or 0 when none was saved.
			int topIndex = prefs.getInt("listIndex", 0);

			// Set the scroll position
			if (layoutManager != null) {
				layoutManager.scrollToPosition(topIndex);
			}
		}
	}

	private void saveListState() {
		// Save list position and playback state
		if (layoutManager != null) {
			// The top fully visible row is stored, or 0 when no row is fully visible. For example,
			// if row 7 is half shown and row 8 is whole, 8 is saved. Nothing is stored without a
			// layout manager.
			int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (topIndex == RecyclerView.NO_POSITION) {
				// No full item was found - fall back to first item
				topIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", topIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void resetProgress() {
		// The seek bar is looked up again if onStop cleared it.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private boolean isCurrentPlaylistPlaying() {
		// Despite its name, this checks only that the service holds a playlist with the same
		// content as ours, whether it is playing, paused or stopped.
		return (audioService != null) &&
		       (playlist != null) &&
		       playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;

		// Before Android M, write-settings access comes with the manifest, so true is returned
		// without a check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// M or above - check permission. Earlier OS automatically has permission
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private boolean hasPhoneRadio() {
		TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; false is returned only for
		// PHONE_TYPE_NONE.
		return (phone == null) || (phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void startBlink() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	private static boolean isExternalStorageMounted() {
		return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	}

	private void showRefreshSpinner() {
		boolean pending;

		// Before the menu exists, the request is only recorded; onCreateOptionsMenu calls back
		// here once refreshItem is set.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			pending = false;
		}
		else {
			// Menu not created yet - show spinner once it is
			pending = true;
		}
		refreshProgressActive = pending;
	}

	private void hideRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		refreshProgressActive = false;
	}

	private void updatePlaybackUi() {
		// The seek bar is looked up on every call because onStop sets it to null. When the service
		// holds our playlist, the bar is enabled, max is set to the duration, the title and times
		// are refreshed and the poller is restarted while playing; otherwise everything resets to
		// 0:00 and no_track, blinking stops and the list is redrawn.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when none is shown yet or it reads no_track, so
					// error text or stream text that is already shown stays.
					if ((trackTitleView == null) ||
					    (statusText == null) ||
					    (statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getTrackTitle());
					}

					int currentPosition = audioService.getPosition();
					String currentTime;

					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						currentTime = TimeFormatter.format(currentPosition);
					}
					else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTime(currentTime);

					int totalDuration = audioService.getDuration();

					setTotalTime((totalDuration != -1) ? TimeFormatter.format(totalDuration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// The fromUser check keeps the poller's own setProgress calls from seeking
						// the service. The time label follows the thumb even when the service
						// holds another playlist, but a seek is sent only for ours.
						if (fromUser && (audioService != null)) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();

			// The list is redrawn so rows stop showing playing marks for a service that is not on
			// this playlist.
			RecyclerView.Adapter adapter = trackList.getAdapter();

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void savePlaylist() {
		// Tell the playlist manager to save the current playlist
		Intent serviceIntent = new Intent("com.mivorio.dev841869.app995612.Audioplayer_1611630096_06519b1220.PlaylistManager.action.SAVE", null, this, Audioplayer_1611630096_06519b1220_PlaylistManager.class);

		serviceIntent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.FILENAME", CURRENT_PLAYLIST_FILENAME);
		// The playlist is placed in the manager's static slot before the SAVE intent goes out, so
		// the slot already holds this playlist when the service runs.
		Audioplayer_1611630096_06519b1220_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void stopBlink() {
		// The time is forced visible after stopping so it is not left hidden mid-blink. Nothing
		// happens before the time view has been looked up.
		if ((blinkController != null) && (currentTimeView != null)) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onItemClick(int itemIndex) {
		// Negative indices, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (itemIndex < 0) {
			return;
		}
		playTrackAt(itemIndex);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
		// The group id encodes the action and the item id carries the track index: 6 is info, 1
		// ringtone, 2 notification sound, 3 alarm sound and 4 share. onContextItemSelected
		// switches on the group. The ringtone entry also needs a phone radio, matching the check
		// in startSetRingtone.
		if ((playlist != null) && playlist.isValidIndex(itemIndex)) {
			AudioItem item = playlist.item(itemIndex);

			if (item != null) {
				// Use title of item to identify context menu
				menu.setHeaderTitle(item.title);
				menu.add(6, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Set ringtone option (if possible)
			if (canSetRingtone && hasPhoneRadio()) {
				menu.add(1, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			// Set notification sound option
			if (canSetNotificationSound) {
				menu.add(2, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			// Set alarm ringtone option
			if (canSetAlarmSound) {
				menu.add(3, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			// Share option
			if (canShare) {
				menu.add(4, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1611630096_06519b1220_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return (themeChecker.isReachable(this, "material"));
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The pending request survives the trip to the settings screen in permissionRequestType
		// and pendingItemIndex.
		if (requestCode == REQUEST_WRITE_MANAGE_WRITE_SETTINGS) {
			// Returning from settings review after write settings request
			if (canWriteSettings()) {
				// Permission was granted and we have a pending request - handle it
				if ((permissionRequestType != -1) && (pendingItemIndex != -1)) {
					handleWritePermission(permissionRequestType, pendingItemIndex);
				}
			}
			else {
				// Permission was denied - clear any pending request
				permissionRequestType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				// Start playing current track
				if (audioService != null) {
					// Our playlist is handed to the service even if the service was on another
					// one. The current index is played, or 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.playIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = ((playlist != null) ? playlist.currentIndex() : 0);

					intent.putExtra("com.mivorio.dev841869.app995612.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev841869.app995612.extra.PLAYER_TYPE", 0);
					startService(intent);

					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				// Pause playback
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				// Stop playback
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// Skip to previous
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = trackList.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				// Skip to next
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

					startService(intent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = trackList.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggle shuffle mode
				ShuffleMode shuffleMode = getShuffleMode();

				// Toggles between SEQUENTIAL and SHUFFLE, based on the saved mode rather than the
				// playlist's own field.
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Cycle repeat mode
				RepeatMode repeatMode = getRepeatMode();

				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (repeatMode) {
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index set by onCreateTrackContextMenu. An id of -1 and unknown
		// groups go to super; every group handled here returns true, even when its conditions
		// stopped it from acting.
		int itemIndex = item.getItemId();

		if (itemIndex != -1) {
			switch (item.getGroupId()) {
				// Ringtone setting needs two grants: write-settings access first, through the
				// system screen when it is missing, then the storage permission inside
				// handleWritePermission.
				case 1:
					// Set ringtone
					if (canSetRingtone) {
						// Check permission and optionally show dialog requesting it then continue
						if (canWriteSettings()) {
							handleWritePermission(REQUEST_WRITE_RINGTONE, itemIndex);
						}
						else {
							requestWriteSettingsFor(REQUEST_WRITE_RINGTONE, itemIndex);
						}
					}
					break;

				case 2:
					// Set notification sound
					if (canSetNotificationSound) {
						// Check permission and optionally show dialog requesting it then continue
						if (canWriteSettings()) {
							handleWritePermission(REQUEST_WRITE_NOTIFICATION_SOUND, itemIndex);
						}
						else {
							requestWriteSettingsFor(REQUEST_WRITE_NOTIFICATION_SOUND, itemIndex);
						}
					}
					break;

				case 3:
					// Set alarm ringtone
					if (canSetAlarmSound) {
						// Check permission and optionally show dialog requesting it then continue
						if (canWriteSettings()) {
							handleWritePermission(REQUEST_WRITE_ALARM_SOUND, itemIndex);
						}
						else {
							requestWriteSettingsFor(REQUEST_WRITE_ALARM_SOUND, itemIndex);
						}
					}
					break;

				case 4:
					// Share
					if (canShare) {
						Intent sendIntent = null;

						if (playlist != null) {
							AudioItem itemAt = playlist.item(itemIndex);

							if (itemAt != null) {
								String description = describeTrack(itemAt);

								// An empty describeTrack result falls back to "listening to" the
								// source name.
								if (description.length() == 0) {
									// No description for item - use source name
									description = getString(R.string.listening_to, AppInfo.getSourceName(
										        this, this.sourceId));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, description);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;

				case 6:
					// Display track information
					if (playlist != null) {
						AudioItem audioItem = playlist.item(itemIndex);

						if (audioItem != null) {
							gettingTrackInfoItem = audioItem;
							// showDialog calls onPrepareDialog, which starts the fetch for
							// gettingTrackInfoItem.
							showDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
					break;

				case 11:
					// Download the track, then play it
					if (playlist != null) {
						AudioItem audioItem = playlist.item(itemIndex);

						// Builds a PendingIntent that plays this track, with the playlist id,
						// manager prefix, title and a nested PendingIntent that reloads the
						// playlist file. The cache is then asked to download the file and fire it.
						// Non-cacheable items and live streams are skipped without a message.
						if ((audioItem != null) && audioItem.isCacheable() && !audioItem.stream.isLive()) {
							int requestCode = RequestCodes.next();
							Playlist list = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.mivorio.dev841869.app995612.audio.action.PLAY", null, this, AudioService.class);

							playIntent.putExtra("com.mivorio.dev841869.app995612.extra.TRACK_INDEX", itemIndex);
							playIntent.putExtra("com.mivorio.dev841869.app995612.extra.PLAYER_TYPE", 0);
							if (list != null) {
								playIntent.putExtra("com.mivorio.dev841869.app995612.extra.PLAYLIST_ID", list.id);
							}
							playIntent.putExtra("com.mivorio.dev841869.app995612.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1611630096_06519b1220_PlaylistManager.getPrefix());
							if ((title != null) && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev841869.app995612.extra.TITLE", title);
							}

							Intent loadIntent = Audioplayer_1611630096_06519b1220_PlaylistManager.createLoadIntent(this, CURRENT_PLAYLIST_FILENAME);

							playIntent.putExtra("com.mivorio.dev841869.app995612.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

							PendingIntent serviceIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

							if (serviceIntent != null) {
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, true, serviceIntent);
								}
								else {
									// No cache service available so send intent to cache the file
									Intent cacheIntent;

									cacheIntent = new Intent("com.mivorio.dev841869.app995612.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev841869.app995612.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.mivorio.dev841869.app995612.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.mivorio.dev841869.app995612.extra.AUTOPLAY_INTENT", serviceIntent);
									startService(cacheIntent);
								}
								analyticsEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				case 12:
					// Schedule item for caching
					if (playlist != null) {
						// Queues a download without autoplay. The bound service is used when
						// present; otherwise the request goes as a DOWNLOAD intent with AUTOPLAY
						// false.
						AudioItem audioItem = playlist.item(itemIndex);

						if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.stream.isLive())) {
							if (cacheService != null) {
								cacheService.downloadFile(audioItem.uri);
							}
							else {
								// No cache service available so send intent to cache the file
								Intent cacheIntent;

								cacheIntent = new Intent("com.mivorio.dev841869.app995612.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev841869.app995612.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev841869.app995612.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					break;

				case 13:
					// Cancel caching of track
					if ((playlist != null) && (cacheService != null)) {
						AudioItem audioItem = playlist.item(itemIndex);

						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				case 14:
				case 15:
					// Play entry at position
					playTrackAt(itemIndex);
					analyticsEventName();
					getActivityTitleForAnalytics();
					break;

				case 16:
					// Pause audio playing at position
					if ((audioService != null) && (playlist != null) &&
					    playlist.isSameAs(audioService.getPlaylist()) &&
					    playlist.isPlayable(itemIndex)) {
						// The pause intent carries no index; it acts on whatever the service is
						// playing, provided the service is on our playlist and this item is
						// playable.
						audioService.playIndex = 0;
						audioService.setResumeOnChange(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

						startService(intent);
					}
					break;

				case 17:
					// Stop audio playing at position
					if ((audioService != null) && (playlist != null) &&
					    playlist.isSameAs(audioService.getPlaylist()) &&
					    playlist.isPlayable(itemIndex)) {
						audioService.playIndex = 0;
						audioService.setResumeOnChange(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

						startService(intent);
					}
					break;

				case 18:
					// Restart playback from the beginning
					if ((audioService != null) && (playlist != null)) {
						// The service seeks to 0 when it holds our playlist and the item is
						// playable. In either case, the cache's stored progress for the item is
						// reset when the cache service is bound. The list is redrawn only if one
						// of those happened.
						boolean changed = false;

						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemIndex)) {
							audioService.playIndex = 0;
							audioService.setResumeOnChange(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemProgress(playlist.uriAt(itemIndex), 0);
							}
							changed = true;
						}
						else if (cacheService != null) {
							cacheService.setItemProgress(playlist.uriAt(itemIndex), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = trackList.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19:
					// Delete cached track
					if (playlist != null) {
						AudioItem audioItem = playlist.item(itemIndex);

						if (audioItem != null) {
							// Deletes the cached copy through the bound service, or with a DELETE
							// intent when none is bound.
							if (cacheService != null) {
								cacheService.deleteCache(audioItem.uri);
							}
							else {
								// No cache service available so send intent to delete the cached file
								Intent cacheIntent;

								cacheIntent = new Intent("com.mivorio.dev841869.app995612.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev841869.app995612.extra.FROM_URI", audioItem.uri);
								startService(cacheIntent);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Binding happens in onStart, so onCreate runs with no service; auto-play waits for
		// onServiceConnected or for a later refreshTrackList.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set activity title
		setToolbarTitle(R.string.Audioplayer_1611630096_06519b1220_activity_title);

		// Inflate music controls layout
		ViewStub music_controls = (ViewStub) findViewById(R.id.music_controls);
		if (music_controls != null) {
			music_controls.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root's own id in place instead of replacing it with the
			// stub's id.
			music_controls.setInflatedId(View.NO_ID);

			View inflated_music_controls = music_controls.inflate();

			if (inflated_music_controls == null) {
				music_controls.setVisibility(View.GONE);
			}
		}

		// Configure buttons for playback controls
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		// Configure playback mode indicator buttons
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			indicator.setOnClickListener(this);
		}
		indicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			indicator.setOnClickListener(this);
		}

		// Create the track list
		trackList = (RecyclerView) findViewById(R.id.recycler);
		// Later code uses trackList without null checks, so the layout must contain R.id.recycler.
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		// Get source ID
		if (sourceId == -1) {
			sourceId = AppInfo.getAppNameId(this);
		}

		// Handle saved instance state
		boolean trackInfoPending;

		// A pending fetch (a saved GettingTrackInfo) counts like an open dialog, which switches
		// the playlist load below to a maximum age of 0.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			// Keys here must match the ones written in onSaveInstanceState, including
			// "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// Restored so that onCreateOptionsMenu redraws the spinner for an expansion still in
			// progress.
			refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}

		// Check for extras
		Intent intent = getIntent();

		if (intent != null) {
			// -1 when the extra is absent, which means no auto-play.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		resumeOnLoad = false;

		// Determine if playlist can be auto-expanded
		if (!Audioplayer_1611630096_06519b1220_PlaylistManager.isLoading(this)) {
			// Only when the manager is not already loading is a new request sent. Expandable
			// playlists are loaded through the manager, which sends results back as broadcasts;
			// other playlists are built at once from the resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1611630096_06519b1220_track_types, R.array.Audioplayer_1611630096_06519b1220_track_files);
			if (playlistExpandable) {
				// Ask the playlist manager to load the playlist, refreshing it if older than a day
				needRefreshAction = true;
				requestPlaylistLoad(((!showingTrackInfo) && (!trackInfoPending)) ? 86400000L : 0L);
			}
			else {
				// Playlist is not expandable - build it locally
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.id = "Audioplayer_1611630096_06519b1220/playlist_4";
				expander = expander.fromResources(this, R.array.Audioplayer_1611630096_06519b1220_track_files, R.array.Audioplayer_1611630096_06519b1220_track_titles, R.array.Audioplayer_1611630096_06519b1220_track_descriptions, R.array.Audioplayer_1611630096_06519b1220_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				// The playlist is built here with the saved modes, and refreshTrackList creates
				// the adapter straight away.
				playlist = expander.build();
				refreshTrackList();
			}
		}
		else {
			// While the manager is busy loading, a recreated activity keeps its restored flags;
			// only a fresh start recomputes expandability.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1611630096_06519b1220_track_types, R.array.Audioplayer_1611630096_06519b1220_track_files);
			}
			if (Audioplayer_1611630096_06519b1220_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}
		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Theme-based colors apply until onToolbarSwatchReady supplies real ones.
		applyThemeColors(-1);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		// With the managed-dialog API, onCreateDialog runs once per id and onPrepareDialog runs on
		// each showDialog. removeDialog drops the progress dialog, so the next request builds it
		// again.
		switch (id) {
			case TRACK_INFO_DIALOG: {
				android.support.v7.app.AlertDialog.Builder builder;
				LayoutInflater inflater = LayoutInflater.from(this);

				// The view is kept so that onPrepareDialog can fill its fields and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				builder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					        @Override
					        public void onClick(DialogInterface dialog, int which) {
						        showingTrackInfo = false;
					        }
				        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
					        @Override
					        public void onCancel(DialogInterface dialog) {
						        showingTrackInfo = false;
					        }
				        }).create();
				break;
			}

			case GETTING_TRACK_INFO_DIALOG: {
				// Display progress dialog while fetching track info
				ProgressDialog progressDialog;

				dialog = progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the fetch and discards the dialog so the next request
						// starts fresh.
						if (trackInfoTask != null) {
							// Stop the download
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			// Share item should be shown
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			// Remove share item from menu
			menu.removeItem(R.id.share);
		}
		// refreshItem is kept only when the refresh action is wanted, and a spinner request made
		// earlier is replayed now that the item exists.
		if (needRefreshAction) {
			// Show refresh item in action bar
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshProgressActive) {
				// Reflect spinner state
				showRefreshSpinner();
			}
		}
		else {
			// Remove refresh item
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// The fetch is cancelled and the service reference dropped; the binding itself was already
		// released in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handled starts true; cases that leave it false let super handle the item as well.
		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:
				// Save list state to get correct position later, then refresh list
				saveListState();
				requestPlaylistExpand();
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.repeat_mode_all:
				// Turn repeat all on
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				}
				else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_off:
				// Turn repeat off
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
				}
				else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				// Turn repeat single track on
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				}
				else {
					handled = false;
				}
				break;

			case R.id.share:
				// Share playing track title with whatever is available
				String description = "";

				// Uses the service's track title when a track is loaded, ignoring no_track, and
				// appends the uri for web links. Otherwise it describes our playlist's current
				// item, and finally it falls back to the source name.
				if ((audioService != null) && (audioService.hasTrack())) {
					String trackTitle = audioService.getTrackTitle();

					if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
						description = getString(R.string.listening_to, trackTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if ((currentItem != null) && currentItem.isWebLink()) {
						if (description.length() > 0) {
							description += " ";
						}
						description += currentItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.currentIndex() != -1)) {
					// Use description of current item
					description = describeTrack(playlist.getCurrentItem());
				}
				if (description.length() == 0) {
					// No description for item - use source name
					description = getString(R.string.listening_to, AppInfo.getSourceName(this, this.sourceId));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);

				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(sendIntent);
				break;

			case R.id.shuffle_mode_off:
				// Turn shuffle off
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				// Turn shuffle on
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.stop:
				// Stop playback
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(intent);
				}
				break;

			default:
				handled = false;
				break;
		}
		if (!handled) {
			handled |= super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position and player state are saved on every pause, so a refresh or restart can
		// restore them.
		saveListState();
		activityRetained = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// In the info dialog, each section (artist, album, year, stream status, description) shows
		// its heading, separator and text only when its field is non-empty; otherwise all three
		// are set to GONE. A missing title shows track_has_no_title.
		if (id == TRACK_INFO_DIALOG) {
			// Fill track info dialog fields
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView textView;

				// Title
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
					               trackInfoTitle :
					               getString(R.string.track_has_no_title);

					textView.setText(title);
				}

				// Artist
				View label = trackInfoView.findViewById(R.id.artist_heading);
				View separator = trackInfoView.findViewById(R.id.artist_line);

				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (label != null) {
						label.setVisibility(View.VISIBLE);
					}
					if (separator != null) {
						separator.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (label != null) {
						label.setVisibility(View.GONE);
					}
					if (separator != null) {
						separator.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Album
				label = trackInfoView.findViewById(R.id.album_heading);
				separator = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (label != null) {
						label.setVisibility(View.VISIBLE);
					}
					if (separator != null) {
						separator.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (label != null) {
						label.setVisibility(View.GONE);
					}
					if (separator != null) {
						separator.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Year
				label = trackInfoView.findViewById(R.id.year_heading);
				separator = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (label != null) {
						label.setVisibility(View.VISIBLE);
					}
					if (separator != null) {
						separator.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (label != null) {
						label.setVisibility(View.GONE);
					}
					if (separator != null) {
						separator.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Shoutcast info
				label = trackInfoView.findViewById(R.id.shoutcast_heading);
				separator = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (label != null) {
						label.setVisibility(View.VISIBLE);
					}
					if (separator != null) {
						separator.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (label != null) {
						label.setVisibility(View.GONE);
					}
					if (separator != null) {
						separator.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Description
				label = trackInfoView.findViewById(R.id.description_heading);
				separator = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (label != null) {
						label.setVisibility(View.VISIBLE);
					}
					if (separator != null) {
						separator.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Set scroll once dialog exists
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						// trackInfoScrollY is 0 after a new fetch and holds the saved offset after
						// recreation.
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								                @Override
								                public void run() {
									                scrollView.scrollTo(0, trackInfoScrollY);
								                }
							                });
						}
					}
				}
				else {
					if (label != null) {
						label.setVisibility(View.GONE);
					}
					if (separator != null) {
						separator.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == GETTING_TRACK_INFO_DIALOG) {
			// Fetch the track information in the background
			final AudioItem item = gettingTrackInfoItem;

			// There are three fetch paths: live streams read server status unless the uri is
			// marked bad, assets read tags from a file descriptor, and everything else reads tags
			// over HTTP. Each result path removes the progress dialog and shows the info dialog
			// through the main-thread handler.
			if (item != null) {
				if (item.stream.isLive()) {
					// A stream marked as unparseable skips the network, and the dialog shows only
					// the item's own data.
					if (hasNewBadHtml(item.uri)) {
						gettingTrackInfoItem = item;

						// Read the stream server's status
						TrackInfoHandler streamInfoHandler = new TrackInfoHandler() {
							@Override
							public void handleBadHtml() {
								// Don't query this stream again
								lastBadHtml = item.uri;
							}

							@Override
							public void handleMetadata(StreamMetadata metadata) {
								showStreamInfo(item, metadata);
							}
						};
						DownloadCallbacks task = new DownloadCallbacks(streamInfoHandler);

						trackInfoTask = task;
						task.execute(item.uri);
						return;
					}
					// Stream status can't be read - show what the item has
					showStreamInfo(item, StreamMetadata.none());
					return;
				}

				gettingTrackInfoItem = item;

				// Read the track's tags
				TrackTagHandler tagHandler = new TrackTagHandler() {
					@Override
					public void handleTags(final String title, final String artist, final String album, final String year) {
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(GETTING_TRACK_INFO_DIALOG);
									trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
									trackInfoArtist = artist;
									trackInfoAlbum = album;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(TRACK_INFO_DIALOG);
								}
							});
						}
					}
				};

				if (item.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(tagHandler);

					trackInfoTask = task;
					try {
						String uriString = item.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						// The asset path is folder/uri when the playlist has a non-empty folder;
						// for example, folder "music" and uri "a.mp3" open "music/a.mp3".
						String path = ((folder != null) && (!"".equals(folder))) ? folder + "/" + uriString : uriString;

						// openFd throws IOException when the asset cannot be opened; the catch
						// then shows the item's own title and description.
						task.execute(getAssets().openFd(path));
						return;
					}
					catch (IOException exception) {
						exception.printStackTrace();

						trackInfoTask = null;
						gettingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									// Asset couldn't be read - show what the item has
									removeDialog(GETTING_TRACK_INFO_DIALOG);
									trackInfoTitle = item.title;
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(TRACK_INFO_DIALOG);
								}
							});
						}
						return;
					}
				}

				HttpMetadataTask task = new HttpMetadataTask(tagHandler);

				trackInfoTask = task;
				task.execute(item.uri);
				return;
			}
			// With no item to fetch, only the progress dialog is removed.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Nothing to fetch
						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Mark currently selected shuffle mode
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleModeMenuItem != null) {
			SubMenu subMenu = shuffleModeMenuItem.getSubMenu();

			if (subMenu != null) {
				int id = ((getShuffleMode() == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem item = subMenu.findItem(id);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// Mark currently selected repeat mode
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);

		if (repeatModeMenuItem != null) {
			SubMenu subMenu = repeatModeMenuItem.getSubMenu();

			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				// OFF and unknown modes both mark the off entry.
				int id = R.id.repeat_mode_off;

				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				MenuItem item = subMenu.findItem(id);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 continue the pending request with the index stored earlier. A denial, or
		// the empty grantResults of a cancelled prompt, starts nothing. The pending state is
		// cleared for every code, including codes passed to super.
		switch (requestCode) {
			case REQUEST_WRITE_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// User granted permission - proceed with request
					startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_WRITE_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// User granted permission - proceed with request
					startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_WRITE_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// User granted permission - proceed with request
					startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestType = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Applies only to playlists from the manager. An EXPANDED status starts a new expansion,
		// and SAVED reloads the file with a maximum age of 24*60*60*1000 = 86,400,000 ms; other
		// statuses do nothing.
		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus loadStatus = Audioplayer_1611630096_06519b1220_PlaylistManager.readStatus(this);

			if (loadStatus == PlaylistStatus.EXPANDED) {
				// Expanded playlist is loaded - refresh it
				requestPlaylistExpand();
				return;
			}
			if (loadStatus == PlaylistStatus.SAVED) {
				requestPlaylistLoad(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		activityRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The parcelable is written only when a fetch is in progress, so restoring finds null
		// otherwise.
		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the key is absent and onCreate uses its default of 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Connect to audio service
		streamMode = PodcastPreferences.getPlayerType(this);
		// Binds only when neither connected nor pending, so repeated starts do not stack
		// connections. The cache service is bound on each start and released in onStop through
		// cacheServiceBound.
		if ((!serviceConnected) && (!bindRequested)) {
			final Intent startIntent = new Intent("com.mivorio.dev841869.app995612.audio.action.START", null, this, AudioService.class);

			bindRequested = true;
			startIntent.putExtra("com.mivorio.dev841869.app995612.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Connect to cache service
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		// onStop unregisters each receiver and sets it to null, so these null checks stop double
		// registration across start and stop cycles.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev841869.app995612.broadcast.STATE_CHANGED");

			intentFilter.addAction("com.mivorio.dev841869.app995612.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev841869.app995612.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev841869.app995612.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev841869.app995612.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev841869.app995612.SetRingtoneService.RINGTONE_SET");

			intentFilter.addAction("com.mivorio.dev841869.app995612.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev841869.app995612.Audioplayer_1611630096_06519b1220.PlaylistManager.broadcast.PLAYLIST_LOADED");

			intentFilter.addAction("com.mivorio.dev841869.app995612.Audioplayer_1611630096_06519b1220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev841869.app995612.Audioplayer_1611630096_06519b1220.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev841869.app995612.Audioplayer_1611630096_06519b1220.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev841869.app995612.Audioplayer_1611630096_06519b1220.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		if (cacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev841869.app995612.AudioCache.broadcast.STATUS_CHANGE");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
		}
		// Refreshes with whatever service reference is held now; onServiceConnected refreshes
		// again once binding completes.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The save is skipped while the manager is already saving, so requests do not overlap.
		if (playlistExpandable && (!Audioplayer_1611630096_06519b1220_PlaylistManager.isSaving(this))) {
			// Save playlist
			savePlaylist();
		}

		// Cancel any cache sync task
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind that is still pending must be released too, so unbinding depends on either flag.
		if (serviceConnected || bindRequested) {
			// Disconnect from audio service
			unbindService(audioServiceConnection);
			serviceConnected = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (cacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		if (cacheServiceBound) {
			// Disconnect from cache service
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		// The cached views are cleared so they are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int dominantColor) {
		// Set the toolbar color on the music controls (if available)
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(dominantColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.mivorio.dev841869.app995612.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev841869.app995612.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// LOADED and EXPANDED adopt the manager's static current playlist, apply the saved
			// modes, sync it with the service, and refresh the list and indicators. LOADED also
			// saves the playlist and refreshes playback UI; EXPANDED hides the spinner. NOT_LOADED
			// starts an expansion, and an ERROR whose status is ERROR_EXPANDING hides the spinner.
			String action = intent.getAction();

			if ("com.mivorio.dev841869.app995612.Audioplayer_1611630096_06519b1220.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Playlist has loaded, use it
				boolean needsSetPlaylist = ((audioService != null) &&
				                            ((audioService.getPlaylist() == null) ||
				                             audioService.getPlaylist().isSameAs(playlist)));
				// needsSetPlaylist was computed above against the previous playlist, before the
				// field is replaced. The new list goes to the service when the service had none or
				// held the same content as what was shown.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audioplayer_1611630096_06519b1220_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					// Fix up playlist - play options and current index
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);

					// Refresh current view
					refreshTrackList();
					updateModeIndicators();

					// Save playlist back to storage
					savePlaylist();

					if (needsSetPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playIndex = 0;
					}

					updatePlaybackUi();

					if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						// Track is paused so blink the time
						startBlink();
					}
				}
			}
			else if ("com.mivorio.dev841869.app995612.Audioplayer_1611630096_06519b1220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Playlist not available so request expansion
				requestPlaylistExpand();
			}
			else if ("com.mivorio.dev841869.app995612.Audioplayer_1611630096_06519b1220.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Expanded playlist ready, use it
				boolean needsSetPlaylist = ((audioService != null) &&
				                            ((audioService.getPlaylist() == null) ||
				                             audioService.getPlaylist().isSameAs(playlist)));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audioplayer_1611630096_06519b1220_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					// Fix up playlist - play options and current index
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);

					// Refresh current view
					refreshTrackList();
					updateModeIndicators();

					if (needsSetPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playIndex = 0;
					}
				}
				hideRefreshSpinner();
			}
			else if (!"com.mivorio.dev841869.app995612.Audioplayer_1611630096_06519b1220.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
			         "com.mivorio.dev841869.app995612.Audioplayer_1611630096_06519b1220.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Error loading, saving, or expanding
				String status_string = intent.getStringExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.STATUS");

				if (status_string != null) {
					// valueOf throws IllegalArgumentException for status text that is not a
					// PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(status_string);

					switch (status) {
						case ERROR_EXPANDING:
							// Stop showing spinner
							hideRefreshSpinner();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Redraw the list so that it shows the tracks' cache states
			RecyclerView.Adapter adapter = trackList.getAdapter();

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Dispatches on action: STATE_CHANGED updates buttons, blinking and title and then
			// starts a CacheSyncTask; POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED
			// sets the title; ERROR shows its message as the title. TRACK_CHANGED matches no
			// branch and does nothing.
			String action = intent.getAction();

			if (!isCurrentPlaylistPlaying()) {
				// Only track the playlist this activity shows
				return;
			}

			// Handle received local broadcast
			final String action_state_changed = "com.mivorio.dev841869.app995612.broadcast.STATE_CHANGED";
			final String now_playing_text_changed_action = "com.mivorio.dev841869.app995612.broadcast.NOW_PLAYING_TEXT_CHANGED";
			final String position_changed_action = "com.mivorio.dev841869.app995612.broadcast.POSITION_CHANGED";
			final String track_changed_action = "com.mivorio.dev841869.app995612.broadcast.TRACK_CHANGED";
			final String action_error = "com.mivorio.dev841869.app995612.broadcast.ERROR";

			if (action_state_changed.equals(action)) {
				// Playback state changed - use to set controls, etc
				final String extra_state = "com.mivorio.dev841869.app995612.extra.STATE";
				final String extra_player_type = "com.mivorio.dev841869.app995612.extra.PLAYER_TYPE";
				String state;

				state = intent.getStringExtra(extra_state);
				intent.getIntExtra(extra_player_type, 0);

				// The STATE extra must hold a PlaybackState name; valueOf throws for null or
				// unknown text.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						// Show pause control while preparing
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}

						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Paused:
						// Show play control and blink the time
						updatePlayPauseButtons(false);
						startBlink();
						break;

					case Playing:
						// Show pause control
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;

					case Stopped:
						// Show play control and reset progress
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlink();
						// When playback stops, the title is blanked unless it already reads
						// no_track.
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;

					default:
						// Do nothing
						break;
				}

				RecyclerView.Adapter adapter = trackList.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				// Bring the tracks' cache states in line with the new playback state
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Audioplayer_1611630096_06519b1220.this;
				cacheSyncTask.execute();
			}
			else if (position_changed_action.equals(action)) {
				// Track position changed - use to update progress seek bar and time
				if (seekBar != null) {
					final String extra_seek_position = "com.mivorio.dev841869.app995612.extra.SEEK_POSITION";
					int position = intent.getIntExtra(extra_seek_position, 0);

					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if (now_playing_text_changed_action.equals(action)) {
				// Now playing text changed - use to update status text
				final String extra_now_playing_text = "com.mivorio.dev841869.app995612.extra.NOW_PLAYING_TEXT";
				String text = intent.getStringExtra(extra_now_playing_text);

				// Empty text shows no_track. While the service is stopped, new text is blanked
				// unless no_track is already shown.
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				}
				else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
					// Ignore title change when stopped
					if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if (!track_changed_action.equals(action) && action_error.equals(action)) {
				// Playback error - display error message for user
				final String extra_error_message = "com.mivorio.dev841869.app995612.extra.ERROR_MESSAGE";
				String errorMessage;

				errorMessage = intent.getStringExtra(extra_error_message);
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Brings the cache state of the playlist's tracks in line with the cached files and playback.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The activity must be set before execute, because doInBackground reads its playlist and
		 * services.
		 */
		Audioplayer_1611630096_06519b1220 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Runs on a background thread and returns whether any cache entry changed. With an
			// audio service, the current item is also marked PLAYING, STREAMING or PAUSED, and
			// other PLAYING or STREAMING items become STOPPED. Without one, only the cached flag
			// is matched against files on disk. Cancelling stops the loop between items.
			Playlist list = activity.playlist;
			boolean changed = false;

			if ((list != null) && (activity.cacheService != null)) {
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service holds another playlist, items are compared against
					// AudioItem.empty() rather than the service's current item.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();

					changed = false;
					for (int index = 0; (index < count) && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.item(index);

						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameItem(currentItem);

							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								// The cached flag is cleared when caching is disabled or the file
								// is gone. A DOWNLOADED item that is not yet flagged becomes
								// cached if its file exists and caching is on; otherwise it goes
								// back to NONE.
								if (cacheItem.cached) {
									if (!(cacheEnabled && activity.cachedFileExists(cacheItem.filePath))) {
										activity.cacheService.setCached(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
									if (cacheEnabled && activity.cachedFileExists(cacheItem.filePath)) {
										activity.cacheService.setCached(uri, true);
									}
									else {
										activity.cacheService.setState(uri, CacheItem.State.NONE);
									}
									changed = true;
								}

								CacheItem.State state = cacheItem.state;

								// QUEUED items are downloaded when auto-download is on, except
								// non-cacheable items and live streams.
								if (autoDownload && (state == CacheItem.State.QUEUED)) {
									if (audioItem.isCacheable() && !audioItem.stream.isLive()) {
										activity.cacheService.downloadFile(audioItem.uri);
									}
								}
								else if (((state == CacheItem.State.PLAYING) || (state == CacheItem.State.STREAMING)) && (!samePlaylist || !isCurrent)) {
									activity.cacheService.setState(uri, CacheItem.State.STOPPED);
									changed = true;
								}
							}
							if (samePlaylist && isCurrent) {
								AudioCacheService service;
								CacheItem.State newState;

								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.cacheService;
										newState = CacheItem.State.STREAMING;
									}
									else {
										service = activity.cacheService;
										newState = CacheItem.State.PLAYING;
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										// A current item that is neither playing nor paused keeps
										// its state, and changed is not set for it.
										continue;
									}
									service = activity.cacheService;
									newState = CacheItem.State.PAUSED;
								}
								service.setState(uri, newState);
								changed = true;
							}
						}
					}
				}
				else {
					int count = activity.playlist.size();

					changed = false;
					for (int index = 0; (index < count) && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.item(index);

						if (audioItem != null) {
							String uri = audioItem.uri;

							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								if (cacheItem.cached) {
									// Items whose cached file is still present with caching on,
									// and items not in the DOWNLOADED state, are skipped without
									// counting as a change.
									if (cacheEnabled && activity.cachedFileExists(cacheItem.filePath)) {
										continue;
									}
									activity.cacheService.setCached(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.State.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.cachedFileExists(cacheItem.filePath)) {
										activity.cacheService.setCached(uri, true);
									}
									else {
										activity.cacheService.setState(uri, CacheItem.State.NONE);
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
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the main thread and redraws the list only when the task was not cancelled
			// and something changed.
			Boolean changed = (Boolean) result;

			if (!isCancelled() && changed && (activity.trackList != null)) {
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
