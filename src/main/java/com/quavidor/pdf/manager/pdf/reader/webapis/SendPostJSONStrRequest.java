package com.quavidor.pdf.manager.pdf.reader.webapis;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * POSTs the given JSON text verbatim (Content-Type application/json) to the url given to execute
 * and sends the handler one Message whose obj is the reply body, or "" on any failure.
 */
public class SendPostJSONStrRequest extends AsyncTask<String, Void, String> {

    private final Handler handler;
    private final String json;

    /**
     * The context is not kept.
     */
    public SendPostJSONStrRequest(Context context, Handler handler, String json) {
        this.handler = handler;
        this.json = json;
    }

    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            byte[] body = json.getBytes("UTF-8");
            connection = SendGetRequest.openConnection(params[0]);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            return SendGetRequest.readBody(connection);
        } catch (Exception e) {
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String body) {
        handler.sendMessage(Message.obtain(handler, 0, body));
    }
}
