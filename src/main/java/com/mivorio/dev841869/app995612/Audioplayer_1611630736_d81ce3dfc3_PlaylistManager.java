/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step writes a PlaylistStatus to both a
 * volatile field and shared preferences, so other components can query progress through the static
 * readers without a service instance. The static current playlist is shared state: a successful
 * load or expand sets it, and later EXPAND and SAVE requests read it, so one must come before the
 * other. CANCEL is handled in onStartCommand on the main thread. There it marks the loader and
 * expander cancelled, and onHandleIntent checks those flags once the blocking work returns.
 */
package com.mivorio.dev841869.app995612;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1611630736_d81ce3dfc3_PlaylistManager extends IntentService {
	
	// Status.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // Set when cancel intent received.
    private volatile boolean cancelled;
    
    // Reference to an intent broadcast manager used for local broadcasts.
    private LocalBroadcastManager broadcastManager;
    
    // Stores the currently loaded, edited, expanding or saving playlist.
    private static Playlist currentPlaylist;
    
    // Stores a reference to the PlaylistLoader so it can be cancelled if needed.
    private volatile Playlist.PlaylistLoader storage;
    
    // Stores a reference to the PlaylistExpander so it can be cancelled if needed.
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The simple class name goes to IntentService, which uses it to name the worker thread.
     */
    public Audioplayer_1611630736_d81ce3dfc3_PlaylistManager() {
        super(Audioplayer_1611630736_d81ce3dfc3_PlaylistManager.class.getSimpleName());
    }
    
    /**
     * Max age 0 makes loadPlaylist accept the stored playlist whatever its timestamp. Without this
     * extra, onHandleIntent would fall back to a one-day limit.
     */
    static final Intent createLoadIntent(final Context context, String filename) {
        final Intent intent = new Intent("com.mivorio.dev841869.app995612.Audioplayer_1611630736_d81ce3dfc3.PlaylistManager.action.LOAD", null, context,
        		Audioplayer_1611630736_d81ce3dfc3_PlaylistManager.class);
        
        intent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns a playlist only when the loader finished uncancelled and unfailed and the age check
     * passed. Otherwise it returns null and leaves status as STALE, NOT_FOUND or ERROR_LOADING.
     * After a cancel or failure, status is left unchanged, still LOADING from onHandleIntent.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
    	// The loader is kept in the field before load starts, so onStartCommand and onDestroy can
    	// mark it cancelled while load blocks.
    	storage = new Playlist.PlaylistLoader();
    	
    	Playlist playlist = null;
    	
        if(storage != null) {
	    	try {
	    		final long startTime = System.currentTimeMillis();
	    		
	    		storage.load(this, filename);
	    		
	    		if(!storage.isCancelled() && !storage.hasFailed()) {
	    			// Age is measured from when loading began. For example, a start of 10,000 and
	    			// a stored timestamp of 4,000 give 6,000 ms, which passes only if maxAge is at
	    			// least 6,000. A negative age (timestamp after start) is rejected unless
	    			// maxAge is 0 or less.
	    			final long playlistAge = startTime - storage.timestamp;
	    			
	    			if(maxAge <= 0 || (playlistAge >= 0 && playlistAge <= maxAge)) {
	    				playlist = storage.getPlaylist(this);
	    				
	    				setStatus(PlaylistStatus.FRESH);
	    				
	    				// AudioService hears of the playlist before onHandleIntent sends the
	    				// loaded broadcast.
	    				AudioService.onPlaylistLoaded(playlist);
	    			} else {
	    				setStatus(PlaylistStatus.STALE);
	    			}
	    		}
			} catch (final FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to get its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
    	}
        
        return playlist;
    }
    
    /**
     * Reads shared preferences on each call and returns UNKNOWN when no status has been written.
     * The stored string must match a PlaylistStatus constant name for valueOf to succeed.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	final SharedPreferences prefs = context.getSharedPreferences(
    			"com.mivorio.dev841869.app995612.Audioplayer_1611630736_d81ce3dfc3.PlaylistManager", Context.MODE_PRIVATE);
    	
    	if(prefs != null && prefs.contains("STATUS")) {
    		final String statusName = prefs.getString("STATUS",
    				PlaylistStatus.UNKNOWN.name());
    		
    		status = PlaylistStatus.valueOf(statusName);
    	}
    	
    	return status;
    }
    
    /**
     * The action and broadcast names in this class start with this string. The extra keys use the
     * shorter package-level prefix instead.
     */
    public static String getPrefix() {
    	return "com.mivorio.dev841869.app995612.Audioplayer_1611630736_d81ce3dfc3.PlaylistManager.";
    }
    
    /**
     * The field is static so the playlist outlives a service instance, which IntentService stops
     * once its queue is empty.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast.
     * Success gives SAVED followed by PLAYLIST_SAVED. An IOException from the loader also ends as
     * ERROR_SAVING.
     */
    private void savePlaylist(final Playlist playlist,
    		final String filename) {
    	
    	PlaylistStatus status = PlaylistStatus.SAVED;
    	
    	if(playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		// Wraps the playlist in a loader held in the field, so a CANCEL can reach the save in
    		// progress.
    		storage = new Playlist.PlaylistLoader(playlist);
    		
	    	if(storage != null) {
	    		try {
	    			storage.save(this, filename);
	    			
	    			setStatus(status);
	    			broadcastSaved(filename);
	    		} catch(final IOException e) {
	    			e.printStackTrace();
	    			
	    			status = PlaylistStatus.ERROR_SAVING;
	    		}
	    	} else {
	    		return;
	    	}
    	} else {
    		status = PlaylistStatus.ERROR_SAVING;
    	}

    	// Both failure paths, bad arguments and a failed write, meet here, so the error status and
    	// broadcast are produced in one place.
    	if(status == PlaylistStatus.ERROR_SAVING) {
    		setStatus(status);
    		broadcastError(filename, null);
    	}
    }
    
    /**
     * The field and the stored copy are updated together, so the static readers in other
     * components agree with broadcasts built from the field.
     */
    private void setStatus(final PlaylistStatus status) {
    	this.status = status;
    	saveStatus("STATUS", status);
    }
    
    private void saveStatus(final String key, final PlaylistStatus status) {
    	final SharedPreferences prefs = getSharedPreferences(
    			"com.mivorio.dev841869.app995612.Audioplayer_1611630736_d81ce3dfc3.PlaylistManager", Context.MODE_PRIVATE);
    	
    	if(prefs != null) {
    		final SharedPreferences.Editor editor = prefs.edit();
    		
    		if(editor != null) {
    			editor.putString(key, status.name());
    			// commit writes synchronously, so the status is persisted before any broadcast
    			// that follows.
    			editor.commit();
    		}
    	}
    }
    
    private void broadcastSaved(final String filename) {
		final Intent savedIntent = new Intent();
		savedIntent.setAction("com.mivorio.dev841869.app995612.Audioplayer_1611630736_d81ce3dfc3.PlaylistManager.broadcast.PLAYLIST_SAVED");
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(savedIntent);
    }
    
    /**
     * The STATUS extra is read from the field, so callers must call setStatus before this.
     * Filename and id are added only when non-null.
     */
    private void broadcastError(final String filename,
    		final String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev841869.app995612.Audioplayer_1611630736_d81ce3dfc3.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.STATUS", status.name());
		
		if(filename != null) errorIntent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null) errorIntent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		broadcastManager.sendBroadcast(errorIntent);
    }
    
    /**
     * Null until a load or expand succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static boolean isExpanding(final ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Like the other two readers, this reads persisted status, so it reflects the service's state
     * even from another component.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
    	
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
    	
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();

    	// onCreate runs before any onHandleIntent, so the broadcast helpers can rely on this
    	// manager being set.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// Stop any load or save still in progress, unless a save was requested.
    	if(status != PlaylistStatus.SAVING
    			&& storage != null
    			&& (storage.isLoading() || storage.isSaving())) {
    		storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	}
    	
    	// An expander that is waiting or running is stopped so its work does not outlive the
    	// service.
    	if(expander != null && (expander.isPending() || expander.isExpanding())) {
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Intents that are null or carry an unknown action are ignored without a status change.
        if(intent != null) {
            final String action = intent.getAction();
            
            if("com.mivorio.dev841869.app995612.Audioplayer_1611630736_d81ce3dfc3.PlaylistManager.action.LOAD".equals(action)) {
            	// LOADING is stored before any work starts, so readers such as
            	// isLoadingOrExpanding see it for the whole load.
            	setStatus(PlaylistStatus.LOADING);
            	
            	final String filename = intent.getStringExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.FILENAME");
            	
            	// Defaults to one day.
            	final long maxAge = intent.getLongExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.MAX_AGE_MILLISECS",
            			DateUtils.DAY_IN_MILLIS);

            	// A null or empty filename skips loading and reports ERROR_LOADING. A null
            	// filename is then left out of the error broadcast.
            	if(filename != null && !"".equals(filename)) {
            		final Playlist playlist = loadPlaylist(filename, maxAge);
	            	
	            	// If these are set, the service is shutting down now anyway.
	            	if(cancelled
	            			|| (storage != null && storage.isCancelled())
	            			|| (expander != null && expander.isCancelled())) {
	            		
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(filename, null);
	            	} else if(playlist != null) {
	            		final Intent loadedIntent = new Intent();
	            		loadedIntent.setAction("com.mivorio.dev841869.app995612.Audioplayer_1611630736_d81ce3dfc3.PlaylistManager.broadcast.PLAYLIST_LOADED");
	            		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            		// The current playlist is set before the broadcast, so receivers calling
	            		// getCurrentPlaylist get the new one.
	            		Audioplayer_1611630736_d81ce3dfc3_PlaylistManager.setCurrentPlaylist(playlist);
	            		loadedIntent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.FILENAME", filename);
	            		loadedIntent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	            		broadcastManager.sendBroadcast(loadedIntent);
	            	} else {
	            		// The STATUS extra holds why loading gave null: STALE, NOT_FOUND,
	            		// ERROR_LOADING, or LOADING when the loader failed without an exception.
	            		final Intent notLoadedIntent = new Intent();
	            		notLoadedIntent.setAction("com.mivorio.dev841869.app995612.Audioplayer_1611630736_d81ce3dfc3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	            		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            		notLoadedIntent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.STATUS", status.name());
	            		notLoadedIntent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.FILENAME", filename);
	            		broadcastManager.sendBroadcast(notLoadedIntent);
	            	}
            	} else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
        	} else if("com.mivorio.dev841869.app995612.Audioplayer_1611630736_d81ce3dfc3.PlaylistManager.action.EXPAND".equals(action)) {
        		// Expansion builds a new playlist from four resource string arrays and the current
        		// playlist's id, name and defaults.
        		setStatus(PlaylistStatus.EXPANDING);
        		
        		final Playlist playlist = Audioplayer_1611630736_d81ce3dfc3_PlaylistManager.currentPlaylist;
        		final String playlistId;
        		
        		if(playlist != null) {
        			playlistId = playlist.id;
        			
	        		// Each missing extra defaults to 0, which is no valid resource id, so callers
	        		// must supply all four.
	        		final int filesResId = intent.getIntExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.FILES_RES_ID", 0);
	        		final int titlesResId = intent.getIntExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.TITLES_RES_ID", 0);
	        		final int descriptionsResId = intent.getIntExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	        		final int trackTypesResId = intent.getIntExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					Playlist expandedPlaylist = null;
					
	        		if(cancelled) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlist.id);
	        			return;
	        		} else if(playlist != null) {
						final Resources resources = getResources();
						
						if(resources != null) {
							// The expander is kept in the field so onStartCommand and onDestroy
							// can cancel it mid-expand.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							
							if(expander != null) {
				        		final String[] files = resources.getStringArray(filesResId);
				        		final String[] titles = resources.getStringArray(titlesResId);
				        		final String[] descriptions = resources.getStringArray(descriptionsResId);
				        		final String[] trackTypes = resources.getStringArray(trackTypesResId);
				        		
				        		// Carry the playlist's defaults over to the expanded tracks.
				        		expander.defaultArtist = playlist.defaultArtist;
				        		expander.defaultYear = playlist.defaultYear;
				        		expander.defaultAlbum = playlist.defaultAlbum;
				        		expander.defaultArtwork = playlist.defaultArtwork;
				        		
								// The four arrays are passed to the expander together, and its
								// result is built into a separate Playlist that replaces the
								// current one only on success.
								expandedPlaylist = expander.expand(files, titles, descriptions,
										trackTypes).build();
							}
						}
	        		}
					
		    		final String expandedFilename = intent.getStringExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.FILENAME");
		    		// A null filename passes this test. For example, a null filename with the flag
		    		// true still calls savePlaylist, which then reports ERROR_SAVING.
		    		final boolean saveAfterExpanding = !"".equals(expandedFilename)
		    				&& intent.getBooleanExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
	        		// If these are set, the service is shutting down now anyway.
	            	if(expander != null && expander.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistId);
	            	} else if(expandedPlaylist != null) {
	            		// Order on success: status EXPANDED, then AudioService is told, then the
	            		// current playlist is replaced and the broadcast sent. Saving comes last,
	            		// so its SAVING and SAVED statuses follow EXPANDED.
	            		setStatus(PlaylistStatus.EXPANDED);
	            		AudioService.onPlaylistExpanded(expandedPlaylist);
	            		
	            		final Intent expandedIntent = new Intent();
	            		expandedIntent.setAction("com.mivorio.dev841869.app995612.Audioplayer_1611630736_d81ce3dfc3.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	            		expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            		Audioplayer_1611630736_d81ce3dfc3_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
	            		expandedIntent.putExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
	            		broadcastManager.sendBroadcast(expandedIntent);
	            		
	            		if(saveAfterExpanding) savePlaylist(expandedPlaylist, expandedFilename);
	            	} else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
	            	}
        		} else {
        			// Without a current playlist there is neither id nor filename to report, so
        			// the error broadcast carries only the status.
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        		    broadcastError(null, null);
        		}
            } else if("com.mivorio.dev841869.app995612.Audioplayer_1611630736_d81ce3dfc3.PlaylistManager.action.SAVE".equals(action)) {
        		// Saves whatever playlist is current when this intent is reached, not when it was
        		// sent. savePlaylist sets SAVING again itself.
        		setStatus(PlaylistStatus.SAVING);
        		
        		final Playlist playlist = Audioplayer_1611630736_d81ce3dfc3_PlaylistManager.currentPlaylist;
        		final String filename = intent.getStringExtra("com.mivorio.dev841869.app995612.PlaylistManager.extra.FILENAME");
        		
        		savePlaylist(playlist, filename);
            } else if("com.mivorio.dev841869.app995612.Audioplayer_1611630736_d81ce3dfc3.PlaylistManager.action.CANCEL".equals(action)) {
            	// Not currently being used.
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
    	// onStartCommand runs on the main thread before the intent joins the worker queue, so
    	// CANCEL takes effect at once instead of waiting behind the running request.
    	if(intent != null && "com.mivorio.dev841869.app995612.Audioplayer_1611630736_d81ce3dfc3.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
    		// Only set the field - it will be tested from within onHandleIntent indirectly
    		// after cancel has been set and the service stops.
    		cancelled = true;

        	if(storage != null) {
        		// Stop loading or saving if needed.
        		storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        	}
        	
        	if(expander != null) {
        		// Stop expanding if needed.
        		expander.cancel();
        	}
        	
        	// stopSelf leads to onDestroy, which also cancels the expander. The CANCEL intent is
        	// still passed to super below and queued, and its branch in onHandleIntent does
        	// nothing.
        	stopSelf();
        }
    	
    	return super.onStartCommand(intent, flags, startId);
    }
}
