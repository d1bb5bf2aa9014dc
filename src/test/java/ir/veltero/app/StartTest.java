/*
 * Tests app start: the splash screen leads to MainActivity, which sends a user with no session to
 * Welcome without showing a dialog, and the splash screen clears a half-finished username log-in.
 */
package ir.veltero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class StartTest extends AppTest {

    @Test
    public void splashOpensMainWhichSendsANewUserToWelcome() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Two seconds of looper time let the splash screen's delayed start of MainActivity run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(splash.isFinishing());
        MainActivity main = next(splash, MainActivity.class);
        next(main, WelcomeActivity.class);
        assertTrue(main.isFinishing());
        settle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void splashClearsAHalfFinishedUsernameLogIn() {
        app().getSharedPreferences("ir.veltero.app", Context.MODE_PRIVATE).edit().putString("username", "sara").commit();
        Robolectric.buildActivity(SplashActivity.class).setup();
        // After the splash screen's setup, the stored username reads back as the empty default.
        assertEquals("", app().getSharedPreferences("ir.veltero.app", Context.MODE_PRIVATE).getString("username", ""));
    }
}
