package kr.co.mimetor.happynewyear.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives RestTask's outcome: the parsed JSON on success, or an error code with a message.
 */
public interface CallBackInterface {

    void toDoInBackground(JSONObject jsonObject) throws JSONException;

    void onErrorCodefind(int errorCode, String message);
}
