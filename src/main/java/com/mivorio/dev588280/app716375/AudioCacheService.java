/*
 * Keeps an in-memory audio cache map and exposes it through the CacheStore methods, each of which
 * delegates to the map and falls back to an empty answer once onDestroy has dropped it. Downloads,
 * saves and loads are handed to the FileDownloader, AudioCacheSaver and AudioCacheLoader services
 * with startService. Their results come back as broadcasts to three inner receivers registered in
 * onCreate, which update the cache and send AudioCache.* broadcasts of their own. savingFileName
 * and loadingFileName name the save and load in flight and filter out replies for other files. A
 * non-empty pendingFileName is loaded once a save ends, and onDestroy saves the map to the file
 * that was last loaded.
 */
package com.mivorio.dev588280.app716375;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev588280.app716375.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;

/**
 * <p>This service provides methods for downloading audio (or any other types of) files to cache and
 * loading/saving them.</p>
 * 
 * <p>The class includes processing and broadcasting download statuses, as well as saving them into
 * a file and loading them from one.</p>
 * 
 * <p>The class implements {@link CacheStore} interface.</p>
 * 
 * @see AudioCacheMap
 */
public class AudioCacheService extends Service implements CacheStore {

    private final Handler handler = new Handler();

    /**
     * Set only when a LOADED reply matches the running load, and onDestroy saves to it. If nothing
     * was ever loaded it stays empty, and saveCache ignores empty names, so nothing is saved.
     */
    String loadedFileName = "";
    /**
     * A non-empty value is loaded as soon as the running save is saved, cancelled or fails. It is
     * cleared when a load for that name starts or completes, so the same file is not loaded twice.
     */
    String pendingFileName = "";

    // State
	private boolean isLoading;
	/**
	 * Null until onCreate registers the loader receiver, then empty while idle. Replies carrying
	 * any other name are dropped, and loadCache skips a request for the name already loading.
	 */
	private String loadingFileName;
	private boolean isSaving;
	private String savingFileName;
	/**
	 * Replaced wholesale by the map in a LOADED reply and set to null in onDestroy, which is why
	 * every delegating method checks it for null.
	 */
	CacheStore cache = new AudioCacheMap();
	/**
	 * Kept on the service rather than on the map, so it survives the map being swapped by a load;
	 * it is called after each status broadcast.
	 */
	private CacheStore.StatusListener statusListener;
	
