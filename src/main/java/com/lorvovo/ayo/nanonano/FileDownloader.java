/*
 * Runs file downloads as a queued background service and reports each stage through local
 * broadcasts. Start intents carry a source URI, a target path and options. onHandleIntent takes
 * them one at a time on the worker thread, records the current URI and timestamp, and calls
 * downloadFile, which holds a Wi-Fi lock around HttpDownloader.download. Progress comes back
 * through a DownloadProgressListener that turns callbacks into PROGRESS broadcasts. Cancel intents
 * are handled on the main thread in onStartCommand, which checks them against the recorded URI and
 * timestamp and then sets the shared cancelled flags that the worker and the listener read.
 */
package com.lorvovo.ayo.nanonano;

import android.app.IntentService;
import android.content.Context;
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
     * Written by the worker thread in onHandleIntent and read by onStartCommand on the main
     * thread, hence volatile. Together they describe the download in progress.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy and checked after downloadFile returns, so that
     * CANCELLED is sent instead of DOWNLOADED. It is only ever set to true in this class.
     */
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;

    /**
     * Listener of the latest download. onStartCommand and onDestroy set its own flag so progress
     * reporting stops. It stays null until the first download starts.
     */
    DownloadProgressListener listener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.lorvovo.ayo.nanonano.FileDownloader.action.CANCEL")) {
                    boolean shouldCancel = false;
                    String cancelFromUri = intent.getStringExtra("com.lorvovo.ayo.nanonano.extra.FROM_URI");
                    long cancelTimestamp = intent.getLongExtra("com.lorvovo.ayo.nanonano.extra.TIMESTAMP", 0);
                    // Timestamp test: it passes when either side is zero or when the cancel is no
                    // older than the current request. For example, with a current timestamp of
                    // 100, a cancel at 50 fails and a cancel at 150 passes. The URI checks below
                    // can still override this result.
                    if (cancelTimestamp == 0 || this.timestamp == 0 || cancelTimestamp >= this.timestamp) {
                        shouldCancel = true;
                    }
                    // A cancel request without a URI cancels the current download
                    if (cancelFromUri == null) {
                        shouldCancel = true;
                    }
                    else if (cancelFromUri.length() == 0) {
                        shouldCancel = false;
                    }
                    else if (!cancelFromUri.equals(this.fromUri)) {
                        shouldCancel = false;
                    }
                    if (shouldCancel) {
                        cancelled = true;
                        if (listener != null) {
                            listener.cancelled = true;
                        }
                        // Reports with the recorded URI, not the one in the cancel intent, then
                        // stops the service, which leads to onDestroy.
                        sendCancelledBroadcast(this.fromUri, intent);
                        this.stopSelf();
                    }
                }
            }
        }

        // Cancel intents still go to super, which queues them for onHandleIntent; it skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Marks both flags so a download still running on the worker stops reporting progress and
        // its result is sent as CANCELLED.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents were already acted on in onStartCommand, so here they are only dropped
        // from the queue.
        if ("com.lorvovo.ayo.nanonano.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        this.fromUri = intent.getStringExtra("com.lorvovo.ayo.nanonano.extra.FROM_URI");
        this.timestamp = intent.getLongExtra("com.lorvovo.ayo.nanonano.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.lorvovo.ayo.nanonano.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.lorvovo.ayo.nanonano.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.lorvovo.ayo.nanonano.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent. The Accept header and unacceptable
        // MIME types are passed unchanged to HttpDownloader.
        boolean overwrite = intent.getBooleanExtra("com.lorvovo.ayo.nanonano.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            sendErrorBroadcast(this.fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = downloadFile(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the result, so a download cancelled midway sends CANCELLED, not
        // DOWNLOADED. A null result means downloadFile has already sent ERROR.
        if (cancelled) {
            sendCancelledBroadcast(this.fromUri, intent);
            return;
        }
        if (downloadedFile != null) {
            sendDownloadedBroadcast(this.fromUri, downloadedFile, intent);
        }
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        // A directory target gets a file name guessed from the URI; for example, a URI ending in
        // /a/b.zip typically yields b.zip inside that directory.
        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }
        // With overwrite off, an existing file counts as done: it is returned without any network
        // access and then reported as DOWNLOADED.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        WifiManager.WifiLock wifiLock = null;
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "SampleApp-FileDownloader");
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees it. A failed
                // acquire is only logged, and the download goes on without the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException ex) {
                    ex.printStackTrace();
                }
            }

            try {
                sendDownloadingBroadcast(fromUri, toFile, requestIntent);

                // Do the actual downloading work
                listener = new DownloadProgressListener(fromUri, new Intent(requestIntent));
                HttpDownloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, listener);

                return toFile;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                sendErrorBroadcast(fromUri, ex.getMessage(), requestIntent);
            }
        }
        finally {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    /**
     * Bridges HttpDownloader callbacks to PROGRESS broadcasts for one download. Its cancelled flag
     * is set from the main thread and read on the worker.
     */
    private final class DownloadProgressListener implements HttpDownloader.ProgressCallback {
        private String fromUri;
        private Intent requestIntent;
        private long totalBytes;
        volatile boolean cancelled;

        DownloadProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getUpdateThreshold() {
            // For example, 100 MB total gives 5 MB, while 10 MB total gives 512 KB, which is
            // raised to the 2 MB floor. Before setTotalBytes is called, totalBytes is 0, so the
            // floor applies.
            int threshold = (int) (this.totalBytes * 0.05); //Only push progress updates in at least 5% increments
            threshold = Math.max(threshold, 2097152); //but always wait at least 2MB
            return threshold;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean reportProgress(long progressBytes) {
            // Sends nothing once cancelled, and returns the flag so the caller learns of the
            // cancel.
            if (!cancelled) {
                sendProgressBroadcast(fromUri, progressBytes, totalBytes, requestIntent);
            }
            return cancelled;
        }
    }

    //Broadcast helper methods
    private void sendDownloadingBroadcast(String fromUri, File toFile, Intent requestIntent) {
        // Copies the request's extras first, then sets FROM_URI and TO_PATH, so the URI and
        // absolute target path override any copied values. The other helpers follow the same
        // pattern, which lets receivers match each broadcast to its request.
        String toPath = toFile.getAbsolutePath();
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lorvovo.ayo.nanonano.FileDownloader.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            broadcastIntent.putExtras(requestIntent.getExtras());
        }
        broadcastIntent.putExtra("com.lorvovo.ayo.nanonano.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.lorvovo.ayo.nanonano.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendProgressBroadcast(String fromUri, long progressBytes, long totalBytes, Intent requestIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lorvovo.ayo.nanonano.FileDownloader.broadcast.PROGRESS");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            broadcastIntent.putExtras(requestIntent.getExtras());
        }
        broadcastIntent.putExtra("com.lorvovo.ayo.nanonano.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.lorvovo.ayo.nanonano.extra.PROGRESS_BYTES", progressBytes);
        broadcastIntent.putExtra("com.lorvovo.ayo.nanonano.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendDownloadedBroadcast(String fromUri, File toFile, Intent requestIntent) {
        String toPath = toFile.getAbsolutePath();
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lorvovo.ayo.nanonano.FileDownloader.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            broadcastIntent.putExtras(requestIntent.getExtras());
        }
        broadcastIntent.putExtra("com.lorvovo.ayo.nanonano.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.lorvovo.ayo.nanonano.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent requestIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lorvovo.ayo.nanonano.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            // Error and cancel broadcasts use the putExtras(Intent) form, copying the extras
            // straight from the request intent.
            broadcastIntent.putExtras(requestIntent);
        }
        broadcastIntent.putExtra("com.lorvovo.ayo.nanonano.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.lorvovo.ayo.nanonano.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendCancelledBroadcast(String fromUri, Intent requestIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lorvovo.ayo.nanonano.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            broadcastIntent.putExtras(requestIntent);
        }
        broadcastIntent.putExtra("com.lorvovo.ayo.nanonano.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
