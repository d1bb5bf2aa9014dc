/*
 * Sends the typed name and username, together with the phone number saved in the app's shared
 * preferences, as a POST to EditProfile.php through the app-wide Volley queue. A reply of exactly
 * "success" shows a saved toast, asks AccountFragment to reload the user's info and closes the
 * screen. Any other reply is shown in a toast as it came, and a network failure shows a connection
 * message; in both cases the screen stays open for another try.
 */
package ir.veltero.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import ir.veltero.app.Global.Config;
import ir.veltero.app.Global.VolleyProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/** Edits the user's name and username; the account screen then reloads the user's info. */
public class EditProfileActivity extends AppCompatActivity {
    TextView ep_back;
    EditText et_name, et_uname;
    AppCompatButton edit_info_submit;
    SharedPreferences preferences;
    RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        MainActivity.changeStatusBarColor(this, getWindow());

        ep_back = findViewById(R.id.ep_back);
        et_name = findViewById(R.id.et_name);
        et_uname = findViewById(R.id.et_uname);
        edit_info_submit = findViewById(R.id.edit_info_submit);
        queue = VolleyProvider.getRequestQueue(this);

        preferences = getSharedPreferences("ir.veltero.app", MODE_PRIVATE);
        // Read once when the screen opens and reused by every submit; if nothing was saved under
        // phone_number, an empty string is sent.
        String phone_number = preferences.getString("phone_number", "");

        ep_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        edit_info_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both fields are read at tap time and sent as typed, empty text included, so
                // whether they are acceptable is decided by the server.
                String name = et_name.getText().toString();
                String username = et_uname.getText().toString();

                StringRequest editProfile = new StringRequest(Request.Method.POST, Config.BASE_URL + "EditProfile.php", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Only the exact body "success" counts as saved; anything else, such as
                        // the server's duplicate-username message in the account tests, becomes
                        // the toast text.
                        if (Objects.equals(response, "success")) {
                            Toast.makeText(EditProfileActivity.this, "اطلاعات شما ذخیره شد", Toast.LENGTH_SHORT).show();
                            // Reloading before finishing lets the account tab, still open
                            // underneath, show the new name without being reopened.
                            AccountFragment.getUserInfo();
                            finish();
                        } else {
                            Toast.makeText(EditProfileActivity.this, response, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(EditProfileActivity.this, "وضعیت اتصال خود را بررسی کنید", Toast.LENGTH_SHORT).show();
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        params.put("phone_number", phone_number);
                        params.put("name", name);
                        params.put("username", username);
                        return params;
                    }
                };
                queue.add(editProfile);
            }
        });
    }
}
