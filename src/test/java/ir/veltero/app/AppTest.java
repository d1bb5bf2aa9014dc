package ir.veltero.app;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/** Shared host for the job tests: the backend stand-in, a signed-in user, and the main looper pumped. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void startBackend() throws Exception {
        BackendServer.start();
        BackendServer.reset();
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        // one queue per application: statics outlive the test's application
        java.lang.reflect.Field queue = ir.veltero.app.Global.VolleyProvider.class.getDeclaredField("requestQueue");
        queue.setAccessible(true);
        if (queue.get(null) != null) ((com.android.volley.RequestQueue) queue.get(null)).stop();
        queue.set(null, null);
    }

    @After
    public void noCallWentOverPlainHttp() {
        synchronized (BackendServer.class) {
            org.junit.Assert.assertEquals(java.util.List.of(), BackendServer.plain);
        }
    }

    @AfterClass
    public static void stopBackend() {
        BackendServer.stop();
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Pumps the main looper until the condition holds, at most 10 s. */
    static boolean waitFor(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        return done.getAsBoolean();
    }

    /** Pumps the main looper for about a second: for requests whose answer shows no change to wait for. */
    static void settle() {
        long end = System.currentTimeMillis() + 1_000;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Signs the phone in at the stand-in as the app does (sendCode, verifyCode) and stores what the app keeps. */
    static String signIn(String phone) throws Exception {
        post("https://books-app.example/sendCode.php", "phone_number=" + phone);
        String body = post("https://api.example/verifyCode.php", "phone_number=" + phone + "&code=" + BackendServer.codeFor(phone));
        String uuid = new JSONObject(body).getString("uuid");
        app().getSharedPreferences("ir.veltero.app", Context.MODE_PRIVATE).edit()
                .putString("phone_number", phone).putString("isLogged", "yes").putString("uuid", uuid).commit();
        return uuid;
    }

    static String post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) { out.write(form.getBytes(StandardCharsets.UTF_8)); }
        try (InputStream in = c.getInputStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    /** The activity that the given one started last, created and resumed. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(Robolectric.buildActivity(type, intent));
    }

    /** Creates the activity and, as Android does, goes on to show it only when it did not finish in onCreate. */
    static <T extends Activity> T open(ActivityController<T> controller) {
        T activity = controller.create().get();
        if (!activity.isFinishing()) controller.start().postCreate(null).resume().visible();
        return activity;
    }
}
