package com.dalvator.songs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** HTTP fetches for FileDownloader: open a connection, check its content type, save its body. */
public final class HttpHelper {
    /**
     * Told the total size first, then the bytes saved so far each time at least
     * getReportThreshold() more have arrived, and at the end; returning true stops the save.
     */
    public interface ProgressListener {
        int getReportThreshold();

        void setTotalBytes(long totalBytes);

        boolean reportProgress(long progressBytes);
    }

    private HttpHelper() {
    }

    /**
     * A connected GET of the URL, redirects followed, with the Accept and (if given) User-Agent
     * headers. An answer of 400 or above throws FileNotFoundException with the status line.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                                   int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setInstanceFollowRedirects(true);
        if (acceptHeader != null)
            connection.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null)
            connection.setRequestProperty("User-Agent", userAgent);
        int code = connection.getResponseCode();
        if (code >= 400) {
            String message = code + " " + connection.getResponseMessage() + ": " + url;
            connection.disconnect();
            throw new FileNotFoundException(message);
        }
        return connection;
    }

    /** Whether the answer's media type (without parameters, any case) is one of mimeTypes. */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null)
            return false;
        String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
        for (String unacceptable : mimeTypes) {
            if (mimeType.equals(unacceptable.toLowerCase(Locale.US)))
                return true;
        }
        return false;
    }

    /**
     * Saves the body into the file, reporting progress to the listener. When the listener says
     * stop, the partial file is deleted.
     */
    public static void saveToFile(HttpURLConnection connection, File file, ProgressListener listener)
            throws IOException {
        listener.setTotalBytes(connection.getContentLengthLong());
        int threshold = listener.getReportThreshold();
        boolean stopped = false;
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            long saved = 0;
            long reported = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                saved += count;
                if (saved - reported >= threshold) {
                    reported = saved;
                    if (listener.reportProgress(saved)) {
                        stopped = true;
                        break;
                    }
                }
            }
            if (!stopped && saved != reported)
                stopped = listener.reportProgress(saved);
        } finally {
            out.close();
            in.close();
            connection.disconnect();
        }
        if (stopped)
            file.delete();
    }
}
