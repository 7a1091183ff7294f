/*
 * Background IntentService that runs playlist jobs one at a time on its worker thread. It loads a
 * cached playlist file under an age limit, expands the current playlist with string arrays from
 * resources, and saves a playlist to a private file. Results pass between jobs through the static
 * currentPlaylist, which a load or an expansion replaces and a save reads. Each step records a
 * PlaylistStatus both in the instance and in shared preferences, where the static isLoading,
 * isSaving and isExpanding helpers read it, and reports the outcome with broadcasts carrying the
 * filename or the playlist key. A CANCEL intent is handled in onStartCommand, so it takes effect
 * while an earlier job is still running.
 */
package com.mivorio.dev588280.app716375;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads playlists from the cache, expands them and saves them back,
 * reporting the progress through broadcasts and a stored status.
 */
public class Audio233982_PlaylistManager extends IntentService {

    /**
     * Actions handled by onHandleIntent, except CANCEL, which is acted on in onStartCommand.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev588280.app716375.Audio233982.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = "com.mivorio.dev588280.app716375.Audio233982.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev588280.app716375.Audio233982.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev588280.app716375.Audio233982.PlaylistManager.action.SAVE";
    
    /**
     * Result broadcasts are all sent with CATEGORY_DEFAULT; receivers learn the outcome from the
     * action and its extras.
     */
    private static final String BROADCAST_ERROR = "com.mivorio.dev588280.app716375.Audio233982.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev588280.app716375.Audio233982.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev588280.app716375.Audio233982.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev588280.app716375.Audio233982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev588280.app716375.Audio233982.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev588280.app716375.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev588280.app716375.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev588280.app716375.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev588280.app716375.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev588280.app716375.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Optional age limit for a load; it defaults to one day (86400000 ms) when absent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev588280.app716375.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev588280.app716375.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev588280.app716375.PlaylistManager.extra.STATUS"; 
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev588280.app716375.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Preferences file and key that hold the name of the last status, so other components can read
     * the state without binding to the service.
     */
    private static final String PREFS_NAME = "com.mivorio.dev588280.app716375.Audio233982.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    
    /**
     * Set on the main thread by a CANCEL intent and read by the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Shared across jobs and with callers through the static accessors; load and expand replace
     * it, and save reads it.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept so that onStartCommand and onDestroy can cancel a read, write or expansion that is
     * running.
     */
    private volatile Playlist.Expander playlistExpander;
    private volatile Playlist.FileHandler playlistLoader;

    public Audio233982_PlaylistManager() {
            super("Audio233982_PlaylistManager");
    }

