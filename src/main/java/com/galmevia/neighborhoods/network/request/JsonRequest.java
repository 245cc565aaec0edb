/*
 * Passes no listener up to AsyncRequest and registers itself instead. Raw results therefore reach
 * its own callbacks, which hand them to the JsonRequestListener with this JsonRequest as the
 * request. readResponse reads the whole body and parses it into T, for both the asynchronous
 * startRequest and the blocking startSynchronousRequest.
 */
package com.galmevia.neighborhoods.network.request;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Scanner;

/**
 * A request whose JSON reply is parsed with Gson into T. It reports to its JsonRequestListener
 * with itself as the request.
 */
public class JsonRequest<T> extends AsyncRequest implements AsyncRequestListener {
    private final JsonRequestListener jsonListener;
    private final String url;
    private final Class<T> type;

    public JsonRequest(JsonRequestListener listener, String url, Class<T> type) {
        this(listener, url, type, AsyncRequestMethod.GET);
    }

    public JsonRequest(JsonRequestListener listener, String url, Class<T> type, AsyncRequestMethod method) {
        this(listener, url, type, method, null);
    }

    public JsonRequest(JsonRequestListener listener, String url, Class<T> type, AsyncRequestMethod method, Map<String, String> data) {
        super(null, method, data);
        setListener(this);
        this.jsonListener = listener;
        this.url = url;
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void startRequest() {
        // Runs on the shared thread pool, so several requests can run at once.
        executeOnExecutor(THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Blocks the calling thread; the listener is not told. Returns null when every try failed.
     */
    @SuppressWarnings("unchecked")
    public T startSynchronousRequest() {
        return (T) doWork(url);
    }

    public void cancel() {
        // Passing false lets a running request finish its work instead of interrupting the thread.
        cancel(false);
    }

    @Override
    public Object readResponse(InputStream response, AsyncRequest request) throws IOException {
        // The \A delimiter makes the whole stream one token; an empty body gives no token, so an
        // empty string is parsed.
        Scanner scanner = new Scanner(response, "UTF-8").useDelimiter("\\A");
        try {
            return new Gson().fromJson(scanner.hasNext() ? scanner.next() : "", type);
        } catch (JsonParseException e) {
            // Parse errors leave as an IOException, the same exception type as a failed read.
            throw new IOException(e);
        }
    }

    @Override
    public void didReceiveResponse(Object response, AsyncRequest request) {
        jsonListener.didReceiveResponse(response, this);
    }

    @Override
    public void didFailWithError(AsyncRequestError error, AsyncRequest request) {
        jsonListener.didFailWithError(error, this);
    }
}
