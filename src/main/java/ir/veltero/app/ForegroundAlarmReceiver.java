/*
 * Posts a high-priority alarm notification whenever a broadcast arrives, on API 26 and above only;
 * on older versions it does nothing. Each time, it builds a channel whose sound is a raw resource
 * of the app and registers that channel. It then posts a fixed-text notification, but only if the
 * POST_NOTIFICATIONS permission is granted. Otherwise it returns after registering the channel.
 */
package ir.veltero.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class ForegroundAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Creating the notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the one passed to the builder below. A channel's sound is
            // fixed once it is created, so changing the sound needs a new id.
            NotificationChannel notificationChannel = new NotificationChannel("for0eground_alarm", "Foreground Alarm", NotificationManager.IMPORTANCE_HIGH);
            Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);

            Uri alarmSound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                    "://" + context.getPackageName() + "/" + R.raw.alarm);

            notificationChannel.setSound(alarmSound, null);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "for0eground_alarm");
            builder.setSmallIcon(R.drawable.small_icon);
            builder.setContentTitle("365 گنج");
            builder.setLargeIcon(largeIcon);
            builder.setContentText("وقت انجام کارت رسیده!");
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);

            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            notificationManagerCompat.createNotificationChannel(notificationChannel);
            // The channel is registered before this check, so it exists even when posting is
            // skipped.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            // The fixed id 123 makes each alarm replace the previous notification rather than add
            // another one.
            notificationManagerCompat.notify(123, builder.build());
        }
    }
}
