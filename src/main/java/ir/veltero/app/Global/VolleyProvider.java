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

    public static synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            Context app = context.getApplicationContext();
            requestQueue = Volley.newRequestQueue(app, new MyHurlStack(app));
        }
        return requestQueue;
    }
}
