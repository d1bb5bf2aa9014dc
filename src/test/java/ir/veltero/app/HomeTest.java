/*
 * Tests MainActivity's home tab: dashboard figures built from BackendServer's finished records and
 * user fields, links to the book lists, cached values from shared preferences while the server is
 * out, cache refresh, the announcement and update dialogs, the slider timer, sign-out on a refused
 * uuid, and back handling. finish() seeds a finished record, and home() signs in, allows
 * notifications and sets up MainActivity. Two tests hold the BackendServer class lock while
 * building screens so answers arrive only after it is released.
 */
package ir.veltero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import backend.BackendServer;

public class HomeTest extends AppTest {

    static final String SARA = "09120000001";

    /**
     * The same preference file that AppTest.signIn writes; tests seed and read the app's cached
     * values here.
     */
    static SharedPreferences prefs() {
        return app().getSharedPreferences("ir.veltero.app", Context.MODE_PRIVATE);
    }

    /**
     * Records a finished book; time is seconds as a string and kind is studied or kids.
     */
    static void finish(String book, String seconds, String kind) {
        BackendServer.finished.add(Map.of("phone", SARA, "book_id", book, "time", seconds, "kind", kind));
    }

    static MainActivity home() throws Exception {
        signIn(SARA);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static boolean shows(View root, int id, String text) {
        return waitFor(() -> ((TextView) root.findViewById(id)).getText().toString().equals(text));
    }

    /** The list holds n books and shows them (two rows of three fit the screen). */
    static boolean rows(Activity screen, int list, int n) {
        RecyclerView rv = screen.findViewById(list);
        // For n = 8 this waits for six bound children and an adapter count of 8; for n = 2 both
        // must be 2.
        return waitFor(() -> rv.getChildCount() == Math.min(n, 6) && rv.getAdapter().getItemCount() == n);
    }

    @Test
    public void homeShowsTheDashboardAndItsLinksOpenTheirScreens() throws Exception {
        // Three finished books, 100 + 40 + 30 = 170 s, shown as 3 minutes; book 8, the last
        // record, is the last studied, and the treasure counts split into two studied and one
        // kids.
        finish("1", "100", "studied");
        finish("2", "40", "studied");
        finish("8", "30", "kids");
        BackendServer.users.get(SARA).referral_count = 2;
        BackendServer.users.get(SARA).gifted_money = 20000;
        // A stale cached name that the server's name must replace.
        prefs().edit().putString("u_name", "{\"user\":[{\"name\":\"Old name\"}]}").commit();
        MainActivity main = home();
        View home = main.findViewById(R.id.frame_layout);

        assertTrue(shows(home, R.id.home_name, "Sara Ahmadi"));
        // The date starts with a four-digit year in Persian digits, then a space and more text.
        assertTrue(((TextView) home.findViewById(R.id.home_date)).getText().toString().matches("[۰-۹]{4} .+"));
        assertTrue(shows(home, R.id.report_studied, "3 عدد"));
        assertTrue(shows(home, R.id.report_st_time, "3 دقیقه"));
        assertTrue(shows(home, R.id.report_last_st, "The Little Black Fish"));
        assertTrue(shows(home, R.id.report_ref_count, "2 نفر"));
        assertTrue(shows(home, R.id.report_gifted_money, "20000 تومان"));
        assertTrue(shows(home, R.id.my_treasure_count, "2"));
        assertTrue(shows(home, R.id.my_kid_treasure_count, "1"));
        assertTrue(shows(home, R.id.unread_count, "8"));

        ViewPager slider = home.findViewById(R.id.main_slider);
        assertTrue(waitFor(() -> slider.getAdapter() != null && slider.getAdapter().getCount() == 3));
        // The slider has moved on by itself, so its timer runs; page 0 opens its link, while page
        // 2 has none and starts nothing.
        assertTrue(waitFor(() -> slider.getCurrentItem() > 0));
        ((View) slider.getAdapter().instantiateItem(slider, 0)).findViewById(R.id.slider_img).performClick();
        assertEquals("https://app-host.example/#pricing/", shadowOf(main).getNextStartedActivity().getDataString());
        ((View) slider.getAdapter().instantiateItem(slider, 2)).findViewById(R.id.slider_img).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());

        RecyclerView books = home.findViewById(R.id.books);
        // Home lists five books; row 1 opens book 2.
        assertTrue(waitFor(() -> books.getAdapter() != null && books.getAdapter().getItemCount() == 5));
        books.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("2", shadowOf(main).getNextStartedActivity().getStringExtra("book_id"));

        home.findViewById(R.id.open_tr).performClick();
        GetStudiedActivity studied = next(main, GetStudiedActivity.class);
        assertTrue(rows(studied, R.id.studied, 2));
        home.findViewById(R.id.open_kids_tr).performClick();
        GetStudiedActivity kids = next(main, GetStudiedActivity.class);
        // One GetStudiedActivity serves both lists; the kids one shows its own title and the
        // single kids record.
        assertEquals("گنج کودک من", ((TextView) kids.findViewById(R.id.st_title)).getText().toString());
        assertTrue(rows(kids, R.id.studied, 1));
        home.findViewById(R.id.open_not_studed).performClick();
        // The not-studied list holds 8 books, the same number unread_count showed.
        assertTrue(rows(next(main, NotStudiedBooksActivity.class), R.id.not_studied, 8));
        home.findViewById(R.id.home_more).performClick();
        assertTrue(rows(next(main, AllBooksActivity.class), R.id.all_books, 7));
    }

