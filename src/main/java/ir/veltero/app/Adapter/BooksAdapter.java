/*
 * Shows a list of Books rows with title, writer and a cover loaded by Picasso, and opens
 * AudioBookActivity for the tapped book. The tap handler reads static playback state on
 * AudioBookActivity (book_id, bk_playing, exoPlayer, NOTIFICATION_ID) to decide whether to bring
 * back the playing screen or to stop the current playback first.
 */
package ir.veltero.app.Adapter;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import ir.veltero.app.AudioBookActivity;
import ir.veltero.app.Model.Books;
import ir.veltero.app.R;

import java.util.List;
import java.util.Objects;

public class BooksAdapter extends RecyclerView.Adapter<BooksAdapter.MyViewHolder> {

    /**
     * context inflates rows and starts AudioBookActivity; data is stored as given to the
     * constructor, not copied.
     */
    Context context;
    List<Books> data;

    public BooksAdapter(Context context, List<Books> data){
        this.context=context;
        this.data=data;
    }
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v= LayoutInflater.from(context).inflate(R.layout.item_book,parent,false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        holder.book_title.setText(data.get(position).getTitle());
        holder.book_writer.setText(data.get(position).getWriter());
        Picasso.get().load(data.get(position).getImage()).into(holder.book_image);
holder.view.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View v) {
        // The id is sent as a String extra under "book_id", whatever type getId returns.
        Intent putId=new Intent(context, AudioBookActivity.class);
        putId.putExtra("book_id",String.valueOf(data.get(position).getId()));
        // There are three cases. If the tapped book is the one already playing, REORDER_TO_FRONT
        // brings the existing screen forward instead of making a new one. If another book is
        // playing, its player is released and its notification removed before the new screen
        // opens. If nothing is playing, the intent goes out with no flags.
        if (Objects.equals(AudioBookActivity.book_id, data.get(position).getId())
                && AudioBookActivity.bk_playing) {
            putId.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        } else if (AudioBookActivity.bk_playing) {
            AudioBookActivity.exoPlayer.release();
            NotificationManager notificationManager =(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(AudioBookActivity.NOTIFICATION_ID);
        }
        context.startActivity(putId);

    }
});

    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView book_title,book_writer;
        ImageView book_image;
        View view;
        public MyViewHolder(View itemView) {
            super(itemView);
            book_title=itemView.findViewById(R.id.book_title);
            book_writer=itemView.findViewById(R.id.book_writer);
            book_image=itemView.findViewById(R.id.book_image);
            view=itemView;
        }
    }
}
