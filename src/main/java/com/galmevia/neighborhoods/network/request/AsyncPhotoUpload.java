package com.galmevia.neighborhoods.network.request;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.galmevia.neighborhoods.Analytics;
import com.galmevia.neighborhoods.model.AppModel;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Uploads a photo asynchronously.
 */
public class AsyncPhotoUpload extends AsyncRequest {
    private static final String crlf = "\r\n";
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final String twoHyphens = "--";
    private static final String boundary = "jhsafd";
    private static final String attachmentName = "photo";
    private static final String attachmentFileName = "image.jpg";
    private static final int bufferSize = 8192;
    private String filePath;
    private Uri photoUri;
    private long startTime;

    /**
     * Gets a new AsyncPhotoUpload, which takes in a URI directly to the selected
     * photo, but will otherwise make just like a standard POST request.
     */
    public AsyncPhotoUpload(AsyncRequestListener listener, Uri photoUri, String filePath, HashMap<String, String> data) {
        super(listener, AsyncRequest.AsyncRequestMethod.POST, data);
        super.setRequestTimeout(180 * 1000);
        this.photoUri = photoUri;
        this.filePath = filePath;
    }

    /**
     * Custom code to upload images.
     */
    @Override
    protected void makeRequestForMethod(HttpURLConnection conn) throws IOException {
        conn.setDoOutput(true);
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Cache-Control", "no-cache");
        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" +  boundary);

        // need to get the length beforehand so that we set it properly.
        int messageSize = 0;
        // The length is added up from the same UTF-8 bytes that are written later, so this loop
        // and the writing code must change together.
        for (Map.Entry<String, String> entry: data.entrySet()) {
            messageSize += makeKeyValuePart(entry.getKey(), entry.getValue()).getBytes(UTF_8).length;
        }

        // then the photo part header.
        messageSize += (twoHyphens + boundary + crlf).length();
        messageSize += ("Content-Disposition: form-data; name=\"" + attachmentName + "\";filename=\"" + attachmentFileName + "\"" + crlf).length();
        messageSize += (crlf).length();

        // now get the photo length from the file.
        File file = new File(this.filePath);
        // The fixed length assumes the stream opened from photoUri gives exactly as many bytes as
        // the file at filePath holds. If the counts differ, the connection rejects the body.
        messageSize += file.length();

        // and the trailing data.
        messageSize += (crlf).length();
        messageSize += (twoHyphens + boundary + twoHyphens + crlf).length();

        // and set the size of the entire message.
        conn.setFixedLengthStreamingMode(messageSize);
        DataOutputStream request = new DataOutputStream(conn.getOutputStream());

        // do the key/value parts.
        for (Map.Entry<String, String> entry: data.entrySet()) {
            writeKeyValue(request, entry.getKey(), entry.getValue());
        }

        // now the photo.
        request.writeBytes(twoHyphens + boundary + crlf);
        request.writeBytes("Content-Disposition: form-data; name=\"" + attachmentName + "\";filename=\"" + attachmentFileName + "\"" + crlf);
        request.writeBytes(crlf);

        // write the photo.
        BufferedInputStream inputStream = new BufferedInputStream(AppModel.getContext().getContentResolver().openInputStream(photoUri));
        byte[] buffer = new byte[bufferSize];
        int bytesRead = -1;
        // read() returns -1 only at the end of the stream, so partial buffers are copied with
        // their real length.
        try {
            while((bytesRead = inputStream.read(buffer)) != -1) {
                request.write(buffer, 0, bytesRead);
            }
        } finally {
            inputStream.close();
        }

        // trailing data.
        request.writeBytes(crlf);
        // The closing boundary ends in two hyphens, which marks the end of the multipart body.
        request.writeBytes(twoHyphens + boundary + twoHyphens + crlf);

        // Closing the stream completes the fixed-length body before the base class reads the
        // response code.
        request.close();
    }

    /**
     * Reports the elapsed upload time, then finishes as usual.
     */
    @Override
    protected void onPostExecute(Object response) {
        // startTime is set in startRequest, so the reported time also includes waiting in the
        // executor queue and any retries.
        long elapsedTime = SystemClock.elapsedRealtime() - startTime;
        Analytics.sendTiming("add_photo", elapsedTime, "photo_upload");
        super.onPostExecute(response);
    }

    /**
     * Starts an asynchronous image upload.
     */
    public void startRequest(String url) {
        // The clock is read before the task is queued; elapsedRealtime does not jump when the wall
        // clock changes.
        startTime = SystemClock.elapsedRealtime();
        // The thread pool lets this long upload run alongside other tasks instead of waiting
        // behind them on the serial executor.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Writes a key-value-part.
     */
    private void writeKeyValue(DataOutputStream request, String key, String value) throws IOException {
        request.write(makeKeyValuePart(key, value).getBytes(UTF_8));
    }

    /**
     * Generates a key-value-part for our POST encoding.
     */
    private String makeKeyValuePart(String key, String value) {
        // Each part starts with its boundary and ends with the CRLF that belongs to the next
        // boundary, so the value itself carries no extra CRLF.
        String str = twoHyphens + boundary + crlf;
        str += ("Content-Disposition: form-data; name=\"" + key + "\"" + crlf);
        str += (crlf);
        str += (value + crlf);

        return str;
    }

    /**
     * The photo URI.
     */
    public Uri getPhotoUri() {
        return this.photoUri;
    }
}
