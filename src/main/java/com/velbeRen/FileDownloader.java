/*
 * Downloads one file per queued request on the IntentService worker thread and reports each stage
 * as a local broadcast that also carries the request's own extras. onHandleIntent reads the
 * request extras, and downloadFile resolves the target path, holds a Wi-Fi lock and hands the
 * transfer to Downloader with a ProgressTracker. The outcome then selects a downloaded, cancelled
 * or error broadcast. Cancels arrive through onStartCommand on the main thread, are matched
 * against the fromUri and timestamp of the running request, and set the shared cancel flags that
 * the worker thread reads. onCreate must obtain the broadcast manager before any broadcast is
 * sent.
 */
package com.velbeRen;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} that downloads files on a separate handler thread
 * and reports its state through local broadcasts.
 */
public class FileDownloader extends IntentService {

    /**
     * Set from onDestroy or a matching cancel action on the main thread and read on the handler
     * thread, hence volatile. Each request starts with it cleared.
     */
    private volatile boolean cancelled;
    /**
     * URI and timestamp of the request being handled; written on the worker thread and read by
     * onStartCommand on the main thread to decide whether a cancel applies.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Tracker of the current download, replaced for each download; onDestroy and a matching cancel
     * set its flag so the running download sees the cancel through onProgress.
     */
    ProgressTracker progressTracker;
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        // The name given to the base class names its worker thread.
        super("FileDownloader");
    }

    /**
     * Returns the file written, the existing file when overwriting is off, or null on missing
     * arguments or an IOException; a directory target gets a file name guessed from the URI.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean allowOverwrite, Intent originatingIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            // For example, a URI ending in /docs/report.pdf with a directory target gives
            // report.pdf inside that directory.
            String toFileName = URLUtil.guessFileName(fromUri, null, null);
            if (toFileName != null) {
                toFile = new File(toFile, toFileName);
            } else {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }

        // An existing file is returned without a download or a downloading broadcast, so
        // onHandleIntent reports it as downloaded.
        if (!allowOverwrite && toFile.exists()) {
            return toFile;
        }

        Context context = getApplicationContext();
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in the finally block frees the lock
                // however often it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            broadcastDownloading(fromUri, toFile.getAbsolutePath(), originatingIntent);
            // The tracker gets a copy of the request intent so that progress broadcasts carry the
            // request's extras.
            progressTracker = new ProgressTracker(fromUri, new Intent(originatingIntent));
            Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressTracker);
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originatingIntent);
            // Null tells onHandleIntent to send no downloaded broadcast; the error broadcast above
            // is the report.
            toFile = null;
        } finally {
            // Runs however the download ends, so the lock is released whether it succeeded or
            // threw.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return toFile;
    }

    /**
     * Each broadcast method copies the request's extras first and puts its own afterwards, so its
     * own values replace any request extras with the same keys.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent originatingIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(FileDownloader.BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originatingIntent != null) {
            broadcastIntent.putExtras(originatingIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originatingIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(FileDownloader.BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originatingIntent != null) {
            broadcastIntent.putExtras(originatingIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastCancelled(String fromUri, Intent originatingIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(FileDownloader.BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originatingIntent != null) {
            broadcastIntent.putExtras(originatingIntent);
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent from ProgressTracker on the worker thread; totalBytes is 0 until Downloader has set it.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originatingIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(FileDownloader.BROADCAST_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originatingIntent != null) {
            broadcastIntent.putExtras(originatingIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String error, Intent originatingIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(FileDownloader.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originatingIntent != null) {
            broadcastIntent.putExtras(originatingIntent);
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, error);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Receives Downloader's callbacks for a single download; its cancelled flag is written from
     * the main thread and read here, hence volatile.
     */
    final class ProgressTracker implements Downloader.ProgressCallback {
        private String fromUri;
        private long totalBytes;
        private Intent intent;
        volatile boolean cancelled;

        ProgressTracker(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getBufferSize() {
            // The buffer is 5 percent of the total size but at least 2 MiB: a 100 MiB file gives 5
            // MiB, while a 10 MiB file or an unknown total of 0 gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // After a cancel no further progress is broadcast, and true is returned to Downloader
            // from then on.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long n) {
            totalBytes = n;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Raising both flags lets a download still running on the worker thread see that the
        // service is going away.
        cancelled = true;
        if (progressTracker != null) {
            progressTracker.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it is no download request.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }

        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp reads as 0, which onStartCommand treats as matching any cancel.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is allowed unless the request turns it off.
        boolean allowOverwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        // Both values are required; without them only an error broadcast is sent.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File outFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, allowOverwrite, intent);

            // The cancel flag is checked first, so a download cancelled midway is reported as
            // cancelled even if a file was returned.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (outFile != null) {
                broadcastDownloaded(fromUri, outFile.getAbsolutePath(), intent);
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                // Handled here on the main thread because the base class queues intents for
                // onHandleIntent, where a cancel would run only after the current download.
                if (action.equals(ACTION_CANCEL)) {
                    String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // A cancel matches when either timestamp is missing (0) or the cancel is not
                    // older than the request: with a running request stamped 1000, a cancel
                    // stamped 900 is ignored and one stamped 1000 or 1200 applies.
                    boolean timestampMatches = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                    // A cancel with no URI stops whatever is running, an empty URI never matches,
                    // and otherwise the URI must equal the running request's.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampMatches)) {
                        cancelled = true;
                        if (progressTracker != null) {
                            progressTracker.cancelled = true;
                        }
                        // The broadcast names the running request's URI and carries the cancel
                        // intent's extras.
                        broadcastCancelled(this.fromUri, intent);
                    }

                }
            }
        }
        // Cancel intents are passed on too, so each start is stopped in turn; onHandleIntent skips
        // them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Keys shared by request intents and the broadcasts sent back.
     */
    public static final String EXTRA_FROM_URI = "com.velbeRen.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.velbeRen.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.velbeRen.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.velbeRen.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.velbeRen.extra.TOTAL_BYTES";
    public static final String EXTRA_OVERWRITE = "com.velbeRen.extra.OVERWRITE";
    public static final String EXTRA_ACCEPT_HEADER = "com.velbeRen.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.velbeRen.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Lets a cancel be matched to the request it was sent for.
     */
    public static final String EXTRA_TIMESTAMP = "com.velbeRen.extra.TIMESTAMP";

    /**
     * Actions of the local broadcasts this service sends.
     */
    public static final String BROADCAST_DOWNLOADED = "com.velbeRen.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.velbeRen.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.velbeRen.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_ERROR = "com.velbeRen.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.velbeRen.FileDownloader.broadcast.CANCELLED";

    /**
     * Action of a cancel request, which onStartCommand acts on.
     */
    public static final String ACTION_CANCEL = "com.velbeRen.FileDownloader.action.CANCEL";

}
