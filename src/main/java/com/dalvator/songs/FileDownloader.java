/*
 * Downloads one URL per queued intent on the IntentService worker thread and reports each stage as
 * a local intent whose action ends in DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED, each
 * carrying the request's extras. onHandleIntent records the current URI and timestamp, then
 * downloadFile fetches through HttpHelper with a ProgressReporter as listener. onStartCommand runs
 * on the main thread, checks cancel intents against that recorded URI and timestamp, and raises
 * the cancelled flags that the worker and reporter read, which is why those fields are volatile.
 * A cancel for a download still queued is remembered in cancelledUris, and that download is skipped.
 */
package com.dalvator.songs;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FileDownloader extends IntentService {
	private volatile String fromUri;
	private volatile long timestamp;
	private volatile boolean cancelled;
	private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

	volatile ProgressReporter progressReporter;
	LocalBroadcastManager broadcaster;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Setting both flags means a download still running sends no more progress and ends with
		// CANCELLED instead of DOWNLOADED.
		cancelled = true;
		if (progressReporter != null) {
			progressReporter.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals("com.dalvator.songs.FileDownloader.action.CANCEL")) {
				// cancel
				final String uri = intent.getStringExtra("com.dalvator.songs.extra.FROM_URI");
				long ts = intent.getLongExtra("com.dalvator.songs.extra.TIMESTAMP", 0);
				// A zero on either side skips the age check; otherwise the cancel must not be
				// older than the running request, e.g. running timestamp 1000 ignores a cancel
				// stamped 900 but honours 1000 or later.
				boolean recentEnough = (ts == 0 || timestamp == 0 || ts >= timestamp);
				// A missing URI cancels whatever is running; an empty one never matches, and any
				// other must equal the current fromUri.
				if (uri == null || (uri.length() > 0 && uri.equals(fromUri) && recentEnough)) {
					// cancel the requested uri
					cancelled = true;
					if (progressReporter != null) {
						progressReporter.cancelled = true;
					}
					broadcastCancelled(fromUri, intent);
					return super.onStartCommand(intent, flags, startId);
				}
				cancelledUris.add(uri);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was handled in onStartCommand; it is queued only so that the service stops after it
		if ("com.dalvator.songs.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			cancelledUris.remove(intent.getStringExtra("com.dalvator.songs.extra.FROM_URI"));
			return;
		}
		cancelled = false;
		fromUri = intent.getStringExtra("com.dalvator.songs.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.dalvator.songs.extra.TIMESTAMP", 0);
		final String localDirectory = intent.getStringExtra("com.dalvator.songs.extra.TO_PATH");
		final String acceptHeader = intent.getStringExtra("com.dalvator.songs.extra.ACCEPT_HEADER");
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.dalvator.songs.extra.UNACCEPTABLE_MIME_TYPES");
		final boolean overwrite = intent.getBooleanExtra("com.dalvator.songs.extra.OVERWRITE", true);

		if (fromUri != null && cancelledUris.remove(fromUri)) {
			broadcastCancelled(fromUri, intent);
			return;
		}
		if (fromUri == null || localDirectory == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
		} else {
			final File file = downloadFile(fromUri, localDirectory, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			// Checked before the file result so a cancelled run reports CANCELLED even when
			// downloadFile returned a file.
			if (cancelled) {
				broadcastCancelled(fromUri, intent);
				return;
			}

			// A null file means downloadFile already reported an ERROR, or its parameters were
			// null.
			if (file != null) {
				broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
			}
		}
	}

	/**
	 * Returns the target file after a fetch, the existing file when overwriting is off and it
	 * exists, or null after an IOException has been reported as an ERROR.
	 */
	private File downloadFile(String fromHref, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes,
							  boolean overwrite, Intent intent) {
		if (fromHref == null || toPath == null) {
			return null;
		}

		File file = new File(toPath);
		// A directory gets a file name from URLUtil.guessFileName; any other path is used as the
		// file itself.
		if (file.isDirectory()) {
			// If the caller has passed in a directory name (instead of a fully qualified file name),
			// then try to use the filename from the url.
			String fileName = URLUtil.guessFileName(fromHref, null, null);
			if (fileName == null) {
				throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
			} else {
				file = new File(file, fileName);
			}
		}

		// Skips all network work, and onHandleIntent then reports the existing file as DOWNLOADED.
		if (!overwrite && file.exists()) {
			return file;
		}

		WifiManager.WifiLock lock = null;
		try {

			// Don't let the WiFi sleep while we download
			WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
			lock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
			if (lock != null) {
				// Not reference counted, so the single release in finally frees it; an acquire
				// that throws UnsupportedOperationException is only logged and the download goes
				// on without the lock.
				lock.setReferenceCounted(false);
				try {
					lock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			String toFile = file.getAbsolutePath();
			broadcastDownloading(fromHref, toFile, intent);

			// Kept in a field so onStartCommand and onDestroy can set its cancelled flag; it gets
			// its own copy of the request intent.
			progressReporter = new ProgressReporter(fromHref, new Intent(intent));
			ProgressReporter reporter = progressReporter;
			if (fromHref == null) {
				throw new IllegalArgumentException("spec cannot be null");
			}
			// Timeouts passed are 30,000 and 60,000 ms; a null connection skips saving, yet the
			// file is still returned.
			HttpURLConnection connection = HttpHelper.openConnection(fromHref, acceptHeader, null, 30 * 1000, 60 * 1000);
			if (connection != null) {
				// Thrown as FileNotFoundException so the IOException handler below turns it into
				// an ERROR and a null result.
				if (unacceptableMimeTypes != null && HttpHelper.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				HttpHelper.saveToFile(connection, file, reporter);
			}

			return file;
		} catch (IOException e) {
			e.printStackTrace();
			broadcastError(fromHref, e.getMessage(), intent);
		} finally {
			if (lock != null && lock.isHeld()) {
				lock.release();
			}
		}

		return null;
	}

	private void broadcastCancelled(String fromHref, Intent intent) {
		Intent localIntent = new Intent();

		// Request extras are copied first and FROM_URI written after, so the reported URI replaces
		// any request value; the other helpers keep this order.
		localIntent.setAction("com.dalvator.songs.FileDownloader.broadcast.CANCELLED")
				.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		if (intent != null && intent.getExtras() != null) {
			localIntent.putExtras(intent.getExtras());
		}
		localIntent.putExtra("com.dalvator.songs.extra.FROM_URI", fromHref);
		broadcaster.sendBroadcast(localIntent);
	}

	private void broadcastError(String fromHref, String errorMessage, Intent intent) {
		Intent localIntent = new Intent();

		localIntent.setAction("com.dalvator.songs.FileDownloader.broadcast.ERROR")
				.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			localIntent.putExtras(intent.getExtras());
		}

		// Add data to the intent
		localIntent.putExtra("com.dalvator.songs.extra.FROM_URI", fromHref);
		localIntent.putExtra("com.dalvator.songs.extra.ERROR_MESSAGE", errorMessage);
		broadcaster.sendBroadcast(localIntent);
	}

	private void broadcastDownloading(String fromHref, String toPath, Intent intent) {
		Intent localIntent = new Intent();

		localIntent.setAction("com.dalvator.songs.FileDownloader.broadcast.DOWNLOADING")
				.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			localIntent.putExtras(intent.getExtras());
		}

		// Add data to the intent
		localIntent.putExtra("com.dalvator.songs.extra.FROM_URI", fromHref);
		localIntent.putExtra("com.dalvator.songs.extra.TO_PATH", toPath);
		broadcaster.sendBroadcast(localIntent);
	}

	private void broadcastDownloaded(String fromHref, String toPath, Intent intent) {
		Intent localIntent = new Intent();

		localIntent.setAction("com.dalvator.songs.FileDownloader.broadcast.DOWNLOADED")
				.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			localIntent.putExtras(intent.getExtras());
		}

		// Add data to the intent
		localIntent.putExtra("com.dalvator.songs.extra.FROM_URI", fromHref);
		localIntent.putExtra("com.dalvator.songs.extra.TO_PATH", toPath);
		broadcaster.sendBroadcast(localIntent);
	}

	/**
	 * Listener handed to HttpHelper.saveToFile; it sends PROGRESS intents with the byte count and
	 * total, and its return value carries the cancelled flag back.
	 */
	final class ProgressReporter implements HttpHelper.ProgressListener {
		volatile boolean cancelled;
		private long totalBytes;
		private String fromUri;
		private Intent requestIntent;

		ProgressReporter(String fromUri, Intent requestIntent) {
			this.fromUri = fromUri;
			this.requestIntent = requestIntent;
		}

		@Override
		public final int getReportThreshold() {

			// Five percent of the total, but never under 2 MiB: 100 MiB gives 5,242,880 bytes,
			// while 10 MiB gives 524,288 so 2,097,152 is used, as it is for an unset total of 0.
			return Math.max((int) (totalBytes * 0.05d), 2 * 1024 * 1024);
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final boolean reportProgress(long progressBytes) {
			if (!cancelled) {
				Intent localIntent = new Intent();

				localIntent.setAction("com.dalvator.songs.FileDownloader.broadcast.PROGRESS")
						.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				if (requestIntent != null) {
					localIntent.putExtras(requestIntent.getExtras());
				}

				// Add data to the intent
				localIntent.putExtra("com.dalvator.songs.extra.FROM_URI", fromUri);
				localIntent.putExtra("com.dalvator.songs.extra.PROGRESS_BYTES", progressBytes);
				localIntent.putExtra("com.dalvator.songs.extra.TOTAL_BYTES", totalBytes);
				FileDownloader.this.broadcaster.sendBroadcast(localIntent);
			}

			return cancelled;
		}
	}


}
