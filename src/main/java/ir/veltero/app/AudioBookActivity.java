/*
 * Runs an audiobook player screen. It shows a book's title, writer and cover, and plays its audio
 * from a downloaded file or by streaming. Book data comes from the launch intent. When only an id
 * is given, the book is fetched from a server, and a stored snapshot is used if the request fails.
 * One static ExoPlayer and MediaSession are shared by the static control methods, by the media
 * notification and by its broadcast pending intents. After the player becomes ready, a one-second
 * loop updates the seek bar, the elapsed time and the notification. Starting playback also starts
 * a background download that records a local file for later offline play.
 */
package ir.veltero.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.squareup.picasso.Picasso;

import ir.veltero.app.Global.AudioDownloadManager;
import ir.veltero.app.Global.AudioPlayerBroadcastReceiver;
import ir.veltero.app.Global.BookMetadataStore;
import ir.veltero.app.Global.VolleyProvider;
import ir.veltero.app.Model.DownloadedBook;

import java.io.File;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the player, the media session, the current book and several views in static fields, so the
 * static methods below act on whichever player was built last, even without a reference to the
 * activity.
 */
public class AudioBookActivity extends AppCompatActivity {

    /**
     * Intent extra keys used by callers that open this screen and read back by readBookFromIntent.
     * The book id extra is required for the intent path; the title must also be non-empty or the
     * server path is taken.
     */
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_WRITER = "writer";
    public static final String EXTRA_IMAGE = "image";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_EN_PDF = "en_pdf";
    public static final String EXTRA_TK_PDF = "tk_pdf";
    public static final String EXTRA_VIP = "vip";
    public static final String EXTRA_BOOK_ID = "book_id";
    public static final String EXTRA_SRC_URL = "src_url";
    public static final String EXTRA_LOCAL_AUDIO_PATH = "local_audio_path";
    public static final String EXTRA_PHONE_NUMBER = "phone_number";
    public static final String EXTRA_SHOW_PDF = "show_pdf";
    public static final String EXTRA_SERVER_JSON = "server_json";
    public static final String EXTRA_DOWNLOADED = "downloaded";

    // Variables
    @SuppressLint("StaticFieldLeak")
    public static ImageView bk_image;
    @SuppressLint("StaticFieldLeak")
    static ImageView play_action;
    @SuppressLint("StaticFieldLeak")
    static TextView bk_moved_time, bk_duration;
    /**
     * Holds the application context, assigned in onCreate. preparePlayer, the session callbacks
     * and the player listener all use it, so it must be set before any player is built.
     */
    @SuppressLint("StaticFieldLeak")
    static Context context;
    /**
     * Written by bindBook and read by sendNotification and by the end-of-book request; book_id
     * also feeds the notification's reopen intent.
     */
    public static String image, title, writer, type, book_id, phone_number, src;
    public static ProgressDialog loading;
    /**
     * True while the user's finger is on the seek bar, so the updater loop does not move the thumb
     * away from where the user is dragging.
     */
    private static boolean isUserSeeking = false;
    /**
     * Runs the updater loop and the delayed retries after playback errors.
     */
    private static Handler handler = new Handler();
    /**
     * The one shared player. preparePlayer replaces it; releasePlayerOnly, stopAndRelease and
     * onDestroy release it and set it to null, so every user checks for null first.
     */
    public static ExoPlayer exoPlayer;
    static RequestQueue queue;
    String en_pdf, tk_pdf, vip, show_pdf;
    @SuppressLint("StaticFieldLeak")
    static SeekBar seekBar;
    /**
     * Self-reposting refresh task built in onCreate and started when the player reaches the ready
     * state.
     */
    private static Runnable updater;

    // Media Session
    public static MediaSessionCompat mediaSession;
    private static final String CHANNEL_ID = "media_channel";
    /**
     * A single fixed id, so each sendNotification call replaces the previous media notification
     * instead of adding a new one.
     */
    public static final int NOTIFICATION_ID = 1;
    private static NotificationManagerCompat mNotificationManagerCompat;

    public static Boolean is_played = false;
    public static boolean bk_playing = false;

    // Shared Preferences
    SharedPreferences preferences;

    Bundle bundle;
    TextView bk_header_title, bk_writer, bk_title;
    ImageView bk_back, bk_forward_music, bk_backward_music, bk_more;

    /**
     * Upper limit for stream-error retries. The delay grows by one second per attempt (1 s, 2 s …
     * 5 s). retryCount goes back to 0 whenever a player is prepared or reaches the ready state.
     */
    private static final int MAX_RETRY = 5;
    private static int retryCount = 0;

    /**
     * Lets static code reach this screen: bookPlay calls startDownloadIfNeeded through it, and
     * stopAndRelease finishes it.
     */
    private static AudioBookActivity currentActivityInstance;

    /**
     * The merged book record for the screen. Its download flag and local path decide whether
     * playback can fall back to a file.
     */
    private static DownloadedBook currentBook;

    private LinearLayout speedChangerLayout;
    private TextView speedValueText;
    /**
     * Static, so the chosen speed survives player rebuilds. It is applied again in preparePlayer,
     * bookPlay and each retry.
     */
    private static float currentPlaybackSpeed = 1.0f;
    private TextView dl_progress_text;
    private boolean initialDataLoaded = false;

