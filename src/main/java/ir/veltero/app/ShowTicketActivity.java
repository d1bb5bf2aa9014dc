/*
 * Displays one support ticket, picked by the ticket_id extra: its title, the user's message and,
 * when present, the support reply. onCreate fetches the ticket from the server and fills the text
 * views in the response callback. The back arrow closes the screen.
 */
package ir.veltero.app;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import ir.veltero.app.Global.VolleyProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowTicketActivity extends AppCompatActivity {
    Bundle bundle;
    TextView ticket_title, ticket_user_msg, ticket_support_msg;
    ImageView st_back;

    RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_ticket);

        ticket_title = findViewById(R.id.ticket_title);
        ticket_user_msg = findViewById(R.id.ticket_user_msg);
        ticket_support_msg = findViewById(R.id.ticket_support_msg);
        st_back = findViewById(R.id.st_back);

        queue = VolleyProvider.getRequestQueue(this);

        // The launching intent must include extras with a ticket_id string; otherwise getExtras is
        // null and the next line throws.
        bundle = getIntent().getExtras();
        String ticket_id = bundle.getString("ticket_id");

        MainActivity.changeStatusBarColor(this, getWindow());

        JsonObjectRequest getTicketInfo = new JsonObjectRequest(
                Request.Method.GET,
                "https://app-host.example/getTicket.php?id=" + ticket_id,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Reads only the first object in the "ticket" array. An empty array or
                            // a missing field throws JSONException, which is rethrown unchecked.
                            JSONObject jsonObject = response.getJSONArray("ticket").getJSONObject(0);
                            String title = jsonObject.getString("title");
                            String user_msg = jsonObject.getString("user_msg");
                            String support_msg = jsonObject.getString("support_msg");

                            // When support_msg is empty, the reply view keeps the visibility the
                            // layout gives it. Any non-empty text makes the view visible and fills
                            // it, and nothing in this class hides it again.
                            if (!support_msg.equals("")) {
                                ticket_support_msg.setVisibility(View.VISIBLE);
                                ticket_support_msg.setText(support_msg);
                            }

                            ticket_title.setText(title);
                            ticket_user_msg.setText(user_msg);
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Failures are only logged, so the views keep their layout text.
                        Log.e("VOLLEY", String.valueOf(error.getMessage()));
                    }
                }
        );
        queue.add(getTicketInfo);

        st_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
