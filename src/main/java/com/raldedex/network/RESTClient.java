/*
 * Makes a blocking HTTP call with HttpURLConnection. It sets the timeouts and the method, writes a
 * UTF-8 JSON body for POST, then reads the whole answer into memory and decodes it as UTF-8. The
 * caller picks the thread, and AsyncRequest runs it off the UI thread.
 */
package com.raldedex.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The HTTP call behind AsyncRequest: sends the JSON body and returns the answer's body.
 */
public class RESTClient {

    public enum RequestMethod {
        GET, POST
    }

    /**
     * Runs on the calling thread. A transport failure or an HTTP error status throws IOException.
     */
    public static String execute(String url, RequestMethod method, String jsonInfo) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Waits up to 15 s to connect and 30 s between reads. Running out of either throws
            // SocketTimeoutException, which is an IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod(method.name());
            // GET sends no body. Only POST turns on output and writes the body, which has to
            // happen before the response is read.
            if (method == RequestMethod.POST) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                // A null body is sent as an empty one.
                out.write((jsonInfo == null ? "" : jsonInfo).getBytes("UTF-8"));
                out.close();
            }
            // Getting the input stream sends the request if it has not gone yet, and throws for an
            // error status such as 404.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // Reads in 4 KB pieces until the end of the stream.
            while ((read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            // Runs on success and on failure alike, so the connection is always released.
            connection.disconnect();
        }
    }
}
