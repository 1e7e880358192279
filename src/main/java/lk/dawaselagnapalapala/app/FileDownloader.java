/*
 * Streams one HTTP response per request into a .part file beside TO_PATH and renames it into
 * place, reporting each stage with a local broadcast built by answer(). It sends DOWNLOADING after
 * the status and content type checks pass, PROGRESS for each chunk written, then DOWNLOADED, ERROR
 * or CANCELLED. The cache loader, saver and updater also use answer(), so every worker's reply
 * carries its request's extras for matching. Cancellation works through the stopped flag that
 * onDestroy sets while the worker thread is reading.
 */
package lk.dawaselagnapalapala.app;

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
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on the IntentService's worker
 * thread. Every answer is a local broadcast carrying the extras the request was started with. The
 * body is written beside TO_PATH and moved there only when complete, because the cache takes a
 * file at TO_PATH to be a finished download.
 */
public class FileDownloader extends IntentService {
    /**
     * Written by onDestroy on the main thread and read by the worker between reads, hence
     * volatile.
     */
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A local broadcast answering request: its extras, action and category DEFAULT.
     */
    static Intent answer(Intent request, String action) {
        Intent intent = new Intent(action);
        // Receivers depend on this category: an IntentFilter matches only if it lists every
        // category the intent carries, so their filters must include DEFAULT.
        intent.addCategory("android.intent.category.DEFAULT");
        if (request.getExtras() != null) {
            intent.putExtras(request.getExtras());
        }
        return intent;
    }

    @Override
    public void onDestroy() {
        // A download under way sees this between two reads, removes its partial file and
        // answers CANCELLED.
        this.stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
        String toPath = intent.getStringExtra("lk.dawaselagnapalapala.app.extra.TO_PATH");
        // Example: a TO_PATH of /c/abc.mp3 is written as /c/abc.mp3.part.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("lk.dawaselagnapalapala.app.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("lk.dawaselagnapalapala.app.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Sends the request; any status outside 200 to 299 becomes an IOException such as HTTP
            // 404 Not Found, and so an ERROR answer.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            // The media type is the Content-Type without its parameters, e.g. text/html for
            // "text/html; charset=utf-8".
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("lk.dawaselagnapalapala.app.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                // The comparison is exact after lower-casing, so the list must hold lower-case
                // types without parameters; a server's Text/HTML still matches text/html.
                String mediaType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptable.contains(mediaType)) {
                    throw new IOException("Unacceptable content type " + mediaType);
                }
            }
            // Sent only after both checks pass, so a refused download never reports DOWNLOADING.
            broadcasts.sendBroadcast(answer(intent, "lk.dawaselagnapalapala.app.FileDownloader.broadcast.DOWNLOADING"));
            // -1 when the server sends no length, as with a chunked response; TOTAL_BYTES is then
            // left out of every PROGRESS.
            int totalBytes = connection.getContentLength();
            long progressBytes = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked only after a read returns, so a read blocked on a stalled server
                    // notices the stop only when more data or end of stream arrives; the chunk
                    // just read is discarded along with the file.
                    if (this.stopped) {
                        out.close();
                        part.delete();
                        broadcasts.sendBroadcast(answer(intent, "lk.dawaselagnapalapala.app.FileDownloader.broadcast.CANCELLED"));
                        return;
                    }
                    out.write(buffer, 0, count);
                    // A long, so bodies beyond 2 GB do not overflow the count.
                    progressBytes += count;
                    // PROGRESS_BYTES is cumulative: reads of 8192, 8192 and 3616 bytes report
                    // 8192, 16384 and 20000.
                    Intent progress = answer(intent, "lk.dawaselagnapalapala.app.FileDownloader.broadcast.PROGRESS");
                    progress.putExtra("lk.dawaselagnapalapala.app.extra.PROGRESS_BYTES", progressBytes);
                    if (totalBytes >= 0) {
                        progress.putExtra("lk.dawaselagnapalapala.app.extra.TOTAL_BYTES", (long) totalBytes);
                    }
                    broadcasts.sendBroadcast(progress);
                }
            } finally {
                // Also runs on the cancel path, closing out a second time, which FileOutputStream
                // allows.
                out.close();
                in.close();
            }
            // The file appears at TO_PATH only when complete; a failed rename becomes ERROR, and
            // the catch removes the part file.
            if (!part.renameTo(new File(toPath))) {
                throw new IOException("Unable to move " + part + " to " + toPath);
            }
            broadcasts.sendBroadcast(answer(intent, "lk.dawaselagnapalapala.app.FileDownloader.broadcast.DOWNLOADED"));
        } catch (IOException | RuntimeException e) {
            part.delete();
            Intent error = answer(intent, "lk.dawaselagnapalapala.app.FileDownloader.broadcast.ERROR");
            // String.valueOf turns a null message into the text null.
            error.putExtra("lk.dawaselagnapalapala.app.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
            broadcasts.sendBroadcast(error);
        } finally {
            if (connection != null) {
                // Runs on every path, including the early return on cancel.
                connection.disconnect();
            }
        }
    }
}
