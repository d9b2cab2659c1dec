package com.dalvator.songs;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up the station info of a live stream: reads the 7.html page of the stream's server and
 * hands the StationInfo, or an error, to the callback on the main thread.
 */
public class MetadataLoadTask extends LoadTask<String, StationInfo> {
    /** The server answered, but not with a station page. */
    public static final int ERROR_NOT_A_STATION = -1;
    /** The server could not be reached. */
    public static final int ERROR_CONNECTION = -2;
    /** The server has no station page (an HTTP error status). */
    public static final int ERROR_NO_PAGE = -3;

    private static final int TIMEOUT_MILLIS = 10000;

    public interface Callback {
        void onInfoLoaded(StationInfo info);

        void onError(String errorMessage, int errorCode);
    }

    private final Callback callback;
    private String errorMessage;
    private int errorCode;

    public MetadataLoadTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected StationInfo doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            Uri stream = Uri.parse(uris[0]);
            URL page = new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast servers send the page, not the stream, to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                return fail("HTTP " + status + " " + connection.getResponseMessage(), ERROR_NO_PAGE);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // A station page is short; a longer answer is the stream itself.
            while (body.size() < 4096 && (n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            in.close();
            StationInfo info = StationInfo.parse(body.toString("UTF-8"));
            if (info == null) {
                return fail("No station info at " + page, ERROR_NOT_A_STATION);
            }
            return info;
        } catch (IOException | RuntimeException e) {
            return fail(String.valueOf(e.getMessage()), ERROR_CONNECTION);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private StationInfo fail(String message, int code) {
        errorMessage = message;
        errorCode = code;
        return null;
    }

    @Override
    protected void onPostExecute(StationInfo info) {
        if (info != null) {
            callback.onInfoLoaded(info);
        } else {
            callback.onError(errorMessage, errorCode);
        }
    }
}
