package kr.co.mimetor.happynewyear.util;

import android.content.Context;
import android.util.Log;

public class SmartDebugger {

    private static final String TAG = "SMART_APP";

    public static void message(String message) {
        Log.d(TAG, message);
    }

    public static void log(Exception e, Context context) {
        Log.e(TAG, context.getClass().getSimpleName() + ": " + e, e);
    }
}
