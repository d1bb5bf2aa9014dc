/*
 * Keeps all known books as one JSON array string in a private SharedPreferences file and rewrites
 * the whole array on every change. Reads parse the string again on each call, so a change to a
 * returned object is saved only when it is passed back through upsert. Writes replace the entry
 * with a matching book id or append a new one. Public methods are synchronized on the class so
 * that read-modify-write sequences from different threads do not interleave. The class also
 * resolves the private audio folder and turns ids into safe file names.
 */
package ir.veltero.app.Global;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ir.veltero.app.Model.DownloadedBook;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BookMetadataStore {
    private static final String PREF_NAME = "ir.veltero.app.downloads";
    private static final String KEY_BOOKS = "downloaded_books_v2";

    private BookMetadataStore() {
    }

    /**
     * The application context gives every caller the same preferences file, whatever context it
     * passes in.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    @NonNull
    public static synchronized List<DownloadedBook> getAll(Context context) {
        // A missing key reads as "[]", an empty list. Unreadable JSON gives whatever was parsed
        // before the error, and elements that are not objects are skipped.
        String raw = prefs(context).getString(KEY_BOOKS, "[]");
        if (TextUtils.isEmpty(raw)) {
            // This list is immutable, which is why the writers below copy getAll into a new
            // ArrayList before changing it.
            return Collections.emptyList();
        }
        ArrayList<DownloadedBook> books = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                if (o != null) {
                    books.add(DownloadedBook.fromJsonObject(o));
                }
            }
        } catch (JSONException ignored) {
        }
        return books;
    }

    @NonNull
    public static synchronized List<DownloadedBook> getDownloaded(Context context) {
        List<DownloadedBook> all = getAll(context);
        ArrayList<DownloadedBook> downloaded = new ArrayList<>();
        for (DownloadedBook book : all) {
            if (book.isDownloaded()) {
                downloaded.add(book);
            }
        }
        return downloaded;
    }

    @Nullable
    public static synchronized DownloadedBook find(Context context, String bookId) {
        if (TextUtils.isEmpty(bookId)) {
            return null;
        }
        for (DownloadedBook book : getAll(context)) {
            if (bookId.equals(book.getBookId())) {
                return book;
            }
        }
        return null;
    }

    /**
     * Only the first matching entry is replaced. New books go at the end, so the stored order is
     * the order of first insert.
     */
    public static synchronized void upsert(Context context, DownloadedBook book) {
        if (book == null || TextUtils.isEmpty(book.getBookId())) {
            return;
        }
        ArrayList<DownloadedBook> all = new ArrayList<>(getAll(context));
        boolean replaced = false;
        for (int i = 0; i < all.size(); i++) {
            if (book.getBookId().equals(all.get(i).getBookId())) {
                all.set(i, book);
                replaced = true;
                break;
            }
        }
        if (!replaced) {
            all.add(book);
        }
        saveAll(context, all);
    }

    /**
     * Removes every entry with this id, and saves the array even when none matched.
     */
    public static synchronized void remove(Context context, String bookId) {
        if (TextUtils.isEmpty(bookId)) {
            return;
        }
        ArrayList<DownloadedBook> all = new ArrayList<>(getAll(context));
        Iterator<DownloadedBook> iterator = all.iterator();
        while (iterator.hasNext()) {
            if (bookId.equals(iterator.next().getBookId())) {
                iterator.remove();
            }
        }
        saveAll(context, all);
    }

    /**
     * Changes the caller's object itself, storing a null path as "" and stamping the current time,
     * before saving it.
     */
    public static synchronized void markDownloaded(Context context, DownloadedBook book, String localPath, long durationMs) {
        if (book == null || TextUtils.isEmpty(book.getBookId())) {
            return;
        }
        book.setDownloaded(true);
        book.setLocalAudioPath(localPath == null ? "" : localPath);
        book.setDownloadedAt(System.currentTimeMillis());
        book.setDurationMs(durationMs);
        upsert(context, book);
    }

    /**
     * If the stored record is already downloaded, its path, timestamp and duration are copied onto
     * the incoming book. Saving fresh metadata therefore does not reset the download state.
     */
    public static synchronized void saveSnapshot(Context context, DownloadedBook book) {
        if (book == null || TextUtils.isEmpty(book.getBookId())) {
            return;
        }
        DownloadedBook existing = find(context, book.getBookId());
        if (existing != null && existing.isDownloaded()) {
            book.setDownloaded(true);
            book.setLocalAudioPath(existing.getLocalAudioPath());
            book.setDownloadedAt(existing.getDownloadedAt());
            book.setDurationMs(existing.getDurationMs());
        }
        upsert(context, book);
    }

    /**
     * A book whose toJsonObject throws is left out of the saved array. Not synchronized itself; it
     * is only called from synchronized methods.
     */
    private static void saveAll(Context context, List<DownloadedBook> books) {
        JSONArray array = new JSONArray();
        for (DownloadedBook book : books) {
            try {
                array.put(book.toJsonObject());
            } catch (JSONException ignored) {
            }
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        prefs(context).edit().putString(KEY_BOOKS, array.toString()).apply();
    }

    public static synchronized File getAudioFolder(Context context) {
        // Lives in the app's internal files directory; the result of mkdirs is not checked.
        File folder = new File(context.getApplicationContext().getFilesDir(), "audio_books");
        if (!folder.exists()) {
            //noinspection ResultOfMethodCallIgnored
            folder.mkdirs();
        }
        return folder;
    }

    public static synchronized File getAudioFile(Context context, String bookId) {
        File folder = getAudioFolder(context);
        // Always uses the .mp3 extension, whatever the source URL.
        return new File(folder, sanitize(bookId) + ".mp3");
    }

    /**
     * Replaces each character outside letters, digits, '.', '_' and '-' with '_', so "ab c/1"
     * becomes "ab_c_1"; null becomes "book".
     */
    public static String sanitize(String value) {
        if (value == null) {
            return "book";
        }
        return value.replaceAll("[^a-zA-Z0-9._-]", "_");
    }
}
