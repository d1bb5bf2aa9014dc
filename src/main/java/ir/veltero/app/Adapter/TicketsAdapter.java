/*
 * Lists support Ticket rows, each with a title and a status label chosen by whether the ticket has
 * a support message, and opens ShowTicketActivity for the tapped ticket.
 */
package ir.veltero.app.Adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ir.veltero.app.Model.Ticket;
import ir.veltero.app.R;
import ir.veltero.app.ShowTicketActivity;

import java.util.List;

public class TicketsAdapter extends RecyclerView.Adapter<TicketsAdapter.MyViewHolder> {

    Context context;
    List<Ticket> data;

    /**
     * context inflates rows, resolves the primary color and starts ShowTicketActivity; data is
     * stored as given.
     */
    public TicketsAdapter(Context context, List<Ticket> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_ticket, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        holder.ticket_title.setText(data.get(position).getTitle());
        // An empty getSupport_msg shows the "user reply" label in a fixed ARGB color, and any
        // other text shows "support reply" in the primary color from resources. Both branches set
        // text and color, so a recycled row never keeps the other state's color.
        if (data.get(position).getSupport_msg().equals("")) {
            holder.ticket_status.setText("پاسخ کاربر");
            holder.ticket_status.setTextColor(Color.parseColor("#FFE91E63"));
        } else {
            holder.ticket_status.setText("پاسخ پشتیبانی");
            holder.ticket_status.setTextColor(context.getColor(R.color.primary));
        }
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent putTicketId=new Intent(context,ShowTicketActivity.class);
                // The ticket id is passed without conversion under "ticket_id", whereas the book
                // screens receive their ids as Strings.
                putTicketId.putExtra("ticket_id", data.get(position).getId());
                context.startActivity(putTicketId);
            }
        });

    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * view is the whole row, so a tap anywhere on the item opens the ticket.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView ticket_title, ticket_status;
        View view;

        public MyViewHolder(View itemView) {
            super(itemView);
            ticket_title = itemView.findViewById(R.id.ticket_title);
            ticket_status = itemView.findViewById(R.id.ticket_status);
            view=itemView;
        }
    }
}
