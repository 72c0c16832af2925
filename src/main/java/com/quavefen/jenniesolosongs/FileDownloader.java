/*
 * Each start command names a URL; it is recorded in requested and queued on a single-thread
 * executor, so downloads run one at a time in arrival order. A CANCEL start adds its URL to
 * cancelled, and the worker checks that set before starting and after each read. Both sets are
 * shared between the main thread and the worker, so they are only touched under lock. running
 * counts queued jobs on the main thread, and the service stops itself once it drops to zero.
 */
package com.quavefen.jenniesolosongs;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP(S) into TO_PATH, one request after another. Each request is
 * answered with local broadcasts (DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR)
 * that carry the request's extras on, so AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT reach
 * AudioCacheService. The CANCEL action stops the request for its FROM_URI, queued or running.
 */
public class FileDownloader extends Service {
    /**
     * Prefix of every extra name read from a request; the answers use the same keys because they
     * copy the request's extras.
     */
    private static final String EXTRA = "com.quavefen.jenniesolosongs.extra.";
    /**
     * Prefix of the broadcast actions; the answer name, such as DOWNLOADING or PROGRESS, is
     * appended to it.
     */
    private static final String BROADCAST = "com.quavefen.jenniesolosongs.FileDownloader.broadcast.";

    /** The urls queued or downloading, and those of them to stop; used under lock. */
    private final Set<String> requested = new HashSet<>();
    private final Set<String> cancelled = new HashSet<>();
    private final Object lock = new Object();
    /**
     * A single worker thread, so only one connection is open at a time and queued requests wait
     * their turn.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Requests handed to the executor whose finish has not yet been counted back; it is only
     * changed on the main thread, in onStartCommand and in the posted decrement.
     */
    private int running;
    /**
     * The latest start id seen; stopSelf with an id stops the service only if no newer start has
     * arrived, so a late start is not cut off.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        lastStartId = startId;
        // Read before the branch because both a download and its cancel name the URL by FROM_URI.
        final String url = intent.getStringExtra(EXTRA + "FROM_URI");
        synchronized (lock) {
            if ("com.quavefen.jenniesolosongs.FileDownloader.action.CANCEL".equals(intent.getAction())) {
                // A cancel for a URL that is neither queued nor running is dropped, so it cannot
                // stop a later request for the same URL.
                if (requested.contains(url)) {
                    cancelled.add(url);
                }
            } else if ((url != null) && requested.add(url)) {
                running++;
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        Intent result = download(intent, url);
                        // The url is free for a new request once its answer goes out.
                        synchronized (lock) {
                            requested.remove(url);
                            cancelled.remove(url);
                        }
                        send(result);
                        // The decrement is posted to the main thread, where the increment happens,
                        // so running needs no lock.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The service stops once no request is left.
                                if (--running == 0) {
                                    stopSelf(lastStartId);
                                }
                            }
                        });
                    }
                });
            }
        }
        // A cancel or an ignored duplicate adds no work; if nothing else is pending, the service
        // stops at once.
        if (running == 0) {
            stopSelf(startId);
        }
        // The service is not restarted after being killed, so pending requests are not delivered
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Requests still queued run to their CANCELLED answer.
        synchronized (lock) {
            cancelled.addAll(requested);
        }
        // shutdown does not interrupt the worker: queued jobs still run and answer CANCELLED
        // without connecting, and a download under way stops at its next read and deletes its part
        // file.
        executor.shutdown();
        super.onDestroy();
    }

    private boolean isCancelled(String url) {
        synchronized (lock) {
            return cancelled.contains(url);
        }
    }

    /**
     * Returns the final answer. The data goes to TO_PATH + ".part" first and is renamed when
     * complete, so a file at TO_PATH is always whole. Without OVERWRITE such a file is kept and
     * answered DOWNLOADED unfetched.
     */
    private Intent download(Intent request, String url) {
        // A request cancelled while it waited in the queue is answered without a DOWNLOADING
        // broadcast and without touching any file.
        if (isCancelled(url)) {
            return answer("CANCELLED", request);
        }
        send(answer("DOWNLOADING", request));
        File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
                return answer("DOWNLOADED", request);
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            // A stalled server ends in ERROR rather than holding up the queue.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 is an error; for example, 404 / 100 is 4, so the
            // message carries the code and the reason phrase.
            if ((code / 100) != 2) {
                throw new IOException(getString(R.string.download_error_http, code, connection.getResponseMessage()));
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if ((type != null) && (unacceptable != null)) {
                for (String mimeType : unacceptable) {
                    // This is a prefix match on the lower-cased type, so an entry of text/ rejects
                    // text/html; charset=utf-8. The entries themselves are compared as given, so
                    // they must be lower case to match.
                    if (type.toLowerCase(Locale.US).startsWith(mimeType)) {
                        throw new IOException(getString(R.string.download_error_type, type));
                    }
                }
            }
            // getContentLength is -1 when the length is unknown or exceeds Integer.MAX_VALUE, and
            // clamping makes TOTAL_BYTES 0 in those cases.
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            // Starting at 0 makes the first chunk report at once, since now minus 0 is far over
            // 500.
            long reportedAt = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                // Cancellation is checked after each read and before its bytes are written, so a
                // cancel takes effect within one blocking read of at most 8192 bytes.
                for (int n; ((n = in.read(buffer)) >= 0) && !isCancelled(url); ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // At most two progress reports a second
                    long now = System.currentTimeMillis();
                    if ((now - reportedAt) >= 500) {
                        reportedAt = now;
                        Intent progress = answer("PROGRESS", request);
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        send(progress);
                    }
                }
            }
            // Checked again because the loop also ends at end of stream; a cancel that came after
            // the last read still discards the complete part file.
            if (isCancelled(url)) {
                part.delete();
                return answer("CANCELLED", request);
            } else if (!part.renameTo(target)) {
                throw new IOException(getString(R.string.download_error_file, target.getPath()));
            }
            return answer("DOWNLOADED", request);
        } catch (IOException e) {
            // Any I/O failure, including timeouts and the HTTP and MIME checks above, discards the
            // part file, so a later request starts from zero; the message goes out as
            // ERROR_MESSAGE.
            part.delete();
            return answer("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** A broadcast carrying the request's extras on. */
    private static Intent answer(String name, Intent request) {
        // putExtras copies every request extra, so a receiver finds FROM_URI, TO_PATH and the
        // caller's own extras in each answer.
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent broadcast) {
        // Local broadcasts reach only receivers registered inside this app process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
