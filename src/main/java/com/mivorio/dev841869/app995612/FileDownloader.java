/*
 * Runs HTTP downloads one request at a time on the IntentService worker thread and reports each
 * stage through local broadcasts that carry the request's extras. onHandleIntent reads the
 * request, and downloadFile resolves the target file, holds a Wi-Fi lock, broadcasts DOWNLOADING
 * and hands a ProgressListener to HttpDownloader.download. onStartCommand runs on the main thread
 * and handles CANCEL at once by setting the shared volatile flags, which the listener returns from
 * onProgress. When downloadFile returns, onHandleIntent broadcasts CANCELLED or DOWNLOADED; an
 * IOException becomes an ERROR broadcast.
 */
package com.mivorio.dev841869.app995612;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Set on the main thread by onStartCommand or onDestroy and read on the worker thread after
     * downloadFile returns, so it must be volatile.
     */
    private volatile boolean cancelled;

    LocalBroadcastManager broadcastManager;
    /**
     * Set by onHandleIntent before each download, so onStartCommand can check whether a CANCEL
     * targets the request now running.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Replaced for each download; cancellation flags it so the running download is told to stop.
     */
    ProgressListener progressCallback;

    final class ProgressListener implements HttpDownloader.ProgressCallback {

        private Intent requestIntent;
        private String fromUri;
        private long totalBytes;
        /**
         * Written from the main thread while onProgress reads it on the worker thread.
         */
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            // Progress is broadcast only while not cancelled, and the flag is returned to
            // HttpDownloader so it can end the transfer.
            if (!cancelled)
                broadcastProgress(fromUri, downloadedBytes, totalBytes, requestIntent);
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getProgressInterval() {
            // For 100 MB the interval is 5 MB; for 10 MB, 5% is 0.5 MB, so 2 MB is used; while
            // totalBytes is still 0 it is also 2 MB.
            return Math.max((int) (0.05 * totalBytes), 2 * 1024 * 1024); // every 5% or 2MB, whichever is larger
        }
    }

    /**
     * Returns the file on success, or the existing file when overwrite is false. Returns null when
     * either argument is null or on IOException, after an ERROR broadcast. Throws
     * IllegalArgumentException when no filename can be guessed.
     */
    private File downloadFile(String uriStr, String toPath, String acceptHeaderValue, final Collection<String> unacceptableMimetypes, boolean overwrite, Intent requestIntent) {
        if (uriStr != null && toPath != null) {
            File destFile = new File(toPath);
            if (destFile.isDirectory()) {
                // For a directory target, the filename is guessed from the URI alone, with no
                // content disposition or MIME type.
                String defaultFilename = URLUtil.guessFileName(uriStr, null, null);
                if (defaultFilename == null)
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                destFile = new File(destFile, defaultFilename);
            }
            // The existing file is kept with no DOWNLOADING broadcast, and onHandleIntent still
            // reports it as DOWNLOADED.
            if (!overwrite && destFile.exists())
                return destFile;
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            WifiManager.WifiLock lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try {
                if (lock != null) {
                    // Not reference counted, so the single release in finally frees the lock
                    // however often acquire ran. If acquire fails, the download goes ahead without
                    // a lock.
                    lock.setReferenceCounted(false);
                    try {
                        lock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                toPath = destFile.getAbsolutePath();

                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev841869.app995612.FileDownloader.broadcast.DOWNLOADING");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The request's extras are copied first, so the FROM_URI and TO_PATH put below
                // replace any values of the same name.
                if (requestIntent != null)
                    intent.putExtras(requestIntent.getExtras());
                intent.putExtra("com.mivorio.dev841869.app995612.extra.FROM_URI", uriStr);
                intent.putExtra("com.mivorio.dev841869.app995612.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(intent);

                // The listener gets its own copy of the request intent for its PROGRESS
                // broadcasts.
                progressCallback = new ProgressListener(uriStr, new Intent(requestIntent));
                HttpDownloader.download(uriStr, destFile, acceptHeaderValue, unacceptableMimetypes, progressCallback);
                return destFile;
            } catch (IOException e) {
                e.printStackTrace();
                // The method then falls through to return null, so onHandleIntent sends no
                // DOWNLOADED.
                broadcastError(uriStr, e.getMessage(), requestIntent);
            } finally {
                // Runs on every exit from the try, so the lock is released after success,
                // IOException or any other exception.
                if (lock != null && lock.isHeld())
                    lock.release();
            }
        }
        return null;
    }

    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev841869.app995612.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            intent.putExtras(requestIntent);
        intent.putExtra("com.mivorio.dev841869.app995612.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev841869.app995612.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            intent.putExtras(requestIntent);
        intent.putExtra("com.mivorio.dev841869.app995612.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev841869.app995612.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * totalBytes is 0 until HttpDownloader calls setTotalBytes.
     */
    private void broadcastProgress(String fromUri, long downloadedBytes, long totalBytes, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev841869.app995612.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            intent.putExtras(requestIntent.getExtras());
        intent.putExtra("com.mivorio.dev841869.app995612.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev841869.app995612.extra.PROGRESS_BYTES", downloadedBytes);
        intent.putExtra("com.mivorio.dev841869.app995612.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The running download keeps going until its next onProgress call returns true.
        cancelled = true;
        if (progressCallback != null)
            progressCallback.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL is queued too; onStartCommand has already handled it.
        if ("com.mivorio.dev841869.app995612.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;

        // A missing TIMESTAMP stays 0, which lets any CANCEL for this URI match.
        fromUri = intent.getStringExtra("com.mivorio.dev841869.app995612.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev841869.app995612.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev841869.app995612.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev841869.app995612.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev841869.app995612.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev841869.app995612.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            // fromUri may be null in this broadcast.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked before the file, so a download that finished after a cancel is still reported as
        // CANCELLED.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // A null file means an ERROR was already broadcast.
        if (file != null) {
            Intent doneIntent = new Intent();
            doneIntent.setAction("com.mivorio.dev841869.app995612.FileDownloader.broadcast.DOWNLOADED");
            doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                doneIntent.putExtras(intent.getExtras());
            doneIntent.putExtra("com.mivorio.dev841869.app995612.extra.FROM_URI", fromUri);
            doneIntent.putExtra("com.mivorio.dev841869.app995612.extra.TO_PATH", file.getAbsolutePath());
            broadcastManager.sendBroadcast(doneIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev841869.app995612.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev841869.app995612.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.mivorio.dev841869.app995612.extra.TIMESTAMP", 0);
                // A 0 on either side always matches. Otherwise, with a running request stamped
                // 1000, a cancel stamped 900 is ignored, and 1000 or 1200 cancels it.
                boolean timestampValid = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A null FROM_URI cancels whatever runs, and an empty one never matches. Any other
                // value must equal the current URI and pass the timestamp check.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampValid)) {
                    cancelled = true;
                    if (progressCallback != null)
                        progressCallback.cancelled = true;
                    // Sent at once with the CANCEL intent's extras. If a download is running,
                    // onHandleIntent sends another with the request's extras when downloadFile
                    // returns.
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // The CANCEL intent is queued too, and onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }
}
