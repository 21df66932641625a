/*
 * Runs as an IntentService: onStartCommand sees each intent on the main thread, then
 * onHandleIntent takes the queued intents one at a time on its worker. For a download intent, the
 * worker checks for a cancel and skips an existing file unless overwrite is set. It then checks
 * the reply's status and MIME type, streams the body to the path plus ".part", and renames that
 * file to the path. Every outcome goes out as a local broadcast (DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR) that carries the request's url, path and cache file name.
 */
package com.lorvivex.freekidssongsoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one url per start intent to the path it names, one after the other, and reports each
 * step as a local broadcast. The file is written beside its path and renamed once complete, so a
 * file at the path is always whole.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.lorvivex.freekidssongsoffline.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.lorvivex.freekidssongsoffline.FileDownloader.broadcast.";
    private static final String EXTRA = "com.lorvivex.freekidssongsoffline.extra.";
    /**
     * Progress is reported at most this often, in ms, and once more at the end.
     */
    private static final long PROGRESS_INTERVAL = 500;

    /**
     * Urls whose cancel arrived. A cancel is marked at once on the main thread, while the worker
     * may be downloading, and is queued too: the worker clears the mark when it reaches the
     * cancel, so it cannot touch a later download of the same url.
     */
    private final Set<String> cancelledUrls = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Marked here, ahead of the queue, so a download already running on the worker sees
            // the mark in its read loop.
            cancelledUrls.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The cancel's own turn in the queue clears any mark still left, so a cancel that
            // found nothing to stop cannot cancel a later download of that url.
            cancelledUrls.remove(url);
            return;
        }
        String path = intent.getStringExtra(EXTRA + "TO_PATH");
        // Catches a cancel that arrived while this download waited in the queue; remove both tests
        // the mark and clears it.
        if (cancelledUrls.remove(url)) {
            send(reply("CANCELLED", intent));
            return;
        }
        File file = new File(path);
        // An existing file is reported as downloaded without any network access.
        if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            sendDownloaded(intent);
            return;
        }

        // Written beside the target, so a failed or cancelled download never leaves a partial file
        // at the path.
        File partFile = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // Any final status other than 200 ends the download before any bytes are written.
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String mimeType = connection.getContentType();
            if (mimeType != null) {
                // Parameters are cut off and the type is lower-cased before the lookup. Example:
                // "Text/HTML; charset=utf-8" becomes "text/html". A reply without a Content-Type
                // is not checked.
                int semicolon = mimeType.indexOf(';');
                if (semicolon >= 0) mimeType = mimeType.substring(0, semicolon);
                mimeType = mimeType.trim().toLowerCase();
                ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (refused != null && refused.contains(mimeType)) {
                    sendError(intent, "Unacceptable MIME type " + mimeType);
                    return;
                }
            }

            send(reply("DOWNLOADING", intent));

            // Gives -1 when the server sends no length, and that -1 is what PROGRESS then reports
            // as the total.
            long total = connection.getContentLength();
            long done = 0;
            long lastReport = System.currentTimeMillis();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked once per read, so a cancel takes effect at the next buffer: the
                    // partial file is deleted and nothing is renamed.
                    if (cancelledUrls.remove(url)) {
                        out.close();
                        partFile.delete();
                        send(reply("CANCELLED", intent));
                        return;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // Throttles PROGRESS. Example: with a read every 100 ms, a report goes out
                    // about every fifth read, and the call after the loop reports the final count.
                    if (System.currentTimeMillis() - lastReport >= PROGRESS_INTERVAL) {
                        lastReport = System.currentTimeMillis();
                        sendProgress(intent, done, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            sendProgress(intent, done, total);
            // The old file is removed first for the overwrite case, since renameTo may not replace
            // an existing file.
            if (file.exists()) file.delete();
            if (!partFile.renameTo(file)) {
                partFile.delete();
                sendError(intent, "Unable to write " + path);
                return;
            }
            sendDownloaded(intent);
        } catch (IOException e) {
            // Also drops the partial file on a connection or write failure, and reports the
            // exception's text as the message.
            partFile.delete();
            sendError(intent, e.toString());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void sendProgress(Intent request, long done, long total) {
        Intent progress = reply("PROGRESS", request);
        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
        send(progress);
    }

    private void sendError(Intent request, String message) {
        Intent error = reply("ERROR", request);
        error.putExtra(EXTRA + "ERROR_MESSAGE", message);
        send(error);
    }

    /**
     * DOWNLOADED echoes the request's extras whole, the autoplay ones included.
     */
    private void sendDownloaded(Intent request) {
        Intent downloaded = new Intent(BROADCAST + "DOWNLOADED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, whereas reply copies only the url, path and cache
        // file name.
        downloaded.putExtras(request);
        send(downloaded);
    }

    /**
     * A broadcast that names the request's url, path and cache file.
     */
    private Intent reply(String name, Intent request) {
        Intent broadcast = new Intent(BROADCAST + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        broadcast.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        broadcast.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return broadcast;
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
