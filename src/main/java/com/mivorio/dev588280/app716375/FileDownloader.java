/*
 * Downloads one URI to a file for each queued intent on the IntentService worker thread, and
 * reports each stage (downloading, progress, downloaded, cancelled, error) as a broadcast that
 * carries the source URI. onStartCommand runs on the main thread before an intent is queued. There
 * a cancel intent sets cancelled and flags the current DownloadProgressListener as finished, and
 * onProgress hands that flag back to the transfer. download() resolves the target file, holds a
 * Wi-Fi lock while it fetches, and rejects denied content types. It returns the file, or null
 * after an I/O error it has already broadcast.
 */
package com.mivorio.dev588280.app716375;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	/**
	 * Written on the worker thread in onHandleIntent and read on the main thread in
	 * onStartCommand, so it must be volatile.
	 */
	private volatile String fromUri;
	/**
	 * Set from onStartCommand or onDestroy while a download runs, and read once download() has
	 * returned.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced with a new listener at the start of each download so that the main thread can flag
	 * the running transfer.
	 */
	volatile DownloadProgressListener listener;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was acted on in onStartCommand; queued here, it is no download.
		if (Constants.ACTION_CANCEL.equals(intent.getAction()))
			return;
		fromUri = intent.getStringExtra(FileDownloader.Constants.EXTRA_FROM_URI);
		String toPath = intent.getStringExtra(FileDownloader.Constants.EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(FileDownloader.Constants.EXTRA_ACCEPT_HEADER);
		ArrayList<String> deniedMimeTypes = intent.getStringArrayListExtra(FileDownloader.Constants.EXTRA_UNACCEPTABLE_MIME_TYPES);
		// An absent extra counts as permission to overwrite.
		boolean overwrite = intent.getBooleanExtra(FileDownloader.Constants.EXTRA_OVERWRITE, true);

		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters));
			return;
		}

		File downloaded = download(fromUri, toPath, acceptHeader, deniedMimeTypes, overwrite);

		// A cancel takes precedence even when download() returned a file, so the caller never gets
		// both a cancelled and a downloaded broadcast.
		if (cancelled) {
			broadcastCancelled(fromUri);
		} else {
			// Here null comes only from an IOException, which download() has already broadcast as
			// an error, so nothing more is sent.
			if (downloaded != null) {
				boolean autoplay = intent.getBooleanExtra(FileDownloader.Constants.EXTRA_AUTOPLAY, false);
				broadcastDownloaded(fromUri, downloaded.getAbsolutePath(), autoplay);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals(Constants.ACTION_CANCEL)) {
				String cancelUri = intent.getStringExtra(FileDownloader.Constants.EXTRA_FROM_URI);
				// A cancel with no URI stops whatever is running. An empty URI matches nothing.
				// Otherwise the URI must equal the one being fetched: a cancel for "a" while
				// fromUri is "a" stops it, and one for "b" does not.
				if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri))) {
					cancelled = true;
					if (listener != null)
						listener.finished = true;
					broadcastCancelled(fromUri);
					// stopSelf() without a start id stops the service even if other intents are
					// still queued.
					stopSelf();
				}
			}
		}
		// Cancel intents also reach super, which queues them for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Makes the next onProgress of a running transfer return true, so it can stop when the
		// service is torn down.
		cancelled = true;
		if (listener != null)
			listener.finished = true;
		super.onDestroy();
	}

	/**
	 * Broadcasts download progress so the UI can update, and tells the downloader whether to stop.
	 */
	private final class DownloadProgressListener implements HttpUtils.ProgressCallback {
		/**
		 * Set from the main thread and read on the worker thread inside onProgress.
		 */
		volatile boolean finished;
		/**
		 * Sums every addBytes call: addBytes(1000) then addBytes(500) reports 1500 as the total in
		 * each later progress broadcast.
		 */
		private long totalBytes;
		private String fromUri;

		DownloadProgressListener(String fromUri) {
			this.fromUri = fromUri;
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			// After finished is set, no more progress is broadcast, and the returned true tells
			// the transfer to stop.
			if (finished == false) {
				broadcastProgress(fromUri, progressBytes, totalBytes);
			}
			return finished;
		}

		@Override
		public final void addBytes(long totalBytes) {
			this.totalBytes += totalBytes;
		}
	}

	private File download(String fromUri, String toPath, String acceptHeader, Collection<String> deniedMimeTypes, boolean overwrite) {
		File output = null;
		if (fromUri == null || toPath == null) {
			return null;
		}
		output = new File(toPath);
		// For a directory the name is guessed from the URI alone: a URI ending in song.mp3 saved
		// into /d gives /d/song.mp3. The IllegalArgumentException is not caught below and leaves
		// onHandleIntent.
		if (output.isDirectory()) {
			String guessedFileName = URLUtil.guessFileName(fromUri, null, null);
			if (guessedFileName == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

			output = new File(output, guessedFileName);
		}
		// With overwrite off and the file already present, nothing is fetched and the existing
		// file is returned, so the caller reports it as downloaded.
		if (overwrite || !output.exists()) {
			WifiManager wm = ((WifiManager) getSystemService(Context.WIFI_SERVICE));
			// Not reference counted, so one release frees the lock. If acquire is unsupported, the
			// failure is logged and the download goes ahead without the lock.
			WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
			try {
				if (wl != null) {
					wl.setReferenceCounted(false);
					try {
						wl.acquire();
					} catch (UnsupportedOperationException uoe) {
						uoe.printStackTrace();
					}
				}

				String toAbsolutePath = output.getAbsolutePath();
				broadcastDownloading(fromUri, toAbsolutePath);
				listener = new DownloadProgressListener(fromUri);
				// The local copy keeps this transfer bound to its own listener even if the field
				// is replaced later.
				DownloadProgressListener progressListener = listener;
				if (fromUri == null) {
					throw new IllegalArgumentException("spec cannot be null");
				}
				HttpURLConnection connection = HttpUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
				// A null connection skips the transfer and falls through to return output.
				if (connection != null) {
					if (deniedMimeTypes != null && HttpUtils.hasUnacceptableContentType(connection, deniedMimeTypes)) {
						// FileNotFoundException is an IOException, so the catch below broadcasts
						// this message as the error.
						throw new FileNotFoundException("Unacceptable content-type.");
					}
					HttpUtils.download(connection, output, progressListener);
				}
			} catch (IOException e) {
				e.printStackTrace();
				broadcastError(fromUri, e.getMessage());
				return null;
			} finally {
				// The finally block releases the lock on every path, including the early return
				// and runtime exceptions.
				if (wl != null && wl.isHeld()) {
					wl.release();
				}
			}
		}

		return output;
	}

	/**
	 * Each broadcast helper sends an unordered broadcast in the default category, keyed by
	 * fromUri, with extras specific to its stage.
	 */
	private void broadcastCancelled(String fromUri) {
		Intent cancelledIntent = new Intent();
		cancelledIntent.setAction(Constants.BROADCAST_CANCELLED);
		cancelledIntent.putExtra(FileDownloader.Constants.EXTRA_FROM_URI, fromUri);
		cancelledIntent.addCategory(Constants.BROADCAST_CATEGORY);
		sendBroadcast(cancelledIntent);
	}

	private void broadcastError(String fromUri, String errorMessage) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(Constants.BROADCAST_ERROR);
		errorIntent.addCategory(Constants.BROADCAST_CATEGORY);
		errorIntent.putExtra(FileDownloader.Constants.EXTRA_FROM_URI, fromUri);
		errorIntent.putExtra(FileDownloader.Constants.EXTRA_ERROR_MESSAGE, errorMessage);
		sendBroadcast(errorIntent);
	}

	private void broadcastDownloading(String fromUri, String toPath) {
		Intent startingIntent = new Intent();
		startingIntent.setAction(Constants.BROADCAST_DOWNLOADING);
		startingIntent.addCategory(Constants.BROADCAST_CATEGORY);
		startingIntent.putExtra(FileDownloader.Constants.EXTRA_FROM_URI, fromUri);
		startingIntent.putExtra(FileDownloader.Constants.EXTRA_TO_PATH, toPath);
		sendBroadcast(startingIntent);
	}

	/**
	 * Both byte counts are sent as long extras, and totalBytes is whatever addBytes has summed so
	 * far.
	 */
	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes) {
		Intent progressIntent = new Intent();
		progressIntent.setAction(Constants.BROADCAST_PROGRESS);
		progressIntent.addCategory(Constants.BROADCAST_CATEGORY);
		progressIntent.putExtra(FileDownloader.Constants.EXTRA_FROM_URI, fromUri);
		progressIntent.putExtra(FileDownloader.Constants.EXTRA_PROGRESS_BYTES, progressBytes);
		progressIntent.putExtra(FileDownloader.Constants.EXTRA_TOTAL_BYTES, totalBytes);
		sendBroadcast(progressIntent);
	}

	private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
		Intent completionIntent = new Intent();
		completionIntent.setAction(Constants.BROADCAST_DOWNLOADED);
		completionIntent.addCategory(Constants.BROADCAST_CATEGORY);
		completionIntent.putExtra(FileDownloader.Constants.EXTRA_FROM_URI, fromUri);
		completionIntent.putExtra(FileDownloader.Constants.EXTRA_TO_PATH, toPath);
		completionIntent.putExtra(FileDownloader.Constants.EXTRA_AUTOPLAY, autoplay);
		sendBroadcast(completionIntent);
	}

	/**
	 * Action, extra and broadcast keys shared by senders of start intents and by receivers of the
	 * broadcasts.
	 */
	static final class Constants {
		private Constants() {
		}

		static final String ACTION_CANCEL = "com.mivorio.dev588280.app716375.FileDownloader.action.CANCEL";
		static final String EXTRA_FROM_URI = "com.mivorio.dev588280.app716375.extra.FROM_URI";
		static final String EXTRA_TO_PATH = "com.mivorio.dev588280.app716375.extra.TO_PATH";
		static final String EXTRA_AUTOPLAY = "com.mivorio.dev588280.app716375.extra.AUTOPLAY";
		static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev588280.app716375.extra.ACCEPT_HEADER";
		static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev588280.app716375.extra.UNACCEPTABLE_MIME_TYPES";
		static final String EXTRA_OVERWRITE = "com.mivorio.dev588280.app716375.extra.OVERWRITE";
		static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev588280.app716375.extra.ERROR_MESSAGE";
		static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev588280.app716375.extra.PROGRESS_BYTES";
		static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev588280.app716375.extra.TOTAL_BYTES";

		/**
		 * The same string as Intent.CATEGORY_DEFAULT.
		 */
		static final String BROADCAST_CATEGORY = "android.intent.category.DEFAULT";
		static final String BROADCAST_CANCELLED = "com.mivorio.dev588280.app716375.FileDownloader.broadcast.CANCELLED";
		static final String BROADCAST_ERROR = "com.mivorio.dev588280.app716375.FileDownloader.broadcast.ERROR";
		static final String BROADCAST_DOWNLOADING = "com.mivorio.dev588280.app716375.FileDownloader.broadcast.DOWNLOADING";
		static final String BROADCAST_PROGRESS = "com.mivorio.dev588280.app716375.FileDownloader.broadcast.PROGRESS";
		static final String BROADCAST_DOWNLOADED = "com.mivorio.dev588280.app716375.FileDownloader.broadcast.DOWNLOADED";
	}
}
