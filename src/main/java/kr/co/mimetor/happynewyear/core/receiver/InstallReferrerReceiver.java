/*
 * Stores the broadcast's referrer extra and sets INSTALL_STATE in the shop_id preferences, then
 * starts MainActivity with a custom action. The preferences are committed before the activity
 * starts, so the activity can read them at once.
 */
package kr.co.mimetor.happynewyear.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kr.co.mimetor.happynewyear.R;
import kr.co.mimetor.happynewyear.core.activitiy.MainActivity;

/**
 * Keeps the install referrer for the install coupon and opens the app on its coupon dialog.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.getSharedPreferences(context.getString(R.string.shop_id), Context.MODE_MULTI_PROCESS).edit()
                .putString("REFERRER", intent.getStringExtra("referrer"))
                .putBoolean("INSTALL_STATE", true)
                .commit();
        Intent open = new Intent(context, MainActivity.class);
        open.setAction("uneedcomms.intent.action.INSTALL_REFERRER");
        // NEW_TASK is needed because a receiver's context is not an activity; SINGLE_TOP hands the
        // intent to a MainActivity already on top instead of stacking another one.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(open);
    }
}
