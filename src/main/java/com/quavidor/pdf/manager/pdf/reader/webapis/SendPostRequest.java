package com.quavidor.pdf.manager.pdf.reader.webapis;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.UUID;

/**
 * Uploads a file as multipart/form-data: execute(url, filePath) sends each entry of fields as a
 * text part, then the file under fileFieldName. The handler gets one Message whose obj is the
 * reply body, or "" on any failure.
 */
public class SendPostRequest extends AsyncTask<String, Void, String> {

    private static final String LINE_END = "\r\n";

    private final Handler handler;
    private final Map<String, String> fields;
    private final String fileFieldName;

    /**
     * The context is not kept.
     */
    public SendPostRequest(Context context, Handler handler, Map<String, String> fields, String fileFieldName) {
        this.handler = handler;
        this.fields = fields;
        this.fileFieldName = fileFieldName;
    }

    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            File file = new File(params[1]);
            String boundary = "----PDFManager" + UUID.randomUUID().toString().replace("-", "");

            StringBuilder head = new StringBuilder();
            for (Map.Entry<String, String> field : fields.entrySet()) {
                head.append("--").append(boundary).append(LINE_END)
                        .append("Content-Disposition: form-data; name=\"").append(field.getKey()).append("\"").append(LINE_END)
                        .append(LINE_END)
                        .append(field.getValue()).append(LINE_END);
            }
            head.append("--").append(boundary).append(LINE_END)
                    .append("Content-Disposition: form-data; name=\"").append(fileFieldName)
                    .append("\"; filename=\"").append(file.getName()).append("\"").append(LINE_END)
                    .append("Content-Type: application/octet-stream").append(LINE_END)
                    .append(LINE_END);
            byte[] headBytes = head.toString().getBytes("UTF-8");
            byte[] tailBytes = (LINE_END + "--" + boundary + "--" + LINE_END).getBytes("UTF-8");

            connection = SendGetRequest.openConnection(params[0]);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setFixedLengthStreamingMode(headBytes.length + file.length() + tailBytes.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(headBytes);
                InputStream in = new FileInputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    in.close();
                }
                out.write(tailBytes);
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
