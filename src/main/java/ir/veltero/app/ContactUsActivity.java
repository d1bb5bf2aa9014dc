/*
 * Sends a free-text message to the backend along with the stored phone number. Tapping send builds
 * a GET to NewContact.php with both values URL-encoded in the query. It then either confirms with
 * a toast and closes the screen, or shows a connection toast and stays open. The screen keeps no
 * state beyond its views and the shared Volley queue.
 */
package ir.veltero.app;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import ir.veltero.app.Global.VolleyProvider;

public class ContactUsActivity extends AppCompatActivity {
    ImageView cu_back;
    AppCompatButton send_contact;
    EditText et_contact_msg;
    SharedPreferences preferences;
    RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);

        cu_back = findViewById(R.id.cu_back);
        send_contact = findViewById(R.id.send_contact);
        et_contact_msg = findViewById(R.id.et_contact_msg);
        queue = VolleyProvider.getRequestQueue(this);

        MainActivity.changeStatusBarColor(this, getWindow());

        preferences = getSharedPreferences("ir.veltero.app", MODE_PRIVATE);
        // This is an empty string when no number is stored, and it is still sent as the
        // phone_number parameter.
        String phone_number = preferences.getString("phone_number", "");

        cu_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        send_contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The message is read when the button is tapped, and each tap enqueues a new
                // request. Uri.encode escapes spaces, & and non-ASCII letters so they cannot split
                // the query string.
                StringRequest newContact = new StringRequest(Request.Method.GET, "https://backend.example/NewContact.php?phone_number=" + Uri.encode(phone_number) + "&message=" + Uri.encode(et_contact_msg.getText().toString()), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Any successful HTTP response counts as delivered, since the body is not
                        // inspected; finish() then closes the screen.
                        Toast.makeText(ContactUsActivity.this, "پیام شما به مدیریت ارسال شد", Toast.LENGTH_SHORT).show();
                        finish();
                    }

                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The activity stays open with the typed message intact, so the user can
                        // tap send again.
                        Toast.makeText(ContactUsActivity.this, "وضعیت اتصال خود را بررسی کنید", Toast.LENGTH_SHORT).show();
                    }
                });
                queue.add(newContact);
            }
        });
    }
}
