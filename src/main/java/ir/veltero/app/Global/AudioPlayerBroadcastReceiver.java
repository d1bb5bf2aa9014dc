package ir.veltero.app.Global;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ir.veltero.app.AudioBookActivity;

/**
 * Handles the buttons of the player's media notification (actions set in
 * AudioBookActivity.sendNotification).
 */
public class AudioPlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("ACTION_PLAY".equals(action)) {
            // bookPlay toggles play/pause and refreshes the notification itself
            AudioBookActivity.bookPlay(context);
        } else if ("ACTION_FORWARD".equals(action)) {
            AudioBookActivity.bookForward();
            AudioBookActivity.sendNotification(context);
        } else if ("ACTION_BACKWARD".equals(action)) {
            AudioBookActivity.bookBackward();
            AudioBookActivity.sendNotification(context);
        }
    }
}