    /*
     * returns the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * read playlist from cache.
     * @param filename = name of file to read
     * @param maxAge = maximum age of the file in milliseconds
     *                    (like if you want a file only one hour old, put 1*60*60*1000L)
     * @return playlist, or null if it could not be loaded or is too old
     */
    private Playlist loadPlaylist (String filename, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.FileHandler();
            if (playlistLoader != null) {
            try {
                    // The time is taken before the read, so the age check measures savedAt against
                    // the start of the load.
                    long now = System.currentTimeMillis();

                // FileNotFoundException is caught apart from other IOExceptions so that a missing
                // file records NOT_FOUND rather than ERROR_LOADING.
                playlistLoader.read(this, filename);

                    if (playlistLoader.isCancelled() || playlistLoader.state == Playlist.FileHandler.State.FAILED) {
                        playlist = null;
                        // A cancelled read is reported by the caller; a failed one is an error.
                        if (playlistLoader.state == Playlist.FileHandler.State.FAILED)
                            updateStatus(PlaylistStatus.ERROR_LOADING);
                    } else {
        
                        /*
                         * check if it is current enough
                         */
                        long dura = now - playlistLoader.savedAt;
                        // A maxAge of 0 or less disables the check, and a savedAt in the future
                        // (negative age) counts as stale; e.g. maxAge 3600000 for a file saved two
                        // hours ago gives dura 7200000, so STALE and a null result.
                        if ((maxAge > 0) && ((dura < 0) || (dura > maxAge))) {
                    
                            /* playlist is too old */
                            updateStatus(PlaylistStatus.STALE);
                        } else {
                            // This is the only path that builds a playlist, and it records FRESH.
                            playlist = new Playlist(playlistLoader, this);
                            updateStatus(PlaylistStatus.FRESH);
                        }
                    }
            } catch (FileNotFoundException e) {
                    updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                    ex.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Falls back to UNKNOWN when no status is stored; Enum.valueOf throws IllegalArgumentException
     * for a stored name that matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper appContext) {
        PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS)) {
				statusValue = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return statusValue;
    }
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to an app-private file, replacing any file of that name, then broadcasts
     * PLAYLIST_SAVED; a null playlist, a null or empty filename or an IOException ends in
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist (Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
        	updateStatus(PlaylistStatus.SAVING);
	        playlistLoader = new Playlist.FileHandler(playlist);
	        try {
	            if (playlistLoader != null) {
	                    playlistLoader.state = Playlist.FileHandler.State.WRITING;
	                    DataOutputStream dos = null;
	                try {
	                    dos = new DataOutputStream (new BufferedOutputStream (openFileOutput (filename, MODE_PRIVATE)));
                        playlistLoader.write(dos);
	                            playlistLoader.state = Playlist.FileHandler.State.DONE;
	                } catch (IOException e) {
	                        playlistLoader.state = Playlist.FileHandler.State.FAILED;
	                        // Rethrown so the outer catch handles it once the finally block has
	                        // closed the stream.
	                        throw e;
	                } finally {
	                    if (dos != null) {
	                        // flush has its own try so that close still runs if flush throws.
	                        try {
	                            dos.flush();
	                        } finally {
	                            dos.close();
	                        }
                        	}
	                    }
	                updateStatus(PlaylistStatus.SAVED);
	                Intent broadcast = new Intent();
	                broadcast.setAction(Audio233982_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
	                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                broadcast.putExtra(Audio233982_PlaylistManager.EXTRA_FILENAME, filename);
	                sendBroadcast(broadcast);
	            }
	            // Success returns here; only a rejected or failed save reaches the error steps
	            // below.
	            return;
	        } catch (IOException ex) {
	            ex.printStackTrace ();
	        }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
 
    /**
     * The field supplies the status extra of broadcasts, and the preference serves other
     * components; commit writes synchronously, so readers see the new value once this returns.
     */
    private void updateStatus(PlaylistStatus status) {
    	this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
	        	editor.putString(PREFS_STATUS, status.name());
	        	editor.commit();
        	}
        }
    }
    
    /**
     * Sends the current status name, so updateStatus must run first to give the reason; filename
     * and playlist key are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent broadcast = new Intent();
    	broadcast.setAction(Audio233982_PlaylistManager.BROADCAST_ERROR);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra(Audio233982_PlaylistManager.EXTRA_STATUS, status.name());
    	if (filename != null) broadcast.putExtra(Audio233982_PlaylistManager.EXTRA_FILENAME, filename);
    	if (playlistId != null) broadcast.putExtra(Audio233982_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
    	sendBroadcast(broadcast);
    }
    
    /**
     * Read from preferences, so it reflects the last recorded status even after the service has
     * stopped.
     */
    static boolean isExpanding(ContextWrapper appContext) {
    	PlaylistStatus status = readStatus(appContext);
    	return status == PlaylistStatus.EXPANDING; 
    }
    
    static boolean isLoading(ContextWrapper appContext) {
    	PlaylistStatus status = readStatus(appContext);
    	// EXPANDING counts as both loading and saving, so isLoading and isSaving are both true
    	// during an expansion.
    	return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING); 
    }
    
