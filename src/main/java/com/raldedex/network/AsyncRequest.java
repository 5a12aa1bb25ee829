/*
 * Wraps one RESTClient.execute call in an AsyncTask. The callback's initRequest runs on the UI
 * thread first, the request runs on a worker thread, and receiveResponse gets the result back on
 * the UI thread. setJsonInfo must be called before execute, and the task can run only once.
 */
package com.raldedex.network;

import android.content.Context;
import android.os.AsyncTask;

/**
 * One REST call in the background: initRequest runs before it, and receiveResponse gets the body,
 * or null and the exception when the call failed.
 */
public class AsyncRequest extends AsyncTask<RESTClient.RequestMethod, Void, String> {

    public interface RESTCallback {
        void initRequest();

        void receiveResponse(String response, Exception e);
    }

    private final String url;
    private final RESTCallback callback;
    private String jsonInfo;
    /**
     * Written on the worker thread and read in onPostExecute, where AsyncTask makes the write
     * visible. It stays null on success.
     */
    private Exception exception;

    public AsyncRequest(String url, RESTCallback callback) {
        this.url = url;
        this.callback = callback;
    }

    public AsyncRequest(String url, Context context, RESTCallback callback) {
        this(url, callback);
    }

    public void setJsonInfo(String jsonInfo) {
        this.jsonInfo = jsonInfo;
    }

    @Override
    protected void onPreExecute() {
        callback.initRequest();
    }

    @Override
    protected String doInBackground(RESTClient.RequestMethod... methods) {
        try {
            // Only the first method given to execute is used. Calling execute with no method
            // throws inside the try and is reported as the exception.
            return RESTClient.execute(url, methods[0], jsonInfo);
        } catch (Exception e) {
            exception = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(String response) {
        callback.receiveResponse(response, exception);
    }
}
