/*
 * Drives AudioBookActivity through Robolectric against BackendServer. Books are opened from a row
 * of AllBooksActivity, and the tests check the shown details, the subscription gate, playback from
 * views and from notification actions, speed, the finish report, PDF links, the offline copy and
 * its deletion, retries on a broken local file, and FullscreenVideoActivity. The player is read
 * through the static AudioBookActivity.exoPlayer. JUnit runs AppTest's @Before first, so the
 * backend is already reset when resetPlayer releases the player and puts the static speed back to
 * 1. openBook returns its controller so a test can later deliver a new intent to that same player.
 */
package ir.veltero.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

import backend.BackendServer;
import ir.veltero.app.Global.AudioPlayerBroadcastReceiver;
import ir.veltero.app.Global.BookMetadataStore;

public class AudioBookTest extends AppTest {
    static final String SARA = "09120000001";

    @Before
    public void resetPlayer() throws Exception {
        // exoPlayer is static and outlives a test, so without this a player left by an earlier
        // test would still be seen by ready() and pos(); null is passed as no activity exists
        // here.
        AudioBookActivity.stopAndRelease(null);
        // The speed field is private, hence reflection; one test leaves it at 2.0, and it would
        // carry over to the next test.
        java.lang.reflect.Field speed = AudioBookActivity.class.getDeclaredField("currentPlaybackSpeed");
        speed.setAccessible(true);
        speed.set(null, 1f);
        // The tests read the player's notification back from NotificationManager by id 1, so the
        // permission is granted up front.
        shadowOf((Application) app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Signs Sara in (subscribed or not) and opens the player from a row of the books list of that type. */
    static ActivityController<AudioBookActivity> openBook(boolean vip, String type, int row) throws Exception {
        signIn(SARA);
        // Set after signIn on the server's user record, so requests made from here on see the
        // subscription as "1" or "0".
        BackendServer.users.get(SARA).vip = vip ? "1" : "0";
        AllBooksActivity all = open(Robolectric.buildActivity(AllBooksActivity.class,
                new Intent(app(), AllBooksActivity.class).putExtra("type", type)));
        RecyclerView rv = all.findViewById(R.id.all_books);
        // Each poll measures and lays the list out in a 1000 by 3000 box so loaded rows get bound
        // as children; the wait ends once the requested row index exists.
        assertTrue(waitFor(() -> { rv.measure(0, 0); rv.layout(0, 0, 1000, 3000); return rv.getChildCount() > row; }));
        rv.getChildAt(row).performClick();
        // The click only records the started intent; it is built into a controller here and
        // returned, so a later newIntent can reach this same player.
        Intent i = shadowOf(all).getNextStartedActivity();
        ActivityController<AudioBookActivity> c = Robolectric.buildActivity(AudioBookActivity.class, i);
        open(c);
        return c;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * True once the static player exists and has prepared its media; false after waitFor's 10 s.
     */
    static boolean ready() {
        return waitFor(() -> AudioBookActivity.exoPlayer != null && AudioBookActivity.exoPlayer.getPlaybackState() == Player.STATE_READY);
    }

    static long pos() {
        return AudioBookActivity.exoPlayer.getCurrentPosition();
    }

    /** Robolectric does not deliver an explicit broadcast to a manifest receiver without a filter: hand it over as Android does. */
    static void tap(Notification n, int action) {
        // In these tests action 0 rewinds 5 s, action 1 toggles play and pause, and action 2 moves
        // forward 5 s.
        Intent i = shadowOf(n.actions[action].actionIntent).getSavedIntent();
        assertEquals(AudioPlayerBroadcastReceiver.class.getName(), i.getComponent().getClassName());
        new AudioPlayerBroadcastReceiver().onReceive(app(), i);
    }

    @Test
    public void withoutSubscriptionNothingPlays() throws Exception {
        AudioBookActivity a = openBook(false, "1", 1).get();
        assertTrue(waitFor(() -> text(a, R.id.bk_title).equals("Animal Farm")));
        assertEquals("George Orwell", text(a, R.id.bk_writer));
        a.findViewById(R.id.play_action).performClick();
        // Without a subscription play gives only the toast: no player is created and no download
        // progress shows.
        assertEquals("شما اشتراک ندارید", ShadowToast.getTextOfLatestToast());
        assertNull(AudioBookActivity.exoPlayer);
        assertEquals(View.GONE, a.findViewById(R.id.dl_progress_text).getVisibility());

        // With the server down, opening book 2 must end in the toast for the failed request.
        BackendServer.stop();
        open(Robolectric.buildActivity(AudioBookActivity.class, new Intent(app(), AudioBookActivity.class).putExtra("book_id", "2")));
        assertTrue(waitFor(() -> "اتصال اینترنت خود را بررسی کنید".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void subscriberPlaysSkipsSeeksChangesSpeedAndFinishes() throws Exception {
        // Row 0 of type 1 is book 1; for a subscriber the player prepares before play is pressed,
        // and the 12 s media shows as m:ss.
        AudioBookActivity a = openBook(true, "1", 0).get();
        assertTrue(ready());
        assertEquals("The Old Man and the Sea", text(a, R.id.bk_header_title));
        assertEquals("0:12", text(a, R.id.bk_duration));

        a.findViewById(R.id.play_action).performClick();
        assertTrue(AudioBookActivity.exoPlayer.getPlayWhenReady());
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The middle action reads pause while playing and play once paused.
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals("The Old Man and the Sea", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("pause", n.actions[1].title);
        tap(n, 1);
        assertFalse(AudioBookActivity.exoPlayer.getPlayWhenReady());
        assertEquals("play", shadowOf(nm).getNotification(1).actions[1].title);

        // Trace from p: the forward button adds 5000, action 2 gives p+10000, action 0 returns to
        // p+5000; two backward clicks stop at 0 rather than going negative; three forwards from 0
        // would reach 15000 but stop at the 12000 ms end.
        long p = pos();
        a.findViewById(R.id.bk_forward_music).performClick();
        assertEquals(p + 5000, pos());
        tap(n, 2);
        assertEquals(p + 10000, pos());
        tap(n, 0);
        assertEquals(p + 5000, pos());
        a.findViewById(R.id.bk_backward_music).performClick();
        a.findViewById(R.id.bk_backward_music).performClick();
        assertEquals(0, pos());
        tap(n, 2);
        tap(n, 2);
        tap(n, 2);
        assertEquals(12000, pos(), 1);

        SeekBar bar = a.findViewById(R.id.seekbar);
        // The listener is driven as a drag would be: start, a user change to 25, stop. 25 of 100
        // on a 12000 ms book seeks to 3000.
        SeekBar.OnSeekBarChangeListener seek = shadowOf(bar).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(bar);
        seek.onProgressChanged(bar, 25, true);
        seek.onStopTrackingTouch(bar);
        assertEquals(3000, pos());

        // The dialog offers six speeds, item 5 being 2.0, and the label shown as the second child
        // of the speed button becomes 2.0x.
        a.findViewById(R.id.speed_changer).performClick();
        AlertDialog speeds = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(6, speeds.getListView().getCount());
        shadowOf(speeds).clickOnItem(5);
        assertEquals(2f, AudioBookActivity.exoPlayer.getPlaybackParameters().speed, 0);
        assertEquals("2.0x", ((TextView) ((android.view.ViewGroup) a.findViewById(R.id.speed_changer)).getChildAt(1)).getText());

        // The notification is fetched again because the one held in n was replaced after the
        // pause; its action 1 resumes, and the book plays to its end.
        tap(shadowOf(nm).getNotification(1), 1);
        assertTrue(waitFor(() -> AudioBookActivity.exoPlayer.getPlaybackState() == Player.STATE_ENDED));
        assertTrue(ShadowToast.showedToast("اتمام کتاب"));
        // The finish report is sent once, with time as whole seconds ("12") and kind studied, and
        // the notification is cancelled.
        assertTrue(waitFor(() -> BackendServer.finished.size() == 1));
        assertEquals(Map.of("phone", SARA, "book_id", "1", "time", "12", "kind", "studied"), BackendServer.finished.get(0));
        assertNull(shadowOf(nm).getNotification(1));
    }

    @Test
    public void moreOpensTheBooksPdfsOnlyWhereShown() throws Exception {
        AudioBookActivity a = openBook(false, "1", 0).get();
        assertTrue(waitFor(() -> a.findViewById(R.id.bk_more).getVisibility() == View.VISIBLE));
        a.findViewById(R.id.bk_more).performClick();
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.show_en_pdf).performClick();
        Intent en = shadowOf(a).getNextStartedActivity();
        // Each PDF button starts a viewer intent with the PDF MIME type and that book's file URL.
        assertEquals(Intent.ACTION_VIEW, en.getAction());
        assertEquals("application/pdf", en.getType());
        assertEquals("http://audiobooks.example/media/book-1-en.pdf", en.getDataString());
        d.findViewById(R.id.show_tk_pdf).performClick();
        assertEquals("http://audiobooks.example/media/book-1-tk.pdf", shadowOf(a).getNextStartedActivity().getDataString());

        AudioBookActivity noPdf = openBook(false, "1", 2).get();
        assertTrue(waitFor(() -> text(noPdf, R.id.bk_title).equals("The Alchemist")));
        // A book without PDFs keeps the button INVISIBLE, so its space in the layout stays.
        assertEquals(View.INVISIBLE, noPdf.findViewById(R.id.bk_more).getVisibility());
    }

    @Test
    public void playKeepsAnOfflineCopyThatTheListOpensAndDeletes() throws Exception {
        // Row 0 of type 2 is book 8; pressing play also starts saving an offline copy, whose
        // progress text appears at once.
        AudioBookActivity kid = openBook(true, "2", 0).get();
        assertTrue(ready());
        kid.findViewById(R.id.play_action).performClick();
        TextView progress = kid.findViewById(R.id.dl_progress_text);
        assertTrue(progress.getText().toString().startsWith("در حال دانلود: "));
        assertTrue(waitFor(() -> ShadowToast.showedToast("دانلود کامل شد")));
        assertEquals(View.GONE, progress.getVisibility());
        // The copy is named after the book id; its length is a 44-byte WAV header plus 12 s at
        // 16000 bytes per second, 192044 bytes.
        File file = new File(BookMetadataStore.getAudioFolder(app()), "8.wav");
        assertEquals(44 + 12 * 16000, file.length());
        assertTrue(waitFor(() -> BackendServer.finished.size() == 1));
        assertEquals("kids", BackendServer.finished.get(0).get("kind"));

        // another book is open in the player when the list's row brings the player to the front
        ActivityController<AudioBookActivity> player = openBook(true, "2", 1);
        assertTrue(waitFor(() -> text(player.get(), R.id.bk_title).equals("The Little Prince")));

        // The account tab's requests change nothing waited on here, so settle() pumps for a second
        // before the downloaded list is opened.
        MainActivity main = open(Robolectric.buildActivity(MainActivity.class));
        main.<com.google.android.material.bottomnavigation.BottomNavigationView>findViewById(R.id.bottom_navigation).setSelectedItemId(R.id.account);
        settle();
        main.findViewById(R.id.ac_open_dlbooks).performClick();
        DownloadedBooksActivity list = next(main, DownloadedBooksActivity.class);
        RecyclerView rv = list.findViewById(R.id.downloaded_books_recycler);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 3000);
        assertEquals(1, rv.getChildCount());
        assertEquals("The Little Black Fish", text(list, R.id.item_book_title));
        assertEquals("آماده پخش آفلاین", text(list, R.id.item_book_root_status));

        // The server is stopped so the row can only open the book from its local file.
        BackendServer.stop();
        rv.getChildAt(0).performClick();
        Intent again = shadowOf(list).getNextStartedActivity();
        // The row reorders an existing player to the front; the intent is delivered by hand to the
        // open player.
        assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        player.newIntent(again);
        // Checked without waiting, so the title is set while the new intent is handled; the player
        // then prepares the local copy.
        assertEquals("The Little Black Fish", text(player.get(), R.id.bk_title));
        assertTrue(ready());
        assertEquals("0:12", text(player.get(), R.id.bk_duration));

        // After the confirmation's positive button the file goes away asynchronously, the metadata
        // for id 8 is removed and the empty view shows.
        list.findViewById(R.id.item_book_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> !file.exists()));
        assertNull(BookMetadataStore.find(app(), "8"));
        assertEquals(View.VISIBLE, list.findViewById(R.id.downloaded_books_empty).getVisibility());
    }

    @Test
    public void aBrokenOfflineCopyIsRetriedAFewTimesThenGivenUp() throws Exception {
        signIn(SARA);
        // Three bytes that are no valid audio, placed where book 8's offline copy would be; the
        // extras open it as a downloaded book.
        File broken = new File(BookMetadataStore.getAudioFolder(app()), "8.wav");
        java.nio.file.Files.write(broken.toPath(), new byte[] {1, 2, 3});
        open(Robolectric.buildActivity(AudioBookActivity.class, new Intent(app(), AudioBookActivity.class)
                .putExtra(AudioBookActivity.EXTRA_BOOK_ID, "8").putExtra(AudioBookActivity.EXTRA_TITLE, "The Little Black Fish")
                .putExtra(AudioBookActivity.EXTRA_LOCAL_AUDIO_PATH, broken.getPath()).putExtra(AudioBookActivity.EXTRA_DOWNLOADED, true)));
        String gaveUp = "پخش موقتاً قطع شد؛ دوباره تلاش کنید";
        // Each pass advances the main looper 200 ms, so 150 passes give 30 s of looper time for
        // the retries to run out and the give-up toast to show.
        for (int i = 0; i < 150 && !ShadowToast.showedToast(gaveUp); i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            Thread.sleep(10);
        }
        assertTrue(ShadowToast.showedToast(gaveUp));
    }

    @Test
    public void fullscreenHostsTheViewUntilDismissed() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(host);
        TextView video = new TextView(host);
        frame.addView(video);
        boolean[] closed = {false};
        // present moves the view out of its frame into FullscreenVideoActivity's window; dismiss
        // finishes that activity, runs the callback and leaves the view detached instead of back
        // in the frame.
        FullscreenVideoActivity.present(host, video, () -> closed[0] = true);
        FullscreenVideoActivity full = next(host, FullscreenVideoActivity.class);
        assertTrue(FullscreenVideoActivity.isShowing());
        assertNotSame(frame, video.getParent());
        assertSame(full.getWindow().getDecorView().getRootView(), video.getRootView());
        FullscreenVideoActivity.dismiss();
        assertTrue(full.isFinishing());
        assertTrue(closed[0]);
        assertNull(video.getParent());
    }
}
