/*
 * Lets the signed-in user file a support ticket. The phone number stored in shared preferences and
 * the typed title and message go out as query parameters of one GET request on the shared Volley
 * queue. A successful reply shows a toast and replaces this screen with the tickets list. A failed
 * one only shows a toast and leaves the form filled, so the user can try again. The back icon also
 * returns to the tickets list by starting it and finishing this screen.
 */
package ir.veltero.app;

import android.content.Intent;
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

public class NewTicketActivity extends AppCompatActivity {
    AppCompatButton submit_ticket;
    EditText et_ticket_desc,et_ticket_title;
    RequestQueue requestQueue;
    SharedPreferences preferences;
    ImageView nt_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_ticket);
        submit_ticket=findViewById(R.id.submit_ticket);
        et_ticket_desc=findViewById(R.id.et_ticket_desc);
        et_ticket_title=findViewById(R.id.et_ticket_title);
        nt_back=findViewById(R.id.nt_back);
        requestQueue = VolleyProvider.getRequestQueue(this);
        preferences=getSharedPreferences("ir.veltero.app",MODE_PRIVATE);
        // Read once in onCreate and captured by the click listener, so a number saved later is not
        // seen by this screen; an empty string is sent when no number was stored.
        String phone_number =preferences.getString("phone_number","");
        MainActivity.changeStatusBarColor(this,getWindow());

        submit_ticket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // user text is encoded so characters like '&' or '#' stay inside their parameter
                String url ="https://bookstore.example/NewTicket.php?phone_number="+Uri.encode(phone_number)+"&title="+Uri.encode(et_ticket_title.getText().toString())+"&msg="+Uri.encode(et_ticket_desc.getText().toString());
                // Each tap builds and queues a fresh request, so two taps queue two requests. The
                // response body is never inspected, so any successful HTTP reply is treated as
                // sent.
                StringRequest newTicket = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Toast.makeText(NewTicketActivity.this, "پیام شما به پشتیبانی ارسال شد", Toast.LENGTH_SHORT).show();
                        Intent intent =new Intent(NewTicketActivity.this,TicketsActivity.class);
                        startActivity(intent);
                        // Finishing right after starting the list keeps this form off the back
                        // stack, so going back from the list does not land here again.
                        finish();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(getApplicationContext(), "وضعیت اتصال خود را بررسی کنید", Toast.LENGTH_SHORT).show();
                    }
                });

                requestQueue.add(newTicket);
            }
        });
        nt_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i= new Intent(NewTicketActivity.this, TicketsActivity.class);
                startActivity(i);
                finish();
            }
        });

    }
}
