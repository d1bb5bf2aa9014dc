/*
 * Takes a phone number, asks the server to send a verification code to it, and moves straight to
 * the code-entry screen with the number as an extra. The code request is queued and navigation
 * happens without waiting for the reply, so a failure shows up only as a toast. A second link
 * opens the screen for using the app without logging in.
 */
package ir.veltero.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.textfield.TextInputEditText;

import ir.veltero.app.Global.VolleyProvider;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends AppCompatActivity {

    AppCompatButton btn_go_verify;
    /**
     * Static so that the static sendVerify can reach it. It is assigned in onCreate, so sendVerify
     * only works after an onCreate has run.
     */
    static RequestQueue MyRequestQueue;
    static String phone_number;
    TextInputEditText et_phone_number;
    TextView un_go_unlogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        btn_go_verify = findViewById(R.id.btn_go_verify);
        et_phone_number = findViewById(R.id.et_phone_number);
        un_go_unlogin = findViewById(R.id.un_go_unlogin);
        MyRequestQueue = VolleyProvider.getRequestQueue(this);
        MainActivity.changeStatusBarColor(this,this.getWindow());



        btn_go_verify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The number is sent as typed, with no trimming or format check.
                phone_number = et_phone_number.getText().toString();
                sendVerify(LoginActivity.this, phone_number);
                Intent intent = new Intent(LoginActivity.this, LoginVerifyCodeActivity.class);
                intent.putExtra("phone_number", phone_number);
                // Finishing before starting removes this screen from the back stack, so pressing
                // back on the verification screen does not return here.
                finish();
                startActivity(intent);
            }
        });

        un_go_unlogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, UnLoginActivity.class);
                startActivity(intent);
            }
        });
    }

    public static void sendVerify(Context context, String phone) {
        // Posts the number as the "phone_number" form field. The success body is ignored.
        StringRequest sendCode = new StringRequest(Request.Method.POST, "https://books-app.example/sendCode.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.v("scode", "error: " + error.getMessage());
                // Any failure, including a timeout or a refused connection, ends in the same
                // connection-problem toast.
                Toast.makeText(context, "وضعیت اتصال خود را بررسی کنید", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> MyData = new HashMap<>();
                MyData.put("phone_number", phone);
                return MyData;
            }
        };
        // The arguments are an initial timeout of 0 ms, one retry and a backoff multiplier of 1.0.
        // With the default HTTP stack, a 0 ms timeout means the connection waits without limit.
        sendCode.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
        MyRequestQueue.add(sendCode);
    }
}
