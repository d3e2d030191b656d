/*
 * Downloads the video at the URL given to execute into a new, randomly named .mp4 in
 * Pictures/<AppConstants.folderName>, on a background thread, and reports the outcome with a
 * toast. doInBackground returns null when the copy finishes or the task is cancelled, and an error
 * text otherwise; onPostExecute runs on the main thread and only checks whether that text is null.
 * The streams and the connection are closed in the finally block on each path.
 */
package com.pelvidor.clipsforbgmi;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * Downloads one video into Pictures/<AppConstants.folderName>/, where AlbumActivity opened with
 * "isFrom" lists it. Started with execute(videoUrl).
 */
public class DownloadTask extends AsyncTask<String, Integer, String> {

    /**
     * Only the toasts in onPreExecute and onPostExecute use this context.
     */
    private final Context context;

    public DownloadTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Toast.makeText(context, "Downloading...", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected String doInBackground(String... sUrl) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            // Only the first argument is read, so execute must be given at least one URL.
            URL url = new URL(sUrl[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
            }
            input = connection.getInputStream();

            File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), AppConstants.folderName);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            // The random UUID name means two downloads of the same video make two separate files
            // and do not overwrite each other.
            File videoFile = new File(folder, UUID.randomUUID().toString() + ".mp4");
            output = new FileOutputStream(videoFile);

            // Copies in 4 KB chunks; read returns -1 at the end of the stream, and the last chunk
            // may hold fewer than 4096 bytes, which is why write is given count.
            byte data[] = new byte[4096];
            int count;
            while ((count = input.read(data)) != -1) {
                // stop if the task was cancelled
                if (isCancelled()) {
                    input.close();
                    return null;
                }
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            // Any failure, such as a malformed URL or a storage error, becomes a non-null result,
            // which onPostExecute reports as a failed download.
            return e.toString();
        } finally {
            // Close errors are swallowed here so the connection below is still disconnected.
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }
            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        // Null here means the copy finished; a cancelled task does not reach this method, because
        // AsyncTask calls onCancelled instead.
        if (result == null) {
            Toast.makeText(context, "Video saved", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, "Download failed", Toast.LENGTH_SHORT).show();
        }
    }
}
