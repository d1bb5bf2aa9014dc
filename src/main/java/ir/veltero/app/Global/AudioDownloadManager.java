/*
 * Downloads a book's audio into app-private storage on one background thread and records the
 * result through BookMetadataStore. downloadBook does nothing if the book is already in flight,
 * and reports success at once if a non-empty file already exists. Otherwise it streams into a
 * ".part" sibling, renames that into place and marks the book downloaded. Progress, completion and
 * failure are posted to the main thread. ACTIVE_DOWNLOADS, keyed by book id, blocks duplicate
 * starts and is cleared in finally; deleteDownloadedBook removes the file, any partial file and
 * the metadata entry.
 */
package ir.veltero.app.Global;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.widget.Toast;

import ir.veltero.app.Model.DownloadedBook;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AudioDownloadManager {

    /**
     * Every callback is posted through MAIN, so implementations run on the main thread.
     */
    public interface DownloadCallback {
        void onProgress(int progress);

        void onCompleted(File file);

        void onFailed(Exception error);
    }

    /**
     * A single worker thread runs downloads one at a time in submission order; a queued book
     * already counts as active.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Only key presence matters. The map is concurrent because callers add ids while the worker
     * thread removes them.
     */
    private static final Map<String, Boolean> ACTIVE_DOWNLOADS = new ConcurrentHashMap<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private AudioDownloadManager() {
    }

    /**
     * True from when downloadBook queues the work until its finally block runs, including while it
     * waits in the queue.
     */
    public static boolean isDownloading(String bookId) {
        return ACTIVE_DOWNLOADS.containsKey(bookId);
    }

    public static void downloadBook(Context context, DownloadedBook book, DownloadCallback callback) {
        // Invalid input returns without calling the callback at all.
        if (context == null || book == null || TextUtils.isEmpty(book.getBookId())) {
            return;
        }
        // The application context is what the background task and later toasts hold.
        Context appContext = context.getApplicationContext();
        String bookId = book.getBookId();
        // A second call for a book in progress returns silently, and its callback is never
        // invoked.
        if (ACTIVE_DOWNLOADS.containsKey(bookId)) {
            return;
        }

        File targetFile = getTargetFile(appContext, book);
        // Any non-empty file at the target path counts as complete and no network request is made;
        // a zero-length file is downloaded again.
        if (targetFile.exists() && targetFile.length() > 0) {
            book.setDownloaded(true);
            book.setLocalAudioPath(targetFile.getAbsolutePath());
            BookMetadataStore.markDownloaded(appContext, book, targetFile.getAbsolutePath(), book.getDurationMs());
            if (callback != null) {
                MAIN.post(() -> callback.onCompleted(targetFile));
            }
            return;
        }

        ACTIVE_DOWNLOADS.put(bookId, true);
        EXECUTOR.execute(() -> {
            HttpURLConnection connection = null;
            // Bytes go to "<name>.part" first, so the final path only ever appears once the file
            // is whole.
            File tempFile = new File(targetFile.getParentFile(), targetFile.getName() + ".part");
            try {
                String link = book.getSrcUrl();
                // URLUtil.isNetworkUrl accepts only http and https; the IOException reaches the
                // catch below and is reported as a failure.
                if (TextUtils.isEmpty(link) || !URLUtil.isNetworkUrl(link)) {
                    throw new IOException("Invalid audio url");
                }
                connection = (HttpURLConnection) new URL(link).openConnection();
                // Gives up after 15 s connecting or 20 s without data between reads.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(20000);
                connection.setInstanceFollowRedirects(true);
                connection.setRequestProperty("User-Agent", "veltero-audio-app");
                connection.connect();

                int responseCode = connection.getResponseCode();
                // Anything outside 2xx is treated as a failure before any bytes are written.
                if (responseCode < 200 || responseCode >= 300) {
                    throw new IOException("Bad response code: " + responseCode);
                }

                // This is -1 when the server sends no length, and then progress is never reported.
                int contentLength = connection.getContentLength();
                long downloadedBytes = 0;
                int lastProgress = -1;

                try (BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
                     BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(tempFile, false))) {
                    byte[] buffer = new byte[8 * 1024];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                        downloadedBytes += read;
                        if (contentLength > 0 && callback != null) {
                            // Multiplying in long before dividing avoids overflow. Example:
                            // 3,000,000 of 6,000,000 bytes gives 50. A post is made only when the
                            // whole percent changes, so at most 101 are made.
                            int progress = (int) ((downloadedBytes * 100L) / contentLength);
                            if (progress != lastProgress) {
                                lastProgress = progress;
                                MAIN.post(() -> callback.onProgress(progress));
                            }
                        }
                    }
                    output.flush();
                }

                // Any old file at the target is removed so the rename does not run into it.
                if (targetFile.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    targetFile.delete();
                }
                // A failed rename goes to the catch, which deletes the temp file and reports
                // failure.
                if (!tempFile.renameTo(targetFile)) {
                    throw new IOException("Could not finalize download file");
                }

                // markDownloaded also sets these fields, adds the download timestamp and saves the
                // record.
                book.setDownloaded(true);
                book.setLocalAudioPath(targetFile.getAbsolutePath());
                BookMetadataStore.markDownloaded(appContext, book, targetFile.getAbsolutePath(), book.getDurationMs());
                if (callback != null) {
                    MAIN.post(() -> callback.onCompleted(targetFile));
                }
            } catch (Exception e) {
                // Every failure path, including a bad URL, a bad response and a failed rename,
                // ends here and removes any partial file.
                if (tempFile.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    tempFile.delete();
                }
                if (callback != null) {
                    MAIN.post(() -> callback.onFailed(e));
                } else {
                    // With no callback, the user still sees a fixed failure toast on the main
                    // thread.
                    MAIN.post(() -> Toast.makeText(appContext, "دانلود ناموفق بود", Toast.LENGTH_SHORT).show());
                }
            } finally {
                // Freeing the id here, whether the download worked or failed, lets a later call
                // try again.
                ACTIVE_DOWNLOADS.remove(bookId);
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    /**
     * The file name is the sanitized book id plus the extension guessed from the source URL, for
     * example "<id>.m4a" when the URL ends in ".m4a".
     */
    public static File getTargetFile(Context context, DownloadedBook book) {
        String ext = guessExtension(book.getSrcUrl());
        if (TextUtils.isEmpty(ext)) {
            ext = "mp3";
        }
        File folder = BookMetadataStore.getAudioFolder(context);
        return new File(folder, BookMetadataStore.sanitize(book.getBookId()) + "." + ext);
    }

    /**
     * Uses the stored local path if there is one, otherwise the computed target. Returns false
     * only when a file existed and could not be deleted; the metadata entry is removed either way.
     */
    public static boolean deleteDownloadedBook(Context context, DownloadedBook book) {
        if (context == null || book == null || TextUtils.isEmpty(book.getBookId())) {
            return false;
        }
        File file = !TextUtils.isEmpty(book.getLocalAudioPath())
                ? new File(book.getLocalAudioPath())
                : getTargetFile(context, book);
        boolean deleted = true;
        if (file.exists()) {
            deleted = file.delete();
        }
        File temp = new File(file.getParentFile(), file.getName() + ".part");
        if (temp.exists()) {
            //noinspection ResultOfMethodCallIgnored
            temp.delete();
        }
        BookMetadataStore.remove(context, book.getBookId());
        return deleted;
    }

    /**
     * Takes the text after the last dot of the guessed file name, so "track.ogg" gives "ogg". A
     * name with no dot, a leading dot or a trailing dot falls back to "mp3".
     */
    private static String guessExtension(String url) {
        if (TextUtils.isEmpty(url)) {
            return "mp3";
        }
        String guess = URLUtil.guessFileName(url, null, null);
        int dot = guess.lastIndexOf('.');
        if (dot > 0 && dot < guess.length() - 1) {
            return guess.substring(dot + 1);
        }
        return "mp3";
    }
}
