package ir.veltero.app.Global;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One RequestQueue for the whole app, on the application context, sending through MyHurlStack so
 * every request carries the saved uuid.
 */
public class VolleyProvider {
    private static RequestQueue requestQueue;
    private static Context appContext;

    public static synchronized RequestQueue getRequestQueue(Context context) {
        Context app = context.getApplicationContext();
        // A new application (e.g. a new process under test) gets its own queue.
        if (requestQueue == null || appContext != app) {
            if (requestQueue != null) {
                requestQueue.stop();
            }
            appContext = app;
            requestQueue = Volley.newRequestQueue(app, new MyHurlStack(app));
        }
        return requestQueue;
    }
}
