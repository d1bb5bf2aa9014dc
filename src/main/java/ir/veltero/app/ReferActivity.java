/*
 * Shows the signed-in user's own referral code and lets them copy or share it. onCreate reads the
 * stored phone number and asks the server for that user's record. It writes the returned code into
 * both the ref_code label and the referral_code field. The copy and share handlers read that field
 * when tapped, so they use whatever value it holds at that moment. The screen also plays an
 * animated image through Glide, and the back arrow closes it.
 */
package ir.veltero.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;

import ir.veltero.app.Global.VolleyProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferActivity extends AppCompatActivity {
    ImageView refer_gif, refer_back, ref_copy;
    TextView ref_code;
    AppCompatButton ref_share;

    /**
     * Starts empty and is filled only by a successful user-info response, so a copy or share tap
     * before then sends the empty string.
     */
    String referral_code = "";

    RequestQueue queue;
    SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refer);

        refer_gif = findViewById(R.id.refer_gif);
        refer_back = findViewById(R.id.refer_back);
        ref_copy = findViewById(R.id.ref_copy);
        ref_code = findViewById(R.id.ref_code);
        ref_share = findViewById(R.id.ref_share);

        queue = VolleyProvider.getRequestQueue(this);
        preferences = getSharedPreferences("ir.veltero.app", MODE_PRIVATE);
        // Empty when no phone number was saved; the request is still sent, with an empty
        // phone_number parameter.
        String phone_number = preferences.getString("phone_number", "");

        MainActivity.changeStatusBarColor(this, getWindow());

        // Volley delivers the listener and error callbacks on the main thread, so the views can be
        // updated directly inside them.
        JsonObjectRequest getUserInfo = new JsonObjectRequest(
                Request.Method.GET,
                "https://app-host.example/getUserInfo.php?phone_number=" + Uri.encode(phone_number),
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Takes the first element of the "user" array. An empty array or a
                            // missing key throws JSONException, which is only logged, so
                            // referral_code and the label keep their previous values.
                            JSONObject jsonObject = response.getJSONArray("user").getJSONObject(0);
                            referral_code = jsonObject.getString("referral_code");
                            ref_code.setText(referral_code);
                        } catch (JSONException e) {
                            Log.e("VOLLEY", String.valueOf(e.getMessage()));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network or server failures are only logged, and the screen stays usable
                        // with the code it already holds.
                        Log.e("VOLLEY", String.valueOf(error.getMessage()));
                    }
                }
        );
        queue.add(getUserInfo);

        Glide.with(ReferActivity.this)
                .load(R.drawable.gif_refer)
                .into(refer_gif);

        refer_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ref_copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // The clip label is empty; only the text matters to apps that paste it.
                ClipData clip = ClipData.newPlainText("", referral_code);
                clipboard.setPrimaryClip(clip);
            }
        });

        ref_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The message ends with the current referral_code after the code label, so the
                // recipient gets the code inline with the link.
                shareIntent.putExtra(Intent.EXTRA_TEXT, "سلام دوست خوبم\n\nاگه از لینک پایین برنامه نمونه رو دانلود کنی به هردومون جایزه میرسه:\nhttps://app-host.example/#pricing/\n\nکد معرف:" + referral_code);
                // createChooser makes the system show an app picker each time instead of reusing a
                // default share target.
                startActivity(Intent.createChooser(shareIntent, "Share with"));
            }
        });
    }
}
