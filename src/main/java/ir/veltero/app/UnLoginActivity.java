/*
 * Asks for a username and password, sends them to the server, and on success saves the username
 * and moves on to LoginActivity. The button handler copies both text fields into the activity's
 * fields and calls LogIn. LogIn queues a POST whose form parameters getParams reads from those
 * fields. Only a response body exactly equal to "success" counts as a login; any other body shows
 * an error toast, and a network failure shows a connection toast. Leaving with the back key wipes
 * the whole preferences file.
 */
package ir.veltero.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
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

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class UnLoginActivity extends AppCompatActivity {

    AppCompatButton btn_go_login;
    TextInputEditText et_username, et_password;
    String username, password;
    SharedPreferences.Editor pref;
    /**
     * Static, so the queue is shared across instances and assigned again on every onCreate.
     */
    static RequestQueue MyRequestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_un_login);

        MainActivity.changeStatusBarColor(UnLoginActivity.this, getWindow());

        btn_go_login = findViewById(R.id.btn_go_login);

        et_username = findViewById(R.id.et_username);
        et_password = findViewById(R.id.et_password);


        SharedPreferences pref_username = getSharedPreferences("ir.veltero.app", Context.MODE_PRIVATE);
        pref = pref_username.edit();



        MyRequestQueue = VolleyProvider.getRequestQueue(UnLoginActivity.this);

        btn_go_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                username = et_username.getText().toString();
                password = et_password.getText().toString();


                LogIn();
            }
        });
    }


    public void LogIn()
    {

        StringRequest MyStringRequest = new StringRequest(Request.Method.POST, "https://api.example/unLogin.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // Objects.equals keeps a null body from throwing and sends it to the
                        // failure branch. A body such as "success" followed by a newline also
                        // fails, because the match is exact.
                        if (Objects.equals(response, "success")){

                            pref.putString("username", username);
                            // apply writes to disk in the background, but the in-memory
                            // preferences already hold the username by the time LoginActivity
                            // starts.
                            pref.apply();

                            Intent i = new Intent(UnLoginActivity.this, LoginActivity.class);
                            startActivity(i);
                            Toast.makeText(UnLoginActivity.this, "شماره تلفن خود را وارد کنید", Toast.LENGTH_SHORT).show();

                            finish();

                        }else{
                            Toast.makeText(UnLoginActivity.this, "نام کاربری یا رمز اشتباه!", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(UnLoginActivity.this, "وضعیت اتصال خود را بررسی کنید", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams()
            {
                // Volley calls this when it builds the request body, so the values are whatever
                // username and password hold at that moment, not at the time LogIn was called.
                Map<String, String> MyData = new HashMap<>();

                MyData.put("username", username);
                MyData.put("password", password);


                return MyData;
            }
        };


        MyRequestQueue.add(MyStringRequest);
    }

    @Override
    public void onBackPressed() {
        // The super call finishes the activity first; Logout then runs while the activity object
        // is still usable for getSharedPreferences.
        super.onBackPressed();
        // This clears every key in "ir.veltero.app", including phone_number, which other screens
        // read, not only the username.
        Logout();
    }
    void Logout()
    {
        SharedPreferences preferences = getSharedPreferences("ir.veltero.app", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.apply();
    }
}
