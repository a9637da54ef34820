package kr.co.mimetor.happynewyear.util;

import android.os.AsyncTask;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * Sends the params as a UTF-8 form; a 200 answer's JSON goes to toDoInBackground,
 * an HTTP error or a failure to onErrorCodefind. Both run on the task's background thread.
 */
public class RestTask extends AsyncTask<Void, Void, Void> {

    /**
     * POST is the only constant; its name() becomes the HTTP request method.
     */
    public enum RestType { POST }

    private final String url;
    private final HashMap<String, String> params;
    private final RestType type;
    private final CallBackInterface callBack;

    public RestTask(String url, HashMap<String, String> params, RestType type, CallBackInterface callBack) {
        this.url = url;
        this.params = params;
        this.type = type;
        this.callBack = callBack;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                // For example, params a=1 and b=x y give "a=1&b=x+y", in HashMap order, which is
                // unspecified.
                if (form.length() > 0) form.append('&');
                // A null key or value makes URLEncoder throw; the catch below reports it with code
                // -1.
                form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(type.name());
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            // getResponseCode finishes the request and reads the status line.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                callBack.onErrorCodefind(code, "HTTP " + code + " " + connection.getResponseMessage());
                return null;
            }
            InputStream in = connection.getInputStream();
            // The \A delimiter makes next() return the whole body. An empty body gives "", and
            // JSONObject then throws, which reaches onErrorCodefind with -1.
            Scanner body = new Scanner(in, "UTF-8").useDelimiter("\\A");
            callBack.toDoInBackground(new JSONObject(body.hasNext() ? body.next() : ""));
            in.close();
        } catch (Exception e) {
            // -1 marks failures that have no HTTP status: a bad URL, I/O, or unparsable JSON. The
            // message is the exception's toString.
            callBack.onErrorCodefind(-1, String.valueOf(e));
        }
        return null;
    }
}
