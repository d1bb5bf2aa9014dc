package ir.veltero.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The app's start on this host (README): launches SplashActivity as the launcher would, follows it into
 * MainActivity and on, and prints the screen it reaches. Run with: mvn -B test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() {
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        Activity screen = AppTest.open(Robolectric.buildActivity(SplashActivity.class));
        for (Intent next; ; screen = AppTest.open(Robolectric.buildActivity(activityClass(next), next))) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
            do next = shadowOf(screen).getNextStartedActivity();
            while (next != null && next.getComponent() == null); // e.g. the permission request
            if (next == null) break;
        }
        System.out.println("Screen reached: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView(), "  ");
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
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