    static boolean isSaving(ContextWrapper appContext) {
    	PlaylistStatus status = readStatus(appContext);
    	return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING); 
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // While the status is SAVING the handler is left alone; otherwise a read or write still
        // marked in progress is flagged CANCELLED.
        if (status != PlaylistStatus.SAVING) {
	        if (playlistLoader != null) {
	            if ((playlistLoader.state == Playlist.FileHandler.State.READING)
	                    || (playlistLoader.state == Playlist.FileHandler.State.WRITING)) {
	                            playlistLoader.state = Playlist.FileHandler.State.CANCELLED;
	            }
	        }
        }
        if (playlistExpander != null) {
        	// A pending or running expansion is aborted when the service is destroyed.
        	if ((playlistExpander.phase == Playlist.Expander.Phase.PENDING) || (playlistExpander.phase == Playlist.Expander.Phase.RUNNING)) {
	        	playlistExpander.abort();
        	}
        }
        super.onDestroy();
    }
    
   @Override
   protected void onHandleIntent (Intent intent) {
       // Runs on the IntentService worker thread, one intent at a time, in the order received.
       if (intent != null) {
           final String action = intent.getAction();
           if (ACTION_LOAD.equals(action)) {
           		updateStatus(PlaylistStatus.LOADING);
               String filename = intent.getStringExtra(EXTRA_FILENAME);
               // Without the extra, a file older than one day (86400000 ms) is treated as stale.
               long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
               if ((filename == null) || "".equals(filename)) {
               		updateStatus(PlaylistStatus.ERROR_LOADING);
               		broadcastError(filename, null);
               } else {
                  Playlist playlist = loadPlaylist(filename, maxAge);
                  // Cancellation is checked after the load, so a cancelled job reports
                  // CANCELLED_LOADING instead of the status that loadPlaylist left.
                  if (this.cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isAborted())) {
                  	updateStatus(PlaylistStatus.CANCELLED_LOADING);
                  	broadcastError(filename, null);
                  } else {
	                  if (playlist != null) {
		                  if (playlist != null) {
			                  Intent playlistLoaded = new Intent();
			                  playlistLoaded.setAction(Audio233982_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			                  playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
			                  // The loaded playlist becomes the input for later EXPAND and SAVE
			                  // jobs.
			                  currentPlaylist = playlist;
			                  playlistLoaded.putExtra(Audio233982_PlaylistManager.EXTRA_FILENAME, filename);
	                          sendBroadcast(playlistLoaded);
		                  }
	                  } else {
					          // A null playlist here means NOT_FOUND, STALE or ERROR_LOADING; the
					          // status extra tells receivers which.
					          Intent playlistNotLoaded = new Intent();
					          playlistNotLoaded.setAction(Audio233982_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					          playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					          playlistNotLoaded.putExtra(Audio233982_PlaylistManager.EXTRA_STATUS, status.name());
					          playlistNotLoaded.putExtra(Audio233982_PlaylistManager.EXTRA_FILENAME, filename);
	                          sendBroadcast(playlistNotLoaded);
	                  }
                  }
              }
              
           } else if (ACTION_EXPAND.equals(action)) { 
               
           		updateStatus(PlaylistStatus.EXPANDING);
           		
                /*
                 * input playlist comes from currentPlaylist,
                 * the string arrays for the expansion come from resources
                 */
           	   Playlist playlist = null;
               // Expansion works on the playlist left by an earlier load or expansion; without one
               // it ends in ERROR_EXPANDING.
               Playlist sourcePlaylist = currentPlaylist;
               if (sourcePlaylist != null) {
            	   String playlistId = sourcePlaylist.key;
                   Resources res = null;
                   int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                   int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                   int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                   int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                   String filename = intent.getStringExtra(EXTRA_FILENAME);
                   // Saving after expansion needs EXTRA_SAVE_AFTER_EXPANDING true and a filename
                   // that is given and not empty.
                   boolean savePlaylist = filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               	   // A cancel that has already arrived skips the expansion and reports the source
               	   // playlist key.
               	   if (this.cancelled) {
                   	updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                   	broadcastError(null, sourcePlaylist.key);
                   } else if (sourcePlaylist != null) {
                       res = getResources();
		                  if (res != null) {
		                      // The expander starts from the source's key and items; the title,
		                      // image URL, author and description are copied onto it before expand
		                      // runs.
		                      playlistExpander = new Playlist.Expander(sourcePlaylist.key, sourcePlaylist.items);
		                      if (playlistExpander != null) {
		                          String[] files = res.getStringArray(filesResId);
		                          String[] titles = res.getStringArray(titlesResId);
		                          String[] descriptions = res.getStringArray(descriptionsResId);
		                          String[] types = res.getStringArray(typesResId);
		                          playlistExpander.title = sourcePlaylist.title;
		                          playlistExpander.imageUrl = sourcePlaylist.imageUrl;
		                          playlistExpander.author = sourcePlaylist.author;
		                          playlistExpander.description = sourcePlaylist.description;
		                          playlist = playlistExpander.expand(files, titles, descriptions, types).getResult();
		                      }
		                  }
                   }
                   // Abort is checked before the result, so an expansion aborted partway reports
                   // CANCELLED_EXPANDING whatever getResult returned.
                   if ((playlistExpander != null) && playlistExpander.isAborted()) {
                   	updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                   	broadcastError(null, playlistId);
                   } else if (playlist != null) {
                       updateStatus(PlaylistStatus.EXPANDED);
	                   if (playlist != null) {
		                   Intent playlistExpanded = new Intent();
		                   playlistExpanded.setAction(Audio233982_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		                   playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
			               // The expanded playlist replaces the source before the broadcast; a
			               // save, if requested, follows and sends its own broadcast.
			               currentPlaylist = playlist;
			               playlistExpanded.putExtra(Audio233982_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.key);
			               sendBroadcast(playlistExpanded);
	                   }
                       if (savePlaylist) {
                    	   savePlaylist(playlist, filename);
                       }
                   } else if (!this.cancelled) {
                   		updateStatus(PlaylistStatus.ERROR_EXPANDING);
                   		broadcastError(null, playlistId);
                   }
               } else {
               		updateStatus(PlaylistStatus.ERROR_EXPANDING);
               		broadcastError(null, null);
               }
           } else if (ACTION_SAVE.equals(action)) {
           		// savePlaylist sets SAVING again and then ends in SAVED or ERROR_SAVING.
           		updateStatus(PlaylistStatus.SAVING);
               String filename = intent.getStringExtra(EXTRA_FILENAME);
               // Saves whatever currentPlaylist holds; when it is null the save reports
               // ERROR_SAVING.
               savePlaylist(Audio233982_PlaylistManager.currentPlaylist, filename);
           } else { 
				if (ACTION_CANCEL.equals(action)) {
					// cancelling is handled in onStartCommand()
				}
           }
       }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
       // Runs on the main thread before the intent is queued, so CANCEL reaches a job that is
       // running on the worker thread.
       if (intent != null) { 
           final String action = intent.getAction();
           if (ACTION_CANCEL.equals(action)) {
            	   // Later checks in the running job see this flag and report cancellation instead
            	   // of a result.
            	   this.cancelled = true;
            	   if (playlistLoader != null) {
            		   playlistLoader.state = Playlist.FileHandler.State.CANCELLED;
            	   }
            	   if (playlistExpander != null) {
            		   playlistExpander.abort();
            	   }
            	   // stopSelf leads to onDestroy, which also aborts a pending or running
            	   // expansion.
            	   this.stopSelf();

           }
       }
       // The superclass still queues the intent, CANCEL included, and onHandleIntent does nothing
       // with it.
       return super.onStartCommand(intent, flags, startId);
   }

}
