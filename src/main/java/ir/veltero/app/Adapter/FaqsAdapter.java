/*
 * Shows Faqs rows whose answer can be expanded and collapsed by tapping an arrow icon, with the
 * open or closed state kept only in the row's own views.
 */
package ir.veltero.app.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ir.veltero.app.Model.Faqs;
import ir.veltero.app.R;

import java.util.List;

public class FaqsAdapter extends RecyclerView.Adapter<FaqsAdapter.MyViewHolder> {
    Context context;
    List<Faqs> data;

    /**
     * The list is stored as given, so getItemCount and binding reflect the caller's list directly.
     */
    public FaqsAdapter(Context context, List<Faqs> data) {
        this.context = context;
        this.data = data;

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_question, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        holder.faq_question.setText(data.get(position).getQuestion());
        holder.faq_desc.setText(data.get(position).getAnswer());
        // Every bind starts collapsed with the down arrow, so a recycled holder never shows
        // another question's open answer. An expanded answer therefore closes whenever its row is
        // rebound.
        holder.faq_desc.setVisibility(View.GONE);
        holder.faq_more.setImageResource(R.drawable.ic_angle_down);
        // The listener captures this holder, so it toggles the views of whichever row is currently
        // bound to it.
        holder.faq_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An open answer is hidden and the arrow points down. Otherwise
                // the answer is shown and the arrow points up.
                if (holder.faq_desc.getVisibility() == View.VISIBLE) {
                    holder.faq_desc.setVisibility(View.GONE);
                    holder.faq_more.setImageResource(R.drawable.ic_angle_down);


                } else {
                    holder.faq_desc.setVisibility(View.VISIBLE);
                    holder.faq_more.setImageResource(R.drawable.ic_angle_up);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return data.size();
    }


    /**
     * Holds the question text, the answer text that is shown or hidden, and the arrow icon that
     * acts as the toggle.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView faq_question, faq_desc;
        ImageView faq_more;

        public MyViewHolder(View itemView) {
            super(itemView);
            faq_question = itemView.findViewById(R.id.faq_question);
            faq_desc = itemView.findViewById(R.id.faq_desc);
            faq_more = itemView.findViewById(R.id.faq_more);
        }
    }
}
