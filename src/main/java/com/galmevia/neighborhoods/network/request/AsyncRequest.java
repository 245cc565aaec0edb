package com.galmevia.neighborhoods.network.request;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.galmevia.neighborhoods.Util;
import com.galmevia.neighborhoods.model.AppModel;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * A class to make an asynchronous request to a server.  Sends either a GET or POST, as given by the
 * request method passed to the constructor.
 */
public class AsyncRequest extends AsyncTask<String, Void, Object> {
    public static final int DEFAULT_MAX_NUM_TRIES = 3;
    private static final int DEFAULT_CONNECT_TIMEOUT_TIME = 1000 * 20;
    public static final int DEFAULT_READ_TIMEOUT_TIME = 1000 * 20;
    /**
     * Sent as the Referer header on every request, including a followed redirect.
     */
    public static final String referer = "http://www.scores.example/androidapp/";

    public enum AsyncRequestMethod {
        GET, POST
    }

    /** When an error occurs, it can be one of these. */
    public enum AsyncRequestError {
        NO_CONNECTION,
        REDIRECT,
        TIMEOUT,
        UNKNOWN
    }

    // instance vars.
    private AsyncRequestListener listener;
    private AsyncRequestError error;
    private Object response;
    private int connectTimeoutTime;
    private int readTimeoutTime;
    private AsyncRequestMethod requestMethod;
    protected Map<String, String> data;
    private int maxNumTries;
    private boolean finished;

    /**
     * Creates a new Async object.  Set listener to a Callback passed in the event we want to provide
     * feedback when the download completes.  Otherwise, set it to null.
     */
    public AsyncRequest(AsyncRequestListener listener, AsyncRequestMethod method) {
        initialize(listener, DEFAULT_CONNECT_TIMEOUT_TIME, DEFAULT_READ_TIMEOUT_TIME, DEFAULT_MAX_NUM_TRIES, method, null);
    }

    /**
     * Same as above, but accepts data (only to be used for POSTs).
     */
    public AsyncRequest(AsyncRequestListener listener, AsyncRequestMethod method, Map<String, String> data) {
        initialize(listener, DEFAULT_CONNECT_TIMEOUT_TIME, DEFAULT_READ_TIMEOUT_TIME, DEFAULT_MAX_NUM_TRIES, method, data);
    }

    /**
     * Used internally in our init.
     */
    private void initialize(AsyncRequestListener listener, int connectTimeoutTime, int readTimeoutTime, int maxNumTries, AsyncRequestMethod method, Map<String, String> data) {
        this.setListener(listener);
        this.connectTimeoutTime = connectTimeoutTime;
        this.readTimeoutTime = readTimeoutTime;
        this.requestMethod = method;
        this.maxNumTries = maxNumTries;
        this.data = data;
        this.error = null;
        this.response = null;
        this.finished = false;
    }

