/*
 * A Volley HTTP stack that adds an Authorization bearer header to each connection, taking the
 * token from the "uuid" preference and leaving the header out when that value is empty.
 */
package ir.veltero.app.Global;

import android.content.Context;

import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class MyHurlStack extends HurlStack {
    private Context context;

    public MyHurlStack(Context context) {
        this.context = context;
    }

    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = super.createConnection(url);

        // Read on every connection, so a changed value applies to the next request.
        String uuid = context.getSharedPreferences("ir.veltero.app", Context.MODE_PRIVATE).getString("uuid", "");
        if (!uuid.isEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer " + uuid);
        }

        return connection;
    }
}
