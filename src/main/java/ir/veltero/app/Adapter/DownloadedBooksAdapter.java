/*
 * Lists DownloadedBook entries held in the adapter's own list, which submitList replaces all at
 * once. Each row shows a title, writer, status line, cover and an offline-audio label. Row taps
 * and delete taps go to a Listener supplied by the caller, which decides what opening or deleting
 * means.
 */
package ir.veltero.app.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import ir.veltero.app.Model.DownloadedBook;
import ir.veltero.app.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadedBooksAdapter extends RecyclerView.Adapter<DownloadedBooksAdapter.BookViewHolder> {

    /**
     * Both callbacks receive the bound DownloadedBook itself, not its position.
     */
    public interface Listener {
        void onBookClicked(DownloadedBook book);
        void onDeleteClicked(DownloadedBook book);
    }

    private final List<DownloadedBook> items = new ArrayList<>();
    private final Listener listener;

    public DownloadedBooksAdapter(Listener listener) {
        this.listener = listener;
    }

    /**
     * Clears and refills the private list from books, so later changes to the caller's list do not
     * appear until the next call. A null argument leaves the adapter empty, and
     * notifyDataSetChanged then rebinds every visible row.
     */
    public void submitList(List<DownloadedBook> books) {
        items.clear();
        if (books != null) {
            items.addAll(books);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public BookViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_downloaded_book, parent, false);
        return new BookViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BookViewHolder holder, int position) {
        final DownloadedBook book = items.get(position);
        holder.title.setText(book.getTitle());
        holder.writer.setText(book.getWriter());
        // The status reads "downloaded" or "only info saved". A positive getDownloadedAt adds a
        // leading bullet, e.g. " • downloaded", while zero or a negative value leaves the bare
        // label.
        String subtitle = book.isDownloaded() ? "دانلود شده" : "فقط اطلاعات ذخیره شده";
        if (book.getDownloadedAt() > 0) {
            subtitle = " • " + subtitle;
        }
        holder.status.setText(subtitle);
        // Null or empty image strings skip Picasso and set the system drawable directly. Picasso
        // shows that same drawable while loading and when a load fails.
        if (book.getImage() != null && !book.getImage().isEmpty()) {
            Picasso.get().load(book.getImage()).placeholder(android.R.drawable.ic_menu_report_image)
                    .error(android.R.drawable.ic_menu_report_image)
                    .into(holder.cover);
        } else {
            holder.cover.setImageResource(android.R.drawable.ic_menu_report_image);
        }
        holder.itemView.setOnClickListener(v -> {
            // listener may be null, in which case taps do nothing.
            if (listener != null) {
                listener.onBookClicked(book);
            }
        });
        holder.delete.setOnClickListener(v -> {
            if (listener != null) {
                listener.onDeleteClicked(book);
            }
        });
        // The label says "ready for offline play" when hasLocalAudioFile is true, else "audio file
        // not found". A File is built from getLocalAudioPath only in the true case, and when that
        // file exists the ready label is written again.
        holder.rootStatus.setText(book.hasLocalAudioFile() ? "آماده پخش آفلاین" : "فایل صوتی یافت نشد");
        File audioFile = book.hasLocalAudioFile() ? new File(book.getLocalAudioPath()) : null;
        if (audioFile != null && audioFile.exists()) {
            holder.rootStatus.setText("آماده پخش آفلاین");
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class BookViewHolder extends RecyclerView.ViewHolder {
        ImageView cover;
        ImageView delete;
        TextView title;
        TextView writer;
        TextView status;
        TextView rootStatus;

        BookViewHolder(@NonNull View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.item_book_cover);
            title = itemView.findViewById(R.id.item_book_title);
            writer = itemView.findViewById(R.id.item_book_writer);
            status = itemView.findViewById(R.id.item_book_status);
            rootStatus = itemView.findViewById(R.id.item_book_root_status);
            delete = itemView.findViewById(R.id.item_book_delete);
        }
    }
}
