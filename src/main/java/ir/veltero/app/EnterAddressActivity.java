/*
 * Collects an address, sends it together with the phone number saved in shared preferences, and
 * then moves on to LoginCompletedActivity. Both values go as query parameters of a GET request on
 * the shared Volley queue. Any response counts as success: its body is shown as a toast,
 * LoginCompletedActivity is started and this screen finishes. On a Volley error only a connection
 * message is shown, and the user stays here to try again.
 */
package ir.veltero.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import ir.veltero.app.Global.VolleyProvider;

public class EnterAddressActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_address);

        RequestQueue queue = VolleyProvider.getRequestQueue(this);
        SharedPreferences sharedPreferences = this.getSharedPreferences("ir.veltero.app", Context.MODE_PRIVATE);
        // The phone number is read once, when the screen is created, and reused for every submit.
        String phone_number = sharedPreferences.getString("phone_number", "");

        EditText coffee_address = findViewById(R.id.coffee_address);
        AppCompatButton enter_address_submit = findViewById(R.id.enter_address_submit);

        enter_address_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uri.encode escapes both values, so spaces, '&' or non-Latin letters in the
                // address cannot break the query string.
                StringRequest submitAddress = new StringRequest(Request.Method.GET,
                        "https://app-backend.example/SubmitCoffeeAddress.php?phone_number=" + Uri.encode(phone_number) + "&coffee_address=" + Uri.encode(coffee_address.getText().toString()),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // The response body is shown as it came back, whatever its
                                // content, and navigation follows regardless.
                                Toast.makeText(EnterAddressActivity.this, response, Toast.LENGTH_SHORT).show();
                                Intent i = new Intent(EnterAddressActivity.this, LoginCompletedActivity.class);
                                startActivity(i);
                                // Finishing removes this screen from the back stack, so Back from
                                // LoginCompletedActivity does not return here.
                                finish();
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The screen is not closed on error, so pressing the button again resends
                        // the same address.
                        Toast.makeText(EnterAddressActivity.this, "وضعیت اتصال خود را بررسی کنید", Toast.LENGTH_SHORT).show();
                    }
                });
                queue.add(submitAddress);
            }
        });
    }
}