    /**
     * Returns true if the device has an active connection and false otherwise.
     */
    private boolean haveConnectivity() {
        ConnectivityManager connMgr = (ConnectivityManager)
            AppModel.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Used internally.
     */
    private String requestMethodToString() {
        String method;

        switch(this.requestMethod) {
            case POST: method = "POST"; break;
            // Any method other than POST is sent as GET.
            default: case GET: method = "GET"; break;
        }

        return method;
    }

    /**
     * Used internally.
     */
    protected String makeQueryStringFromData() {
        String queryString;

        if (this.data == null) {
            queryString = "";
        } else {
            String sep = "";

            queryString = "";
            for (String key: data.keySet()) {
                // Keys and values are joined exactly as given, with no URL encoding. A null map
                // gives an empty body.
                queryString += (sep + key + "=" + data.get(key));
                sep = "&";
            }

            Util.Log("Encoded data: " + queryString);
        }

        return queryString;
    }

    /**
     * Meant to work in an AsyncTask.  URI is the String of a URL to retreive data from.
     * Returns an Object that is specific to the requesting class.
     */
    @Override
    protected Object doInBackground(String... uri) {
        // Only the first URL passed to execute is used.
        return doWork(uri[0]);
    }

    /**
     * Sets the maximum number of times we will try the request if it fails.
     */
    public void setMaxNumTries(int numTries) {
        this.maxNumTries = numTries;
    }

    /**
     * Sets the read timeout of the request.
     */
    public void setRequestTimeout(int milliseconds) {
        this.readTimeoutTime = milliseconds;
    }

    /**
     * Do the actual work.  This is in a separate method so that it can be called synchronously.
     */
    public Object doWork(String uri) {
        Object result = null;

        // With no active network, no try is made and the result is null with NO_CONNECTION.
        if (!haveConnectivity()) {
            error = AsyncRequestError.NO_CONNECTION;
        } else {
            boolean keepTrying = true;
            int numTries = 0;

            while (keepTrying) {
                // The loop continues only when a failed try still has tries left.
                keepTrying = false;
                numTries++;

                try {
                    result = makeRequest(uri);

                    // if it reaches this point then we know the request was successful and there is no need to
                    // try again.
                    return result;
                } catch(SocketTimeoutException e) {
                    Crashlytics.logException(e);
                    error = AsyncRequestError.TIMEOUT;
                } catch(IOException e) {
                    Crashlytics.logException(e);
                    error = AsyncRequestError.UNKNOWN;
                }

                // The error is cleared before another try, so only the last failure is kept. A
                // maxNumTries of 1 or less allows a single try.
                if (numTries < this.maxNumTries)  {
                    error = null;
                    keepTrying = true;
                    Util.Log("Request failed; trying again");
                }
            }
        }

        // This is reached only after every try failed, or when there was no connection, so the
        // result here is null.
        return result;
    }

    /**
     * Get the error if there is one, null if not.
     */
    public AsyncRequestError getError() {
        return this.error;
    }

    /**
     * Override this if we're making a POST request so we can add the data
     * into the POST request before sending it over.
     */
    protected void makeRequestForMethod(HttpURLConnection conn) throws IOException {
        if (this.requestMethod == AsyncRequestMethod.GET) {
            conn.connect();
        } else {
            // The query string is encoded as UTF-8 first, so Content-Length counts bytes rather
            // than chars.
            byte[] data = makeQueryStringFromData().getBytes(Charset.forName("UTF-8"));
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("charset", "utf-8");
            conn.setRequestProperty("Content-Length", Integer.toString(data.length));
            conn.getOutputStream().write(data);
        }
    }

    /**
     * Given a URI, return an object or null.
     */
    private Object makeRequest(String uri) throws IOException {
        InputStream is = null;
        HttpURLConnection conn = null;

        try {
            URL url = new URL(uri);

            Util.Log("Making " + this.requestMethodToString() + " request to " + uri);
            conn = (HttpURLConnection)url.openConnection();
            conn.setRequestProperty("Referer", referer);
            conn.setReadTimeout(this.readTimeoutTime);
            conn.setConnectTimeout(this.connectTimeoutTime);
            conn.setRequestMethod(this.requestMethodToString());
            conn.setDoInput(true);
            conn.setInstanceFollowRedirects(true);
            // Subclasses write their body here. This must happen before getResponseCode, which
            // sends the request.
            this.makeRequestForMethod(conn);

            int response = conn.getResponseCode();
            Util.Log("The response code is " + response);
            is = conn.getInputStream();

            // A cancelled task returns null without parsing, and onCancelled drops the listener.
            if (this.isCancelled()) {
                return null;
            }

            // if redirect, open the connection to the new URL instead.
            if (response == 301 || response == 302) {
                String newUrl = conn.getHeaderField("Location");
                // The first connection is closed before it is replaced, as the finally block only
                // closes the redirected one.
                is.close();
                conn.disconnect();
                conn = (HttpURLConnection)(new URL(newUrl).openConnection());
                conn.setRequestProperty("Referer", referer);
                conn.setReadTimeout(this.readTimeoutTime);
                conn.setConnectTimeout(this.connectTimeoutTime);
                conn.setRequestMethod(this.requestMethodToString());
                conn.setDoInput(true);
                conn.setInstanceFollowRedirects(true);
                this.makeRequestForMethod(conn);

                is = conn.getInputStream();
                // Parsing happens on the background thread through the listener; a request
                // without one gives a null result.
                return this.listener == null ? null : this.listener.readResponse(is, this);
            } else {
                return this.listener == null ? null : this.listener.readResponse(is, this);
            }
        } finally {
            // close up.
            if (is != null) {
                is.close();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * If it is not cancelled, it will set the response and signal the listener.
     */
    @Override
    protected void onPostExecute(Object response) {
        this.response = response;
        // finished must be set before signalListener, which does nothing until it is true.
        this.finished = true;

        if (!this.isCancelled() && this.listener != null) {
            signalListener(this.listener);
        }

        // clear the listener.
        this.clearListener();
    }

    /**
     * Once cancelled, remove the listener so that it is never called.
     */
    @Override
    protected void onCancelled(Object result) {
        Util.Log("Request cancelled");
        this.listener = null;
    }

    /**
     * Returns true once the request is complete (either successfully, or not).
     */
    public boolean requestComplete() {
        return this.finished;
    }

    /**
     * Signals the provided listener with either a response or a message in the event of an error.
     * This allows us to set it to another listener (such as an Activity).  Nothing happens until
     * the request is finished.
     */
    public void signalListener(AsyncRequestListener listener) {
        if (this.finished) {
            // handle any errors.
            if (error == null) {
                // A null error means success, even when the parsed response itself is null.
                listener.didReceiveResponse(response, this);
            } else {
                listener.didFailWithError(error, this);
            }
        }
    }

    /**
     * Clears the listener (to use in the event we want to pass a new one).
     */
    public void clearListener() {
        this.listener = null;
    }

    /**
     * Sets the listener (to use in the event we want to pass a new one).
     */
    public void setListener(AsyncRequestListener listener) {
        this.listener = listener;
    }
}
