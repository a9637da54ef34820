/*
 * Logging helpers under the activity's tag: debug messages, and errors prefixed with the context's
 * simple class name, logged with the stack trace.
 */
package kr.co.mimetor.happynewyear.util;

import android.content.Context;
import android.util.Log;

import kr.co.mimetor.happynewyear.core.activitiy.SmartAppActivity;

public class SmartDebugger {

    public static void message(String message) {
        Log.d(SmartAppActivity.tagName, message);
    }

    public static void log(Exception e, Context context) {
        Log.e(SmartAppActivity.tagName, context.getClass().getSimpleName() + ": " + e, e);
    }
}
