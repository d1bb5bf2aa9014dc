/*
 * Shows the books saved for offline use in a list and acts as the adapter's listener for taps and
 * delete requests. The list is read again from BookMetadataStore every time the screen resumes. A
 * tap opens AudioBookActivity with the book's stored fields as extras, plus "downloaded" set to
 * true. A delete first asks for confirmation, then calls
 * AudioDownloadManager.deleteDownloadedBook, and reloads the list only when that call returns
 * true.
 */
package ir.veltero.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.veltero.app.Adapter.DownloadedBooksAdapter;
import ir.veltero.app.Global.AudioDownloadManager;
import ir.veltero.app.Global.BookMetadataStore;
import ir.veltero.app.Model.DownloadedBook;

import java.util.List;

public class DownloadedBooksActivity extends AppCompatActivity implements DownloadedBooksAdapter.Listener {

    private RecyclerView recyclerView;
    private TextView emptyView;
    private DownloadedBooksAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloaded_books);

        recyclerView = findViewById(R.id.downloaded_books_recycler);
        emptyView = findViewById(R.id.downloaded_books_empty);

        adapter = new DownloadedBooksAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        MainActivity.changeStatusBarColor(this, getWindow());

        View back = findViewById(R.id.downloaded_books_back);
        // The back control is looked up optionally, so a layout without it still works.
        if (back != null) back.setOnClickListener(v -> finish());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here rather than in onCreate picks up downloads or deletions made while
        // another screen was in front.
        refreshList();
    }

    private void refreshList() {
        List<DownloadedBook> saved = BookMetadataStore.getDownloaded(this);
        adapter.submitList(saved);
        // A null result counts as empty, and the two setVisibility calls always leave exactly one
        // of the empty view and the list visible.
        boolean empty = saved == null || saved.isEmpty();
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onBookClicked(DownloadedBook book) {
        // A book with no id is ignored, since AudioBookActivity receives that id under "book_id".
        if (book == null || TextUtils.isEmpty(book.getBookId())) return;
        Intent intent = new Intent(this, AudioBookActivity.class);
        intent.putExtra("book_id", book.getBookId());
        intent.putExtra("title", book.getTitle());
        intent.putExtra("writer", book.getWriter());
        intent.putExtra("image", book.getImage());
        intent.putExtra("type", book.getType());
        intent.putExtra("en_pdf", book.getEnPdf());
        intent.putExtra("tk_pdf", book.getTkPdf());
        intent.putExtra("vip", book.getVip());
        intent.putExtra("src_url", book.getSrcUrl());
        intent.putExtra("local_audio_path", book.getLocalAudioPath());
        intent.putExtra("phone_number", book.getPhoneNumber());
        intent.putExtra("show_pdf", book.getShowPdf());
        intent.putExtra("server_json", book.getServerJson());
        intent.putExtra("downloaded", true);
        // REORDER_TO_FRONT brings an AudioBookActivity already in the task forward instead of
        // stacking a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    @Override
    public void onDeleteClicked(DownloadedBook book) {
        if (book == null) return;
        new AlertDialog.Builder(this)
                .setTitle("حذف دانلود")
                .setMessage("این کتاب از حافظه خصوصی اپ حذف شود؟")
                .setPositiveButton("حذف", (d, which) -> {
                    boolean ok = AudioDownloadManager.deleteDownloadedBook(this, book);
                    if (ok) {
                        Toast.makeText(this, "حذف شد", Toast.LENGTH_SHORT).show();
                        // The list is reloaded only after a successful delete, so a failed one
                        // leaves the row in place.
                        refreshList();
                    } else {
                        Toast.makeText(this, "حذف ناموفق بود", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("انصراف", null)
                .show();
    }
}
