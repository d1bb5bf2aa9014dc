/*
 * Tests for the parent PIN and the kid game screen. They set, confirm and remove the PIN through
 * ParentLockActivity, and they leave GameActivity in two ways: through a confirm dialog when no
 * PIN is stored, or through a PIN keypad overlay when one is. The shared helpers work as follows:
 * type taps keypad keys by their label and then advances the main looper, text reads a TextView,
 * and main signs a phone in before opening MainActivity. Each test drives the UI and then checks
 * titles, messages, visibility, finishing state and what KidLockManager has stored.
 */
package ir.veltero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

public class KidLockTest extends AppTest {

    /** Taps the digits on the keypad and lets it report the entry. */
    static void type(Activity a, int keypad, String digits) {
        // Child 0 of the keypad is skipped. Only children from index 1 on are scanned as rows of
        // keys, and a key is matched when its whole label equals the digit.
        ViewGroup k = a.findViewById(keypad);
        for (char d : digits.toCharArray())
            for (int r = 1; r < k.getChildCount(); r++)
                for (int i = 0; i < ((ViewGroup) k.getChildAt(r)).getChildCount(); i++) {
                    View key = ((ViewGroup) k.getChildAt(r)).getChildAt(i);
                    // Every matching key in every row is clicked, so a label that appeared twice
                    // would be tapped twice for one digit.
                    if (key instanceof TextView && ((TextView) key).getText().toString().equals("" + d)) key.performClick();
                }
        // The clock moves one second past the last tap, so a delayed callback the keypad posts can
        // run before the caller asserts. For "1234" that is four clicks followed by one idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Signs the phone in first, so MainActivity opens on a logged-in session rather than sending
     * the user away.
     */
    static MainActivity main() throws Exception {
        signIn("09120000005");
        return open(Robolectric.buildActivity(MainActivity.class));
    }

    @Test
    public void accountSetsTheParentPinAfterAMatchingSecondEntryAndRemovesIt() throws Exception {
        MainActivity main = main();
        main.findViewById(R.id.account).performClick();
        settle();
        main.findViewById(R.id.ac_open_parent_lock).performClick();
        ParentLockActivity lock = next(main, ParentLockActivity.class);
        assertEquals("تعیین رمز والدین", text(lock, R.id.plTitle));
        assertEquals(View.GONE, lock.findViewById(R.id.plRemove).getVisibility());
        // The first entry only moves the screen to the re-entry title. Nothing is stored until a
        // second entry matches it.
        type(lock, R.id.plKeypad, "1234");
        assertEquals("رمز را دوباره وارد کنید", text(lock, R.id.plTitle));
        // A second entry that differs ("1243" against "1234") shows a toast, returns to the
        // first-entry title and stores no PIN.
        type(lock, R.id.plKeypad, "1243");
        assertEquals("دو رمز یکسان نبودند، دوباره تلاش کنید", ShadowToast.getTextOfLatestToast());
        assertEquals("تعیین رمز والدین", text(lock, R.id.plTitle));
        assertFalse(KidLockManager.hasPin(lock));
        type(lock, R.id.plKeypad, "1234");
        // A matching pair finishes the screen with RESULT_OK and stores "1234".
        type(lock, R.id.plKeypad, "1234");
        assertTrue(lock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
        assertTrue(KidLockManager.hasPin(lock) && KidLockManager.checkPin(lock, "1234"));

        // With a PIN stored, a fresh screen opens in change mode, and its remove button is shown.
        ParentLockActivity again = open(Robolectric.buildActivity(ParentLockActivity.class));
        assertEquals("تغییر رمز والدین", text(again, R.id.plTitle));
        again.findViewById(R.id.plRemove).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work queued by the dialog's positive button, so the removal has happened
        // before the PIN and the button are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(KidLockManager.hasPin(again));
        assertEquals(View.GONE, again.findViewById(R.id.plRemove).getVisibility());
    }

    @Test
    public void theSearchItemOpensTheGameWhichRetriesAfterALoadErrorAndFirstHintsAtThePin() throws Exception {
        MainActivity main = main();
        main.findViewById(R.id.search).performClick();
        GameActivity game = next(main, GameActivity.class);
        WebView web = game.findViewById(R.id.gameWebView);
        assertEquals("https://app-server.example/game/", shadowOf(web).getLastLoadedUrl());
        // Reports a main-frame load failure through the page's own WebViewClient, which shows the
        // error panel.
        shadowOf(web).getWebViewClient().onReceivedError(web, mainFrame(), null);
        assertEquals(View.VISIBLE, game.findViewById(R.id.gameError).getVisibility());
        // Loading a blank page first means the next check on the last URL can only pass if the
        // retry loaded the game address again.
        web.loadUrl("about:blank");
        game.findViewById(R.id.btnGameRetry).performClick();
        assertEquals(View.GONE, game.findViewById(R.id.gameError).getVisibility());
        assertEquals("https://app-server.example/game/", shadowOf(web).getLastLoadedUrl());

        // With no PIN stored, the back button asks for confirmation. Confirming finishes the game
        // and opens ParentLockActivity.
        game.findViewById(R.id.btnGameBack).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(game.isFinishing());
        next(game, ParentLockActivity.class);

        // On a second game screen, system back finishes it without any dialog being answered, so
        // the PIN hint is shown only on the first exit.
        GameActivity second = open(Robolectric.buildActivity(GameActivity.class));
        second.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(second.isFinishing());
    }

    /**
     * A minimal request for the game address, marked as main-frame, to pass to onReceivedError.
     */
    static WebResourceRequest mainFrame() {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://app-server.example/game/"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** KidLockManager reads System.currentTimeMillis: instrumented, it reads the looper's clock. */
    @Test
    @Config(instrumentedPackages = "ir.veltero.app.KidLockManager")
    public void withAPinOnlyTheRightOneLeavesAndFiveWrongOnesLockTheKeypadFor30s() throws Exception {
        // The PIN is stored before the game opens, so the back button shows the lock overlay
        // instead of a dialog.
        KidLockManager.setPin(app(), "2468");
        GameActivity game = open(Robolectric.buildActivity(GameActivity.class));
        game.findViewById(R.id.btnGameBack).performClick();
        assertEquals(View.VISIBLE, game.findViewById(R.id.gameLockOverlay).getVisibility());
        // Closing the overlay hides it and leaves the game running.
        game.findViewById(R.id.gameLockClose).performClick();
        assertEquals(View.GONE, game.findViewById(R.id.gameLockOverlay).getVisibility());
        assertFalse(game.isFinishing());

        game.getOnBackPressedDispatcher().onBackPressed();
        type(game, R.id.gameLockKeypad, "1111");
        // One wrong entry out of the five allowed leaves 4 tries, and the message counts them
        // down.
        assertEquals("رمز اشتباه است؛ 4 تلاش دیگر باقی است", text(game, R.id.gameLockMsg));
        // Four more wrong entries make five, and the fifth locks the keypad for 30 seconds.
        for (int i = 0; i < 4; i++) type(game, R.id.gameLockKeypad, "1111");
        assertTrue(text(game, R.id.gameLockMsg).contains(" 30 ثانیه"));
        // Even the right PIN is ignored while the keypad is locked.
        type(game, R.id.gameLockKeypad, "2468");
        assertFalse(game.isFinishing());

        // Moving the looper clock 30 seconds ends the lockout and restores the normal prompt. The
        // right PIN then finishes the game.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("برای خروج، رمز والدین را وارد کنید", text(game, R.id.gameLockMsg));
        type(game, R.id.gameLockKeypad, "2468");
        assertTrue(game.isFinishing());
    }
}
