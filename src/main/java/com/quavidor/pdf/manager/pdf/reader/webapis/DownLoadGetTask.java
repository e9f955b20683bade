package com.quavidor.pdf.manager.pdf.reader.webapis;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Downloads the url given to execute into outputFilePath. The bytes go to a ".part" file next to
 * it that is renamed only when complete, so a failed download leaves nothing at outputFilePath.
 * The handler then gets one Message whose obj is the path, or "" on failure.
 */
public class DownLoadGetTask extends AsyncTask<String, Void, String> {

    private final Handler handler;
    private final String outputFilePath;

    /**
     * The context is not kept. The folder of outputFilePath must exist.
     */
    public DownLoadGetTask(Context context, Handler handler, String outputFilePath) {
        this.handler = handler;
        this.outputFilePath = outputFilePath;
    }

    @Override
    protected String doInBackground(String... params) {
        File outputFile = new File(outputFilePath);
        File partFile = new File(outputFilePath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = SendGetRequest.openConnection(params[0]);
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                return "";
            }
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(partFile);
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            return partFile.renameTo(outputFile) ? outputFilePath : "";
        } catch (Exception e) {
            return "";
        } finally {
            partFile.delete();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String path) {
        handler.sendMessage(Message.obtain(handler, 0, path));
    }
}
