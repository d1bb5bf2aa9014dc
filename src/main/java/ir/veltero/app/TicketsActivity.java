/*
 * Shows the signed-in user's support tickets in a vertical list and links to the new-ticket
 * screen. onCreate reads the saved phone number from the shared "ir.veltero.app" preferences, sets
 * up the recycler view, and passes the list, the recycler and the phone number to
 * Global.getTickets. That list is the same object the adapter wraps. The back icon acts like the
 * system back key, and the new-ticket icon opens NewTicketActivity and closes this screen.
 */
package ir.veltero.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;

import ir.veltero.app.Adapter.TicketsAdapter;
import ir.veltero.app.Global.Global;
import ir.veltero.app.Global.VolleyProvider;
import ir.veltero.app.Model.Ticket;

import java.util.ArrayList;
import java.util.List;

public class TicketsActivity extends AppCompatActivity {

    RequestQueue requestQueue;
    /**
     * Static, so all instances share one Global that each onCreate replaces; the most recent
     * onCreate wins.
     */
    static Global global;
    RecyclerView tickets_rv;
    SharedPreferences preferences;
    ImageView ts_back, new_ticket;
    String phone_number;

    TicketsAdapter ticketsAdapter;
    /**
     * The adapter holds this exact list instance, so it is cleared in place rather than
     * reassigned; a new list object would not be seen by the adapter.
     */
    List<Ticket> list_tickets = new ArrayList<Ticket>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tickets);

        ts_back = findViewById(R.id.ts_back);
        new_ticket = findViewById(R.id.new_ticket);


        // change status bar color
        MainActivity.changeStatusBarColor(TicketsActivity.this, getWindow());

        // volley
        requestQueue = VolleyProvider.getRequestQueue(this);
        global = new Global();

        // get phone number
        preferences = getSharedPreferences("ir.veltero.app", Context.MODE_PRIVATE);
        // Falls back to an empty string when no number was saved, and that empty value is still
        // passed on to getTickets.
        phone_number = preferences.getString("phone_number", "");


        // ticket rv
        tickets_rv = findViewById(R.id.tickets_rv);
        tickets_rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        tickets_rv.setHasFixedSize(true);
        tickets_rv.setDrawingCacheEnabled(true);


        // get tickets
        list_tickets.clear();
        ticketsAdapter = new TicketsAdapter(this, list_tickets);
        // The adapter is built before this call and attached after it, both over list_tickets, so
        // whatever getTickets places in that list is what the adapter displays.
        global.getTickets(this, requestQueue, tickets_rv, list_tickets, phone_number);
        tickets_rv.setAdapter(ticketsAdapter);


        ts_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        new_ticket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(TicketsActivity.this, NewTicketActivity.class);
                startActivity(i);
                // Finishing here means that backing out of NewTicketActivity does not return to
                // this list.
                finish();
            }
        });

    }
}
