/*
 * Verifies the code the user typed for a phone number by POSTing both to the server, then routes
 * by the reply's status field. The phone number comes from the launching Intent, and an optional
 * username comes from the "ir.veltero.app" preferences. One shared preferences editor stores the
 * returned uuid, the phone number and the logged-in flag. "Login" leads to LoginCompletedActivity,
 * and "Register" or "RegisterUn" lead to ReferralActivity. Any other status, a parse failure or a
 * network error only shows a toast and keeps the screen open.
 */
package ir.veltero.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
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

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public class LoginVerifyCodeActivity extends AppCompatActivity {

    AppCompatButton btn_login;
    TextInputEditText et_verify_code;
    TextView go_login;
    RequestQueue MyRequestQueue;
    String phone_number;
    String code;
    String username ;

    Bundle bundle;

    SharedPreferences.Editor pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_verify_code);

        // If the activity is started without extras this is null, and the getString call below
        // throws.
        bundle=getIntent().getExtras();

        MainActivity.changeStatusBarColor(this, getWindow());

        btn_login = findViewById(R.id.btn_login);
        et_verify_code = findViewById(R.id.et_verify_code);
        go_login = findViewById(R.id.go_login);


        phone_number = bundle.getString("phone_number");


        SharedPreferences preferences = getSharedPreferences("ir.veltero.app", Context.MODE_PRIVATE);
        // An empty string here means no username was saved, which makes getParams leave the
        // username field out.
        username = preferences.getString("username", "");

        // This editor is kept as a field because the response callback writes through it after
        // onCreate has returned.
        pref = preferences.edit();

        MyRequestQueue = VolleyProvider.getRequestQueue(this);

        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The code is captured at tap time, and getParams reads this field later when
                // Volley builds the request body.
                code = et_verify_code.getText().toString();

                LogIn();
            }
        });

        go_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(LoginVerifyCodeActivity.this , LoginActivity.class);
                startActivity(i);
                finish();
            }
        });
    }
    
    

    public void LogIn(){
        // The request runs asynchronously, so the listeners below fire after LogIn has already
        // returned.
        StringRequest MyStringRequest = new StringRequest(Request.Method.POST, "https://api.example/verifyCode.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    JSONObject json = new JSONObject(response);

                    String status = json.optString("status", "");
                    String uuid = json.optString("uuid", null); // دریافت UUID از JSON

                    if (uuid != null && !uuid.isEmpty()) {
                        pref.putString("uuid", uuid); // ذخیره UUID در SharedPreferences
                    }

                    // The uuid is committed even when the status turns out to be an error, so a
                    // failed attempt can still overwrite the stored uuid.
                    pref.apply();

                    if (Objects.equals(status, "Login")) {
                        pref.putString("phone_number", phone_number);
                        pref.putString("isLogged", "yes");
                        pref.apply();

                        Intent i = new Intent(LoginVerifyCodeActivity.this, LoginCompletedActivity.class);
                        startActivity(i);
                        finish();

                    } else if (Objects.equals(status, "RegisterUn") || Objects.equals(status, "Register")) {
                        pref.putString("phone_number", phone_number);
                        pref.putString("isLogged", "yes");
                        pref.apply();

                        Intent i = new Intent(LoginVerifyCodeActivity.this, ReferralActivity.class);
                        startActivity(i);
                        finish();

                    } else {
                        // The server's status text is shown to the user as is, and an empty string
                        // when the field is missing.
                        Toast.makeText(LoginVerifyCodeActivity.this, status, Toast.LENGTH_SHORT).show();
                        Log.e("VOLLEY", status);
                    }

                } catch (Exception e) {
                    Toast.makeText(LoginVerifyCodeActivity.this, "خطا در پردازش پاسخ سرور", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(LoginVerifyCodeActivity.this, "خطا در ارتباط با سرور", Toast.LENGTH_SHORT).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> MyData = new HashMap<String, String>();
                MyData.put("phone_number", phone_number);
                MyData.put("code", code);
                // For example, with username "" the body carries only phone_number and code, and
                // with "ali" it also carries username=ali.
                if (!Objects.equals(username, "")) {
                    MyData.put("username" , username);
                }
                return MyData;
            }
        };

        MyRequestQueue.add(MyStringRequest);
    }

}
