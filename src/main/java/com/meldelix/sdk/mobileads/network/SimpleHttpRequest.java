/*
 * Sends one HTTP request and wraps the status, status message and body bytes in a
 * SimpleHttpResponse. setBody and setConnectionTimeout only store values; executeSynchronously
 * reads them when it runs, so they must be called before it. A request with a body switches the
 * connection to output mode and streams it with a fixed length before the response is read. A
 * separate static helper reports whether the device currently has a connected network.
 */
package com.meldelix.sdk.mobileads.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP request made with HttpURLConnection. executeSynchronously blocks the calling thread and
 * never throws: a failure becomes a response built from the exception.
 */
public class SimpleHttpRequest {
    private static final int DEFAULT_CONNECTION_TIMEOUT_MS = 15000;
    /**
     * The read timeout is fixed. Only the connect timeout can be changed, through
     * setConnectionTimeout.
     */
    private static final int DEFAULT_READ_TIMEOUT_MS = 30000;

    private final String mURL;
    private final String mMethod;
    private byte[] mBody;
    private String mContentType;
    private int mConnectionTimeout = DEFAULT_CONNECTION_TIMEOUT_MS;

    public SimpleHttpRequest(String url, String method) {
        mURL = url;
        mMethod = method;
    }

    /**
     * Leaving the body null sends no body and no Content-Type header.
     */
    public void setBody(byte[] body, String contentType) {
        mBody = body;
        mContentType = contentType;
    }

    /**
     * @param connectionTimeout connect timeout in milliseconds
     */
    public void setConnectionTimeout(int connectionTimeout) {
        mConnectionTimeout = connectionTimeout;
    }

    public SimpleHttpResponse executeSynchronously() {
        HttpURLConnection connection = null;
        try {
            // openConnection does not connect yet, so every setting below still applies to the
            // request.
            connection = (HttpURLConnection) new URL(mURL).openConnection();
            connection.setRequestMethod(mMethod);
            connection.setConnectTimeout(mConnectionTimeout);
            connection.setReadTimeout(DEFAULT_READ_TIMEOUT_MS);
            connection.setUseCaches(false);
            if (mBody != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", mContentType);
                // This sends a Content-Length equal to the body size and streams the bytes without
                // buffering them. It has to be set before getOutputStream is called.
                connection.setFixedLengthStreamingMode(mBody.length);
                OutputStream out = connection.getOutputStream();
                out.write(mBody);
                out.close();
            }
            // getResponseCode sends the request if it has not gone out yet, and it is where
            // network and timeout failures are thrown.
            int status = connection.getResponseCode();
            String message = connection.getResponseMessage();
            // Error statuses carry their body on the error stream.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // The whole body is read into memory before the connection closes. A missing stream
            // leaves the body null.
            return new SimpleHttpResponse(status, message, readAll(in));
        } catch (Exception e) {
            // Any failure, from a malformed URL to a read timeout, becomes a response with status
            // 0 and the exception's text as its message.
            return new SimpleHttpResponse(e);
        } finally {
            if (connection != null) {
                // Runs on both the success path and the failure path, after the body has already
                // been read.
                connection.disconnect();
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) {
            // A null stream, as getErrorStream can give, maps to no body instead of an error.
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            // Closes the stream even when a read fails. The IOException still reaches the catch in
            // executeSynchronously.
            in.close();
        }
    }

    /**
     * @return true when the active network is connected
     */
    public static boolean isDataNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service, or no active network, counts as disconnected.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