    /**
     * Finds all views before loading the book, because bindBook writes into them. The request
     * queue and the application context are also set before loadBookFromIntentOrServer, because
     * the server request and preparePlayer depend on them.
     */
    @SuppressLint({"MissingInflatedId", "CutPasteId"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_book);

        bk_header_title = findViewById(R.id.bk_header_title);
        bk_writer = findViewById(R.id.bk_writer);
        bk_title = findViewById(R.id.bk_title);
        bk_image = findViewById(R.id.bk_image);
        play_action = findViewById(R.id.play_action);
        seekBar = findViewById(R.id.seekbar);
        bk_moved_time = findViewById(R.id.bk_moved_time);
        bk_duration = findViewById(R.id.bk_duration);
        bk_back = findViewById(R.id.bk_back);
        bk_forward_music = findViewById(R.id.bk_forward_music);
        bk_backward_music = findViewById(R.id.bk_backward_music);
        bk_more = findViewById(R.id.bk_more);
        speedChangerLayout = findViewById(R.id.speed_changer);
        dl_progress_text = findViewById(R.id.dl_progress_text);

        // The speed label is taken to be the second child of the speed layout. If that child is
        // missing or is not a TextView, speedValueText stays null and label updates are skipped.
        if (speedChangerLayout != null && speedChangerLayout.getChildCount() > 1 && speedChangerLayout.getChildAt(1) instanceof TextView) {
            speedValueText = (TextView) speedChangerLayout.getChildAt(1);
        }

        updateSpeedChangerLabel();

        queue = VolleyProvider.getRequestQueue(this);

        MainActivity.changeStatusBarColor(AudioBookActivity.this, getWindow());
        // With no extras, book_id becomes empty, and the server fallback in
        // loadBookFromIntentOrServer then does nothing.
        bundle = getIntent().getExtras();
        if (bundle != null) {
            book_id = bundle.getString(EXTRA_BOOK_ID, "");
        } else {
            book_id = "";
        }

        context = getApplicationContext();
        // Closes those list screens if they report themselves active, so they are not left under
        // the player.
        if (NotStudiedBooksActivity.active) NotStudiedBooksActivity.instance.finish();
        if (GetStudiedActivity.active) GetStudiedActivity.instance.finish();

        // Asks for notification permission when it has been denied. Until it is granted,
        // sendNotification builds the notification but returns without posting it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }

        // Stays hidden until bindBook finds a book of type "1" with show_pdf "1".
        bk_more.setVisibility(View.INVISIBLE);
        currentActivityInstance = this;

        // The stored phone number is sent with both the book lookup and the end-of-book report.
        preferences = getSharedPreferences("ir.veltero.app", MODE_PRIVATE);
        phone_number = preferences.getString("phone_number", "");
        mNotificationManagerCompat = NotificationManagerCompat.from(this);

        // The PDF choice dialog is built once and shown again on each tap of the more button.
        final Dialog dialog = new Dialog(AudioBookActivity.this);
        dialog.setContentView(R.layout.dialog_pdf_viewer);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialog.setCancelable(true);

        AppCompatButton show_en_pdf = dialog.findViewById(R.id.show_en_pdf);
        AppCompatButton show_tk_pdf = dialog.findViewById(R.id.show_tk_pdf);

        loadBookFromIntentOrServer();

        // Playback is allowed when vip is "1" or a downloaded file exists on disk. A book flagged
        // as downloaded whose file is gone also gets through here, for example with vip "0",
        // downloaded true and the file deleted. Anything else only shows a toast.
        play_action.setOnClickListener(view -> {
            if (!Objects.equals(vip, "1") && !hasPlayableLocalBook()) {
                if (currentBook != null && currentBook.isDownloaded()) {
                    bookPlay(getBaseContext());
                } else {
                    Toast.makeText(AudioBookActivity.this, "شما اشتراک ندارید", Toast.LENGTH_SHORT).show();
                }
            } else {
                bookPlay(getBaseContext());
            }
        });

        // Goes through onBackPressed, which brings MainActivity forward without finishing this
        // screen.
        bk_back.setOnClickListener(view -> onBackPressed());
        bk_forward_music.setOnClickListener(view -> bookForward());
        bk_backward_music.setOnClickListener(view -> bookBackward());

        if (speedChangerLayout != null) {
            speedChangerLayout.setOnClickListener(v -> showSpeedDialog());
        }

        // The button click listeners are set again on every show, and an empty PDF URL is ignored.
        bk_more.setOnClickListener(view -> {
            dialog.show();
            show_en_pdf.setOnClickListener(_view -> {
                if (!TextUtils.isEmpty(en_pdf)) {
                    openPDFViewer(en_pdf);
                }
            });
            show_tk_pdf.setOnClickListener(_view -> {
                if (!TextUtils.isEmpty(tk_pdf)) {
                    openPDFViewer(tk_pdf);
                }
            });
        });

        // Each tick shows the elapsed time, sets the seek bar as a percentage and refreshes the
        // notification. For example, 90,000 ms of 600,000 ms gives 15. It reposts itself even
        // while the player is null, so it runs until removeCallbacks is called on it.
        updater = () -> {
            if (exoPlayer != null) {
                long currentPos = exoPlayer.getCurrentPosition();
                long duration = exoPlayer.getDuration();
                bk_moved_time.setText(millisecondsToTimer(currentPos));

                if (duration > 0) {
                    if (!isUserSeeking) {
                        // Multiplies in long before dividing, so long positions do not overflow an
                        // int.
                        seekBar.setProgress((int) ((currentPos * 100L) / duration));
                    }
                } else {
                    seekBar.setProgress(0);
                }
                sendNotification(AudioBookActivity.this);
            }
            handler.postDelayed(updater, 1000);
        };

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Only user drags seek, which maps the percentage back to milliseconds. For example,
            // progress 25 of a 400,000 ms book seeks to 100,000 ms. Unknown or zero durations are
            // skipped.
            @Override
            public void onProgressChanged(SeekBar sBar, int progress, boolean fromUser) {
                if (fromUser && (exoPlayer != null) && (exoPlayer.getDuration() > 0)) {
                    long duration = exoPlayer.getDuration();
                    long playPosition = (progress * duration) / 100L;
                    exoPlayer.seekTo(playPosition);
                    sendNotification(AudioBookActivity.this);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar sBar) {
                isUserSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar sBar) {
                isUserSeeking = false;
                sendNotification(AudioBookActivity.this);
            }
        });
    }

    /**
     * Offers six preset speeds and pre-selects the current one, comparing floats with a 0.001
     * tolerance. A speed that matches no preset leaves index 2 (1.0x) checked.
     */
    private void showSpeedDialog() {
        if (isFinishing()) return;

        final String[] labels = {"0.5x", "0.75x", "1.0x", "1.25x", "1.5x", "2.0x"};
        final float[] speeds = {0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f};

        int checkedIndex = 2;
        for (int i = 0; i < speeds.length; i++) {
            if (Math.abs(currentPlaybackSpeed - speeds[i]) < 0.001f) {
                checkedIndex = i;
                break;
            }
        }

        new AlertDialog.Builder(this).setTitle("تغییر سرعت پخش").setSingleChoiceItems(labels, checkedIndex, (dialog, which) -> {
            applyPlaybackSpeed(speeds[which]);
            dialog.dismiss();
        }).setNegativeButton("انصراف", null).show();
    }

    /**
     * Stores the speed even when no player exists, so the next preparePlayer applies it. Errors
     * from the player are swallowed, and the label, a toast and the notification are updated
     * either way.
     */
    private void applyPlaybackSpeed(float speed) {
        currentPlaybackSpeed = speed;
        if (exoPlayer != null) {
            try {
                exoPlayer.setPlaybackSpeed(currentPlaybackSpeed);
            } catch (Exception ignored) {
            }
        }
        updateSpeedChangerLabel();
        Toast.makeText(this, "سرعت پخش: " + formatSpeed(currentPlaybackSpeed), Toast.LENGTH_SHORT).show();
        sendNotification(this);
    }

    private void updateSpeedChangerLabel() {
        if (speedValueText != null) {
            speedValueText.setText(formatSpeed(currentPlaybackSpeed));
        }
    }

    /**
     * Returns fixed labels for the six presets. Any other value falls back to Java float text; for
     * example, 1.1f gives "1.1x".
     */
    private String formatSpeed(float speed) {
        if (Math.abs(speed - 1.0f) < 0.001f) return "1.0x";
        if (Math.abs(speed - 0.5f) < 0.001f) return "0.5x";
        if (Math.abs(speed - 0.75f) < 0.001f) return "0.75x";
        if (Math.abs(speed - 1.25f) < 0.001f) return "1.25x";
        if (Math.abs(speed - 1.5f) < 0.001f) return "1.5x";
        if (Math.abs(speed - 2.0f) < 0.001f) return "2.0x";
        return speed + "x";
    }

    /**
     * اول از Intent می‌خواند تا صفحه فوراً و بدون نیاز به سرور آماده شود.
     * اگر دیتا از intent نیامده بود، آن را با getBook از سرور می‌گیرد.
     */
    private void loadBookFromIntentOrServer() {
        // The intent path needs a book id and a title. The intent values are then filled in from
        // the stored snapshot before binding.
        DownloadedBook intentBook = readBookFromIntent(getIntent());
        if (intentBook != null && !TextUtils.isEmpty(intentBook.getTitle())) {
            currentBook = mergeWithStoredState(intentBook);
            bindBook(currentBook);
            initialDataLoaded = true;

            if (!TextUtils.isEmpty(currentBook.getLocalAudioPath()) && new File(currentBook.getLocalAudioPath()).exists()) {
                preparePlayer(Uri.fromFile(new File(currentBook.getLocalAudioPath())).toString());
            } else if (!TextUtils.isEmpty(currentBook.getSrcUrl())) {
                preparePlayer(currentBook.getSrcUrl().replace("http:", "https:"));
            }
            // Returning here means the server is never asked when the intent was complete enough.
            return;
        }

        // fallback برای جاهایی که فقط book_id ارسال شده
        if (!TextUtils.isEmpty(book_id)) {
            // This dialog is closed in the response's finally block, in the error listener, or
            // when the player reaches the ready state.
            loading = ProgressDialog.show(this, "", "در حال بارگذاری...", true);
            loading.show();

            // Expects a "book" array in the response and uses only its first element. A missing
            // key or an empty array throws JSONException, which leads to the error toast.
            JsonObjectRequest getBookInfo = new JsonObjectRequest(Request.Method.GET, "https://audiobooks.example/getBook.php?id=" + Uri.encode(book_id) + "&phone_number=" + Uri.encode(phone_number), null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        JSONArray jsonArray = response.getJSONArray("book");
                        JSONObject jsonObject = jsonArray.getJSONObject(0);

                        // The server record is merged with the stored one so download state is
                        // kept, then saved as the new snapshot.
                        currentBook = DownloadedBook.fromServerJson(jsonObject, book_id, phone_number);
                        currentBook = mergeWithStoredState(currentBook);
                        BookMetadataStore.saveSnapshot(AudioBookActivity.this, currentBook);
                        bindBook(currentBook);
                        initialDataLoaded = true;

                        // vip and src come from bindBook. Only vip "1" streams, after the URL is
                        // upgraded to https and saved back into the snapshot.
                        if (Objects.equals(vip, "1")) {
                            if (!TextUtils.isEmpty(src)) {
                                src = src.replace("http:", "https:");
                                currentBook.setSrcUrl(src);
                                BookMetadataStore.saveSnapshot(AudioBookActivity.this, currentBook);
                                preparePlayer(src);
                            }
                        } else if (hasPlayableLocalBook()) {
                            preparePlayer(Uri.fromFile(new File(currentBook.getLocalAudioPath())).toString());
                        } else {
                            Toast.makeText(AudioBookActivity.this, "شما اشتراک ندارید", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(AudioBookActivity.this, "خطا در دریافت اطلاعات کتاب", Toast.LENGTH_SHORT).show();
                    } finally {
                        dismissLoading();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dismissLoading();
                    // Offline fallback: the stored snapshot is used as is, and only a local file
                    // can be played from it.
                    DownloadedBook stored = BookMetadataStore.find(AudioBookActivity.this, book_id);
                    if (stored != null) {
                        currentBook = stored;
                        bindBook(currentBook);
                        initialDataLoaded = true;
                        if (hasPlayableLocalBook()) {
                            preparePlayer(Uri.fromFile(new File(currentBook.getLocalAudioPath())).toString());
                        } else {
                            Toast.makeText(AudioBookActivity.this, "اتصال اینترنت خود را بررسی کنید", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(AudioBookActivity.this, "اتصال اینترنت خود را بررسی کنید", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            queue.add(getBookInfo);
        }
    }

    /**
     * Copies the book into the fields read by the play gate, the PDF dialog and the notification,
     * then fills the views. A null book changes nothing.
     */
    private void bindBook(DownloadedBook book) {
        if (book == null) return;

        title = book.getTitle();
        writer = book.getWriter();
        type = book.getType();
        image = book.getImage();
        en_pdf = book.getEnPdf();
        tk_pdf = book.getTkPdf();
        vip = book.getVip();
        show_pdf = book.getShowPdf();
        src = book.getSrcUrl();

        if (TextUtils.equals(type, "1") && TextUtils.equals(show_pdf, "1")) {
            bk_more.setVisibility(View.VISIBLE);
        } else {
            bk_more.setVisibility(View.INVISIBLE);
        }

        bk_header_title.setText(title);
        bk_title.setText(title);
        bk_writer.setText(writer);
        // Loads the cover with Picasso. An empty image URL shows a system placeholder instead.
        if (!TextUtils.isEmpty(image)) {
            Picasso.get().load(image).into(bk_image);
        } else {
            bk_image.setImageResource(android.R.drawable.ic_menu_report_image);
        }
    }

    /**
     * Fills each empty field of the incoming record from the stored one, keeping non-empty
     * incoming values. When a stored record exists, the download flag, download time and duration
     * are always taken from it. The incoming object is changed and returned.
     */
    private DownloadedBook mergeWithStoredState(DownloadedBook incoming) {
        DownloadedBook stored = BookMetadataStore.find(this, incoming.getBookId());
        if (stored == null) return incoming;

        if (TextUtils.isEmpty(incoming.getTitle())) incoming.setTitle(stored.getTitle());
        if (TextUtils.isEmpty(incoming.getWriter())) incoming.setWriter(stored.getWriter());
        if (TextUtils.isEmpty(incoming.getImage())) incoming.setImage(stored.getImage());
        if (TextUtils.isEmpty(incoming.getType())) incoming.setType(stored.getType());
        if (TextUtils.isEmpty(incoming.getEnPdf())) incoming.setEnPdf(stored.getEnPdf());
        if (TextUtils.isEmpty(incoming.getTkPdf())) incoming.setTkPdf(stored.getTkPdf());
        if (TextUtils.isEmpty(incoming.getVip())) incoming.setVip(stored.getVip());
        if (TextUtils.isEmpty(incoming.getSrcUrl())) incoming.setSrcUrl(stored.getSrcUrl());
        if (TextUtils.isEmpty(incoming.getShowPdf())) incoming.setShowPdf(stored.getShowPdf());
        if (TextUtils.isEmpty(incoming.getLocalAudioPath())) incoming.setLocalAudioPath(stored.getLocalAudioPath());
        incoming.setDownloaded(stored.isDownloaded());
        incoming.setDownloadedAt(stored.getDownloadedAt());
        incoming.setDurationMs(stored.getDurationMs());
        return incoming;
    }

    /**
     * All four conditions must hold: a current book, the downloaded flag, a non-empty path, and a
     * file at that path.
     */
    private static boolean hasPlayableLocalBook() {
        return currentBook != null && currentBook.isDownloaded() && !TextUtils.isEmpty(currentBook.getLocalAudioPath()) && new File(currentBook.getLocalAudioPath()).exists();
    }

    /**
     * Errors are swallowed so that closing an already gone dialog does not break the response
     * handlers.
     */
    private void dismissLoading() {
        try {
            if (loading != null && loading.isShowing()) {
                loading.dismiss();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Skips 5 s ahead and clamps to the duration. For example, at 598,000 of 600,000 ms it seeks
     * to 600,000. A negative (unknown) duration skips the clamp.
     */
    public static void bookForward() {
        if (exoPlayer != null) {
            long currentPosition = exoPlayer.getCurrentPosition();
            long duration = exoPlayer.getDuration();
            long seekTo = currentPosition + 5000;
            if (duration < 0 || seekTo <= duration) {
                exoPlayer.seekTo(seekTo);
            } else {
                exoPlayer.seekTo(duration);
            }
        }
    }

    /**
     * Skips 5 s back and clamps at 0; for example, 3,000 ms goes to 0.
     */
    public static void bookBackward() {
        if (exoPlayer != null) {
            long seekTo = exoPlayer.getCurrentPosition() - 5000;
            if (seekTo >= 0) {
                exoPlayer.seekTo(seekTo);
            } else {
                exoPlayer.seekTo(0);
            }
        }
    }

    /**
     * Splits milliseconds into hours, minutes and seconds. Only seconds are zero-padded, and hours
     * appear only when non-zero. For example, 3,725,000 ms gives "1:2:05" and 65,000 ms gives
     * "1:05".
     */
    private static String millisecondsToTimer(long milliSeconds) {
        String timerString = "";
        String secondsString;

        int hours = (int) (milliSeconds / (1000 * 60 * 60));
        int minutes = (int) (milliSeconds % (1000 * 60 * 60)) / (1000 * 60);
        int seconds = (int) ((milliSeconds % (1000 * 60 * 60) % (1000 * 60) / 1000));

        if (hours > 0) {
            timerString = hours + ":";
        }
        if (seconds < 10) {
            secondsString = "0" + seconds;
        } else {
            secondsString = "" + seconds;
        }

        timerString = timerString + minutes + ":" + secondsString;
        return timerString;
    }

    /**
     * Toggles playback. The player counts as paused only when it is neither playing nor set to
     * play when ready, so a buffering player waiting to play gets paused. A finished book is first
     * rewound to 0. Starting also sets the speed, the icon and the download. Exceptions are
     * swallowed, and the notification is refreshed in every case where a player exists.
     */
    public static void bookPlay(Context ctx) {
        if (exoPlayer == null) return;
        try {
            if (exoPlayer.getPlaybackState() == Player.STATE_ENDED) {
                exoPlayer.seekTo(0);
            }
            if (!exoPlayer.isPlaying() && !exoPlayer.getPlayWhenReady()) {
                exoPlayer.setPlaybackSpeed(currentPlaybackSpeed);
                exoPlayer.setPlayWhenReady(true);
                play_action.setImageResource(R.drawable.pause);
                bk_playing = true;

                // از همین لحظه دانلود پس‌زمینه فعال بشه
                if (currentActivityInstance != null) {
                    // With no activity instance, a stored snapshot that is not yet downloaded is
                    // downloaded without a progress callback.
                    currentActivityInstance.startDownloadIfNeeded();
                } else if (context != null && !TextUtils.isEmpty(book_id)) {
                    DownloadedBook stored = BookMetadataStore.find(context, book_id);
                    if (stored != null && !stored.isDownloaded()) {
                        AudioDownloadManager.downloadBook(context, stored, null);
                    }
                }
            } else {
                exoPlayer.setPlayWhenReady(false);
                play_action.setImageResource(R.drawable.play);
            }
        } catch (Exception ignored) {
        }
        sendNotification(ctx);
    }

    /**
     * Does nothing when the file is already on disk (the progress text is hidden) or when there is
     * no source URL. Otherwise it downloads with progress shown as a percentage.
     */
    private void startDownloadIfNeeded() {
        if (currentBook == null) return;
        if (currentBook.isDownloaded() && !TextUtils.isEmpty(currentBook.getLocalAudioPath()) && new File(currentBook.getLocalAudioPath()).exists()) {
            if (dl_progress_text != null) dl_progress_text.setVisibility(View.GONE);
            return;
        }
        if (TextUtils.isEmpty(currentBook.getSrcUrl())) return;

        if (dl_progress_text != null) {
            dl_progress_text.setVisibility(View.VISIBLE);
            dl_progress_text.setText("در حال دانلود: 0%");
        }

        // The callbacks are posted to the UI thread because they touch views.
        AudioDownloadManager.downloadBook(this, currentBook, new AudioDownloadManager.DownloadCallback() {
            @Override
            public void onProgress(int percent) {
                runOnUiThread(() -> {
                    if (dl_progress_text != null) {
                        dl_progress_text.setVisibility(View.VISIBLE);
                        dl_progress_text.setText("در حال دانلود: " + percent + "%");
                    }
                });
            }

            // Recording the path and saving the snapshot makes hasPlayableLocalBook true. That
            // lets the play gate and the player's error handler switch to the file.
            @Override
            public void onCompleted(File file) {
                runOnUiThread(() -> {
                    if (currentBook != null) {
                        currentBook.setDownloaded(true);
                        currentBook.setLocalAudioPath(file.getAbsolutePath());
                        BookMetadataStore.saveSnapshot(AudioBookActivity.this, currentBook);
                    }
                    if (dl_progress_text != null) dl_progress_text.setVisibility(View.GONE);
                    Toast.makeText(AudioBookActivity.this, "دانلود کامل شد", Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onFailed(Exception e) {
                runOnUiThread(() -> {
                    if (dl_progress_text != null) {
                        dl_progress_text.setText("دانلود ناموفق بود");
                        dl_progress_text.setVisibility(View.GONE);
                    }
                    Toast.makeText(AudioBookActivity.this, "دانلود ناموفق بود", Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * Publishes the playback state, metadata and a media-style notification with backward,
     * play/pause and forward actions. It returns early without a player, context or session.
     */
    public static void sendNotification(Context ctx) {
        if (exoPlayer == null || ctx == null || mediaSession == null) return;

        // Being set to play when ready counts as playing, so the pause icon also shows while
        // buffering.
        boolean playing = exoPlayer.isPlaying() || exoPlayer.getPlayWhenReady();
        int playOrPause = playing ? R.drawable.notif_pause : R.drawable.notif_play;
        long duration = exoPlayer.getDuration();
        long position = exoPlayer.getCurrentPosition();
        boolean indeterminate = duration <= 0;
        int progress = 0;

        // Percentage clamped to 0–100. With an unknown duration it stays 0 and the bar is
        // indeterminate.
        if (duration > 0) {
            progress = (int) ((100L * position) / duration);
            if (progress < 0) progress = 0;
            if (progress > 100) progress = 100;
        }

        int state = playing ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
        // Reports the chosen speed only while playing, and 1 while paused.
        PlaybackStateCompat playbackState = new PlaybackStateCompat.Builder().setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_FAST_FORWARD | PlaybackStateCompat.ACTION_REWIND | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SEEK_TO).setState(state, position, playing ? currentPlaybackSpeed : 1f).build();
        mediaSession.setPlaybackState(playbackState);

        MediaMetadataCompat metadata = new MediaMetadataCompat.Builder().putString(MediaMetadataCompat.METADATA_KEY_TITLE, title != null ? title : "").putString(MediaMetadataCompat.METADATA_KEY_ARTIST, writer != null ? writer : "").putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration > 0 ? duration : 0).build();
        mediaSession.setMetadata(metadata);

        // Each action is a broadcast to AudioPlayerBroadcastReceiver with its own action name and
        // request code (0, 1 and 2).
        Intent playIntent = new Intent(ctx, AudioPlayerBroadcastReceiver.class);
        playIntent.setAction("ACTION_PLAY");
        PendingIntent playPendingIntent = PendingIntent.getBroadcast(ctx, 0, playIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent forwardIntent = new Intent(ctx, AudioPlayerBroadcastReceiver.class);
        forwardIntent.setAction("ACTION_FORWARD");
        PendingIntent forwardPendingIntent = PendingIntent.getBroadcast(ctx, 1, forwardIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent backwardIntent = new Intent(ctx, AudioPlayerBroadcastReceiver.class);
        backwardIntent.setAction("ACTION_BACKWARD");
        PendingIntent backwardPendingIntent = PendingIntent.getBroadcast(ctx, 2, backwardIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent openIntent = new Intent(ctx, AudioBookActivity.class);
        openIntent.putExtra(EXTRA_BOOK_ID, book_id);
        // SINGLE_TOP with REORDER_TO_FRONT brings an existing player screen forward, where
        // onNewIntent receives the book id.
        openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 3, openIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Builds the low-importance silent channel on every call on Android O and later. Creating
        // a channel whose id already exists does not make a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Media Playback", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Audio book playback controls");
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            NotificationManagerCompat.from(ctx).createNotificationChannel(channel);
        }

        // Shows the elapsed and total time, for example "2:05 / 10:00", with "0:00" as the total
        // when the duration is unknown.
        String timeText = millisecondsToTimer(position) + " / " + (duration > 0 ? millisecondsToTimer(duration) : "0:00");

        // The when time is set to now minus the position, so the chronometer reads the elapsed
        // position; a position of 30,000 ms shows 0:30. The notification is ongoing only while
        // playing, and the compact view shows all three actions.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, CHANNEL_ID).setSmallIcon(R.drawable.logo).setContentTitle(title != null ? title : "").setContentText(writer != null ? writer : "").setSubText(timeText).setContentIntent(contentIntent).setOnlyAlertOnce(true).setShowWhen(true).setWhen(duration > 0 ? (System.currentTimeMillis() - position) : System.currentTimeMillis()).setUsesChronometer(playing && duration > 0).setOngoing(playing).setSilent(true).setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setCategory(NotificationCompat.CATEGORY_TRANSPORT).setPriority(NotificationCompat.PRIORITY_LOW).setProgress(100, progress, indeterminate).addAction(R.drawable.notif_rewind, "backward", backwardPendingIntent).addAction(playOrPause, playing ? "pause" : "play", playPendingIntent).addAction(R.drawable.notif_forward, "forward", forwardPendingIntent).setStyle(new MediaStyle().setMediaSession(mediaSession.getSessionToken()).setShowActionsInCompactView(0, 1, 2));

        Notification notification = builder.build();
        // The notification is built first, but it is posted only when the permission is granted.
        if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
        NotificationManagerCompat.from(ctx).notify(NOTIFICATION_ID, notification);
    }

    /**
     * Builds a fresh player and media session for one URL, a local file URI or an http(s) stream.
     * It does not start playback: bookPlay or a session callback does that. Setup errors are
     * swallowed, which can leave no player.
     */
    static void preparePlayer(String url) {
        is_played = false;
        bk_playing = false;
        retryCount = 0;

        try {
            releasePlayerOnly();

            DefaultTrackSelector trackSelector = new DefaultTrackSelector(context);
            // Buffering: at least 10 s and at most 60 s buffered, 1.5 s needed to start, and 3 s
            // needed after a rebuffer.
            DefaultLoadControl loadControl = new DefaultLoadControl.Builder().setBufferDurationsMs(10000, 60000, 1500, 3000).build();

            exoPlayer = new ExoPlayer.Builder(context).setTrackSelector(trackSelector).setLoadControl(loadControl).build();

            // A new session replaces the old one, so its callbacks always control the current
            // static player.
            if (mediaSession != null) mediaSession.release();
            mediaSession = new MediaSessionCompat(context, "audio_session");
            mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mediaSession.setActive(true);
            mediaSession.setCallback(new MediaSessionCompat.Callback() {
                @Override
                public void onPlay() {
                    if (exoPlayer != null) {
                        exoPlayer.setPlayWhenReady(true);
                        if (play_action != null) play_action.setImageResource(R.drawable.pause);
                        sendNotification(context);
                    }
                }

                @Override
                public void onPause() {
                    if (exoPlayer != null) {
                        exoPlayer.setPlayWhenReady(false);
                        if (play_action != null) play_action.setImageResource(R.drawable.play);
                        sendNotification(context);
                    }
                }

                @Override
                public void onSkipToNext() {
                    bookForward();
                    sendNotification(context);
                }

                @Override
                public void onSkipToPrevious() {
                    bookBackward();
                    sendNotification(context);
                }

                @Override
                public void onSeekTo(long pos) {
                    if (exoPlayer != null) {
                        exoPlayer.seekTo(pos);
                        sendNotification(context);
                    }
                }
            });

            Uri mediaUri = Uri.parse(url);
            MediaItem mediaItem = MediaItem.fromUri(mediaUri);
            // A progressive source plays a single file, whether it comes from disk or over http.
            DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(context, "exoplayer_musinbc");
            ProgressiveMediaSource.Factory mediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory);
            MediaSource mediaSource = mediaSourceFactory.createMediaSource(mediaItem);

            exoPlayer.setMediaSource(mediaSource);
            exoPlayer.prepare();

            try {
                exoPlayer.setPlaybackSpeed(currentPlaybackSpeed);
            } catch (Exception ignored) {
            }
            exoPlayer.addListener(new Player.Listener() {
                // On ready, it resets retries, shows the duration, closes the loading dialog and
                // restarts the updater. Removing the updater first keeps only one loop running.
                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    if (playbackState == Player.STATE_READY) {
                        retryCount = 0;
                        long duration = exoPlayer.getDuration();
                        if (duration > 0) {
                            bk_duration.setText(millisecondsToTimer(duration));
                        } else {
                            bk_duration.setText("0:00");
                        }
                        if (loading != null) {
                            try {
                                loading.dismiss();
                            } catch (Exception ignored) {
                            }
                        }
                        handler.removeCallbacks(updater);
                        handler.post(updater);
                        sendNotification(context);
                    } else if (playbackState == Player.STATE_ENDED) {
                        handler.removeCallbacks(updater);
                        exoPlayer.setPlayWhenReady(false);
                        play_action.setImageResource(R.drawable.play);
                        Toast.makeText(context, "اتمام کتاب", Toast.LENGTH_SHORT).show();
                        NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        if (nMgr != null) {
                            nMgr.cancel(NOTIFICATION_ID);
                        }
                        String studiedType = (type != null && type.equals("1")) ? "newStudied" : "newKidStudied";
                        JsonObjectRequest newStudied = new JsonObjectRequest(Request.Method.GET, "https://audiobooks.example/" + studiedType + ".php?phone_number=" + Uri.encode(phone_number) + "&book_id=" + Uri.encode(book_id) + "&time=" + exoPlayer.getDuration() / 1000, null, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                            }
                        });
                        queue.add(newStudied);
                    }
                }

                // Keeps the position before recovering. If a downloaded file now exists and this
                // player was streaming, it rebuilds from the file at the same position and plays.
                @Override
                public void onPlayerError(@NonNull PlaybackException error) {
                    if (exoPlayer == null) return;

                    long resumePosition = exoPlayer.getCurrentPosition();

                    // اگر فایل محلی داریم و خطا از خود آن نبود، پخش را بدون اینترنت از همان فایل دوباره آماده کن
                    if (currentBook != null && hasPlayableLocalBook() && !url.startsWith("file:")) {
                        try {
                            preparePlayer(Uri.fromFile(new File(currentBook.getLocalAudioPath())).toString());
                            if (exoPlayer != null) {
                                exoPlayer.seekTo(resumePosition);
                                exoPlayer.setPlayWhenReady(true);
                            }
                            return;
                        } catch (Exception ignored) {
                        }
                    }

                    // Otherwise it retries the same player up to five times with delays of 1 to 5
                    // s, 15 s in total, seeking back and re-preparing each time. After that it
                    // only shows a toast.
                    if (retryCount < MAX_RETRY) {
                        retryCount++;
                        long delay = retryCount * 1000L;
                        handler.postDelayed(() -> {
                            try {
                                exoPlayer.seekTo(resumePosition);
                                exoPlayer.prepare();
                                exoPlayer.setPlayWhenReady(true);
                                exoPlayer.setPlaybackSpeed(currentPlaybackSpeed);
                                play_action.setImageResource(R.drawable.pause);
                            } catch (Exception ignored) {
                            }
                        }, delay);
                    } else {
                        Toast.makeText(context, "پخش موقتاً قطع شد؛ دوباره تلاش کنید", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            sendNotification(context);
        } catch (Exception ignored) {
        }
    }

    /**
     * Tears everything down in separate try blocks, so a failure in one step does not skip the
     * rest. It stops the updater, the player and the session, cancels the notification, resets the
     * flags and finishes the screen.
     */
    public static void stopAndRelease(Context ctx) {
        try {
            if (handler != null && updater != null) {
                handler.removeCallbacks(updater);
            }
        } catch (Exception ignored) {
        }

        try {
            if (exoPlayer != null) {
                exoPlayer.setPlayWhenReady(false);
                exoPlayer.stop();
                exoPlayer.release();
                exoPlayer = null;
            }
        } catch (Exception ignored) {
        }

        try {
            if (mediaSession != null) {
                mediaSession.setActive(false);
                mediaSession.release();
                mediaSession = null;
            }
        } catch (Exception ignored) {
        }

        try {
            // Uses the given context, or the stored application context when none is given.
            Context target = ctx != null ? ctx : context;
            if (target != null) {
                NotificationManager nMgr = (NotificationManager) target.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nMgr != null) {
                    nMgr.cancel(NOTIFICATION_ID);
                }
                NotificationManagerCompat.from(target).cancel(NOTIFICATION_ID);
            }
        } catch (Exception ignored) {
        }

        bk_playing = false;
        is_played = false;
        retryCount = 0;

        try {
            if (loading != null) {
                loading.dismiss();
                loading = null;
            }
        } catch (Exception ignored) {
        }

        try {
            if (currentActivityInstance != null) {
                currentActivityInstance.finish();
                currentActivityInstance = null;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Releases only the player and leaves the session and notification alone, so preparePlayer can
     * replace the player in place.
     */
    private static void releasePlayerOnly() {
        try {
            if (exoPlayer != null) {
                exoPlayer.release();
                exoPlayer = null;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Hands the PDF URL to an external viewer without keeping it in history. When no app can open
     * it, the exception becomes a toast.
     */
    public void openPDFViewer(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), "application/pdf");
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "برنامه‌ای برای باز کردن PDF پیدا نشد", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns null when there is no intent or no book id. Missing extras become null fields, and
     * the downloaded flag defaults to false.
     */
    private DownloadedBook readBookFromIntent(Intent intent) {
        if (intent == null) return null;
        String incomingBookId = intent.getStringExtra(EXTRA_BOOK_ID);
        if (TextUtils.isEmpty(incomingBookId)) return null;

        DownloadedBook book = new DownloadedBook();
        book.setBookId(incomingBookId);
        book.setTitle(intent.getStringExtra(EXTRA_TITLE));
        book.setWriter(intent.getStringExtra(EXTRA_WRITER));
        book.setImage(intent.getStringExtra(EXTRA_IMAGE));
        book.setType(intent.getStringExtra(EXTRA_TYPE));
        book.setEnPdf(intent.getStringExtra(EXTRA_EN_PDF));
        book.setTkPdf(intent.getStringExtra(EXTRA_TK_PDF));
        book.setVip(intent.getStringExtra(EXTRA_VIP));
        book.setSrcUrl(intent.getStringExtra(EXTRA_SRC_URL));
        book.setLocalAudioPath(intent.getStringExtra(EXTRA_LOCAL_AUDIO_PATH));
        book.setPhoneNumber(intent.getStringExtra(EXTRA_PHONE_NUMBER));
        book.setShowPdf(intent.getStringExtra(EXTRA_SHOW_PDF));
        book.setServerJson(intent.getStringExtra(EXTRA_SERVER_JSON));
        book.setDownloaded(intent.getBooleanExtra(EXTRA_DOWNLOADED, false));
        return book;
    }

    /**
     * An intent with the same book id, or without one, is ignored and playback continues.
     * setIntent must come before loadBookFromIntentOrServer because that method reads getIntent().
     * The play icon is reset because the new player starts paused.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        DownloadedBook incoming = readBookFromIntent(intent);
        // another book's row brings this open player to the front (REORDER_TO_FRONT): switch to that book
        if (incoming != null && !TextUtils.equals(incoming.getBookId(), book_id)) {
            setIntent(intent);
            book_id = incoming.getBookId();
            play_action.setImageResource(R.drawable.play);
            loadBookFromIntentOrServer();
        }
    }

    /**
     * Refreshes the notification when the screen leaves view, so it shows the current state.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try {
            sendNotification(this);
        } catch (Exception ignored) {
        }
    }

    /**
     * Destroying the screen releases the shared player and session and removes the notification,
     * which ends playback.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            handler.removeCallbacks(updater);
            if (mediaSession != null) {
                mediaSession.release();
                mediaSession = null;
            }
            if (exoPlayer != null) {
                exoPlayer.release();
                exoPlayer = null;
            }
            NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
        } catch (Exception ignored) {
        }
    }

    /**
     * Does not call super, so this screen is not finished. MainActivity is brought forward while
     * the player keeps running.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);
    }
}
