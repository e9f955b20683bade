package com.quavidor.pdf.manager.pdf.reader.webapis;

import android.content.Context;
import android.os.Handler;

import org.json.JSONObject;

/**
 * POSTs a JSONObject as application/json to the url given to execute; the reply reaches the
 * handler as in SendPostJSONStrRequest.
 */
public class SendPostJSONRequest extends SendPostJSONStrRequest {

    public SendPostJSONRequest(Context context, Handler handler, JSONObject json) {
        super(context, handler, json.toString());
    }
}
