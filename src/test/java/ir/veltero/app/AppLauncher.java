package ir.veltero.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * The app's start on this host (README): launches SplashActivity as the launcher would, follows it into
 * MainActivity and on, and prints the screen it reaches. With -Dphone=... it logs in on the way as a user
 * does: phone, then the SMS code that the backend stand-in printed, typed on this terminal.
 * Run with: mvn -B test -Dtest=AppLauncher [-Dphone=09120000001]
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        String phone = System.getProperty("phone", "");
        Activity screen = AppTest.open(Robolectric.buildActivity(SplashActivity.class));
        while (true) {
            if (!phone.isEmpty()) act(screen, phone);
            Activity from = screen;
            Intent[] next = new Intent[1];
            AppTest.waitFor(() -> next[0] != null || (next[0] = started(from)) != null);
            if (next[0] == null) break;
            screen = AppTest.open(Robolectric.buildActivity(AppLauncher.<Activity>type(next[0]), next[0]));
        }
        System.out.println("Screen reached: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView(), "  ");
    }

    /** What a user does on the log-in screens. */
    static void act(Activity screen, String phone) throws Exception {
        if (screen instanceof WelcomeActivity) {
            screen.findViewById(R.id.goPhoneLogin).performClick();
        } else if (screen instanceof LoginActivity) {
            ((TextView) screen.findViewById(R.id.et_phone_number)).setText(phone);
            screen.findViewById(R.id.btn_go_verify).performClick();
        } else if (screen instanceof LoginVerifyCodeActivity) {
            System.out.print("The code that the backend stand-in printed for " + phone + ": ");
            System.out.flush();
            try (BufferedReader tty = new BufferedReader(new FileReader("/dev/tty"))) {
                ((TextView) screen.findViewById(R.id.et_verify_code)).setText(tty.readLine().trim());
            }
            screen.findViewById(R.id.btn_login).performClick();
        } else if (screen instanceof ReferralActivity) {
            screen.findViewById(R.id.referral_skip).performClick();
        } else if (screen instanceof LoginCompletedActivity) {
            screen.findViewById(R.id.complete_login).performClick();
        }
    }

    /** The next screen of the app that this one started (not the permission request). */
    static Intent started(Activity from) {
        Intent next;
        do next = shadowOf(from).getNextStartedActivity();
        while (next != null && next.getComponent() == null);
        return next;
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> Class<T> type(Intent intent) {
        try {
            return (Class<T>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