	/* ==================================================================================================================================================================*/

	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// All three saver outcomes follow the same steps: only a reply for the file being
			// saved counts, the outcome is rebroadcast, the saving state is cleared, and only then
			// does any pending load start.
			if ("com.mivorio.dev588280.app716375.AudioCacheSaver.broadcast.SAVED".equals(action)) {

				String filename = intent.getStringExtra("com.mivorio.dev588280.app716375.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastSaved(filename);
					isSaving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("com.mivorio.dev588280.app716375.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev588280.app716375.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastCancelled(filename);
					isSaving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("com.mivorio.dev588280.app716375.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev588280.app716375.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					// The loader and saver error replies carry no message, so the message-less
					// ERROR broadcast with an empty FILE extra is sent.
					broadcastError();
					isSaving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}
	
	private AudioCacheSaverReceiver saverReceiver;
	
	/* ==================================================================================================================================================================*/

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev588280.app716375.AudioCacheLoader.broadcast.LOADED".equals(action)) {

				String filename = intent.getStringExtra("com.mivorio.dev588280.app716375.extra.FILENAME");
				// A late reply for a load that was since replaced by another name fails this check
				// and is dropped, leaving the current cache untouched.
				if (filename != null && filename.equals(loadingFileName)) {
					loadedFileName = filename;
					// The loaded map replaces the cache object, so the status listener attached in
					// onCreate goes with the old object and has to be attached again below.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev588280.app716375.extra.AUDIO_CACHE");
					
					if (filename.equals(pendingFileName)) {
						pendingFileName = "";
					}

					// Same forwarding as in onCreate: the change is broadcast first, then passed
					// to the outside listener.
					cache.setStatusListener(new CacheStore.StatusListener() {
						
						@Override
						public void onStatusChanged(String fromUri, CacheStatus newStatus) {
							
							broadcastStatusChange(fromUri, newStatus);

							if (statusListener != null) {
								statusListener.onStatusChanged(fromUri, newStatus);
							}
						}
					});
					
					// Sent after the cache has been swapped, so a receiver that queries the
					// service on LOADED sees the new data.
					broadcastLoaded(filename);
					isLoading = false;
					loadingFileName = "";
				}
			}
			else if ("com.mivorio.dev588280.app716375.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev588280.app716375.extra.FILENAME");
				// A cancelled or failed load leaves the current cache and loadedFileName as they
				// were.
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					isLoading = false;
					loadingFileName = "";
				}
			}
			else if ("com.mivorio.dev588280.app716375.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev588280.app716375.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastError();
					isLoading = false;
					loadingFileName = "";
				}
			}
		}
	}
	
	private AudioCacheLoaderReceiver loaderReceiver;
	
	/* ==================================================================================================================================================================*/

	/**
	 * This receiver is processing FileDownloader service's statuses.
	 * On successfull completion DOWNLOADED broadcast is fired.
	 * 
	 * @see FileDownloader
	 * @see CacheStatus
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev588280.app716375.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

				String fromUri = intent.getStringExtra("com.mivorio.dev588280.app716375.extra.FROM_URI");
				// Downloader replies for URIs that are null, empty or not in the cache are
				// ignored, so a download for an item removed by a reload has no effect.
				if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
					String filePath = intent.getStringExtra("com.mivorio.dev588280.app716375.extra.TO_PATH");
					cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
					broadcastDownloading(fromUri, filePath);
				}
			}

			if ("com.mivorio.dev588280.app716375.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				
				String fromUri = intent.getStringExtra("com.mivorio.dev588280.app716375.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {	
					String filePath = intent.getStringExtra("com.mivorio.dev588280.app716375.extra.TO_PATH");
					
					// Completed is set before the status, so any listener that setStatus notifies
					// about DOWNLOADED already finds the item marked completed.
					cache.setCompleted(fromUri, true);
					cache.setStatus(fromUri, CacheStatus.DOWNLOADED);

					// The autoplay flag travels from download() through FileDownloader and back
					// here, then on to the DOWNLOADED broadcast.
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev588280.app716375.extra.AUTOPLAY", false);

					broadcastDownloaded(fromUri, filePath, autoplay);
				}
			} 
			else if ("com.mivorio.dev588280.app716375.FileDownloader.broadcast.CANCELLED".equals(action)) {
				
				String fromUri = intent.getStringExtra("com.mivorio.dev588280.app716375.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {

					// A cancel only changes the status; any outside notice comes from the status
					// listener.
					cache.setStatus(fromUri, CacheStatus.CANCELLED);
				}
			} 
			else if ("com.mivorio.dev588280.app716375.FileDownloader.broadcast.ERROR".equals(action)) {

				String fromUri = intent.getStringExtra("com.mivorio.dev588280.app716375.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {

					cache.setStatus(fromUri, CacheStatus.ERROR);
					
					String errorMessage = intent.getStringExtra("com.mivorio.dev588280.app716375.extra.ERROR_MESSAGE");
					// A non-empty message is sent under ERROR_MESSAGE; a null or empty one falls
					// back to the message-less form.
					if (errorMessage != null && errorMessage.length() > 0) {
						broadcastError(errorMessage);
					}
					else {
						broadcastError();
					}
				}
			}
		}
	}
	
	private FileDownloaderReceiver downloaderReceiver;
	
	/* ==================================================================================================================================================================*/

	@Override
	public final boolean hasItem(String fromUri) {
		// After onDestroy the cache is null, so reads return false, NONE, an empty string or
		// CacheItem.empty(), and the setters below do nothing.
		return cache != null ? cache.hasItem(fromUri) : false;
	}

	@Override
	public final boolean isCached(String fromUri) {
		return cache != null ? cache.isCached(fromUri) : false;
	}
	
	@Override
	public final CacheStatus getStatus(String fromUri) {
		return cache != null ? cache.getStatus(fromUri) : CacheStatus.NONE;
	}
	
	@Override
	public final String getFilePath(String fromUri) {
		return cache != null ? cache.getFilePath(fromUri) : "";
	}
	
	@Override
	public final String getFileName(String fromUri) {
		return cache != null ? cache.getFileName(fromUri) : "";
	}
	
	@Override
	public final String createFileName(String fromUri) {
		return cache != null ? cache.createFileName(fromUri) : "";
	}
	
	@Override
	public final String getCacheDirectory() {
		return cache != null ? cache.getCacheDirectory() : "";
	}
	
	@Override
	public final void setStatus(String fromUri, CacheStatus status) {
		if (cache != null) {
			cache.setStatus(fromUri, status);
		}
	}

	@Override
	public final void setProgress(String fromUri, int progress) {
		if (cache != null) {
			cache.setProgress(fromUri, progress);
		}
	}
	
	@Override
	public final void setProgressWithStatus(String fromUri, int progress, CacheStatus status) {
		if (cache != null) {
			cache.setProgressWithStatus(fromUri, progress, status);
		}
	}

	@Override
	public final void setFilePath(String fromUri, String filePath) {
		if (cache != null) {
			cache.setFilePath(fromUri, filePath);
		}
	}
	
	@Override
	public final void setCompleted(String fromUri, boolean completed) {
		if (cache != null) {
			cache.setCompleted(fromUri, completed);
		}
	}
	
	@Override
	public final CacheItem getItem(String fromUri) {
		return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
	}
	
	@Override
	public final void setStatusListener(StatusListener listener) {
		this.statusListener = listener;
	}
	
	/* ==================================================================================================================================================================*/

	final void broadcastStatusChange(String fromUri, CacheStatus status) {
		
		// The status goes out as the enum's name() string, e.g. "DOWNLOADED", under STATUS, with
		// the URI under FILE.
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev588280.app716375.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.mivorio.dev588280.app716375.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev588280.app716375.extra.FILE", fromUri);
		
		sendBroadcast(intent);
	}
	
	final void broadcastError() {

		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev588280.app716375.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.mivorio.dev588280.app716375.extra.FILE", "");
		
		sendBroadcast(intent);
	}
	
	/**
	 * Download file from network url and put it to cache
	 * 
	 * @param fromUri url of a audio resource to download 
	 * @param overwrite flag indicating whether we should re-download the file
	 * @param autoplay flag indicating whether track should start playing right after download
	 * @return true if the file is already in cache or the download was started
	 */
	public boolean download(String fromUri, boolean overwrite, boolean autoplay) {
		
		boolean result = false;

		if (cache!= null && fromUri != null && fromUri.length() > 0) {
			
			// The cache-hit path runs only when overwrite is false, the item is cached and its
			// file still exists. The item then becomes READY and ALREADY_IN_CACHE is sent instead
			// of a download. If the file has gone, the method falls through to a fresh download.
			if (!overwrite && cache.isCached(fromUri)) {
				String filePath = cache.getFilePath(fromUri);
				if (new File(filePath).exists()) {
					cache.setStatus(fromUri, CacheStatus.READY);
					broadcastAlreadyInCache(fromUri, filePath, autoplay);
					result = true;
				}
			}
			
			// Examples: cached with its file present gives true with no network needed; overwrite
			// true and online gives QUEUED and a started download; cached but file missing while
			// offline gives false with the status unchanged.
			if (!result && NetworkChecker.isNetworkAvailable()) {
				
				cache.setStatus(fromUri, CacheStatus.QUEUED);
				
				File cacheDir = new File(cache.getCacheDirectory());
				// The result of mkdirs is not checked; if the directory cannot be made, that only
				// shows once the downloader writes the file.
				cacheDir.mkdirs();
				
				// The target path is made and stored on the item before the intent is built;
				// TO_PATH then reads it back from the cache.
				String filePath = cache.createFileName(fromUri);
				cache.setFilePath(fromUri, filePath);
					
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.mivorio.dev588280.app716375.extra.FROM_URI", fromUri);
				intent.putExtra("com.mivorio.dev588280.app716375.extra.TO_PATH", cache.getFilePath(fromUri));
				intent.putExtra("com.mivorio.dev588280.app716375.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.mivorio.dev588280.app716375.extra.AUTOPLAY", autoplay);
				intent.putExtra("com.mivorio.dev588280.app716375.extra.OVERWRITE", false);
					
				// text/html is passed as the single unacceptable MIME type for FileDownloader to
				// apply to the response.
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.mivorio.dev588280.app716375.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
					
				startService(intent);
				// True here means the download was started, not finished; the outcome arrives
				// later through FileDownloaderReceiver.
				result = true;
			}
		}		

		return result;
	}

	/**
	 * Save cache into file
	 * 
	 * @param filename The name of a file to save content to.  
	 */
	final void saveCache(String filename) {
		if (filename != null && filename.length() > 0 && cache != null) {
			// A second save to the name already being saved is skipped until its reply clears
			// savingFileName. A save to a different name starts anyway and takes over
			// savingFileName, so the first save's reply is then ignored.
			if (!filename.equals(savingFileName)) {	
				Intent intent = new Intent(this, AudioCacheSaver.class);
				// The cast requires the cache to be an AudioCacheMap, which is what this class
				// creates and what a LOADED reply provides.
				intent.putExtra("com.mivorio.dev588280.app716375.extra.AUDIO_CACHE", (AudioCacheMap) cache);
				intent.putExtra("com.mivorio.dev588280.app716375.extra.FILENAME", filename);
				
				// The state is set before the saver starts, so its reply can match savingFileName.
				isSaving = true;
				savingFileName = filename;
				
				startService(intent);
			}
		}
	}

	/**
	 * Load cache from the file
	 * 
	 * @param filename The name of a file to load content from.  
	 */
	final void loadCache(String filename) {
		if (filename != null && filename.length() > 0 && cache != null) {
			// Repeats the save guard: a load for the name already loading is skipped, and a load
			// for another name takes over loadingFileName.
			if (!filename.equals(loadingFileName)) {	
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev588280.app716375.extra.FILENAME", filename);
				
				isLoading = true;
				loadingFileName = filename;
				
				startService(intent);

				// Starting a load for the pending name fulfils it, so the next save reply will not
				// start the same load again.
				if (filename.equals(pendingFileName)) {
					pendingFileName = "";
				}
			}
		}
	}
	
	/**
	 * Delete a file from the cache
	 * 
	 * @param fromUri url of audio resource to delete
	 */
	public boolean deleteItem(final String fromUri) {
		
		// Returns true whenever the item is cached, even if the file is already gone or the delete
		// is still running; the delete's outcome arrives through the callback.
		boolean result = false;

		if (cache != null && fromUri != null && fromUri.length() > 0) {
			if (cache.isCached(fromUri)) {		
				final String filePath = cache.getFilePath(fromUri);
				if (filePath != null && filePath.length() > 0) {
					// An existing file is deleted by FileDeleter and handled in the callback. A
					// missing file is reset here straight away, with no DELETED broadcast beyond
					// what the status listener sends.
					if (new File(filePath).exists()) {
						FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
							
							@Override
							public void onDeleted(boolean success) {
								
								// A successful delete turns the item back to READY with completed
								// false, so a later download fetches it again. The service's own
								// setters do nothing once onDestroy has dropped the cache.
								if (success) {
									setCompleted(fromUri, false);	
									setStatus(fromUri, CacheStatus.READY);
									broadcastDeleted(fromUri, filePath);
								}
								else {
									// The message is taken from a string resource formatted with
									// the file path, and the URI is sent under FILE.
									String errorMessage = getString(R.string.unable_to_delete_file, filePath);
									broadcastError(errorMessage, fromUri);
								}
							}
						});
						
						fileDeleter.execute(filePath);
					}
					else {
						cache.setCompleted(fromUri, false);	
						cache.setStatus(fromUri, CacheStatus.READY);
					}
				}
				
				result = true;
			}
		}

		return result;
	}

	final void broadcastCancelled(String filename) {

		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev588280.app716375.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev588280.app716375.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	/**
	 * This method checks for the intent action and fires actual job
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each action maps to one method. SET_ITEM and any unknown action do nothing, and START
		// only makes sure the service is running, which runs onCreate on a first start.
		String action = intent.getAction();

		if (action.equals("com.mivorio.dev588280.app716375.AudioCache.action.START")) {
			// do nothing
		}				
		else if (action.equals("com.mivorio.dev588280.app716375.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev588280.app716375.extra.FILENAME");
			// A missing or empty FILENAME falls back to the default cache file name; LOAD_CACHE
			// below does the same, so a save and a load with no name use the same file.
			if (filename == null || filename.length() == 0) {
				filename = "com.mivorio.dev588280.app716375_cache.dat";
			}
			
			saveCache(filename);
		}
		else if (action.equals("com.mivorio.dev588280.app716375.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev588280.app716375.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				filename = "com.mivorio.dev588280.app716375_cache.dat";
			}
			
			loadCache(filename);
		}
		else if (action.equals("com.mivorio.dev588280.app716375.AudioCache.action.SET_ITEM")) {
			// not handled
		}
		else if (action.equals("com.mivorio.dev588280.app716375.AudioCache.action.DOWNLOAD")) {
			download(
					intent.getStringExtra("com.mivorio.dev588280.app716375.extra.FROM_URI"), 
					intent.getBooleanExtra("com.mivorio.dev588280.app716375.extra.OVERWRITE", false), 
					intent.getBooleanExtra("com.mivorio.dev588280.app716375.extra.AUTOPLAY", false)
					);
		}
		else if (action.equals("com.mivorio.dev588280.app716375.AudioCache.action.DELETE")) {
			deleteItem(intent.getStringExtra("com.mivorio.dev588280.app716375.extra.FROM_URI"));
		}

		// START_NOT_STICKY tells the system not to recreate the service after killing it unless
		// new start intents are pending.
		return START_NOT_STICKY;
	}

	/**
	 * This method is called when service is just created.<br/>
	 * It's a good place to setup initial values, start broadcast receivers, etc.
	 */
	@Override
	public void onCreate() {
		
		// The map is replaced if it is null or the AudioCacheMap.EMPTY instance, so status changes
		// and writes go into a map of this service's own.
		if (cache == null) {
			cache = new AudioCacheMap();
		}
		
		if (cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		
		// Each status change on the map is broadcast and then passed to the outside listener; a
		// LOADED reply attaches an identical listener to its new map.
		cache.setStatusListener(new StatusListener() {
			
			@Override
			public void onStatusChanged(String fromUri, CacheStatus newStatus) {
				
				broadcastStatusChange(fromUri, newStatus);
				
				if (statusListener != null) {
					statusListener.onStatusChanged(fromUri, newStatus);
				}
			}
		});

		// listen for FileDownloader broadcasts
		if (downloaderReceiver == null) {			
			// Each receiver is registered only while its field is null, and onDestroy nulls the
			// fields after unregistering, so registrations are not doubled.
			IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev588280.app716375.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.mivorio.dev588280.app716375.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.mivorio.dev588280.app716375.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.mivorio.dev588280.app716375.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, downloaderFilter);
			}
		}

		// listen for AudioCacheSaver broadcasts
		if (saverReceiver == null) {			
			IntentFilter saverFilter = new IntentFilter("com.mivorio.dev588280.app716375.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.mivorio.dev588280.app716375.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.mivorio.dev588280.app716375.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, saverFilter);
				
				// Saving and loading state is reset together with registration, since replies from
				// before this instance cannot match anything here.
				isSaving = false;
				savingFileName = "";
			}
		}
		
		// listen for AudioCacheLoader broadcasts
		if (loaderReceiver == null) {			
			IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev588280.app716375.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.mivorio.dev588280.app716375.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.mivorio.dev588280.app716375.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, loaderFilter);
	
				isLoading = false;
				loadingFileName = "";
			}
		}
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From Android 13 the not-exported flag limits delivery to broadcasts from this app, and
		// apps that target Android 14 must give an export flag when registering for such
		// broadcasts.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * This method is called right before service is destroyed.<br/>
	 * It's a good place to kill broadcast receivers and do all sorts of cleanups.
	 */
	@Override
	public void onDestroy() {
		
		// stop listening for FileDownloader broadcasts
		if (downloaderReceiver != null) {
			// The receivers are unregistered before the final save, so the saver's reply to that
			// save is not handled by this instance.
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		// stop listening for AudioCacheSaver broadcasts
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			
			isSaving = false;
			savingFileName = "";
		}
		
		// stop listening for AudioCacheLoader broadcasts
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			
			isLoading = false;
			loadingFileName = "";
		}
		
		// save current cache
		saveCache(loadedFileName);
		
		if (cache != null) {
			// The listener is detached so later status changes on the map do not broadcast through
			// a destroyed service.
			cache.setStatusListener(null);
		}

		cache = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients get the service itself through the binder and call its public methods
		// directly.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	final void broadcastSaved(String filename) {

		String action = "com.mivorio.dev588280.app716375.AudioCache.broadcast.SAVED";
		
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev588280.app716375.extra.FILENAME", filename);

		sendBroadcast(intent);
	}
	
	final void broadcastLoaded(String filename) {

		String action = "com.mivorio.dev588280.app716375.AudioCache.broadcast.LOADED";
		
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev588280.app716375.extra.FILENAME", filename);

		sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String filePath) {

		String action = "com.mivorio.dev588280.app716375.AudioCache.broadcast.DELETED";
		
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.mivorio.dev588280.app716375.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev588280.app716375.extra.TO_PATH", filePath);

		sendBroadcast(intent);
	}

	/**
	 * Carries the same extras as the DOWNLOADED broadcast, so receivers can handle a cache hit and
	 * a finished download the same way, autoplay included.
	 */
	final void broadcastAlreadyInCache(String fromUri, String filePath, boolean autoplay) {

		String action = "com.mivorio.dev588280.app716375.AudioCache.broadcast.ALREADY_IN_CACHE";
		
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.mivorio.dev588280.app716375.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev588280.app716375.extra.TO_PATH", filePath);
		intent.putExtra("com.mivorio.dev588280.app716375.extra.AUTOPLAY", autoplay);

		sendBroadcast(intent);
	}

	final void broadcastDownloading(String fromUri, String filePath) {

		String action = "com.mivorio.dev588280.app716375.AudioCache.broadcast.DOWNLOADING";
		
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.mivorio.dev588280.app716375.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev588280.app716375.extra.TO_PATH", filePath);

		sendBroadcast(intent);
	}
	
	final void broadcastDownloaded(String fromUri, String filePath, boolean autoplay) {

		String action = "com.mivorio.dev588280.app716375.AudioCache.broadcast.DOWNLOADED";
		
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.mivorio.dev588280.app716375.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev588280.app716375.extra.TO_PATH", filePath);
		intent.putExtra("com.mivorio.dev588280.app716375.extra.AUTOPLAY", autoplay);
		
		sendBroadcast(intent);
	}

	/**
	 * Used for downloader errors; it carries only the message, with no FILE extra.
	 */
	final void broadcastError(String errorMessage) {

		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev588280.app716375.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.mivorio.dev588280.app716375.extra.ERROR_MESSAGE", errorMessage);
		
		sendBroadcast(intent);
	}
	
	/**
	 * Used for failed deletes; the URI under FILE tells receivers which item the message is about.
	 */
	final void broadcastError(String errorMessage, String fromUri) {

		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev588280.app716375.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.mivorio.dev588280.app716375.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.mivorio.dev588280.app716375.extra.FILE", fromUri);
		
		sendBroadcast(intent);
	}
}
