/*
 * Lets a newly signed-in user enter a referral code or skip it, then moves on to
 * LoginCompletedActivity. The queue, phone number and code live in static fields so that the
 * static addReferralCode can build its request from them. onCreate must run first to fill the
 * queue and phone number, and the button handler stores the typed code just before calling it.
 * Both paths finish this screen, so back does not return to it.
 */
package ir.veltero.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.textfield.TextInputEditText;

import ir.veltero.app.Global.VolleyProvider;

public class ReferralActivity extends AppCompatActivity {
    TextInputEditText et_referral_code;
    AppCompatButton btn_add_referral;
    TextView referral_skip;

    SharedPreferences preferences;

    /**
     * Static and shared with addReferralCode; it must be set by onCreate before addReferralCode is
     * called.
     */
    static RequestQueue MyRequestQueue;
    static String referral_code, phone_number;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referral);

        btn_add_referral = findViewById(R.id.btn_add_referral);
        et_referral_code = findViewById(R.id.et_referral_code);
        referral_skip = findViewById(R.id.referral_skip);

        MyRequestQueue = VolleyProvider.getRequestQueue(this);
        preferences = getSharedPreferences("ir.veltero.app", MODE_PRIVATE);
        phone_number = preferences.getString("phone_number", "");

        MainActivity.changeStatusBarColor(this, getWindow());

        referral_skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ReferralActivity.this, LoginCompletedActivity.class);
                startActivity(i);
                finish();
            }
        });

        btn_add_referral.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whatever is typed is sent as is, including an empty string; no format check is
                // done here.
                referral_code = et_referral_code.getText().toString();
                addReferralCode(ReferralActivity.this);

                // The next screen starts right after the request is queued, without waiting for
                // its result, so the outcome never affects navigation.
                Intent i = new Intent(ReferralActivity.this, LoginCompletedActivity.class);
                startActivity(i);
                finish();
            }
        });
    }

    public static void addReferralCode(Context context) {
        // The referral code is typed by the user, so it is encoded before going into the query
        StringRequest addReferralCode = new StringRequest(Request.Method.GET,
                "https://app-host.example/AddReferralCode.php?phone_number=" + Uri.encode(phone_number) + "&referral_code=" + Uri.encode(referral_code),
                new Response.Listener<String>() {
                    // The server's reply is ignored, and success gives the user no feedback.
                    @Override
                    public void onResponse(String response) {
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The toast uses the context passed in, which here is this activity.
                Toast.makeText(context, "وضعیت اتصال خود را بررسی کنید", Toast.LENGTH_SHORT).show();
            }
        });
        MyRequestQueue.add(addReferralCode);
    }
}