    @Test
    public void cachedValuesShowWhileTheServerIsOutAndStaleCountsDropToZero() throws Exception {
        signIn(SARA);
        // Cached report with 90 s, count1 with two books and count3 with three; with the server
        // out these show as 2 minutes, two treasures and three unread.
        prefs().edit().putString("u_name", "{\"user\":[{\"name\":\"Cached\"}]}")
                .putString("h_report", "{\"reports\":[{\"studied_count\":\"4\",\"studied_time\":\"90\",\"last_study\":\"Deep Work\","
                        + "\"referral_count\":\"1\",\"gifted_money\":\"10000\"}]}")
                .putString("count1", "{\"books\":[{},{}]}").putString("count3", "{\"books\":[{},{},{}]}").commit();
        BackendServer.stop();
        View home = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.frame_layout);
        assertTrue(shows(home, R.id.home_name, "Cached"));
        assertTrue(shows(home, R.id.report_st_time, "2 دقیقه"));
        assertTrue(shows(home, R.id.report_last_st, "Deep Work"));
        assertTrue(shows(home, R.id.my_treasure_count, "2"));
        assertTrue(shows(home, R.id.unread_count, "3"));

        BackendServer.start();
        // Eleven kids records of 60 s; with the server back the report shows 11, count1 is
        // emptied, both counts fall to 0 and the not-studied screen ends in a toast.
        for (int id = 1; id <= 11; id++) finish(String.valueOf(id), "60", "kids");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        home = main.findViewById(R.id.frame_layout);
        assertTrue(shows(home, R.id.report_studied, "11 عدد"));
        assertEquals("", prefs().getString("count1", "x"));
        assertTrue(shows(home, R.id.my_treasure_count, "0"));
        assertTrue(shows(home, R.id.unread_count, "0"));
        home.findViewById(R.id.open_not_studed).performClick();
        next(main, NotStudiedBooksActivity.class);
        assertTrue(waitFor(() -> "کتابی پیدا نشد".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void studiedListReplacesItsCachedCopyWithTheServersNewerOne() throws Exception {
        signIn(SARA);
        // A cached studied list for this phone holding one old book, while the server has books 2
        // and 3.
        prefs().edit().putString("studied_books_studied_" + SARA,
                "{\"books\":[{\"id\":\"1\",\"title\":\"Old\",\"writer\":\"W\",\"image\":\"http://audiobooks.example/media/c.png\"}]}").commit();
        finish("2", "60", "studied");
        finish("3", "60", "studied");
        RecyclerView list;
        synchronized (BackendServer.class) { // the stand-in answers once the cached list is on screen
            list = Robolectric.buildActivity(GetStudiedActivity.class, new Intent(app(), GetStudiedActivity.class)
                    .putExtra("type", "studied")).setup().get().findViewById(R.id.studied);
            // While the lock is held, only the cached row can show.
            assertTrue(rows((Activity) list.getContext(), R.id.studied, 1));
        }
        // Once released, the server's two rows replace it, Animal Farm first.
        assertTrue(waitFor(() -> list.getChildCount() == 2));
        assertEquals("Animal Farm", ((TextView) list.getChildAt(0).findViewById(R.id.book_title)).getText().toString());
    }

    @Test
    public void announcementShowsOncePerId() throws Exception {
        // Version 1.54 brings no update offer, so the only dialog is the announcement, which has
        // an image by default.
        BackendServer.version = "1.54";
        home();
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null));
        Dialog first = ShadowDialog.getLatestDialog();
        assertEquals("New audiobooks every week", ((TextView) first.findViewById(R.id.annText)).getText().toString());
        assertTrue(waitFor(() -> first.findViewById(R.id.annImage).getVisibility() == View.VISIBLE));
        first.findViewById(R.id.annOk).performClick();
        assertFalse(first.isShowing());

        // A further MainActivity with the same announcement id shows nothing new, so the latest
        // dialog is still the first.
        Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        assertSame(first, ShadowDialog.getLatestDialog());

        // A new id with an empty image is shown again, with the image hidden.
        BackendServer.announcement = Map.of("id", "4", "image", "", "text", "Second");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != first));
        Dialog second = ShadowDialog.getLatestDialog();
        assertEquals("Second", ((TextView) second.findViewById(R.id.annText)).getText().toString());
        assertEquals(View.GONE, second.findViewById(R.id.annImage).getVisibility());
        second.findViewById(R.id.annClose).performClick();
        assertFalse(second.isShowing());
    }

    @Test
    public void aNewerVersionOffersTheApkAndTheCurrentOneShowsNothing() throws Exception {
        // Storing id 3 makes the announcement count as seen, so the dialog that comes is the
        // update offer; its negative button opens the APK URL.
        prefs().edit().putInt("last_seen_announcement_id", 3).commit();
        MainActivity main = home();
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null));
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        update.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(main.getMainLooper()).idle();
        Intent apk = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, apk.getAction());
        assertEquals("https://app-server.example/app.apk", apk.getDataString());

        // Version 1.54 shows no new dialog, so the update dialog stays the latest.
        BackendServer.version = "1.54";
        Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        assertSame(update, ShadowDialog.getLatestDialog());

        BackendServer.version = "<html>Bad Gateway</html>"; // an error page in place of the number offers nothing
        Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        assertSame(update, ShadowDialog.getLatestDialog());
    }

    /**
     * Counts live threads named Timer-N, the default name of a java.util.Timer thread.
     */
    static long timers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void leavingHomeStopsItsSliderTimerAndARefusalThatComesAfterStillSignsOut() throws Exception {
        long before = timers();
        signIn(SARA);
        // A uuid the server does not know, so home's requests are refused.
        prefs().edit().putString("uuid", "not-hers").commit();
        synchronized (BackendServer.class) { // the stand-in answers once home is gone
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Home adds one timer thread, for the slider.
            assertEquals(before + 1, timers());
            // The account tab replaces home before any refusal arrives; afterwards the refusal
            // must still clear isLogged and the timer thread must end.
            main.btm_nav.setSelectedItemId(R.id.account);
            main.getSupportFragmentManager().executePendingTransactions();
        }
        assertTrue(waitFor(() -> prefs().getString("isLogged", "").isEmpty()));
        assertTrue(waitFor(() -> timers() == before));
    }

    @Test
    public void backGoesHomeThenAsksBeforeLeaving() throws Exception {
        BackendServer.version = "1.54";
        // No update offer and the announcement seen, so no dialog is up when back is tested.
        prefs().edit().putInt("last_seen_announcement_id", 3).commit();
        MainActivity main = home();
        main.btm_nav.setSelectedItemId(R.id.account);
        shadowOf(main.getMainLooper()).idle();
        // From the account tab, back returns to HomeFragment without asking.
        main.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(main.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("current_fragment") instanceof HomeFragment);
        assertNull(ShadowDialog.getLatestDialog());

        // On home, back asks; the negative button keeps the app, and a further back press then
        // finishes at once without asking again.
        main.getOnBackPressedDispatcher().onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("بمانم", exit.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(main.getMainLooper()).idle();
        assertFalse(exit.isShowing());
        assertFalse(main.isFinishing());
        main.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(main.isFinishing());

        // On a new MainActivity, the exit dialog's positive button finishes it.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getOnBackPressedDispatcher().onBackPressed();
        exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("خروج", exit.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(main.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }
}
