/*
 * Takes one running count from the shop_id preferences and uses it in three places: as the
 * PendingIntent request code, as the notification id and as the badge number. The count is
 * committed before anything else, so a later push always reads the new value. The tap intent opens
 * MainActivity with either a link or option=1.
 */
package kr.co.mimetor.happynewyear.core.receiver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import kr.co.mimetor.happynewyear.R;
import kr.co.mimetor.happynewyear.core.activitiy.MainActivity;

/**
 * Receives GCM's push messages (extras title, message, link): counts them in BADGE_CNT,
 * posts a notification whose id is the new count, and updates the launcher's badge.
 */
public class PushMessageReceiver extends BroadcastReceiver {

    private static final String CHANNEL_ID = "push";

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.shop_id), Context.MODE_MULTI_PROCESS);
        // A missing key reads as 0, so the first push gets 1. Each push gets a new id, so a new
        // notification never replaces an earlier one.
        int count = pref.getInt("BADGE_CNT", 0) + 1;
        pref.edit().putInt("BADGE_CNT", count).commit();

        Intent open = new Intent(context, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        String link = intent.getStringExtra("link");
        // A null or empty link puts option "1" on the intent instead. The intent carries exactly
        // one of the two extras.
        if (link == null || link.isEmpty()) {
            open.putExtra("option", "1");
        } else {
            open.putExtra("link", link);
        }
        // A distinct request code per push keeps the PendingIntents apart. With a shared code,
        // FLAG_UPDATE_CURRENT would replace the extras of earlier notifications' intents with this
        // push's link.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, count, open, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. Creating a channel that already exists
        // with the same id does not add a second one, so calling this on every push is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        notificationManager.notify(count, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("message"))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build());

        // A badge broadcast that some launchers listen for; the package and class name say which
        // launcher icon shows the count.
        Intent badge = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        badge.putExtra("badge_count", count);
        badge.putExtra("badge_count_package_name", context.getPackageName());
        badge.putExtra("badge_count_class_name", MainActivity.class.getName());
        context.sendBroadcast(badge);
    }
}
