/*
 * Fetches the current announcement from GetAnnouncement.php, filters it, optionally downloads its
 * image, and shows it once in a dialog, recording its id in shared preferences. The flow runs from
 * check to prepare to show, each step started from a Volley callback, and every failure ends
 * silently without a dialog. The stored last-seen id is the only state kept between runs, and only
 * show writes it, once the dialog has been displayed.
 */
package ir.veltero.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;

import ir.veltero.app.Global.VolleyProvider;

import org.json.JSONObject;

/**
 * Shows the announcement popup once per announcement id.
 * Calls GetAnnouncement.php which returns {id, image, text}.
 * Silently does nothing if id is not positive, if both image and text are empty,
 * or if the user has already seen this id.
 */
public class AnnouncementManager {

    private static final String PREF_NAME = "ir.veltero.app";
    /**
     * Holds the id last displayed; a new announcement must have a larger id to appear.
     */
    private static final String KEY_LAST_SEEN = "last_seen_announcement_id";
    /**
     * ImageRequest decodes the image to fit within 1600 by 1600 px, keeping its aspect ratio. With
     * RGB_565 at 2 bytes per pixel, that caps a bitmap at 1600 × 1600 × 2 = 5,120,000 bytes.
     */
    private static final int MAX_IMAGE_PX = 1600;

    public static void check(final Activity activity) {
        // A missing or closing activity is skipped, because the dialog needs a live window.
        if (activity == null || activity.isFinishing()) return;

        final SharedPreferences prefs = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        final RequestQueue queue = VolleyProvider.getRequestQueue(activity);

        String url = "https://backend.example/GetAnnouncement.php";
        StringRequest req = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Any exception here, including malformed JSON, is swallowed, so a bad
                        // body simply shows nothing.
                        try {
                            JSONObject obj = new JSONObject(response);
                            // optInt and optString supply defaults for missing keys, so a body
                            // without "id" yields 0 and is dropped below.
                            int id = obj.optInt("id", 0);
                            String image = obj.optString("image", "");
                            String text = obj.optString("text", "");
                            if (id <= 0) return;                       // no announcement running
                            if (image.trim().isEmpty() && text.trim().isEmpty()) return;
                            // Worked case: if 5 is stored and the server sends 5 or 3, nothing
                            // happens; if it sends 6, the announcement proceeds. The default of 0
                            // lets any positive id show on first run.
                            int lastSeen = prefs.getInt(KEY_LAST_SEEN, 0);
                            if (id <= lastSeen) return;                // already seen
                            // Trimmed values are passed on, so prepare and show never see
                            // surrounding whitespace.
                            prepare(activity, queue, prefs, id, image.trim(), text.trim());
                        } catch (Throwable ignored) {}
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // silent — no dialog, no crash
                    }
                });
        // The response is kept out of Volley's cache, so every check asks the server for the
        // current announcement.
        req.setShouldCache(false);
        queue.add(req);
    }

    private static void prepare(final Activity activity, RequestQueue queue,
                                final SharedPreferences prefs, final int id,
                                final String image, final String text) {
        // Text is non-empty here, because check already drops the case where both image and text
        // are empty.
        if (image.isEmpty()) {
            show(activity, prefs, id, null, text);
            return;
        }
        ImageRequest ir = new ImageRequest(image,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        show(activity, prefs, id, bitmap, text);
                    }
                },
                MAX_IMAGE_PX, MAX_IMAGE_PX, ImageView.ScaleType.FIT_CENTER,
                Bitmap.Config.RGB_565,
                new Response.ErrorListener() {
                    // If the image fails and there is no text, nothing is shown and the id is not
                    // stored, so a later check tries again.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Image failed — still show text if any
                        if (!text.isEmpty()) show(activity, prefs, id, null, text);
                    }
                });
        queue.add(ir);
    }

    private static void show(final Activity activity, final SharedPreferences prefs,
                             final int id, final Bitmap bitmap, final String text) {
        // Rechecked because the callbacks may arrive after the activity has closed; isDestroyed
        // also covers an activity that is already torn down.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        // Volley delivers its callbacks on the main thread by default, and there runOnUiThread
        // runs the block immediately.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any failure while building the dialog is swallowed; if it happens before the
                // preference write, the id stays unseen and is offered again later.
                try {
                    View view = LayoutInflater.from(activity)
                            .inflate(R.layout.dialog_announcement, null, false);
                    ImageView img = view.findViewById(R.id.annImage);
                    TextView txt = view.findViewById(R.id.annText);
                    AppCompatButton ok = view.findViewById(R.id.annOk);
                    View close = view.findViewById(R.id.annClose);

                    if (bitmap != null) {
                        img.setImageBitmap(bitmap);
                        img.setVisibility(View.VISIBLE);
                    } else {
                        img.setVisibility(View.GONE);
                    }
                    if (!text.isEmpty()) {
                        txt.setText(text);
                        txt.setVisibility(View.VISIBLE);
                    } else {
                        txt.setVisibility(View.GONE);
                    }

                    final AlertDialog dialog = new AlertDialog.Builder(activity)
                            .setView(view)
                            .setCancelable(true)
                            .create();
                    Window window = dialog.getWindow();
                    // A transparent window background leaves only the inflated layout's own
                    // drawing visible.
                    if (window != null)
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    dialog.show();

                    // Sensible width
                    if (window != null) {
                        // The dialog's current attributes are copied first, so only width and
                        // height change when they are written back after show().
                        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                        lp.copyFrom(window.getAttributes());
                        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
                        // Example: a 1080 px wide screen gives (int)(1080 × 0.88) = 950 px.
                        lp.width = (int) (screenWidth * 0.88f);
                        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        window.setAttributes(lp);
                    }

                    // Mark as seen as soon as it is displayed (shows at most once per id)
                    prefs.edit().putInt(KEY_LAST_SEEN, id).apply();

                    // Both buttons only dismiss the dialog. setCancelable(true) also allows the
                    // Back key and outside taps, and the id is already stored whichever way it
                    // closes.
                    ok.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) { dialog.dismiss(); }
                    });
                    close.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) { dialog.dismiss(); }
                    });
                } catch (Throwable ignored) {}
            }
        });
    }
}
